/*
 * Reads a JSON array by index with typed accessors. The get methods are declared to throw
 * JsonException, while the opt methods take a fallback or return a nullable result.
 * JalvibexJsonDeserializer.parseArray returns a parsed root array through this type.
 */
package com.jalvibex.library.shared.serialization.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Wrapper over json array object
 */
public interface JsonList {
    boolean isEmpty();

    /**
     * Nested objects and lists come back through the same read-only interfaces, so deep structures
     * are walked one level per call.
     */
    @NonNull
    JsonObject getObject(int index) throws JsonException;

    @NonNull
    JsonList getList(int index) throws JsonException;

    @NonNull
    String getString(int index) throws JsonException;

    int getInt(int index) throws JsonException;

    long getLong(int index) throws JsonException;

    double getDouble(int index) throws JsonException;

    boolean getBoolean(int index) throws JsonException;

    int size();

    /**
     * The one-argument opt forms take no fallback and are declared nullable, unlike the get forms.
     */
    @Nullable
    JsonObject optObject(int index);

    @Nullable
    JsonObject optObject(int index, @Nullable JsonObject defaultValue);

    @Nullable
    JsonList optList(int index);

    @Nullable
    JsonList optList(int index, @Nullable JsonList defaultValue);

    @Nullable
    String optString(int index, @Nullable String defaultValue);

    int optInt(int index, int defaultValue);

    long optLong(int index, long defaultValue);

    double optDouble(int index, double defaultValue);

    boolean optBoolean(int index, boolean defaultValue);
}
