/*
 * Runnable wrapper that does not execute its target inline when run from any thread but posts it
 * to a fixed Handler, so the target runs on that Handler's thread.
 */
package com.jalvibex.library.shared.types;

import android.os.Handler;

import androidx.annotation.NonNull;

/**
 * Wrapper that binds a Runnable to a Handler.
 * Thread-safe: yes
 */
public final class HandlerBoundRunnable implements Runnable {

    private final Handler handler;
    private final Runnable runnable;

    private HandlerBoundRunnable(Handler handler, Runnable runnable) {
        this.handler = handler;
        this.runnable = runnable;
    }

    public static Runnable create(@NonNull Handler handler, @NonNull Runnable runnable) {
        return new HandlerBoundRunnable(handler, runnable);
    }

    @Override
    public void run() {
        handler.post(runnable);
    }
}
