/*
 * Rectangle helpers for screen geometry: predicates for degenerate or on-screen rects, a debug
 * dump, and mergeRects. mergeRects first joins rects that share exactly the same left and right
 * and overlap vertically, then joins the results that share exactly the same top and bottom and
 * overlap horizontally. Each pass buckets rects by a key built from the shared edges, sorts every
 * bucket by its start edge, and sweeps it with a running range and furthest end. Merged runs
 * become new Rects while lone rects pass through as the same objects, and output follows
 * SparseArray key order, not input order.
 */
package com.jalvibex.library.util;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RectangleUtils {

    public static void printRects(List<Rect> rects, String tag, String msg) {
        StringBuilder builder = new StringBuilder();
        builder.append(msg).append(" rects:").append(StringUtils.getLineSeparator());

        for (Rect rect : rects) {
            builder.append(rect).append(StringUtils.getLineSeparator());
        }

        LogWrapper.info(tag, builder.toString());
    }

    public static boolean isLine(Rect rect) {
        // Zero height or zero width; a point also counts as a line.
        return (rect.top == rect.bottom) || (rect.left == rect.right);
    }

    public static boolean isOnScreen(DisplayMetrics screenMetrics, Rect rect) {
      // True when any part lies within 0..width and 0..height of the screen; a rect whose right or
      // bottom edge is exactly 0 does not count.
      return rect.right > 0
        && rect.bottom > 0
        && rect.left < screenMetrics.widthPixels
        && rect.top < screenMetrics.heightPixels;
    }

    public static boolean isPoint(Rect rect) {
        return rect.left == rect.right && rect.top == rect.bottom;
    }

    public static List<Rect> mergeRects(List<Rect> rects) {
        // With zero or one rect the input list itself is returned, not a copy.
        if (rects.size() <= 1) {
            return rects;
        }

        List<Rect> tempResultList = mergeVertically(rects);

        // Everything collapsed into one rect, so the horizontal pass has nothing to join.
        if (tempResultList.size() == 1) {
            return tempResultList;
        } else {
            return mergeHorizontally(tempResultList);
        }
    }

    private static List<Rect> mergeVertically(List<Rect> inRects) {
        SparseArray<List<Rect>> groups = new SparseArray<>();
        List<Rect> outRects = new ArrayList<>();

        for (Rect rect : inRects) {
            // Only rects with exactly the same left and right fall into one bucket.
            int key = getKey(rect.left, rect.right);
            List<Rect> groupRects = groups.get(key);

            if (groupRects == null) {
                groupRects = new ArrayList<>();
                groups.put(key, groupRects);
            }

            groupRects.add(rect);
        }

        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            List<Rect> groupRects = groups.valueAt(groupIndex);

            if (groupRects.size() == 1) {
                outRects.add(groupRects.get(0));
            } else {
                // Sorting by top lets the sweep compare each rect only with the current run.
                Collections.sort(groupRects, sRectComparatorByTop);

                int rangeStart = 0;
                int rangeEnd = 0;
                int maxBottom = groupRects.get(0).bottom;

                for (int rectIndex = 1; rectIndex < groupRects.size(); rectIndex++) {
                    Rect previous = groupRects.get(rectIndex - 1);
                    Rect current = groupRects.get(rectIndex);

                    // The current rect joins the run when its span meets previous.top..maxBottom;
                    // maxBottom keeps the lowest edge seen so far, so a short rect inside a taller
                    // one doesn't end the run.
                    if (NumberUtils.areIntersected(
                        current.top, current.bottom,
                        previous.top, maxBottom
                    )) {
                        maxBottom = Math.max(maxBottom, current.bottom);
                        rangeEnd++;
                    } else {
                        // Run ended: a run of two or more becomes one new rect from the run's
                        // first top to maxBottom, with left and right from current since the whole
                        // bucket shares them, and a single rect is passed through as is. Example:
                        // (top,bottom) (0,10),(5,20),(30,40) gives 0..20 and 30..40.
                        if (rangeStart != rangeEnd) {
                            outRects.add(new Rect(
                                current.left, groupRects.get(rangeStart).top, current.right, maxBottom
                            ));
                        } else {
                            outRects.add(previous);
                        }

                        rangeStart = rectIndex;
                        rangeEnd = rectIndex;
                        maxBottom = current.bottom;
                    }
                }

                // Closes the last run, which the loop never emits.
                if (rangeStart != rangeEnd) {
                    outRects.add(new Rect(groupRects.get(0).left, groupRects.get(rangeStart).top, groupRects.get(0).right, maxBottom));
                } else {
                    outRects.add(groupRects.get(groupRects.size() - 1));
                }
            }
        }
        return outRects;
    }

    private static List<Rect> mergeHorizontally(List<Rect> inRects) {
        SparseArray<List<Rect>> groups = new SparseArray<>();
        List<Rect> outRects = new ArrayList<>();

        for (Rect rect : inRects) {
            int key = getKey(rect.top, rect.bottom);
            List<Rect> groupRects = groups.get(key);

            if (groupRects == null) {
                groupRects = new ArrayList<>();
                groups.put(key, groupRects);
            }

            groupRects.add(rect);
        }

        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            List<Rect> groupRects = groups.valueAt(groupIndex);

            if (groupRects.size() == 1) {
                outRects.add(groupRects.get(0));
            }
            else {
                Collections.sort(groupRects, sRectComparatorByLeft);

                int rangeStart = 0;
                int rangeEnd = 0;
                int maxRight = groupRects.get(0).right;

                for (int rectIndex = 1; rectIndex < groupRects.size(); rectIndex++) {
                    Rect previous = groupRects.get(rectIndex - 1);
                    Rect current = groupRects.get(rectIndex);

                    // Same sweep as the vertical pass, on left..right within buckets of equal top
                    // and bottom.
                    if (NumberUtils.areIntersected(
                            current.left, current.right,
                            previous.left, maxRight
                    )) {
                        maxRight = Math.max(maxRight, current.right);
                        rangeEnd++;
                    } else {
                        if (rangeStart != rangeEnd) {
                            outRects.add(new Rect(
                                    groupRects.get(rangeStart).left, current.top, maxRight, current.bottom
                            ));
                        } else {
                            outRects.add(previous);
                        }

                        rangeStart = rectIndex;
                        rangeEnd = rectIndex;
                        maxRight = current.right;
                    }
                }

                if (rangeStart != rangeEnd) {
                    outRects.add(new Rect(groupRects.get(rangeStart).left, groupRects.get(0).top, maxRight, groupRects.get(0).bottom));
                } else {
                    outRects.add(groupRects.get(groupRects.size() - 1));
                }
            }
        }
        return outRects;
    }

    private static int getKey(int firstValue, int secondValue) {
        // Example: left 10 and right 200 give 10 + 20,000,000 = 20,000,010. Pairs map to distinct
        // keys while the first value stays within 0..99,999 and the product fits in an int.
        return firstValue + secondValue * 100000;
    }

    private RectangleUtils() { }

    private static final Comparator<Rect> sRectComparatorByTop = new Comparator<Rect>() {
        @Override
        public int compare(Rect lhs, Rect rhs) {
            return NumberUtils.compare(lhs.top, rhs.top);
        }
    };

    private static final Comparator<Rect> sRectComparatorByLeft = new Comparator<Rect>() {
        @Override
        public int compare(Rect lhs, Rect rhs) {
            return NumberUtils.compare(lhs.left, rhs.left);
        }
    };

}
