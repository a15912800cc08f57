package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonCreator;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.serverapi.data.Error;

import org.json.JSONObject;

/**
 * Reply to sending a feedback message: {"ok": true, "result": message} with the server's copy of
 * the message, or {"ok": false, "error": {...}}.
 */
public class AddMessageResponse implements JsonSerializable {
    private static final String sLogTag = AddMessageResponse.class.getSimpleName();

    public boolean ok;
    public Error error;
    public ReceivedMessage result;

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", ok);
            if (error != null) {
                o.put("error", error.toJsonObject());
            }
            if (result != null) {
                o.put("result", result.toJsonObject());
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
        return o;
    }

    public static AddMessageResponse fromJsonObject(JSONObject j) {
        if (j == null) {
            return null;
        }

        AddMessageResponse r = new AddMessageResponse();
        r.ok = j.optBoolean("ok");
        r.error = Error.fromJsonObject(j.optJSONObject("error"));
        r.result = ReceivedMessage.fromJsonObject(j.optJSONObject("result"));
        return r;
    }

    public static final JsonCreator<AddMessageResponse> FROM_JSON_CREATOR = AddMessageResponse::fromJsonObject;
}
