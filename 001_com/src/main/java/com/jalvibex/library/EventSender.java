/*
 * Writes a list of events through the file writer inherited from AsyncEventWriter, passing the
 * fixed name "events" and the value 1 along with the caller's timestamps and error id.
 */
package com.jalvibex.library;

import com.jalvibex.library.contracts.common.Function;

import java.util.List;

class EventSender extends AsyncEventWriter {
    private static final String TAG2 = "C0";

    public EventSender(Function f){
        super(TAG2, f);
    }
    public void sendEvents(List essentialEvents, long timestampMs, String lastLogicalTimestamp, String jalvibexErrorId) {
        writeEventFileSimple(essentialEvents, timestampMs, lastLogicalTimestamp, "events", 1, jalvibexErrorId);
    }
}
