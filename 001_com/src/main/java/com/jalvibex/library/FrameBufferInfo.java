package com.jalvibex.library;

import java.nio.ByteBuffer;

/**
 * A frame buffer kept for a later screenshot, with the strides and rotation it was written with.
 */
public class FrameBufferInfo {
    public final ByteBuffer buffer;
    public final int rowStride;
    public final int pixelStride;
    public final int rotation;

    public FrameBufferInfo(ByteBuffer buffer, PlaneLayout layout, int rotation) {
        this.buffer = buffer;
        this.rowStride = layout.getRowStride();
        this.pixelStride = layout.getPixelStride();
        this.rotation = rotation;
    }
}
