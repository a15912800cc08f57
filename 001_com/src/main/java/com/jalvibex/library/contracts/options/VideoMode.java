/*
 * Lists video modes with the ints 0, 1, 2, 20 and 21, decodes ints back to modes, answers two
 * checks on a mode, and parcels each one as its int.
 */
package com.jalvibex.library.contracts.options;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.MultiSerializable;

@Keep
public enum VideoMode implements MultiSerializable {
    None(0),
    V1(1),
    V2(2),
    Fullscreen(20),
    DirectBuffers(21);

    private static final long serialVersionUID = 1;

    private final int mValue;

    VideoMode(final int value) {
        mValue = value;
    }

    public static VideoMode fromIntValue(final int value) {
        // Returns null when no mode has the value, for example 3 or 19, because the ints from 3 to
        // 19 belong to no mode.
        return fromIntValue(value, null);
    }

    @Nullable
    public static VideoMode fromIntValue(final int value, @Nullable final VideoMode defaultValue) {
        // Matches on the exact value by scanning the five modes in order.
        for (final VideoMode s : values()) {
            if (s.getValue() == value) {
                return s;
            }
        }

        return defaultValue;
    }

    public int getValue() {
        return mValue;
    }

    public boolean isNone() {
        return this == None;
    }

    /**
     * True only for DirectBuffers; Fullscreen and all the others return false.
     */
    public boolean isCustomSource() {
        return this == DirectBuffers;
    }

    public static final Parcelable.Creator<VideoMode> CREATOR = new Parcelable.Creator<VideoMode>() {
        @Override
        public VideoMode createFromParcel(Parcel in) {
            // An unknown int read from a parcel becomes V2 rather than null.
            return VideoMode.fromIntValue(in.readInt(), VideoMode.V2);
        }

        @Override
        public VideoMode[] newArray(int size) {
            return new VideoMode[size];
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
