/*
 * Immutable row stride and pixel stride of an image plane, read from an Image.Plane or given
 * directly.
 */
package com.jalvibex.library;

import android.media.Image;

public class PlaneLayout
{
    private final int rowStride;
    private final int pixelStride;

    public PlaneLayout(Image.Plane plane) {
        this.rowStride = plane.getRowStride();
        this.pixelStride = plane.getPixelStride();
    }

    /**
     * Takes both strides as given, with no Image needed.
     */
    public PlaneLayout(int rowStrride, int pixelStride) {
        this.rowStride = rowStrride;
        this.pixelStride = pixelStride;
    }

    public int getRowStride() {
        return rowStride;
    }

    public int getPixelStride() {
        return pixelStride;
    }
}
