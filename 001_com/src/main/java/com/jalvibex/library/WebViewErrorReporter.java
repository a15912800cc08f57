package com.jalvibex.library;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.WebViewErrorInfo;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.HashMap;
import java.util.Map;

class WebViewErrorReporter {

    WebViewErrorReporter() {
    }

    /**
     * request may be null, and then the custom event carries null headers.
     */
    private NetworkEventGeneralCustom buildWebViewErrorCustom(WebResourceRequest request, WebResourceError error) {

        final WebViewErrorInfo errorInfo = new WebViewErrorInfo();

        errorInfo.Request = new WebViewErrorInfo.Request(request);
        errorInfo.Error = new WebViewErrorInfo.Error(error);

        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(
                request == null ? null : request.getRequestHeaders());

        custom.setError(errorInfo);

        return custom;
    }

    void recordNetworkEvent(final NetworkEventType eventType, String url, String requestId) {
        // URLs that ContentUtils.isNotDataUri rejects are never reported.
        if (!ContentUtils.isNotDataUri(url)) {
            return;
        }

        final NetworkEvent networkEvent = new NetworkEvent(requestId, eventType.toString());

        // Every event from this method is recorded as GET, and only Complete gets status 200.
        networkEvent.method = "GET";
        networkEvent.url = url;

        if (eventType == NetworkEventType.Complete) {
            networkEvent.status = 200;
        }

        // dispatch using the NetworkMonitor
        NetworkMonitor.getInstance().dispatchEvent(networkEvent);
    }

    void recordNetworkErrorCode(final int errorCode, final String description, final String url, String requestId) {
        if (!ContentUtils.isNotDataUri(url)) {
            return;
        }

        final NetworkEvent networkEvent = new NetworkEvent(requestId, NetworkEventType.Errors.toString());

        networkEvent.url = url;
        networkEvent.error = description;
        networkEvent.custom = new NetworkEventGeneralCustom();

        Map<String, Integer> errorInfo = new HashMap<>();

        // The code is stored in a map under the key "errorCode".
        errorInfo.put("errorCode", errorCode);

        networkEvent.custom.setError(errorInfo);

        // dispatch using the NetworkMonitor
        NetworkMonitor.getInstance().dispatchEvent(networkEvent);
    }

    void recordWebViewError(WebResourceRequest request, WebResourceError error, String requestId) {
        // At least one of request or error is needed to report anything.
        if (request == null && error == null) {
            return;
        }

        final NetworkEvent networkEvent = new NetworkEvent(
                requestId,
                NetworkEventType.Errors.toString());

        if (request != null) {
            networkEvent.method = request.getMethod();
        }

        if (request != null && request.getUrl() != null) {
            networkEvent.url = request.getUrl().toString();
        }

        // With a null request the url is still null when it reaches this check.
        if (!ContentUtils.isNotDataUri(networkEvent.url)) {
            return;
        }

        if (error != null && error.getDescription() != null) {
            networkEvent.error = error.getDescription().toString();
        }

        networkEvent.custom = buildWebViewErrorCustom(request, error);

        // dispatch using the NetworkMonitor
        NetworkMonitor.getInstance().dispatchEvent(networkEvent);
    }
}
