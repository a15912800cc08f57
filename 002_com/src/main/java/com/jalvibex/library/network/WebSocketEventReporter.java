/*
 * Turns WebSocket lifecycle callbacks into NetworkEvents and hands each one to NetworkLogger; each
 * handler catches any Exception or OutOfMemoryError and logs it instead of throwing. Text sends
 * made before the socket opens are queued. onOpen reports the open event, gives the queued sends
 * the URL it learned, and reports them in order. The pendingEvents monitor guards both the queue
 * and the opened flag, so a send that races with onOpen is either queued before the flush or
 * reported directly.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketEventReporter {
    private static final String TAG = WebSocketEventReporter.class.getSimpleName();

    /**
     * Holds sends made before onOpen; its monitor also guards opened.
     */
    private final List<NetworkEvent> pendingEvents = new ArrayList<>();
    private boolean opened;
    /**
     * Set by onOpen from the response's request and read by later message and send events; it is
     * volatile so other threads see the new value without taking the lock.
     */
    private volatile String url;

    public void onOpen(String sessionId, Response response) {
        try {
            NetworkEvent event = new NetworkEvent(sessionId, NetworkEventType.WebSocket.toString());
            event.event = NetworkEvent.WebSocketEventType.Open;
            event.url = url = NetworkUtils.getUrl(response.request());
            event.status = response.code();
            // Headers only; the open event carries no body.
            event.custom = createCustom(response, false);

            NetworkLogger.getInstance().reportEvent(event);

            // The queue is copied and cleared under the lock but reported outside it, so
            // reportEvent is not called while the monitor is held.
            List<NetworkEvent> pending = null;
            synchronized (pendingEvents) {
                if (pendingEvents.size() > 0) {
                    pending = new ArrayList<>(pendingEvents);
                    pendingEvents.clear();
                }
                this.opened = true;
            }

            if (pending != null) for (NetworkEvent pendingEvent : pending) {
                // Queued sends may have been built before any URL was known, so they take the one
                // learned here.
                pendingEvent.url = this.url;
                NetworkLogger.getInstance().reportEvent(pendingEvent);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "Failed to generate WebSocket event.", e);
        }
    }

    public void onMessage(String sessionId, String message) {
        try {
            NetworkEvent event = new NetworkEvent(sessionId, NetworkEventType.WebSocket.toString());
            event.event = NetworkEvent.WebSocketEventType.Message;
            // Received messages are reported at once, never queued, and carry a null url if onOpen
            // has not run yet.
            event.url = this.url;
            event.custom = new NetworkEventGeneralCustom();
            event.custom.body = message;

            NetworkLogger.getInstance().reportEvent(event);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "Failed to generate WebSocket event.", e);
        }
    }

    public void onSend(String sessionId, String message) {
        try {
            NetworkEvent event = new NetworkEvent(sessionId, NetworkEventType.WebSocket.toString());
            event.event = NetworkEvent.WebSocketEventType.Send;
            event.url = this.url;
            event.custom = new NetworkEventGeneralCustom();
            event.custom.body = message;

            // Whether to queue is decided under the lock; the report itself happens after the lock
            // is released.
            boolean reportImmediately = false;
            synchronized (pendingEvents) {
                if (opened) {
                    reportImmediately = true;
                } else {
                    pendingEvents.add(event);
                }
            }

            if (reportImmediately) {
                NetworkLogger.getInstance().reportEvent(event);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "Failed to generate WebSocket event.", e);
        }
    }

    public void onFailure(String sessionId, Throwable errorInfo, Response response) {
        try {
            NetworkEvent event = new NetworkEvent(sessionId, NetworkEventType.WebSocket.toString());
            event.event = NetworkEvent.WebSocketEventType.Error;

            // Without a response the event has no status, url or headers, only the throwable's
            // text as its error.
            if (response != null) {
                event.status = response.code();
                event.url = NetworkUtils.getUrl(response.request());
                event.error = response.message();
                // Failures include the response body info, unlike the open event.
                event.custom = createCustom(response, true);
            } else {
                event.custom = new NetworkEventGeneralCustom();
            }
            event.custom.setError(IoUtils.fromExceptionToString(errorInfo));

            NetworkLogger.getInstance().reportEvent(event);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "Failed to generate WebSocket event.", e);
        }
    }

    public void onClose(String sessionId, int code, String errorInfo) {
        try {
            // The close event carries no url or status, only the code and reason as its body.
            NetworkEvent event = new NetworkEvent(sessionId, NetworkEventType.WebSocket.toString());
            event.event = NetworkEvent.WebSocketEventType.Close;
            event.custom = new NetworkEventGeneralCustom();
            try {
                JSONObject error = new JSONObject();
                error.put("code", code);
                // putOpt skips a null reason, so code 1000 with a null reason gives {"code":1000},
                // and with reason "bye" gives {"code":1000,"reason":"bye"}.
                error.putOpt("reason", errorInfo);
                event.custom.body = error.toString();
            } catch (JSONException e) {
                Logger.error(TAG, "Failed to convert WebSocket info to json.", e);
            }

            NetworkLogger.getInstance().reportEvent(event);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "Failed to generate WebSocket event.", e);
        }
    }

    /**
     * Only the failure path passes includeBody as true, which reads the body info through
     * NetworkUtils.
     */
    private static NetworkEventGeneralCustom createCustom(Response response, boolean includeBody) {
        Map<String, String> headers = NetworkUtils.getHeaders(response.headers());
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(headers);
        if (includeBody) {
            custom.setBodyInfo(NetworkUtils.getBodyInfo(response));
        }
        return custom;
    }
}
