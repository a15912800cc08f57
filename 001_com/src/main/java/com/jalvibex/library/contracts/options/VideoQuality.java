/*
 * Pairs video quality levels with the ints 0 to 2, decodes ints back with an optional fallback,
 * and parcels each level as its int.
 */
package com.jalvibex.library.contracts.options;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.MultiSerializable;

public enum VideoQuality implements MultiSerializable {
    Default(0),
    Medium(1),
    High(2);

    private static final long serialVersionUID = 1;
    private final int mValue;

    VideoQuality(final int value) {
        mValue = value;
    }

    @Nullable
    public static VideoQuality fromIntValue(final int value) {
        // Returns null for any int other than 0, 1 or 2.
        return fromIntValue(value, null);
    }

    @Nullable
    public static VideoQuality fromIntValue(final int value, @Nullable final VideoQuality defaultValue) {
        // Scans in order and returns the first constant whose value equals the argument.
        for (final VideoQuality s : values()) {
            if (s.getValue() == value) {
                return s;
            }
        }

        return defaultValue;
    }

    public int getValue() {
        return mValue;
    }

    public static final Parcelable.Creator<VideoQuality> CREATOR = new Parcelable.Creator<VideoQuality>() {
        public VideoQuality createFromParcel(Parcel in) {
            // Unknown ints read from a parcel fall back to Default, which is also the constant for
            // 0.
            return VideoQuality.fromIntValue(in.readInt(), VideoQuality.Default);
        }

        public VideoQuality[] newArray(int size) {
            return new VideoQuality[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Writes the int that createFromParcel decodes.
        dest.writeInt(mValue);
    }
}
