/*
 * Static orientation and size comparisons for captures.
 */
package com.jalvibex.library.screencapture;

import com.jalvibex.library.Orientation;

abstract class CaptureComparisons {
    static boolean isSameOrientation(Orientation orientation1, Orientation orientation2) {
        // Null matches Mixed either way round; otherwise plain equality decides.
        if (orientation1 == null && orientation2 == Orientation.Mixed
                || orientation1 == Orientation.Mixed && orientation2 == null) {
            return true;
        }

        return orientation1 == orientation2;
    }

    // Sizes match as given or with one of them rotated by 90 degrees.
    static boolean isSameSize(int width1, int width2, int height1, int height2) {
        // Arguments are both widths, then both heights: 1080x1920 against 1920x1080 passes the
        // swapped test.
        return (width1 == width2 && height1 == height2) || (width1 == height2 && height1 == width2);
    }
}
