package com.jalvibex.library.options;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Expected type and default value of the option keys that components register.
 */
final class OptionsRegistry {
    private static final Map<String, Class<?>> types = new ConcurrentHashMap<>();
    private static final Map<String, Object> defaults = new ConcurrentHashMap<>();

    private OptionsRegistry() {
    }

    /**
     * Registering a key again with another type is refused; with the same type the default is
     * replaced.
     */
    static <T extends Serializable> boolean register(@NonNull String key, @NonNull Class<T> expectedType, @NonNull T defaultValue) {
        if (!expectedType.isInstance(defaultValue)) {
            throw new IllegalArgumentException("Default value of " + key + " is not a " + expectedType.getName());
        }
        Class<?> previous = types.putIfAbsent(key, expectedType);
        if (previous != null && previous != expectedType) {
            return false;
        }
        defaults.put(key, defaultValue);
        return true;
    }

    @Nullable
    static Object getDefault(@NonNull String key) {
        return defaults.get(key);
    }

    @NonNull
    static Map<String, Object> getDefaults() {
        return new HashMap<>(defaults);
    }
}
