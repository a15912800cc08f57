/*
 * Wraps a ViewGroup's existing hierarchy listener and forwards child add and remove events to it.
 * A separate flag per event drops a nested call that arrives while the same event is still being
 * forwarded. Subclasses call super first and then add their own handling, and getWrapperListener
 * returns the wrapped listener so it can be restored.
 */
package com.jalvibex.library.privacy.webview;

import android.view.View;
import android.view.ViewGroup;

class HierarchyChangeListenerWrapper implements ViewGroup.OnHierarchyChangeListener {

    /**
     * May be null when the group had no listener before.
     */
    private ViewGroup.OnHierarchyChangeListener mWrapperListener;

    private boolean mIsInsideViewAddedMethod;
    private boolean mIsInsideViewRemovedMethod;

    HierarchyChangeListenerWrapper(ViewGroup.OnHierarchyChangeListener wrappedListener) {
        mWrapperListener = wrappedListener;
    }

    ViewGroup.OnHierarchyChangeListener getWrapperListener() {
        return mWrapperListener;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // Only forwarding is skipped; a subclass override that called super still runs its own
        // code afterwards.
        if (mIsInsideViewAddedMethod) {
            // Guard against re-entrant calls coming back through the wrapped listener.
            return;
        }

        mIsInsideViewAddedMethod = true;

        if (mWrapperListener != null) {
            mWrapperListener.onChildViewAdded(parent, child);
        }

        mIsInsideViewAddedMethod = false;
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        if (mIsInsideViewRemovedMethod) {
            // Guard against re-entrant calls coming back through the wrapped listener.
            return;
        }

        mIsInsideViewRemovedMethod = true;

        if (mWrapperListener != null) {
            mWrapperListener.onChildViewRemoved(parent, child);
        }

        mIsInsideViewRemovedMethod = false;
    }
}
