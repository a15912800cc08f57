/*
 * Declares how user trace values and general user events are submitted for recording.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

public interface UserEventsManager {
    boolean addUserTraceEvent(String key, TraceEvent traceEvent);
    void addUserEvent(GeneralEvent event);
}
