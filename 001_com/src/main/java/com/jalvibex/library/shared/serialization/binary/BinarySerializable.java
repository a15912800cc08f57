package com.jalvibex.library.shared.serialization.binary;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * For types that write their fields to a BinarySerializer and read them back, in the same order,
 * from a BinaryDeserializer. A nested instance is rebuilt through its no-argument constructor.
 */
@Keep
public interface BinarySerializable {
    void serialize(@NonNull BinarySerializer serializer) throws IOException;

    /**
     * @param entryContainer scratch holder for the fields read
     * @return whether the object was read
     */
    boolean deserialize(@NonNull BinaryDeserializer deserializer, @NonNull BinarySerializationField entryContainer) throws IOException;
}
