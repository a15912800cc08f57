/*
 * Holds an element's type and bounding rectangle and converts them to and from JSON, with the
 * rectangle stored under "rect" as left, right, top and bottom integers. fromJson and toJsonObject
 * use the same keys, so their output can be fed back into each other.
 */
package com.jalvibex.library;

import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElementInfo implements JsonSerializable {
    public String type;
    public Rect bounds;

    private static final String TAG = "l0";

    /**
     * Returns null for null input or any parse error; a missing key leaves its field null, so
     * {"type":"button"} gives type "button" and null bounds.
     */
    public static ElementInfo fromJson(JSONObject jsonObject) {
        try {
            if(jsonObject == null) {
                return null;
            }

            ElementInfo result = new ElementInfo();
            if(jsonObject.has("type")) {
                result.type = jsonObject.getString("type");
            }

            if(jsonObject.has("rect")) {
                // If "rect" is present but lacks one of its four keys, getInt throws and the whole
                // result becomes null.
                result.bounds = new Rect();
                JSONObject rect = jsonObject.getJSONObject("rect");
                result.bounds.left = rect.getInt("left");
                result.bounds.right = rect.getInt("right");
                result.bounds.top = rect.getInt("top");
                result.bounds.bottom = rect.getInt("bottom");
            }

            return result;
        }
        catch (Exception e) {
            Logger.logError(TAG, "Failed to parse json for: " + jsonObject.toString(), e);
        }

        return null;
    }

    /**
     * Entries may be null where fromJson failed, while any error here, such as a null array,
     * discards the whole result and returns null.
     */
    public static ElementInfo[] fromJsonArray(JSONArray jsonArray) {
        try {
            ElementInfo[] elements = new ElementInfo[jsonArray.length()];
            for(int i = 0, count = elements.length; i < count; ++i) {
                elements[i] = ElementInfo.fromJson(jsonArray.getJSONObject(i));
            }

            return elements;
        }
        catch (Exception e) {
            Logger.logError(TAG, "Failed to convert json data to ElementInfo[]", e);
        }

        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips a null type, so the key is simply absent and fromJson later leaves type
            // null.
            json.putOpt("type", type);

            if(this.bounds!= null) {
                JSONObject rect = new JSONObject();
                rect.put("left", this.bounds.left);
                rect.put("right", this.bounds.right);
                rect.put("top", this.bounds.top);
                rect.put("bottom", this.bounds.bottom);
                json.put("rect", rect);
            }
        }
        catch (Exception e) {
            Logger.logError(TAG, "Failed to convert to json.", e);
        }

        return json;
    }
}
