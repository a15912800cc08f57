/*
 * Represents a reply that carries only an ok flag and an optional error, with conversion to and
 * from a JSONObject and a JsonCreator that builds it through fromJsonObject.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JsonCreator;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.JalvibexLog;

import org.json.JSONObject;

public class EmptyResponse implements JsonSerializable {
    public boolean ok;
    public Error error;

    private static final String sLogTag = EmptyResponse.class.getSimpleName();

    /**
     * Returns null for null input or when a present key holds a value of the wrong type; the
     * failure is logged, not thrown.
     */
    public static EmptyResponse fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            EmptyResponse result = new EmptyResponse();

            if (jsonObject.has("error")) {
                result.error = Error.fromJsonObject(jsonObject.getJSONObject("error"));
            }

            if (jsonObject.has("ok")) {
                result.ok = jsonObject.getBoolean("ok");
            }

            return result;
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
        }

        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("ok", this.ok);

            Error error = this.error;
            if (error != null) {
                jsonObject.put("error", error.toJsonObject());
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return jsonObject;
    }

    /**
     * Returns null under the same conditions as fromJsonObject, so code that goes through the
     * creator must handle null.
     */
    public static final JsonCreator FROM_JSON_CREATOR = new JsonCreator() {
        @Override
        public EmptyResponse create(JSONObject jsonObject) {
            return EmptyResponse.fromJsonObject(jsonObject);
        }
    };
}
