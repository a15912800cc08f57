package com.jalvibex.library.json;

import com.jalvibex.library.JsonCreator;
import com.jalvibex.library.JsonUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The JSON helpers of JsonUtils under the names of the older code.
 */
public final class JsonConverter {
    private JsonConverter() {
    }

    /**
     * Null for null input or when parsing fails.
     */
    @SuppressWarnings("unchecked")
    public static <T extends com.jalvibex.library.JsonSerializable> T fromJson(String json, JsonCreator<T> creator) {
        return (T) JsonUtils.parseObject(json, creator);
    }

    public static String toJsonString(JSONObject object) {
        return JsonUtils.jsonObjectToString(object);
    }

    public static Object toJsonValue(Object value) {
        return JsonUtils.toJsonValue(value);
    }

    public static HashMap toMap(Object json) throws org.json.JSONException {
        return JsonUtils.toMap(json);
    }

    public static JSONObject toJsonObject(Map map) throws org.json.JSONException {
        return JsonUtils.mapToJsonObject(map);
    }
}
