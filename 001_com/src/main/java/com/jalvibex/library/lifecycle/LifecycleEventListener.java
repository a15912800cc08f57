package com.jalvibex.library.lifecycle;

/**
 * The app's listener of the SDK's lifecycle events (Jalvibex.setLifecycleEventsListener); called on
 * the SDK's lifecycle thread.
 */
public interface LifecycleEventListener {
    void onEvent(LifecycleEventTypes event);
}
