/*
 * Holds one AJAX network event as plain fields and converts it to and from JSON. Parsing goes from
 * a JSON string to a JSONObject, then copies each known key onto a new instance, returning null on
 * any failure. The raw response header block stays a private string and is parsed into a map only
 * on the first getResponseHeaders call. toJsonObject writes the fields back under the same keys,
 * so a round trip keeps the data.
 */
package com.jalvibex.library.network.ajax;

import com.jalvibex.library.k.b;
import com.jalvibex.library.k.c;
import com.jalvibex.library.util.g;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AjaxNetworkEvent implements b {

    private final static String sLogTag = AjaxNetworkEvent.class.getSimpleName();

    public String uuid;
    public String type;
    public String statusText;
    public int status;
    public String method;
    public String error;
    public String url;
    public Map<String, Object> requestHeaders;
    public boolean isLargeRequest;
    public String requestData;
    public boolean isLargeResponse;
    public String responseData;
    private String responseHeaders;

    /**
     * Cache for getResponseHeaders; transient keeps it out of Java serialization, and it is filled
     * only once.
     */
    private transient Map<String, Object> mResponseHeadersParsed;

    /**
     * Returns null both for null input and for text that is not valid JSON, so callers cannot tell
     * the two apart.
     */
    public static AjaxNetworkEvent fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        AjaxNetworkEvent ajaxNetworkEvent = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            ajaxNetworkEvent = fromJsonObject(jsonObject);
        } catch (Exception e) {
            g.a(sLogTag, "Failed to parse json for: " + jsonString, e);
        }
        return ajaxNetworkEvent;
    }

    public static AjaxNetworkEvent fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        AjaxNetworkEvent ajaxNetworkEvent = null;
        // Each key is copied only when present, so missing keys leave the defaults of null, 0 or
        // false.
        try {
            ajaxNetworkEvent = new AjaxNetworkEvent();

            if (jsonObject.has("uuid")) {
                ajaxNetworkEvent.uuid = jsonObject.getString("uuid");
            }
            if (jsonObject.has("type")) {
                ajaxNetworkEvent.type = jsonObject.getString("type");
            }
            if (jsonObject.has("statusText")) {
                ajaxNetworkEvent.statusText = jsonObject.getString("statusText");
            }
            if (jsonObject.has("status")) {
                ajaxNetworkEvent.status = jsonObject.getInt("status");
            }
            if (jsonObject.has("method")) {
                ajaxNetworkEvent.method = jsonObject.getString("method");
            }
            if (jsonObject.has("error")) {
                ajaxNetworkEvent.error = jsonObject.getString("error");
            }
            if (jsonObject.has("url")) {
                ajaxNetworkEvent.url = jsonObject.getString("url");
            }
            if (jsonObject.has("requestHeaders")) {
                ajaxNetworkEvent.requestHeaders = c.e(jsonObject.get("requestHeaders"));
            }
            if (jsonObject.has("isLargeRequest")) {
                ajaxNetworkEvent.isLargeRequest = jsonObject.getBoolean("isLargeRequest");
            }
            if (jsonObject.has("requestData")) {
                ajaxNetworkEvent.requestData = jsonObject.getString("requestData");
            }
            if (jsonObject.has("isLargeResponse")) {
                ajaxNetworkEvent.isLargeResponse = jsonObject.getBoolean("isLargeResponse");
            }
            if (jsonObject.has("responseData")) {
                ajaxNetworkEvent.responseData = jsonObject.getString("responseData");
            }
            if (jsonObject.has("responseHeaders")) {
                ajaxNetworkEvent.responseHeaders = jsonObject.getString("responseHeaders");
            }
        } catch (Exception e) {
            g.a(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
            // Any failure drops the partly filled object instead of returning it.
            ajaxNetworkEvent = null;
        }
        return ajaxNetworkEvent;
    }

    public Map<String, Object> getResponseHeaders() {
        // Parses only on the first call and only when raw headers exist; otherwise returns the
        // cached map, or null when there are no raw headers.
        if (mResponseHeadersParsed == null && this.responseHeaders != null) {
            mResponseHeadersParsed = new HashMap<>();
            // Headers are expected as CRLF-separated lines; a block using bare LF would stay one
            // line.
            String headerLines[] = this.responseHeaders.split("\r\n");
            for (String headerLine : headerLines) {
                int index = headerLine.indexOf(':');
                // Skips lines with no colon, a leading colon, or nothing after the colon; "X:" has
                // index 1 and length 2, so it is dropped.
                if (index > 0 && index < headerLine.length() - 1) {
                    String key = headerLine.substring(0, index);
                    String value;
                    // skip a single space following the colon
                    if (headerLine.charAt(index + 1) == ' ') {
                        index++;
                    }
                    // For "Content-Type: text/html" the colon is at 12, the space at 13 moves the
                    // index, and the value is "text/html"; a second space would be kept.
                    value = headerLine.substring(index + 1);

                    // A repeated header name overwrites the earlier value.
                    mResponseHeadersParsed.put(key, value);
                }
            }
        }

        return mResponseHeadersParsed;
    }

    @Override
    public JSONObject toJsonObject() {
        // putOpt omits null fields, while status and both flags are always written.
        JSONObject json = new JSONObject();
        try {
            json.putOpt("uuid", this.uuid);
            json.putOpt("type", this.type);
            json.putOpt("statusText", this.statusText);
            json.put("status", this.status);
            json.putOpt("method", this.method);
            json.putOpt("error", this.error);
            json.putOpt("url", this.url);
            if (this.requestHeaders != null) {
                json.put("requestHeaders", c.a(this.requestHeaders));
            }
            json.put("isLargeRequest", this.isLargeRequest);
            json.putOpt("requestData", this.requestData);
            json.put("isLargeResponse", this.isLargeResponse);
            json.putOpt("responseData", this.responseData);
            json.putOpt("responseHeaders", this.responseHeaders);
        } catch (Exception e) {
            // On failure the partly filled object is still returned.
            g.a(sLogTag, "Failed to convert to json.", e);
        }
        return json;
    }
}
