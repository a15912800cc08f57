package com.jalvibex.library.leak.watch.compose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.jalvibex.library.leak.watch.LeakMonitor;

/**
 * Arms a watch on an object that fires when a given lifecycle is destroyed.
 */
public final class LifecycleWatchAttacher {

    /**
     * Attaches a once-only destroy watch: on the lifecycle's {@code ON_DESTROY} event it
     * watches {@code toWatch}. If the lifecycle is already
     * {@link Lifecycle.State#DESTROYED}, watches immediately.
     *
     * @param lifecycle the owner's lifecycle ({@code null} is ignored)
     * @param toWatch   the object to watch on owner destruction ({@code null} is ignored)
     * @param monitor   receives the {@code watch} call
     * @param category  occurrence category
     */
    public static void attachDestroyWatch(@Nullable final Lifecycle lifecycle,
                                          @Nullable final Object toWatch,
                                          @NonNull final LeakMonitor monitor,
                                          @NonNull final String category) {
        if (lifecycle == null || toWatch == null) {
            return;
        }

        // An observer added to an already destroyed lifecycle never receives ON_DESTROY, so
        // without this branch the object would never be watched.
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            // Already dead: watch immediately.
            monitor.watch(toWatch, category);
            return;
        }

        // The observer captures toWatch, so the lifecycle holds a reference to it through the
        // observer until ON_DESTROY.
        lifecycle.addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull final LifecycleOwner source,
                                       @NonNull final Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    // Removing first drops the lifecycle's reference to toWatch and ensures a
                    // later event cannot watch the same object twice.
                    lifecycle.removeObserver(this);
                    monitor.watch(toWatch, category);
                }
            }
        });
    }

    private LifecycleWatchAttacher() {
        // Utility class
    }
}
