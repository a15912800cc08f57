/*
 * Receives a video frame with its uptime in milliseconds, format code, byte buffer, width, height
 * and bytes per row.
 */
package com.jalvibex.library.contracts.capture.consumers;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

@Keep
public interface VideoFrameConsumer {
    void addFrame(long uptimeMillis, int format, @NonNull ByteBuffer buffer, int width, int height, int bytesPerRow);
}
