/*
 * Wraps an app's WebViewClient and forwards each overridden callback to it, or to the base
 * WebViewClient behaviour when no delegate is set, while adding its own work around those calls. A
 * random page id links a Before network event posted at page start to the Complete or error event
 * that ends the load. After the page commits and after it finishes, a script is injected once per
 * page, or an existing in-page instance is told to sync. When the delegate is exactly the plain
 * WebViewClient, URLs may be handed to another app through an intent. Page start, stop and zoom
 * changes are also reported to optional listeners.
 */
package com.jalvibex.library;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.provider.Browser;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvibex.library.network.data.NetworkEventType;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.UUID;

class JalvibexWebViewClient extends WebViewClient {

    private static final String TAG = "h0";

    /**
     * May be null; each override then calls super instead of a delegate.
     */
    private WebViewClient delegate;
    /**
     * Held weakly so this client does not keep the tracker alive; notifyJsListener reads it only
     * when no listener is passed explicitly. volatile makes a reference set on one thread visible
     * to readers on another.
     */
    private volatile WeakReference jsListenerRef;
    private PointListener zoomListener;

    /**
     * Optional; gets onStart at page start, onStop on main-frame errors, on HTTP errors and on
     * pre-M errors, and onError from onPageFinished.
     */
    private ReportCallbacks pageListener;
    /**
     * Script text built by loadInjectScript; stays null after a failed load, so the next call
     * tries again.
     */
    private String injectScript;

    /**
     * Id of the load in progress: set in onPageStarted and cleared once a Complete or error event
     * is posted with it, so each id gets exactly one ending event.
     */
    private String pageId;

    JalvibexWebViewClient(WebViewClient delegate) {
        this.delegate = delegate;
    }

    /**
     * Acts only when the delegate's class is exactly WebViewClient (not a subclass) and the URL is
     * non-null; returns true only if startActivity succeeded, in which case the WebView does not
     * load the URL itself.
     */
    private boolean tryOpenExternalUrl(WebView view, String url) {
        if (delegate != null && delegate.getClass() == WebViewClient.class && url != null) {
            Intent intent = null;

            try {
                // URI_INTENT_SCHEME parsing accepts intent: URIs as well as ordinary URLs; a parse
                // failure returns false so the WebView handles the URL normally.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ex) {
                Log.w(TAG, "Bad URI " + url + ": " + ex.getMessage());
                return false;
            }

            // Limited to browsable targets with any explicit component and selector cleared, so the
            // URL cannot pick a particular activity.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            // Tags the intent with this app's package name as the calling application.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, view.getContext().getPackageName());

            try {
                view.getContext().startActivity(intent);

                return true;
            } catch (ActivityNotFoundException ex) {
                Log.w(TAG, "No application can handle " + url);
                return false;
            } catch (Exception e) {
                // Any other failure is only logged and falls through to return false, so the
                // WebView loads the URL itself.
                JalvibexLog.logError(TAG, "Failed to start activity.", e);
            }
        }

        return false;
    }

    /**
     * Builds the script lazily and caches it, so the capture options are read only on the first
     * successful build and later option changes do not reach pages. On IOException it logs and
     * returns null, and the caller skips injection.
     */
    private String loadInjectScript() {
        if (injectScript == null) {
            try {
                StringBuilder script = new StringBuilder();

                // Options come first so window.__jalvibex_options exists before the script body
                // runs, e.g. "window.__jalvibex_options={captureNetwork: true, maxNetworkBodySize:
                // 1024};" or "window.__jalvibex_options={};" with capture off.
                appendOptions(script);
                // The raw resource text is appended unchanged after the options prefix.
                appendRawScript(R.raw.jalvibex_inject_script, script);

                injectScript = script.toString();
            } catch (IOException e) {
                JalvibexLog.logError(TAG, "Failed to load jalvibex_inject_hidden_view", e);
            }
        }

        return injectScript;
    }

