/*
 * Tracks one gesture's view, press count, moved flag and start coordinates; reset keeps the start
 * coordinates, and releaseAll also clears the listeners.
 */
package com.jalvibex.library;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

final class GestureState {
    private WeakReference viewRef;

    private final WeakHashMap listeners = new WeakHashMap();

    public boolean moved;

    public int pressCount;

    public float startX;
    public float startY;

    public void releaseAll() {
        reset();
        listeners.clear();
        viewRef = null;
    }

    public void reset() {
        viewRef = null;
        pressCount = 0;
        moved = false;
    }
}
