package com.jalvibex.library.shared.serialization.generic;

import androidx.annotation.NonNull;

/**
 * Unchecked wrapper for a failure of Java serialization in JalvibexGenericSerialization.
 */
public class SerializationException extends RuntimeException {
    public SerializationException(@NonNull Throwable cause) {
        super(cause);
    }
}
