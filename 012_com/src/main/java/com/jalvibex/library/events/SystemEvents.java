/*
 * Names the system events the library records; each constant's name becomes the event name. Two
 * factories build the payloads: lifecycle events carry the activity name, and orientation events
 * carry the previous and current orientation codes. The static predicates let callers sort an
 * event by kind.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import java.util.HashMap;

public enum SystemEvents {
    ActivityCreated,
    ActivityStarted,
    ActivityResumed,
    ActivityPaused,
    ActivityStopped,
    ActivityDestroyed,
    ActivitySaveInstanceState,

    UIApplicationDidEnterBackgroundNotification,
    UIApplicationDidBecomeActiveNotification,
    UIApplicationStatusBarOrientationUserInfoKey,

    UIApplicationDidReceiveMemoryWarningNotification,
    UIApplicationSignificantTimeChangeNotification;

    /**
     * The seven activity constants, including ActivitySaveInstanceState, count as lifecycle
     * events.
     */
    public static boolean isActivityLifecycleEvent(SystemEvents systemEvent) {
        return ( systemEvent == SystemEvents.ActivityCreated
                || systemEvent == SystemEvents.ActivityStarted
                || systemEvent == SystemEvents.ActivityResumed
                || systemEvent == SystemEvents.ActivityPaused
                || systemEvent == SystemEvents.ActivityStopped
                || systemEvent == SystemEvents.ActivityDestroyed
                || systemEvent == SystemEvents.ActivitySaveInstanceState );
    }

    public static boolean isOrientationEvent(SystemEvents systemEvent) {
        return systemEvent == SystemEvents.UIApplicationStatusBarOrientationUserInfoKey;
    }

    /**
     * Name is this constant's toString, e.g. ActivityResumed, with params {name: activity}; the
     * caller supplies the timestamp.
     */
    public GeneralEvent createActivityLifecycleEvent(String name, long timestamp) {
        final GeneralEvent event = new GeneralEvent(timestamp).withName(toString());
        event.params = new HashMap<>();
        event.params.put("name", name);

        return event;
    }

    /**
     * Stores the integer codes, e.g. Portrait to LandscapeLeft gives {prev: 1, current: 3}.
     */
    public GeneralEvent createOrientationEvent(Orientations prevOrientation, Orientations currentOrientation, long timestamp) {
        GeneralEvent event = new GeneralEvent(timestamp).withName(toString());

        event.params = new HashMap<>(2);
        event.params.put("prev", prevOrientation.getIntValue());
        event.params.put("current", currentOrientation.getIntValue());

        return event;
    }
}
