package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonUtils;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A named event with optional parameters, from the app (Jalvibex.event) or from the system.
 */
public class GeneralEvent extends Event {
    private static final String sLogTag = GeneralEvent.class.getSimpleName();

    public String name;
    public HashMap<String, Object> params;

    public GeneralEvent() {
    }

    public GeneralEvent(long timestamp) {
        super(timestamp);
    }

    public GeneralEvent withName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Keeps the caller's map itself, not a copy.
     */
    public GeneralEvent withParams(HashMap<String, Object> params) {
        this.params = params;
        return this;
    }

    @Override
    public void fillJsonObject(JSONObject result) {
        super.fillJsonObject(result);
        try {
            result.putOpt("name", name);
            if (params != null) {
                result.put("params", JsonUtils.mapToJsonObject(params));
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        GeneralEvent that = (GeneralEvent) o;
        return Objects.equals(name, that.name) && Objects.equals(params, that.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, params);
    }
}
