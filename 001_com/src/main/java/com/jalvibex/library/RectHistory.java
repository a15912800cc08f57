/*
 * Keeps RectEntry values in insertion order. addRectIfChanged appends only when the newest entry
 * differs in coordinates or group, so back-to-back duplicates collapse. getRects returns the live
 * list, so callers see and can change the stored entries.
 */
package com.jalvibex.library;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

class RectHistory
{
    private final List<RectEntry> rects;
    
    public RectHistory() {
        this.rects = new ArrayList<RectEntry>();
    }
    
    List<RectEntry> getRects() {
        return this.rects;
    }
    
    void addRect(final RectEntry rectEntry) {
        this.rects.add(rectEntry);
    }
    
    @SuppressWarnings("all")
    boolean addRectIfChanged(final long timestamp, final Rect coordinates, final int group) {
        RectEntry rectEntry;
        if (this.rects.isEmpty()) {
            rectEntry = null;
        }
        else {
            rectEntry = this.rects.get(this.rects.size() - 1);
        }
        // For example, the same rect twice in group 0 returns false the second time. The same rect
        // in group 1 is appended.
        if (rectEntry != null && rectEntry.coordinates.equals(coordinates) && rectEntry.group == group) {
            return false;
        }
        this.addRect(new RectEntry(timestamp, coordinates, group));
        return true;
    }
    
    void removeRect(final int index) {
        this.rects.remove(index);
    }
}
