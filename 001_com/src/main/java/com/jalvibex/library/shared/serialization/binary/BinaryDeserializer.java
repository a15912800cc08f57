package com.jalvibex.library.shared.serialization.binary;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Reads the fields a BinarySerializer wrote, in order.
 */
@Keep
public interface BinaryDeserializer {
    /**
     * Reads the next field; a number gives its long value, anything else gives defaultValue.
     */
    long deserializeLong(long defaultValue) throws IOException;

    /**
     * Reads the next field into the holder (type and value).
     */
    void deserializeNextField(@NonNull BinarySerializationField field) throws IOException;
}
