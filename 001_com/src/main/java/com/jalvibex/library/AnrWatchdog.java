/*
 * Detects a stalled main thread. While monitoring runs, a task on the core's shared scheduled
 * executor fires every 2000 ms. Each time, it checks whether the main thread has run the counter
 * increment it posted earlier. If five checks in a row see no progress, it captures the main
 * thread's stack and logs an AnrError, unless that trace matches the previous report. onStart
 * schedules the task and onStop cancels it and resets the counters. The counters are shared by the
 * executor and main threads and are guarded by synchronizing on the instance.
 */
package com.jalvibex.library;

import android.os.Debug;
import android.os.Looper;

import com.jalvibex.library.crashes.AnrError;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AnrWatchdog implements ExtrasHolder {

    private static final long DEFAULT_CHECK_INTERVAL_MILLISECONDS = 2000;
    private static final int DEFAULT_NUMBER_OF_MISSED_TICKS = 5;

    private int lastEventCount;
    private int eventCount;
    private int stableTicks;
    private boolean enabled;

    /**
     * The && binds tighter than ||, so setEnabled(true) forces monitoring even when a debugger is
     * attached or awaited.
     */
    private boolean shouldMonitor() {
        return enabled ||
                !Debug.isDebuggerConnected() && !Debug.waitingForDebugger();
    }

    private void cancelScheduled() {
        if (null != scheduledTask) {
            scheduledTask.cancel(true);
            scheduledTask = null;
            // The executor comes from the core and is shared, so purge removes the cancelled
            // future from its queue instead of leaving it until its next due time.
            getExecutor().purge();
        }
    }
    private ScheduledThreadPoolExecutor getExecutor() {
        return JalvibexCore.getInstance().getExecutor();
    }

    private void resetCounters() {
        synchronized (this) {
            eventCount = 0;
            // The -1 sentinel can never equal eventCount, which stays in 0..Integer.MAX_VALUE-1.
            // So the first tick after a reset always counts as progress and posts a fresh
            // increment.
            lastEventCount = -1;
            stableTicks = 0;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onStop() {
        cancelScheduled();
        resetCounters();
    }

    /**
     * Monitoring runs from onStart until the next onStop. Calling onStop first cancels any
     * previous task so only one runs.
     */
    @Override
    public void onStart() {
        if (shouldMonitor()) {
            onStop();
            // An initial delay of 0 runs the first check at once, so the first increment is posted
            // straight away.
            scheduledTask = getExecutor().scheduleAtFixedRate(checkRunnable, 0,
                    DEFAULT_CHECK_INTERVAL_MILLISECONDS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public HashMap getExtras() {
        return null;
    }

    private ScheduledFuture scheduledTask = null;
    private String lastStackTrace = null;

    private final Runnable checkRunnable = new Runnable() {

        @Override
        public void run() {
            if (!shouldMonitor()) {
                onStop();
                return;
            }
            int newEventCount;
            boolean targetTickReached;
            boolean missedTooMuch;

            // Check if event was posted to main
            synchronized (AnrWatchdog.this) {
                newEventCount = AnrWatchdog.this.eventCount;
                if (AnrWatchdog.this.lastEventCount == newEventCount) {
                    stableTicks++;
                    targetTickReached = false;
                } else {
                    stableTicks = 0;
                    targetTickReached = true;
                }
                // Using == is enough because resetCounters zeroes stableTicks right after a
                // report. With one tick every 2000 ms, five unchanged ticks mean about 10 s
                // without the main thread running the increment.
                missedTooMuch = (DEFAULT_NUMBER_OF_MISSED_TICKS == stableTicks);
                AnrWatchdog.this.lastEventCount = newEventCount;
            }

            if (missedTooMuch) {
                resetCounters();
                final Thread mainThread = Looper.getMainLooper().getThread();
                final StackTraceElement[] stackTrace = mainThread.getStackTrace();
                StringBuilder builder = new StringBuilder();
                for (StackTraceElement element : stackTrace) {
                    builder.append(element.toString()).append("\n");
                }

                String trace = builder.toString();
                // lastStackTrace is not cleared by onStop or resetCounters, so a main thread stuck
                // at the same place is reported once rather than every 10 s.
                if (!trace.equals(lastStackTrace)) {
                    lastStackTrace = trace;
                    JalvibexInternal.logException(new AnrError(stackTrace));
                }
            }

            // Post the next tick once the main thread has handled the previous one
            if (targetTickReached) {
                ThreadUtils.runOnMainThread(incrementRunnable);
            }
        }

    };


    private final Runnable incrementRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (AnrWatchdog.this) {
                // The modulo wraps Integer.MAX_VALUE-1 + 1 to 0 instead of overflowing to a
                // negative value, which could collide with the -1 sentinel.
                eventCount = (eventCount + 1) % Integer.MAX_VALUE;
            }
        }
    };

}
