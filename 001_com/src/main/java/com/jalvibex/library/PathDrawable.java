/*
 * Draws a filled, anti-aliased path whose shape a subclass builds from the current bounds. Each
 * bounds change passes the same Path instance to buildPath, and draw then fills it with the single
 * Paint, which alpha and color-filter calls adjust.
 */
package com.jalvibex.library;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class PathDrawable extends Drawable {
    private final Paint paint;
    private final Path path;

    PathDrawable(int fillColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint = paint;

        paint.setStyle(Paint.Style.FILL);

        paint.setColor(fillColor);
        paint.setStrokeWidth(1.0f);

        this.path = new Path();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Building here rather than in draw means the shape is recomputed only when the bounds
        // change.
        buildPath(bounds, path);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent in every case, whatever alpha or color the paint has.
        return PixelFormat.TRANSLUCENT;
    }

    protected abstract void buildPath(Rect bounds, Path path);

    protected Paint getPaint() {
        return paint;
    }
}
