/*
 * Callback notified with the new enabled flag when a state changes.
 */
package com.jalvibex.library;

public interface StateListener {
    void onStateChanged(boolean enabled);
}
