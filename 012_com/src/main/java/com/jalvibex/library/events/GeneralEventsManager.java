/*
 * Builds the JSON upload body for general events: events read back from the given files, kept only
 * when their timestamp is at or after startTimestamp, are placed in a version-1 GeneralEventFile
 * after the close-file wait, and the environment's shared Gson instance serializes that file.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.GeneralEventFile;

import java.io.IOException;
import java.util.List;

class GeneralEventsManager extends SimpleEventsStore<GeneralEvent> {

    private static final String sLogTag = GeneralEventsManager.class.getSimpleName();

    public GeneralEventsManager() {
        super(sLogTag);
    }

    @Override
    public String getEventsJson(List<String> fileNames, long startTimestamp) throws IOException {
        GeneralEventFile generalEventFile = new GeneralEventFile();
        generalEventFile.version = 1;
        waitForCloseFileFuture(sLogTag);
        generalEventFile.events = getEvents(fileNames, startTimestamp);
        return JalvibexEnvironment.getInstance().getGson().toJson(generalEventFile);
    }
}
