package com.jalvibex.library.serverapi.data.event;

import androidx.annotation.NonNull;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.events.JalvibexLogLevel;

import java.util.Objects;

import org.json.JSONObject;

/**
 * A log line: its level (a JalvibexLogLevel int value), message and where it came from.
 */
public class LogEvent extends Event {
    private static final String sLogTag = LogEvent.class.getSimpleName();

    public enum LogSource {
        StdOut("stdout"),
        Jalvibex("jalvibex"),
        Internal("internal");

        private final String value;

        LogSource(String value) {
            this.value = value;
        }

        @NonNull
        @Override
        public String toString() {
            return value;
        }
    }

    public int level;
    public String message;
    public LogSource source;

    public LogEvent() {
    }

    public LogEvent(long timestamp) {
        super(timestamp);
    }

    public LogEvent(LogSource source, long timestamp) {
        super(timestamp);
        this.source = source;
    }

    public LogEvent(LogEvent other) {
        super(other);
        level = other.level;
        message = other.message;
        source = other.source;
    }

    public LogEvent withSource(LogSource source) {
        this.source = source;
        return this;
    }

    public LogEvent withLevel(int level) {
        this.level = level;
        return this;
    }

    public LogEvent withMessage(String message) {
        this.message = message;
        return this;
    }

    public void setLevel(JalvibexLogLevel level) {
        if (level != null) {
            this.level = level.getIntValue();
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void fillJsonObject(JSONObject result) {
        super.fillJsonObject(result);
        try {
            result.put("level", level);
            result.putOpt("message", message);
            if (source != null) {
                result.put("source", source.toString());
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        LogEvent that = (LogEvent) o;
        return level == that.level && Objects.equals(message, that.message) && source == that.source;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), level, message, source);
    }
}
