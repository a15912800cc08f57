/*
 * Static helpers for android.graphics.Rect: conversions, clamping, bounding unions, simple shape
 * tests, and a two-pass merge that joins overlapping rects of equal width or height. mergeRects
 * first buckets rects by left and right edges through packKey and joins overlapping ones down each
 * column. If more than one rect remains, it buckets the result by top and bottom and joins
 * overlapping ones across each row. Only rects in the same bucket are joined.
 */
package com.jalvibex.library;

import android.graphics.Rect;
import android.util.Size;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class RectUtils {
    /**
     * Orders rects by left edge for the horizontal pass.
     */
    private static final Comparator<Rect> leftComparator = new Comparator<Rect>() {
        public int compareLefts(Rect rect, Rect rect2) {
            return NumericUtils.compareInts(rect.left, rect2.left);
        }

        @Override // java.util.Comparator
        public int compare(Rect rect, Rect rect2) {
            return compareLefts(rect, rect2);
        }
    };
    /**
     * Orders rects by top edge for the vertical pass.
     */
    private static final Comparator<Rect> topComparator = new Comparator<Rect>() {
        public int compareTops(Rect rect, Rect rect2) {
            return NumericUtils.compareInts(rect.top, rect2.top);
        }

        @Override // java.util.Comparator
        public int compare(Rect rect, Rect rect2) {
            return compareTops(rect, rect2);
        }
    };

    /**
     * Returns left, top, width and height; for example, Rect(2,3,12,8) gives [2,3,10,5].
     */
    public static int[] toIntArray(Rect rect) {
        return new int[]{rect.left, rect.top, rect.width(), rect.height()};
    }

    /**
     * Raises every edge below i to i. Example: clampMin(Rect(-5,2,10,-1), 0) gives (0,2,10,0).
     */
    public static void clampMin(Rect rect, int i) {
        rect.top = Math.max(i, rect.top);
        rect.bottom = Math.max(i, rect.bottom);
        rect.left = Math.max(i, rect.left);
        rect.right = Math.max(i, rect.right);
    }

    /**
     * Bounding box of all the rects, built on a copy so the inputs are untouched; an empty list
     * fails at get(0). Example: (0,0,5,5) and (3,4,8,6) give (0,0,8,6).
     */
    public static Rect unionOf(List<Rect> list) {
        Rect rect = new Rect(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            Rect rect2 = list.get(i);
            rect.left = Math.min(rect2.left, rect.left);
            rect.top = Math.min(rect2.top, rect.top);
            rect.right = Math.max(rect2.right, rect.right);
            rect.bottom = Math.max(rect2.bottom, rect.bottom);
        }
        return rect;
    }

    public static void copyInto(Rect source, Rect destination) {
        destination.left = source.left;
        destination.right = source.right;
        destination.top = source.top;
        destination.bottom = source.bottom;
    }

    /**
     * True for zero height or zero width; inverted rects are not counted as degenerate.
     */
    public static boolean isDegenerate(Rect rect) {
        return rect.top == rect.bottom || rect.left == rect.right;
    }

    /**
     * True when the rect reaches into the 0..width by 0..height area on both axes; a rect that
     * only touches the border does not count.
     */
    public static boolean isOnScreen(Size size, Rect rect) {
        return rect.right > 0 && rect.bottom > 0 && rect.left < size.getWidth() && rect.top < size.getHeight();
    }

    /**
     * True only when width and height are both zero.
     */
    public static boolean isPoint(Rect rect) {
        return rect.left == rect.right && rect.top == rect.bottom;
    }

    public static List<Rect> mergeRects(List<Rect> list) {
        // Returns the input list itself for zero or one rect, and a new list otherwise.
        if (list.size() <= 1) {
            return list;
        }
        List<Rect> merged = mergeVertically(list);
        // If the vertical pass leaves a single rect, the horizontal pass is skipped.
        return merged.size() == 1 ? merged : mergeHorizontally(merged);
    }

    // Groups rects sharing the same horizontal extent and joins overlapping neighbours top to bottom.
    private static List<Rect> mergeVertically(List<Rect> list) {
        // Buckets are keyed by packKey(left, right). SparseArray iterates keys in ascending order,
        // so the output follows bucket keys rather than input order.
        SparseArray sparseArray = new SparseArray();
        ArrayList arrayList = new ArrayList();
        for (Rect rect : list) {
            int packKey = packKey(rect.left, rect.right);
            List group = (List) sparseArray.get(packKey);
            if (group == null) {
                group = new ArrayList();
                sparseArray.put(packKey, group);
            }
            group.add(rect);
        }
        for (int i = 0; i < sparseArray.size(); i++) {
            List group = (List) sparseArray.valueAt(i);
            // A bucket with one rect is passed through unchanged.
            if (group.size() == 1) {
                arrayList.add((Rect) group.get(0));
            } else {
                // Sorting by top lets each rect be compared only with the run so far. Only the
                // per-group list is reordered.
                Collections.sort(group, topComparator);
                // runStart is the index where the current run starts, runEnd is its last joined index, and
                // runBottom is the furthest bottom seen in the run.
                int runStart = 0;
                int runEnd = 0;
                int runBottom = ((Rect) group.get(0)).bottom;
                for (int index = 1; index < group.size(); index++) {
                    Rect previous = (Rect) group.get(index - 1);
                    Rect current = (Rect) group.get(index);
                    // A rect joins the run when it overlaps the run so far (down to runBottom). For
                    // example, tops and bottoms [0,5], [3,8], [20,25] at left 0 and right 10 give
                    // (0,0,10,8) and (0,20,10,25).
                    if (NumericUtils.rangesOverlap(current.top, current.bottom, previous.top, runBottom)) {
                        runBottom = Math.max(runBottom, current.bottom);
                        runEnd++;
                    } else {
                        if (runStart != runEnd) {
                            // Left and right come from current, which is valid because every rect in
                            // the group shares them.
                            arrayList.add(new Rect(current.left, ((Rect) group.get(runStart)).top, current.right, runBottom));
                        } else {
                            // A run of one rect is added unchanged, since previous is that run's
                            // only member.
                            arrayList.add(previous);
                        }
                        runBottom = current.bottom;
                        runStart = index;
                        runEnd = runStart;
                    }
                }
                // Closes the last run after the loop. If the final rect started a new run, it is
                // added on its own.
                if (runStart != runEnd) {
                    arrayList.add(new Rect(((Rect) group.get(0)).left, ((Rect) group.get(runStart)).top, ((Rect) group.get(0)).right, runBottom));
                } else {
                    arrayList.add((Rect) group.get(group.size() - 1));
                }
            }
        }
        return arrayList;
    }

    // Groups rects sharing the same vertical extent and joins overlapping neighbours left to right.
    private static List<Rect> mergeHorizontally(List<Rect> list) {
        // Same bucketing as the vertical pass, keyed by packKey(top, bottom).
        SparseArray sparseArray = new SparseArray();
        ArrayList arrayList = new ArrayList();
        for (Rect rect : list) {
            int packKey = packKey(rect.top, rect.bottom);
            List group = (List) sparseArray.get(packKey);
            if (group == null) {
                group = new ArrayList();
                sparseArray.put(packKey, group);
            }
            group.add(rect);
        }
        for (int i = 0; i < sparseArray.size(); i++) {
            List group = (List) sparseArray.valueAt(i);
            if (group.size() == 1) {
                arrayList.add((Rect) group.get(0));
            } else {
                // Sorting by left lets the scan compare each rect only with the run so far.
                Collections.sort(group, leftComparator);
                int runStart = 0;
                int runEnd = 0;
                // runRight is the furthest right edge the current run has reached.
                int runRight = ((Rect) group.get(0)).right;
                for (int index = 1; index < group.size(); index++) {
                    Rect previous = (Rect) group.get(index - 1);
                    Rect current = (Rect) group.get(index);
                    // Example: lefts and rights [0,4], [2,9], [15,18] at top 0 and bottom 10 give
                    // (0,0,9,10) and (15,0,18,10).
                    if (NumericUtils.rangesOverlap(current.left, current.right, previous.left, runRight)) {
                        runRight = Math.max(runRight, current.right);
                        runEnd++;
                    } else {
                        if (runStart != runEnd) {
                            // Top and bottom come from current, which is valid because every rect
                            // in the group shares them.
                            arrayList.add(new Rect(((Rect) group.get(runStart)).left, current.top, runRight, current.bottom));
                        } else {
                            // A run of one rect is added unchanged.
                            arrayList.add(previous);
                        }
                        runRight = current.right;
                        runStart = index;
                        runEnd = runStart;
                    }
                }
                if (runStart != runEnd) {
                    // Closes the final run; when the last rect started a new run, it stands alone.
                    arrayList.add(new Rect(((Rect) group.get(runStart)).left, ((Rect) group.get(0)).top, runRight, ((Rect) group.get(0)).bottom));
                } else {
                    arrayList.add((Rect) group.get(group.size() - 1));
                }
            }
        }
        return arrayList;
    }

    /**
     * Keys are unique only while low is in 0..99999 and high * 100000 fits in an int. For example, (5,
     * 20) gives 2000005.
     */
    private static int packKey(int low, int high) {
        return low + (high * 100000);
    }
}
