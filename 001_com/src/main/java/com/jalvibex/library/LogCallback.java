package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.LogEvent;

/**
 * Interface for communication about the new logs that should be processed
 */
interface LogCallback {
    /**
     * This method gets called when a new line should be logged
     */
    void onLog(long timestamp, int severity, String line, LogEvent.LogSource source);

    /**
     * This method gets called to flush pending log data
     */
    void onFlush(long timestamp);
}
