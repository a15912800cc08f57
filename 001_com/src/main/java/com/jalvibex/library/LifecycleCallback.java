/*
 * Callback with no-argument start and stop notifications.
 */
package com.jalvibex.library;

public interface LifecycleCallback {
    void onStart();

    void onStop();
}
