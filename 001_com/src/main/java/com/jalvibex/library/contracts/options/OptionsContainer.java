package com.jalvibex.library.contracts.options;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.serialization.binary.BinaryDeserializer;
import com.jalvibex.library.shared.serialization.binary.BinarySerializable;
import com.jalvibex.library.shared.serialization.binary.BinarySerializationField;
import com.jalvibex.library.shared.serialization.binary.BinarySerializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * Container for storing option values.
 */
@Keep
public interface OptionsContainer extends Serializable, BinarySerializable {

    /**
     * Check if value with specified key exist in options container.
     * If value is stored but set to {@code null} - result is also positive.
     * @param key Unique key which identifies some value
     * @return {@code true} - if value with specified key exist in options container
     * @see #getOption(String)
     */
    boolean hasOption(@NonNull final String key);

    /**
     * Get value with specified key from options container.
     * You should always explicitly specify type of the return value to correctly
     * parse it.
     * @param key Unique key which identifies some value
     * @param <T> Type of value. Do not specify directly (see example)
     * @return Stored value. {@code null} - even if value in the container is {@code null}
     * @see #hasOption(String)
     * @see #getOption(String, Object)
     *
     * Example:
     *
     * String option;
     * option = options.getOption(key); // This cast is generated compiler
     *                                  // automatically so if key does not
     *                                  // exist in the container String is
     *                                  // the only possible way to parse
     *                                  // the value as String
     */
    @Nullable <T> T getOption(@NonNull final String key);

    /**
     * Get value with specified key from options container with possibility of specifying default value.
     * You should always explicitly specify type of the return value to correctly
     * parse it.
     * @param key Unique key which identifies some value
     * @param defaultValue Value which should be return if {@code key}
     *                     does not exist in options container
     * @param <T> Type of value. Do not specify directly (see example)
     * @return Stored value. Be its default value which is specified directly if
     * {@code key} does not exist in container
     * @see #hasOption(String)
     * @see #getOption(String)
     *
     * Example:
     *
     * String option;
     * option = options.getOption(key, default);  // This cast is generated
     *                                            // by compiler automatically
     *                                            // parameters, so it is
     *                                            // the same as
     *                                            // option = options.getOption(key, (String) default);
     */
    @NonNull <T> T getOption(@NonNull final String key, @NonNull final T defaultValue);

    /**
     * Returns a full list of key-value pairs stored in this container
     * @return Map of all key-value pairs stored in this extra
     */
    @NonNull Map<String, Object> toMap();

    /**
     * Returns a full list of key-value pairs with default values
     * @return Map of all key-value pairs stored in this extra
     */
    @NonNull Map<String, Object> getDefaults();

    /**
     * Serialize itself to a serializer
     * @param serializer serializer to which data will be written
     * @throws IOException if writing fails
     */
    void serialize(@NonNull final BinarySerializer serializer) throws IOException;

    /**
     * Deserialize itself from a deserializer
     * @param deserializer deserializer from which data will be read
     * @param entryContainer scratch holder for the fields read
     * @return {@code true} - if deserialization was successful
     * @throws IOException if reading fails
     */
    boolean deserialize(@NonNull final BinaryDeserializer deserializer, @NonNull final BinarySerializationField entryContainer) throws IOException;
}