    /**
     * Reads the whole raw resource with the platform default charset; try-with-resources closes
     * the stream even when reading throws.
     */
    private void appendRawScript(int id, StringBuilder builder) throws IOException {
        try (InputStream in = AppContextProvider.getApplication().getResources().openRawResource(id)) {
            builder.append(StreamUtils.readToString(in, Charset.defaultCharset()));
        }
    }

    private void appendOptions(StringBuilder builder) {
        builder.append("window.__jalvibex_options={");

        if (JalvibexCore.getInstance().getOptions().isNetworkCaptureEnabled()) {
            // Read only when network capture is on; otherwise the options object stays empty.
            int maxBodySize = JalvibexCore.getInstance().getConfig().getMaxNetworkBodySize();
            builder.append("captureNetwork: true, maxNetworkBodySize: " + String.valueOf(maxBodySize));
        }

        builder.append("};");
    }

    /**
     * A fresh random UUID per load ties together the Before, Complete and error events of one
     * page.
     */
    private void generatePageId() {
        pageId = UUID.randomUUID().toString();
    }

    void setZoomListener(PointListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    void setPageListener(ReportCallbacks pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Used by the page callbacks; with no explicit listener, notifyJsListener falls back to the
     * weakly held one.
     */
    void injectScript(WebView view) {
        injectScript(view, null);
    }

    /**
     * First asks the page whether the script's global object already exists. evaluateJavascript
     * reports the result as JSON text, so the test is against the string false. Only that answer
     * leads to injection followed by listener notification. Any other result, including true or a
     * null result, calls sync on the existing instance instead, so calling this twice for one page
     * does not inject twice.
     */
    void injectScript(final WebView webView, final WebViewTracker jsListener) {
        final String query = "(function(){return '__jalvibex_instance' in window;})()";

        ValueCallback<String> callback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if ("false".equalsIgnoreCase(s)) {
                    String script = loadInjectScript();

                    // The script failed to load: skip both injection and listener notification.
                    if (script == null) {
                        return;
                    }

                    webView.evaluateJavascript(script, null);

                    // Reached only on the injection path, so the message channel is requested once
                    // per fresh in-page instance, not on each sync.
                    notifyJsListener(jsListener);
                } else {
                    webView.evaluateJavascript("(function() { window.__jalvibex_instance.sync(); })()", null);
                }
            }
        };

        webView.evaluateJavascript(query, callback);
    }

    void notifyJsListener(WebViewTracker jsListener) {
        // An explicit argument takes priority over the stored reference; a referent that has been
        // collected gives null, and nothing is called.
        if (jsListener == null && jsListenerRef != null) {
            jsListener = (WebViewTracker) jsListenerRef.get();
        }

        if (jsListener != null) {
            jsListener.createMessageChannel();
        }
    }

