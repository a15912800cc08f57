/*
 * Keeps network events in the serialized files managed by SimpleEventsStore and exports them in
 * two ways. getEventsJson first calls waitForCloseFileFuture, then reads every event at or after
 * the start timestamp into a list and wraps it in a NetworkEventFile stamped with version 1.
 * writeEventsToFile instead streams the events straight into an output file, and each event passes
 * through a SetBodyEventUpdater built from an optional list of set-body events.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.events.gatherer.ListEventsGatherer;
import com.jalvibex.library.events.gatherer.SetBodyEventUpdater;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEventFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class NetworkEventsManager extends SimpleEventsStore<NetworkEvent> {

    /**
     * Written both into the NetworkEventFile JSON and into the trailing "version" field of
     * exported files.
     */
    private static final int EVENTS_FILE_VERSION = 1;
    private static final String sLogTag = NetworkEventsManager.class.getSimpleName();

    protected NetworkEventsManager() {
        super(sLogTag);
    }

    @Override
    public String getEventsJson(List<String> filesPaths, long startTimestamp) throws IOException{
        NetworkEventFile result = new NetworkEventFile();
        result.version = EVENTS_FILE_VERSION;

        // Called before any file is read, so reading follows the close task that closeEventsFile
        // stores in mCloseFileFuture.
        waitForCloseFileFuture(sLogTag);

        ListEventsGatherer<NetworkEvent> listEventsGatherer = new ListEventsGatherer<>();
        getEvents(filesPaths, startTimestamp, listEventsGatherer);
        // The gathered events are copied into a fresh ArrayList before they are assigned to the
        // result.
        result.events = new ArrayList<>(listEventsGatherer.getAll());

        return result.toJsonObject().toString();
    }

    @Override
    public void writeEventsToFile(List<String> filesPaths, long startTimestamp, String outputFilePath) throws IOException {
        // Passes a null set-body list, so the SetBodyEventUpdater is still created, only with no
        // events to apply.
        writeEventsToFile(filesPaths, startTimestamp, outputFilePath, null);
    }

    /**
     * Package-private overload: with element name "events" and version 1 the output has the form
     * {"events":[...],"version":1}.
     */
    void writeEventsToFile(List<String> filesPaths, long startTimestamp, String outputFilePath, List<NetworkEvent> setBodyEvents) throws IOException {
        super.writeEventsToFile(
                filesPaths,
                startTimestamp,
                outputFilePath,
                "events",
                EVENTS_FILE_VERSION,
                new SetBodyEventUpdater(setBodyEvents));
    }

}
