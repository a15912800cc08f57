/*
 * Parses and rebuilds the server's reply to an issue-creation call: an ok flag, an optional error,
 * and an optional result carrying the ids and endpoint returned for the issue. Parsing copies only
 * keys that are present, and any exception thrown during parsing is logged and turns the whole
 * reply into null.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import org.json.JSONObject;

public class CreateIssueResponse implements JsonSerializable {
    public Data result;
    /**
     * Stays false when the JSON has no ok key.
     */
    public boolean ok;
    /**
     * Error resolves to the class in this package, not java.lang.Error, because types in the same
     * package take precedence over java.lang.
     */
    public Error error;

    private static final String sLogTag = CreateIssueResponse.class.getSimpleName();

    public static class Data {
        public String issue_id;
        public String recording_id;
        public String endpoint;

        @Override
        public String toString() {
            return "Data{" +
                    "issue_id='" + issue_id + '\'' +
                    ", recording_id='" + recording_id + '\'' +
                    ", endpoint='" + endpoint + '\'' +
                    '}';
        }
    }

    /**
     * Returns null for null or malformed text, logging the input instead of throwing.
     */
    public static CreateIssueResponse fromJsonString(String json) {
        if (json == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            return fromJsonObject(jsonObject);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + json, e);
        }

        return null;

    }

    public static CreateIssueResponse fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            CreateIssueResponse result = new CreateIssueResponse();

            // A result key creates Data even when it is empty, so result is non-null with null ids
            // in that case.
            if (jsonObject.has("result")) {
                JSONObject resultObject = jsonObject.getJSONObject("result");
                result.result = new CreateIssueResponse.Data();

                if (resultObject.has("issue_id")) {
                    result.result.issue_id = resultObject.getString("issue_id");
                }

                if (resultObject.has("recording_id")) {
                    result.result.recording_id = resultObject.getString("recording_id");
                }

                if (resultObject.has("endpoint")) {
                    result.result.endpoint = resultObject.getString("endpoint");
                }
            }

            if (jsonObject.has("error")) {
                // A non-object error value makes getJSONObject throw, which discards the whole
                // response.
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
    public String toString() {
        return "CreateIssueResponse{" +
                "result=" + result +
                ", ok=" + ok +
                ", error=" + error +
                '}';
    }

    @Override
    public JSONObject toJsonObject() {
        // Mirrors fromJsonObject: result and error are left out when null, while ok is always
        // written.
        JSONObject jsonObject = new JSONObject();

        try {
            if (result != null) {
                JSONObject resultObject = new JSONObject();
                resultObject.putOpt("issue_id", this.result.issue_id);
                resultObject.putOpt("recording_id", this.result.recording_id);
                resultObject.putOpt("endpoint", this.result.endpoint);

                jsonObject.putOpt("result", resultObject);
            }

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
}
