package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonCreator;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.serverapi.data.Error;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reply to fetching feedback messages: {"ok": true, "result": {"messages": [...]}}, or
 * {"ok": false, "error": {...}}.
 */
public class GetMessagesResponse implements JsonSerializable {
    private static final String sLogTag = GetMessagesResponse.class.getSimpleName();

    public boolean ok;
    public Error error;
    public ArrayList<ReceivedMessage> messages;

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", ok);
            if (error != null) {
                o.put("error", error.toJsonObject());
            }
            if (messages != null) {
                JSONArray array = new JSONArray();
                for (ReceivedMessage message : messages) {
                    array.put(message.toJsonObject());
                }
                o.put("result", new JSONObject().put("messages", array));
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
        return o;
    }

    /**
     * Messages that can't be read are left out.
     */
    public static GetMessagesResponse fromJsonObject(JSONObject j) {
        if (j == null) {
            return null;
        }

        GetMessagesResponse r = new GetMessagesResponse();
        r.ok = j.optBoolean("ok");
        r.error = Error.fromJsonObject(j.optJSONObject("error"));
        JSONObject result = j.optJSONObject("result");
        JSONArray array = result == null ? null : result.optJSONArray("messages");
        if (array != null) {
            r.messages = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                ReceivedMessage message = ReceivedMessage.fromJsonObject(array.optJSONObject(i));
                if (message != null) {
                    r.messages.add(message);
                }
            }
        }
        return r;
    }

    public static final JsonCreator<GetMessagesResponse> FROM_JSON_CREATOR = GetMessagesResponse::fromJsonObject;
}
