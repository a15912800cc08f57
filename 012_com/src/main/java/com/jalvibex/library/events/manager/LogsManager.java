/*
 * Store for log events. It reads them back from files into a version-1 LogFile rendered as JSON,
 * or writes them out under the "logs" key. It also provides Info as the default level, which
 * EventsManager uses when a log arrives without one.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.gatherer.ListEventsGatherer;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.LogFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogsManager extends SimpleEventsStore<LogEvent>
{
    private static final int LOG_FILE_VERSION = 1;

    private static final String sLogTag = LogsManager.class.getSimpleName();

    public LogsManager()
    {
        super( sLogTag );
    }

    public String getEventsJson( List<String> filePaths, long fromTimestampMillis ) throws IOException
    {
        final LogFile result = new LogFile();
        result.version = LOG_FILE_VERSION;

        // Waits for any pending close, so the current file is complete before it is read.
        waitForCloseFileFuture( sLogTag );
        final ListEventsGatherer<LogEvent> gatherer = new ListEventsGatherer<>();
        getEvents( filePaths, fromTimestampMillis, gatherer );
        result.logs = new ArrayList<>(gatherer.getAll());

        return result.toJsonObject().toString();
    }

    @Override
    public void writeEventsToFile( List<String> filePaths, long fromTimestampMillis, String outputFilePath ) throws IOException
    {
        writeEventsToFile( filePaths, fromTimestampMillis, outputFilePath, "logs", LOG_FILE_VERSION );
    }

    /**
     * Always Info; EventsManager.addLog falls back to this when it is given a null level.
     */
    public JalvibexLogLevel getDefaultLogLevel()
    {
        return JalvibexLogLevel.Info;
    }
}
