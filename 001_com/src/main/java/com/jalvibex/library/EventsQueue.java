package com.jalvibex.library;

import com.jalvibex.library.contracts.common.Function;

import java.util.List;

/**
 * Events queue.
 */
class EventsQueue extends AsyncEventWriter {
    private static final String TAG5 = "Z2";

    /**
     * Initializes events queue.
     * @param getFile A function passed to the base event writer.
     */
    public EventsQueue(Function getFile) {
        super(TAG5, getFile);
    }

    /**
     * Add events.
     * @param events The list of events.
     * @param firstElementDate The date when the first event has occurred.
     * @param bundleId Id of the bundle.
     * @param marks The list of marks.
     * @param tag The tag.
     */
    public void addEvents(List events, long firstElementDate, String bundleId, List marks, String tag) {
        // The marks go into a TouchEventSkipFilter for this write. "events" and 1 are passed
        // through to writeEventFile unchanged.
        writeEventFile(events, firstElementDate, bundleId, "events", 1, new TouchEventSkipFilter(marks), null, tag);
    }
}
