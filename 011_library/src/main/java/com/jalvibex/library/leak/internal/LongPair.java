/*
 * Immutable value holding two long fields, with equality and hashing based on both fields.
 */
package com.jalvibex.library.leak.internal;

/**
 * This class describes a pair of "long" values.
 *
 */
public final class LongPair {

    private final long first;
    private final long second;

    public LongPair(final long first, final long second) {
        this.first = first;
        this.second = second;
    }

    public final long getFirst() {
        return first;
    }

    public final long getSecond() {
        return second;
    }

    @Override
    public String toString() {
        return "LongLongPair(first=" + getFirst() + ", second=" + getSecond() + ")";
    }

    @Override
    public int hashCode() {
        // The two Long.hashCode values are combined with multiplier 31, so order matters: (1, 2)
        // hashes to 31*1+2 = 33 and (2, 1) to 31*2+1 = 63.
        int result = Long.hashCode(getFirst());
        result = 31 * result + Long.hashCode(getSecond());
        return result;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        // The instanceof test also returns false for a null argument.
        if (!(other instanceof LongPair)) {
            return false;
        }

        final LongPair otherPair = (LongPair)other;
        if (getFirst() != otherPair.getFirst()) {
            return false;
        }

        if (getSecond() != otherPair.getSecond()) {
            return false;
        }

        return true;
    }
}
