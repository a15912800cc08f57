package com.jalvibex.library.interception.webview;

import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.capture.consumers.LogEventConsumer;
import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer;

/**
 * What an injector captures in one WebView and where it sends it.
 */
final class WebViewContext {
    final boolean captureNetwork;
    final int maxNetworkBodySize;
    final boolean captureLogs;
    @Nullable final NetworkEventConsumer networkEventConsumer;
    @Nullable final LogEventConsumer logEventConsumer;

    WebViewContext(boolean captureNetwork, int maxNetworkBodySize, boolean captureLogs,
                   @Nullable NetworkEventConsumer networkEventConsumer, @Nullable LogEventConsumer logEventConsumer) {
        this.captureNetwork = captureNetwork;
        this.maxNetworkBodySize = maxNetworkBodySize;
        this.captureLogs = captureLogs;
        this.networkEventConsumer = networkEventConsumer;
        this.logEventConsumer = logEventConsumer;
    }
}
