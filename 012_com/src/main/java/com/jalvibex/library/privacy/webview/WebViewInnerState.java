/*
 * Holds a WebView's element list together with its scroll offsets and zoom scale.
 */
package com.jalvibex.library.privacy.webview;

/**
 * @hide
 */
public class WebViewInnerState {
    public final ElementInfo[] ElementInfos;
    public int ScrollX;
    public int ScrollY;
    public float Scale;

    public WebViewInnerState(ElementInfo[] elementInfos) {
        ElementInfos = elementInfos;
    }
}
