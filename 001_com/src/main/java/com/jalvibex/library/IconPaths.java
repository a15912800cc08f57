/*
 * Builds icon geometry by appending moves, lines, cubic curves, circles and arcs to a
 * caller-supplied Path, sized from a Rect. None of the methods resets the path, so the caller
 * clears it first. StrokeIconDrawable resets the path, calls one method, then closes only the last
 * contour. Some shapes fit a centered square on the short side, while cross, arrow and play
 * stretch to the full width and height.
 */
package com.jalvibex.library;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

@SuppressWarnings("SpellCheckingInspection")
abstract class IconPaths {

    static void drawCross(Rect bounds, Path path) {
        // Padding is 10% of the short side but at least 1 px. On a 48x48 rect at origin it is 4.8,
        // so one stroke runs from 4.8,4.8 to 43.2,43.2; on a wide rect the X flattens.
        float padding = Math.max(1.0f, Math.min(bounds.width(), bounds.height()) * 0.1f);

        float left = bounds.left + padding;
        float top = bounds.top + padding;
        float right = bounds.right - padding;
        float bottom = bounds.bottom - padding;

        path.moveTo(left, top);
        path.lineTo(right, bottom);

        path.moveTo(right, top);
        path.lineTo(left, bottom);
    }

    static void drawCircleCross(Rect bounds, Path path) {
        // 40% padding leaves only the middle fifth: on 48x48, padding 19.2 gives a small X
        // spanning 19.2 to 28.8.
        float padding = Math.max(1.0f, Math.min(bounds.width(), bounds.height()) * 0.4f);

        float left = bounds.left + padding;
        float top = bounds.top + padding;
        float right = bounds.right - padding;
        float bottom = bounds.bottom - padding;

        // The radius is half the short side minus 4 px, so 20 on 48x48, centered on the bounds.
        path.addCircle(bounds.centerX(), bounds.centerY(),
                Math.min(bounds.width(), bounds.height()) / 2f - 4,
                Path.Direction.CW);

        path.moveTo(left, top);
        path.lineTo(right, bottom);

        path.moveTo(right, top);
        path.lineTo(left, bottom);
    }

    static void drawArrow(Rect bounds, Path path) {
        float padding = Math.max(1.0f, Math.min(bounds.width(), bounds.height()) * 0.1f);

        float left = bounds.left + padding;
        float top = bounds.top + padding;
        float right = bounds.right - padding;
        float bottom = bounds.bottom - padding;

        float width = bounds.width();
        float height = bounds.height();

        // Left-pointing arrow: the shaft runs along the middle from the right padding to the left
        // tip, and the lower barb starts with a move back to the tip. On 48x48 at origin the shaft
        // runs 43.2,24 to 4.8,24, and the barbs end at 14.4,14.4 and 14.4,33.6.
        path.moveTo(right, bounds.top + height / 2);
        path.lineTo(left, bounds.top + height / 2);
        path.lineTo(left + width * 0.2f, top + height * 0.2f);

        path.moveTo(left, bounds.top + height / 2);
        path.lineTo(left + width * 0.2f, bottom - height * 0.2f);
    }

