package com.jalvibex.library.serverapi.data.network;

import android.support.annotation.VisibleForTesting;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base network description. Subclasses add their own keys on top of the JSON built here.
 */
public class GeneralNetworkInfo implements JsonSerializable, Serializable
{
    /**
     *  the class name for debug logging
     */
    private static final String sLogTag = GeneralNetworkInfo.class.getSimpleName();

    public NetworkStatus Type;

    /**
     * The network sub type.
     */
    public String Subtype;

    /**
     * Tells details of the current connectivity state.
     */
    public String DetailedState;

    /**
     * The Link's capacity in kilobits/sec in the upstream direction.
     */
    public Integer LinkUpstreamBandwidthKbps;

    /**
     * The Link's capacity in kilobits/sec in the downstream direction.
     */
    public Integer LinkDownstreamBandwidthKbps;


    /**
     * Constructs new GeneralNetworkInfo object for a provided type
     *
     * @param type Network type.
     */
    public GeneralNetworkInfo(NetworkStatus type)
    {
        Type = type;
    }

    /**
     * Default constructor for general network info
     */
    @VisibleForTesting
    public GeneralNetworkInfo()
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
        JSONObject json = new JSONObject();
        try
        {
            // Type is written by its string value, e.g. Wifi as "wifi".
            if (null != Type)
            {
                json.put("type", Type.toString());
            }

            json.putOpt("subtype", Subtype);
            json.putOpt("detailed_state", DetailedState);
            // The keys drop the "Kbps" of the field names, but the values are still kilobits per
            // second.
            json.putOpt("link_upstream_bandwidth", LinkUpstreamBandwidthKbps);
            json.putOpt("link_downstream_bandwidth", LinkDownstreamBandwidthKbps);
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
     * @return deserialized instance of GeneralNetworkInfo
     */
    public static GeneralNetworkInfo fromJsonObject(JSONObject json)
    {
        // Dispatches on "type". Mobile and MobileDun go to CellularNetworkInfo and Wifi goes to
        // WifiNetworkInfo. Missing, unknown or other types give a plain GeneralNetworkInfo.
        if (null == json)
        {
            return null;
        }

        try
        {
            if (json.has("type"))
            {
                NetworkStatus networkStatus = NetworkStatus.get(json.getString("type"));

                if (null != networkStatus)
                {
                    if (networkStatus.isMobile())
                    {
                        // A null from the subclass parser on bad input is returned as is, with no
                        // fallback to the generic parse.
                        return CellularNetworkInfo.fromJsonObject(json);
                    }

                    if (networkStatus == NetworkStatus.Wifi)
                    {
                        return WifiNetworkInfo.fromJsonObject(json);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // After an exception, parsing falls through to the generic object below.
            Logger.error(sLogTag, "Failed to parse json for: " + json.toString(), ex);
        }

        GeneralNetworkInfo info = new GeneralNetworkInfo();
        fillFieldsFromJsonObject(json, info);

        return info;
    }

    /**
     * Sets only the keys that are present, so existing values in result are kept. A null json
     * leaves result untouched. An exception stops at the failing key, keeps the fields already
     * set, and is only logged.
     */
    public static void fillFieldsFromJsonObject(JSONObject json, GeneralNetworkInfo result)
    {
        if (null == json)
        {
            return;
        }

        try
        {
            if (json.has("type"))
            {
                // An unknown type string sets Type to null.
                result.Type = NetworkStatus.get(json.getString("type"));
            }

            if (json.has("subtype"))
            {
                result.Subtype = json.getString("subtype");
            }

            if (json.has("detailed_state"))
            {
                result.DetailedState = json.getString("detailed_state");
            }

            if (json.has("link_upstream_bandwidth"))
            {
                result.LinkUpstreamBandwidthKbps = json.getInt("link_upstream_bandwidth");
            }

            if (json.has("link_downstream_bandwidth"))
            {
                result.LinkDownstreamBandwidthKbps = json.getInt("link_downstream_bandwidth");
            }
        }
        catch (Exception ex)
        {
            Logger.error(sLogTag, "Failed to parse json for: " + json.toString(), ex);
        }
    }
}
