package com.jalvibex.library.util;

import androidx.annotation.NonNull;

/**
 * An immutable width and height in pixels (android.util.Size exists only from API 21).
 */
public class SizeCompat {
    private final int width;
    private final int height;

    public SizeCompat(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SizeCompat)) return false;
        final SizeCompat size = (SizeCompat) other;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @NonNull
    @Override
    public String toString() {
        return width + "x" + height;
    }
}