    /**
     * Replaces the stored reference; the earlier listener is no longer reachable through this
     * client.
     */
    public void setJsListener(WebViewTracker jsListener) {
        this.jsListenerRef = new WeakReference(jsListener);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Posts Complete only while the load's id is still open; an error posted earlier has
        // already cleared it, so a failed load gets no Complete event.
        if (pageId != null) {
            NetworkMonitor.getInstance().postWebViewLoadEvent(NetworkEventType.Complete, url, pageId);
            pageId = null;
        }

        if (delegate == null) {
            super.onPageFinished(view, url);
        } else {
            delegate.onPageFinished(view, url);
        }

        if (pageListener != null) {
            pageListener.onError();
        }

        // Runs after the delegate's own handler. Together with the call in onPageCommitVisible,
        // this can reach the page twice per load; the in-page existence check turns the second
        // call into a sync.
        injectScript(view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A URL handed to an external app never reaches the delegate.
        if (tryOpenExternalUrl(view, url)) {
            return true;
        }

        if (delegate == null) {
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            return delegate.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (tryOpenExternalUrl(view, request.getUrl().toString())) {
            return true;
        }

        if (delegate == null) {
            return super.shouldOverrideUrlLoading(view, request);
        } else {
            return delegate.shouldOverrideUrlLoading(view, request);
        }
    }



    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A new id replaces any id still open, so a load that started but never finished or failed
        // gets no ending event.
        generatePageId();

        NetworkMonitor.getInstance().postWebViewLoadEvent(NetworkEventType.Before, url, pageId);

        if (delegate == null) {
            super.onPageStarted(view, url, favicon);
        } else {
            delegate.onPageStarted(view, url, favicon);
        }

        if (pageListener != null) {
            pageListener.onStart();
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (delegate == null) {
            super.onLoadResource(view, url);
        } else {
            delegate.onLoadResource(view, url);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        // Injects before the delegate handles the callback, so content that is already visible
        // gets the script without waiting for onPageFinished.
        injectScript(view);

        if (delegate == null) {
            super.onPageCommitVisible(view, url);
        } else {
            delegate.onPageCommitVisible(view, url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (delegate == null) {
            return super.shouldInterceptRequest(view, url);
        } else {
            return delegate.shouldInterceptRequest(view, url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (delegate == null) {
            return super.shouldInterceptRequest(view, request);
        } else {
            return delegate.shouldInterceptRequest(view, request);
        }
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (delegate == null) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Below API 23 this overload is the only error callback and reports the error itself. From
        // M on, the request-based overload posts the event, so this one only forwards.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            if (pageId == null) {
                generatePageId();//有可能先执行OnReceiiveError, 此时pageid == null
            }

            NetworkMonitor.getInstance().postWebViewError(errorCode,description,failingUrl,pageId);
            // The error ends this id; a later error or finish will not reuse it.
            pageId =null;

            if (pageListener != null) {
                pageListener.onStop();
            }
        }

        if (delegate == null) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only a main-frame error ends the page load; a failed subresource leaves it running.
        if (request.isForMainFrame()) {
            if (pageId == null) {
                generatePageId();
            }
            NetworkMonitor.getInstance().postWebViewResourceError(request, error, pageId);
            // The error ends the current id; a later error gets a new one.
            pageId = null;
        }

        if (delegate == null) {
            super.onReceivedError(view, request, error);
        } else {
            delegate.onReceivedError(view, request, error);
        }

        // Stop is reported after the delegate runs, and only for main-frame failures, matching
        // when the event was posted above.
        if (request.isForMainFrame() && pageListener != null) {
            pageListener.onStop();
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (delegate == null) {
            super.onReceivedHttpError(view, request, errorResponse);
        } else {
            delegate.onReceivedHttpError(view, request, errorResponse);
        }

        // Unlike onReceivedError, this reports stop for any HTTP error response, including
        // subresources, and posts no network event.
        if (pageListener != null) {
            pageListener.onStop();
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (delegate == null) {
            super.onFormResubmission(view, dontResend, resend);
        } else {
            delegate.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (delegate == null) {
            super.doUpdateVisitedHistory(view, url, isReload);
        } else {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (delegate == null) {
            super.onReceivedSslError(view, handler, error);
        } else {
            delegate.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (delegate == null) {
            super.onReceivedClientCertRequest(view, request);
        } else {
            delegate.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (delegate == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            return super.shouldOverrideKeyEvent(view, event);
        } else {
            return delegate.shouldOverrideKeyEvent(view, event);
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            super.onUnhandledKeyEvent(view, event);
        } else {
            delegate.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (delegate == null) {
            super.onScaleChanged(view, oldScale, newScale);
        } else {
            delegate.onScaleChanged(view, oldScale, newScale);
        }

        // The zoom listener gets the old and new scale after the delegate has handled the change.
        if (zoomListener != null) {
            zoomListener.onPoint(oldScale, newScale);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (delegate == null) {
            super.onReceivedLoginRequest(view, realm, account, args);
        } else {
            delegate.onReceivedLoginRequest(view, realm, account, args);
        }
    }

}
