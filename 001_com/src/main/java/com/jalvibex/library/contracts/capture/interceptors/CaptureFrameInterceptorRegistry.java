/*
 * Declares how CaptureFrameInterceptor instances are attached to and detached from an implementing
 * source.
 */
package com.jalvibex.library.contracts.capture.interceptors;

import androidx.annotation.NonNull;

public interface CaptureFrameInterceptorRegistry {
    void addFrameInterceptor(@NonNull CaptureFrameInterceptor interceptor);
    void removeFrameInterceptor(@NonNull CaptureFrameInterceptor interceptor);
}
