package com.jalvibex.library.shared.preferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Preferences held in memory only, for the time before a Context is set.
 */
final class MemoryPreferences implements Preferences {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private MemoryPreferences() {
    }

    @NonNull
    static Preferences create() {
        return new MemoryPreferences();
    }

    private void set(@NonNull String key, @Nullable Object value) {
        // A null value removes the key, as SharedPreferences does.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    private <T> T get(@NonNull String key, T defaultValue, @NonNull Class<?> type) {
        final Object value = values.get(key);
        return type.isInstance(value) ? (T) value : defaultValue;
    }

    @Override
    public void put(@NonNull String key, long value) {
        set(key, value);
    }

    @Override
    public void put(@NonNull String key, int value) {
        set(key, value);
    }

    @Override
    public void put(@NonNull String key, boolean value) {
        set(key, value);
    }

    @Override
    public void put(@NonNull String key, @Nullable String value) {
        set(key, value);
    }

    @Override
    public void put(@NonNull String key, @Nullable Set<String> values) {
        set(key, values != null ? new HashSet<>(values) : null);
    }

    @Override
    public void put(@NonNull String key, float value) {
        set(key, value);
    }

    @Override
    public void putAsync(@NonNull String key, long value) {
        put(key, value);
    }

    @Override
    public void putAsync(@NonNull String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putAsync(@NonNull String key, int value) {
        put(key, value);
    }

    @Override
    public void putAsync(@NonNull String key, @Nullable String value) {
        put(key, value);
    }

    @Override
    public void putAsync(@NonNull String key, @Nullable Set<String> values) {
        put(key, values);
    }

    @Override
    public void putAsync(@NonNull String key, float value) {
        put(key, value);
    }

    @Override
    public int getInt(@NonNull String key, int defaultValue) {
        return get(key, defaultValue, Integer.class);
    }

    @Override
    public boolean getBoolean(@NonNull String key, boolean defaultValue) {
        return get(key, defaultValue, Boolean.class);
    }

    @Override
    public long getLong(@NonNull String key, long defaultValue) {
        return get(key, defaultValue, Long.class);
    }

    @Override
    public float getFloat(@NonNull String key, float defaultValue) {
        return get(key, defaultValue, Float.class);
    }

    @Nullable
    @Override
    public String getString(@NonNull String key, @Nullable String defaultValue) {
        return get(key, defaultValue, String.class);
    }

    @Nullable
    @Override
    public Set<String> getStringSet(@NonNull String key, @Nullable Set<String> defaultValues) {
        final Set<String> result = get(key, null, Set.class);
        return result != null ? new HashSet<>(result) : defaultValues;
    }

    @Override
    public void clear() {
        values.clear();
    }

    @Override
    public void clearAsync() {
        clear();
    }

    @Override
    public void remove(@NonNull String key) {
        values.remove(key);
    }

    @Override
    public void removeAsync(@NonNull String key) {
        remove(key);
    }

    @Override
    public boolean contains(@NonNull String key) {
        return values.containsKey(key);
    }

    @Override
    public Map<String, Serializable> getAll() {
        final HashMap<String, Serializable> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            result.put(entry.getKey(), (Serializable) entry.getValue());
        }
        return result;
    }
}
