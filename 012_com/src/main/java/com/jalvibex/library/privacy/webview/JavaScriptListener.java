/*
 * Exposes two @JavascriptInterface methods to page script, for focus changes and element updates
 * as JSON; both bodies are empty here.
 */
package com.jalvibex.library.privacy.webview;

import android.webkit.JavascriptInterface;

/**
 * @hide
 */
public class JavaScriptListener {
    private static final String sLogTag = JavaScriptListener.class.getSimpleName();
    private static final boolean sIsVerbose = false;

    /**
     * Event names for gaining and losing focus.
     */
    protected static final String FOCUS_TYPE_GET_FOCUS = "focus";
    protected static final String FOCUS_TYPE_LOSE_FOCUS = "blur";

    @JavascriptInterface
    public void onFocusChanged(String type) {
    }

    @JavascriptInterface
    public void onViewsUpdated(String elementInfosJson) {
    }
}
