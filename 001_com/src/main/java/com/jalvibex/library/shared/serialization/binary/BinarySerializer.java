package com.jalvibex.library.shared.serialization.binary;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * Writes one field at a time; a BinaryDeserializer reads them back in the same order.
 */
@Keep
public interface BinarySerializer {
    void serialize(long value) throws IOException;

    /**
     * Writes null, a boxed primitive, String, byte[], Map, List, Set, a nested BinarySerializable or
     * any other Serializable.
     */
    void serialize(@Nullable Object value) throws IOException;
}