    static void drawLogo(Rect bounds, Path path) {
        // Uses a 480x530 design grid, scaled uniformly by the smaller ratio and centered. On
        // 100x100 the scale is 100/530 ≈ 0.189 and the drawing is about 90.6 wide, so xOffset ≈
        // 4.7 and yOffset is 0.
        float scale = Math.min(bounds.width() / 480f, bounds.height() / 530f);
        float xOffset = bounds.left + (bounds.width() - 480 * scale) / 2;
        float yOffset = bounds.top + (bounds.height() - 530 * scale) / 2;

        // The outer contour starts at 110,25 and goes down the left edge, touching x 0 near y 180,
        // 300 and 420. It crosses the bottom at 240,530, climbs the right edge at x 480 and
        // returns over the top to 110,25.
        path.moveTo(xOffset + 110 * scale, yOffset + 25 * scale);
        path.cubicTo(xOffset + 99 * scale, yOffset + 38 * scale, xOffset + 101 * scale, yOffset + 45 * scale, xOffset + 120 * scale, yOffset + 65 * scale);

        path.lineTo(xOffset + 144 * scale, yOffset + 90 * scale);
        path.lineTo(xOffset + 115 * scale, yOffset + 120 * scale);

        path.cubicTo(xOffset + 92 * scale, yOffset + 144 * scale, xOffset + 78 * scale, yOffset + 150 * scale, xOffset + 43 * scale, yOffset + 150 * scale);

        path.cubicTo(xOffset + 2 * scale, yOffset + 150 * scale, xOffset + 0 * scale, yOffset + 151 * scale, xOffset + 0 * scale, yOffset + 180 * scale);

        path.cubicTo(xOffset + 0 * scale, yOffset + 208 * scale, xOffset + 3 * scale, yOffset + 210 * scale, xOffset + 36 * scale, yOffset + 210 * scale);

        path.cubicTo(xOffset + 69 * scale, yOffset + 210 * scale, xOffset + 72 * scale, yOffset + 212 * scale, xOffset + 66 * scale, yOffset + 232 * scale);

        path.cubicTo(xOffset + 63 * scale, yOffset + 245 * scale, xOffset + 60 * scale, yOffset + 258 * scale, xOffset + 60 * scale, yOffset + 262 * scale);

        path.cubicTo(xOffset + 60 * scale, yOffset + 267 * scale, xOffset + 47 * scale, yOffset + 270 * scale, xOffset + 30 * scale, yOffset + 270 * scale);

        path.cubicTo(xOffset + 3 * scale, yOffset + 270 * scale, xOffset + 0 * scale, yOffset + 273 * scale, xOffset + 0 * scale, yOffset + 300 * scale);

        path.cubicTo(xOffset + 0 * scale, yOffset + 326 * scale, xOffset + 3 * scale, yOffset + 330 * scale, xOffset + 29 * scale, yOffset + 330 * scale);

        path.cubicTo(xOffset + 50 * scale, yOffset + 330 * scale, xOffset + 59 * scale, yOffset + 336 * scale, xOffset + 64 * scale, yOffset + 352 * scale);

        path.cubicTo(xOffset + 73 * scale, yOffset + 388 * scale, xOffset + 72 * scale, yOffset + 390 * scale, xOffset + 35 * scale, yOffset + 390 * scale);

        path.cubicTo(xOffset + 3 * scale, yOffset + 390 * scale, xOffset + 0 * scale, yOffset + 392 * scale, xOffset + 0 * scale, yOffset + 420 * scale);

        path.cubicTo(xOffset + 0 * scale, yOffset + 449 * scale, xOffset + 2 * scale, yOffset + 450 * scale, xOffset + 43 * scale, yOffset + 450 * scale);

        path.cubicTo(xOffset + 77 * scale, yOffset + 450 * scale, xOffset + 92 * scale, yOffset + 456 * scale, xOffset + 111 * scale, yOffset + 476 * scale);

        path.cubicTo(xOffset + 147 * scale, yOffset + 515 * scale, xOffset + 183 * scale, yOffset + 530 * scale, xOffset + 240 * scale, yOffset + 530 * scale);

        path.cubicTo(xOffset + 297 * scale, yOffset + 530 * scale, xOffset + 333 * scale, yOffset + 515 * scale, xOffset + 369 * scale, yOffset + 476 * scale);

        path.cubicTo(xOffset + 388 * scale, yOffset + 456 * scale, xOffset + 403 * scale, yOffset + 450 * scale, xOffset + 437 * scale, yOffset + 450 * scale);

        path.cubicTo(xOffset + 478 * scale, yOffset + 450 * scale, xOffset + 480 * scale, yOffset + 449 * scale, xOffset + 480 * scale, yOffset + 420 * scale);

        path.cubicTo(xOffset + 480 * scale, yOffset + 392 * scale, xOffset + 477 * scale, yOffset + 390 * scale, xOffset + 444 * scale, yOffset + 390 * scale);

        path.cubicTo(xOffset + 411 * scale, yOffset + 390 * scale, xOffset + 408 * scale, yOffset + 388 * scale, xOffset + 414 * scale, yOffset + 367 * scale);

        path.cubicTo(xOffset + 417 * scale, yOffset + 355 * scale, xOffset + 420 * scale, yOffset + 342 * scale, xOffset + 420 * scale, yOffset + 337 * scale);

        path.cubicTo(xOffset + 420 * scale, yOffset + 333 * scale, xOffset + 434 * scale, yOffset + 330 * scale, xOffset + 450 * scale, yOffset + 330 * scale);

        path.cubicTo(xOffset + 477 * scale, yOffset + 330 * scale, xOffset + 480 * scale, yOffset + 327 * scale, xOffset + 480 * scale, yOffset + 300 * scale);

        path.cubicTo(xOffset + 480 * scale, yOffset + 273 * scale, xOffset + 477 * scale, yOffset + 270 * scale, xOffset + 450 * scale, yOffset + 270 * scale);

        path.cubicTo(xOffset + 434 * scale, yOffset + 270 * scale, xOffset + 420 * scale, yOffset + 267 * scale, xOffset + 420 * scale, yOffset + 262 * scale);

        path.cubicTo(xOffset + 420 * scale, yOffset + 258 * scale, xOffset + 417 * scale, yOffset + 245 * scale, xOffset + 414 * scale, yOffset + 232 * scale);

        path.cubicTo(xOffset + 408 * scale, yOffset + 212 * scale, xOffset + 411 * scale, yOffset + 210 * scale, xOffset + 444 * scale, yOffset + 210 * scale);

        path.cubicTo(xOffset + 477 * scale, yOffset + 210 * scale, xOffset + 480 * scale, yOffset + 208 * scale, xOffset + 480 * scale, yOffset + 180 * scale);

        path.cubicTo(xOffset + 480 * scale, yOffset + 151 * scale, xOffset + 478 * scale, yOffset + 150 * scale, xOffset + 437 * scale, yOffset + 150 * scale);

        path.cubicTo(xOffset + 402 * scale, yOffset + 150 * scale, xOffset + 388 * scale, yOffset + 144 * scale, xOffset + 365 * scale, yOffset + 120 * scale);

        path.lineTo(xOffset + 336 * scale, yOffset + 90 * scale);
        path.lineTo(xOffset + 360 * scale, yOffset + 65 * scale);

        path.cubicTo(xOffset + 382 * scale, yOffset + 41 * scale, xOffset + 383 * scale, yOffset + 39 * scale, xOffset + 367 * scale, yOffset + 23 * scale);

        path.cubicTo(xOffset + 351 * scale, yOffset + 7 * scale, xOffset + 348 * scale, yOffset + 8 * scale, xOffset + 318 * scale, yOffset + 37 * scale);

        path.cubicTo(xOffset + 291 * scale, yOffset + 62 * scale, xOffset + 276 * scale, yOffset + 68 * scale, xOffset + 238 * scale, yOffset + 68 * scale);

        path.cubicTo(xOffset + 200 * scale, yOffset + 68 * scale, xOffset + 187 * scale, yOffset + 63 * scale, xOffset + 164 * scale, yOffset + 39 * scale);

        path.cubicTo(xOffset + 132 * scale, yOffset + 6 * scale, xOffset + 127 * scale, yOffset + 4 * scale, xOffset + 110 * scale, yOffset + 25 * scale);

        // Two 180x60 rectangles in grid units (x 150 to 330; y 210 to 270 and 330 to 390), each
        // traced from and back to the midpoint of its right side. They wind opposite to the outer
        // contour, so under a non-zero fill rule they stay unfilled inside it.
        path.moveTo(xOffset + 330 * scale, yOffset + 240 * scale);
        path.lineTo(xOffset + 330 * scale, yOffset + 270 * scale);
        path.lineTo(xOffset + 240 * scale, yOffset + 270 * scale);
        path.lineTo(xOffset + 150 * scale, yOffset + 270 * scale);
        path.lineTo(xOffset + 150 * scale, yOffset + 240 * scale);
        path.lineTo(xOffset + 150 * scale, yOffset + 210 * scale);
        path.lineTo(xOffset + 240 * scale, yOffset + 210 * scale);
        path.lineTo(xOffset + 330 * scale, yOffset + 210 * scale);
        path.lineTo(xOffset + 330 * scale, yOffset + 240 * scale);

        path.moveTo(xOffset + 330 * scale, yOffset + 360 * scale);
        path.lineTo(xOffset + 330 * scale, yOffset + 390 * scale);
        path.lineTo(xOffset + 240 * scale, yOffset + 390 * scale);
        path.lineTo(xOffset + 150 * scale, yOffset + 390 * scale);
        path.lineTo(xOffset + 150 * scale, yOffset + 360 * scale);
        path.lineTo(xOffset + 150 * scale, yOffset + 330 * scale);
        path.lineTo(xOffset + 240 * scale, yOffset + 330 * scale);
        path.lineTo(xOffset + 330 * scale, yOffset + 330 * scale);
        path.lineTo(xOffset + 330 * scale, yOffset + 360 * scale);
    }

