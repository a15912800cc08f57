/*
 * Declares typed storage for one scope. It covers six value kinds (long, int, boolean, String,
 * Set<String>, float), and each has a blocking put, an Async put and a matching getter. Write
 * order, persistence and threading are left to the implementations.
 */
package com.jalvibex.library.shared.preferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Key-value store for one scope, obtained from JalvibexPreferencesProvider. Every put, clear and
 * remove has an Async counterpart. Each getter takes a fallback value for the key. getAll returns
 * a map whose values are Serializable.
 */
public interface Preferences {
    void put(@NonNull final String key, final long value);
    void put(@NonNull final String key, final int value);
    void put(@NonNull final String key, final boolean value);
    /**
     * The String and Set overloads accept null; what a stored null means is decided by the
     * implementation.
     */
    void put(@NonNull final String key, @Nullable final String value);
    void put(@NonNull final String key, @Nullable final Set<String> values);
    void put(@NonNull final String key, final float value);
    void putAsync(@NonNull final String key, final long value);
    void putAsync(@NonNull final String key, final boolean value);
    void putAsync(@NonNull final String key, final int value);
    void putAsync(@NonNull final String key, @Nullable final String value);
    void putAsync(@NonNull final String key, @Nullable final Set<String> values);
    void putAsync(@NonNull final String key, final float value);
    /**
     * The fallback is passed on each call, so two callers can read the same absent key and get
     * different defaults.
     */
    int getInt(@NonNull final String key, final int defaultValue);
    boolean getBoolean(@NonNull final String key, final boolean defaultValue);
    long getLong(@NonNull final String key, final long defaultValue);
    float getFloat(@NonNull final String key, final float defaultValue);
    @Nullable
    String getString(@NonNull final String key, @Nullable final String defaultValue);
    @Nullable
    Set<String> getStringSet(@NonNull final String key, @Nullable final Set<String> defaultValues);
    void clear();
    void clearAsync();
    void remove(@NonNull final String key);
    void removeAsync(@NonNull final String key);
    /**
     * Lets a caller tell an absent key from a stored value that happens to equal the fallback,
     * which the getters alone cannot do.
     */
    boolean contains(@NonNull final String key);
    Map<String, Serializable> getAll();
}
