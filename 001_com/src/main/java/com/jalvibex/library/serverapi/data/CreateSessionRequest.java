/*
 * Carries the tokens and environment sent when opening a session and converts them to and from a
 * JSONObject. Reading copies only keys that are present, and writing skips null values. A type
 * mismatch on any key makes fromJsonObject log the error and return null.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import org.json.JSONObject;

public class CreateSessionRequest implements JsonSerializable {
    public String app_token;
    public String access_token;
    public Environment environment;

    private static final String sLogTag = CreateSessionRequest.class.getSimpleName();

    /**
     * No fromJsonString exists here, so callers parse text into a JSONObject first; null input
     * returns null.
     */
    public static CreateSessionRequest fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            CreateSessionRequest result = new CreateSessionRequest();

            if (jsonObject.has("app_token")) {
                result.app_token = jsonObject.getString("app_token");
            }

            if (jsonObject.has("access_token")) {
                result.access_token = jsonObject.getString("access_token");
            }

            if (jsonObject.has("environment")) {
                result.environment = Environment.fromJsonObject(jsonObject.getJSONObject("environment"));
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
            jsonObject.putOpt("app_token", this.app_token);
            jsonObject.putOpt("access_token", this.access_token);

            // Left out entirely when null, so reading the output back leaves environment null as
            // well.
            Environment environment = this.environment;
            if (environment != null) {
                jsonObject.put("environment", environment.toJsonObject());
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return jsonObject;
    }
}
