package com.jalvibex.library.serverapi.data.network;

import android.annotation.SuppressLint;

import com.jalvibex.library.util.ObjectUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An enumeration of network connectivity status
 */
@SuppressLint("InlinedApi")
public enum NetworkStatus
{
    /**
     * Network type - Wi-Fi.
     */
    Wifi("wifi", 1),

    /**
     * Mobile Data network.
     */
    Mobile("mobile", 0),

    /**
     * Mobile Data network with DUN.
     */
    MobileDun("mobile_dun", 4),

    /**
     * Bluetooth network.
     */
    BlueTooth("bluetooth", 7),

    /**
     * Ethernet network.
     */
    Ethernet("ethernet", 9),

    /**
     * VPN network.
     */
    Vpn("vpn", 17),

    /**
     * Network type - WiMax.
     */
    Wimax("wimax", 6),

    /**
     * Network is not reachable
     */
    NotReachable("not_reachable", -1);

    /**
     * Cached list of values
     */
    private static final List<NetworkStatus> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

    /**
     * Get a network status by its string value
     *
     * @param strValue the string value to query the network status
     * @return the instance of NetworkStatus enumeration
     */
    public static NetworkStatus get(String strValue)
    {
        // Matches the string value, not the constant name: "mobile_dun" finds MobileDun, but
        // "MobileDun" gives null. Callers must handle null when nothing matches.
        for (NetworkStatus value : VALUES)
        {
            if (ObjectUtils.equals(value.toString(), strValue))
            {
                return value;
            }
        }

        return null;
    }

    /**
     * Get a network status by its integer value
     *
     * @param intValue the integer value to query the network status
     * @return the instance of NetworkStatus enumeration
     */
    public static NetworkStatus get(int intValue)
    {
        // Matches on the stored int, not the ordinal, e.g. Wifi is ordinal 0 but value 1. The
        // first match wins, so int values must stay unique.
        for (int i = 0; i < values().length; i++)
        {
            if (VALUES.get(i).getIntValue() == intValue)
            {
                return VALUES.get(i);
            }
        }

        return null;
    }

    /**
     * Internal storage for string value
     */
    private final String mStringValue;

    /**
     * Internal storage for integer value
     */
    private final int mIntValue;

    /**
     * Constructs new network status item
     *
     * @param value as string
     * @param intValue numerical
     */
    NetworkStatus(String value, int intValue)
    {
        mStringValue = value;
        mIntValue = intValue;
    }

    /**
     * Current network intValue
     *
     * @return network status
     */
    public int getIntValue()
    {
        return mIntValue;
    }

    /**
     * Whether this status is a mobile data network
     *
     * @return true for Mobile and MobileDun
     */
    public boolean isMobile() {
        // Only these two count as mobile. GeneralNetworkInfo.fromJsonObject uses this to pick
        // CellularNetworkInfo.
        return (this == Mobile || this == MobileDun);
    }

    /**
     * Current network string value
     *
     * @return network status as string
     */
    @Override
    public String toString()
    {
        // This is the value written under the JSON "type" key and looked up by get(String).
        // Changing it breaks parsing of JSON written earlier.
        return mStringValue;
    }
}
