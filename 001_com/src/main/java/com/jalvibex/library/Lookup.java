/*
 * Key-to-value lookup; isEmpty is false unless an implementation overrides it.
 */
package com.jalvibex.library;

public interface Lookup {
    Object get(Object key);

    default boolean isEmpty() {
        return false;
    }
}
