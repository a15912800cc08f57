package com.jalvibex.library.util;

import com.jalvibex.library.NumericUtils;

/**
 * Number helpers of the older code, handed on to NumericUtils.
 */
public final class NumberUtils {
    private NumberUtils() {
    }

    public static int compare(long value, long other) {
        return NumericUtils.compareLongs(value, other);
    }

    /**
     * Whether the ranges [from, to] and [otherFrom, otherTo] overlap.
     */
    public static boolean areIntersected(long from, long to, long otherFrom, long otherTo) {
        return NumericUtils.rangesOverlap(from, to, otherFrom, otherTo);
    }
}
