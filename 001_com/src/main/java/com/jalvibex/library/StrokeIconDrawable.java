/*
 * Draws one of the IconPaths shapes, stroked or filled, chosen by the byte code given at
 * construction. The constructor configures the paint inherited from PathDrawable once, and
 * buildPath rebuilds the geometry from the current bounds on each call.
 */
package com.jalvibex.library;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

public final class StrokeIconDrawable extends PathDrawable {

    public static StrokeIconDrawable create(Context context, int color, byte shape) {
        return new StrokeIconDrawable(context, color, shape);
    }

    // Shape codes: 1 cross, 2 circled cross, 3 arrow, 4 logo, 5 play,
    // 6 check, 7 cross in circle, 8 circle, 9 ring.
    private final byte shape;

    public StrokeIconDrawable(Context context, int color, byte shape) {
        super(color);
        this.shape = shape;

        Paint p = getPaint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);

        // Cross and arrow get 3 dp strokes, and shapes 2, 6, 7 and 9 get 1.5 dp; other codes keep
        // the paint's existing width.
        if (shape == 1 || shape == 3) {
            p.setStrokeWidth(ViewUtils.dpToPx(context, 3f));
        } else if (shape == 6 || shape == 7 ||
                shape == 2 || shape == 9) {
            p.setStrokeWidth(ViewUtils.dpToPx(context, 1.5f));
        }
        // Logo, play and circle switch to FILL, replacing the STROKE style set above.
        if (shape == 4 ||
                shape == 5 ||
                shape == 8) {
            p.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    protected void buildPath(Rect bounds, Path path) {
        // The reset is required because the IconPaths methods only append; an unknown code leaves
        // the path empty.
        path.reset();

        switch (shape) {
            case 1:
                IconPaths.drawCross(bounds, path);
                break;

            case 2:
                IconPaths.drawCircleCross(bounds, path);
                break;

            case 3:
                IconPaths.drawArrow(bounds, path);
                break;

            case 4:
                IconPaths.drawLogo(bounds, path);
                break;

            case 5:
                IconPaths.drawPlay(bounds, path);
                break;

            case 6:
                IconPaths.drawCheck(bounds, path);
                break;

            case 7:
                IconPaths.drawCrossCircle(bounds, path);
                break;

            case 8:
                IconPaths.drawCircle(bounds, path);
                break;

            case 9:
                IconPaths.drawRing(bounds, path);
                break;
        }

        // close() affects only the last contour; for shapes that end in a single line it retraces
        // that line.
        path.close();
    }
}
