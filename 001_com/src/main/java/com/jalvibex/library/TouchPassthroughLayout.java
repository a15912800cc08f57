package com.jalvibex.library;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BlendMode;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A full-size overlay added to a host ViewGroup. When not active it records touch and drag events
 * through a TouchTracker, then routes them itself to the host's other children, so it never keeps
 * input for itself. When active it acts as a plain FrameLayout and starts GONE.
 */
final class TouchPassthroughLayout extends FrameLayout {

    /**
     * Shared by every instance. hasOverlayChild relies on this id to find an overlay already
     * attached somewhere in a view tree.
     */
    private static final int overlayId = View.generateViewId();
    private static final String TAG = TouchPassthroughLayout.class.getSimpleName();

    private final int[] location = new int[2];
    private final GestureState dragState = new GestureState();
    private final TouchTracker dispatcher;
    private final boolean active;
    private boolean constructed;
    private boolean dispatchingDrag = false;
    private TouchTarget touchTargets = null;
    private ArrayList orderedChildren;
    private float[] tmpPoints;
    private Matrix tmpMatrix;
    private TouchSource touchSource = null;

    /**
     * Weak, so the overlay does not keep the host tracker alive. getHost returns null once it is
     * collected, and dispatch then stops recording.
     */
    private final WeakReference hostRef;

    public TouchPassthroughLayout(Context context, ViewTracker host, boolean active) {
        this(context, host, null, active);
    }

    public TouchPassthroughLayout(Context context, ViewTracker host, AttributeSet attrs, boolean active) {
        this(context, host, attrs, 0, active);
    }

    public TouchPassthroughLayout(Context context, ViewTracker host, AttributeSet attrs, int defStyleAttr, boolean active) {
        super(context, attrs, defStyleAttr);

        this.active = active;

        // Only the inactive (overlay) mode needs a host and a tracker. The active mode leaves both
        // null, and every override below falls through to FrameLayout.
        if (!active) {
            assert(host != null);
            hostRef = new WeakReference<>(host);
            dispatcher = new TouchTracker(this, host);
        } else {
            hostRef = null;
            dispatcher = null;
            setVisibility(View.GONE);
        }

        constructed = true;
    }

    /**
     * findViewById searches the whole subtree, so this also finds an overlay nested below a direct
     * child.
     */
    static boolean hasOverlayChild(View view) {
        return view.findViewById(overlayId) != null;
    }

    static void attachOverlay(ViewGroup parent, ViewTracker host) {
        // Builds the inactive, recording variant. configureAsOverlay runs before addView, so the
        // parent sees the fixed id and MATCH_PARENT params from the first layout.
        TouchPassthroughLayout layout = new TouchPassthroughLayout(parent.getContext(), host, false);

        layout.configureAsOverlay();
        parent.addView(layout);
    }

    private ViewTracker getHost() {
        return hostRef != null ? (ViewTracker) hostRef.get() : null;
    }

    @SuppressWarnings("unchecked")
    private ArrayList getOrderedChildren(ViewGroup host) {
        return buildOrderedChildren(host);
    }

    /**
     * Returns children sorted by Z for hit-testing, or null when plain index order is enough: one
     * child or fewer, or no child besides this one has a non-zero Z. The list is reused across
     * calls, and the caller clears it after use.
     */
    private ArrayList buildOrderedChildren(ViewGroup host) {
        int childCount = host.getChildCount();

        if (childCount <= 1 || !hasElevatedChild(host)) {
            return null;
        }

        if (orderedChildren == null) {
            orderedChildren = new ArrayList(childCount);
        } else {
            orderedChildren.clear();
            orderedChildren.ensureCapacity(childCount);
        }

        final boolean customOrder = isChildrenDrawingOrderEnabled();

        for (int i = 0; i < childCount; i++) {
            View child = host.getChildAt(getChildIndex(childCount, i, customOrder));
            float childElevation = child.getZ();
            // This is a stable insertion sort. A child moves ahead only of earlier children with a
            // strictly greater Z, so children with equal Z keep drawing order. Example: Z values
            // 0, 5, 2 come out as 0, 2, 5, with the topmost last.
            int insertIndex = i;

            while (insertIndex > 0 && ((View) orderedChildren.get(insertIndex - 1)).getZ() > childElevation) {
                insertIndex--;
            }

            orderedChildren.add(insertIndex, child);
        }

        return orderedChildren;
    }

