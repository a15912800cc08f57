/*
 * Draws a rounded speech-bubble outline in a given colour, building its path from the width and
 * height of the bounds.
 */
package com.jalvibex.library;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Rounded bubble outline with a small tail at a top corner:
 * top right when tailSide is 0, top left otherwise.
 */
public final class SpeechBubbleShape extends PathDrawable {
    private final float cornerRadius;
    private final float tailWidth;
    private final byte tailSide;

    public SpeechBubbleShape(Context context, int color, byte tailSide)
    {
        super(color);
        this.tailSide = tailSide;

        cornerRadius = StatusBarMetrics.dpToPx(context, 5.0F);
        tailWidth = StatusBarMetrics.dpToPx(context, 3.0F);
    }

    @Override
    protected void buildPath(Rect bounds, Path path) {
        float width = bounds.width();
        float height = bounds.height();

        path.reset();

        // The path starts at the origin, ignoring the bounds offset. Corners are rounded with
        // tailWidth-sized curves, while the tail comes from insetting the body cornerRadius from
        // one side; e.g. on 100×40 bounds with cornerRadius 10 and tailWidth 6, the body's right
        // edge sits at x 90 and the tail runs from (90, 10) to its tip at (100, 0).
        if (tailSide == 0) {
            path.moveTo(tailWidth, 0);
            path.quadTo(0, 0, 0, tailWidth);
            path.lineTo(0, height - tailWidth);
            path.quadTo(0, height, tailWidth, height);
            path.lineTo(width - cornerRadius - tailWidth, height);

            path.quadTo(width - cornerRadius, height, width - cornerRadius, height - tailWidth);
            path.lineTo(width - cornerRadius, cornerRadius);
            path.lineTo(width, 0);
            path.lineTo(tailWidth, 0);
        } else {
            // Mirrored: the tail tip is at (0, 0) and the body begins cornerRadius in from the
            // left edge.
            path.moveTo(0, 0);
            path.lineTo(cornerRadius, cornerRadius);
            path.lineTo(cornerRadius, height - tailWidth);

            path.quadTo(cornerRadius, height, cornerRadius + tailWidth, height);
            path.lineTo(width - tailWidth, height);
            path.quadTo(width, height, width, height - tailWidth);
            path.lineTo(width, tailWidth);
            path.quadTo(width, 0, width - tailWidth, 0);
            path.lineTo(cornerRadius, 0);
        }

        path.close();
    }
}
