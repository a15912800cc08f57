/*
 * Watches the view trees of started activities, hands each WebView it finds to SecureViewManager,
 * and flags views from the listed packages as secure; register swaps a WebView's client for a
 * JalvibexWebViewClient. The constructor subscribes onLifecycleChanged to ActivityTracker, and on
 * each STARTED event instrumentActivity walks the decor view with hookHierarchy. hookHierarchy
 * recurses into child groups and, on API 28 and below, installs a GuardedHierarchyListener so
 * children added later get the same treatment and removed groups are unhooked. register reads the
 * current client with getClientHolder, installs the wrapper through installClient, and wires in
 * the tracker's listeners.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

/**
 * Finds WebViews in each started activity's view tree and wraps their WebViewClient with a
 * JalvibexWebViewClient. Reading the hierarchy listener relies on reflection. Once that read hits a
 * reflective error, hierarchyListenerBroken stays true for the rest of the process and no new
 * listeners are installed.
 */
public class WebViewHooks {

    private static final String logTag = "v3";

    /**
     * Static, so a single reflective failure stops listener installation for every instance;
     * getHierarchyListener sets it and hookHierarchy reads it.
     */
    private static boolean hierarchyListenerBroken = false;

    public WebViewHooks() {
        // Passes onLifecycleChanged to ActivityTracker as an ActivityListener together with this
        // instance, so constructing the object is what starts activity instrumentation.
        ActivityTracker.getInstance().putValue(this, (ActivityTracker.ActivityListener) this::onLifecycleChanged);
    }

    private void injectJsInterface(WebView webview, WebViewTracker tracker) {
        // Removing the interface first ensures the bridge name refers only to this tracker's
        // listener, even when register runs again for the same WebView.
        webview.removeJavascriptInterface("JalvibexJsListener");
        webview.addJavascriptInterface(tracker.getDataEntryListener(), "JalvibexJsListener");
    }

    /**
     * True only when the current client can be read and is already a JalvibexWebViewClient. A null
     * client gives false.
     */
    public static boolean isProxied(WebView webView) {
        ClientHolder clientHolder = getClientHolder(webView);
        return clientHolder.client instanceof JalvibexWebViewClient;
    }

    /**
     * Bypasses WebView.setWebViewClient: it invokes the thread check and then the provider's own
     * setter, so a subclass override of setWebViewClient is never called. Any exception, including
     * one raised through the thread check, yields false so that installClient can fall back.
     */
    private static boolean installClientReflectively(WebView webView, WebViewClient client) {
        try {
            // Sets the client directly on the WebView's provider object
            Method checkThreadMethod = WebViewReflection.getCheckThreadMethod();

            checkThreadMethod.invoke(webView, (Object[]) null);

            Object webViewProvider = WebViewReflection.getProviderField().get(webView);

            Method setWebViewClientMethod = WebViewReflection.getSetWebViewClientMethod(webViewProvider.getClass());

            setWebViewClientMethod.invoke(webViewProvider, client);

            return true;
        } catch(Exception e) {
            return  false;
        }
    }

    private static void installClient(WebView webView, WebViewClient client) {
        // A plain WebView uses the public setter directly, and only subclasses try reflection
        // first. For any subclass, whether a Cordova view or not, and even when the Cordova class
        // is missing, the generic reflective attempt runs next and the public setter is the last
        // resort.
        Class webViewClass = webView.getClass();
        if (!WebView.class.equals(webViewClass)) {
            try {
                Class cordovaWebViewClass = WebViewReflection.getCordovaWebViewClass();
                if (cordovaWebViewClass.isInstance(webView)) {
                    if (installClientReflectively(webView, client)) {
                        return;
                    }
                }
            } catch (Exception e) {
                // falls through to the generic attempt below
            }

            if (installClientReflectively(webView, client)) {
                return;
            }
        }

        // Reached for a plain WebView, or when every reflective attempt failed.
        webView.setWebViewClient(client);
    }

