/*
 * Pairs a PathInfo with an int color so the pair can travel through an Android Parcel.
 * writeToParcel writes a version int, the PathInfo, then the color, and the private Parcel
 * constructor reads them back in that same order.
 */
package com.jalvibex.library.view;

import android.os.Parcel;
import android.os.Parcelable;

public class ColoredPath implements Parcelable {
    private static final int PARCELABLE_VERSION = 1;

    public PathInfo PathInfo;
    public int Color;

    public ColoredPath(PathInfo pathInfo, int color) {
        this.PathInfo = pathInfo;
        this.Color = color;
    }

    private ColoredPath(Parcel in) {
        // Reads the version only to step past it; its value is never checked.
        final int version = in.readInt();
        this.PathInfo = in.readParcelable(ColoredPath.class.getClassLoader());
        this.Color = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(PARCELABLE_VERSION);
        out.writeParcelable(this.PathInfo, 0);
        out.writeInt(this.Color);
    }

    /**
     * Android finds this static field to rebuild instances from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ColoredPath createFromParcel(Parcel in) {
            return new ColoredPath(in);
        }

        @Override
        public ColoredPath[] newArray(int size) {
            return new ColoredPath[size];
        }
    };

}
