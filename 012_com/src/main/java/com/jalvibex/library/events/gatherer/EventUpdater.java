package com.jalvibex.library.events.gatherer;

/**
 * Interface for some custom event updating.
 *
 * @param <T> Event type.
 */
public interface EventUpdater<T> {
    /**
     * Updates event. Implementation can keep instance of the original event or create a new one.
     *
     * @param event Event to update.
     * @return Updated version of the {@code event} or {@code null} if event should be ignored.
     */
    T update(T event);
}
