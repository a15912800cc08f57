/*
 * Adds the Wi-Fi signal and network identity fields to the shared network fields and converts them
 * to and from JSON, following the same pattern as CellularNetworkInfo.
 * GeneralNetworkInfo.fromJsonObject routes objects whose type is wifi here.
 */
package com.jalvibex.library.serverapi.data.network;

import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.JalvibexLog;

import org.json.JSONObject;

public class WifiNetworkInfo extends GeneralNetworkInfo {
    private static final String sLogTag = "WifiNetworkInfo";

    public static final int MAX_RSSI = 10;

    public Integer Rssi;
    public String Ssid;
    public String Bssid;

    public WifiNetworkInfo(NetworkStatus networkStatus) {
        super(networkStatus);
    }

    @VisibleForTesting
    public WifiNetworkInfo() {
    }

    /**
     * Shared keys are filled first. An rssi, ssid or bssid value of the wrong kind makes the whole
     * result null, while failures in the shared keys are only logged.
     */
    public static WifiNetworkInfo fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            WifiNetworkInfo result = new WifiNetworkInfo();

            GeneralNetworkInfo.fillFieldsFromJsonObject(json, result);

            if (json.has("rssi")) {
                // Stored as given; nothing in this class bounds it by MAX_RSSI.
                result.Rssi = json.getInt("rssi");
            }

            if (json.has("ssid")) {
                result.Ssid = json.getString("ssid");
            }

            if (json.has("bssid")) {
                result.Bssid = json.getString("bssid");
            }
            return result;
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
            return null;
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = super.toJsonObject();
        try {
            // putOpt omits null fields, so on the next parse they come back as absent keys and
            // stay null.
            result.putOpt("rssi", Rssi);
            result.putOpt("ssid", Ssid);
            result.putOpt("bssid", Bssid);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }
}
