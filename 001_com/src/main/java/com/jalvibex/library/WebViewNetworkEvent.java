/*
 * Models a network event reported from a web view and converts it to and from a JSONObject.
 * fromJson copies only the keys that are present. It turns headers, attributes and timing into
 * maps through JsonUtils and builds a NetworkBody from the nested body. Any exception while
 * reading, such as a value of the wrong type, is logged and makes the whole event null.
 * toJsonObject writes the same keys back, leaving out null fields and logging failures while still
 * returning the partial object.
 */
package com.jalvibex.library;

import java.util.HashMap;

import org.json.JSONObject;

public class WebViewNetworkEvent implements JsonSerializable {
    private static final String TAG = "s3";

    public String stage;
    public String requestType;
    public String initiator;
    public String url;
    public String method;
    public NetworkBody body;
    public HashMap attributes;
    public HashMap headers;
    public HashMap timing;

    public static WebViewNetworkEvent fromJson(JSONObject json){
        // A null input gives null without logging.
        if(json == null){
            return null;
        }

        try{
            WebViewNetworkEvent result = new WebViewNetworkEvent();
            if(json.has("stage")){
                result.stage = json.getString("stage");
            }
            if(json.has("requestType")){
                result.requestType = json.getString("requestType");
            }
            if(json.has("initiator")){
                result.initiator = json.getString("initiator");
            }
            if(json.has("url")){
                result.url = json.getString("url");
            }
            if(json.has("method")){
                result.method = json.getString("method");
            }
            if(json.has("headers")){
                // getJSONObject throws if the value is not an object, and the catch below then
                // discards the entire event.
                result.headers = JsonUtils.toMap(json.getJSONObject("headers"));
            }
            if(json.has("attributes")){
                result.attributes = JsonUtils.toMap(json.getJSONObject("attributes"));
            }
            if(json.has("timing")){
                result.timing = JsonUtils.toMap(json.getJSONObject("timing"));
            }
            if(json.has("body")){
                NetworkBody body = new NetworkBody();
                JSONObject bodyJson = json.getJSONObject("body");
                if(bodyJson.has("size")){
                    // A size that cannot be read as an int also throws, and the whole event is
                    // lost, not just the body.
                    body.size = bodyJson.getInt("size");
                }
                if(bodyJson.has("body")){
                    body.body = bodyJson.getString("body");
                }
                if(bodyJson.has("noBodyReason")){
                    body.noBodyReason = bodyJson.getString("noBodyReason");
                }

                result.body = body;
            }

            return result;
        } catch (Exception e) {
            JalvibexLog.logError(TAG, "Failed to create network event from JSON object", e);
        }

        return null;
    }

    @Override
    public JSONObject toJsonObject(){
        JSONObject result = new JSONObject();

        try {
            // putOpt skips null values, so unset string fields are absent from the output rather
            // than written as JSON null.
            result.putOpt("stage", stage);
            result.putOpt("requestType", requestType);
            result.putOpt("initiator", initiator);
            result.putOpt("url", url);
            result.putOpt("method", method);

            if(body != null){
                // The body is nested as the object built by NetworkBody, so its own null fields
                // are omitted too.
                result.putOpt("body", body.toJsonObject());
            }

            if(attributes != null){
                result.putOpt("attributes", JsonUtils.mapToJsonObject(attributes));
            }

            if(headers != null){
                result.putOpt("headers", JsonUtils.mapToJsonObject(headers));
            }

            if(timing != null){
                result.putOpt("timing", JsonUtils.mapToJsonObject(timing));
            }
        }
        catch (Exception ex){
            JalvibexLog.logError(TAG, "Failed to convert to json.", ex);
        }
        return result;
    }
}
