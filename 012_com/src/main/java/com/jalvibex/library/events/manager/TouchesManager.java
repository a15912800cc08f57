/*
 * Keeps touch events and exports them either as a JSON string, as a TouchFile with version 1, or
 * by streaming them into an output file under the "events" key. getEventsJson calls
 * waitForCloseFileFuture before it reads. The three-argument writer passes no updater, while the
 * four-argument writer attaches a SkippedFramesUpdater built from a list of SkipFrameEvent values,
 * so each written event goes through it.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.gatherer.ListEventsGatherer;
import com.jalvibex.library.events.gatherer.SkippedFramesUpdater;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TouchFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class TouchesManager extends SimpleEventsStore<TouchEvent> {

    private static final String sLogTag = TouchesManager.class.getSimpleName();
    /**
     * Used both for the TouchFile JSON and for the "version" field of exported files.
     */
    private static final int EVENTS_FILE_VERSION = 1;

    public TouchesManager() {
        super(sLogTag);
    }

    @Override
    public String getEventsJson(List<String> filesPaths, long startTimestamp) throws IOException{
        TouchFile result = new TouchFile();
        result.version = EVENTS_FILE_VERSION;

        // Called before the files are read, as in the other managers' read paths.
        waitForCloseFileFuture(sLogTag);

        ListEventsGatherer<TouchEvent> listEventsGatherer = new ListEventsGatherer<>();
        getEvents(filesPaths, startTimestamp, listEventsGatherer);
        result.events = new ArrayList<>(listEventsGatherer.getAll());

        return result.toJsonObject().toString();
    }

    @Override
    public void writeEventsToFile(List<String> filesPaths, long startTimestamp, String outputFilePath) throws IOException {
        // Uses the five-argument overload, so no updater is applied and the output is
        // {"events":[...],"version":1}.
        super.writeEventsToFile(
                filesPaths,
                startTimestamp,
                outputFilePath,
                "events",
                EVENTS_FILE_VERSION);
    }

    /**
     * Public, unlike NetworkEventsManager's updater overload; the skippedFrames list is passed
     * unchanged to SkippedFramesUpdater.
     */
    public void writeEventsToFile(List<String> filesPaths, long startTimestamp, String outputFilePath, List<SkipFrameEvent> skippedFrames) throws IOException{
        super.writeEventsToFile(
                filesPaths,
                startTimestamp,
                outputFilePath,
                "events",
                EVENTS_FILE_VERSION,
                new SkippedFramesUpdater(skippedFrames));
    }
}
