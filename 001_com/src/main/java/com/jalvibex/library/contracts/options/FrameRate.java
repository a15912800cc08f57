/*
 * Maps frame-rate choices to the ints 1 to 4 and back, and writes each one to a Parcel as that
 * int.
 */
package com.jalvibex.library.contracts.options;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.MultiSerializable;

@Keep
public enum FrameRate implements MultiSerializable {
    Low(1),
    Medium(2),
    High(3),
    Raw(4);

    private static final long serialVersionUID = 1;

    private final int mValue;

    FrameRate(final int value) {
        mValue = value;
    }

    /**
     * Returns null when no constant carries intValue, for example 0 or 5.
     */
    @Nullable
    public static FrameRate fromIntValue(final int intValue) {
        return fromIntValue(intValue, null);
    }

    @Nullable
    public static FrameRate fromIntValue(final int intValue, @Nullable final FrameRate defaultValue) {
        // Scans the four constants in order; the first one whose int matches wins.
        for (final FrameRate r : values()) {
            if (r.getIntValue() == intValue) {
                return r;
            }
        }

        return defaultValue;
    }

    public int getIntValue() {
        return mValue;
    }

    public static final Parcelable.Creator<FrameRate> CREATOR = new Parcelable.Creator<FrameRate>() {
        @Override
        public FrameRate createFromParcel(Parcel in) {
            // Uses the one-argument lookup, so an int outside 1 to 4 read from the parcel yields
            // null rather than a constant.
            return FrameRate.fromIntValue(in.readInt());
        }

        @Override
        public FrameRate[] newArray(int size) {
            return new FrameRate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Writes the same int that createFromParcel reads back.
        dest.writeInt(mValue);
    }
}
