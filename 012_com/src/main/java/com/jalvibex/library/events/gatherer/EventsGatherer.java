package com.jalvibex.library.events.gatherer;

import java.io.IOException;

/**
 * Common gatherer interface for all event collectors.
 *
 * @param <T> Type of events of this gatherer.
 */
public interface EventsGatherer<T> {
    /**
     * Only writer-based implementations need the IOException.
     */
    void add(T event) throws IOException;

    void setEventUpdater(EventUpdater<T> eventUpdater);
}
