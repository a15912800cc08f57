/*
 * Pairs a weakly held view with rect history, an order and a location. getView returns null once
 * the view is collected or when no reference was given.
 */
package com.jalvibex.library;

import android.graphics.Point;
import android.view.View;

import java.lang.ref.WeakReference;

class TouchTarget extends RectHistory {
    private final WeakReference<View> viewRef;

    Integer order;
    Point location;

    TouchTarget(WeakReference<View> viewRef) {
        this.viewRef = viewRef;
    }

    View getView() {
        return viewRef == null ? null : viewRef.get();
    }
}
