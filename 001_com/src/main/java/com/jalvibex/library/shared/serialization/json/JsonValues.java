package com.jalvibex.library.shared.serialization.json;

import androidx.annotation.Nullable;

/**
 * Conversions shared by JsonObjectMap and JsonArrayList. The parser gives Long for integers and
 * Double for fractions, so numbers are converted between the two.
 */
final class JsonValues {
    private JsonValues() {
    }

    @Nullable
    static String toString(@Nullable Object value) {
        if (value instanceof String) return (String) value;
        if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        return null;
    }

    @Nullable
    static Number toNumber(@Nullable Object value) {
        if (value instanceof Number) return (Number) value;
        if (value instanceof String) {
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    @Nullable
    static Boolean toBoolean(@Nullable Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) {
            if ("true".equalsIgnoreCase((String) value)) return Boolean.TRUE;
            if ("false".equalsIgnoreCase((String) value)) return Boolean.FALSE;
        }
        return null;
    }

    static JsonException typeMismatch(Object where, Object value, String type) {
        return new JsonException("Value " + value + " at " + where + " is not a " + type);
    }
}
