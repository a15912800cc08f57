package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The network events of a report as sent: {"events":[...],"version":n}.
 */
public class NetworkEventFile implements JsonSerializable {
    private static final String sLogTag = NetworkEventFile.class.getSimpleName();

    public int version;
    public ArrayList<NetworkEvent> events;

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            if (events != null) {
                JSONArray array = new JSONArray();
                for (JsonSerializable item : events) {
                    array.put(item.toJsonObject());
                }
                o.put("events", array);
            }
            o.put("version", version);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return o;
    }
}
