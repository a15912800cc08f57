/*
 * Declares a callback that receives captured frame buffers with size, timestamp and key-frame flag
 * at a chosen stage.
 */
package com.jalvibex.library.contracts.capture.interceptors;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public interface CaptureFrameInterceptor {
    enum Stage {
        ARGB,
        NV21,
        DELTA
    }

    @NonNull
    Stage getStage();

    void onFrame(@NonNull ByteBuffer data, int width, int height, int size, long timestamp, boolean isKeyFrame);
}
