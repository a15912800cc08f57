/*
 * Defines a one-argument callback plus static helpers that silently skip a null callback; the
 * handler-aware helper runs the callback directly when there is no handler or when already on the
 * handler's looper thread, and otherwise posts it.
 */
package com.jalvibex.library.contracts.common;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

@FunctionalInterface
public interface Callback1<T> {

    void run(T value);

    static <T> void run(@Nullable Callback1<T> callback, T value) {
        if (callback != null) {
            callback.run(value);
        }
    }

    static <T> void run(@Nullable Handler handler, @Nullable Callback1<T> callback, T value) {
        if (callback != null) {
            if (handler == null) {
                callback.run(value);
            } else {
                Looper looper;
                // Running inline on the looper thread keeps the call synchronous for callers
                // already there; if getLooper returns null the callback is posted instead.
                if ((looper = handler.getLooper()) != null && looper.getThread() == Thread.currentThread()) {
                    callback.run(value);
                } else {
                    handler.post(() -> callback.run(value));
                }
            }
        }
    }

    /**
     * Shared do-nothing callback; its wildcard type means callers need an unchecked cast to use it
     * for a concrete T.
     */
    Callback1<?> NOOP = (v) -> { };
}
