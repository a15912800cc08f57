/*
 * Turns stored log events into an upload JSON string. After the close-file wait, logs read from
 * the listed files with a timestamp at or after startTimestamp are placed in a version-1 LogFile,
 * which the environment's shared Gson instance then serializes.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.LogFile;

import java.io.IOException;
import java.util.List;

public class LogsManager extends SimpleEventsStore<LogEvent> {

    private static final String sLogTag = LogsManager.class.getSimpleName();

    public LogsManager() {
        super(sLogTag);
    }

    @Override
    public String getEventsJson(List<String> fileNames, long startTimestamp) throws IOException {
        LogFile logFile = new LogFile();
        logFile.version = 1;
        waitForCloseFileFuture(sLogTag);
        logFile.logs = getEvents(fileNames, startTimestamp);
        return JalvibexEnvironment.getInstance().getGson().toJson(logFile);
    }
}
