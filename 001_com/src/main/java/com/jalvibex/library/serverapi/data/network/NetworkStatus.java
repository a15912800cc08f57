/*
 * Maps each connection type to a lowercase string used in JSON and to the matching
 * ConnectivityManager type constant, with lookups in both directions. NotReachable has no platform
 * constant and uses -1. The network-info classes write the string form and read it back with
 * get(String), and isMobile decides which subclass parses an object.
 */
package com.jalvibex.library.serverapi.data.network;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;

import com.jalvibex.library.ObjectUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressLint("InlinedApi")
public enum NetworkStatus {
    /**
     * Network is Wi-Fi
     */
    Wifi("wifi", ConnectivityManager.TYPE_WIFI),
    /**
     * Network is mobile(e.g. 3G, LTE)
     */
    Mobile("mobile", ConnectivityManager.TYPE_MOBILE),
    /**
     * DUN-specific mobile data connection
     */
    MobileDun("mobile_dun", ConnectivityManager.TYPE_MOBILE_DUN),
    /**
     * Network is bluetooth
     */
    BlueTooth("bluetooth", ConnectivityManager.TYPE_BLUETOOTH),
    /**
     * Network is ethernet
     */
    Ethernet("ethernet", ConnectivityManager.TYPE_ETHERNET),
    /**
     * A virtual network using one or more native bearers.
     */
    Vpn("vpn", ConnectivityManager.TYPE_VPN),
    /**
     * Network is WiMAX Broadband
     */
    Wimax("wimax", ConnectivityManager.TYPE_WIMAX),
    /**
     * We can't get any ConnectivityManager.TYPE info from current connection.
     */
    NotReachable("not_reachable", -1);

    /**
     * Built once; both get methods scan it in declaration order.
     */
    private static final List<NetworkStatus> VALUES = Collections.unmodifiableList(Arrays.asList(values()));
    private final String mStringValue;
    private final int mIntValue;


    /**
     * Returns the first constant whose string value ObjectUtils.objectsEqual matches, or null when
     * none does.
     */
    public static NetworkStatus get(final String stringValue) {
        for (NetworkStatus value : VALUES) {
            if (ObjectUtils.objectsEqual(value.toString(), stringValue)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the first constant with that int, so -1 yields NotReachable; an int that no constant
     * has returns null.
     */
    public static NetworkStatus get(final int intValue) {
        for (int i = 0; i < NetworkStatus.values().length; i++) {
            if (VALUES.get(i).getIntValue() == intValue) {
                return VALUES.get(i);
            }
        }
        return null;
    }

    NetworkStatus(String stringValue, int intValue) {
        mStringValue = stringValue;
        mIntValue = intValue;
    }

    public int getIntValue() {
        return mIntValue;
    }

    /**
     * True only for Mobile and MobileDun; GeneralNetworkInfo.fromJsonObject uses this to choose
     * CellularNetworkInfo.
     */
    public boolean isMobile() {
        return this == Mobile || this == MobileDun;
    }

    @Override
    public String toString() {

        return mStringValue;
    }

}
