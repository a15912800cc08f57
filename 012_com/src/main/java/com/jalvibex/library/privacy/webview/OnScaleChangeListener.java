/*
 * Callback for a WebView zoom change, given old and new scale.
 */
package com.jalvibex.library.privacy.webview;

/**
 * @hide
 */
public interface OnScaleChangeListener {
    void onScaleChanged(float oldScale, float newScale);
}
