/*
 * Adds a touch-passthrough overlay to each started activity's decor view and to each window root
 * that WindowTracker reports. It also wraps the touch interceptor of every popup that is shown.
 * Window and popup hooks are applied only while the tracker is enabled, between onStart and
 * onStop. The constructor registers with WindowTracker and ActivityTracker. A process-wide
 * sequence counter is kept in preferences.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.HashMap;

public class ViewTracker implements ExtrasHolder {
    /**
     * Static and shared by all instances. It is loaded from preferences only while it is still 0,
     * so a stored 0 is simply read again on the next construction.
     */
    private static int sequence = 0;
    /**
     * Gates the window and popup callbacks only. Activity starts attach the overlay whether or not
     * the tracker is enabled.
     */
    private boolean enabled;
    private volatile StateListener handler;

    private final WindowTracker.TrackerListener callbacks = new WindowTracker.TrackerListener() {
        @Override
        public void onWindowAttached(Activity activity, View view) {
            if (ViewTracker.this.enabled) {
                ViewTracker.this.onViewAdded(activity, view);
            }
        }

        @Override
        public void onPopupShown(PopupWindow popupWindow, View view) {
            if (ViewTracker.this.enabled) {
                // The popup's current interceptor is read first and passed to the wrapper, so it
                // is not simply lost when the wrapper is installed.
                View.OnTouchListener existing = TouchReflection.getTouchInterceptor(popupWindow);
                popupWindow.setTouchInterceptor(new TouchListenerWrapper(view, ViewTracker.this, existing));
            }
        }
    };

    public ViewTracker(Activity activity) {
        if (sequence == 0) {
            sequence = JalvibexCore.getInstance().getPreferences().getViewSequence();
        }
        if (activity != null) {
            attachTo(activity);
        }
        // Both registrations are keyed by this tracker instance.
        WindowTracker.getInstance().putValue(this, this.callbacks);
        ActivityTracker.getInstance().putValue(this, (ActivityTracker.ActivityListener) this::onLifecycleEvent);
    }

    private void onLifecycleEvent(ActivityTracker.ActivityEvent activityEvent, Activity activity, Bundle bundle) {
        // Only STARTED attaches. Repeated starts of the same activity rely on the overlay check in
        // attachToGroup to avoid adding a second overlay.
        if (activityEvent == ActivityTracker.ActivityEvent.STARTED) {
            attachTo(activity);
        }
    }

    private void attachTo(Activity activity) {
        ViewGroup decor = (ViewGroup) ViewUtils.getActivityDecorView(activity, true);
        if (decor != null) {
            attachToGroup(activity, decor, false);
        }
    }

    private void attachToGroup(Activity activity, ViewGroup container, boolean dispatchObserverAttach) {
        // A container that already has the overlay is skipped entirely, so the recorder is not
        // installed twice either. Only window roots from WindowTracker also get a
        // TouchRecorderListener; activity decor views get just the overlay.
        if (TouchPassthroughLayout.hasOverlayChild(container)) {
            return;
        }
        TouchPassthroughLayout.attachOverlay(container, this);
        if (dispatchObserverAttach) {
            TouchRecorderListener.install(container, this);
        }
    }

    private void onViewAdded(Activity activity, View view) {
        if (view instanceof ViewGroup) {
            attachToGroup(activity, (ViewGroup) view, true);
        }
    }

    // Advances the persisted sequence, wrapping to 0 after Integer.MAX_VALUE.
    static int nextSequence() {
        // Returns the advanced value rather than the previous one, so after 5 the result is 6, and
        // after Integer.MAX_VALUE it is 0. Every call writes the new value to preferences.
        int i = sequence;
        if (i == Integer.MAX_VALUE) {
            sequence = 0;
        } else {
            sequence = i + 1;
        }
        JalvibexCore.getInstance().getPreferences().setViewSequence(sequence);
        return sequence;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setHandler(StateListener stateListener) {
        this.handler = stateListener;
    }

    public StateListener getHandler() {
        return this.handler;
    }

    @Override
    public void onStart() {
        this.enabled = true;
    }

    @Override
    public void onStop() {
        this.enabled = false;
    }

    @Override
    public HashMap getExtras() {
        return null;
    }
}
