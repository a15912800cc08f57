/*
 * Throws ClassCastException for any non-null object and returns quietly for null.
 */
package com.jalvibex.library;

public abstract class NullGuard {
    public static void assertNull(final Object object) {
        if (object == null) {
            return;
        }

        throw new ClassCastException();
    }
}
