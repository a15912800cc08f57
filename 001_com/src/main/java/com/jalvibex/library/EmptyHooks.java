/*
 * A static method with an empty body.
 */
package com.jalvibex.library;

public abstract class EmptyHooks {

    public static void doNothing() {
    }
}