    private boolean hasElevatedChild(ViewGroup host) {
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);

            // This overlay is skipped because its getZ is always 100 more than its real Z.
            // Counting it would make every host look elevated.
            if (child != this && child.getZ() != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * When custom order is on, maps a drawing position to a child index through
     * getChildDrawingOrder. A result at or above childCount is rejected with an exception.
     */
    private int getChildIndex(int childCount, int index, boolean customOrder) {
        if (customOrder) {
            int resolvedIndex = getChildDrawingOrder(childCount, index);

            if (resolvedIndex >= childCount) {
                throw new IndexOutOfBoundsException("getChildDrawingOrder() "
                        + "returned invalid index " + resolvedIndex
                        + " (child count is " + childCount + ")");
            }

            return resolvedIndex;
        }

        return index;
    }

    @SuppressWarnings("unchecked")
    private static View getChildAt(ArrayList orderedChildren, ViewGroup host, int index) {
        if (orderedChildren != null) {
            View child = (View) orderedChildren.get(index);

            if (child == null) {
                throw new RuntimeException("Invalid preorderedList contained null "
                        + "child at index " + index);
            }

            return child;
        } else {
            return host.getChildAt(index);
        }
    }

    /**
     * Linear scan of the linked target list. Returns null when the child holds no pointers yet.
     */
    private  TouchTarget findTouchTarget(View child) {
        for (TouchTarget target = touchTargets; target != null; target = target.next) {
            if (target.view == child) {
                return target;
            }
        }

        return null;
    }

    /**
     * New targets are pushed at the head, so the list runs newest first and its tail is the oldest
     * target.
     */
    private TouchTarget addTouchTarget(View child, int pointerMask) {
        final TouchTarget target = TouchTarget.obtain(child, pointerMask);
        target.next = touchTargets;
        touchTargets = target;

        return target;
    }

    private void resetTouchState() {
        clearTouchTargets();
    }

    /**
     * Clears the given pointer bits from every target, then unlinks and recycles any target left
     * with no bits. A mask of -1 drops every target. Example: a target mask of 0b0110 with mask
     * 0b0010 leaves 0b0100, and the target stays.
     */
    private void removePointers(int mask) {
        TouchTarget target = touchTargets;
        TouchTarget predecessor = null;

        while (target != null) {
            TouchTarget next = target.next;

            // The compound assignment runs only when the target holds some of the bits, so targets
            // holding none are left untouched.
            if ((target.pointerMask & mask) != 0 && (target.pointerMask &= ~mask) == 0) {
                if (predecessor == null) {
                    touchTargets = next;
                } else {
                    predecessor.next = next;
                }

                target.recycle();
                target = next;

                continue;
            }

            predecessor = target;
            target = next;
        }
    }

    /**
     * Dispatches with the cancel flag to every current target, then empties the list. With a null
     * event a cancel at the current uptime is built here, and since this method owns it, it is
     * recycled here.
     */
    private void cancelTouchTargets(ViewGroup host, MotionEvent ev) {
        if (touchTargets == null) {
            return;
        }

        boolean localEvent = false;
        if (ev == null) {
            long now = SystemClock.uptimeMillis();
            ev = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
            ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            localEvent = true;
        }

        for (TouchTarget target = touchTargets; target != null; target = target.next) {
            dispatchTouchToChild(ev, true, host, target.view, target.pointerMask);
        }

        clearTouchTargets();

        if (localEvent) {
            ev.recycle();
        }
    }

    private void clearTouchTargets() {
        TouchTarget target = touchTargets;

        if (target != null) {
            TouchTarget next;

            do {
                next = target.next;
                target.recycle();
                target = next;
            } while (target != null);

            touchTargets = null;
        }
    }

    private boolean dispatchTouchToChild(MotionEvent ev, boolean cancel, ViewGroup host, View child, int desiredPointerIdBits) {
        // The overlay never dispatches to itself, so an event cannot loop back into this view.
        if (child == this) {
            return false;
        }

        return TouchReflection.dispatchTransformedTouchEvent(host, ev, cancel, child, desiredPointerIdBits);
    }

    private static float getPointerX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    private static float getPointerY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }

