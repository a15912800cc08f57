package com.jalvibex.library.shared.serialization.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * A parsed JSON array of String, Boolean, Long, Double, JsonObjectMap, JsonArrayList or null.
 */
public class JsonArrayList extends ArrayList<Object> implements JsonList {
    public JsonArrayList() {
    }

    private Object require(int index) throws JsonException {
        if (index < 0 || index >= size()) throw new JsonException("Index " + index + " out of range [0.." + size() + ")");
        return get(index);
    }

    @Nullable
    private Object opt(int index) {
        return index >= 0 && index < size() ? get(index) : null;
    }

    @NonNull
    @Override
    public JsonObject getObject(int index) throws JsonException {
        Object value = require(index);
        if (value instanceof JsonObject) return (JsonObject) value;
        throw JsonValues.typeMismatch(index, value, "JsonObject");
    }

    @NonNull
    @Override
    public JsonList getList(int index) throws JsonException {
        Object value = require(index);
        if (value instanceof JsonList) return (JsonList) value;
        throw JsonValues.typeMismatch(index, value, "JsonList");
    }

    @NonNull
    @Override
    public String getString(int index) throws JsonException {
        Object value = require(index);
        String result = JsonValues.toString(value);
        if (result == null) throw JsonValues.typeMismatch(index, value, "String");
        return result;
    }

    private Number getNumber(int index) throws JsonException {
        Object value = require(index);
        Number result = JsonValues.toNumber(value);
        if (result == null) throw JsonValues.typeMismatch(index, value, "number");
        return result;
    }

    @Override
    public int getInt(int index) throws JsonException {
        return getNumber(index).intValue();
    }

    @Override
    public long getLong(int index) throws JsonException {
        return getNumber(index).longValue();
    }

    @Override
    public double getDouble(int index) throws JsonException {
        return getNumber(index).doubleValue();
    }

    @Override
    public boolean getBoolean(int index) throws JsonException {
        Object value = require(index);
        Boolean result = JsonValues.toBoolean(value);
        if (result == null) throw JsonValues.typeMismatch(index, value, "boolean");
        return result;
    }

    @Nullable
    @Override
    public JsonObject optObject(int index) {
        return optObject(index, null);
    }

    @Nullable
    @Override
    public JsonObject optObject(int index, @Nullable JsonObject defaultValue) {
        Object value = opt(index);
        return value instanceof JsonObject ? (JsonObject) value : defaultValue;
    }

    @Nullable
    @Override
    public JsonList optList(int index) {
        return optList(index, null);
    }

    @Nullable
    @Override
    public JsonList optList(int index, @Nullable JsonList defaultValue) {
        Object value = opt(index);
        return value instanceof JsonList ? (JsonList) value : defaultValue;
    }

    @Nullable
    @Override
    public String optString(int index, @Nullable String defaultValue) {
        String result = JsonValues.toString(opt(index));
        return result != null ? result : defaultValue;
    }

    @Override
    public int optInt(int index, int defaultValue) {
        Number result = JsonValues.toNumber(opt(index));
        return result != null ? result.intValue() : defaultValue;
    }

    @Override
    public long optLong(int index, long defaultValue) {
        Number result = JsonValues.toNumber(opt(index));
        return result != null ? result.longValue() : defaultValue;
    }

    @Override
    public double optDouble(int index, double defaultValue) {
        Number result = JsonValues.toNumber(opt(index));
        return result != null ? result.doubleValue() : defaultValue;
    }

    @Override
    public boolean optBoolean(int index, boolean defaultValue) {
        Boolean result = JsonValues.toBoolean(opt(index));
        return result != null ? result : defaultValue;
    }
}
