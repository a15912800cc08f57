/*
 * Reads a JSON object by key with the same split as JsonList. The get methods are declared to
 * throw JsonException, and the opt methods return a caller-given fallback or a nullable result.
 * has checks a key before reading, and nested values are reached through getObject and getList or
 * their opt forms.
 */
package com.jalvibex.library.shared.serialization.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Typed read access to a JSON object, as returned by JalvibexJsonDeserializer.deserializeObject.
 */
public interface JsonObject {
    /**
     * Lets callers check for a key before reading it, instead of catching the JsonException a get
     * method may throw.
     */
    boolean has(@NonNull String key);

    boolean isEmpty();

    @NonNull
    String getString(@NonNull String key) throws JsonException;

    int getInt(@NonNull String key) throws JsonException;

    long getLong(@NonNull String key) throws JsonException;

    double getDouble(@NonNull String key) throws JsonException;

    boolean getBoolean(@NonNull String key) throws JsonException;

    @NonNull
    JsonObject getObject(@NonNull String key) throws JsonException;

    @NonNull
    JsonList getList(@NonNull String key) throws JsonException;

    @Nullable
    String optString(@NonNull String key, @Nullable String defaultValue);

    int optInt(@NonNull String key, int defaultValue);

    long optLong(@NonNull String key, long defaultValue);

    double optDouble(@NonNull String key, double defaultValue);

    boolean optBoolean(@NonNull String key, boolean defaultValue);

    /**
     * Like the JsonList counterpart, this opt form takes no fallback and is declared nullable.
     */
    @Nullable
    JsonObject optObject(@NonNull String key);

    @Nullable
    JsonObject optObject(@NonNull String key, @Nullable JsonObject defaultValue);

    @Nullable
    JsonList optList(@NonNull String key);

    @Nullable
    JsonList optList(@NonNull String key, @Nullable JsonList defaultValue);
}
