package com.jalvibex.library.serverapi.data.network;

import android.support.annotation.VisibleForTesting;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

/**
 * The JSON keys written in toJsonObject must match the ones read in fromJsonObject, or a round
 * trip loses fields.
 */
public class CellularNetworkInfo extends GeneralNetworkInfo implements JsonSerializable
{
    /**
     *  the class name for debug logging
     */
    private static final String sLogTag = CellularNetworkInfo.class.getSimpleName();

    /**
     * Status is a plain String, so nothing limits it to these values.
     */
    public static final String STATUS_NO_SIM = "no_sim";
    public static final String STATUS_NO_INTERNET = "no_internet";
    public static final String STATUS_CONNECTED = "connected";

    /**
     * Status of cellular connection.
     */
    public String Status;

    /**
     * True if currently in roaming.
     */
    public Boolean IsRoaming;

    /**
     * Mobile Country Code.
     */
    public String MobileCountryCode;

    /**
     * Mobile Network Code.
     */
    public String MobileNetworkCode;

    /**
     * The alphabetic name of current registered operator.
     */
    public String NetworkOperatorName;

    /**
     * ISO country code equivalent for the operator's mobile network.
     */
    public String NetworkCountryCode;

    /**
     * ISO country code of a SIM operator.
     */
    public String SimCountryCode;

    /**
     * Current phone type: CDMA, GSM, NONE or SIP.
     */
    public PhoneType PhoneTypeValue;

    /**
     * Default constructor
     */
    @VisibleForTesting
    public CellularNetworkInfo()
    {
    }

    /**
     * Construct new CellularNetworkInfo for a provided state.
     *
     * @param type Network type.
     * @param status Status of cellular connection.
     */
    public CellularNetworkInfo(NetworkStatus type, String status)
    {
        // The no-argument constructor leaves both Type and Status null.
        super(type);
        Status = status;
    }

    /**
     * Serializes an object to json.
     *
     * @return JSONObject a dictionary representation of the object.
     */
    @Override
    public JSONObject toJsonObject()
    {
        JSONObject json = super.toJsonObject();
        try
        {
            // putOpt skips null values, so unset fields are left out of the JSON rather than
            // written as null.
            json.putOpt("status", Status);
            json.putOpt("is_roaming", IsRoaming);
            json.putOpt("mcc", MobileCountryCode);
            json.putOpt("mnc", MobileNetworkCode);
            json.putOpt("name", NetworkOperatorName);
            json.putOpt("network_country_code", NetworkCountryCode);
            json.putOpt("sim_country_code", SimCountryCode);

            // Written as its string value, e.g. Gsm as "gsm", which PhoneType.get(String) maps
            // back.
            if (null != PhoneTypeValue)
            {
                json.put("phone_type", PhoneTypeValue.toString());
            }
        }
        catch (Exception ex)
        {
            // On failure, the object built so far is still returned.
            Logger.error(sLogTag, "Failed to convert to json.", ex);
        }
        return json;
    }

    /**
     * Helper method to parse objects from json
     *
     * @param json for parsing
     * @return deserialized instance of CellularNetworkInfo
     */
    public static CellularNetworkInfo fromJsonObject(JSONObject json)
    {
        if (null == json)
        {
            return null;
        }

        CellularNetworkInfo info = null;
        try
        {
            info = new CellularNetworkInfo();
            // Base fields go first. Errors in them are only logged inside fillFieldsFromJsonObject
            // and do not stop this parse.
            fillFieldsFromJsonObject(json, info);

            if (json.has("status"))
            {
                info.Status = json.getString("status");
            }

            if (json.has("is_roaming"))
            {
                info.IsRoaming = json.getBoolean("is_roaming");
            }

            if (json.has("mcc"))
            {
                info.MobileCountryCode = json.getString("mcc");
            }

            if (json.has("mnc"))
            {
                info.MobileNetworkCode = json.getString("mnc");
            }

            if (json.has("name"))
            {
                info.NetworkOperatorName = json.getString("name");
            }

            if (json.has("network_country_code"))
            {
                info.NetworkCountryCode = json.getString("network_country_code");
            }

            if (json.has("sim_country_code"))
            {
                info.SimCountryCode = json.getString("sim_country_code");
            }

            if (json.has("phone_type"))
            {
                // An unknown phone type string gives null here rather than an exception.
                info.PhoneTypeValue = PhoneType.get(json.getString("phone_type"));
            }
        }
        catch (Exception ex)
        {
            Logger.error(sLogTag, "Failed to parse json for: " + json.toString(), ex);
            // Any failure, such as a non-boolean "is_roaming", discards the whole object and
            // returns null instead of a partial one.
            info = null;
        }

        return info;
    }
}
