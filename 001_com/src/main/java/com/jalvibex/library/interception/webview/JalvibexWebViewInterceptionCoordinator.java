/*
 * Watches for WebViews being added to the view hierarchy while it is running, attaches a
 * WebViewInjector to each one on the main thread, tells every live injector when an activity
 * resumes, and releases them all on stop. launch() registers a view-tracking target and an
 * activity listener and only then sets running, and stop() reverses those steps. The running flag
 * and the injectors map are shared by these paths. Changes to the map happen under the map's own
 * monitor, and running is checked again inside that lock so that work finishing after stop()
 * cannot leave an injector behind.
 */
package com.jalvibex.library.interception.webview;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.contracts.capture.consumers.LogEventConsumer;
import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer;
import com.jalvibex.library.interception.logs.JalvibexLogInterceptionCoordinator;
import com.jalvibex.library.interception.network.JalvibexNetworkInterceptionCoordinator;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.threading.JalvibexThreadChecker;
import com.jalvibex.library.shared.trackers.JalvibexTrackerActivity;
import com.jalvibex.library.shared.trackers.JalvibexTrackerView;
import com.jalvibex.library.shared.util.DeviceInfo;

import java.util.WeakHashMap;

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class JalvibexWebViewInterceptionCoordinator {
    /**
     * Volatile so that the double-checked locking in getInstance() never hands out a partly built
     * instance.
     */
    private static volatile JalvibexWebViewInterceptionCoordinator instance;

    /**
     * Null means the feature has not been queried yet, so the system feature is checked at most
     * once after the first non-null result.
     */
    private Boolean webViewSupported = null;
    /**
     * Kept so stop() can remove exactly the target that launch() registered.
     */
    private volatile JalvibexTrackerView.Target target;
    private volatile boolean running;
    /**
     * Weak keys let an entry drop out once its WebView is garbage-collected. Every read or write
     * synchronizes on this map.
     */
    private final WeakHashMap<WebView, WebViewInjector> injectors = new WeakHashMap<>();
    /**
     * One runnable instance is created here so each launch() registers the same object under the
     * key this.
     */
    private final JalvibexTrackerActivity.ActivityEventRunnable activityEventRunnable = this::onActivityEvent;

    private JalvibexWebViewInterceptionCoordinator() { }

    @NonNull
    public static JalvibexWebViewInterceptionCoordinator getInstance() {
        if (instance == null) {
            synchronized (JalvibexWebViewInterceptionCoordinator.class) {
                if (instance == null) {
                    instance = new JalvibexWebViewInterceptionCoordinator();
                }
            }
        }

        return instance;
    }

    /**
     * Reads the network and log consumers at the moment a WebView is attached, so each injector
     * gets whatever consumers those coordinators hold at that time.
     */
    private WebViewContext createWebViewContext() {
        NetworkEventConsumer networkEventConsumer = JalvibexNetworkInterceptionCoordinator.getInstance().getNetworkEventConsumer();
        LogEventConsumer logEventConsumer = JalvibexLogInterceptionCoordinator.getInstance().getLogEventConsumer();
        return new WebViewContext(true, 1048576, true, networkEventConsumer, logEventConsumer);
    }

    /**
     * Only RESUMED does anything. The loop holds the map lock so that attach or stop cannot change
     * the map while it is being walked.
     */
    private void onActivityEvent(JalvibexTrackerActivity.EventType eventType, Activity activity, Bundle bundle) {
        switch (eventType) {
            case RESUMED:
                synchronized (injectors) {
                    for (WebViewInjector injector : injectors.values()) {
                        injector.onResumed();
                    }
                }

                break;

            default:
                break;
        }
    }

    private void onViewTrackingEvent(View view, JalvibexTrackerView.TrackingEvent trackingEvent) {
        // Removal events are ignored, so a detached WebView keeps its injector until stop() runs
        // or the WebView is collected.
        if (!this.running || !trackingEvent.isAdded()) {
            return;
        }

        if (!isWebViewAvailable()) {
            return;
        }

        if (!(view instanceof WebView)) {
            return;
        }

        if (JalvibexHandlerWrapper.isMainThread()) {
            attachWebView((WebView) view);
        } else {
            // attachWebView needs the main thread. Events from other threads are posted there, so
            // the attach can run after stop(), which is why attachWebView checks running again.
            JalvibexHandlerWrapper.runOnMainThread(() -> attachWebView((WebView) view));
        }
    }

    private void attachWebView(WebView webView) {
        JalvibexThreadChecker.requiresMainThread();

        if (!this.running) {
            return;
        }

        // The injector is created outside the lock, and create may return null, in which case
        // nothing is stored.
        WebViewInjector injector = WebViewInjector.create(this.createWebViewContext(), webView);
        if (injector == null) {
            return;
        }

        synchronized (injectors) {
            // Stopped while the injector was being created
            if (!this.running) {
                injector.release();
                return;
            }

            injectors.put(webView, injector);
        }
    }

    private boolean isWebViewAvailable() {
        if (this.webViewSupported == null) {
            this.webViewSupported = DeviceInfo.hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
        }

        return this.webViewSupported;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Synchronized on this so launch and stop never interleave. Without the WebView feature it
     * returns with running still false. running is set last, under the map lock, which lets the
     * in-lock check in attachWebView see a consistent value.
     */
    public synchronized void launch() {
        if (this.running) {
            return;
        }

        if (!isWebViewAvailable()) {
            return;
        }

        this.target = JalvibexTrackerView.Target.create(WebView.class, this::onViewTrackingEvent);
        JalvibexTrackerView.getInstance().addViewTrackingTarget(this.target);
        JalvibexTrackerActivity.getInstance().addBoundListener(this, this.activityEventRunnable);

        synchronized (injectors) {
            this.running = true;
        }
    }

    /**
     * Unregisters the tracker target and the listener first so that no new events arrive. Then,
     * under the map lock, it clears running, releases each injector and empties the map.
     */
    public synchronized void stop() {
        if (!this.running) {
            return;
        }

        if (!isWebViewAvailable()) {
            return;
        }

        if (this.target != null) {
            JalvibexTrackerView.getInstance().removeViewTrackingTarget(this.target);
            this.target = null;
        }

        JalvibexTrackerActivity.getInstance().removeBoundListener(this);

        synchronized (injectors) {
            this.running = false;

            for (WebViewInjector injector : this.injectors.values()) {
                injector.release();
            }

            this.injectors.clear();
        }
    }
}
