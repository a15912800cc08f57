/*
 * Leak detection modes, each with an option string. The parsers map an option value to a mode and
 * fall back to FAST for anything they don't recognise.
 */
package com.jalvibex.library.leak;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum MemoryLeakMode {
    FAST("Fast"),
    DEEP_DEBUG_ONLY("DeepDebugOnly"),
    DEEP_EVERYWHERE("DeepEverywhere");

    @NonNull
    public final String optionValue;

    MemoryLeakMode(@NonNull String optionValue) {
        this.optionValue = optionValue;
    }

    @NonNull
    public static MemoryLeakMode fromOption(@Nullable String value) {
        if (value != null) {
            for (MemoryLeakMode mode : values()) {
                // Matches either form, ignoring case: "deepdebugonly" and "DEEP_DEBUG_ONLY" both
                // give DEEP_DEBUG_ONLY.
                if (mode.optionValue.equalsIgnoreCase(value) || mode.name().equalsIgnoreCase(value)) {
                    return mode;
                }
            }
        }
        return FAST;
    }

    @NonNull
    public static MemoryLeakMode fromOption(@Nullable Object value) {
        // A mode value is returned as it is, a String goes through the string parser, and any
        // other type or null gives FAST.
        if (value instanceof MemoryLeakMode) {
            return (MemoryLeakMode) value;
        }
        if (value instanceof String) {
            return fromOption((String) value);
        }
        return FAST;
    }

    public boolean isDeep() {
        return this == DEEP_DEBUG_ONLY || this == DEEP_EVERYWHERE;
    }

    @NonNull
    @Override
    public String toString() {
        return optionValue;
    }
}
