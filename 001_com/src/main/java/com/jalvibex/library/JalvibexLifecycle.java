package com.jalvibex.library;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.contracts.internal.JalvibexWrapper;
import com.jalvibex.library.contracts.lifecycle.LifecycleEventListener;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.threading.JalvibexHandlers;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static facade for lifecycle-event dispatch.
 *   * THREADING — listener is invoked on aux handler (not whatever
 *     called dispatchEvent). Wrapper.onLifecycleEvent implementers must be
 *     thread-safe.
 */
public final class JalvibexLifecycle {

    private static volatile LifecycleEventListener listener;  // set via setLifecycleEventsListener
    private static volatile Handler    auxHandler;            // lazy: first dispatchEvent
    private static final AtomicBoolean relaunchDispatched =   // dedup: relaunched-after-crash event is dispatched once
            new AtomicBoolean(false);

    /**
     * Dispatches lifecycle event to native consumers.
     */
    public static void dispatchEvent(@NonNull final String name, @Nullable final Object payload) {
        // Capture both consumers once at dispatch time so the Runnable closes over
        // values that don't shift if either consumer changes between post and dispatch.
        final JalvibexWrapper wrapper = JalvibexEnvironment.getInstance().getWrapper();
        final LifecycleEventListener l = listener;
        // With no consumer, the event is dropped, not queued for a listener set later.
        if (wrapper == null && l == null) {
            return;
        }
        Handler handler = auxHandler;
        if (handler == null) {
            // Cached after the first dispatch; resetForTests clears it.
            auxHandler = handler = JalvibexHandlers.getAux();
        }
        handler.post(() -> {
            // Wrapper dispatch first.
            // Try/catch isolates the wrapper so a wrapper throw doesn't suppress listener dispatch.
            if (wrapper != null) {
                try {
                    wrapper.onLifecycleEvent(name, payload);
                } catch (Throwable tr) {
                    JalvibexLogger.e("JalvibexLifecycle", "Wrapper onLifecycleEvent threw for " + name, tr);
                }
            }
            if (l != null) {
                l.onEvent(name, payload);
            }
        });
    }

    /**
     * Dispatches the relaunched-after-crash event at most once;
     * resetForTests() resets this state.
     */
    public static void dispatchRelaunchedAfterCrashOnce() {
        // Only the first caller across all threads gets to dispatch. If no consumer exists at that
        // moment, the event is lost and never retried.
        if (relaunchDispatched.compareAndSet(false, true)) {
            dispatchEvent("com.jalvibex.lifecycle.RelaunchedAfterCrash", null);
        }
    }

    /**
     * Installs the public lifecycle-event listener.
     *   * pass null to clear
     */
    public static synchronized void setLifecycleEventsListener(@Nullable LifecycleEventListener listener) {
        // Applies only to later dispatches. Events already posted keep the listener captured when
        // they were posted.
        JalvibexLifecycle.listener = listener;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public static void resetForTests() {
        listener = null;
        auxHandler = null;
        relaunchDispatched.set(false);
    }
}
