/*
 * Finds WebViews in started activities and attaches page tracking to them. On each activity start
 * the decor view tree is walked and every ViewGroup gets a wrapping hierarchy listener, so
 * WebViews added later are found too, and each WebView found goes to the secure views manager.
 * addWebView installs JavaScript bridges and replaces the view's client with a CustomWebViewClient
 * that wraps the existing one, reading and setting clients through reflection where possible and
 * falling back to public API.
 */
package com.jalvibex.library.privacy.webview;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.ActivityLifecycleAdapter;
import com.jalvibex.library.network.ajax.JsNetworkListener;
import com.jalvibex.library.privacy.WebViewInfo;
import com.jalvibex.library.util.LogWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebViewHelper {

    private static final String sLogTag = WebViewHelper.class.getSimpleName();

    private static final String JAVASCRIPT_LISTENER_NAME = "JalvibexJsListener";
    private static final String JAVASCRIPT_NETWORK_LISTENER_NAME = "JalvibexNetworkJsListener";

    /**
     * Safe to repeat for one view: bridges are replaced, an existing CustomWebViewClient is reused
     * instead of wrapped again, and only its listeners are updated.
     */
    public void addWebView(WebView webView, WebViewInfo viewInfo) {
        CustomWebViewClient actualWebViewClient;
        WebViewClient webViewClient = getWebViewClient(webView);

        // JavaScript stays as the app set it: a WebView with JavaScript off gets no bridge.
        if (webView.getSettings().getJavaScriptEnabled()) {
            // Removing first replaces any bridge already registered under this name.
            webView.removeJavascriptInterface(JAVASCRIPT_LISTENER_NAME);
            webView.addJavascriptInterface(viewInfo.getJavaScriptListener(), JAVASCRIPT_LISTENER_NAME);

            webView.removeJavascriptInterface(JAVASCRIPT_NETWORK_LISTENER_NAME);
            webView.addJavascriptInterface(new JsNetworkListener(), JAVASCRIPT_NETWORK_LISTENER_NAME);
        }

        // Wrapping the wrapper again would nest them and report every event twice.
        if (webViewClient instanceof CustomWebViewClient) {
            actualWebViewClient = (CustomWebViewClient) webViewClient;
        } else {
            actualWebViewClient = new CustomWebViewClient(webViewClient);
            setWebViewClient(webView, actualWebViewClient);

            // A view with no URL yet gets the script from its first onPageFinished instead.
            if (webView.getProgress() == 100 &&
                    webView.getUrl() != null) {
                // The page is already loaded, so onPageFinished() won't inject the script; do it now.
                actualWebViewClient.addJalvibexScript(webView);
            }
        }

        actualWebViewClient.setScaleChangeListener(viewInfo.getScaleChangeListener());
        actualWebViewClient.setWebViewLifecycleListener(viewInfo.getWebViewLifecycleListener());
    }

    public ActivityLifecycleAdapter getActivityLifecycleListener() {
        return mActivityLifecycleListener;
    }

    /**
     * True only when the client that can be read is the wrapper; a null client gives false.
     */
    public static boolean hasJalvibexWebViewClient(WebView webView) {
        WebViewClient webViewClient = getWebViewClient(webView);
        return webViewClient instanceof CustomWebViewClient;
    }

    /**
     * For a subclass of the system WebView class, checks the calling thread and sets the client
     * straight on the provider; a plain WebView, any other class or any reflection failure uses
     * the public setter.
     */
    private static void setWebViewClient(WebView webView, WebViewClient webViewClient) {
        if (!WebView.class.equals(webView.getClass())) {
            try {
                Class systemWebViewClass = WebViewReflectionHelper.getSystemWebViewClass();
                if(systemWebViewClass.isInstance(webView)) {
                    Method webViewCheckThreadMethod = WebViewReflectionHelper.getWebViewCheckThreadMethod();
                    webViewCheckThreadMethod.invoke(webView);

                    Field webViewProviderField = WebViewReflectionHelper.getWebViewProviderField();
                    Object provider = webViewProviderField.get(webView);

                    // Set the client directly on the provider, bypassing a possibly overridden setWebViewClient().
                    Method providerSetWebViewClientMethod = WebViewReflectionHelper.getProviderSetWebViewClientMethod(provider.getClass());
                    providerSetWebViewClientMethod.invoke(provider, webViewClient);

                    return;
                }
            } catch (Exception ignored) {
            }
        }

        webView.setWebViewClient(webViewClient);
    }

    /**
     * Reads the client from the Chromium provider's contents client adapter, since WebView has no
     * public getter before API 26; if that yields nothing it uses getWebViewClient() on API 26 and
     * above and otherwise returns null.
     */
    private static WebViewClient getWebViewClient(WebView webView) {
        try {
            Field providerField = WebViewReflectionHelper.getWebViewProviderField();
            Object provider = providerField.get(webView);
            String providerClassName = provider.getClass().getName();
            if (WebViewReflectionHelper.isChromiumProvider(providerClassName)) {
                Field contentsClientAdapterField = WebViewReflectionHelper.getContentsClientAdapterField(provider.getClass());
                Object contentsClientAdapter = contentsClientAdapterField.get(provider);

                Field webViewClientField = WebViewReflectionHelper.getWebViewClient(contentsClientAdapter.getClass());
                Object resultValue = webViewClientField.get(contentsClientAdapter);
                if (resultValue instanceof WebViewClient) {
                    return (WebViewClient) resultValue;
                } else if (resultValue != null) {
                    // A value of another type is logged and treated like no result.
                    LogWrapper.warn(sLogTag, "resultValue has type: " + resultValue.getClass().getName());
                }
            } else {
                LogWrapper.warn(sLogTag, "Unknown WebView provider type found: " + providerClassName);
            }
        } catch (Exception e) {
            LogWrapper.logException(sLogTag, "getWebViewClient() method failed.", e);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return webView.getWebViewClient();
        }
        return null;
    }

    /**
     * Reads the listener from a ViewGroup field, as ViewGroup offers no public getter; returns
     * null on any failure or unexpected type.
     */
    private static ViewGroup.OnHierarchyChangeListener getOnHierarchyChangeListener(ViewGroup viewGroup) {
        try {
            Field onHierarchyChangeListenerField = WebViewReflectionHelper.getOnHierarchyChangeListenerField();
            Object resultValue = onHierarchyChangeListenerField.get(viewGroup);
            if (resultValue instanceof ViewGroup.OnHierarchyChangeListener) {
                return (ViewGroup.OnHierarchyChangeListener) resultValue;
            } else if (resultValue != null) {
                LogWrapper.warn(sLogTag, "resultValue has type: " + resultValue.getClass().getName());
            }
        } catch (Exception e) {
            LogWrapper.logException(sLogTag, "getOnHierarchyChangeListener() method failed.", e);
        }

        return null;
    }

    /**
     * Installs the wrapper unless the group already has one, then visits current children. Because
     * existing wrappers are kept, calling this on every activity start doesn't stack them, but
     * children are visited again each time.
     */
    private static void addHierarchyChangeListenersRecursively(ViewGroup viewGroup) {
        ViewGroup.OnHierarchyChangeListener onHierarchyChangeListener = getOnHierarchyChangeListener(viewGroup);
        if (!(onHierarchyChangeListener instanceof HierarchyChangeListenerWrapper)) {
            viewGroup.setOnHierarchyChangeListener(new HierarchyChangeListenerWrapper(onHierarchyChangeListener) {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    // The app's own listener runs before the new child is inspected.
                    super.onChildViewAdded(parent, child);

                    if (child instanceof WebView) {
                        JalvibexEnvironment.getInstance().getSecureViewsManager().addWebView((WebView) child);
                    } else if (child instanceof ViewGroup) {
                        addHierarchyChangeListenersRecursively((ViewGroup) child);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                    super.onChildViewRemoved(parent, child);

                    // Removed subtrees get their original listeners back; a removed WebView is not
                    // reported.
                    if (child instanceof ViewGroup) {
                        removeHierarchyChangeListenersRecursively((ViewGroup) child);
                    }
                }
            });
        }

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            // A WebView is handed over and not descended into, although it is itself a ViewGroup.
            if (child instanceof WebView) {
                JalvibexEnvironment.getInstance().getSecureViewsManager().addWebView((WebView) child);
            } else if (child instanceof ViewGroup) {
                addHierarchyChangeListenersRecursively((ViewGroup) child);
            }
        }
    }

    /**
     * Puts back the wrapped listener, possibly null, on each group in the subtree that carries a
     * wrapper.
     */
    private static void removeHierarchyChangeListenersRecursively(ViewGroup viewGroup) {
        ViewGroup.OnHierarchyChangeListener onHierarchyChangeListener = getOnHierarchyChangeListener(viewGroup);
        if (onHierarchyChangeListener instanceof HierarchyChangeListenerWrapper) {
            HierarchyChangeListenerWrapper castedListener = (HierarchyChangeListenerWrapper) onHierarchyChangeListener;
            viewGroup.setOnHierarchyChangeListener(castedListener.getWrapperListener());
        }

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                removeHierarchyChangeListenersRecursively((ViewGroup) child);
            }
        }
    }

    /**
     * Hooks each started activity's whole window, starting from its decor view.
     */
    private final ActivityLifecycleAdapter mActivityLifecycleListener = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityStarted(Activity activity) {
            View decorView = activity.getWindow().getDecorView();
            if (decorView instanceof ViewGroup) {
                ViewGroup castedDecorView = (ViewGroup) decorView;
                addHierarchyChangeListenersRecursively(castedDecorView);
            }
        }
    };
}