    static void drawPlay(Rect bounds, Path path) {
        int width = bounds.width();
        int height = bounds.height();

        float playWidth = width;
        float playHeight = height;

        // Points are measured from 0,0 using only the size of the bounds. The single contour is a
        // right-pointing triangle with a notch cut in from the left edge. On 48x48 (notr 13.7, mv
        // 4) it visits 0,0, 48,24, 0,48, 0,28, 34.3,24, 0,20 and 0,0.
        float notr = playWidth / 3.5f;
        float textY = playHeight / 2f;
        float mv = playHeight / 12f;

        path.moveTo(0, 0);
        path.lineTo(playWidth, textY);

        path.lineTo(0, playHeight);
        path.lineTo(0, textY + mv);
        path.lineTo(playWidth - notr, textY);
        path.lineTo(0, textY - mv);
        path.lineTo(0, 0);
    }

    /**
     * Check mark on thirds of the centered square. On 48x48 the short stroke runs from 16,27.2 down to
     * 24,32 and the long stroke rises to 36.8,16.
     */
    static void drawCheck(Rect bounds, Path path) {
        int width = bounds.width();
        int height = bounds.height();

        float playHeight = Math.min(width, height) / 3f;
        float playWidth = Math.min(width, height) / 3f;

        float minSize = Math.min(width, height);
        // Offsets are measured from 0,0 and center the square along the longer side; 60x48 gives
        // minSize 48, oX 6 and oY 0.
        float oX = (width - minSize) / 2;
        float oY = (height - minSize) / 2;

        float ay = oX + playWidth;
        path.moveTo(ay, oY + playHeight * 1.7f);
        path.lineTo(ay + playWidth / 2f, oY + playHeight * 2f);
        path.lineTo(oX + playWidth * 2.3f, oY + playHeight);
        // Returning to the vertex makes the path end there. The close() in
        // StrokeIconDrawable.buildPath then retraces the short stroke, instead of drawing a line
        // from the long stroke's tip to the start.
        path.lineTo(ay + playWidth / 2f, oY + playHeight * 2f);
    }

