package com.jalvibex.library.serverapi.data.event;

import androidx.annotation.NonNull;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.exchange.ExchangeNetworkEvent;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;

import java.util.Objects;

import org.json.JSONObject;

/**
 * One stage of a network call (type "before", "complete", "error", "redirect" or "websocket").
 * Events of one call share the id. A supplement adds data (a body, an end time) to an event sent
 * earlier. isFiltered marks an event that already went through the app's network event filter; it
 * is not sent.
 */
public class NetworkEvent extends Event {
    private static final String sLogTag = NetworkEvent.class.getSimpleName();

    public enum WebSocketEventType {
        Create("create"),
        Open("open"),
        Send("send"),
        Message("message"),
        Close("close"),
        Error("error");

        private final String value;

        WebSocketEventType(String value) {
            this.value = value;
        }

        public static WebSocketEventType fromString(String value) {
            for (WebSocketEventType e : values()) {
                if (e.value.equals(value)) {
                    return e;
                }
            }
            return null;
        }

        @NonNull
        @Override
        public String toString() {
            return value;
        }
    }

    public String id;
    public String type;
    public String url;
    public String method;
    public int status;
    public String error;
    public NetworkEventGeneralCustom custom;
    public boolean isSupplement;
    public transient boolean isFiltered;
    public boolean is_from_cache;
    public WebSocketEventType event;
    public String no_body_reason;
    public long size;

    public NetworkEvent() {
    }

    public NetworkEvent(String id, String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Copies the fields; custom is shared, not copied.
     */
    public NetworkEvent(NetworkEvent other) {
        super(other);
        id = other.id;
        type = other.type;
        url = other.url;
        method = other.method;
        status = other.status;
        error = other.error;
        custom = other.custom;
        isSupplement = other.isSupplement;
        isFiltered = other.isFiltered;
        is_from_cache = other.is_from_cache;
        event = other.event;
        no_body_reason = other.no_body_reason;
        size = other.size;
    }

    public NetworkEvent(ExchangeNetworkEvent other) {
        super(other.timestamp);
        id = other.id;
        type = other.type;
        url = other.url;
        method = other.method;
        status = other.status;
        error = other.error;
        isSupplement = other.isSupplement;
        is_from_cache = other.isFromCache;
        event = WebSocketEventType.fromString(other.webSocketEvent);
        size = other.size;
        if (other.headers != null || other.body != null || other.noBodyReason != null) {
            custom = new NetworkEventGeneralCustom(other.headers);
            custom.body = other.body;
            custom.size = other.size;
            custom.no_body_reason = other.noBodyReason;
        }
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public void fillJsonObject(JSONObject result) {
        super.fillJsonObject(result);
        try {
            result.putOpt("id", id);
            result.putOpt("type", type);
            result.putOpt("url", url);
            result.putOpt("method", method);
            if (status != 0) {
                result.put("status", status);
            }
            result.putOpt("error", error);
            if (custom != null) {
                result.put("custom", custom.toJsonObject());
            }
            if (isSupplement) {
                result.put("is_supplement", true);
            }
            if (is_from_cache) {
                result.put("is_from_cache", true);
            }
            if (event != null) {
                result.put("event", event.toString());
            }
            result.putOpt("no_body_reason", no_body_reason);
            result.put("size", size);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        NetworkEvent that = (NetworkEvent) o;
        return status == that.status && isSupplement == that.isSupplement && is_from_cache == that.is_from_cache
                && size == that.size && Objects.equals(id, that.id) && Objects.equals(type, that.type)
                && Objects.equals(url, that.url) && Objects.equals(method, that.method)
                && Objects.equals(error, that.error) && event == that.event;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), id, type, url, method, status, error, isSupplement, is_from_cache, event, size);
    }
}
