package com.jalvibex.library;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Cuts the recording into sessions of a fixed length while the SDK runs (settings
 * isSessionRecordingEnabled / getSessionInterval): every interval the recorded segment is closed
 * (SendBundleManager.flushSegment). An interval of 0 or less cuts nothing.
 */
class SessionRecorder {
    private int intervalSec;
    private ScheduledFuture<?> task;

    void configure(int intervalSec) {
        this.intervalSec = intervalSec;
    }

    synchronized void start() {
        if (task != null || intervalSec <= 0) {
            return;
        }
        task = JalvibexCore.getInstance().getExecutor().scheduleAtFixedRate(
                () -> SendBundleManager.getInstance().flushSegment(), intervalSec, intervalSec, TimeUnit.SECONDS);
    }

    synchronized void stop() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }
}
