/*
 * Hooks into Android networking to capture request events. initialize reads the platform's default
 * http and https stream handlers from two template URL objects by reflection and, when both are
 * found, installs this object as the process-wide URL stream handler factory, so http and https
 * URLs created afterwards get a UrlHandlerWrapper built on those handlers. The post methods
 * forward WebView, AJAX, HttpURLConnection and OkHttp lifecycle callbacks to the NetworkMonitor
 * singleton and keep no state here. filterAndPostEvent passes a finished NetworkEvent through an
 * optional NetworkEventFilter before it reaches the core event recorder.
 */
package com.jalvibex.library.network;

import android.os.Build;
import androidx.annotation.RequiresApi;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.WebViewNetworkEvent;
import com.jalvibex.library.NetworkMonitor;
import com.jalvibex.library.UrlHandlerWrapper;
import com.jalvibex.library.events.EventsCollector;
import com.jalvibex.library.network.data.BufferInfo;
import com.jalvibex.library.network.data.JalvibexNetworkEvent;
import com.jalvibex.library.network.data.JalvibexNetworkEventImpl;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.LogWrapper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.Response;

public class NetworkEventsCollector implements EventsCollector, URLStreamHandlerFactory {

    private static final String sLogTag = NetworkEventsCollector.class.getSimpleName();
    private static NetworkEventsCollector sInstance;
    private boolean mIsInitialized;

    private static final String TEMPLATE_HTTP_URL = "http://www.google.com";
    private static final String TEMPLATE_HTTPS_URL = "https://www.google.com";

    private URLStreamHandler mHttpsStreamHandler;
    private URLStreamHandler mHttpStreamHandler;

    private NetworkEventFilter mNetworkEventFilter;

    /**
     * Lazily creates the shared instance; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static NetworkEventsCollector getInstance() {
        if (sInstance == null) {
            synchronized (NetworkEventsCollector.class) {
                if (sInstance == null) {
                    sInstance = new NetworkEventsCollector();
                }
            }
        }
        return sInstance;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Runs once per instance: mIsInitialized is set even when a handler lookup failed, so a later
     * call does not retry the lookup or the factory installation.
     */
    public void initialize() {
        if (mIsInitialized) {
            return;
        }
        // The default handlers are read before this factory is installed, so the captured handlers
        // come from the platform and not from this factory.
        mHttpStreamHandler = getStreamHandler(TEMPLATE_HTTP_URL);
        mHttpsStreamHandler = getStreamHandler(TEMPLATE_HTTPS_URL);
        if (mHttpStreamHandler != null && mHttpsStreamHandler != null) {
            // The JVM accepts this factory only once per process and throws an Error on a second
            // call; installing it only when both handlers exist keeps null handlers out of every
            // wrapper.
            URL.setURLStreamHandlerFactory(this);
        }

        mIsInitialized = true;
    }

    /**
     * Guarded by the same lock that filterAndPostEvent uses to read the filter; passing null turns
     * filtering off.
     */
    public void setNetworkEventFilter(NetworkEventFilter filter) {
        synchronized (mNetworkEventFilterSyncObject) {
            mNetworkEventFilter = filter;
        }
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        return null;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Returning null for other protocols makes URL fall back to its normal handler lookup for
        // them.
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            return null;
        }

