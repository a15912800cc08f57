/*
 * Event writer for SkipFrameEvent records. It drops a synthetic event when no skip frame was seen
 * yet or when the event repeats the last one's type. Stored files can be read back into a list, or
 * exported as JSON under the events key with version 1.
 */
package com.jalvibex.library;

import com.jalvibex.library.contracts.common.Function;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.serverapi.data.event.Event;

import java.util.List;

class SkipFrameWriter extends AsyncEventWriter {

    private static final String TAG3 = "F2";

    /**
     * Updated before the timestamp check in addEvent runs, so it can hold an event that was then
     * rejected.
     */
    private SkipFrameEvent lastSkipFrame;

    SkipFrameWriter(Function encryptionKeyProvider) {
        super(TAG3, encryptionKeyProvider);
    }

    protected boolean addSkipFrame(SkipFrameEvent ev, boolean addIfClosed) {
        // For example, with a last type of A, a synthetic A is dropped and a synthetic B passes.
        // Non-synthetic events always pass this check.
        if (ev.isSynthetic && (lastSkipFrame == null || lastSkipFrame.type == ev.type)) {
            return false;
        }
        lastSkipFrame = ev;
        return super.addEvent(ev, addIfClosed);
    }

    public List<Event> loadSkipFrames(List<String> fileNames, long startTs, String encryptionKey) {
        awaitClose(TAG3);
        final EventBuffer sink = new EventBuffer();
        readEvents(fileNames, startTs, sink, encryptionKey);
        return sink.getEvents();
    }

    public void exportEvents(List<String> fileNames, long startTs, String output, String encryptionKey) {
        writeEventFile(fileNames, startTs, output, "events", 1, null, null, encryptionKey);
    }

    @Override
    protected boolean addEvent(Event ev, boolean addIfClosed) {
        // Every event given to this writer must be a SkipFrameEvent, otherwise this cast throws
        // ClassCastException.
        return addSkipFrame((SkipFrameEvent) ev, addIfClosed);
    }

}
