/*
 * Names three issue kinds by lowercase strings, turns strings back into constants with a fallback,
 * and parcels each one as its string.
 */
package com.jalvibex.library.contracts.options;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.MultiSerializable;
import com.jalvibex.library.shared.util.StringUtils;

@Keep
public enum IssueType implements MultiSerializable {
    Bug("bug"),
    Crash("crash"),
    Error("error");

    private static final long serialVersionUID = 1;

    private final String mStringValue;

    IssueType(String stringValue) {
        mStringValue = stringValue;
    }

    @Nullable
    public static IssueType fromStringValue(@Nullable final String stringValue, @Nullable final IssueType defaultType) {
        // Null and empty strings skip the scan and return defaultType directly.
        if (StringUtils.isNullOrEmpty(stringValue))
            return defaultType;

        for (IssueType type : values()) {
            // Matching is exact and case-sensitive, so "Crash" finds nothing and yields
            // defaultType, while "crash" yields Crash.
            if (type.mStringValue.equals(stringValue))
                return type;
        }

        return defaultType;
    }

    @Override
    @NonNull
    public String toString() {
        // Returns the lowercase string, so fromStringValue(t.toString(), d) gives back t for each
        // constant.
        return mStringValue;
    }

    public static final Parcelable.Creator<IssueType> CREATOR = new Parcelable.Creator<IssueType>() {
        @Override
        public IssueType createFromParcel(Parcel in) {
            // A missing or unrecognised string read from the parcel becomes Bug.
            return IssueType.fromStringValue(in.readString(), IssueType.Bug);
        }

        @Override
        public IssueType[] newArray(int size) {
            return new IssueType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mStringValue);
    }
}
