package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.JalvibexLog;

import java.util.Objects;

import org.json.JSONObject;

/**
 * A log line of the SDK itself, tied to the bundle (recording) it happened in and to its scope.
 */
public class InternalLogEvent extends LogEvent {
    private static final String sLogTag = InternalLogEvent.class.getSimpleName();

    public String bundle_id;
    public Scope scope;

    public InternalLogEvent() {
    }

    public InternalLogEvent(long timestamp) {
        super(timestamp);
    }

    public InternalLogEvent(InternalLogEvent other) {
        super(other);
        bundle_id = other.bundle_id;
        scope = other.scope;
    }

    public InternalLogEvent withBundleId(String bundleId) {
        this.bundle_id = bundleId;
        return this;
    }

    public InternalLogEvent withScope(Scope scope) {
        this.scope = scope;
        return this;
    }

    @Override
    public void fillJsonObject(JSONObject result) {
        super.fillJsonObject(result);
        try {
            result.putOpt("bundle_id", bundle_id);
            if (scope != null) {
                result.put("scope", scope.toString());
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        InternalLogEvent that = (InternalLogEvent) o;
        return Objects.equals(bundle_id, that.bundle_id) && scope == that.scope;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), bundle_id, scope);
    }
}
