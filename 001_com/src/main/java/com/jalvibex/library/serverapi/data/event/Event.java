package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base of every recorded event: the time it happened, in milliseconds since the epoch. Events are
 * stored with Java serialization and sent as JSON; subclasses add their keys in fillJsonObject.
 */
public class Event implements JsonSerializable, Serializable {
    private static final String sLogTag = Event.class.getSimpleName();

    public long timestamp;

    public Event() {
        this(System.currentTimeMillis());
    }

    public Event(long timestamp) {
        this.timestamp = timestamp;
    }

    public Event(Event other) {
        this.timestamp = other.timestamp;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        fillJsonObject(result);
        return result;
    }

    public void fillJsonObject(JSONObject result) {
        try {
            result.put("timestamp", timestamp);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
    }

    /**
     * Reads the keys fillJsonObject writes back into result.
     */
    public static void fillFromJson(JSONObject json, Event result) {
        result.timestamp = json.optLong("timestamp", result.timestamp);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return timestamp == ((Event) o).timestamp;
    }

    @Override
    public int hashCode() {
        return (int) (timestamp ^ (timestamp >>> 32));
    }
}
