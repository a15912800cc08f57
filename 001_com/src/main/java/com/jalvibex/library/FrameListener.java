/*
 * Frame callback in three forms: size metadata only, a pixel buffer with row stride and timestamp,
 * or a bare notice; isEnabled can be queried.
 */
package com.jalvibex.library;

import java.nio.ByteBuffer;

public interface FrameListener {

    void onNewFrame(long sourceLang, int width, int height, long finalSize, boolean isKey);

    void onNewFrame(ByteBuffer byteBuffer, int width, int height, int rowStride, long ts);

    void onNewFrame();

    boolean isEnabled();
}
