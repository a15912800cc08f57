package com.jalvibex.library.shared.serialization.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;

/**
 * A parsed JSON object: a map from key to String, Boolean, Long, Double, JsonObjectMap,
 * JsonArrayList or null, in document order.
 */
public class JsonObjectMap extends LinkedHashMap<String, Object> implements JsonObject {
    public JsonObjectMap() {
    }

    @Override
    public boolean has(@NonNull String key) {
        return containsKey(key);
    }

    private Object require(String key) throws JsonException {
        if (!containsKey(key)) throw new JsonException("No value for " + key);
        return get(key);
    }

    @NonNull
    @Override
    public String getString(@NonNull String key) throws JsonException {
        Object value = require(key);
        String result = JsonValues.toString(value);
        if (result == null) throw JsonValues.typeMismatch(key, value, "String");
        return result;
    }

    private Number getNumber(String key) throws JsonException {
        Object value = require(key);
        Number result = JsonValues.toNumber(value);
        if (result == null) throw JsonValues.typeMismatch(key, value, "number");
        return result;
    }

    @Override
    public int getInt(@NonNull String key) throws JsonException {
        return getNumber(key).intValue();
    }

    @Override
    public long getLong(@NonNull String key) throws JsonException {
        return getNumber(key).longValue();
    }

    @Override
    public double getDouble(@NonNull String key) throws JsonException {
        return getNumber(key).doubleValue();
    }

    @Override
    public boolean getBoolean(@NonNull String key) throws JsonException {
        Object value = require(key);
        Boolean result = JsonValues.toBoolean(value);
        if (result == null) throw JsonValues.typeMismatch(key, value, "boolean");
        return result;
    }

    @NonNull
    @Override
    public JsonObject getObject(@NonNull String key) throws JsonException {
        Object value = require(key);
        if (value instanceof JsonObject) return (JsonObject) value;
        throw JsonValues.typeMismatch(key, value, "JsonObject");
    }

    @NonNull
    @Override
    public JsonList getList(@NonNull String key) throws JsonException {
        Object value = require(key);
        if (value instanceof JsonList) return (JsonList) value;
        throw JsonValues.typeMismatch(key, value, "JsonList");
    }

    @Nullable
    @Override
    public String optString(@NonNull String key, @Nullable String defaultValue) {
        String result = JsonValues.toString(get(key));
        return result != null ? result : defaultValue;
    }

    @Override
    public int optInt(@NonNull String key, int defaultValue) {
        Number result = JsonValues.toNumber(get(key));
        return result != null ? result.intValue() : defaultValue;
    }

    @Override
    public long optLong(@NonNull String key, long defaultValue) {
        Number result = JsonValues.toNumber(get(key));
        return result != null ? result.longValue() : defaultValue;
    }

    @Override
    public double optDouble(@NonNull String key, double defaultValue) {
        Number result = JsonValues.toNumber(get(key));
        return result != null ? result.doubleValue() : defaultValue;
    }

    @Override
    public boolean optBoolean(@NonNull String key, boolean defaultValue) {
        Boolean result = JsonValues.toBoolean(get(key));
        return result != null ? result : defaultValue;
    }

    @Nullable
    @Override
    public JsonObject optObject(@NonNull String key) {
        return optObject(key, null);
    }

    @Nullable
    @Override
    public JsonObject optObject(@NonNull String key, @Nullable JsonObject defaultValue) {
        Object value = get(key);
        return value instanceof JsonObject ? (JsonObject) value : defaultValue;
    }

    @Nullable
    @Override
    public JsonList optList(@NonNull String key) {
        return optList(key, null);
    }

    @Nullable
    @Override
    public JsonList optList(@NonNull String key, @Nullable JsonList defaultValue) {
        Object value = get(key);
        return value instanceof JsonList ? (JsonList) value : defaultValue;
    }
}
