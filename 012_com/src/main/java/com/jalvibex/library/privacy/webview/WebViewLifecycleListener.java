/*
 * Notified by CustomWebViewClient when a page load starts, finishes or fails.
 */
package com.jalvibex.library.privacy.webview;

/**
 * @hide
 */
public interface WebViewLifecycleListener {
    void onPageLoadingStarted();
    void onPageLoaded();
    void onError();
}
