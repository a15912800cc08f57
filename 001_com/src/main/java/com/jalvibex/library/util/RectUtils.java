package com.jalvibex.library.util;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Size;

/**
 * com.jalvibex.library.RectUtils under the names of the older capture code.
 */
public abstract class RectUtils extends com.jalvibex.library.RectUtils {
    public static void copy(Rect source, Rect destination) {
        copyInto(source, destination);
    }

    public static boolean intersectsScreen(DisplayMetrics display, Rect rect) {
        return isOnScreen(new Size(display.widthPixels, display.heightPixels), rect);
    }

    /**
     * The frame as the view tree writes it: {left, top, width, height}.
     */
    public static int[] formatRect(Rect rect) {
        return toIntArray(rect);
    }
}
