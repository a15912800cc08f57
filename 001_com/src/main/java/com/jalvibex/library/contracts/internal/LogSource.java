/*
 * Enumerates log origins, each stored as one byte, and parcels a value as that single byte. Lookup
 * scans a cached array of all constants and returns a supplied default when no byte matches.
 */
package com.jalvibex.library.contracts.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.MultiSerializable;

public enum LogSource implements MultiSerializable {
    Unknown((byte) 0x0),
    StdOut((byte) 0x1),
    StdErr((byte) 0x2),
    LogCat((byte) 0x3),
    Jalvibex((byte) 0x4),
    WebView((byte) 0x5),
    Custom((byte) 0x62),
    Internal((byte) 0x63),
    ;

    private static final long serialVersionUID = 1L;

    /**
     * Reads the single byte written by writeToParcel; an unrecognised byte becomes Unknown rather
     * than null, so unparcelling never yields null.
     */
    public static final Parcelable.Creator<LogSource> CREATOR = new Parcelable.Creator<LogSource>() {
        public LogSource createFromParcel(Parcel in) {
            return fromRawValue(in.readByte(), Unknown);
        }

        public LogSource[] newArray(int size) {
            return new LogSource[size];
        }
    };

    /**
     * Cached once because values() builds a new array on each call, which lookups would otherwise
     * repeat.
     */
    private static final LogSource[] ALL = values();

    private final byte mByteValue;

    LogSource(byte inByte) {
        mByteValue = inByte;
    }

    @Nullable
    public static LogSource fromRawValue(byte inByte) {
        return fromRawValue(inByte, null);
    }

    @Nullable
    public static LogSource fromRawValue(byte inByte, @Nullable LogSource defaultValue) {
        for (LogSource value : ALL) {
            if (value.getValue() == inByte) {
                return value;
            }
        }

        return defaultValue;
    }

    public byte getValue() {
        return mByteValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // One byte per value keeps the parcel small and matches the readByte in CREATOR.
        dest.writeByte(mByteValue);
    }
}
