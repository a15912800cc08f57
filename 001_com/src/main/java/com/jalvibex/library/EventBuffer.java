/*
 * Collects events in arrival order after each one passes through the inherited process step;
 * add(Object) casts its argument to Event and goes through the same path.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.Event;

import java.util.ArrayList;
import java.util.List;

public class EventBuffer extends FilterStage {

    private final List<Event> events = new ArrayList<>();

    public void addEvent(Event event) {
        event = (Event) process(event);

        // A null result from process drops the event rather than storing it.
        if (event == null) {
            return;
        }

        this.events.add(event);
    }

    public List<Event> getEvents() {
        return this.events;
    }

    @Override
    public void add(Object data) {
        addEvent((Event) data);
    }
}
