package com.jalvibex.library.serverapi.data.network;

import com.jalvibex.library.util.ObjectUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Enumeration for phone type.
 */
public enum PhoneType
{
    /**
     * No Mobile phone.
     */
    None("none", 0),

    /**
     * CDMA phone.
     */
    Cdma("cdma", 2),

    /**
     * GSM phone.
     */
    Gsm("gsm", 1),

    /**
     * SIP phone.
     */
    Sip("sip", 3);

    /**
     * Constants are not in int order (Cdma 2 comes before Gsm 1). Both lookups search by value, so
     * declaration order does not matter.
     */
    private static final List<PhoneType> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

    /**
     * Returns null when no string value matches. CellularNetworkInfo then leaves PhoneTypeValue
     * null.
     */
    public static PhoneType get(String value)
    {
        for (PhoneType type : VALUES)
        {
            if (ObjectUtils.equals(type.toString(), value))
            {
                return type;
            }
        }

        return null;
    }

    /**
     * Get a phone type by its integer value
     *
     * @param intValue the integer value to query the phone type
     * @return the instance of PhoneType enumeration
     */
    public static PhoneType get(int intValue)
    {
        for (int i = 0; i < values().length; i++)
        {
            if (VALUES.get(i).getIntValue() == intValue)
            {
                return VALUES.get(i);
            }
        }

        return null;
    }

    private final String mStringValue;
    private final int mIntValue;

    PhoneType(String value, int intValue)
    {
        mStringValue = value;
        mIntValue = intValue;
    }

    public int getIntValue()
    {
        return mIntValue;
    }

    @Override
    public String toString()
    {
        // This string is what CellularNetworkInfo writes under "phone_type".
        return mStringValue;
    }
}
