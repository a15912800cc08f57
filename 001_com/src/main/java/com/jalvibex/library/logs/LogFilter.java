package com.jalvibex.library.logs;

import com.jalvibex.library.serverapi.data.event.LogEvent;

/**
 * The app's filter of captured log lines (Jalvibex.setLogFilter). For each line it passes on to the
 * listener what is to be kept (the line, changed or not); a line it does not pass on is dropped.
 */
public interface LogFilter {
    void filter(LogEvent event, LogListener listener);
}
