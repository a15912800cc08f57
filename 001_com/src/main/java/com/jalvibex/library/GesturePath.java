/*
 * Holds a gesture as a list of PointF points together with the width and height it was recorded
 * at, and writes itself to and reads itself from a Parcel. getPath and getPoint scale the points
 * by the ratio of a requested width to the recorded width. setSize must therefore have set a
 * nonzero width first, because with width 0 the ratio is infinite or NaN.
 */
package com.jalvibex.library;

import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class GesturePath implements android.os.Parcelable {
    public final ArrayList points;
    public int width;
    public int height;

    public GesturePath() {
        this.points = new ArrayList();
    }

    /**
     * Reads in the order writeToParcel writes: a version int that is read and ignored, then width,
     * height and the typed PointF list.
     */
    private GesturePath(Parcel in) {
        this.points = new ArrayList();

        in.readInt(); // version
        this.width = in.readInt();
        this.height = in.readInt();

        ArrayList loaded = in.createTypedArrayList(PointF.CREATOR);
        if (loaded != null) {
            this.points.addAll(loaded);
        }
    }

    /**
     * Moves to the first point, adds a quadratic segment for each middle point with the previous
     * point as its control, and ends with a straight line to the last point. For points a, b, c, d
     * this gives moveTo a, quadTo(a, b), quadTo(b, c), lineTo d. One point yields only the moveTo,
     * and no points yield an empty Path.
     */
    private Path buildPath(float scale) {
        Path path = new Path();

        if (!this.points.isEmpty()) {
            PointF start = scalePoint((PointF) this.points.get(0), scale);
            path.moveTo(start.x, start.y);

            PointF current = start;
            for (int i = 1; i < this.points.size() - 1; i++) {
                PointF next = scalePoint((PointF) this.points.get(i), scale);
                path.quadTo(current.x, current.y, next.x, next.y);
                current = next;
            }

            if (this.points.size() > 1) {
                PointF end = scalePoint((PointF) this.points.get(this.points.size() - 1), scale);
                path.lineTo(end.x, end.y);
            }
        }

        return path;
    }

    private PointF scalePoint(PointF point, float scale) {
        // At scale 1 the stored point itself is returned, so a caller that changes it changes the
        // gesture.
        if (scale == 1.0f) {
            return point;
        }
        return new PointF(point.x * scale, point.y * scale);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * With a recorded width of 200, a value of 100 gives 0.5.
     */
    public float toFraction(int value) {
        return ((float) value) / this.width;
    }

    public Path getPath(int width) {
        return buildPath(toFraction(width));
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the points list.
     */
    public PointF getPoint(int index, int width) {
        float scale = toFraction(width);
        return scalePoint((PointF) this.points.get(index), scale);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1); // version
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeTypedList(this.points);
    }

    public static final Parcelable.Creator<GesturePath> CREATOR = new Parcelable.Creator() {
        public GesturePath create(Parcel in) {
            return new GesturePath(in);
        }

        public GesturePath[] create(int size) {
            return new GesturePath[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return create(source);
        }

        @Override
        public Object[] newArray(int size) {
            return create(size);
        }
    };
}
