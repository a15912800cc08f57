/*
 * Static entry points for a Cordova host: launch hands its arguments to Jalvibex.launch, and each
 * web view callback fetches the JalvibexCore instance and passes its string payload unchanged to
 * that instance's secure view manager.
 */
package com.jalvibex.library;

import android.app.Activity;

import java.util.HashMap;

public class JalvibexCordovaAdapter {
    public static void launch(Activity parentActivity, String appToken, HashMap<String, Object> options) {
        Jalvibex.launch(parentActivity, appToken, options);
    }

    public static void onWebViewViewsUpdated(String elements) {
        // The instance is looked up on every call rather than held in a field.
        JalvibexCore environment = JalvibexCore.getInstance();
        environment.getSecureViewManager().onWebViewViewsUpdated(elements);
    }

    public static void onWebViewFocusChanged(String changeInfo) {
        JalvibexCore environment = JalvibexCore.getInstance();
        environment.getSecureViewManager().onWebViewFocusChanged(changeInfo);
    }

    public static void onWebViewAjaxNetworkEvent(String evt) {
        JalvibexCore environment = JalvibexCore.getInstance();
        environment.getSecureViewManager().onWebViewAjaxNetworkEvent(evt);
    }

    /**
     * The private constructor stops instantiation, so only the static methods are used.
     */
    private JalvibexCordovaAdapter() { }
}
