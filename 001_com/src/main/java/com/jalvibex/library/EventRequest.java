/*
 * Queues event lists, optionally with attachments, for asynchronous writing to event files under
 * its own tag, and reads stored events back into a buffer.
 */
package com.jalvibex.library;

import com.jalvibex.library.contracts.common.Function;

import java.util.List;

class EventRequest extends AsyncEventWriter {

    private static final String TAG = "x1";

    protected EventRequest(final Function removeGroupCallback) {
        super(TAG, removeGroupCallback);
    }

    public void queueEvents(final List eventList, long timestampMs, String groupId, String lastTag) {
        queueEventsWithAttachments(eventList, timestampMs, groupId, null, lastTag);
    }

    void queueEventsWithAttachments(final List eventList, long timestampMs, String groupId, List attachmentInfos, String lastTag) {
        // Plain event queues pass null attachments, which are still wrapped in an AttachmentsInfo;
        // the file kind is fixed as "events" with value 1.
        writeEventFile(eventList, timestampMs, groupId, "events", 1, new AttachmentsInfo(attachmentInfos), null, lastTag);
    }

    /** Reads the events of the given files (from timestampMs on) into the buffer. */
    void collectSupplements(List<String> paths, long timestampMs, EventBuffer buffer, String key) {
        awaitClose(TAG);
        readEvents(paths, timestampMs, buffer, key);
    }

}
