/*
 * Turns WebSocket lifecycle notifications into NetworkEvent records dispatched through the
 * NetworkMonitor singleton, from two sources: staged web view events, routed by reportEvent to one
 * build method per stage, and OkHttp-style callbacks via the report methods. Each record carries
 * the caller's eventId and the WebSocket type, and every build or dispatch failure,
 * OutOfMemoryError included, is logged and dropped rather than thrown. The url seen on open is
 * stored and stamped on later messages and sends. Sends reported before reportOpen are queued
 * under a lock on pendingEvents and flushed right after the open event.
 */
package com.jalvibex.library;

import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketEventReporter
{
    private static final String TAG = "q3";
    /**
     * Written by both open paths and read without locking by reportMessage, reportSend and the
     * queue flush; null until an open has been seen.
     */
    private volatile String url;

    /**
     * Send events held back until reportOpen; the list also serves as the lock guarding connected.
     */
    private final List pendingEvents = new ArrayList();

    /**
     * Read and written only inside synchronized (pendingEvents), so it needs no volatile.
     */
    private boolean connected;

    private void buildCreateEvent(final String eventId, final WebViewNetworkEvent networkEvent)
    {
        try
        {
            NetworkEvent createEvent = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            createEvent.event = NetworkEvent.WebSocketEventType.Create;
            // Create events carry headers and body but no url.
            createEvent.custom = new NetworkEventGeneralCustom(networkEvent.headers);
            if (networkEvent.body != null) {
                // Size is the body's length in chars, 0 when null or empty; a body of "hello"
                // gives 5.
                long size = StringUtils.isNullOrEmpty(networkEvent.body.body) ? 0 : networkEvent.body.body.length();
                createEvent.setSize(size);
                createEvent.custom.body = networkEvent.body.body;
            }
            NetworkMonitor.getInstance().dispatchEvent(createEvent);
        }
        catch (Exception | OutOfMemoryError ex)
        {
            JalvibexLog.logError(TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    private void buildOpenEvent(final String eventId, final WebViewNetworkEvent networkEvent)
    {
        try
        {
            NetworkEvent openEvent = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            openEvent.event = NetworkEvent.WebSocketEventType.Open;
            openEvent.url = networkEvent.url;
            // Stored so reportMessage, reportSend and queued sends reuse this url.
            url = openEvent.url;
            if (networkEvent.attributes != null) {
                Object status = networkEvent.attributes.get("status");
                // Only an Integer status is copied; a missing key, a Long or a String leaves
                // status unset.
                if (status instanceof Integer) {
                    openEvent.status = (int)status;
                }
            }
            // Unlike create and error, the open event records body info and the no-body reason
            // through buildNetworkCustom.
            openEvent.custom = buildNetworkCustom(networkEvent, true);
            NetworkMonitor.getInstance().dispatchEvent(openEvent);
        }
        catch (Exception | OutOfMemoryError ex)
        {
            JalvibexLog.logError(TAG, "Failed to generate WebSocket event.", ex);
        }

    }

    private void buildSendEvent(final String eventId, final WebViewNetworkEvent networkEvent)
    {
        try
        {
            NetworkEvent sendEvent = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            sendEvent.event = NetworkEvent.WebSocketEventType.Send;
            sendEvent.url = networkEvent.url;
            // Without a body, custom stays unset on send and message events.
            if (networkEvent.body != null) {
                sendEvent.custom = new NetworkEventGeneralCustom();
                sendEvent.custom.body = networkEvent.body.body;
            }
            NetworkMonitor.getInstance().dispatchEvent(sendEvent);
        }
        catch (Exception | OutOfMemoryError ex)
        {
            JalvibexLog.logError(TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    private void buildMessageEvent(final String eventId, final WebViewNetworkEvent networkEvent)
    {
        try
        {
            NetworkEvent receiveEvent = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            receiveEvent.event = NetworkEvent.WebSocketEventType.Message;
            receiveEvent.url = networkEvent.url;
            if (networkEvent.body != null) {
                receiveEvent.custom = new NetworkEventGeneralCustom();
                receiveEvent.custom.body = networkEvent.body.body;
            }
            NetworkMonitor.getInstance().dispatchEvent(receiveEvent);
        }
        catch (Exception | OutOfMemoryError ex)
        {
            JalvibexLog.logError(TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    private void buildErrorEvent(final String eventId, final WebViewNetworkEvent networkEvent)
    {
        try
        {
            NetworkEvent errorEvent = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            errorEvent.event = NetworkEvent.WebSocketEventType.Error;
            errorEvent.url = networkEvent.url;
            errorEvent.custom = new NetworkEventGeneralCustom(networkEvent.headers);
            if (networkEvent.attributes != null) {
                Object status = networkEvent.attributes.get("status");
                if (status instanceof Integer) {
                    errorEvent.status = (int)status;
                }
                // statusText becomes the event's error text only when it is a String.
                Object statusText = networkEvent.attributes.get("statusText");
                if (statusText instanceof String) {
                    errorEvent.error = (String)statusText;
                }
            }

            if (networkEvent.body != null) {
                long size = StringUtils.isNullOrEmpty(networkEvent.body.body) ? 0 : networkEvent.body.body.length();
                errorEvent.setSize(size);
                errorEvent.custom.body = networkEvent.body.body;
            }
            NetworkMonitor.getInstance().dispatchEvent(errorEvent);
        }
        catch (Exception | OutOfMemoryError ex)
        {
            JalvibexLog.logError(TAG, "Failed to generate WebSocket event.", ex);
        }

    }

    private void buildCloseEvent(final String eventId, final WebViewNetworkEvent networkEvent)
    {
        try
        {
            NetworkEvent closeEvent = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            closeEvent.event = NetworkEvent.WebSocketEventType.Close;
            // Like create, the close event is dispatched without a url.
            closeEvent.custom = new NetworkEventGeneralCustom(networkEvent.headers);
            if (networkEvent.body != null) {
                long size = StringUtils.isNullOrEmpty(networkEvent.body.body) ? 0 : networkEvent.body.body.length();
                closeEvent.setSize(size);
                closeEvent.custom.body = networkEvent.body.body;
            }
            NetworkMonitor.getInstance().dispatchEvent(closeEvent);
        }
        catch (Exception | OutOfMemoryError ex)
        {
            JalvibexLog.logError(TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    private static NetworkEventGeneralCustom buildResponseCustom(final Response response, boolean readBody) {
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(NetworkEventReporter.headersToMap(response.headers()));

        // The response body is read only on request; reportOpen passes false and reportError true.
        if (readBody) {
            custom.setBodyInfo(NetworkEventReporter.readResponseBody(response));
        }

        return custom;
    }

    private static NetworkEventGeneralCustom buildNetworkCustom(final WebViewNetworkEvent networkEvent, boolean includeBody) {

        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(networkEvent.headers);

        // Both the flag and a body are required; otherwise only headers are recorded.
        if (includeBody && networkEvent.body != null) {
            custom.setBodyInfo(BodyInfo.fromBody(networkEvent.body.body));
            custom.no_body_reason = networkEvent.body.noBodyReason;
        }

        return custom;
    }

    public void reportEvent(final String eventId, final WebViewNetworkEvent networkEvent) {

        // Stages match exactly and unknown ones are ignored; a null stage makes the String switch
        // throw NullPointerException, which is not caught here.
        switch (networkEvent.stage) {
            case "create":
                buildCreateEvent(eventId, networkEvent);
                break;
            case "open":
                buildOpenEvent(eventId, networkEvent);
                break;
            // send and message_out are handled alike, as are message and message_in.
            case "send":
            case "message_out":
                buildSendEvent(eventId, networkEvent);
                break;
            case "message":
            case "message_in":
                buildMessageEvent(eventId, networkEvent);
                break;
            case "close":
                buildCloseEvent(eventId, networkEvent);
                break;
            case "error":
                buildErrorEvent(eventId, networkEvent);
                break;
        }
    }

    public void reportOpen(final String eventId, final Response response)
    {
        List pending = null;

        try
        {
            NetworkEvent event = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            event.event = NetworkEvent.WebSocketEventType.Open;
            event.url = NetworkEventReporter.getDecodedUrl(response.request());
            url = event.url;
            event.status = response.code();

            event.custom = buildResponseCustom(response, false);
            // The open event is dispatched before the queue is drained, so queued sends always
            // follow it.
            NetworkMonitor.getInstance().dispatchEvent(event);

            // Snapshot, clear and connected = true happen under one lock, so a concurrent
            // reportSend either lands in this snapshot or sees connected and dispatches directly.
            synchronized (pendingEvents)
            {
                if (pendingEvents.size() > 0)
                {
                    pending = new ArrayList(pendingEvents);
                    pendingEvents.clear();
                }

                connected = true;
            }
        }
        catch (Exception | OutOfMemoryError ex)
        {
            JalvibexLog.logError(TAG, "Failed to generate WebSocket event.", ex);
            // On failure connected stays false and the queue is kept, so sends keep queuing until
            // a later reportOpen succeeds.
            return;
        }


        try
        {
            if (pending == null)
            {
                return;
            }

            // Send messages queued before the connection was open
            NetworkEvent networkEvent;
            // Dispatched outside the lock; each queued event gets the url just learned, replacing
            // whatever url it held when queued.
            for (Object event: pending)
            {
                networkEvent = (NetworkEvent)event;
                networkEvent.url = url;
                NetworkMonitor.getInstance().dispatchEvent(networkEvent);
            }
        }
        catch (Exception | OutOfMemoryError ex)
        {
            JalvibexLog.logError(TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    public void reportMessage(final String eventId, final String text)
    {
        try
        {
            // Incoming messages use the last stored url, which is null if no open has been
            // reported.
            NetworkEvent message = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            message.event = NetworkEvent.WebSocketEventType.Message;
            message.url = url;
            message.custom = new NetworkEventGeneralCustom();
            message.custom.body = text;

            NetworkMonitor.getInstance().dispatchEvent(message);
        }
        catch (Exception | OutOfMemoryError ex)
        {
            JalvibexLog.logError(TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    public void reportSend(final String eventId, final String text)
    {
        NetworkEvent message = null;
        // Cleared when the event is queued or could not be built, so the second block dispatches
        // only a fully built event while connected.
        boolean sendEvent = true;
        try
        {
            message = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            message.event = NetworkEvent.WebSocketEventType.Send;
            message.url = url;
            message.custom = new NetworkEventGeneralCustom();
            message.custom.body = text;

            // Queue until the connection is open
            synchronized (pendingEvents)
            {
                if (!connected)
                {
                    pendingEvents.add(message);
                    sendEvent = false;
                }
            }
        }
        catch (Exception | OutOfMemoryError ex)
        {
            JalvibexLog.logError(TAG, "Failed to generate WebSocket event.", ex);
            sendEvent = false;
        }

        try
        {
            if (sendEvent)
            {
                // Dispatching outside the lock keeps NetworkMonitor work from blocking reportOpen.
                NetworkMonitor.getInstance().dispatchEvent(message);
            }
        }
        catch (Exception | OutOfMemoryError ex)
        {
            JalvibexLog.logError(TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    public void reportError(final String eventId, final Throwable error, final Response response)
    {
        try
        {
            NetworkEvent event = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            event.event = NetworkEvent.WebSocketEventType.Error;
            // Without a response the event has no status, url or headers, only the stack trace.
            if (response != null) {
                event.status = response.code();
                event.url = NetworkEventReporter.getDecodedUrl(response.request());
                event.error = response.message();
                event.custom = buildResponseCustom(response, true);
            } else {
                event.custom = new NetworkEventGeneralCustom();
            }

            // The error's stack trace text goes into the custom error field.
            event.custom.setError(StreamUtils.stackTraceToString(error));
            NetworkMonitor.getInstance().dispatchEvent(event);

        }
        catch (Exception | OutOfMemoryError ex)
        {
            JalvibexLog.logError(TAG, "Failed to generate WebSocket event.", ex);
        }

    }

    public void reportClose(final String eventId, int code, final String reason)
    {
        try
        {
            NetworkEvent event = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            event.event = NetworkEvent.WebSocketEventType.Close;
            event.custom = new NetworkEventGeneralCustom();
            try {
                // Close details go into the body as JSON: code 1000 with reason "bye" gives
                // {"code":1000,"reason":"bye"}, and putOpt drops a null reason, leaving
                // {"code":1000}.
                JSONObject json = new JSONObject();
                json.put("code", code);
                json.putOpt("reason", reason);

                event.custom.body = json.toString();
            } catch (JSONException jex) {
                // A JSON failure is logged but the close event is still dispatched, just without a
                // body.
                JalvibexLog.logError(TAG, "Failed to convert WebSocket info to json.", jex);
            }
            NetworkMonitor.getInstance().dispatchEvent(event);

        }
        catch (Exception | OutOfMemoryError ex)
        {
            JalvibexLog.logError(TAG, "Failed to generate WebSocket event.", ex);
        }
    }
}
