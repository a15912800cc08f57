/*
 * Holds one page element's type string and its rectangle.
 */
package com.jalvibex.library.privacy.webview;

import android.graphics.Rect;

/**
 * @hide
 */
public class ElementInfo {
    public String type;
    public Rect rect;
}
