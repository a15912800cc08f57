package com.jalvibex.library.shared.serialization.binary;

import androidx.annotation.Nullable;

/**
 * Holder that a deserializer fills with the last field read: its type and its value (null when the
 * field was skipped or has no value).
 */
public final class BinarySerializationField {
    @Nullable public SerializationTypes type;
    @Nullable public Object value;

    public BinarySerializationField() {
    }

    public void reset() {
        type = null;
        value = null;
    }
}
