package com.jalvibex.library.options;

import androidx.annotation.NonNull;

/**
 * Keys under "com.jalvibex.option.$$" belong to the SDK itself and cannot be registered as custom
 * options.
 */
final class ReservedOptionKeys {
    static final String RESERVED_PREFIX = "com.jalvibex.option.$$";

    private ReservedOptionKeys() {
    }

    static boolean isReserved(@NonNull String key) {
        return key.startsWith(RESERVED_PREFIX);
    }
}
