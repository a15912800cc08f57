package com.jalvibex.library.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.jalvibex.library.GesturePath;

import java.util.List;

/**
 * Strokes drawn on a report screenshot and the paint they are drawn with.
 */
public final class AnnotationUtils {

    private AnnotationUtils() {
    }

    @NonNull
    public static Paint createPaint(@NonNull Context context) {
        return DrawingView.createPaint(context);
    }

    public static int getStrokeWidth(@NonNull Context context) {
        return DrawingView.getDefaultStrokeWidth(context);
    }

    /**
     * One stroke in a colour. Its points are kept at the width they were drawn at and scaled to the
     * width of the bitmap they are drawn on.
     */
    public static final class AnnotationStroke implements Parcelable {
        @NonNull
        public final GesturePath path;
        @NonNull
        public final List<PointF> points;
        public final int color;

        @SuppressWarnings("unchecked")
        public AnnotationStroke(@NonNull GesturePath path, int color) {
            this.path = path;
            this.points = path.points;
            this.color = color;
        }

        /**
         * Factor from the drawn width to the target width.
         */
        public float scaleWidth(int targetWidth) {
            return path.toFraction(targetWidth);
        }

        @NonNull
        public PointF pointAt(int index, int targetWidth) {
            return path.getPoint(index, targetWidth);
        }

        @NonNull
        public Path toPath(int targetWidth) {
            return path.getPath(targetWidth);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeParcelable(path, flags);
            dest.writeInt(color);
        }

        public static final Creator<AnnotationStroke> CREATOR = new Creator<AnnotationStroke>() {
            @Override
            public AnnotationStroke createFromParcel(Parcel in) {
                final GesturePath path = in.readParcelable(GesturePath.class.getClassLoader());
                return new AnnotationStroke(path != null ? path : new GesturePath(), in.readInt());
            }

            @Override
            public AnnotationStroke[] newArray(int size) {
                return new AnnotationStroke[size];
            }
        };
    }
}
