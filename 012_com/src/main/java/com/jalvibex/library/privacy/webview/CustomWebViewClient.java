/*
 * Wraps an app's WebViewClient so that most callbacks go to it, or to the base WebViewClient
 * behavior when there is none, and adds load tracking, error reporting and script injection on
 * top. onPageStarted creates a fresh event id and posts a Before event. onPageFinished posts
 * Complete with that same id and clears it, and main-frame errors post an error with the current
 * id (or a new one) and clear it, so mCurrentEventId links the events of one load. After each
 * finished page the script is injected once, or the script already in the page refreshes its
 * hidden views, and lifecycle and scale changes go to optional listeners.
 */
package com.jalvibex.library.privacy.webview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.provider.Browser;
import androidx.annotation.RequiresApi;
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

import com.jalvibex.library.AppContextProvider;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.R;
import com.jalvibex.library.network.NetworkEventsCollector;
import com.jalvibex.library.network.NetworkEventsShared;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.util.LogWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

@TargetApi(Build.VERSION_CODES.KITKAT)
class CustomWebViewClient extends WebViewClient {

    private static final String sLogTag = CustomWebViewClient.class.getSimpleName();
    private static final boolean sIsVerbose = false;

    /**
     * Client the app had installed; when null, each callback falls back to the WebViewClient base
     * implementation.
     */
    private WebViewClient mWrappedClient;
    private OnScaleChangeListener mScaleChangeListener;
    private WebViewLifecycleListener mWebViewLifecycleListener;
    /**
     * Id shared by the Before, Complete and error events of the current load; null after
     * completion, after an error was posted, or before any load.
     */
    private String mCurrentEventId;

    /**
     * Built once by getJsScript(); stays null if reading the raw resource failed, so a later call
     * tries again.
     */
    private String mJsScript;

    CustomWebViewClient(WebViewClient wrappedClient) {
        mWrappedClient = wrappedClient;
    }

    void setScaleChangeListener(OnScaleChangeListener scaleChangeListener) {
        mScaleChangeListener = scaleChangeListener;
    }

    void setWebViewLifecycleListener(WebViewLifecycleListener webViewLifecycleListener) {
        mWebViewLifecycleListener = webViewLifecycleListener;
    }

