/*
 * Stands in for an OkHttp WebSocket so that its traffic is reported under one random session id
 * per wrapper. getDelegatingListener exposes the reporting listener, and setDelegate and
 * setListener supply the real socket and the app's listener later. Until a delegate is set, calls
 * return null, zero or false and do nothing. Open, text message, close and failure callbacks are
 * reported to NetworkMonitor's WebSocket events first and then forwarded to the app's listener if
 * one is set.
 */
package com.jalvibex.library.network.websocket;

import com.jalvibex.library.NetworkMonitor;

import java.util.UUID;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketWrapper implements WebSocket {
    /**
     * Volatile so that a delegate set on one thread is seen by calls made on others; it is null
     * until setDelegate runs.
     */
    private volatile WebSocket delegate;
    private volatile WebSocketListener listener;
    private final String sessionId;

    public WebSocketWrapper() {
        // Shared by every event this wrapper reports, so open, messages, sends, close and errors
        // are grouped under one session.
        sessionId = UUID.randomUUID().toString();
    }

    public WebSocketListener getDelegatingListener() {
        return delegatingListener;
    }

    public void setDelegate(WebSocket webSocket) {
        this.delegate = webSocket;
    }

    public void setListener(WebSocketListener listener) {
        this.listener = listener;
    }

    @Override
    public Request request() {
        return delegate != null ? delegate.request() : null;
    }

    @Override
    public long queueSize() {
        return delegate != null ? delegate.queueSize() : 0;
    }

    @Override
    public boolean send(String text) {
        boolean result = false;
        if (delegate != null) {
            result = delegate.send(text);
        }
        // Only text the delegate accepted is reported as a send; a false result, or no delegate,
        // reports nothing.
        if (result) {
            NetworkMonitor.getInstance().getWebSocketEvents().reportSend(sessionId, text);
        }
        return result;
    }

    @Override
    public boolean send(ByteString bytes) {
        // Binary sends are passed through with no report.
        return delegate != null && delegate.send(bytes);
    }

    @Override
    public boolean close(int code, String reason) {
        return delegate != null && delegate.close(code, reason);
    }

    @Override
    public void cancel() {
        if (delegate != null) {
            delegate.cancel();
        }
    }

    /**
     * A field initialiser, so the listener exists from construction and can be handed out before
     * the delegate or the app listener is set.
     */
    private final WebSocketListener delegatingListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            NetworkMonitor.getInstance().getWebSocketEvents().reportOpen(sessionId, response);
            if (listener != null) listener.onOpen(webSocket, response);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            NetworkMonitor.getInstance().getWebSocketEvents().reportMessage(sessionId, text);
            if (listener != null) listener.onMessage(webSocket, text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary messages, like onClosing, are only forwarded and not reported.
            if (listener != null) listener.onMessage(webSocket, bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            if (listener != null) listener.onClosing(webSocket, code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            NetworkMonitor.getInstance().getWebSocketEvents().reportClose(sessionId, code, reason);
            if (listener != null) listener.onClosed(webSocket, code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            NetworkMonitor.getInstance().getWebSocketEvents().reportError(sessionId, t, response);
            if (listener != null) listener.onFailure(webSocket, t, response);
        }
    };
}
