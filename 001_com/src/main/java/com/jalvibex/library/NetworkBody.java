/*
 * Holds a network body's size, its text, or the reason it is absent, and serializes them to JSON.
 * putOpt leaves out null fields. On error, the failure is logged and the partly filled object is
 * returned.
 */
package com.jalvibex.library;

import org.json.JSONObject;

// Body details
public class NetworkBody implements JsonSerializable {
    private static final String TAG = "t3";

    public Integer size;
    public String body;
    public String noBodyReason;

    @Override
    public JSONObject toJsonObject(){
        JSONObject result = new JSONObject();

        try {
            result.putOpt("size", size);
            result.putOpt("body", body);
            result.putOpt("noBodyReason", noBodyReason);
        }
        catch (Exception ex){
            JalvibexLog.logError(TAG, "Failed to convert to json.", ex);
        }
        return result;
    }
}
