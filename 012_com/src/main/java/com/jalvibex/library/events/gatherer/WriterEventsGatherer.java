package com.jalvibex.library.events.gatherer;

import com.jalvibex.library.JsonSerializable;

import java.io.IOException;
import java.io.Writer;

/**
 * Implementation of {@link EventsGatherer} single-instance events that dumps all events directly
 * into {@link Writer} and separates them with commas.
 * This approach allows to save on memory consumption.
 *
 * @param <T> Events type.
 */
public class WriterEventsGatherer<T> extends BaseEventsGatherer<T> {
    private boolean mIsFirstEventAdded;
    private final Writer mWriter;

    public WriterEventsGatherer(Writer writer) {
        this.mWriter = writer;
    }

    @Override
    public void add(T event) throws IOException {
        // A dropped event writes nothing, not even a comma.
        event = updateEvent(event);
        if (event == null) {
            return;
        }

        // The comma goes only before the second and later events, giving "a,b,c". Enclosing
        // brackets are not written here.
        if (mIsFirstEventAdded) {
            mWriter.append(',');
        }
        String json = ((JsonSerializable) event).toJsonObject().toString();
        mWriter.append(json);
        mIsFirstEventAdded = true;
    }
}
