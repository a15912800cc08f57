/*
 * Receives values one at a time, each paired with a string key.
 */
package com.jalvibex.library;

public interface EventSink {
    void accept(String key, Object value);
}
