package com.jalvibex.library.util;

import com.jalvibex.library.NumericUtils;
import com.jalvibex.library.ObjectUtils;

/**
 * Comparison helpers of the older code, handed on to ObjectUtils and NumericUtils.
 */
public final class Comparisons {
    private Comparisons() {
    }

    public static boolean equal(Object first, Object second) {
        return ObjectUtils.objectsEqual(first, second);
    }

    public static int compare(long value, long other) {
        return NumericUtils.compareLongs(value, other);
    }

    public static int clamp(int value, int min, int max) {
        return NumericUtils.clamp(value, min, max);
    }
}
