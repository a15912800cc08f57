package com.jalvibex.library.leak.watch.compose;

import androidx.annotation.NonNull;
import androidx.compose.runtime.RememberObserver;

import com.jalvibex.library.leak.watch.LeakMonitor;

/**
 * A {@link RememberObserver} that hands its target to the {@link LeakMonitor} once the
 * composition forgets it.
 */
public final class CompositionLeakWatcher implements RememberObserver {

    @NonNull private final LeakMonitor mMonitor;
    @NonNull private final Object mTarget;

    public CompositionLeakWatcher(@NonNull LeakMonitor monitor, @NonNull Object target) {
        mMonitor = monitor;
        mTarget = target;
    }

    @Override
    public void onRemembered() {
        /* no-op — the target is watched on forget, not on remember */
    }

    @Override
    public void onForgotten() {
        // onForgotten runs when the remembered value leaves the composition, so the target is
        // handed over at that point and not on remember.
        mMonitor.watch(mTarget, "remembered");
    }

    /**
     * An abandoned value was never remembered, so no forget follows and the target is not watched.
     */
    @Override
    public void onAbandoned() {
        /* no-op */
    }
}
