/*
 * Holds the cellular fields of a network snapshot on top of the shared fields from
 * GeneralNetworkInfo and converts them to and from JSON. fromJsonObject first lets
 * GeneralNetworkInfo.fillFieldsFromJsonObject fill the shared keys and then reads the cellular
 * keys. toJsonObject extends the parent's object with the same key names, so its output parses
 * back to the same field values. GeneralNetworkInfo.fromJsonObject routes an object here when its
 * type string maps to a mobile NetworkStatus.
 */
package com.jalvibex.library.serverapi.data.network;

import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;

import org.json.JSONObject;

public class CellularNetworkInfo extends GeneralNetworkInfo implements JsonSerializable {
    public static final String STATUS_NO_SIM        = "no_sim";
    public static final String STATUS_NO_INTERNET   = "no_internet";
    public static final String STATUS_CONNECTED     = "connected";

    private static final String sLogTag = "CellularNetworkInfo";

    public String Status;
    public Boolean IsRoaming;
    public String MobileCountryCode;
    public String MobileNetworkCode;
    public String NetworkOperatorName;
    public String NetworkCountryCode;
    public String SimCountryCode;
    public PhoneType PhoneTypeInfo;

    /**
     * Leaves every field null, including Type; fromJsonObject starts from this and fills fields
     * afterwards.
     */
    @VisibleForTesting
    public CellularNetworkInfo() {
    }

    public CellularNetworkInfo(NetworkStatus networkStatus, String status) {
        super(networkStatus);
        Status = status;
    }

    /**
     * Each key is optional, and an absent key leaves its field null. A cellular key whose value
     * can't be read as the requested kind throws inside the try, so the whole result becomes null
     * rather than a partial object. Failures in the shared keys are caught inside
     * fillFieldsFromJsonObject and do not stop this method.
     */
    public static CellularNetworkInfo fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            CellularNetworkInfo result = new CellularNetworkInfo();

            GeneralNetworkInfo.fillFieldsFromJsonObject(json, result);

            if (json.has("status")) {
                result.Status = json.getString("status");
            }

            if (json.has("is_roaming")) {
                result.IsRoaming = json.getBoolean("is_roaming");
            }

            if (json.has("mcc")) {
                result.MobileCountryCode = json.getString("mcc");
            }

            if (json.has("mnc")) {
                result.MobileNetworkCode = json.getString("mnc");
            }

            if (json.has("name")) {
                result.NetworkOperatorName = json.getString("name");
            }

            if (json.has("network_country_code")) {
                result.NetworkCountryCode = json.getString("network_country_code");
            }

            if (json.has("sim_country_code")) {
                result.SimCountryCode = json.getString("sim_country_code");
            }

            if (json.has("phone_type")) {
                // A phone_type string that no PhoneType has maps to null; "lte", for example,
                // yields a null PhoneTypeInfo.
                result.PhoneTypeInfo = PhoneType.get(json.getString("phone_type"));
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
            // putOpt skips null values, so unset fields are left out rather than written, which
            // matches the has() checks in fromJsonObject.
            result.putOpt("status", Status);
            result.putOpt("is_roaming", IsRoaming);
            result.putOpt("mcc", MobileCountryCode);
            result.putOpt("mnc", MobileNetworkCode);
            result.putOpt("name", NetworkOperatorName);
            result.putOpt("network_country_code", NetworkCountryCode);
            result.putOpt("sim_country_code", SimCountryCode);

            final PhoneType v = PhoneTypeInfo;
            if (v != null) {
                // Written as the lowercase string value, e.g. Gsm becomes "gsm", which
                // PhoneType.get(String) reads back.
                result.put("phone_type", v.toString());
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }
}
