package com.jalvibex.library.logs;

import com.jalvibex.library.serverapi.data.event.LogEvent;

/** Receives the log lines a LogFilter keeps. */
public interface LogListener {
    void onLog(LogEvent event);
}
