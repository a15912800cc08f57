/*
 * Declares two no-argument callbacks, begin and end, returning nothing.
 */
package com.jalvibex.library;

public interface TimingHooks {
    void begin();

    void end();
}
