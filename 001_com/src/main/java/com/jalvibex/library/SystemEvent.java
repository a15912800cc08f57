/*
 * Lists activity lifecycle, app state and orientation events, and builds GeneralEvent records
 * named after the constant.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import java.util.HashMap;

public enum SystemEvent {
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
     * Replaces params with a new map that holds only the given name, so ActivityResumed with
     * "Main" gives params {name=Main}.
     */
    public GeneralEvent createNamedEvent(String name, long timestamp) {
        GeneralEvent event = new GeneralEvent(timestamp).withName(this.toString());

        event.params = new HashMap<>();
        event.params.put("name", name);

        return event;
    }

    /**
     * Stores each orientation's getValue result under "prev" and "current", so both arguments must
     * be non-null.
     */
    public GeneralEvent createTransitionEvent(DeviceOrientation prevOrientation, DeviceOrientation currentOrientation, long timestamp) {
        GeneralEvent event = new GeneralEvent(timestamp).withName(this.toString());

        event.params = new HashMap<>(2);

        event.params.put("prev", prevOrientation.getValue());
        event.params.put("current", currentOrientation.getValue());

        return event;
    }
}
