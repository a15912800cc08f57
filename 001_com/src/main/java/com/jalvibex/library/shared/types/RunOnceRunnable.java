package com.jalvibex.library.shared.types;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wrapper that guarantees the Runnable is executed only once.
 * Thread-safe: yes
 */
public final class RunOnceRunnable implements Runnable {
    private final Runnable delegate;
    private final Handler handler;
    /**
     * compareAndSet on this flag lets exactly one run() through, whether a direct call or the
     * timeout post comes first.
     */
    private final AtomicBoolean hasRun = new AtomicBoolean(false);

    private RunOnceRunnable(Runnable delegate, Handler handler) {
        this.delegate = delegate;
        this.handler = handler;
    }

    @NonNull
    public static Runnable create(@NonNull Runnable run) {
        // Without a handler the delegate runs inline on whichever thread calls run().
        return new RunOnceRunnable(run, null);
    }

    @NonNull
    public static Runnable create(@NonNull Runnable run, @Nullable Handler handler) {
        return new RunOnceRunnable(run, handler);
    }

    /**
     * Creates a RunOnceRunnable with a timeout.
     * If it has not been run before the timeout period elapses, it runs then on the given Handler.
     *
     * @param run the Runnable to wrap
     * @param timeoutHandler the Handler to use for timeout scheduling (required)
     * @param timeoutMs timeout in milliseconds
     * @return a RunOnceRunnable with timeout support
     */
    @NonNull
    public static Runnable createWithTimeout(
            @NonNull Runnable run,
            @NonNull Handler timeoutHandler,
            long timeoutMs) {
        RunOnceRunnable mainRunnable = new RunOnceRunnable(run, timeoutHandler);

        // With timeoutMs of zero or less no fallback is scheduled, and the delegate runs only when
        // run() is called.
        if (timeoutMs > 0) {
            timeoutHandler.postDelayed(mainRunnable, timeoutMs);
        }

        return mainRunnable;
    }

    @Override
    public void run() {
        if(hasRun.compareAndSet(false, true)) {
            if(handler == null) {
                delegate.run();
            } else {
                // Cancels a pending timeout post of this wrapper when it runs early. The delegate
                // then runs on the handler's thread, never inline.
                handler.removeCallbacks(this);
                handler.post(delegate);
            }
        }
    }
}
