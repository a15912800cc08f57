package com.jalvibex.library.serverapi.data.network;

import android.support.annotation.VisibleForTesting;

import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

/**
 * JSON support comes from GeneralNetworkInfo, which already implements JsonSerializable.
 */
public class WifiNetworkInfo extends GeneralNetworkInfo
{
    /**
     *  the class name for debug logging
     */
    private static final String sLogTag = WifiNetworkInfo.class.getSimpleName();

    public static final int MAX_RSSI = 10;

    public Integer Rssi;

    public String Ssid;

    public String Bssid;

    /**
     * Constructs new WifiNetworkInfo object for a provided type.
     *
     * @param type Network type.
     */
    public WifiNetworkInfo(NetworkStatus type)
    {
        super(type);
    }

    /**
     * Default constructor for wifi network info
     */
    @VisibleForTesting
    public WifiNetworkInfo()
    {
    }

    /**
     * Serializes an object to json.
     *
     * @return JSONObject a dictionary representation of the object.
     */
    @Override
    public JSONObject toJsonObject()
    {
        // Base keys come first, then the Wi-Fi keys. putOpt leaves out any that are null.
        JSONObject json = super.toJsonObject();
        try
        {
            json.putOpt("rssi", Rssi);
            json.putOpt("ssid", Ssid);
            json.putOpt("bssid", Bssid);
        }
        catch (Exception ex)
        {
            Logger.error(sLogTag, "Failed to convert to json.", ex);
        }
        return json;
    }

    /**
     * Helper method to parse objects from json
     *
     * @param json for parsing
     * @return deserialized instance of WifiNetworkInfo
     */
    public static WifiNetworkInfo fromJsonObject(JSONObject json)
    {
        if (null == json)
        {
            return null;
        }

        WifiNetworkInfo info = null;
        try
        {
            info = new WifiNetworkInfo();
            // Errors in the base fields are only logged inside fillFieldsFromJsonObject. Errors in
            // the Wi-Fi fields discard the whole result.
            fillFieldsFromJsonObject(json, info);

            if (json.has("rssi"))
            {
                info.Rssi = json.getInt("rssi");
            }

            if (json.has("ssid"))
            {
                info.Ssid = json.getString("ssid");
            }

            if (json.has("bssid"))
            {
                info.Bssid = json.getString("bssid");
            }
        }
        catch (Exception ex)
        {
            Logger.error(sLogTag, "Failed to parse json for: " + json.toString(), ex);
            // Any failure below, such as a non-numeric "rssi", returns null rather than a partly
            // filled object.
            info = null;
        }

        return info;
    }
}
