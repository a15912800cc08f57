package com.jalvibex.library.serverapi.data.event;

import androidx.annotation.NonNull;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named series of values of one type, with the events that hold the values.
 */
public class Trace implements JsonSerializable, Serializable {
    private static final String sLogTag = Trace.class.getSimpleName();

    public enum Type {
        String("string"),
        Number("number"),
        Bool("bool");

        private final java.lang.String value;

        Type(java.lang.String value) {
            this.value = value;
        }

        @NonNull
        @Override
        public java.lang.String toString() {
            return value;
        }
    }

    public String name;
    public String type;
    public ArrayList<TraceEvent> events;

    public Trace withName(String name) {
        this.name = name;
        return this;
    }

    public Trace withType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.putOpt("name", name);
            o.putOpt("type", type);
            if (events != null) {
                JSONArray array = new JSONArray();
                for (TraceEvent event : events) {
                    array.put(event.toJsonObject());
                }
                o.put("events", array);
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
        return o;
    }
}
