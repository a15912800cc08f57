package com.jalvibex.library.data;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import java.util.Objects;

import org.json.JSONObject;

/**
 * What identifies the device the app runs on; a change means the app data moved to another
 * device.
 */
public class DeviceIdentity implements JsonSerializable {
    private static final String sLogTag = DeviceIdentity.class.getSimpleName();

    public String AndroidId;
    public String DeviceModel;
    public String DeviceSerial;

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            result.putOpt("AndroidId", AndroidId);
            result.putOpt("DeviceModel", DeviceModel);
            result.putOpt("DeviceSerial", DeviceSerial);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }

    /**
     * Null for null input or malformed JSON.
     */
    public static DeviceIdentity fromJsonString(String json) {
        if (json == null) {
            return null;
        }

        try {
            JSONObject value = new JSONObject(json);
            DeviceIdentity result = new DeviceIdentity();
            result.AndroidId = value.has("AndroidId") ? value.getString("AndroidId") : null;
            result.DeviceModel = value.has("DeviceModel") ? value.getString("DeviceModel") : null;
            result.DeviceSerial = value.has("DeviceSerial") ? value.getString("DeviceSerial") : null;
            return result;
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + json, e);
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceIdentity)) return false;
        DeviceIdentity that = (DeviceIdentity) o;
        return Objects.equals(AndroidId, that.AndroidId) && Objects.equals(DeviceModel, that.DeviceModel)
                && Objects.equals(DeviceSerial, that.DeviceSerial);
    }

    @Override
    public int hashCode() {
        return Objects.hash(AndroidId, DeviceModel, DeviceSerial);
    }
}
