package com.jalvibex.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Base class for canvas holders used for screen capture.
 */
abstract class CanvasHolder
{
    /**
     * Size in pixels, used for both the canvas and the resulting bitmap.
     */
    protected int width;
    protected int height;

    protected CanvasHolder(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    protected abstract Canvas createCanvas();

    protected abstract Bitmap createBitmap();

    protected abstract void release();
}
