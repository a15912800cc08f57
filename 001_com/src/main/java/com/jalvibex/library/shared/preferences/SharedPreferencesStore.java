package com.jalvibex.library.shared.preferences;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Preferences kept in an Android SharedPreferences file: put commits at once, putAsync applies in
 * the background.
 */
final class SharedPreferencesStore implements Preferences {
    private final SharedPreferences preferences;

    SharedPreferencesStore(@NonNull SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void put(@NonNull String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    @Override
    public void put(@NonNull String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    @Override
    public void put(@NonNull String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    @Override
    public void put(@NonNull String key, @Nullable String value) {
        preferences.edit().putString(key, value).commit();
    }

    @Override
    public void put(@NonNull String key, @Nullable Set<String> values) {
        preferences.edit().putStringSet(key, values).commit();
    }

    @Override
    public void put(@NonNull String key, float value) {
        preferences.edit().putFloat(key, value).commit();
    }

    @Override
    public void putAsync(@NonNull String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    @Override
    public void putAsync(@NonNull String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public void putAsync(@NonNull String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    @Override
    public void putAsync(@NonNull String key, @Nullable String value) {
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public void putAsync(@NonNull String key, @Nullable Set<String> values) {
        preferences.edit().putStringSet(key, values).apply();
    }

    @Override
    public void putAsync(@NonNull String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    @Override
    public int getInt(@NonNull String key, int defaultValue) {
        try {
            return preferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    @Override
    public boolean getBoolean(@NonNull String key, boolean defaultValue) {
        try {
            return preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    @Override
    public long getLong(@NonNull String key, long defaultValue) {
        try {
            return preferences.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    @Override
    public float getFloat(@NonNull String key, float defaultValue) {
        try {
            return preferences.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    @Nullable
    @Override
    public String getString(@NonNull String key, @Nullable String defaultValue) {
        try {
            return preferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    @Nullable
    @Override
    public Set<String> getStringSet(@NonNull String key, @Nullable Set<String> defaultValues) {
        try {
            final Set<String> values = preferences.getStringSet(key, defaultValues);
            // SharedPreferences forbids changing the returned set.
            return values != null ? new HashSet<>(values) : null;
        } catch (ClassCastException e) {
            return defaultValues;
        }
    }

    @Override
    public void clear() {
        preferences.edit().clear().commit();
    }

    @Override
    public void clearAsync() {
        preferences.edit().clear().apply();
    }

    @Override
    public void remove(@NonNull String key) {
        preferences.edit().remove(key).commit();
    }

    @Override
    public void removeAsync(@NonNull String key) {
        preferences.edit().remove(key).apply();
    }

    @Override
    public boolean contains(@NonNull String key) {
        return preferences.contains(key);
    }

    @Override
    public Map<String, Serializable> getAll() {
        final HashMap<String, Serializable> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            final Object value = entry.getValue();
            result.put(entry.getKey(), value instanceof Set ? new HashSet<>((Set<?>) value) : (Serializable) value);
        }
        return result;
    }
}