    static void drawCrossCircle(Rect bounds, Path path) {
        int width = bounds.width();
        int height = bounds.height();

        float playHeight = Math.min(width, height) / 3f;
        float playWidth = Math.min(width, height) / 3f;

        float minSize = Math.min(width, height);
        float oX = (width - minSize) / 2;
        float oY = (height - minSize) / 2;

        // On 48x48 the X spans the middle third, 16 to 32 on both axes.
        path.moveTo(oX + playWidth, oY + playHeight);
        path.lineTo(oX + playWidth * 2f, oY + playHeight * 2f);

        path.moveTo(oX + playWidth * 2f, oY + playHeight);
        path.lineTo(oX + playWidth, oY + playHeight * 2f);

        // The radius is 2 px less than half the square, so 22 on 48x48.
        path.addCircle(oX + minSize / 2f, oY + minSize / 2f, minSize / 2f - 2, Path.Direction.CW);
    }

    static void drawCircle(Rect bounds, Path path) {
        int width = bounds.width();
        int height = bounds.height();
        // Centered at half the width and height from 0,0, with radius half the short side; 48x30
        // gives center 24,15 and radius 15.
        path.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
    }

    static void drawRing(Rect bounds, Path path) {
        float side = Math.min(bounds.width(), bounds.height());
        float left = bounds.left + (bounds.width() - side) / 2f;
        float top = bounds.top + (bounds.height() - side) / 2f;

        float cx = left + side / 2f;
        float cy = top + side / 2f;
        // The inset is 6% of the side but at least 2 px; side 48 gives 2.88 and outerR 21.12,
        // while side 20 gives 2 and outerR 8.
        float outerR = side / 2f - Math.max(2f, side * 0.06f);

        path.addCircle(cx, cy, outerR, Path.Direction.CW);

        float arcR = outerR * 0.65f;
        RectF ar = new RectF(cx - arcR, cy - arcR, cx + arcR, cy + arcR);
        // The inner arc uses 65% of the outer radius (13.73 on side 48). It starts at 25 degrees
        // and sweeps 220 degrees against Android's clockwise angles, ending at -195 degrees, left
        // of center and slightly below it.
        path.addArc(ar, 25, -220);

        // Uses the same angle as the arc's end, so the head sits on it; a 48x48 rect at origin
        // puts the tip near 10.7,27.6.
        double tipAngle = Math.toRadians(-195);
        float tipX = cx + (float) Math.cos(tipAngle) * arcR;
        float tipY = cy + (float) Math.sin(tipAngle) * arcR;
        // The barb length is the larger of 8% of the side and 35% of arcR; on side 48 that is 3.84
        // against 4.80, so 4.80.
        float tipLen = Math.max(side * 0.08f, arcR * 0.35f);

        // Both barb angles have a negative sine, so the barbs rise from the tip, up-right at -49
        // degrees and up-left at -133 degrees, forming a head that points down.
        double upAngle = Math.toRadians(-49);
        path.moveTo(tipX, tipY);
        path.lineTo(tipX + tipLen * (float) Math.cos(upAngle), tipY + tipLen * (float) Math.sin(upAngle));

        double downAngle = Math.toRadians(-133);
        path.moveTo(tipX, tipY);
        path.lineTo(tipX + tipLen * (float) Math.cos(downAngle), tipY + tipLen * (float) Math.sin(downAngle));
    }
}