    /**
     * @hide
     */
    void addJalvibexScript(final WebView webView) {
        // The answer arrives asynchronously as a JSON string, so an undefined flag comes back as
        // the text null.
        webView.evaluateJavascript(
                "(function() { return window.jalvibexIsExist; })()",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // The full script is evaluated only when the flag is absent, so a page
                        // that already carries it isn't injected twice; otherwise the existing
                        // script just refreshes its hidden views.
                        if ("null".equalsIgnoreCase(value)) {
                            String jsScript = getJsScript();
                            // getJsScript() returns null when the resource could not be read;
                            // nothing is injected then.
                            if (jsScript == null) {
                                return;
                            }

                            webView.evaluateJavascript(jsScript, null);
                        } else {
                            webView.evaluateJavascript("(function() { window.jalvibex.updateCurrentHiddenViews(); })()", null);
                        }
                    }
                });
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Closes the load opened by onPageStarted; if an error already cleared the id, no Complete
        // event is posted for this load.
        if (mCurrentEventId != null) {
            NetworkEventsCollector.getInstance().postWebViewLoadEvent(NetworkEventType.Complete, url, mCurrentEventId);
            mCurrentEventId = null;
        }

        if (mWrappedClient == null) {
            super.onPageFinished(view, url);
        } else {
            mWrappedClient.onPageFinished(view, url);
        }

        if (mWebViewLifecycleListener != null) {
            mWebViewLifecycleListener.onPageLoaded();
        }

        // Runs on every finished page, after the wrapped client and listener, relying on the
        // existence check above to avoid duplicates.
        addJalvibexScript(view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returns true without asking the wrapped client when the URL was handed to another
        // activity.
        if (shouldOverrideUrlLoadingInternal(view, url)) {
            return true;
        }

        return mWrappedClient == null ?
                super.shouldOverrideUrlLoading(view, url)
                : mWrappedClient.shouldOverrideUrlLoading(view, url);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Same handling as the string overload, using the request's URL.
        String url = request.getUrl().toString();
        if (shouldOverrideUrlLoadingInternal(view, url)) {
            return true;
        }

        return mWrappedClient == null ?
                super.shouldOverrideUrlLoading(view, request)
                : mWrappedClient.shouldOverrideUrlLoading(view, request);
    }

    /**
     * Sends the URL to an external activity only when the app installed a plain WebViewClient, not
     * a subclass and not null; any other client keeps full control. Returns true only if an
     * activity was actually started.
     */
    private boolean shouldOverrideUrlLoadingInternal(WebView view, String url) {
        if (mWrappedClient != null && mWrappedClient.getClass() == WebViewClient.class && url != null) {
            Intent intent;
            try {
                // Accepts intent: URIs as well as ordinary URLs; a malformed one is logged and
                // left to the normal loading path.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ex) {
                Log.w(sLogTag, "Bad URI " + url + ": " + ex.getMessage());
                return false;
            }

            // Limits the intent to browsable activities and drops any explicit component or
            // selector the URI carried, so only apps declaring browsable handling can receive it.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            // Identifies this app to the browser that handles the intent.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, view.getContext().getPackageName());
            try {
                view.getContext().startActivity(intent);
                return true;
            } catch (ActivityNotFoundException ex) {
                // With no handler, falls through to return false so the WebView or wrapped client
                // handles the URL.
                Log.w(sLogTag, "No application can handle " + url);
            }
        }

        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A new id per page start; an id left by an unfinished previous load is simply replaced.
        updateCurrentEventId();
        NetworkEventsCollector.getInstance().postWebViewLoadEvent(NetworkEventType.Before, url, mCurrentEventId);

        if (mWrappedClient == null) {
            super.onPageStarted(view, url, favicon);
        } else {
            mWrappedClient.onPageStarted(view, url, favicon);
        }

        if (mWebViewLifecycleListener != null) {
            mWebViewLifecycleListener.onPageLoadingStarted();
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (mWrappedClient == null) {
            super.onLoadResource(view, url);
        } else {
            mWrappedClient.onLoadResource(view, url);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (mWrappedClient == null) {
            super.onPageCommitVisible(view, url);
        } else {
            mWrappedClient.onPageCommitVisible(view, url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return mWrappedClient == null ?
                super.shouldInterceptRequest(view, url)
                : mWrappedClient.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return mWrappedClient == null ?
                super.shouldInterceptRequest(view, request)
                : mWrappedClient.shouldInterceptRequest(view, request);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (mWrappedClient == null) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            mWrappedClient.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // On API 23 and above the request-based overload posts errors, so this one only forwards;
        // the check keeps one failure from being posted by both overloads.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // handle errors on api < 23 only
            if (mCurrentEventId == null) {
                // An error with no open load still gets its own id.
                updateCurrentEventId();
            }

            NetworkEventsCollector.getInstance().postWebViewError(errorCode, description, failingUrl, mCurrentEventId);
            // Clearing ends the load, so onPageFinished posts no Complete event for it.
            mCurrentEventId = null;

            if (mWebViewLifecycleListener != null) {
                mWebViewLifecycleListener.onError();
            }
        }

        if (mWrappedClient == null) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            mWrappedClient.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures count as a failed load; subresource errors are only forwarded.
        if (request.isForMainFrame()) {
            if (mCurrentEventId == null) {
                updateCurrentEventId();
            }

            NetworkEventsCollector.getInstance().postWebViewError(request, error, mCurrentEventId);
            mCurrentEventId = null;
        }

        if (mWrappedClient == null) {
            super.onReceivedError(view, request, error);
        } else {
            mWrappedClient.onReceivedError(view, request, error);
        }

        // The listener hears of the error after the wrapped client, and again only for the main
        // frame.
        if (request.isForMainFrame() && mWebViewLifecycleListener != null) {
            mWebViewLifecycleListener.onError();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (mWrappedClient == null) {
            super.onReceivedHttpError(view, request, errorResponse);
        } else {
            mWrappedClient.onReceivedHttpError(view, request, errorResponse);
        }

        // Unlike onReceivedError, every HTTP error, subresources included, triggers onError, and
        // no network event is posted.
        if (mWebViewLifecycleListener != null) {
            mWebViewLifecycleListener.onError();
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (mWrappedClient == null) {
            super.onFormResubmission(view, dontResend, resend);
        } else {
            mWrappedClient.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (mWrappedClient == null) {
            super.doUpdateVisitedHistory(view, url, isReload);
        } else {
            mWrappedClient.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (mWrappedClient == null) {
            super.onReceivedSslError(view, handler, error);
        } else {
            mWrappedClient.onReceivedSslError(view, handler, error);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (mWrappedClient == null) {
            super.onReceivedClientCertRequest(view, request);
        } else {
            mWrappedClient.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (mWrappedClient == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            mWrappedClient.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return mWrappedClient == null ?
                super.shouldOverrideKeyEvent(view, event)
                : mWrappedClient.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (mWrappedClient == null) {
            super.onUnhandledKeyEvent(view, event);
        } else {
            mWrappedClient.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (mWrappedClient == null) {
            super.onScaleChanged(view, oldScale, newScale);
        } else {
            mWrappedClient.onScaleChanged(view, oldScale, newScale);
        }

        // The scale listener is told after the wrapped client has seen the change.
        if (mScaleChangeListener != null) {
            mScaleChangeListener.onScaleChanged(oldScale, newScale);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (mWrappedClient == null) {
            super.onReceivedLoginRequest(view, realm, account, args);
        } else {
            mWrappedClient.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    /**
     * Builds the injected script once: an options object when network capture is on, then the raw
     * resource without comment lines, all placed with MAX_BODY_DATA_LENGTH and a false debug flag
     * inside one immediately invoked function so those var declarations stay local.
     */
    private String getJsScript() {
        if (mJsScript == null) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                // The current script reports the page's requests when its options ask for it.
                if (JalvibexCore.getInstance().getOptions().isNetworkCaptureEnabled()) {
                    stringBuilder.append("window.__jalvibex_options={captureNetwork: true, maxNetworkBodySize: " + NetworkEventsShared.MAX_BODY_LENGTH + "};\n");
                }
                addRawResourceText(R.raw.jalvibex_inject_script, stringBuilder);

                String maxBodyLengthString = "var MAX_BODY_DATA_LENGTH = " + NetworkEventsShared.MAX_BODY_LENGTH + ";";
                String isDebugString = "var jalvibexIsDebug = false;";
                // In MessageFormat the quoted '{' and '}' are literal braces and {0} to {2} are
                // filled in order; with a limit of 1000 the text would begin (function() { var
                // MAX_BODY_DATA_LENGTH = 1000; var jalvibexIsDebug = false; followed by the body.
                mJsScript = MessageFormat.format("(function() '{' {0} {1} {2}'}')()", maxBodyLengthString, isDebugString, stringBuilder.toString());
            } catch (IOException e) {
                // mJsScript stays null here, so the next call tries again.
                LogWrapper.logException(sLogTag, "Failed to load inject_hidden_view", e);
            }
        }

        return mJsScript;
    }

    /**
     * Reads the raw resource in the default charset and appends each line not starting with //;
     * indented or trailing comments are kept.
     */
    private void addRawResourceText(int id, StringBuilder stringBuilder) throws IOException {
        String innerScript;
        try (InputStream inputStream = AppContextProvider.getApplication().getResources().openRawResource(id)) {
            innerScript = IOUtils.toString(inputStream, Charset.defaultCharset());
        }
        // Splits on both \n and \r\n, so Windows line breaks leave no stray \r.
        String[] resultLines = innerScript.split("\r?\n");
        for (String line : resultLines) {
            if (!line.startsWith("//")) {
                stringBuilder.append(line).append('\n');
            }
        }
    }

    private void updateCurrentEventId() {
        mCurrentEventId = UUID.randomUUID().toString();
    }
}