    private static ClientHolder getClientHolder(WebView webView) {
        // Starts true so that a client read as null still counts as replaceable; every path that
        // cannot read the client sets it to false.
        boolean proxied = true;
        WebViewClient existingClient = null;
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26 and later the public getter is used, and the result is always treated as
            // readable.
            existingClient = webView.getWebViewClient();
        } else {
            try {
                Object webViewProvider = WebViewReflection.getProviderField().get(webView);

                String providerClassName = webViewProvider.getClass().getName();
                if(WebViewReflection.isChromiumWebViewClassName(providerClassName)) {
                    Object resultValue;

                    try {
                        // Chromium path: the client is held by the provider's contents client
                        // adapter.
                        Object contentsClientValue = WebViewReflection.getContentsClientAdapterField(webViewProvider.getClass()).get(webViewProvider);
                        resultValue = WebViewReflection.getWebViewClientField(contentsClientValue.getClass()).get(contentsClientValue);
                    } catch (NoSuchFieldException e) {
                        Logger.logError(logTag, "Failed to get WebClient field from WebView provider.", e);
                        // falls back to the provider's own getter when the field is missing
                        Method getWebViewClientMethod = webViewProvider.getClass().getMethod("getWebViewClient");
                        resultValue = getWebViewClientMethod.invoke(webViewProvider);
                    }

                    // A null result falls through to the final return as a null client with
                    // proxied still true, so register wraps a null delegate.
                    if (resultValue instanceof WebViewClient) {
                        return new ClientHolder((WebViewClient) resultValue, true);
                    } else if (resultValue != null) {
                        proxied = false;
                        Logger.logWarning(logTag, "resultValue has type: " + resultValue.getClass().getName());
                    }
                } else if(WebViewReflection.isClassicWebViewClassName(providerClassName)) {
                    // Classic path: the client is held by the provider's callback proxy.
                    Object callbackProxyValue = WebViewReflection.getCallbackProxyField(webViewProvider.getClass()).get(webViewProvider);
                    if (callbackProxyValue != null) {
                        Object result = WebViewReflection.getWebViewClientField(callbackProxyValue.getClass()).get(callbackProxyValue);
                        if (result instanceof WebViewClient) {
                            return new ClientHolder((WebViewClient) result, true);
                        } else if (result != null) {
                            proxied = false;
                            Logger.logWarning(logTag, "resultValue has type: " + result.getClass().getName());
                        }
                    } else {
                        proxied = false;
                        Logger.logWarning(logTag, "callbackProxyValue is null.");
                    }
                } else {
                    // An unknown provider's client can't be read, so it is not replaced.
                    proxied = false;
                    Logger.logWarning(logTag, "Unknown WebView provider type found: " + providerClassName);
                }
            } catch (Exception e) {
                proxied = false;
                Logger.logError(logTag, "getWebViewClient() method failed.", e);
            }
        }
        return new ClientHolder(existingClient, proxied);
    }

    /**
     * Returns null when the flag is already set, when the field holds null or a non-listener, or
     * after any exception. Only reflective errors set the flag, so other failures are tried again
     * on the next call.
     */
    private static ViewGroup.OnHierarchyChangeListener getHierarchyListener(ViewGroup viewGroup) {
        if (!hierarchyListenerBroken) {
            try {
                Object resultValue = WebViewReflection.getHierarchyListenerField().get(viewGroup);
                if (resultValue instanceof ViewGroup.OnHierarchyChangeListener) {
                    return (ViewGroup.OnHierarchyChangeListener) resultValue;
                } else if (resultValue != null) {
                    Logger.logWarning(logTag, "resultValue has type: " + resultValue.getClass().getName());
                }
            } catch (Exception e) {
                Logger.logError(logTag, "getOnHierarchyChangeListener() method failed.", e);

                if (ReflectionUtils.isReflectiveError(e))
                    hierarchyListenerBroken = true;
            }
        }

        return null;
    }

    private static void hookHierarchy(ViewGroup viewGroup) {
        ViewGroup.OnHierarchyChangeListener listener = getHierarchyListener(viewGroup);

        // getHierarchyListener runs first, so a reflective failure inside it sets the flag and
        // skips installation in this same call. The GuardedHierarchyListener check keeps a later
        // pass over the same group, such as another STARTED event, from wrapping one guard in
        // another. Above API 28 no listener is installed, and only the children present now are
        // scanned.
        if (Build.VERSION.SDK_INT <= 28 && !hierarchyListenerBroken && !(listener instanceof GuardedHierarchyListener)) {
            // The existing listener, possibly null, is handed to the guard, and unhookHierarchy
            // later restores it through getDelegate.
            viewGroup.setOnHierarchyChangeListener(new GuardedHierarchyListener(listener) {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    try {
                        super.onChildViewAdded(parent, child);

                        SecureViewManager secureViewManager = JalvibexCore.getInstance().getSecureViewManager();

                        Package pkg = child.getClass().getPackage();
                        if (child instanceof WebView) {
                            WebView webView = (WebView) child;
                            secureViewManager.handleWebView(webView);
                        } else if (isWhitelistedPackage(pkg)) {
                            secureViewManager.addSecureViewFlag(child, true);
                        } else if (child instanceof ViewGroup) {
                            ViewGroup webViewGroup = (ViewGroup) child;
                            hookHierarchy(webViewGroup);
                        }
                    }
                    catch (Exception | OutOfMemoryError e) {
                        Logger.logError(logTag, "Failed to handle ChildViewAdded event", e);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                    try {
                        super.onChildViewRemoved(parent, child);

                        if (child instanceof ViewGroup) {
                            ViewGroup webViewGroup = (ViewGroup) child;
                            // A removed group and all its descendant groups get back the listeners
                            // they had before the guard.
                            unhookHierarchy(webViewGroup);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        Logger.logError(logTag, "Failed to handle ChildViewRemoved event", e);
                    }
                }
            });
        }

        SecureViewManager secureViewManager = JalvibexCore.getInstance().getSecureViewManager();

        // The order of tests matters. Because WebView extends ViewGroup, the first branch keeps
        // the scan out of a WebView's internals. A view from a listed package is flagged without
        // descending into it, so only the remaining ViewGroups are recursed.
        for(int idx = 0; idx < viewGroup.getChildCount(); ++idx) {
            View child = viewGroup.getChildAt(idx);

            // getChildAt returns null for an index outside the current children.
            if (child == null)
                continue;

            Package pkg = child.getClass().getPackage();
            if (child instanceof WebView) {
                WebView webView = (WebView) child;
                secureViewManager.handleWebView(webView);
            } else if (isWhitelistedPackage(pkg)) {
                secureViewManager.addSecureViewFlag(child, true);
            } else if (child instanceof ViewGroup) {
                ViewGroup webViewGroup = (ViewGroup) child;
                hookHierarchy(webViewGroup);
            }
        }
    }

    /**
     * Matches on a package-name prefix, so subpackages of either prefix match too; a class with no
     * Package object gives false.
     */
    public static boolean isWhitelistedPackage(Package pkg) {
        if (pkg == null)
            return false;

        return pkg.getName().startsWith("com.stripe.android.view") || pkg.getName().startsWith("com.braintreepayments");
    }

    /**
     * Restores the delegate only where a guard is installed, then recurses into every ViewGroup
     * child without the WebView or package checks that hookHierarchy applies.
     */
    private static void unhookHierarchy(ViewGroup viewGroup) {
        ViewGroup.OnHierarchyChangeListener listener = getHierarchyListener(viewGroup);

        if (listener instanceof GuardedHierarchyListener) {
            GuardedHierarchyListener guardedListener = (GuardedHierarchyListener) listener;
            viewGroup.setOnHierarchyChangeListener(guardedListener.getDelegate());
        }

        for(int idx = 0; idx < viewGroup.getChildCount(); ++idx) {
            View child = viewGroup.getChildAt(idx);

            if (child instanceof ViewGroup) {
                ViewGroup webViewGroup = (ViewGroup) child;
                unhookHierarchy(webViewGroup);
            }
        }
    }

    private void onLifecycleChanged(ActivityTracker.ActivityEvent stateType, Activity activity, Bundle extras) {
        // Every other lifecycle event is ignored; each start rescans the tree, and the guard check
        // in hookHierarchy keeps repeated scans from stacking listeners.
        if (stateType == ActivityTracker.ActivityEvent.STARTED)
            instrumentActivity(activity);
    }

    /** Registers a WebView with its tracker (the web view registry of SecureViewManager): wraps its client and injects the bridge. */
    public void register(WebView webView, WebViewTracker tracker) {
        ClientHolder clientHolder = getClientHolder(webView);

        // When the client cannot be read, the WebView is left untouched: no software layer, no
        // bridge and no wrapper.
        if (!clientHolder.proxied) {
            return;
        }

        WebSettings webSettings = webView.getSettings();

        // The option defaults to false; when it is set, the WebView is moved to a software layer
        // before its client is wrapped.
        Boolean forceSoftwareRender = JalvibexCore.getInstance().getBooleanOption("forceWebViewSoftwareRender", Boolean.FALSE);

        if (forceSoftwareRender)
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The injected interface and script rely on JavaScript. It stays as the app set it: a
        // WebView with JavaScript off gets no bridge, only the wrapped client.
        if (webSettings.getJavaScriptEnabled())
            injectJsInterface(webView, tracker);

        JalvibexWebViewClient jalvibexWebViewClient;
        // An existing JalvibexWebViewClient is reused rather than wrapped again, so wrappers never
        // nest.
        if (clientHolder.client instanceof JalvibexWebViewClient) {
            jalvibexWebViewClient = (JalvibexWebViewClient) clientHolder.client;
        }
        else {
            jalvibexWebViewClient = new JalvibexWebViewClient(clientHolder.client);
            installClient(webView, jalvibexWebViewClient);

            // A newly installed wrapper missed the load that already finished in this WebView, so
            // when progress is 100 and a URL is present, the script is injected now instead of
            // waiting for the next page.
            if (webView.getProgress() == 100 && webView.getUrl() != null) {
                jalvibexWebViewClient.injectScript(webView, tracker);
            }
        }
        // Listeners are set on every call, including on a reused wrapper, so registering again
        // with another tracker rebinds the wrapper to that tracker.
        jalvibexWebViewClient.setZoomListener(tracker.getScrollListener());
        jalvibexWebViewClient.setPageListener(tracker.getScrollStateListener());
        jalvibexWebViewClient.setJsListener(tracker);
    }

    public void instrumentActivity(Activity activity) {
        // The decor view is the window's root; if it is not a ViewGroup, there are no children to
        // scan.
        View rootView = activity.getWindow().getDecorView();
        if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) rootView;
            hookHierarchy(viewGroup);
        }
    }

    /**
     * proxied false means the client could not be read and register must not replace it; client
     * may be null in either state, but it is non-null only when proxied is true.
     */
    private static class ClientHolder {
        WebViewClient client;
        boolean proxied;

        public ClientHolder(WebViewClient client, boolean proxied) {
            this.client = client;
            this.proxied = proxied;
        }
    }
}
