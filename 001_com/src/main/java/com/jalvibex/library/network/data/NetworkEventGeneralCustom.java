package com.jalvibex.library.network.data;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.JsonUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The "custom" block of a network event: headers, body or the reason it is missing, the body size
 * and an error, which is a message, a map or a WebViewErrorInfo.
 */
public class NetworkEventGeneralCustom implements JsonSerializable, Serializable {
    private static final String sLogTag = NetworkEventGeneralCustom.class.getSimpleName();

    public HashMap<String, Object> headers;
    public String body;
    public long size;
    public String no_body_reason;
    public Object error;

    public NetworkEventGeneralCustom() {
    }

    /**
     * A null map leaves headers null.
     */
    @SuppressWarnings("unchecked")
    public NetworkEventGeneralCustom(Map headers) {
        if (headers != null) {
            this.headers = new HashMap<String, Object>(headers);
        }
    }

    /**
     * Takes the body or the no-body reason, and the size: the known size, else the length of the
     * body.
     */
    public void setBodyInfo(BodyInfo bodyInfo) {
        if (bodyInfo == null) {
            return;
        }

        body = bodyInfo.Body;
        no_body_reason = bodyInfo.NoBodyReason == null ? null : bodyInfo.NoBodyReason.getValue();
        if (bodyInfo.Size >= 0) {
            size = bodyInfo.Size;
        } else if (bodyInfo.Body != null) {
            size = bodyInfo.Body.length();
        }
    }

    public void setError(Object error) {
        this.error = error;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            if (headers != null) {
                o.put("headers", JsonUtils.mapToJsonObject(headers));
            }
            o.putOpt("body", body);
            o.put("size", size);
            o.putOpt("no_body_reason", no_body_reason);
            if (error != null) {
                o.put("error", JsonUtils.toJsonValue(error));
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return o;
    }
}
