/*
 * Wraps an OkHttp WebSocket and reports its traffic to NetworkMonitor under a random session id,
 * while passing everything on to an optional application listener. Callers register listenerProxy
 * as the real socket's listener, then call setSocket with that socket, so calls made before that
 * point are answered with defaults (null, 0 or false). The proxy reports open, text message, close
 * and failure events before forwarding them. Binary messages and onClosing are forwarded without
 * being reported. On the outgoing side, only text sends that the underlying socket accepted are
 * reported.
 */
package com.jalvibex.library;

import java.util.UUID;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class LoggingWebSocket implements WebSocket {
    /**
     * Volatile because OkHttp delivers callbacks on its own threads, while setSocket and
     * setListener may run on another thread.
     */
    private volatile WebSocket socket;
    private volatile WebSocketListener listener;

    /**
     * One UUID per wrapper, which ties all reports from this connection together.
     */
    private final String sessionId;

    /**
     * Events reach the application listener only when this proxy is the listener registered with
     * the underlying socket. Setting a listener through setListener alone does not attach it to
     * the socket.
     */
    private final WebSocketListener listenerProxy = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Reported before forwarding, so the monitor sees the event even if the application
            // listener throws.
            NetworkMonitor.getInstance().getWebSocketEvents().reportOpen(sessionId, response);

            if (listener != null) {
                listener.onOpen(webSocket, response);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            NetworkMonitor.getInstance().getWebSocketEvents().reportMessage(sessionId, text);

            if (listener != null) {
                listener.onMessage(webSocket, text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (listener != null) {
                listener.onMessage(webSocket, bytes);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            if (listener != null) {
                listener.onClosing(webSocket, code, reason);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            NetworkMonitor.getInstance().getWebSocketEvents().reportClose(sessionId, code, reason);

            if (listener != null) {
                listener.onClosed(webSocket, code, reason);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            NetworkMonitor.getInstance().getWebSocketEvents().reportError(sessionId, t, response);

            if (listener != null) {
                listener.onFailure(webSocket, t, response);
            }
        }
    };

    public LoggingWebSocket() {
        sessionId = UUID.randomUUID().toString();
    }

    public WebSocketListener getListenerProxy() {
        return this.listenerProxy;
    }

    public void setSocket(WebSocket webSocket) {
        this.socket = webSocket;
    }

    public void setListener(WebSocketListener listener) {
        this.listener = listener;
    }

    @Override
    public Request request() {
        if (socket != null) {
            return socket.request();
        } else {
            return null;
        }
    }

    @Override
    public long queueSize() {
        if (socket != null) {
            return socket.queueSize();
        } else {
            return 0;
        }
    }

    /**
     * The send is reported only when the underlying socket returned true, meaning the message was
     * queued. With no socket, or when send returns false, nothing is reported and false is
     * returned.
     */
    @Override
    public boolean send(String text) {
        boolean shouldLog = false;
        if (socket != null) {
            shouldLog = socket.send(text);
        }

        if (shouldLog) {
            NetworkMonitor.getInstance().getWebSocketEvents().reportSend(sessionId, text);
        }

        return shouldLog;
    }

    @Override
    public boolean send(ByteString bytes) {
        if (socket != null) {
            return socket.send(bytes);
        } else {
            return false;
        }
    }

    @Override
    public boolean close(int code, String reason) {
        if (socket != null) {
            return socket.close(code, reason);
        } else {
            return false;
        }
    }

    @Override
    public void cancel() {
        if (socket != null) {
            socket.cancel();
        }
    }
}
