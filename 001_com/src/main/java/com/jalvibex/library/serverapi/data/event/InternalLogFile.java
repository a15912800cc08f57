package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The internal logs of a report as sent: {"logs":[...],"version":n}.
 */
public class InternalLogFile implements JsonSerializable {
    private static final String sLogTag = InternalLogFile.class.getSimpleName();

    public int version;
    public ArrayList<InternalLogEvent> logs;

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            if (logs != null) {
                JSONArray array = new JSONArray();
                for (JsonSerializable item : logs) {
                    array.put(item.toJsonObject());
                }
                o.put("logs", array);
            }
            o.put("version", version);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return o;
    }
}
