package com.jalvibex.library.network.data;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The filter's view of a recorded NetworkEvent; changes go straight into the event.
 */
public class JalvibexNetworkEventImpl implements JalvibexNetworkEvent {
    private final NetworkEvent event;

    public JalvibexNetworkEventImpl(NetworkEvent event) {
        this.event = event;
    }

    public NetworkEvent getEvent() {
        return event;
    }

    @Override
    public String getId() {
        return event.id;
    }

    @Override
    public String getType() {
        return event.type;
    }

    @Override
    public long getTimestamp() {
        return event.timestamp;
    }

    @Override
    public String getUrl() {
        return event.url;
    }

    @Override
    public void setUrl(String url) {
        event.url = url;
    }

    @Override
    public String getMethod() {
        return event.method;
    }

    @Override
    public int getStatus() {
        return event.status;
    }

    @Override
    public Map<String, Object> getHeaders() {
        return event.custom == null ? null : event.custom.headers;
    }

    @Override
    public void setHeaders(Map<String, Object> headers) {
        if (event.custom == null) {
            event.custom = new NetworkEventGeneralCustom();
        }
        event.custom.headers = headers == null ? null : new HashMap<>(headers);
    }

    @Override
    public String getBody() {
        return event.custom == null ? null : event.custom.body;
    }

    @Override
    public void setBody(String body) {
        if (event.custom == null) {
            event.custom = new NetworkEventGeneralCustom();
        }
        event.custom.body = body;
    }
}
