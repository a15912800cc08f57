/*
 * Keeps skip-frame events through SimpleEventsStore and exposes them only as a list. getEvents
 * calls waitForCloseFileFuture, then gathers every event at or after startTimestamp from the given
 * files. The JSON export and the file export from the base contract both throw
 * UnsupportedOperationException.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.gatherer.ListEventsGatherer;

import java.io.IOException;
import java.util.List;

class SkippedFramesManager extends SimpleEventsStore<SkipFrameEvent> {

    private static final String sLogTag = SkippedFramesManager.class.getSimpleName();

    SkippedFramesManager() {
        super(sLogTag);
    }

    @Override
    public String getEventsJson(List<String> filesPaths, long startTimestamp) throws IOException {
        throw new UnsupportedOperationException(SkippedFramesManager.class.getSimpleName() +
                " does not support getEventsJson() operation");
    }

    /**
     * A public overload of the protected three-argument getEvents that returns the gatherer's list
     * as it is.
     */
    public List<SkipFrameEvent> getEvents(List<String> filePaths, long startTimestamp) throws IOException {
        waitForCloseFileFuture(sLogTag);

        ListEventsGatherer<SkipFrameEvent> listEventsGatherer = new ListEventsGatherer<>();
        getEvents(filePaths, startTimestamp, listEventsGatherer);
        return listEventsGatherer.getAll();
    }

    @Override
    public void writeEventsToFile(List<String> filesPaths, long startTimestamp, String outputFilePath) throws IOException {
        throw new UnsupportedOperationException(SkippedFramesManager.class.getSimpleName() +
                " does not support writeEventsToFile() operation");
    }
}
