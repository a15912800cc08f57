/*
 * Runs a logcat reader only while a capture delegate is registered. Each log line, and each
 * message submitted through its LogEventConsumer, goes through one dispatcher to that delegate and
 * to LogEventHub listeners. The minimum level and the last pause time are kept across restarts, so
 * a new reader resumes from where the previous one stopped rather than from logcat's default
 * start. JalvibexLogAdapter is enabled while a reader runs, and disabled when the reader stops or
 * when logcat reports that it is available.
 */
package com.jalvibex.library.interception.logs;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.adapters.JalvibexLogAdapter;
import com.jalvibex.library.contracts.capture.consumers.LogEventConsumer;
import com.jalvibex.library.contracts.internal.LogSource;
import com.jalvibex.library.contracts.options.LogLevel;
import com.jalvibex.library.shared.util.TimeUtils;

import java.util.concurrent.atomic.AtomicReference;

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class JalvibexLogInterceptionCoordinator {

    @NonNull
    public static JalvibexLogInterceptionCoordinator getInstance() {
        if (instance == null) {
            synchronized (JalvibexLogInterceptionCoordinator.class) {
                if (instance == null) {
                    instance = new JalvibexLogInterceptionCoordinator();
                }
            }
        }

        return instance;
    }

    private static volatile JalvibexLogInterceptionCoordinator instance;

    private volatile LogcatReader reader;
    private volatile LogLevel minLevel = LogLevel.Verbose;
    /**
     * Wall-clock milliseconds at which the reader last stopped or paused; zero means no time has
     * been recorded.
     */
    private volatile long lastPausedTimestamp = 0;
    private volatile boolean running;

    private final AtomicReference<LogInterceptionDelegate> captureDelegate = new AtomicReference<>(null);
    private final LogInterceptionDelegate dispatcher = new LogDispatcher();

    private JalvibexLogInterceptionCoordinator() {}

    private void startLogcat(long now) {
        String sinceDate = null;

        LogLevel level = minLevel;
        // Without any timestamp, logcat uses its default start
        if (now != 0 || lastPausedTimestamp != 0) {
            // Use specific timestamp
            now = Math.max(now, lastPausedTimestamp);
            sinceDate = TimeUtils.toLogcatDateFormatString(now);
        }

        JalvibexLogAdapter.setEnabled(true);
        reader = new LogcatReader(level, sinceDate, dispatcher, false);
        reader.start();
        running = true;
    }

    private void stopLogcat(long now) {
        // Recording the stop time lets the next startLogcat resume from this point.
        lastPausedTimestamp = now;

        JalvibexLogAdapter.setEnabled(false);

        resetState();

        if (reader != null) {
            reader.stop();
            reader = null;
        }

        running = false;
    }

    private void resetState() {}

    public boolean isRunning() {
        return running;
    }

    @NonNull
    public LogEventConsumer getLogEventConsumer() {
        return logEventConsumer;
    }

    public synchronized void registerCaptureDelegate(@NonNull LogInterceptionDelegate delegate, @NonNull LogLevel subscriberLogLevel, long timestamp) {
        final LogInterceptionDelegate oldDelegate = captureDelegate.getAndSet(delegate);

        // The first delegate sets the level to its own and starts the reader from the given
        // timestamp.
        if (oldDelegate == null && !running) {
            minLevel = subscriberLogLevel;
            startLogcat(timestamp);
        } else if (running && subscriberLogLevel.getValue() > minLevel.getValue()) {
            // A running reader is restarted only when the new level has a higher value; stopping
            // at timestamp T records T, so the new reader starts from T. A lower or equal level
            // keeps the current reader and its level.
            minLevel = subscriberLogLevel;
            stopLogcat(timestamp);
            startLogcat(timestamp);
        }
    }

    public void registerCaptureDelegate(@NonNull LogInterceptionDelegate delegate, long timestamp) {
        registerCaptureDelegate(delegate, LogLevel.Verbose, timestamp);
    }

    public synchronized void unregisterCaptureDelegate(@NonNull LogInterceptionDelegate delegate, long timestamp) {
        if (captureDelegate.compareAndSet(delegate, null) && running) {
            stopLogcat(timestamp);
            // After a real stop the level returns to Verbose, its initial value; unregistering a
            // delegate that is not the current one changes nothing.
            minLevel = LogLevel.Verbose;
        }
    }

    private final LogEventConsumer logEventConsumer = new LogEventConsumer() {
        @Override
        public void addLogEvent(LogSource logSource, LogLevel logLevel, String message, boolean enforceFiltering) {
            // Submitted messages are stamped with the monotonic wall-clock time when they arrive,
            // and they carry no tag.
            long timestamp = TimeUtils.monotonicWallTimeMillis();
            dispatcher.onLogEvent(timestamp, logLevel, message, null, logSource);
        }
    };

    private final class LogDispatcher implements LogInterceptionDelegate {

        @Override
        public void onLogEvent(long timestamp, LogLevel level, @NonNull String message, @Nullable String tag, @NonNull LogSource source) {
            LogInterceptionDelegate interceptionDelegate = captureDelegate.get();
            if (interceptionDelegate != null) {
                interceptionDelegate.onLogEvent(timestamp, level, message, tag, source);
            }

            LogEventHub hub = LogEventHub.getInstance();
            if (hub.hasListeners()) {
                // Hub listeners get a pooled event posted with isFiltered set to false. recycle()
                // runs in finally after post returns or throws, so listeners must not keep the
                // event once their call returns.
                PooledLogEvent pooled = PooledLogEvent.obtain(timestamp, level, message, tag, source);
                try {
                    hub.post(pooled, false);
                } finally {
                    pooled.recycle();
                }
            }
        }

        @Override
        public void onLogPaused(long timestamp) {
            // Stored so that a later startLogcat reads from no earlier than this pause.
            lastPausedTimestamp = timestamp;

            LogInterceptionDelegate interceptionDelegate = captureDelegate.get();
            if (interceptionDelegate != null) {
                interceptionDelegate.onLogPaused(timestamp);
            }
        }

        @Override
        public void onLogcatUnavailable() {
            LogInterceptionDelegate interceptionDelegate = captureDelegate.get();
            if (interceptionDelegate != null) {
                interceptionDelegate.onLogcatUnavailable();
            }
        }

        @Override
        public void onLogcatAvailable() {
            resetState();
            // When logcat reports that it is available, the adapter is switched off before the
            // delegate is told.
            JalvibexLogAdapter.setEnabled(false);

            LogInterceptionDelegate interceptionDelegate = captureDelegate.get();
            if (interceptionDelegate != null) {
                interceptionDelegate.onLogcatAvailable();
            }
        }
    }
}
