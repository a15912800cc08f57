package com.jalvibex.library.shared.util;

/**
 * com.jalvibex.library.ObjectUtils with the null-safe equals of the shared code.
 */
public abstract class ObjectUtils extends com.jalvibex.library.ObjectUtils {
    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(Object first, Object second) {
        return objectsEqual(first, second);
    }
}
