package com.jalvibex.library.interception.webview;

import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Per-WebView capture. The page-side part (the bridge that the injected script reports through)
 * is not in the tree, so no injector is made and WebViews are left as they are.
 */
final class WebViewInjector {
    private WebViewInjector() {
    }

    @Nullable
    static WebViewInjector create(@NonNull WebViewContext context, @NonNull WebView webView) {
        return null;
    }

    void onResumed() {
    }

    void release() {
    }
}