        // A new wrapper is made per protocol request, but every wrapper shares the two handlers
        // captured in initialize; note the https handler is passed first.
        return new UrlHandlerWrapper(mHttpsStreamHandler, mHttpStreamHandler);
    }

    public void postWebViewLoadEvent(NetworkEventType eventType, String url, String eventId) {
        NetworkMonitor.getInstance().postWebViewLoadEvent(eventType, url, eventId);
    }

    public void postWebViewError(int errorCode, String description, String failingUrl, String eventId) {
        NetworkMonitor.getInstance().postWebViewError(errorCode, description, failingUrl, eventId);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void postWebViewError(WebResourceRequest req, WebResourceError error, String eventId) {
        NetworkMonitor.getInstance().postWebViewResourceError(req, error, eventId);
    }

    public void postAjaxEvent(String sequence, WebViewNetworkEvent event) {
        NetworkMonitor.getInstance().postJsInterceptedEvent(sequence, event);
    }

    /**
     * Package-private, like the other connection and OkHttp post methods, so only code in this
     * package can report these lifecycle steps.
     */
    void postInputStreamClosedEvent(HttpURLConnection connection, BufferInfo outputStreamInfo, String eventId) {
        NetworkMonitor.getInstance().postInputStreamClosedEvent(connection, outputStreamInfo, eventId);
    }

    void postCompleteEvent(HttpURLConnection connection, BufferInfo outputStreamInfo, Exception exception, String eventId) {
        NetworkMonitor.getInstance().postCompleteEvent(connection, outputStreamInfo, exception, eventId);
    }

    void postCompleteEvent(Interceptor.Chain chain, Response response, String eventId, Exception exception) {
        NetworkMonitor.getInstance().postLegacyOkHttpCompleteEvent(chain, response, eventId, exception);
    }

    /**
     * Same as the okhttp3 overload but for the older com.squareup.okhttp types; the NetworkMonitor
     * method of the same name is chosen by overload resolution.
     */
    void postCompleteEvent(com.squareup.okhttp.Interceptor.Chain chain, com.squareup.okhttp.Response response, String eventId, Exception exception) {
        NetworkMonitor.getInstance().postLegacyOkHttpCompleteEvent(chain, response, eventId, exception);
    }

    void postBeforeEvent(HttpURLConnection connection, String eventId) {
        NetworkMonitor.getInstance().postConnectionBeforeEvent(connection, eventId);
    }

    void postBeforeEvent(Interceptor.Chain chain, String eventId) {
        NetworkMonitor.getInstance().postLegacyOkHttpBeforeEvent(chain, eventId);
    }

    void postBeforeEvent(com.squareup.okhttp.Interceptor.Chain chain, String eventId) {
        NetworkMonitor.getInstance().postLegacyOkHttpBeforeEvent(chain, eventId);
    }

    void filterAndPostEvent(NetworkEvent networkEvent) {
        NetworkEventFilter filter;
        // The reference is copied under the lock and the filter is called outside it, so a slow
        // filter never blocks setNetworkEventFilter and a concurrent change cannot swap filters
        // mid-call.
        synchronized (mNetworkEventFilterSyncObject) {
            filter = mNetworkEventFilter;
        }

        if (filter != null) {
            // The filter decides whether to forward: the event is recorded only if it calls
            // onEvent on the listener, which unwraps it; otherwise it is dropped.
            filter.filter(new JalvibexNetworkEventImpl(networkEvent), mNetworkEventListener);
        } else {
            JalvibexCore.getInstance().getEventRecorder().addNetworkEvent(networkEvent);
        }
    }

    /**
     * Reads the handler stored inside a URL object; the field is named "handler" from API 24
     * (Nougat) upward and "streamHandler" below. Any failure, such as a missing field or refused
     * access, is logged and yields null, which keeps initialize from installing the factory.
     */
    private URLStreamHandler getStreamHandler(String url) {
        String streamHandlerFieldName = "streamHandler";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Nougat
            streamHandlerFieldName = "handler";
        }

        try {
            URL standardUrl = new URL(url);
            Class<?> urlClass = standardUrl.getClass();
            Field streamHandlerField = urlClass.getDeclaredField(streamHandlerFieldName);
            // getDeclaredField finds the field whatever its access level, and setAccessible lets
            // get read it even when it is not public.
            streamHandlerField.setAccessible(true);
            return (URLStreamHandler) streamHandlerField.get(standardUrl);

        } catch (Exception ex) {
            LogWrapper.logException(sLogTag, "Failed to get standard URLStreamHandler for " + url, ex, Scope.Generation);
        }

        return null;
    }

    /**
     * Initialized along with the other instance fields before any method can run, so both
     * synchronized blocks always have a lock to use.
     */
    private final Object mNetworkEventFilterSyncObject = new Object();

    private final NetworkEventListener mNetworkEventListener = new NetworkEventListener() {
        @Override
        public void onEvent(JalvibexNetworkEvent networkEvent) {
            // Only events wrapped by filterAndPostEvent can be unwrapped. Any other
            // JalvibexNetworkEvent implementation handed to the listener is silently dropped.
            if (networkEvent instanceof JalvibexNetworkEventImpl) {
                JalvibexNetworkEventImpl jalvibexNetworkEventImpl = (JalvibexNetworkEventImpl) networkEvent;
                // Records the original NetworkEvent, the same object the unfiltered path in
                // filterAndPostEvent would have recorded.
                JalvibexCore.getInstance().getEventRecorder().addNetworkEvent(jalvibexNetworkEventImpl.getEvent());
            }
        }
    };

}
