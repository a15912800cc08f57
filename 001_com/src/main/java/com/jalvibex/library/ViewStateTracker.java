/*
 * Extends RectHistory with state for one view: weak references to the view and an anchor, hidden
 * and minimized flags, selection, focus-loss time and a forced flag. isExpired combines forced
 * with focusLostTime. isOverlayWindow caches the first answer it can determine. In this class,
 * isTimedOut, isStaleAt and isCoveredBy return false, clearState and onWindowBoundsChanged do
 * nothing, and getRectsForSize returns the stored history.
 */
package com.jalvibex.library;

import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.List;

class ViewStateTracker
extends RectHistory
{
    public boolean hidden;
    public boolean minimized;
    private boolean selected;
    final boolean wholeScreen;
    private Boolean overlayCache;
    private final WeakReference<View> viewRef;
    private final WeakReference<View> anchorRef;
    EditFieldType fieldType;
    Long focusLostTime;
    WeakReference ref;
    long startTime;
    Boolean forced;
    
    public ViewStateTracker(final View view, final View anchor, final boolean wholeScreen) {
        super();
        // Weak references do not keep the views alive, so the getters return null once a view is
        // collected.
        this.viewRef = ((view == null) ? null : new WeakReference<>(view));
        this.anchorRef = ((anchor == null) ? null : new WeakReference<>(anchor));
        this.wholeScreen = wholeScreen;
    }
    
    /**
     * Active only when the view is neither hidden nor minimized.
     */
    public boolean isActive() {
        return !this.hidden && !this.minimized;
    }
    
    public boolean getSelected() {
        return this.selected;
    }
    
    public void setSelected(final boolean selected) {
        this.selected = selected;
    }
    
    public View getViewRef() {
        return (viewRef == null) ? null : viewRef.get();
    }
    
    public View getAnchorView() {
        return (anchorRef == null) ? null : anchorRef.get();
    }
    
    public boolean isTimedOut(final long n) {
        return false;
    }
    
    public void clearState() {
    }
    
    public boolean isStaleAt(final long n) {
        return false;
    }
    
    public boolean isCoveredBy(final View view) {
        return false;
    }
    
    public boolean isExpired(final long n) {
        // True when forced, or when focus was lost at or after n.
        return Boolean.TRUE.equals(this.forced) || (this.focusLostTime != null && this.focusLostTime >= n);
    }
    
    /**
     * Ignores its arguments and returns the live history list.
     */
    public List getRectsForSize(final int rotation, final Size full, final long now) {
        return this.getRects();
    }
    
    /**
     * The answer is cached only once the root view has WindowManager layout params. The early
     * false returns are not cached and are checked again on the next call. After caching, the view
     * argument is ignored, and the result is true only for TYPE_APPLICATION.
     */
    public boolean isOverlayWindow(final View view) {
        if (this.overlayCache == null) {
            final View rootView = view.getRootView();
            if (rootView == null) {
                return false;
            }
            final ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            if (!(layoutParams instanceof WindowManager.LayoutParams)) {
                return false;
            }
            this.overlayCache = (((WindowManager.LayoutParams)layoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION);
        }
        return this.overlayCache;
    }
    
    public void onWindowBoundsChanged(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
    }
}
