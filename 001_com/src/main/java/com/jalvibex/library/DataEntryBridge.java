package com.jalvibex.library;

import android.webkit.JavascriptInterface;

public abstract class DataEntryBridge {
    /**
     * Reachable from JavaScript through the annotation. Subclasses override it to receive the
     * payload.
     */
    @JavascriptInterface
    public void onDataEntry(String payload) {
        // Called from JavaScript; does nothing by default.
    }
}
