package com.jalvibex.library.options;

import android.os.BaseBundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.serialization.binary.JalvibexBinaryDeserializer;
import com.jalvibex.library.shared.serialization.binary.JalvibexBinarySerializer;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Factory for creating {@link OptionsContainer} instances.
 * Provides methods to create default, custom from maps, custom from bundle, and custom from any object.
 */
public final class JalvibexOptionsFactory {
    static {
        // Runs once when the class loads, so the bootstrap precedes every factory method.
        com.jalvibex.library.options.OptionsBootstrap.initialize();
    }

    /**
     * Creates an options container with default values.
     *
     * @return options container
     */
    @NonNull
    public static <T extends Serializable> OptionsContainer createDefaultOptionsContainer() {
        return new OptionsContainerImpl();
    }

    /**
     * Creates an options container with the given settings.
     *
     * @return options container, or a default one when settings are null
     */
    @NonNull
    public static <T extends Serializable> OptionsContainer createOptionsContainer(@Nullable Map<String, T> settings) {
        if (settings == null) {
            return createDefaultOptionsContainer();
        }

        return new OptionsContainerImpl(settings);
    }

    /**
     * Creates an options container with the given bundle.
     *
     * @return options container, or a default one when the bundle yields no options
     */
    @NonNull
    public static OptionsContainer createOptionsContainer(@Nullable BaseBundle bundle) {
        // A null result from the reader gives a default container.
        Map options = BundleOptionsReader.toMap(bundle);
        if (options == null) {
            return createDefaultOptionsContainer();
        }

        return new OptionsContainerImpl(options);
    }

    /**
     * Creates an options container from a bundle or a map; any other source gives a default container.
     *
     * @return options container
     */
    @NonNull
    public static OptionsContainer createOptionsContainer(@Nullable Object source) {
        // A null source matches neither branch and gives a default container.
        if (source instanceof BaseBundle) {
            return createOptionsContainer((BaseBundle) source);
        } else if (source instanceof Map) {
            // Raw cast; the map's values are not checked to be Serializable here.
            return createOptionsContainer((Map) source);
        } else {
            return createDefaultOptionsContainer();
        }
    }

    /**
     * Registers a custom option key with its expected type and default value.
     *
     * @param key the custom option key
     * @param expectedType the expected type class
     * @param defaultValue the default value
     * @param <T> the value type
     * @return false if the key is reserved, otherwise the result of the registration
     */
    public static <T extends Serializable> boolean registerCustomOption(
            @NonNull String key,
            @NonNull Class<T> expectedType,
            @NonNull T defaultValue) throws IllegalArgumentException {
        // Reserved keys are refused before the registry is touched.
        if (ReservedOptionKeys.isReserved(key)) {
            return false;
        }

        return OptionsRegistry.register(key, expectedType, defaultValue);
    }

    /**
     * Serializes options to a byte array.
     *
     * @param value the options container to serialize
     * @return byte array representation, or null on failure
     */
    @Nullable
    public static byte[] serializeOptionsToBytes(@NonNull OptionsContainer value) {
        // The serializer is closed by try-with-resources. Any Throwable, including one from close,
        // is logged and yields null.
        try (JalvibexBinarySerializer serializer = new JalvibexBinarySerializer()) {
            return serializer.serializeToBytes(value);
        } catch (Throwable ex) {
            JalvibexLogger.e("JalvibexOptionsFactory", "Failed to serialize options to bytes", ex);
        }

        return null;
    }

    /**
     * Deserializes options from a byte array.
     *
     * @param value the byte array to deserialize
     * @return options container, or null on failure
     */
    @Nullable
    public static OptionsContainer deserializeOptionsFromBytes(@NonNull byte[] value) {
        // Failure is logged without the exception and yields null, so callers must handle a
        // missing container.
        try (JalvibexBinaryDeserializer deserializer = new JalvibexBinaryDeserializer(new ByteArrayInputStream(value))) {
            return deserializer.deserializeInstance(OptionsContainerImpl.class);
        } catch (Throwable ex) {
            JalvibexLogger.w("JalvibexOptionsFactory", "Failed to deserialize options from bytes");
        }

        return null;
    }
}
