/*
 * Maps severities VeryLow to Blocker onto the ints 1 to 5, decodes ints back with a fallback, and
 * moves each one through a Parcel as that int.
 */
package com.jalvibex.library.contracts.options;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.common.MultiSerializable;

@Keep
public enum IssueSeverity implements MultiSerializable {
    VeryLow(1),
    Medium(2),
    High(3),
    Critical(4),
    Blocker(5);

    private static final long serialVersionUID = 1;

    private final int mValue;

    IssueSeverity(final int value) {
        mValue = value;
    }

    @NonNull
    public static IssueSeverity fromIntValue(final int intValue, @NonNull final IssueSeverity defaultValue) {
        // The switch hard-codes the same 1 to 5 pairing as the constructors, so a new constant
        // needs a new case here too.
        switch (intValue) {
            case 1: return VeryLow;
            case 2: return Medium;
            case 3: return High;
            case 4: return Critical;
            case 5: return Blocker;
        }

        return defaultValue;
    }

    @NonNull
    public static IssueSeverity fromIntValue(final int intValue) {
        // Unknown ints fall back to VeryLow, so fromIntValue(9) gives VeryLow.
        return fromIntValue(intValue, VeryLow);
    }

    public int getValue() {
        return mValue;
    }

    public static final Parcelable.Creator<IssueSeverity> CREATOR = new Parcelable.Creator<IssueSeverity>() {
        @Override
        public IssueSeverity createFromParcel(Parcel in) {
            // The parcel path falls back to High instead, so a 0 read from a parcel becomes High,
            // not VeryLow.
            return IssueSeverity.fromIntValue(in.readInt(), IssueSeverity.High);
        }

        @Override
        public IssueSeverity[] newArray(int size) {
            return new IssueSeverity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(mValue);
    }
}
