package com.jalvibex.library.shared.serialization.binary;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the containers a deserializer fills. Subclasses choose another Map type.
 */
public class BinarySerializationFactory {
    /**
     * @param size the entry count the stream announces
     */
    @NonNull
    public Map<Object, Object> createMap(int size) {
        return new HashMap<>(Math.max(4, size * 4 / 3 + 1));
    }
}
