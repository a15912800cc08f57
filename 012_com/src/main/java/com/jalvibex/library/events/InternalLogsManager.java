/*
 * Reads stored internal log events back from event files and packages them in a version-1
 * InternalLogFile. Callers can get the object itself or JSON from the environment's shared Gson
 * instance. getEventsJson builds the object through getInternalLogFile, so both paths use the same
 * wait-then-read sequence.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;

import java.io.IOException;
import java.util.List;

class InternalLogsManager extends SimpleEventsStore<InternalLogEvent> {

    private static final String sLogTag = InternalLogsManager.class.getSimpleName();

    public InternalLogsManager() {
        super(sLogTag);
    }

    /**
     * Returns logs whose timestamp is at or after startTimestamp. Missing files are skipped, and
     * an IOException from reading propagates to the caller.
     */
    public InternalLogFile getInternalLogFile(List<String> fileNames, long startTimestamp) throws IOException {
        InternalLogFile internalLogFile = new InternalLogFile();
        internalLogFile.version = 1;

        waitForCloseFileFuture(sLogTag);
        internalLogFile.logs = getEvents(fileNames, startTimestamp);
        return internalLogFile;
    }

    @Override
    public String getEventsJson(List<String> fileNames, long startTimestamp) throws IOException {
        InternalLogFile internalLogFile = getInternalLogFile(fileNames, startTimestamp);
        return JalvibexEnvironment.getInstance().getGson().toJson(internalLogFile);
    }
}
