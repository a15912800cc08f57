package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * A source of session events that can be paused and resumed, and whose current state is merged
 * into the traces (as ExtrasHolder does for the current components).
 */
public interface EventsCollector {
    void pause();

    void resume();

    HashMap<String, TraceEvent> getEventsState();
}
