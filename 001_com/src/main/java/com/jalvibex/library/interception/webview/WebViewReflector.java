package com.jalvibex.library.interception.webview;

import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.jalvibex.library.shared.reflection.JalvibexReflectionProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective access to WebView internals (provider, its client adapter and client).
 */
final class WebViewReflector {
    private WebViewReflector() {
    }

    @NonNull
    static Class<?> getWebViewImplClass() {
        return WebView.class;
    }

    @NonNull
    static Method getProviderMethod() throws NoSuchMethodException {
        final Method method = JalvibexReflectionProvider.getDeclaredMethod(WebView.class, "getWebViewProvider");
        method.setAccessible(true);
        return method;
    }

    @NonNull
    static Field getProviderField() throws NoSuchFieldException {
        return accessible(JalvibexReflectionProvider.getDeclaredField(WebView.class, "mProvider"));
    }

    @NonNull
    static Method getClientMethod(@NonNull Class<?> providerClass) throws NoSuchMethodException {
        final Method method = providerClass.getMethod("setWebViewClient", android.webkit.WebViewClient.class);
        method.setAccessible(true);
        return method;
    }

    @NonNull
    static Field getContentsClientAdapterField(@NonNull Class<?> providerClass) throws NoSuchFieldException {
        return accessible(JalvibexReflectionProvider.findDeclaredFieldInClassHierarchy(providerClass, "mContentsClientAdapter"));
    }

    @NonNull
    static Field getCallbackProxyField(@NonNull Class<?> providerClass) throws NoSuchFieldException {
        return accessible(JalvibexReflectionProvider.findDeclaredFieldInClassHierarchy(providerClass, "mCallbackProxy"));
    }

    @NonNull
    static Field getClientField(@NonNull Class<?> adapterClass) throws NoSuchFieldException {
        return accessible(JalvibexReflectionProvider.findDeclaredFieldInClassHierarchy(adapterClass, "mWebViewClient"));
    }

    static boolean isChromiumProvider(@NonNull String providerClassName) {
        return providerClassName.contains("chromium");
    }

    static boolean isClassicProvider(@NonNull String providerClassName) {
        return providerClassName.equals("android.webkit.WebViewClassic");
    }

    /**
     * The two static flags that WebViewUtils.isWebViewSupportAvailable reads above P. Their names are
     * not in the tree, so both lookups report a missing field and the support check keeps its
     * defaults.
     */
    @NonNull
    static Field getCompatFlagField() throws NoSuchFieldException {
        throw new NoSuchFieldException("WebView compat flag");
    }

    @NonNull
    static Field getSecondFlagField() throws NoSuchFieldException {
        throw new NoSuchFieldException("WebView second flag");
    }

    private static Field accessible(Field field) {
        field.setAccessible(true);
        return field;
    }
}
