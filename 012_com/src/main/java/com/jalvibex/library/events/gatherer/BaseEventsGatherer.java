package com.jalvibex.library.events.gatherer;

/**
 * Base class for {@link EventsGatherer} with ability to update every fired event.
 *
 * @param <T> Event type.
 */
public abstract class BaseEventsGatherer<T> implements EventsGatherer<T> {
    private EventUpdater<T> mEventUpdater;

    @Override
    public void setEventUpdater(EventUpdater<T> eventUpdater) {
        mEventUpdater = eventUpdater;
    }

    /**
     * Updates event by {@link EventUpdater} instance if it was set.
     *
     * @param event Event to update.
     * @return Updated version of the {@code event} or {@code null} if event should be ignored.
     */
    protected T updateEvent(T event) {
        // With no updater, events pass through unchanged. A null from the updater tells callers to
        // drop the event.
        if (mEventUpdater != null) {
            return mEventUpdater.update(event);
        } else {
            return event;
        }
    }
}
