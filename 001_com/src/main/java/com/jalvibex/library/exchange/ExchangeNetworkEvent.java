package com.jalvibex.library.exchange;

import androidx.annotation.Keep;

import java.util.Map;

/**
 * A network event handed in by a cross-platform wrapper (JalvibexInternalAdapter.addNetworkEvent).
 * The fields carry the same values as the recorded network event: type is one of "before",
 * "complete", "error", "redirect", "websocket"; webSocketEvent one of "create", "open", "send",
 * "message", "close", "error"; noBodyReason a wire string such as "size_too_large".
 */
@Keep
public class ExchangeNetworkEvent {
    public String id;
    public String type;
    public long timestamp;
    public String url;
    public String method;
    public int status;
    public String error;
    public boolean isFromCache;
    public boolean isSupplement;
    public String webSocketEvent;
    public Map<String, Object> headers;
    public String body;
    public long size;
    public String noBodyReason;

    public ExchangeNetworkEvent() {
        timestamp = System.currentTimeMillis();
    }

    public ExchangeNetworkEvent(String id, String type) {
        this();
        this.id = id;
        this.type = type;
    }
}
