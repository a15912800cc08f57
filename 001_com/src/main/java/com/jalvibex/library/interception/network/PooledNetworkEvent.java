package com.jalvibex.library.interception.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.Poolable;
import com.jalvibex.library.contracts.exchange.NetworkEvent;

import java.util.ArrayDeque;
import java.util.Map;

/**
 * The network event the coordinator hands out when no capture delegate supplies one. create()
 * takes one from a small pool (or makes one); the coordinator recycles it once the delegate and the
 * hub have seen it, so nobody may keep it past addNetworkEvent.
 */
final class PooledNetworkEvent implements NetworkEvent, Poolable<ArrayDeque<PooledNetworkEvent>> {
    private static final int MAX_POOL_SIZE = 16;
    private static final ArrayDeque<PooledNetworkEvent> POOL = new ArrayDeque<>();

    private long timestamp;
    private NetworkEventStage stage;
    private String id;
    private String mechanism;
    private String method;
    private String url;
    private String body;
    private long size;
    private String errorShortMessage;
    private String errorDescription;
    private Map<String, String> headers;
    private NetworkBodyAbsenceReason bodyAbsenceReason;
    private int responseCode;
    private String statusText;
    private ArrayDeque<PooledNetworkEvent> owningPool;

    private PooledNetworkEvent() {}

    @NonNull
    static PooledNetworkEvent create(long timestamp, NetworkEventStage stage, @NonNull String id, @Nullable String mechanism, @Nullable String method) {
        PooledNetworkEvent event;
        synchronized (POOL) {
            event = POOL.poll();
        }
        if (event == null) {
            event = new PooledNetworkEvent();
        }
        event.setOwningPool(POOL);
        event.timestamp = timestamp;
        event.stage = stage;
        event.id = id;
        event.mechanism = mechanism;
        event.method = method;
        return event;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @NonNull
    @Override
    public String getId() {
        return id;
    }

    @Nullable
    @Override
    public String getMechanism() {
        return mechanism;
    }

    @Nullable
    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(@Nullable String url) {
        this.url = url;
    }

    @Nullable
    @Override
    public String getBody() {
        return body;
    }

    @Override
    public void setBody(@Nullable String body) {
        this.body = body;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void setBodyByteSize(int size) {
        this.size = size;
    }

    @Nullable
    @Override
    public String getErrorShortMessage() {
        return errorShortMessage;
    }

    @Override
    public void setErrorShortMessage(@Nullable String errorShortMessage) {
        this.errorShortMessage = errorShortMessage;
    }

    @Nullable
    @Override
    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public void setErrorDescription(@Nullable String errorDescription) {
        this.errorDescription = errorDescription;
    }

    @Nullable
    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public void setHeaders(@Nullable Map<String, String> headers) {
        this.headers = headers;
    }

    @Nullable
    @Override
    public String getMethod() {
        return method;
    }

    @Nullable
    @Override
    public NetworkBodyAbsenceReason getBodyAbsenceReason() {
        return bodyAbsenceReason;
    }

    @Override
    public void setBodyAbsenceReason(@Nullable NetworkBodyAbsenceReason reason) {
        this.bodyAbsenceReason = reason;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    @Nullable
    @Override
    public String getStatusText() {
        return statusText;
    }

    @Override
    public void setStatusText(@Nullable String statusText) {
        this.statusText = statusText;
    }

    @Nullable
    @Override
    public NetworkEventStage getEventType() {
        return stage;
    }

    @Nullable
    @Override
    public WebSocketEventType getWebSocketEventType() {
        return null;
    }

    @Override
    public void recycle() {
        ArrayDeque<PooledNetworkEvent> pool = owningPool;
        timestamp = 0;
        stage = null;
        id = null;
        mechanism = null;
        method = null;
        url = null;
        body = null;
        size = 0;
        errorShortMessage = null;
        errorDescription = null;
        headers = null;
        bodyAbsenceReason = null;
        responseCode = 0;
        statusText = null;
        owningPool = null;
        if (pool != null) {
            synchronized (pool) {
                if (pool.size() < MAX_POOL_SIZE) {
                    pool.push(this);
                }
            }
        }
    }

    @Override
    public void setOwningPool(@Nullable ArrayDeque<PooledNetworkEvent> pool) {
        this.owningPool = pool;
    }
}
