/*
 * Wraps a view's touch listener so each touch event goes first to a TouchTracker and then to the
 * original listener. Tracking failures, including out-of-memory errors, are logged and swallowed,
 * so the original handling still runs. With no original listener, the event is reported as not
 * consumed.
 */
package com.jalvibex.library;

import android.view.MotionEvent;
import android.view.View;

final class TouchListenerWrapper implements View.OnTouchListener {
    private static final String TAG = "X2";

    private final TouchTracker touchTracker;
    private final View.OnTouchListener delegate;

    /**
     * Each wrapper owns its own tracker bound to the view it wraps.
     */
    TouchListenerWrapper(View view, ViewTracker viewTracker, View.OnTouchListener delegate) {
        this.delegate = delegate;
        this.touchTracker = new TouchTracker(view, viewTracker);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            touchTracker.dispatch(new MotionEventWrapper(event), view);
        } catch (Exception | OutOfMemoryError ex) {
            Logger.logError(TAG, "Failed to register touch event.", ex);
        }

        if (delegate != null) {
            return delegate.onTouch(view, event);
        }

        return false;
    }
}
