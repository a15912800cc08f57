package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonUtils;

import java.util.Objects;

import org.json.JSONObject;

/**
 * One value of a trace at a point in time. valueForListener, when set, is what trace listeners
 * get instead of value; it is not sent.
 */
public class TraceEvent extends Event {
    private static final String sLogTag = TraceEvent.class.getSimpleName();

    public Object value;
    public transient Object valueForListener;

    public TraceEvent() {
    }

    public TraceEvent(long timestamp) {
        super(timestamp);
    }

    public TraceEvent withValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public void fillJsonObject(JSONObject result) {
        super.fillJsonObject(result);
        try {
            result.put("value", JsonUtils.toJsonValue(value));
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        return Objects.equals(value, ((TraceEvent) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), value);
    }
}
