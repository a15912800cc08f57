package com.jalvibex.library.options;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.shared.serialization.binary.BinaryDeserializer;
import com.jalvibex.library.shared.serialization.binary.BinarySerializationField;
import com.jalvibex.library.shared.serialization.binary.BinarySerializer;
import com.jalvibex.library.shared.serialization.binary.SerializationTypes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Options given at launch. A key that was not given falls back to the default registered for it
 * (OptionsRegistry), then to the caller's default.
 */
final class OptionsContainerImpl implements OptionsContainer {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> values = new HashMap<>();

    public OptionsContainerImpl() {
    }

    OptionsContainerImpl(@NonNull Map<String, ?> settings) {
        values.putAll(settings);
    }

    @Override
    public boolean hasOption(@NonNull String key) {
        return values.containsKey(key);
    }

    @Nullable
    @Override
    public <T> T getOption(@NonNull String key) {
        if (values.containsKey(key)) {
            return (T) values.get(key);
        }
        return (T) OptionsRegistry.getDefault(key);
    }

    @NonNull
    @Override
    public <T> T getOption(@NonNull String key, @NonNull T defaultValue) {
        Object value = getOption(key);
        // A value of another type than the default is treated as missing.
        if (value == null || !defaultValue.getClass().isInstance(value)) {
            return defaultValue;
        }
        return (T) value;
    }

    @NonNull
    @Override
    public Map<String, Object> toMap() {
        return new HashMap<>(values);
    }

    @NonNull
    @Override
    public Map<String, Object> getDefaults() {
        return OptionsRegistry.getDefaults();
    }

    @Override
    public void serialize(@NonNull BinarySerializer serializer) throws IOException {
        serializer.serialize(values);
    }

    @Override
    public boolean deserialize(@NonNull BinaryDeserializer deserializer, @NonNull BinarySerializationField entryContainer) throws IOException {
        values.clear();
        deserializer.deserializeNextField(entryContainer);
        if (entryContainer.type != SerializationTypes.Map || entryContainer.value == null) {
            return false;
        }
        values.putAll((Map<String, Object>) entryContainer.value);
        return true;
    }
}
