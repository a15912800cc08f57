package com.jalvibex.library.interception.logs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.internal.LogSource;
import com.jalvibex.library.contracts.options.LogLevel;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs "logcat -v threadtime [-T since] *:X" on its own thread (X from the minimum level) and hands
 * each line to the delegate as a log event. A logcat that cannot be started is reported as
 * unavailable, the first line read as available; when reading ends the time of the last line is
 * reported as the pause point.
 */
final class LogcatReader {
    private static final String TAG = "LogcatReader";
    // "03-07 14:05:09.123  1234  5678 I MyTag   : message"
    private static final Pattern LINE = Pattern.compile(
            "^(\\d\\d)-(\\d\\d) (\\d\\d):(\\d\\d):(\\d\\d)\\.(\\d{3})\\s+\\d+\\s+\\d+ ([VDIWEFA]) (.*?)\\s*: (.*)$");

    private final LogLevel minLevel;
    private final String since;
    private final LogInterceptionDelegate delegate;
    private final boolean debug;

    private volatile boolean running;
    private volatile Process process;
    private Thread thread;

    LogcatReader(@NonNull LogLevel minLevel, @Nullable String since, @NonNull LogInterceptionDelegate delegate, boolean debug) {
        this.minLevel = minLevel;
        this.since = since;
        this.delegate = delegate;
        this.debug = debug;
    }

    synchronized void start() {
        if (running) return;
        running = true;
        thread = new Thread(this::read, "JalvibexLogcat");
        thread.setDaemon(true);
        thread.start();
    }

    /** The thread ends once the logcat process is destroyed and its output closes. */
    synchronized void stop() {
        running = false;
        Process p = process;
        if (p != null) {
            p.destroy();
        }
    }

    private void read() {
        List<String> args = new ArrayList<>();
        args.add("logcat");
        args.add("-v");
        args.add("threadtime");
        if (since != null) {
            args.add("-T");
            args.add(since);
        }
        args.add("*:" + symbolOf(minLevel));
        try {
            process = Runtime.getRuntime().exec(args.toArray(new String[0]));
        } catch (IOException | RuntimeException e) {
            JalvibexLogger.e(TAG, "Failed to start logcat", e);
            running = false;
            delegate.onLogcatUnavailable();
            return;
        }

        long lastTimestamp = 0;
        boolean available = false;
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Calendar calendar = Calendar.getInstance();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while (running && (line = reader.readLine()) != null) {
                if (!available) {
                    available = true;
                    delegate.onLogcatAvailable();
                }
                Matcher m = LINE.matcher(line);
                if (!m.matches()) {
                    if (debug) JalvibexLogger.d(TAG, "Skipped logcat line: " + line);
                    continue;
                }
                calendar.clear();
                calendar.set(year, Integer.parseInt(m.group(1)) - 1, Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
                lastTimestamp = calendar.getTimeInMillis() + Integer.parseInt(m.group(6));
                delegate.onLogEvent(lastTimestamp, levelOf(m.group(7).charAt(0)), m.group(9), m.group(8), LogSource.LogCat);
            }
        } catch (IOException | RuntimeException e) {
            if (running) JalvibexLogger.e(TAG, "Failed to read logcat", e);
        } finally {
            Process p = process;
            if (p != null) p.destroy();
            process = null;
        }
        if (lastTimestamp != 0) {
            delegate.onLogPaused(lastTimestamp);
        }
    }

    private static char symbolOf(LogLevel level) {
        switch (level) {
            case Error: return 'E';
            case Warning: return 'W';
            case Info: return 'I';
            case Debug: return 'D';
            default: return 'V';
        }
    }

    private static LogLevel levelOf(char symbol) {
        switch (symbol) {
            case 'E': case 'F': case 'A': return LogLevel.Error;
            case 'W': return LogLevel.Warning;
            case 'I': return LogLevel.Info;
            case 'D': return LogLevel.Debug;
            default: return LogLevel.Verbose;
        }
    }
}
