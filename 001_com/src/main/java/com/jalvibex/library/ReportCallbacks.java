/*
 * Callbacks for a report's start, stop and error, taking no arguments.
 */
package com.jalvibex.library;

public interface ReportCallbacks {
    void onStart();
    void onStop();
    void onError();
}
