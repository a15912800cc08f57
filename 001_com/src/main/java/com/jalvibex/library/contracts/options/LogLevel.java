/*
 * Gives log levels the byte values 1 for Error through 5 for Verbose, decodes bytes back to
 * constants, and parcels each level as one byte.
 */
package com.jalvibex.library.contracts.options;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.MultiSerializable;

@Keep
public enum LogLevel implements MultiSerializable {
    Error((byte)1),
    Warning((byte)2),
    Info((byte)3),
    Debug((byte)4),
    Verbose((byte)5);

    private static final long serialVersionUID = 1;

    private final byte mValue;

    LogLevel(final byte value) {
        mValue = value;
    }

    @Nullable
    public static LogLevel fromRawValue(final byte rawValue) {
        return fromRawValue(rawValue, null);
    }

    @Nullable
    public static LogLevel fromRawValue(final byte rawValue, @Nullable final LogLevel defaultValue) {
        // The switch repeats the constructor values, so the two must change together.
        switch (rawValue) {
            case 1: return Error;
            case 2: return Warning;
            case 3: return Info;
            case 4: return Debug;
            case 5: return Verbose;
        }

        return defaultValue;
    }

    public byte getValue() {
        return mValue;
    }

    public static final Parcelable.Creator<LogLevel> CREATOR = new Parcelable.Creator<LogLevel>() {
        public LogLevel createFromParcel(Parcel in) {
            // Bytes outside 1 to 5 read from a parcel decode to Info, so a 0 gives Info here while
            // fromRawValue((byte) 0) gives null.
            return LogLevel.fromRawValue(in.readByte(), LogLevel.Info);
        }

        public LogLevel[] newArray(int size) {
            return new LogLevel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Writes one byte per level, matching readByte in the creator.
        dest.writeByte(mValue);
    }
}
