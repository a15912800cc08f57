package com.jalvibex.library.view;

import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * PathInfo contains scalable path points and the size of the image they
 * were drawn on, to be able to convert them to a path.
 * 
 * Whenever we convert from PathInfo to Path we have to scale all the 
 * points from the original size to the desired size.
 */
public class PathInfo implements Parcelable {

    private static final int PARCELABLE_VERSION = 1;

    public final ArrayList<PointF> Points = new ArrayList<>();

    public int mImageWidth;
    public int mImageHeight;

    public PathInfo() {
    }

    public void setImageSize(int width, int height) {
        this.mImageWidth = width;
        this.mImageHeight = height;
    }

    private PathInfo(Parcel in) {
        // The fields are read in the same order writeToParcel writes them. The version is read but
        // not checked.
        final int version = in.readInt();
        this.mImageWidth = in.readInt();
        this.mImageHeight = in.readInt();
        this.Points.addAll(in.createTypedArrayList(PointF.CREATOR));
    }

    // in order to scale the points we have to use ratio which we'll calculate using image 
    // width on which we want to draw path and stored width on which original path was drawn
    public float getFactor(int imageWidth) {
        // Only the width ratio is used, and x and y are both scaled by it. For example, a stored
        // width of 1080 and a target of 540 give a factor of 0.5, so (200, 400) becomes (100,
        // 200). If mImageWidth is 0, the float division gives Infinity or NaN rather than
        // throwing.
        return (float)imageWidth / (float)this.mImageWidth;
    }

    public Path toPath() {
        return this.toPathWithFactor(1.0f);
    }

    public Path toPath(int imageWidth) {
        // in order to scale the points we have to use ratio which we'll calculate using image
        // width on which we want to draw path and stored width on which original path was drawn
        float factor = getFactor(imageWidth);
        return this.toPathWithFactor(factor);
    }

    public PointF getScaledPoint(int index, int imageWidth) {
        // in order to scale the points we have to use ratio which we'll calculate using image
        // width on which we want to draw path and stored width on which original path was drawn
        float scaleFactor = getFactor(imageWidth);
        // An index outside Points throws IndexOutOfBoundsException.
        return getScaledPoint(this.Points.get(index), scaleFactor);
    }

    private Path toPathWithFactor(float factor) {
        Path result = new Path();

        if (this.Points.size() > 0) {
            PointF current = getScaledPoint(this.Points.get(0), factor);
            result.moveTo(current.x, current.y);
            // The middle points are joined with quadTo, using the previous point as the control
            // point and the current one as the end. The last point is left out here so it can be
            // joined by a straight line below.
            for (int i = 1; i < this.Points.size() - 1; i++) {
                PointF old = current;
                current = getScaledPoint(this.Points.get(i), factor);
                result.quadTo(old.x, old.y, current.x, current.y);
            }
            // With exactly one point the path holds only a moveTo. With two points there are no
            // curves and the path is a single line.
            if (this.Points.size() > 1) {
                PointF last = getScaledPoint(this.Points.get(this.Points.size() - 1), factor);
                result.lineTo(last.x, last.y);
            }
        }

        return result;
    }

    private PointF getScaledPoint(PointF old, float factor) {
        // When the factor is exactly 1, this returns the stored PointF itself rather than a copy,
        // so changing the result changes Points.
        if (factor == 1.0f) {
            return old;
        }

        // in order to scale the points we have to multiply them by ratio which we'll calculate 
        // using image width on which we want to draw path and stored width on which original path 
        // was drawn
        return new PointF(old.x * factor, old.y * factor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(PARCELABLE_VERSION);
        out.writeInt(this.mImageWidth);
        out.writeInt(this.mImageHeight);
        out.writeTypedList(this.Points);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public PathInfo createFromParcel(Parcel in) {
            return new PathInfo(in);
        }

        @Override
        public PathInfo[] newArray(int size) {
            return new PathInfo[size];
        }
    };

}
