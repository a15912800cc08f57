package com.jalvibex.library.network.data;

import java.util.Map;

/**
 * A recorded network event as a network event filter sees it. A filter may change the URL,
 * headers and body (to hide sensitive data) before passing the event on.
 */
public interface JalvibexNetworkEvent {
    String getId();

    /**
     * "before", "complete", "error", "redirect" or "websocket".
     */
    String getType();

    long getTimestamp();

    String getUrl();

    void setUrl(String url);

    String getMethod();

    int getStatus();

    Map<String, Object> getHeaders();

    void setHeaders(Map<String, Object> headers);

    String getBody();

    void setBody(String body);
}
