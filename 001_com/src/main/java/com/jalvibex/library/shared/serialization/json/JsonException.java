package com.jalvibex.library.shared.serialization.json;

import androidx.annotation.NonNull;

/**
 * Thrown by the JSON parser and by the typed get accessors of JsonObject and JsonList when a value
 * is missing or has another type.
 */
public class JsonException extends Exception {
    public JsonException(@NonNull String message) {
        super(message);
    }
}
