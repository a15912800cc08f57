/*
 * Declares a static counter, an instance value and an empty reset method; none of them is read or
 * written here.
 */
package com.jalvibex.library.shared.reflection;

@SuppressWarnings("unused")
public class ReflectionBypassHelper$NeverCall {
    private static int counter;
    private int value;

    private static void reset() {
    }
}
