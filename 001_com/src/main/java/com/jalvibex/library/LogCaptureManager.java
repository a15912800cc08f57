package com.jalvibex.library;

import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.logs.LogFilter;
import com.jalvibex.library.logs.LogListener;
import com.jalvibex.library.serverapi.data.event.LogEvent;

import java.util.HashMap;

/**
 * Captures logs from logcat and dispatches them to the event queue.
 */
public class LogCaptureManager implements ExtrasHolder, LogCallback {

    /**
     * volatile is needed for the double-checked creation in getInstance.
     */
    private static volatile LogCaptureManager instance;

    private final Object lock = new Object();
    private volatile long lastLogTime = 0;
    private volatile boolean running;
    private LogcatReader readerThread;
    private volatile LogFilter filter;

    /**
     * Results come here from the filter; anything other than a LogEvent is dropped.
     */
    private final LogListener logListener = logEvent -> {
        if (logEvent instanceof LogEvent) {
            JalvibexCore.getInstance().getEventRecorder().addLogEvent((LogEvent) logEvent);
        }
    };

    public static LogCaptureManager getInstance() {
        if (instance == null){
            synchronized (LogCaptureManager.class) {
                if (instance == null) {
                    instance = new LogCaptureManager();
                }
            }
        }
        return instance;
    }

    private LogCaptureManager() {
        // not allow to instantiate from outside
    }

    @Override
    public HashMap getExtras() {
        return null;
    }

    @Override
    public void onStop() {
        // onStop stops the reader. It returns early when not running, so repeated calls do
        // nothing.
        synchronized (lock) {
            if (!running) {
                return;
            }
            running = false;
            // interrupting thread. it can wait for logcat input, and it should be interrupted
            readerThread.stopReading();
        }
    }

    @Override
    public void onStart() {
        // onStart (recording runs) starts a new reader, unless one is already running.
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;

            long lastSessionClockAdjustmentStep = JalvibexCore.getInstance().getLastEventTimestamp();
            String logStartTime = null;
            // filter out consumed log events
            if (lastSessionClockAdjustmentStep != 0 || lastLogTime != 0) {
                logStartTime = TimeUtils.formatLog(Math.max(lastSessionClockAdjustmentStep, lastLogTime));
            }
            readerThread = null;
            // restart logging
            readerThread = new LogcatReader(logStartTime, this);
            readerThread.start();
        }
    }

    public void setFilter(LogFilter filter) {
        this.filter = filter;
    }

    void dispatchLogEvent(LogEvent logEvent) {

        // The filter is read once so a concurrent setFilter can't swap it mid-dispatch. Without a
        // filter every event is queued directly.
        final LogFilter logFilter = filter;
        if (logFilter == null) {
            JalvibexCore.getInstance().getEventRecorder().addLogEvent(logEvent);
        } else {
            logFilter.filter(logEvent, logListener);
        }
    }

    @Override
    public void onFlush(long timestamp) {
        // do nothing
    }

    @Override
    public void onLog(long logTime, int logLevel, String message, LogEvent.LogSource logSource) {
        lastLogTime = logTime;
        final LogEvent logEvent = new LogEvent(logSource, logTime);
        logEvent.setLevel(JalvibexLogLevel.fromIntValue(logLevel));
        logEvent.setMessage(message);
        dispatchLogEvent(logEvent);
    }
}
