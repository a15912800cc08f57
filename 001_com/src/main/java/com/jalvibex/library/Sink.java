/*
 * Interface for a consumer that takes untyped items and reports whether it is open.
 */
package com.jalvibex.library;

public interface Sink {
    void add(Object item);

    boolean isOpen();
}
