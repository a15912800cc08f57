package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import org.json.JSONObject;

/**
 * Start and end of the recorded span, in milliseconds since the epoch.
 */
public class TimeStamps implements JsonSerializable {
    private static final String sLogTag = TimeStamps.class.getSimpleName();

    public long start;
    public long end;

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.put("start", start);
            o.put("end", end);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return o;
    }

    public static TimeStamps fromJsonObject(JSONObject j) {
        if (j == null) {
            return null;
        }

        try {
            TimeStamps r = new TimeStamps();
            r.start = j.optLong("start");
            r.end = j.optLong("end");
            return r;
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + j.toString(), e);
        }

        return null;
    }
}
