/*
 * Lets a caller register, or clear with null, a callback that takes an integer and a Bitmap.
 */
package com.jalvibex.library.contracts.internal.capture;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.Callback2;

// INTERNAL: Internal use only.
public interface VideoCaptureDebugConsumer {
    void setFrameCallback(@Nullable Callback2<Integer, Bitmap> callback);
}
