/*
 * Reports WebView page loads and load errors as NetworkEvents through NetworkLogger, dropping any
 * whose URL NetworkDefaults does not track. Simple request and error events are built from plain
 * values. The API 23 path reads the URL, method and error details from a WebResourceRequest and
 * WebResourceError.
 */
package com.jalvibex.library.network;

import android.support.annotation.RequiresApi;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.WebViewErrorInfo;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.HashMap;
import java.util.Map;

class WebViewErrorReporter {
    void reportRequestEvent(NetworkEventType eventType, String url, String requestId) {
        if (!NetworkDefaults.isTrackedUrl(url)) return;

        NetworkEvent event = new NetworkEvent(requestId, eventType.toString());
        // The method is always reported as GET here. Status 200 is set only for Complete events,
        // so other event types carry no status.
        event.method = "GET";
        event.url = url;
        if (eventType == NetworkEventType.Complete) {
            event.status = 200;
        }

        NetworkLogger.getInstance().reportEvent(event);
    }

    void reportErrorEvent(int errorCode, String errorMessage, String url, String requestId) {
        if (!NetworkDefaults.isTrackedUrl(url)) return;

        NetworkEvent event = new NetworkEvent(requestId, NetworkEventType.Errors.toString());
        event.url = url;
        event.error = errorMessage;
        event.custom = new NetworkEventGeneralCustom();

        // The numeric code is wrapped in a map under errorCode and becomes the event's error
        // details.
        Map<String, Object> errorInfo = new HashMap<>();
        errorInfo.put("errorCode", errorCode);
        event.custom.setError(errorInfo);
        NetworkLogger.getInstance().reportEvent(event);
    }

    @RequiresApi(api = 23)
    void reportWebViewError(WebResourceRequest request, WebResourceError error, String requestId) {
        // Either argument may be null; nothing is reported only when both are null.
        if (request == null && error == null) {
            return;
        }

        NetworkEvent event = new NetworkEvent(requestId, NetworkEventType.Errors.toString());
        if (request != null) {
            event.method = request.getMethod();
        }
        if (request != null && request.getUrl() != null) {
            event.url = request.getUrl().toString();
        }

        // The tracking filter runs after the URL is read, so a null request or URL passes a null
        // url to the filter.
        if (!NetworkDefaults.isTrackedUrl(event.url)) return;

        if (error != null && error.getDescription() != null) {
            event.error = error.getDescription().toString();
        }

        event.custom = buildErrorCustom(request, error);
        NetworkLogger.getInstance().reportEvent(event);
    }

    @RequiresApi(api = 23)
    private NetworkEventGeneralCustom buildErrorCustom(WebResourceRequest request, WebResourceError error) {
        WebViewErrorInfo errorInfo = new WebViewErrorInfo();
        // Both wrappers are built even when request or error is null; request headers are passed
        // only when a request exists.
        errorInfo.Request = new WebViewErrorInfo.Request(request);
        errorInfo.Error = new WebViewErrorInfo.Error(error);
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(request == null ? null : request.getRequestHeaders());
        custom.setError(errorInfo);
        return custom;
    }
}
