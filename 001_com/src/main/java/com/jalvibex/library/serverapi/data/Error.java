package com.jalvibex.library.serverapi.data;

import androidx.annotation.NonNull;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The error block of a server reply: {"code": ..., "type": "...", "message": "..."}.
 */
public class Error implements JsonSerializable, Serializable {
    private static final String sLogTag = Error.class.getSimpleName();

    public int code;
    public String type;
    public String message;

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.put("code", code);
            o.putOpt("type", type);
            o.putOpt("message", message);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
        return o;
    }

    public static Error fromJsonObject(JSONObject j) {
        if (j == null) {
            return null;
        }

        Error r = new Error();
        r.code = j.optInt("code");
        r.type = j.has("type") ? j.optString("type") : null;
        r.message = j.has("message") ? j.optString("message") : null;
        return r;
    }

    @NonNull
    @Override
    public String toString() {
        return "Error{code=" + code + ", type='" + type + "', message='" + message + "'}";
    }
}
