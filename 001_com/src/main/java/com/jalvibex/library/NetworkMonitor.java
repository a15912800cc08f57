/*
 * Captures network traffic for the event recorder in two ways: by installing itself as the
 * process-wide URLStreamHandlerFactory, and by accepting hook calls from WebView, JavaScript,
 * HttpURLConnection and both OkHttp APIs. initialize reads the platform's http and https stream
 * handlers by reflection, then registers the factory, which hands out UrlHandlerWrapper instances
 * around those defaults. Each post method returns early while session settings are absent,
 * forwards only when monitoring is enabled, and logs and swallows Exception and OutOfMemoryError.
 * dispatchEvent sends an event either through the optional filter, whose listener records it, or
 * straight to the event recorder.
 */
package com.jalvibex.library;

import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.jalvibex.library.network.NetworkEventFilter;
import com.jalvibex.library.network.NetworkEventListener;
import com.jalvibex.library.network.data.BufferInfo;
import com.jalvibex.library.network.data.JalvibexNetworkEvent;
import com.jalvibex.library.network.data.JalvibexNetworkEventImpl;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.Response;

public class NetworkMonitor  implements ExtrasHolder, URLStreamHandlerFactory {

    private static final String logTag = "w1";

    /**
     * Lazily created singleton; see getInstance.
     */
    private static NetworkMonitor instance;

    /**
     * Set at the end of the first initialize call whether or not the factory was installed, so
     * later calls never retry.
     */
    private boolean initialized;

    /**
     * Guards eventFilter between setEventFilter and dispatchEvent.
     */
    private final Object filterLock = new Object();

    /**
     * Platform handlers captured before the factory is installed and handed to every
     * UrlHandlerWrapper this factory creates.
     */
    private URLStreamHandler defaultHttpHandler;
    private URLStreamHandler defaultHttpsHandler;

    private NetworkEventFilter eventFilter;

    /**
     * One recorder per source: HttpURLConnection hooks, both OkHttp APIs, JavaScript-intercepted
     * requests, WebView load and error callbacks, and WebSocket traffic from the page.
     */
    private final HttpUrlConnectionTracker connectionEvents = new HttpUrlConnectionTracker();
    private final NetworkEventReporter okHttpEvents = new NetworkEventReporter();
    private final NetworkEventTracker jsEvents = new NetworkEventTracker();
    private final WebViewErrorReporter webViewEvents = new WebViewErrorReporter();
    private final WebSocketEventReporter webSocketEvents = new WebSocketEventReporter();

    /**
     * Callback given to the filter; only JalvibexNetworkEventImpl events are unwrapped and
     * recorded, and any other implementation is dropped.
     */
    private final NetworkEventListener networkListener = new NetworkEventListener() {
        @Override
        public void onEvent(JalvibexNetworkEvent networkEvent) {
            if (networkEvent instanceof JalvibexNetworkEventImpl) {
                JalvibexNetworkEventImpl eventImpl = (JalvibexNetworkEventImpl) networkEvent;
                JalvibexCore.getInstance().getEventRecorder().addNetworkEvent(eventImpl.getEvent());
            }
        }
    };

    /**
     * Checks instance once outside and once inside the class lock, so only callers that race
     * during first creation contend for the lock.
     */
    public static NetworkMonitor getInstance()
    {
        if (instance == null) {
            synchronized(NetworkMonitor.class) {
                if(instance == null)
                    instance = new NetworkMonitor();
            }
        }
        return instance;
    }

