package com.jalvibex.library.util;

/**
 * A mutable int, e.g. a counter updated from a callback.
 */
public final class IntHolder {
    public int value;

    public IntHolder() {
    }

    public IntHolder(int value) {
        this.value = value;
    }
}
