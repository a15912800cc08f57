/*
 * Maps the TelephonyManager phone type constants to lowercase strings for JSON, with lookups in
 * both directions; CellularNetworkInfo writes toString and reads it back with get(String).
 */
package com.jalvibex.library.serverapi.data.network;

import android.telephony.TelephonyManager;

import com.jalvibex.library.ObjectUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum PhoneType {
    None("none", TelephonyManager.PHONE_TYPE_NONE),
    Cdma("cdma", TelephonyManager.PHONE_TYPE_CDMA),
    Gsm("gsm", TelephonyManager.PHONE_TYPE_GSM),
    Sip("sip", TelephonyManager.PHONE_TYPE_SIP);

    private static final List<PhoneType> VALUES = Collections.unmodifiableList(Arrays.asList(values()));
    private final String mStringValue;
    private final int mIntValue;


    /**
     * Scans in declaration order and returns null when no string value matches, so
     * CellularNetworkInfo stores null for an unknown phone_type.
     */
    public static PhoneType get(final String stringValue) {
        for (PhoneType value : VALUES) {
            if (ObjectUtils.objectsEqual(value.toString(), stringValue)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns null for an int that no constant has, such as a platform phone type not listed here.
     */
    public static PhoneType get(final int intValue) {
        for (int i = 0; i < PhoneType.values().length; i++) {
            if (VALUES.get(i).getIntValue() == intValue) {
                return VALUES.get(i);
            }
        }
        return null;
    }

    PhoneType(String stringValue, int intValue) {
        mStringValue = stringValue;
        mIntValue = intValue;
    }

    public int getIntValue() {
        return mIntValue;
    }

    @Override
    public String toString() {
        return mStringValue;
    }
}
