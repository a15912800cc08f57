/*
 * Snapshots a Paint's color, style and stroke width when built, so drawing code can change that
 * same Paint and later call restoreState to put those three values back.
 */
package com.jalvibex.library.util.gui;

import android.graphics.Paint;

public class PaintStateHolder {

    private final Paint mPaint;
    private final int mColor;
    private final Paint.Style mStyle;
    private final float mStrokeWidth;

    public PaintStateHolder(final Paint paint) {
        mPaint = paint;
        mColor = paint.getColor();
        mStyle = paint.getStyle();
        mStrokeWidth = paint.getStrokeWidth();
    }

    public void restoreState() {
        mPaint.setColor(mColor);
        mPaint.setStyle(mStyle);
        mPaint.setStrokeWidth(mStrokeWidth);
    }
}
