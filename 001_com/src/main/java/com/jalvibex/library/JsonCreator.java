package com.jalvibex.library;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an object of a JsonSerializable type from its JSONObject form; the inverse of
 * JsonSerializable.toJsonObject. Types expose one as FROM_JSON_CREATOR.
 */
public interface JsonCreator<T extends JsonSerializable> {
    T create(JSONObject jsonObject) throws JSONException;
}
