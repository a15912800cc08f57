package com.jalvibex.library.util;

/**
 * A screen or frame size in pixels; the same value as SizeCompat under the name the capture code
 * uses.
 */
public class ScreenSize extends SizeCompat {
    public ScreenSize(int width, int height) {
        super(width, height);
    }
}
