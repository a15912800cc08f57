/*
 * Looks up and caches reflective handles into WebView internals, its client adapter chain,
 * ViewGroup's hierarchy listener and an optional Cordova web view class. Each getter resolves its
 * handle on first call, makes fields and non-public methods accessible, and stores the handle in a
 * static field for later calls. After the first success the class argument is ignored, so later
 * calls get the handle resolved for the first class passed.
 */
package com.jalvibex.library;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

abstract class WebViewReflection {
    /**
     * Cached handles, set once on the first successful lookup and shared by all callers.
     */
    private static Field providerField;
    private static Field callbackProxyField;
    private static Field contentsClientAdapterField;
    private static Field webViewClientField;
    private static Field hierarchyListenerField;
    private static Method setWebViewClientMethod;
    private static Method checkThreadMethod;

    private static Class cordovaWebViewClass;

    static Field getProviderField() throws NoSuchFieldException {
        // A failed lookup throws before anything is stored, so the next call tries again.
        if (providerField == null) {
            providerField = ReflectionUtils.lookupField(WebView.class, "mProvider");
            providerField.setAccessible(true);
        }

        return providerField;
    }

    /**
     * Exact string matches only; subclasses or any other provider name return false.
     */
    static boolean isChromiumWebViewClassName(String providerClassName) {
        return "com.android.webview.chromium.WebViewChromium".equals(providerClassName)
                || "com.android.webview.chromium.WebViewChromiumForO".equals(providerClassName);
    }

    static boolean isClassicWebViewClassName(String providerClassName) {
        return "android.webkit.WebViewClassic".equals(providerClassName);
    }

    static Field getCallbackProxyField(Class webViewClass) throws NoSuchFieldException {
        if (callbackProxyField == null) {
            callbackProxyField = ReflectionUtils.lookupField(webViewClass, "mCallbackProxy");
            callbackProxyField.setAccessible(true);
        }

        return callbackProxyField;
    }

    static Field getContentsClientAdapterField(Class webViewClientClass) throws NoSuchFieldException {
        if (contentsClientAdapterField == null) {
            contentsClientAdapterField = ReflectionUtils.getFieldOrThrow(webViewClientClass, "mContentsClientAdapter");
            contentsClientAdapterField.setAccessible(true);
        }

        return contentsClientAdapterField;
    }

    static Field getWebViewClientField(Class webViewClientClass) throws NoSuchFieldException {
        if (webViewClientField == null) {
            webViewClientField = ReflectionUtils.getFieldOrThrow(webViewClientClass, "mWebViewClient");
            webViewClientField.setAccessible(true);
        }

        return webViewClientField;
    }

    static Field getHierarchyListenerField() throws NoSuchFieldException {
        if (hierarchyListenerField == null) {
            hierarchyListenerField = ReflectionUtils.lookupField(ViewGroup.class, "mOnHierarchyChangeListener");
            hierarchyListenerField.setAccessible(true);
        }

        return hierarchyListenerField;
    }

    static Class getCordovaWebViewClass() throws ClassNotFoundException {
        if (cordovaWebViewClass == null) {
            // Throws ClassNotFoundException when the Cordova class isn't on the classpath, and
            // since nothing is cached then, every call repeats the lookup.
            cordovaWebViewClass = Class.forName("org.apache.cordova.engine.SystemWebView");
        }

        return cordovaWebViewClass;
    }

    static Method getSetWebViewClientMethod(Class webViewClass) throws NoSuchMethodException {
        if (setWebViewClientMethod == null) {
            //noinspection unchecked
            setWebViewClientMethod = webViewClass.getMethod("setWebViewClient", WebViewClient.class);
        }

        return setWebViewClientMethod;
    }

    static Method getCheckThreadMethod() throws NoSuchMethodException {
        if (null == checkThreadMethod) {
            // Looked up with an empty parameter list, so it matches only a no-argument
            // checkThread.
            checkThreadMethod = ReflectionUtils.getMethodOrThrow(WebView.class, "checkThread", new Class[0]);
            checkThreadMethod.setAccessible(true);
        }

        return checkThreadMethod;
    }
}
