/*
 * Reflection helpers for WebView internals. They install a WebViewClient through the provider
 * object where possible, read the current client back, build the script text that is injected into
 * pages, and decide whether WebView support is usable on the device. Lookups of classes, fields
 * and methods are delegated to WebViewReflector. Failures are mostly logged and turned into a
 * fallback or a not-found result rather than thrown.
 */
package com.jalvibex.library.interception.webview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.R;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.DeviceInfo;
import com.jalvibex.library.shared.util.IOUtils;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.Map;

import lombok.SneakyThrows;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class WebViewUtils {
    /**
     * Returned when no client can be read. A key of false marks failure, while success returns an
     * entry whose key is true and whose value is the client.
     */
    private static final Map.Entry NOT_FOUND = new AbstractMap.SimpleEntry(false, null);
    private static final Map.Entry UNRESOLVED = new AbstractMap.SimpleEntry(false, null);

    static final int SLOT_COUNT = 10;

    /**
     * For a subclass of WebView, it tries setting the client on the provider twice before falling
     * back to the public setter. The exact WebView class goes straight to the public setter, and a
     * failure there is logged, not thrown.
     */
    static void setWebViewClientCompat(WebView webView, WebViewClient client) {
        // Subclasses of WebView get the client set on their provider first.
        if (!WebView.class.equals(webView.getClass())) {
            try {
                // The first attempt runs only when the view is an instance of the reflected
                // implementation class. Any throwable from that lookup is swallowed.
                if (WebViewReflector.getWebViewImplClass().isInstance(webView) && trySetViaProvider(webView, client)) {
                    return;
                }
            } catch (Throwable ignored) {
                // Fall through to the next attempt.
            }

            // The second attempt runs whatever the view's class is.
            if (trySetViaProvider(webView, client)) {
                return;
            }
        }

        try {
            webView.setWebViewClient(client);
        } catch (Throwable fallback) {
            JalvibexLogger.e("WebViewUtils", "Failed to set WebViewClient", fallback);
        }
    }

    /**
     * Pulls the WebViewProvider out of a WebView and invokes its {@code setWebViewClient(WebViewClient)} directly
     * via reflection. Returns {@code true} on success, {@code false} if the provider could not be obtained or the
     * call failed.
     */
    private static boolean trySetViaProvider(WebView webView, WebViewClient client) {
        try {
            // The provider getter is called and its result dropped. The provider is then read from
            // the field.
            WebViewReflector.getProviderMethod().invoke(webView, (Object[]) null);
            Object provider = WebViewReflector.getProviderField().get(webView);
            if (provider == null) {
                return false;
            }

            // The setter is looked up on the provider's runtime class, so it follows whichever
            // provider implementation is loaded.
            Method method = WebViewReflector.getClientMethod(provider.getClass());
            method.invoke(provider, client);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    static Map.Entry resolveWebViewClient(WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return new AbstractMap.SimpleEntry(true, webView.getWebViewClient());
            } catch (Throwable error) {
                JalvibexLogger.e("WebViewUtils", "Failed to get WebViewClient via getWebViewClient().", error);
            }

            return NOT_FOUND;
        }

        Object resultValue;
        Object providerValue;
        try {
            providerValue = WebViewReflector.getProviderField().get(webView);
        } catch (Throwable tx) {
            JalvibexLogger.e("WebViewUtils", "getWebViewClient() method failed.", tx);
            return NOT_FOUND;
        }
        if (providerValue == null) {
            JalvibexLogger.w("WebViewUtils", "WebView provider is null");
            return NOT_FOUND;
        }

        String providerName = providerValue.getClass().getName();
        // Chromium path: provider, then contents client adapter, then client field. If that field
        // chain throws, it falls back to a public getWebViewClient method on the provider.
        if (WebViewReflector.isChromiumProvider(providerName)) {
            try {
                Object contentsClientAdapterValue = WebViewReflector.getContentsClientAdapterField(providerValue.getClass()).get(providerValue);
                if (contentsClientAdapterValue == null) {
                    JalvibexLogger.w("WebViewUtils", "[chromium] contentsClientAdapter is null");
                    return NOT_FOUND;
                }

                resultValue = WebViewReflector.getClientField(contentsClientAdapterValue.getClass()).get(contentsClientAdapterValue);
            } catch (Throwable fieldError) {
                JalvibexLogger.e("WebViewUtils", "[chromium] Failed to get WebClient field from WebView provider.", fieldError);

                try {
                    Method m = providerValue.getClass().getMethod("getWebViewClient");
                    resultValue = m.invoke(providerValue);
                } catch (Throwable methodError) {
                    JalvibexLogger.e("WebViewUtils", "[chromium] Failed second attempt to get WebClient field from WebView provider.", methodError);
                    return NOT_FOUND;
                }
            }
        } else if (WebViewReflector.isClassicProvider(providerName)) {
            // Classic path: provider, then callback proxy, then client field. It has no fallback,
            // and it decides its result inside this branch.
            try {
                Object internalAccessAdapterValue = WebViewReflector.getCallbackProxyField(providerValue.getClass()).get(providerValue);
                if (internalAccessAdapterValue == null) {
                    JalvibexLogger.w("WebViewUtils", "[classic] callbackProxyValue is null");
                    return NOT_FOUND;
                }

                resultValue = WebViewReflector.getClientField(internalAccessAdapterValue.getClass()).get(internalAccessAdapterValue);
            } catch (Throwable tx) {
                JalvibexLogger.e("WebViewUtils", "[classic] Failed to get WebClient field", tx);
                return NOT_FOUND;
            }

            if (resultValue instanceof WebViewClient) {
                return new AbstractMap.SimpleEntry(true, resultValue);
            } else if (resultValue != null) {
                JalvibexLogger.w("WebViewUtils", "[classic] resultValue has type: " + resultValue.getClass().getName());
            }

            return NOT_FOUND;
        } else {
            JalvibexLogger.w("WebViewUtils", "Unknown WebView provider type found: " + providerName);
            return NOT_FOUND;
        }

        // Only the chromium path reaches this point. A value that is not a WebViewClient is logged
        // by type, and NOT_FOUND is returned.
        if (resultValue instanceof WebViewClient) {
            return new AbstractMap.SimpleEntry(true, resultValue);
        } else if (resultValue != null) {
            JalvibexLogger.w("WebViewUtils", "[chromium] resultValue has type: " + resultValue.getClass().getName());
        }

        return NOT_FOUND;
    }

    @Nullable
    static String buildInjectScript(WebViewContext context) {
        String result = null;

        try {
            StringBuilder builder = new StringBuilder();
            appendOptions(context, builder);
            appendRawResource(R.raw.jalvibex_inject_script, builder);
            result = builder.toString();
        }
        catch (Throwable ex) {
            JalvibexLogger.e("WebViewUtils", "Failed to load jalvibex_inject_hidden_view", ex);
        }

        return result;
    }

    private static void appendOptions(WebViewContext context, StringBuilder builder) {
        // For example, captureNetwork true with 1048576 gives
        // "window.__jalvibex_options={captureNetwork: true, maxNetworkBodySize: 1048576};".
        // Otherwise it gives "window.__jalvibex_options={};".
        builder.append("window.__jalvibex_options={");

        if (context.captureNetwork) {
            builder.append("captureNetwork: true, maxNetworkBodySize: ");
            builder.append(context.maxNetworkBodySize);
        }

        builder.append("};");
    }

    /**
     * SneakyThrows lets an IOException from reading the resource pass out unchecked, where
     * buildInjectScript's catch handles it. The text is decoded with the platform default charset.
     */
    @SneakyThrows
    private static void appendRawResource(int resourceId, StringBuilder builder) {
        Context context = JalvibexContextProvider.getContext();
        if (context == null) {
            JalvibexLogger.w("WebViewUtils", "Failed to get global context to load script");
            return;
        }

        Resources resources = context.getResources();
        try (InputStream inputStream = resources.openRawResource(resourceId)) {
            builder.append(IOUtils.toString(inputStream, Charset.defaultCharset()));
        }
    }

    /**
     * Returns false without the WebView feature and true on API 28 or lower without using
     * reflection. Above that, it reads two static boolean fields: the first must be false and the
     * second true. A null value or a missing field keeps the default of true, so if the first
     * field reads true the result is false.
     */
    public static boolean isWebViewSupportAvailable() {
        if (!DeviceInfo.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
            return false;
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return true;
        }

        boolean needsCheck = true;
        boolean needsOnMainThreadCheck = true;
        try {
            Object needsCheckValue = WebViewReflector.getCompatFlagField().get(null);
            if (needsCheckValue != null) {
                needsCheck = !(boolean) needsCheckValue;
            }

            Object needsOnMainThreadCheckValue = WebViewReflector.getSecondFlagField().get(null);
            if (needsOnMainThreadCheckValue != null) {
                needsOnMainThreadCheck = (boolean) needsOnMainThreadCheckValue;
            }
        } catch (NoSuchFieldException ex) {
            // A missing field keeps the values read so far.
        } catch (Throwable ex) {
            JalvibexLogger.e("WebViewUtils", "Failed to check WebView support.", ex);
        }

        return needsCheck && needsOnMainThreadCheck;
    }
}
