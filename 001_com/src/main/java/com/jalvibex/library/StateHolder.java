/*
 * Abstract class with an int field, a static counter and an empty reset.
 */
package com.jalvibex.library;

public abstract class StateHolder {

    private int value;

    private static int count;

    private static void reset() {
    }


}
