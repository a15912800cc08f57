/*
 * A timestamped rectangle with a group id, plus fields that collectRects fills in for each call:
 * point offsets, window bounds, a top inset and a left-edge flag. unionRect and intersectRect
 * reduce a list to one bounding or common rectangle. collectRects filters a history by time, size
 * and screen bounds, and adjusts each candidate through applyOffsets and, in multi-window mode,
 * applyMultiWindow. It then hands the newest run of entries whose group equals the rotation to
 * collectGroup. It returns None for an empty list, WholeScreen as soon as any candidate's window
 * state is Right or Bottom, and Rects otherwise.
 */
package com.jalvibex.library;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;

import com.jalvibex.library.data.MultiWindowState;

import java.util.ArrayList;
import java.util.List;

public class RectEntry
    extends CoordinatesInfo
{
    /**
     * Matched against the rotation value in collectGroup.
     */
    public final int group;

    public Integer pointY;
    public Integer pointX;
    /**
     * When set, collectRects skips the time-window test for this entry.
     */
    boolean keep;
    public Integer rectBottom;
    public Integer rectRight;
    public Integer topInset;
    public boolean leftEdge;
    
    public RectEntry(final long timestamp, final Rect rect, final int group) {
        super(rect, timestamp);
        this.group = group;
    }
    
    /**
     * The list must be non-empty. The result starts as a copy of the first rect, so entries are
     * not changed. For example, (0,0,10,10) and (5,5,20,8) give (0,0,20,10).
     */
    public static Rect unionRect(final List<RectEntry> list) {
        final Rect rect = new Rect((Rect)list.get(0).coordinates);
        for (int i = 1; i < list.size(); ++i) {
            final Rect rect2 = (Rect)list.get(i).coordinates;
            rect.left = Math.min(rect2.left, rect.left);
            rect.top = Math.min(rect2.top, rect.top);
            rect.right = Math.max(rect2.right, rect.right);
            rect.bottom = Math.max(rect2.bottom, rect.bottom);
        }
        return rect;
    }
    
    /**
     * For example, (0,0,10,10) and (5,5,20,20) give (5,5,10,10). Disjoint (0,0,10,10) and
     * (20,20,30,30) first give right 10 and bottom 10. The clamps below turn that into an empty
     * rect at (20,20,20,20).
     */
    public static Rect intersectRect(final List<RectEntry> list) {
        final Rect rect = new Rect((Rect)list.get(0).coordinates);
        for (int i = 1; i < list.size(); ++i) {
            final Rect rect2 = (Rect)list.get(i).coordinates;
            rect.left = Math.max(rect2.left, rect.left);
            rect.top = Math.max(rect2.top, rect.top);
            rect.right = Math.min(rect2.right, rect.right);
            rect.bottom = Math.min(rect2.bottom, rect.bottom);
        }
        rect.right = Math.max(rect.left, rect.right);
        rect.bottom = Math.max(rect.top, rect.bottom);
        return rect;
    }
    
    /**
     * Entry i-1 is kept when the span from its timestamp to the next entry's overlaps from..to, or
     * when keep is set. Point-sized or off-screen rects are skipped. The last entry has no
     * successor, so time does not filter it. Entries are mutated, and WholeScreen returns early.
     */
    public static MaskMode collectRects(final List<RectEntry> list, final Point point, final Rect rect, final long from, final long to, final int rotation, final List<RectEntry> result, final Size size) {
        RectEntry rectEntry;
        if (list.size() == 0) {
            return MaskMode.None;
        }
        else {
            final boolean multiWindow = WindowTracker.getInstance().isMultiWindow();
            final List<RectEntry> candidates = new ArrayList<>();
            // Entry i-1 is judged over the span up to entry i. For timestamps 100, 200 and 300
            // with from=150 and to=160, only the entry at 100 passes this test, and the entry at
            // 300 goes through the separate check below.
            for (int i = 1; i < list.size(); ++i) {
                final RectEntry rectEntry2 = list.get(i - 1);
                if (!NumericUtils.rangesOverlap(rectEntry2.timestamp, list.get(i).timestamp, from, to) && !rectEntry2.keep) {
                    continue;
                }
                if (RectUtils.isPoint((Rect)rectEntry2.coordinates)) {
                    continue;
                }
                if (!RectUtils.isOnScreen(size, (Rect)rectEntry2.coordinates)) {
                    continue;
                }
                applyOffsets(rectEntry2, point, rect, multiWindow);
                // This returns before collectGroup runs, so result is left unchanged on
                // WholeScreen.
                if (multiWindow && applyMultiWindow(rectEntry2, rect, rotation, size) == MaskMode.WholeScreen) {
                    return MaskMode.WholeScreen;
                }
                candidates.add(rectEntry2);
            }
            rectEntry = list.get(list.size() - 1);
            if (!RectUtils.isPoint((Rect)rectEntry.coordinates) && RectUtils.isOnScreen(size, (Rect)rectEntry.coordinates)) {
                applyOffsets(rectEntry, point, rect, multiWindow);
                if (multiWindow && applyMultiWindow(rectEntry, rect, rotation, size) == MaskMode.WholeScreen) {
                    return MaskMode.WholeScreen;
                }
                candidates.add(rectEntry);
            }
            // Only the newest contiguous run whose group equals rotation reaches result, added
            // newest first.
            collectGroup(candidates, result, rotation);
            return MaskMode.Rects;
        }
    }
    
    /**
     * Every field is rewritten on each call, so a null point or a non-multi-window pass clears
     * values from earlier calls.
     */
    private static void applyOffsets(final RectEntry rectEntry, final Point point, final Rect rect, final boolean multiWindow) {
        rectEntry.pointY = ((point == null) ? null : point.y);
        rectEntry.pointX = ((point == null) ? null : point.x);
        rectEntry.rectBottom = ((rect == null || !multiWindow) ? null : Integer.valueOf(rect.bottom));
        rectEntry.rectRight = ((rect == null || !multiWindow) ? null : Integer.valueOf(rect.right));
    }
    
    /**
     * topInset and leftEdge are reset first so a state from an earlier call cannot carry over.
     * Left moves the entry's left edge to the window's left, and Top sets a 45 dp inset. With a
     * null rect or any other state, the coordinates are kept.
     */
    private static MaskMode applyMultiWindow(final RectEntry rectEntry, final Rect rect, final int rotation, final Size size) {
        final int topInsetPx = StatusBarMetrics.dpToPx(AppContextProvider.getApplication(), 45.0f);
        rectEntry.topInset = null;
        rectEntry.leftEdge = false;
        if (rect != null) {
            switch (MultiWindowState.get(rect, rotation, size)) {
                case Left:
                    ((Rect)rectEntry.coordinates).left = rect.left;
                    rectEntry.leftEdge = true;
                    break;
                case Top:
                    rectEntry.topInset = topInsetPx;
                    break;
                case Right:
                case Bottom:
                    return MaskMode.WholeScreen;
            }
        }
        return MaskMode.Rects;
    }
    
    /**
     * Scans from the end for the last entry in group n, then copies it and the preceding entries
     * of the same group. For groups [1,1,0] and n=1, index 2 is skipped and indexes 1 then 0 are
     * added. For [0,1,1,0,1], only index 4 is added. With no match, nothing is added.
     */
    private static void collectGroup(final List<RectEntry> list, final List<RectEntry> list2, final int n) {
        int i;
        for (i = list.size() - 1; i >= 0 && list.get(i).group != n; --i) {}
        while (i >= 0) {
            if (list.get(i).group != n) {
                break;
            }
            list2.add(list.get(i));
            --i;
        }
    }
    
    @Override
    public long getTimestamp() {
        return super.timestamp;
    }
}
