package com.jalvibex.library.events.gatherer;

import com.jalvibex.library.serverapi.data.event.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * List-based implementation of {@link EventsGatherer}. Stores events in a list and returns them
 * per request.
 *
 * @param <T> Events type.
 */
public class ListEventsGatherer<T extends Event> extends BaseEventsGatherer<T> {
    private final List<T> mList;

    public ListEventsGatherer() {
        this.mList = new ArrayList<>();
    }

    @Override
    public void add(T event) {
        event = updateEvent(event);
        // The updater asked for this event to be dropped.
        if (event == null) {
            return;
        }

        mList.add(event);
    }

    /**
     * Get all events.
     *
     * @return All events.
     */
    public List<T> getAll() {
        // Returns the live list, not a copy, so later adds appear in it.
        return mList;
    }
}
