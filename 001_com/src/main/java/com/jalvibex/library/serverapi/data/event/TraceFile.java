package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The traces of a report as sent: {"traces":[...],"version":n}.
 */
public class TraceFile implements JsonSerializable {
    private static final String sLogTag = TraceFile.class.getSimpleName();

    public int version;
    public Trace[] traces;

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            if (traces != null) {
                JSONArray array = new JSONArray();
                for (JsonSerializable item : traces) {
                    array.put(item.toJsonObject());
                }
                o.put("traces", array);
            }
            o.put("version", version);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return o;
    }
}
