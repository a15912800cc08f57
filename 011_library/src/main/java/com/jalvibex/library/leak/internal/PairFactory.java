/*
 * Static factories for three pair types. Two of them pair an int or long with an object using
 * shark's internal hppc classes, and one pairs two longs as a LongPair.
 */
package com.jalvibex.library.leak.internal;

import shark.internal.hppc.IntObjectPair;
import shark.internal.hppc.LongObjectPair;

/**
 * Factory methods for pairs of primitive and object values.
 *
 */
public abstract class PairFactory {

    public static final LongObjectPair ofLongObject(final long first, final Object second) {
        return new LongObjectPair(first, second);
    }

    public static final IntObjectPair ofIntObject(final int first, final Object second) {
        return new IntObjectPair(first, second);
    }

    /**
     * Each call creates a new LongPair, and equal arguments give pairs that are equal by equals.
     */
    public static final LongPair ofLongLong(final long first, final long second) {
        return new LongPair(first, second);
    }
}