    /**
     * Maps a host-space point into the child's local space (scroll and position offset, then the
     * inverse of the child's transform) and tests it against the child's size. Example: x=150,
     * host scrollX 0 and child left 100 give local x=50.
     */
    private boolean dispatchTransformed(float x, float y, View view, View child) {
        float[] localXY = getTempPoints();

        localXY[0] = x + (view.getScrollX() - child.getLeft());
        localXY[1] = y + (view.getScrollY() - child.getTop());

        final Matrix matrix = child.getMatrix();

        if (!matrix.isIdentity()) {
            if (tmpMatrix == null) {
                tmpMatrix = new Matrix();
            }

            // A non-invertible matrix, such as one with zero scale, leaves the point offset but
            // not transformed.
            if (matrix.invert(tmpMatrix)) {
                tmpMatrix.mapPoints(localXY);
            }

            tmpMatrix.reset();
        }

        return isTouchInView(child, localXY[0], localXY[1], 0f);
    }

    /**
     * Bounds are half-open: x equal to the width is outside. The slop widens the box by the same
     * amount on every side.
     */
    private static boolean isTouchInView(View view, float x, float y, final float touchXSlop) {
        return x >= -touchXSlop && y >= -touchXSlop && (x < view.getRight() - view.getLeft() + touchXSlop) && (y < view.getBottom() - view.getTop() + touchXSlop);
    }

    private float[] getTempPoints() {
        if (tmpPoints == null) {
            tmpPoints = new float[2];
        }

        return tmpPoints;
    }

    /**
     * A view with an animation attached counts as visible even when INVISIBLE or GONE, so it can
     * still be hit.
     */
    private static boolean isViewVisible(View view) {
        return view.getVisibility() == View.VISIBLE
                || view.getAnimation() != null;
    }

