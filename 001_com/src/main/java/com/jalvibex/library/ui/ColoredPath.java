/*
 * Pairs a gesture path with a color and carries the pair through a Parcel via CREATOR.
 */
package com.jalvibex.library.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvibex.library.GesturePath;

public final class ColoredPath implements Parcelable {
  public int color;

  public ColoredPath(GesturePath path, int color) {
    this.path = path;
    this.color = color;
  }

  private ColoredPath(Parcel in) {
    // The version int is read and discarded, but it must still be consumed so the path and color
    // reads line up with the order writeToParcel writes them.
    in.readInt(); // version

    path = in.readParcelable(ColoredPath.class.getClassLoader());
    color = in.readInt();
  }

  public GesturePath path;

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(1); // version

    dest.writeParcelable(path, 0);
    dest.writeInt(color);
  }

  public static final Parcelable.Creator<ColoredPath> CREATOR = new Parcelable.Creator<ColoredPath>() {
    public ColoredPath createFromParcel(Parcel in) {
      return new ColoredPath(in);
    }

    public ColoredPath[] newArray(int size) {
      return new ColoredPath[size];
    }
  };
}
