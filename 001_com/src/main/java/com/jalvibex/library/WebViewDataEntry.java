/*
 * Models one JSON event from a WebView. fromJson fills the string fields and decides how to read
 * "data" from the action and source, and toJsonObject writes most fields back. Parse failures are
 * logged and give null rather than throwing.
 */
package com.jalvibex.library;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewDataEntry implements JsonSerializable {
    private static final String TAG = "r3";

    public String source;
    public String sequence;
    public String action;
    public String message;
    public HashMap data;
    public long timestamp;
    public ElementInfo[] views = null;
    public String focusedElement = null;
    public WebViewNetworkEvent networkEvent = null;

    public WebViewDataEntry() {
    }

    public static WebViewDataEntry fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            WebViewDataEntry result = new WebViewDataEntry();

            // A missing timestamp defaults to the current time at parse.
            result.timestamp = jsonObject.optLong("timestamp", System.currentTimeMillis());

            if (jsonObject.has("source")) {
                result.source = jsonObject.getString("source");
            }

            if (jsonObject.has("sequence")) {
                result.sequence = jsonObject.getString("sequence");
            }

            if (jsonObject.has("action")) {
                result.action = jsonObject.getString("action");
            }

            if (jsonObject.has("message")) {
                result.message = jsonObject.getString("message");
            }

            // Only one reading of data is kept. onViewsUpdated gives views and onFocusChanged
            // gives focusedElement; otherwise a network source gives networkEvent, and anything
            // else an optional generic map. Actions are tested first, so a network-sourced
            // onFocusChanged keeps data as a string. The first three branches require data in the
            // right type; if it is missing, the whole entry becomes null.
            if ("onViewsUpdated".equals(result.action)) {
                JSONArray views = jsonObject.getJSONArray("data");
                result.views = ElementInfo.fromJsonArray(views);
                }
             else if ("onFocusChanged".equals(result.action)) {
                result.focusedElement= jsonObject.getString("data");
            } else if  ("network".equals(result.source)) {
                result.networkEvent = WebViewNetworkEvent.fromJson(jsonObject.getJSONObject("data"));
            } else if (jsonObject.has("data")) {
                result.data = JsonUtils.toMap(jsonObject.getJSONObject("data"));
            }

            return result;
        } catch (Exception ex) {
            JalvibexLog.logError(TAG, "Failed to handle json object for WebView DataEntry", ex);
        }

        return null;
    }

    /**
     * Malformed input is logged together with the raw text and returns null.
     */
    public static WebViewDataEntry fromJsonString(String string) {
        try {
            JSONObject jsonObject = new JSONObject(string);
            return fromJson(jsonObject);
        } catch (Exception ex) {
            JalvibexLog.logError(TAG, "Failed to parse json for: " + string, ex);
        }

        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();

        try {
            result.putOpt("sequence", sequence);
            result.putOpt("timestamp", timestamp);
            result.putOpt("source", source);
            result.putOpt("action", action);
            result.putOpt("message", message);

            if (data != null) {
                result.putOpt("data", JsonUtils.mapToJsonObject(data));
            }

            if (networkEvent != null) {
                result.putOpt("networkEvent", networkEvent.toJsonObject());
            }
        } catch (Exception ex) {
            JalvibexLog.logError(TAG, "Failed to convert to json.", ex);
        }

        return result;
    }
}