    /**
     * Does nothing for active layouts. In overlay mode the setters called here are the overrides
     * below, which pin these values.
     */
    public void configureAsOverlay() {
        if (active) {
            return;
        }

        setId(overlayId);
        setBackgroundColor(Color.TRANSPARENT);

        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * In overlay mode the id is pinned to overlayId whatever is passed, which keeps
     * hasOverlayChild working.
     */
    @Override
    public void setId(int id) {
        if (active) {
            super.setId(id);
            return;
        }

        super.setId(overlayId);
    }

    /**
     * In overlay mode this and the following background, foreground, tint, padding, alpha and clip
     * setters ignore their arguments. Outside callers therefore cannot make the overlay visible,
     * padded or clipped.
     */
    @Override
    public void setBackgroundColor(int color) {
        if (active) {
            super.setBackgroundColor(color);
            return;
        }

        super.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void setBackgroundResource(int resId) {
        if (active) {
            super.setBackgroundResource(resId);
            return;
        }

        // The resource is not loaded. A transparent color is set instead.
        super.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void setBackground(Drawable drawable) {
        if (active || !constructed) {
            super.setBackground(drawable);
            return;
        }

        super.setBackground(null);
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        if (active || !constructed) {
            super.setBackgroundDrawable(drawable);
            return;
        }

        super.setBackgroundDrawable(null);
    }

    @Override
    public void setBackgroundTintList(ColorStateList tintList) {
        if (active) {
            super.setBackgroundTintList(tintList);
        }
    }

    @Override
    public void setBackgroundTintMode(PorterDuff.Mode tintMode) {
        if (active) {
            super.setBackgroundTintMode(tintMode);
        }
    }

    @Override
    public void setBackgroundTintBlendMode(BlendMode blendMode) {
        if (active) {
            super.setBackgroundTintBlendMode(blendMode);
        }
    }

    @Override
    public void setForeground(Drawable foreground) {
        if (active || !constructed) {
            super.setForeground(foreground);
        }
    }

    @Override
    public void setForegroundTintList(ColorStateList tint) {
        if (active) {
            super.setForegroundTintList(tint);
        }
    }

    @Override
    public void setForegroundTintMode(PorterDuff.Mode tintMode) {
        if (active) {
            super.setForegroundTintMode(tintMode);
        }
    }

    @Override
    public void setForegroundTintBlendMode(BlendMode blendMode) {
        if (active) {
            super.setForegroundTintBlendMode(blendMode);
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (active) {
            super.setPadding(left, top, right, bottom);
            return;
        }

        super.setPadding(0, 0, 0, 0);
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        if (active) {
            super.setPaddingRelative(start, top, end, bottom);
            return;
        }

        super.setPaddingRelative(0, 0, 0, 0);
    }

    @Override
    public void setAlpha(float alpha) {
        if (active || !constructed) {
            super.setAlpha(alpha);
        }
    }

    /**
     * Applies in both modes: the reported Z is always the real Z plus 100. Any code ordering
     * children by Z therefore places this layout above siblings with ordinary elevation.
     */
    @Override
    public float getZ() {
        return 100 + super.getZ();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (active) {
            super.setLayoutParams(params);
            return;
        }

        // The caller's params object itself is changed to MATCH_PARENT, not a copy.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        super.setLayoutParams(params);
    }

    @Override
    public void setClipBounds(Rect clipBounds) {
        if (active) {
            super.setClipBounds(clipBounds);
        }
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        if (active) {
           return super.dispatchDragEvent(event);
        }

        int action = event.getAction();

        // Re-entry guard. While the host re-dispatches the event below, a call back into this view
        // returns false instead of recording and forwarding the same event again.
        if (dispatchingDrag) {
            return false;
        }

        ViewParent parent = this.getParent();
        ViewGroup host;

        // Abort if the host is detached:
        if ((host = parent instanceof ViewGroup ? (ViewGroup) parent : null) == null) {
            // Tracked drag elements are released whenever the overlay has no ViewGroup parent.
            dragState.releaseAll();

            return false;
        }

        boolean handled = true;

        // Delegate to the original implementation when disabled:
        ViewTracker dispatchTo = getHost();
        if (dispatchTo == null || !dispatchTo.isEnabled()) {
            return super.dispatchDragEvent(event);
        }

        // Keep track of the gesture
        dragState.reset();
        dragState.startX = event.getX();
        dragState.startY = event.getY();

        try {
            // Any failure, including OutOfMemoryError, is logged and not rethrown. The event then
            // falls back to FrameLayout handling.
            dispatcher.dispatch(new DragEventSnapshot(event, touchSource), null);
        } catch (Exception | OutOfMemoryError e) {
            Logger.logError(TAG, "Failed to register drag event.", e);

            // Delegate to original implementation when failed:
            handled = super.dispatchDragEvent(event);
        }

        // Hide self while the host dispatches location and drop events:
        if (action == DragEvent.ACTION_DRAG_LOCATION || action == DragEvent.ACTION_DROP) {
            dispatchingDrag = true;
            // Collapsing the width to zero empties this view's bounds, so the host's hit test
            // finds the view underneath the overlay. The right edge is restored right after, and
            // the host's result replaces handled.
            int l = this.getRight();

            this.setRight(this.getLeft());
            handled = host.dispatchDragEvent(event);
            this.setRight(l);

            dispatchingDrag = false;
        }

        // Release tracked elements:
        if (action == DragEvent.ACTION_DRAG_ENDED) {
            dragState.releaseAll();
        }

        return handled;
    }

    /**
     * Recording happens before the parent check, so an event is recorded even when it cannot be
     * forwarded. Returns false, not consumed, when the host tracker is gone or disabled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (active) {
            return super.dispatchTouchEvent(ev);
        }

        // Ignore the event when disabled
        ViewTracker dispatchTo = getHost();
        if (dispatchTo == null || !dispatchTo.isEnabled()) {
            return false;
        }

        try {
            dispatcher.dispatch(new MotionEventWrapper(ev), this);
        } catch (Exception | OutOfMemoryError e) {
            Logger.logError(TAG, "Failed to register touch event.", e);

            return false;
        }

        ViewParent parent = getParent();
        ViewGroup host;

        // Abort if the host is detached:
        if ((host = parent instanceof ViewGroup ? (ViewGroup) parent : null) == null) {
            return false;
        }

        // Moves overlay-local coordinates into host view coordinates, which dispatchTransformed
        // expects. Example: overlay left 0 and host scrollY 200 give offsetY 200, so y=500 becomes
        // y=300.
        float offsetX = host.getScrollX() - getLeft();
        float offsetY = host.getScrollY() - getTop();

        // Offset as if the coordinates are on the host content:
        ev.offsetLocation(-offsetX, -offsetY);

        // The shift is undone even if dispatch throws, because the event object belongs to the
        // caller.
        try {
            return dispatchTouchToChildren(host, ev);
        } finally {
            // Revert the coordinate offset back:
            ev.offsetLocation(offsetX, offsetY);
        }
    }

    /**
     * ViewGroup-style dispatch over the host's children. Down events choose targets, and later
     * events go to the targets that hold their pointer bits. Events rejected by the security
     * filter return false.
     */
    public boolean dispatchTouchToChildren(ViewGroup host, MotionEvent ev) {
        boolean handled = false;
        if (!onFilterTouchEventForSecurity(ev)) {
            return handled;
        }

        final int action = ev.getAction();
        final int actionMasked = action & MotionEvent.ACTION_MASK;

        // Handle an initial down.
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // Throw away all previous state when starting a new touch gesture.
            cancelTouchTargets(host, ev);
            resetTouchState();
        }

        // Check for cancelation.
        final boolean canceled = actionMasked == MotionEvent.ACTION_CANCEL;

        final boolean isMouseEvent;

        if (ev.getSource() == InputDevice.SOURCE_MOUSE) {
            isMouseEvent = true;
        } else {
            isMouseEvent = false;
        }

        // Mouse events are never split, so a single target receives all pointers.
        final boolean split = host.isMotionEventSplittingEnabled() && !isMouseEvent;

        TouchTarget newTouchTarget = null;
        boolean alreadyDispatchedToNewTouchTarget = false;

        if (!canceled) {
            // Hover moves also start a target search. The targets are reset after each one below,
            // so every hover move is hit-tested again.
            if (actionMasked == MotionEvent.ACTION_DOWN || (split && actionMasked == MotionEvent.ACTION_POINTER_DOWN)
                    || actionMasked == MotionEvent.ACTION_HOVER_MOVE) {
                final int actionIndex = ev.getActionIndex();
                // -1 selects all pointer ids
                final int idBitsToAssign = split ? 1 << ev.getPointerId(actionIndex) : -1;

                // Clean up earlier touch targets for this pointer id in case they
                // have become out of sync.
                removePointers(idBitsToAssign);

                final int childCount = host.getChildCount();

                if (childCount != 0) {
                    final float x = getPointerX(ev, actionIndex);
                    final float y = getPointerY(ev, actionIndex);
                    // Find a child that can receive the event.
                    // Scan children from front to back.
                    final ArrayList preorderedList = getOrderedChildren(host);
                    final boolean customOrder = preorderedList != null;

                    // Scans from the topmost position down. The first visible child under the
                    // point that accepts the event becomes its target.
                    for (int i = childCount - 1; i >= 0; i--) {
                        View child;
                        final int childIndex = getChildIndex(childCount, i, customOrder);
                        child = getChildAt(preorderedList, host, childIndex);

                        if (child == this) {
                            continue;
                        }

                        if (!isViewVisible(child)) {
                            continue;
                        }

                        if (!dispatchTransformed(x, y, host, child)) {
                            continue;
                        }

                        newTouchTarget = findTouchTarget(child);
                         if (newTouchTarget != null) {
                            // Child is already receiving touch within its bounds.
                            // Give it the new pointer in addition to the ones it is handling.
                            newTouchTarget.pointerMask |= idBitsToAssign;
                            break;
                        }

                        // Dispatch to child to see if it can handle the event
                        if (dispatchTouchToChild(ev, false, host, child, idBitsToAssign)) {
                            if (preorderedList != null) {
                                for (int j = 0; j < childCount; j++) {
                                    View original = host.getChildAt(i);
                                    if (host.getChildAt(childIndex) == original) {
                                        break;
                                    }
                                }
                            }

                            newTouchTarget = addTouchTarget(child, idBitsToAssign);
                            alreadyDispatchedToNewTouchTarget = true;
                            break;
                        }
                    }

                    // Cleared so the reused list holds no view references until it is next
                    // rebuilt.
                    if (preorderedList != null) preorderedList.clear();
                }

                // If we didn't find a child to claim the event, then just
                // dispatch to the last touch target.
                if (newTouchTarget == null && this.touchTargets != null) {
                    newTouchTarget = this.touchTargets;

                    // Walks to the tail, which is the oldest target.
                    while (newTouchTarget.next != null) {
                        newTouchTarget = newTouchTarget.next;
                    }

                    newTouchTarget.pointerMask |= idBitsToAssign;
                }
            }
        }

        boolean consumed;
        if (this.touchTargets == null) {

            // No touch targets so treat this as an ordinary view.
            consumed = dispatchTouchToChild(ev, canceled, host, null, -1);
        } else {
            // Dispatch to touch targets, excluding the new touch target if we already
            // dispatched to it.
            TouchTarget target = this.touchTargets;

            consumed = false;

            while (target != null) {
                TouchTarget next = target.next;

                // The child that just accepted the down event is not sent it a second time.
                if (alreadyDispatchedToNewTouchTarget && target == newTouchTarget) {
                    consumed = true;
                } else {
                    if (dispatchTouchToChild(ev, false, host, target.view, target.pointerMask)) {
                        consumed = true;
                    }
                }

                target = next;
            }
        }

        // Update list of touch targets for pointer up or cancel, if needed.
        if (canceled || actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_HOVER_MOVE) {
            resetTouchState();
        } else if (split && actionMasked == MotionEvent.ACTION_POINTER_UP) {
            final int actionIndex = ev.getActionIndex();
            final int idBitsToRemove = 1 << ev.getPointerId(actionIndex);
            removePointers(idBitsToRemove);
        }

        return consumed;
    }

    /**
     * A node in a singly linked list pairing a view with its pointer bits. Nodes are recycled
     * through a static pool shared by all instances.
     */
    private static final class TouchTarget {

        /**
         * The pool is static, so this lock guards it across every layout and thread.
         */
        private static final Object EMPTY_LOCK = new Object[0];
        private static TouchTarget pool;
        private static int poolSize;
        public View view;
        public int pointerMask;
        public TouchTarget next;

        public static TouchTarget obtain(View child, int pointerMask) {
            if (child == null) {
                throw new IllegalArgumentException("child must be non-null");
            }

            final TouchTarget target;

            synchronized (EMPTY_LOCK) {
                if (pool == null) {
                    target = new TouchTarget();
                } else {
                    target = pool;
                    pool = target.next;
                    --poolSize;
                    target.next = null;
                }
            }

            target.view = child;
            target.pointerMask = pointerMask;

            return target;
        }

        /**
         * Recycling clears view, so a second recycle throws. Past 32 pooled nodes the node is
         * simply dropped.
         */
        public void recycle() {
            if (view == null) {
                throw new IllegalStateException("already recycled once");
            }

            synchronized (EMPTY_LOCK) {
                if (poolSize < 32) {
                    next = pool;
                    pool = this;
                    ++poolSize;
                } else {
                    next = null;
                }

                this.view = null;
            }
        }
    }
}
