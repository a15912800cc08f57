/*
 * Store for general events that reads them back from files into a version-1 GeneralEventFile
 * rendered as JSON. Writing to an output file is delegated to the shared SimpleEventsStore routine
 * under the "events" key.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.events.gatherer.ListEventsGatherer;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.GeneralEventFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class GeneralEventsManager extends SimpleEventsStore<GeneralEvent>
{
    private static final int EVENTS_FILE_VERSION = 1;

    private static final String sLogTag = GeneralEventsManager.class.getSimpleName();

    public GeneralEventsManager()
    {
        super( sLogTag );
    }

    @Override
    public String getEventsJson( List<String> filePaths, long fromTimestampMillis ) throws IOException
    {
        final GeneralEventFile result = new GeneralEventFile();
        result.version = EVENTS_FILE_VERSION;

        // Waits for any pending close, so the current file is complete before it is read.
        waitForCloseFileFuture( sLogTag );
        final ListEventsGatherer<GeneralEvent> gatherer = new ListEventsGatherer<>();
        getEvents( filePaths, fromTimestampMillis, gatherer );
        // Copies the gathered events into a new list owned by the result.
        result.events = new ArrayList<>(gatherer.getAll());

        return result.toJsonObject().toString();
    }

    @Override
    public void writeEventsToFile( List<String> filePaths, long fromTimestampMillis, String outputFilePath ) throws IOException
    {
        writeEventsToFile( filePaths, fromTimestampMillis, outputFilePath, "events", EVENTS_FILE_VERSION );
    }
}
