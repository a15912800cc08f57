/*
 * Mutable holder of a public int count that starts at zero.
 */
package com.jalvibex.library;

public class CounterHolder {
    public int count;

    public CounterHolder() {
        super();
    }
}