    /**
     * Reads the handler held by a freshly built URL from the field named handler on API 24 and
     * later, or streamHandler before that; any failure is logged and gives null.
     */
    private URLStreamHandler getDefaultHandler(String url) {
        String streamHandlerPropName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? "handler"
                : "streamHandler";

        try {
            URL inStreamUrl = new URL(url);
            Field streamHandlerField = ReflectionUtils.lookupField(inStreamUrl.getClass(), streamHandlerPropName);
            streamHandlerField.setAccessible(true);
            return (URLStreamHandler)streamHandlerField.get(inStreamUrl);
        }
        catch (Exception e){
            Logger.logError(logTag,"Failed to get standard URLStreamHandler for " + url,e);

            return null;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize(){
        if(initialized)
            return;

        // Both handlers must be read before setURLStreamHandlerFactory, because afterwards URL
        // construction would ask this factory instead of returning the platform defaults.
        defaultHttpHandler = getDefaultHandler("http://www.google.com");
        defaultHttpsHandler = getDefaultHandler("https://www.google.com");

        // If either lookup returned null, the factory is not installed and URL connections are not
        // wrapped.
        if(defaultHttpHandler != null && defaultHttpsHandler != null)
        {
            try
            {
                // The JVM allows this only once per process and throws an Error on a second call,
                // which is why Throwable is caught.
                URL.setURLStreamHandlerFactory(this);
            }
            catch(Throwable th)
            {
                Logger.logError(logTag,"initialize() method failed",th);
            }
        }

        // Set even after a failure above, so a failed install is not retried.
        initialized = true;
    }

    /**
     * A null filter turns filtering off, after which dispatchEvent records every event directly.
     */
    public void setEventFilter(NetworkEventFilter eventFilter) {
        synchronized(this.filterLock) {
            this.eventFilter = eventFilter;
        }
    }

    public WebSocketEventReporter getWebSocketEvents() {
        return this.webSocketEvents;
    }

    @Override
    public HashMap getExtras() {
        return null;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // http and https, in any letter case, get a wrapper holding both defaults; returning null
        // for other protocols makes URL use its built-in handler lookup.
        if("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
            return new UrlHandlerWrapper(
                    defaultHttpsHandler,
                    defaultHttpHandler);
        }
        return null;
    }

    public void postWebViewLoadEvent(NetworkEventType eventType, String url, String requestId) {
        // Until session settings exist, posted events are discarded; every post method below
        // begins with this same check.
        if(JalvibexCore.getInstance().getSessionSettings() == null) {
            return;
        }
        try
        {
            if (JalvibexCore.getInstance().getSessionSettings().isNetworkMonitoringEnabled())
                webViewEvents.recordNetworkEvent(eventType, url, requestId);
        }
        catch(Exception | OutOfMemoryError e)
        {
            Logger.logError(logTag,"postWebViewLoadEvent() method failed",e);
        }
    }

    public void postWebViewError(int errorCode, String description, String url, String requestId) {
        if(JalvibexCore.getInstance().getSessionSettings() == null) {
            return;
        }
        try
        {
            if (JalvibexCore.getInstance().getSessionSettings().isNetworkMonitoringEnabled())
                this.webViewEvents.recordNetworkErrorCode(errorCode, description, url, requestId);
        }
        catch(Exception | OutOfMemoryError e)
        {
            Logger.logError(logTag,"postWebViewError() method failed",e);
        }
    }

    public void postWebViewResourceError(WebResourceRequest request, WebResourceError error, String requestId) {
        if(JalvibexCore.getInstance().getSessionSettings() == null) {
            return;
        }
        try
        {
            if (JalvibexCore.getInstance().getSessionSettings().isNetworkMonitoringEnabled())
                this.webViewEvents.recordWebViewError(request, error, requestId);
        }
        catch(Exception | OutOfMemoryError e)
        {
            Logger.logError(logTag,"postWebViewError() method failed",e);
        }
    }

    public void postJsInterceptedEvent(String sequence, WebViewNetworkEvent networkData) {
        if(JalvibexCore.getInstance().getSessionSettings() == null) {
            return;
        }
        try
        {
            if (JalvibexCore.getInstance().getSessionSettings().isNetworkMonitoringEnabled()) {
                // An initiator of exactly ws goes to the WebSocket reporter; a null or any other
                // initiator goes to the JS event tracker.
                if (networkData.initiator != null && networkData.initiator.equals("ws"))
                    webSocketEvents.reportEvent(sequence, networkData);
                else
                    jsEvents.dispatch(sequence, networkData);
            }
        }
        catch(Exception | OutOfMemoryError e)
        {
            Logger.logError(logTag,"postJSIntercepteedEvent() method failed",e);
        }
    }

    /**
     * Both HttpURLConnection completion paths feed connectionEvents: this one when the response
     * stream closes, postCompleteEvent when the exchange ends, with ex passed through unchanged.
     */
    public void postInputStreamClosedEvent(HttpURLConnection connection, BufferInfo bufferInfo, String requestId) {
        if (JalvibexCore.getInstance().getSessionSettings() == null) {
            return;
        }

        try
        {
            if (JalvibexCore.getInstance().getSessionSettings().isNetworkMonitoringEnabled())
                this.connectionEvents.postInputStreamClosedEvent(connection, bufferInfo, requestId);
        }
        catch(Exception | OutOfMemoryError e)
        {
            Logger.logError(logTag,"postInputStreamClosedEvent() method failed",e);
        }
    }

    public void postCompleteEvent(HttpURLConnection connection, BufferInfo bufferInfo, Exception ex, String requestId) {
        if (JalvibexCore.getInstance().getSessionSettings() == null) {
            return;
        }

        try
        {
            if (JalvibexCore.getInstance().getSessionSettings().isNetworkMonitoringEnabled())
                this.connectionEvents.reportCompletion(connection, bufferInfo, ex, requestId);
        }
        catch(Exception | OutOfMemoryError e)
        {
            Logger.logError(logTag,"postCompleteEvent() method failed",e);
        }
    }

    public void postLegacyOkHttpCompleteEvent(Interceptor.Chain chain, Response okHttpResponse, String requestId, Exception ex) {
        if(JalvibexCore.getInstance().getSessionSettings() == null) {
            return;
        }
        try
        {
            if (JalvibexCore.getInstance().getSessionSettings().isNetworkMonitoringEnabled()) {
                this.okHttpEvents.reportResponse(chain, okHttpResponse, requestId, ex);
            }
        }
        catch(Exception | OutOfMemoryError e)
        {
            Logger.logError(logTag,"postCompleteEvent() method failed",e);
        }
    }

    /**
     * Same as the overload above, but for the older com.squareup.okhttp API; both overloads feed
     * the one okHttpEvents reporter.
     */
    public void postLegacyOkHttpCompleteEvent(com.squareup.okhttp.Interceptor.Chain chain, com.squareup.okhttp.Response okHttpResponse, String requestId, Exception ex) {
        if(JalvibexCore.getInstance().getSessionSettings() == null) {
            return;
        }
        try
        {
            if (JalvibexCore.getInstance().getSessionSettings().isNetworkMonitoringEnabled()) {
                this.okHttpEvents.reportResponse(chain, okHttpResponse, requestId, ex);
            }
        }
        catch(Exception | OutOfMemoryError e)
        {
            Logger.logError(logTag,"postCompleteEvent() method failed",e);
        }
    }

    /**
     * Reports the start of an HttpURLConnection request to connectionEvents under the given
     * requestId.
     */
    public void postConnectionBeforeEvent(HttpURLConnection urlConnection, String requestId) {
        if(JalvibexCore.getInstance().getSessionSettings() == null) {
            return;
        }
        try
        {
            if (JalvibexCore.getInstance().getSessionSettings().isNetworkMonitoringEnabled()) {
                this.connectionEvents.reportRequestStart(urlConnection, requestId);
            }
        }
        catch(Exception | OutOfMemoryError e)
        {
            Logger.logError(logTag,"postBeforeEvent() method failed",e);
        }
    }

    public void postLegacyOkHttpBeforeEvent(com.squareup.okhttp.Interceptor.Chain chain, String requestId) {
        if(JalvibexCore.getInstance().getSessionSettings() == null) {
            return;
        }

        try
        {
            if (JalvibexCore.getInstance().getSessionSettings().isNetworkMonitoringEnabled()) {
                this.okHttpEvents.reportRequest(chain, requestId);
            }
        }
        catch(Exception | OutOfMemoryError e)
        {
            Logger.logError(logTag,"postBeforeEvent() method failed",e);
        }
    }

    public void postLegacyOkHttpBeforeEvent(Interceptor.Chain chain, String requestId) {
        if(JalvibexCore.getInstance().getSessionSettings() == null) {
            return;
        }

        try
        {
            if (JalvibexCore.getInstance().getSessionSettings().isNetworkMonitoringEnabled()) {
                this.okHttpEvents.reportRequest(chain, requestId);
            }
        }
        catch(Exception | OutOfMemoryError e)
        {
            Logger.logError(logTag,"postBeforeEvent() method failed",e);
        }
    }

    /**
     * Copies the filter under the lock and calls it outside the lock, so a slow filter never
     * blocks setEventFilter. Events with isFiltered set, and every event while no filter is set,
     * go straight to the recorder. Otherwise the filter receives a JalvibexNetworkEventImpl
     * wrapper, and networkListener records whatever the filter passes on.
     */
    void dispatchEvent(NetworkEvent networkEvent) {
        NetworkEventFilter localFilter;
        synchronized(this.filterLock) {
            localFilter = this.eventFilter;
        }
        if (localFilter != null && !networkEvent.isFiltered)
            localFilter.filter(new JalvibexNetworkEventImpl(networkEvent), networkListener);
        else
            JalvibexCore.getInstance().getEventRecorder().addNetworkEvent(networkEvent);
    }

}
