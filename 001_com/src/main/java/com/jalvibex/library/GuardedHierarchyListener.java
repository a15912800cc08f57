/*
 * Wraps a hierarchy-change listener and forwards each added or removed callback to it. A separate
 * flag for each callback type stops re-entry, so a call that arrives while the delegate is still
 * handling the same kind of event is dropped.
 */
package com.jalvibex.library;

import android.view.View;
import android.view.ViewGroup;

abstract class GuardedHierarchyListener implements ViewGroup.OnHierarchyChangeListener {
    private ViewGroup.OnHierarchyChangeListener delegate;
    /**
     * True only while the delegate is running onChildViewAdded.
     */
    private boolean inChildAdded;
    private boolean inChildRemoved;

    GuardedHierarchyListener(ViewGroup.OnHierarchyChangeListener listener) {
        delegate = listener;
    }

    ViewGroup.OnHierarchyChangeListener getDelegate() {
        return delegate;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // A nested add, for example one made by the delegate itself on the same thread, returns
        // here and never reaches the delegate.
        if (inChildAdded) {
            return;
        }

        inChildAdded = true;
        // A null delegate is allowed; the callback then only sets and clears the flag.
        if (delegate != null) {
            delegate.onChildViewAdded(parent, child);
        }
        inChildAdded = false;
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        if (inChildRemoved) {
            return;
        }

        inChildRemoved = true;
        if (delegate != null) {
            delegate.onChildViewRemoved(parent, child);
        }
        inChildRemoved = false;
    }
}
