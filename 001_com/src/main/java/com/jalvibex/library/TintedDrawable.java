/*
 * Draws a fixed vector figure, designed in a 495 by 252 unit box, as a Path scaled to fit the
 * drawable's bounds. buildPath, called through the PathDrawable base, fits that box uniformly and
 * centres it, then adds three closed outlines and two circles, every point being design units
 * times scaleFactor plus the offset. createAsBitmap renders a fresh instance onto a new bitmap for
 * callers that need pixels rather than a drawable.
 */
package com.jalvibex.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public final class TintedDrawable extends PathDrawable
{
    /**
     * The color is handed to PathDrawable, which does the painting.
     */
    public TintedDrawable(final int color) { super(color); }

    /**
     * Renders the logo into a new bitmap of the given size. Returns null on failure.
     */

    public static Bitmap createAsBitmap(final int color, int width, int height)
    {
        // Catching Throwable covers OutOfMemoryError from the allocation and
        // IllegalArgumentException from a zero or negative width or height; both are logged and
        // yield null.
        try
        {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            PathDrawable drawable = new TintedDrawable(color);
            drawable.draw(canvas);

            return bitmap;

        }
        catch (Throwable ex)
        {
            Logger.logError("LogoDrawable", "createAsBitmap failed", ex);
            return null;
        }
    }

    @Override
    protected void buildPath(Rect bounds, Path path)
    {
        // Reset first so contours from any earlier build on this Path are dropped.
        path.reset();

        // Base size for the vector path design.
        // We scale everything relative to this.
        final float baseWidth = 495;
        final float baseHeight = 252;

        // Calculate scaling factor to fit bounds while maintaining aspect ratio
        float scaleFactor = Math.min(
                bounds.height() / baseHeight,
                bounds.width() / baseWidth
        );

        float itemWidth = baseWidth * scaleFactor;
        float itemHeight = baseHeight * scaleFactor;

        // Centres the scaled box: in that example offsetX is (990 - 495) / 2 = 247.5 plus
        // bounds.left and offsetY is 0 plus bounds.top; the second plus is a unary plus and
        // changes nothing.
        float offsetX = (bounds.width() - itemWidth) / 2f + + bounds.left;
        float offsetY = (bounds.height() - itemHeight) / 2f + + bounds.top;

        // Start Drawing the Original Path (Scaled)

        path.moveTo(offsetX + (311.45f * scaleFactor), offsetY + (77.3f * scaleFactor));

        RectF smallOval = new RectF(
                offsetX + (281.13f * scaleFactor),
                offsetY + (46.780003f * scaleFactor),
                offsetX + (341.77002f * scaleFactor),
                offsetY + (107.82001f * scaleFactor)
        );

        // Two 180 degree sweeps, from 0 and from 180, trace the whole oval and end back at its
        // right edge.
        path.arcTo(smallOval, 0f, 180f, false);
        path.arcTo(smallOval, 180f, 180f, false);
        path.close();

        float baseLineY = offsetY + (251.9f * scaleFactor);
        float startX = offsetX + (102.0f * scaleFactor);
        float firstLegX = offsetX + (132.4f * scaleFactor);
        float verticalLineDrop = offsetY + (220.9f * scaleFactor);
        float secondLegX = offsetX + (142.4f * scaleFactor);
        float thirdLegX = offsetX + (172.8f * scaleFactor);

        path.moveTo(startX, baseLineY);
        path.lineTo(firstLegX, baseLineY);
        path.lineTo(firstLegX, verticalLineDrop);
        path.lineTo(secondLegX, verticalLineDrop);
        // offsetY + itemHeight equals 252 design units scaled, the bottom of the box.
        path.lineTo(secondLegX, offsetY + itemHeight);
        path.lineTo(thirdLegX, offsetY + itemHeight);

        float rightTwinY = offsetY + (221.0f * scaleFactor);
        path.lineTo(thirdLegX, rightTwinY);
        float horizontalTwinEnd = offsetX + (212.8f * scaleFactor);
        path.lineTo(horizontalTwinEnd, rightTwinY);

        float shortVerticalDrop = offsetY + (252.1f * scaleFactor);
        path.lineTo(horizontalTwinEnd, shortVerticalDrop);

        float finalHorizontalEnd = offsetX + (243.2f * scaleFactor);
        path.lineTo(finalHorizontalEnd, shortVerticalDrop);

        float rightLegTopY = offsetY + (221.1f * scaleFactor);
        path.lineTo(finalHorizontalEnd, rightLegTopY);
        float rightLegX = offsetX + (253.2f * scaleFactor);
        path.lineTo(rightLegX, rightLegTopY);

        float rightLegEndVert = offsetY + (252.2f * scaleFactor);
        path.lineTo(rightLegX, rightLegEndVert);

        float leftLegEndX = offsetX + (286.9f * scaleFactor);
        path.lineTo(leftLegEndX, rightLegEndVert);

        float startCurveY = offsetY + (243.0f * scaleFactor);
        float topCenterX  = offsetX + (282.6f * scaleFactor);

        path.cubicTo(
                offsetX + (284.1f * scaleFactor), startCurveY,
                topCenterX, offsetY + (233.2f * scaleFactor),
                topCenterX, offsetY + (223.1f * scaleFactor)
        );

        float curveDipY   = offsetY + (167.7f * scaleFactor);
        float curveCtrlY  = offsetY + (122.7f * scaleFactor);
        float curveEndX   = offsetX + (383.5f * scaleFactor);

        path.cubicTo(
                topCenterX, curveDipY,
                offsetX + (327.8f * scaleFactor), curveCtrlY,
                curveEndX, curveCtrlY
        );

        float lowerBendControlY = offsetY + (146.6f * scaleFactor);
        float rightEndX   = offsetX + (475.1f * scaleFactor);
        float arrowTipY = offsetY + (181.0f * scaleFactor);

        path.cubicTo(
                offsetX + (424.1f * scaleFactor), curveCtrlY,
                offsetX + (459.1f * scaleFactor), lowerBendControlY,
                rightEndX, arrowTipY
        );

        // Straight run to x 494.2, the rightmost point, just inside the 495 unit width.
        path.lineTo(offsetX + (494.2f * scaleFactor), arrowTipY);

        path.cubicTo(
                offsetX + (476.6f * scaleFactor), offsetY + (121.8f * scaleFactor),
                offsetX + (437.7f * scaleFactor), offsetY + (71.7f * scaleFactor),
                offsetX + (386.2f * scaleFactor), offsetY + (39.6f * scaleFactor)
        );
        path.cubicTo(
                offsetX + (387.9f * scaleFactor), offsetY + (31.8f * scaleFactor),
                offsetX + (386.4f * scaleFactor), offsetY + (23.7f * scaleFactor),
                offsetX + (382.3f * scaleFactor), offsetY + (17.0f * scaleFactor)
        );
        path.cubicTo(
                offsetX + (374.6f * scaleFactor), offsetY + (17.3f * scaleFactor),
                offsetX + (367.2f * scaleFactor), offsetY + (20.5f * scaleFactor),
                offsetX + (361.7f * scaleFactor), offsetY + (26.1f * scaleFactor)
        );

        float topY = offsetY + (1.3f * scaleFactor);
        path.cubicTo(
                offsetX + (328.6f * scaleFactor), offsetY + (10.2f * scaleFactor),
                offsetX + (291.5f * scaleFactor), topY,
                offsetX + (252.2f * scaleFactor), topY
        );

        // The slightly negative x puts the left edge 0.1 units outside the box.
        float leftEdgeX = offsetX + (-0.1f * scaleFactor);
        path.cubicTo(
                offsetX + (112.9f * scaleFactor), topY,
                leftEdgeX, offsetY + (113.6f * scaleFactor),
                leftEdgeX, rightLegEndVert
        );

        float leftFootX = offsetX + (81.9f * scaleFactor);
        path.lineTo(leftFootX, rightLegEndVert);
        float leftFootTopY = offsetY + (221.2f * scaleFactor);
        path.lineTo(leftFootX, leftFootTopY);
        float leftFootEndX = offsetX + (101.9f * scaleFactor);
        path.lineTo(leftFootEndX, leftFootTopY);
        path.lineTo(leftFootEndX, offsetY + (252.3f * scaleFactor));

        // close joins the last point back to this outline's start on the bottom edge.
        path.close();

        // Two concentric circles of radius 3 and 10 units drawn in the same direction; how their
        // overlap fills depends on the fill type PathDrawable uses.
        path.addCircle(offsetX + (320f * scaleFactor), offsetY + (82f * scaleFactor), 3f * scaleFactor, Path.Direction.CW);
        path.addCircle(offsetX + (320f * scaleFactor), offsetY + (82f * scaleFactor), 10f* scaleFactor, Path.Direction.CW);

        float tipX = offsetX + (330.4f * scaleFactor);
        float tipY = offsetY + (52.1f * scaleFactor);
        // Third outline: four cubics run from tipX, tipY up to the top near y 0.2 and back, ending
        // exactly at the start before close.
        path.moveTo(tipX, tipY);
        path.cubicTo(
                offsetX + (340.0f * scaleFactor), offsetY + (48.0f * scaleFactor),
                offsetX + (347.3f * scaleFactor), offsetY + (39.1f * scaleFactor),
                offsetX + (348.6f * scaleFactor), offsetY + (28.0f * scaleFactor)
        );
        float tipTopY = offsetY + (0.2f * scaleFactor);
        path.cubicTo(
                offsetX + (345.1f * scaleFactor), offsetY + (6.5f  * scaleFactor),
                offsetX + (336.7f * scaleFactor), tipTopY,
                tipX, tipTopY
        );
        path.cubicTo(
                offsetX + (320.8f * scaleFactor), offsetY + (4.3f  * scaleFactor),
                offsetX + (313.5f * scaleFactor), offsetY + (13.2f * scaleFactor),
                offsetX + (312.2f * scaleFactor), offsetY + (24.3f * scaleFactor)
        );
        path.cubicTo(
                offsetX + (315.7f * scaleFactor), offsetY + (45.8f * scaleFactor),
                offsetX + (324.1f * scaleFactor), tipY,
                tipX, tipY
        );

        path.close();
    }

;}
