/*
 * Holds the network fields common to every connection type and is the entry point for parsing a
 * network JSON object. fromJsonObject reads the type string and hands mobile types to
 * CellularNetworkInfo and wifi to WifiNetworkInfo. Both subclasses call fillFieldsFromJsonObject
 * for the shared keys and extend toJsonObject, so the key names here are shared by all three
 * classes.
 */
package com.jalvibex.library.serverapi.data.network;

import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import java.io.Serializable;

import org.json.JSONObject;

public class GeneralNetworkInfo implements JsonSerializable, Serializable {
    private static final String sLogTag = "GeneralNetworkInfo";

    public NetworkStatus Type;
    public String DetailedState;
    public String Subtype;
    public Integer LinkUpstreamBandwidthKbps;
    public Integer LinkDownstreamBandwidthKbps;

    public GeneralNetworkInfo(NetworkStatus networkStatus) {
        Type = networkStatus;
    }

    @VisibleForTesting
    public GeneralNetworkInfo() {
    }

    /**
     * Sets only the keys that are present and leaves other fields untouched; a null json does
     * nothing. A value of the wrong kind throws and is logged, which skips the keys after it while
     * fields already set keep their values.
     */
    public static void fillFieldsFromJsonObject(JSONObject json, GeneralNetworkInfo result) {
        if (json == null) {
            return;
        }

        try {
            if (json.has("type")) {
                // A type string that no NetworkStatus has sets Type to null.
                result.Type = NetworkStatus.get(json.getString("type"));
            }

            if (json.has("subtype")) {
                result.Subtype = json.getString("subtype");
            }

            if (json.has("detailed_state")) {
                result.DetailedState = json.getString("detailed_state");
            }

            if (json.has("link_upstream_bandwidth")) {
                result.LinkUpstreamBandwidthKbps = json.getInt("link_upstream_bandwidth");
            }

            if (json.has("link_downstream_bandwidth")) {
                result.LinkDownstreamBandwidthKbps = json.getInt("link_downstream_bandwidth");
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
        }
    }

    /**
     * {"type":"mobile_dun"} returns a CellularNetworkInfo and {"type":"wifi"} a WifiNetworkInfo.
     * {"type":"ethernet"}, an unknown type or a missing type falls through to a plain
     * GeneralNetworkInfo. A subclass parser that fails returns null from here; it is not replaced
     * by the plain object.
     */
    public static GeneralNetworkInfo fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            if (json.has("type")) {
                NetworkStatus type = NetworkStatus.get(json.getString("type"));
                if (type != null) {
                    if (type.isMobile()) {
                        return CellularNetworkInfo.fromJsonObject(json);
                    }
                    if (type == NetworkStatus.Wifi) {
                        return WifiNetworkInfo.fromJsonObject(json);
                    }
                }
            }
        } catch (Exception e) {
            // An exception while reading the type is logged, and parsing goes on with the plain
            // object below.
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
        }

        GeneralNetworkInfo result = new GeneralNetworkInfo();
        fillFieldsFromJsonObject(json, result);
        return result;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            final NetworkStatus v = Type;
            if (v != null) {
                // Written as the lowercase string that NetworkStatus.get(String) reads back;
                // putOpt below omits null fields.
                result.put("type", v.toString());
            }
            result.putOpt("subtype", Subtype);
            result.putOpt("detailed_state", DetailedState);
            result.putOpt("link_upstream_bandwidth", LinkUpstreamBandwidthKbps);
            result.putOpt("link_downstream_bandwidth", LinkDownstreamBandwidthKbps);
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }
}
