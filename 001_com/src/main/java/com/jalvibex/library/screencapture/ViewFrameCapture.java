/*
 * Renders the app's own windows into an inherited bitmap by drawing their root views in software,
 * on a schedule driven by the main thread. obtainFrame takes the shared capture lock, or
 * reschedules itself if the lock is busy. captureFrame then picks and orders the top activity's
 * windows, checks for running animations and for secure blocking, and has processDecorViews draw
 * each window into the inherited canvas. Around each draw, active RippleDrawables are silenced and
 * then restored. In video mode, captureFrame always posts frameObtainRunnable, which queues the
 * next capture and hands pixelBuffer to the listener. lastFrameTime is the shared result: null
 * means no usable frame.
 */
package com.jalvibex.library.screencapture;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Size;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.ObjectUtils;
import com.jalvibex.library.ThreadHelper;
import com.jalvibex.library.ThreadUtils;
import com.jalvibex.library.CanvasRecorder;
import com.jalvibex.library.ReflectionUtils;
import com.jalvibex.library.Flags;
import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.Orientation;
import com.jalvibex.library.ViewTracker;
import com.jalvibex.library.WindowTracker;
import com.jalvibex.library.PlaneLayout;
import com.jalvibex.library.ArrayUtils;
import com.jalvibex.library.StateListener;
import com.jalvibex.library.RectUtils;
import com.jalvibex.library.ViewUtils;
import com.jalvibex.library.shared.types.ActivityThemeInfo;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.CaptureMode;
import com.jalvibex.library.TimedFlag;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * All drawing goes through the inherited canvas, bitmap, bounds and paint, under CaptureLocks. The
 * Runnables post to the main handler and to the constructor's handler, so every capture step runs
 * on one of those two.
 */
final class ViewFrameCapture extends BitmapFrameCapture {
    private static final String TAG = "h";

    /**
     * Holds the four reflected ripple fields of one RippleDrawable, so the drawable can be drawn
     * without press effects and then put back. The entry at index i of rippleStates belongs to the
     * drawable at index i of rippleDrawables, and entries are reused from frame to frame.
     */
    private static class RippleState {
        Object savedMask;
        Object savedRipples;
        boolean savedBackgroundActive;
        boolean savedRippleActive;

        /**
         * Reads each field, keeps the value, and then clears it to false or null. If
         * restoreRippleState is not called afterwards, the drawable stays cleared and its visible
         * ripple is lost.
         */
        void saveRippleState(RippleDrawable drawable) throws IllegalAccessException, NoSuchFieldException {
            savedBackgroundActive = ViewReflection.getRippleActiveField().getBoolean(drawable);
            ViewReflection.getRippleActiveField().setBoolean(drawable, false);
            savedRippleActive = ViewReflection.getBackgroundActiveField().getBoolean(drawable);
            ViewReflection.getBackgroundActiveField().setBoolean(drawable, false);
            savedRipples = ViewReflection.getRippleField().get(drawable);
            ViewReflection.getRippleField().set(drawable, null);
            savedMask = ViewReflection.getRippleBackgroundField().get(drawable);
            ViewReflection.getRippleBackgroundField().set(drawable, null);
        }

        /**
         * Writes each saved value back into the same reflected field it was read from in
         * saveRippleState, which undoes the clearing exactly.
         */
        void restoreRippleState(RippleDrawable drawable) throws IllegalAccessException, NoSuchFieldException {
            ViewReflection.getRippleActiveField().setBoolean(drawable, savedBackgroundActive);
            ViewReflection.getBackgroundActiveField().setBoolean(drawable, savedRippleActive);
            ViewReflection.getRippleField().set(drawable, savedRipples);
            ViewReflection.getRippleBackgroundField().set(drawable, savedMask);
        }
    }

    /**
     * Set from touch state by touchListener and read by isCaptureBlocked. Every access
     * synchronizes on the flag itself.
     */
    private final TimedFlag touchDebouncer = new TimedFlag(250, TimedFlag.TriggerMode.OnFalse);

    /**
     * Volatile because start sets it on the caller's thread while drawing reads it. The first full
     * draw after start clears it, once it has also drawn the background explicitly.
     */
    private volatile boolean initialDrawPending;

    /**
     * Set by collectRippleDrawables when a ripple is still animating. processDecorViews resets it
     * per frame and then drops the frame.
     */
    private boolean skipFrame;
    /**
     * Becomes true once collecting or restoring ripple state fails. Nothing here resets it, so
     * from then on ripple collection and restores stop for the life of this object.
     */
    private boolean stateDirty;
    /**
     * Ripples whose state was saved and cleared this frame. It runs parallel to rippleStates and
     * is emptied by every restoreViewsState.
     */
    private final ArrayList rippleDrawables = new ArrayList();
    private final ArrayList rippleStates = new ArrayList();
    /**
     * Views whose ripples had exiting ripples. They are invalidated after the restore so they
     * redraw in their real state.
     */
    private final ArrayList invalidateViews = new ArrayList();
    /**
     * Weak keys let a detached decor view and its cached child list be collected. Each list is
     * rebuilt by collectChildViews and emptied after drawDecorChildren uses it.
     */
    private final WeakHashMap<View, List<View>> childViewsByDecor = new WeakHashMap<>();

    /**
     * Set after the first lookup attempt, even a failed one, so the AnimationHandler reflection is
     * tried only once.
     */
    private boolean animationFieldsResolved;
    private List animationCallbacks;

    /**
     * Scratch input for getViewsFromWindowManager. It is cleared before and after each use and
     * never escapes that method.
     */
    private final ArrayList<View> viewsToDraw = new ArrayList<>();
    private final Rect tempRect = new Rect();

    /**
     * The three flags below stay true once set. Each one turns off a reflective drawing path after
     * it has failed.
     */
    private boolean dependencySortFailed = false;
    private boolean noBackgroundDrawFailed = false;
    private boolean backgroundDrawFailed;

    /**
     * The non-blocking video capture entry point. It is scheduled on the main handler by start, by
     * frameObtainRunnable, and by obtainFrame when the lock is busy.
     */
    private final Runnable videoFrameTask = new Runnable() {
        @Override
        public void run() {
            obtainFrame(CaptureMode.Video, false);
        }
    };

    /**
     * Posted to the constructor's handler after each video capture. It queues the next capture and
     * then delivers the current frame under the capture lock.
     */
    private final Runnable frameObtainRunnable = new Runnable() {
        @Override
        public void run() {
            CaptureLocks.acquireCaptureLock();

            try {
                if (!isScreenCaptureRunning()) {
                    return;
                }

                // Scheduling comes before delivery, so an exception from the listener, which the
                // catch swallows, cannot stop the capture loop. The delay is computed from
                // lastFrameTime.
                ThreadUtils.runDelayed(ThreadHelper.getMainHandler(), videoFrameTask, FrameCaptureBase.computeFrameIntervalMs(lastFrameTime));

                final int frameOrientation = DeviceInfoProvider.getInstance().getOrientation();
                final Size frameBounds = DeviceInfoProvider.getInstance().getScreenSize();

                if (lastFrameTime == null) {
                    // No new frame was drawn, so pixelBuffer is passed on unchanged, stamped with
                    // the current time, with the flag set to true.
                    listener.onFrameAvailable(pixelBuffer, planeLayout, diskStatus, System.currentTimeMillis(), true, frameOrientation, frameBounds, display);
                } else {
                    // Pixels are copied only when diskStatus is enabled. Rewinding first makes the
                    // copy start at position 0.
                    if (diskStatus.isHealthy()) {
                        pixelBuffer.rewind();
                        bitmap.copyPixelsToBuffer(pixelBuffer);
                    }
                    listener.onFrameAvailable(pixelBuffer, planeLayout, diskStatus, lastFrameTime, false, frameOrientation, frameBounds, display);
                }
            } catch (Exception | OutOfMemoryError ex) {
                JalvibexLog.logError(TAG, "mObtainNextFrameRunnable failed", ex);
            } finally {
                CaptureLocks.releaseCaptureLock();
            }
        }
    };

    /**
     * Any scroll in a registered view tree marks throttleShort as active. isCaptureBlocked reads
     * that flag.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        public void onScrollChanged() {
            synchronized (throttleShort) {
                throttleShort.updateState(true);
            }
        }
    };

    private final StateListener touchListener = new StateListener() {
        @Override
        public void onStateChanged(boolean isTouchContinuing) {
            synchronized (touchDebouncer) {
                touchDebouncer.setActive(isTouchContinuing);
            }
        }
    };

    public ViewFrameCapture(ScreenCaptureEventListener screenCaptureListenerEngineEvents, Handler handler, ScreenCapture screenCapture, InternalVideoMode videoMode, Display display) {
        super(screenCaptureListenerEngineEvents, handler, screenCapture, videoMode, display);
    }

    /**
     * Blocking applies only in secure mode or while an unprotected view is present. Outside those
     * cases this always returns false. Otherwise capture is blocked while any of the short, long
     * or gesture flags is held.
     */
    private boolean isCaptureBlocked() {
        if (!JalvibexCore.getInstance().isSecureMode() && !JalvibexCore.getInstance().getSecureViewManager().hasUnprotectedView()) {
            return false;
        }

        boolean captureHeld;
        synchronized (throttleShort) {
            captureHeld = throttleShort.isHeld();
        }

        boolean gestureHeld;
        synchronized (touchDebouncer) {
            gestureHeld = touchDebouncer.isHeld();
        }

        return captureHeld || throttleLong.isHeld() || gestureHeld;
    }

    /**
     * Prefers the ordered window list from the window manager. If that is empty or null, it falls
     * back to the activity's decor view alone, and returns null if there is none.
     */
    private List getViewsForActivity(Activity activity) {
        final List viewsFromWm = getViewsFromWindowManager(activity);
        if (!ArrayUtils.isEmptyList(viewsFromWm)) { return viewsFromWm; }

        View decorView = getDecorView(activity);
        return decorView != null ? Collections.singletonList(decorView) : null;
    }

    /**
     * Returns the windows to draw, bottom first. It walks the ordered windows from the topmost
     * down, prepending each one, and stops after the first opaque, non-floating activity or dialog
     * window, because anything below it is hidden. For example, collected [A, D, P], where D
     * floats and A is opaque, gives [A, D, P]. If A were translucent with no opaque background,
     * the walk would go on below it. On an exception the partial list is returned.
     */
    private List getViewsFromWindowManager(Activity activity) {
        if (flagged) { return null; }

        // This local list shadows the field of the same name. this.viewsToDraw is the ordered
        // input, and this local list is the result.
        final List viewsToDraw = new LinkedList();

        try {
            final List allViews = WindowTracker.getInstance().getRootViews();
            if (allViews == null) {
                return null;
            }

            this.viewsToDraw.clear();

            collectViews(allViews, activity, this.viewsToDraw);

            for (int i = this.viewsToDraw.size() - 1; i >= 0; --i) {
                View rootView = this.viewsToDraw.get(i);
                if (rootView.getContext() != null) {
                    viewsToDraw.add(0, rootView);

                    // The cast holds because addWindowViews only keeps views whose layout params
                    // are WindowManager.LayoutParams.
                    final WindowManager.LayoutParams rootLayoutParams = (WindowManager.LayoutParams) rootView.getLayoutParams();

                    if (rootLayoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                        Activity rootViewActivity = ViewUtils.findActivity(rootView);
                        if (rootViewActivity != null) {
                            final ActivityThemeInfo activityThemeInfo = getActivityThemeInfo(rootViewActivity, rootViewActivity.getTheme());
                            if (isStandardWindow(rootView, activityThemeInfo)) {
                                break;
                            }
                        } else {
                            // A base application window with no findable activity makes the whole
                            // list unusable, so the caller falls back to the decor view.
                            return null;
                        }
                    } else if (rootLayoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                        if (rootView.getContext() instanceof ContextThemeWrapper) {
                            final ActivityThemeInfo themeInfo = getActivityThemeInfo(rootView.getContext(), rootView.getContext().getTheme());
                            if (isStandardWindow(rootView, themeInfo)) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            JalvibexLog.logError(TAG, "getViewsToDrawFromWindowManager failed", ex);
        } finally {
            this.viewsToDraw.clear();
        }

        return viewsToDraw;
    }

    /**
     * Removing before adding keeps each tree with at most one copy of scrollListener, even when
     * the same window set is registered again.
     */
    private void registerScrollListeners(List<View> views) {
        for (View viewRoot : views) {
            viewRoot.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            viewRoot.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    /**
     * The order of the steps matters. Windows are first sorted by activity timestamp, then the
     * target activity is raised to the topmost activity slot, and finally each dialog is moved
     * above its own activity.
     */
    private void collectViews(List<View> allViews, Activity activity, ArrayList<View> resultViews) {
        if (!allViews.isEmpty()) {
            addWindowViews(allViews, resultViews);
            moveActivityViewToFront(resultViews, activity);
            reorderDialogViews(resultViews);
        }
    }

    /**
     * Swaps the target activity's window with the last base application window at or after it, so
     * it becomes the topmost activity window. For example, [A1, A2(target), P, A3] gives
     * frontIndex 3 and becomes [A1, A3, P, A2]. Nothing happens if the target is missing or
     * already last.
     */
    private static void moveActivityViewToFront(ArrayList<View> resultViews, Activity targetActivity) {
        int activityIndex = indexOfActivityWindow(resultViews, targetActivity);
        if (!(activityIndex >= 0 && activityIndex < resultViews.size() - 1)) {
            return;
        }

        // Find the last base application window at or after the activity window.
        int frontIndex = 0;
        for (int i = resultViews.size() - 1; i >= activityIndex; --i) {
            if (BitmapFrameCapture.isBaseApplicationWindow(resultViews.get(i))) {
                frontIndex = i;
                break;
            }
        }

        if (frontIndex > activityIndex) {
            View activityWindow = resultViews.get(activityIndex);
            resultViews.set(activityIndex, resultViews.get(frontIndex));
            resultViews.set(frontIndex, activityWindow);
        }
    }

    /**
     * For each TYPE_APPLICATION window whose base context is an Activity, if that activity's
     * window sits at a higher index, the two are swapped so the dialog ends up above its activity.
     */
    private static void reorderDialogViews(ArrayList<View> resultViews) {
        for (int i = 0; i < resultViews.size(); ++i) {
            final View viewToProcess = resultViews.get(i);
            final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) viewToProcess.getLayoutParams();
            if (layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                if (viewToProcess.getContext() instanceof ContextThemeWrapper) {
                    final ContextThemeWrapper dialogContext = (ContextThemeWrapper) viewToProcess.getContext();
                    if (dialogContext.getBaseContext() instanceof Activity) {
                        int activityWindowIndex = indexOfActivityWindow(resultViews, (Activity)dialogContext.getBaseContext());
                        if (activityWindowIndex > i) {
                            resultViews.set(i, resultViews.get(activityWindowIndex));
                            resultViews.set(activityWindowIndex, viewToProcess);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first base application window whose activity is the target, or -1
     * if there is none.
     */
    private static int indexOfActivityWindow(ArrayList<View> resultViews, Activity targetActivity) {
        for (int j = 0; j < resultViews.size(); ++j) {
            View view = resultViews.get(j);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                if (ViewUtils.findActivity(view) == targetActivity) {
                    return j;
                }
            }
        }
        return -1;
    }

    /**
     * Builds resultViews together with the parallel timestamp list pendingItems. Other window
     * types are appended with timestamp 0. A base application window is kept only if its
     * activity's identity name has an entry in pendingViews, and it is inserted by that entry's
     * time.
     */
    private void addWindowViews(List<View> windowViews, ArrayList<View> resultViews) {
        pendingItems.clear();
        pendingViews.clear();
        // pendingViews is cleared and then filled by the lifecycle info before the lookups below
        // read it.
        JalvibexCore.getInstance().getLifecycleInfo().setIgnoredActivities(pendingViews);

        for (int i = 0; i < windowViews.size(); ++i) {
            View view = windowViews.get(i);

            if (view != null) {
                if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                    continue;
                }

                final WindowManager.LayoutParams windowParams = (WindowManager.LayoutParams) view.getLayoutParams();
                if (windowParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                    final Activity activity = ViewUtils.findActivity(view);
                    if (activity != null) {
                        String name = ObjectUtils.identityName(activity);
                        Long time = BitmapFrameCapture.findEntryValue(pendingViews, name);
                        if (time != null) {
                            insertSortedByTimestamp(resultViews, pendingItems, view, time);
                        }
                    }
                } else {
                    resultViews.add(view);
                    pendingItems.add(0l);
                }
            }
        }
    }

    /**
     * Inserts before the first entry whose timestamp is not below time, so equal timestamps go in
     * front. For example, timestamps [0, 0, 500] and time 300 give position 2, which yields [0, 0,
     * 300, 500]. Both lists stay aligned.
     */
    private static void insertSortedByTimestamp(ArrayList<View> resultViews, ArrayList<Long> pendingItems, View view, Long time) {
        int position;
        for (position = 0; position < resultViews.size(); position++) {
            if (pendingItems.get(position) < time) {
                continue;
            }

            break;
        }

        resultViews.add(position, view);
        pendingItems.add(position, time);
    }

    /**
     * For each window, ripple states are collected first. If a ripple is still animating, or the
     * orientation changed since capture began, the frame is dropped, the ripple state is restored,
     * and the loop stops. Otherwise the window is drawn and its state is always restored in the
     * finally block.
     */
    private void processDecorViews(List<View> decorViews, Orientation currentOrientation) {
        // A held throttleMedium makes exiting ripples drop the frame too, not only active ones.
        boolean throttleMedium = this.throttleMedium.isHeld();
        skipFrame = false;
        for (int i = 0; i < decorViews.size(); i++) {
            if (!stateDirty) {
                // A false return means collection threw. stateDirty then stops all further
                // collection and restores.
                stateDirty = !collectAnimatingViews(decorViews.get(i), throttleMedium);
            }

            if (skipFrame) {
                lastFrameTime = null;
                if (!stateDirty) {
                    stateDirty = !restoreViewsState();
                }
                break;
            }

            // Orientation is rechecked for each window, so that a rotation during a multi-window
            // capture does not mix layouts in one frame.
            Orientation orientation = Orientation.current();
            if (orientation == currentOrientation) {
                View decorView = decorViews.get(i);
                handleCoordinatorLayouts(decorView, decorView);

                // The tracked window frame is preferred. If the fallback also fails, the rect
                // stays null, and updateFrameBitmap2 then decides whether the view can still be
                // drawn.
                Rect decorViewRect = WindowTracker.getInstance().getWinFrame(decorView);
                if (decorViewRect == null) {
                    try {
                        decorViewRect = getDecorViewBounds(decorView, false);
                    } catch (Exception ex) {
                        JalvibexLog.logError(TAG, "Failed to get decor view rect via getDecorViewRect()", ex);
                    }
                }

                final boolean drawResult;
                try {
                    drawResult = drawDecorChildren(decorView, decorViewRect, currentOrientation);
                } finally {
                    if (!stateDirty) {
                        stateDirty = !restoreViewsState();
                    }
                }

                // Only the last window's draw result can drop the frame. A failure on an earlier
                // window leaves lastFrameTime set.
                if (!drawResult && i == decorViews.size() - 1) {
                    lastFrameTime = null;
                }
            } else {
                lastFrameTime = null;
                if (!stateDirty) {
                    stateDirty = !restoreViewsState();
                }
                break;
            }
        }
    }

    /**
     * Runs only below API 28 and only when the coordinator layout classes are present. It searches
     * depth-first for the first behavior container, builds that container's ordered child list,
     * and stops at the first match.
     */
    private boolean handleCoordinatorLayouts(View decorView, View view) {
        if (Build.VERSION.SDK_INT >= 28) { return false; }
        if (!Flags.coordinatorLayoutAvailable) { return false; }

        if (view == null) {
            return false;
        }

        boolean hasBehavior = view instanceof ViewGroup;
        if (hasBehavior && Flags.isBehaviorContainer(view)) {
            collectChildViews(decorView, (ViewGroup) view);
            return true;
        } else if (hasBehavior) {
            final ViewGroup viewGroup = (ViewGroup) view;
            final int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (handleCoordinatorLayouts(decorView, viewGroup.getChildAt(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds the decor view's draw list. It starts with the container's own children, then adds
     * the other children at each ancestor level, in dependency order where a CoordinatorLayout
     * allows it. The walk ends when a parent is not a ViewGroup.
     */
    private void collectChildViews(View decorView, ViewGroup parent) {
        List<View> orderedViews = childViewsByDecor.get(decorView);

        if (orderedViews == null) {
            orderedViews = new ArrayList<>();
            childViewsByDecor.put(decorView, orderedViews);
        } else {
            orderedViews.clear();
        }

        boolean adjustedMargins = false;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            orderedViews.add(view);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (Flags.isCoordinatorLayoutParams(lp)) {
                adjustedMargins |= Flags.getInsetFlags(lp, 0) != 0;
            }
        }

        // If no child has non-zero inset flags, the list is left empty, and drawDecorChildren then
        // draws the decor view in the normal way.
        if (!adjustedMargins) {
            orderedViews.clear();
            return;
        }

        ViewParent container = parent.getParent();
        while (container instanceof ViewGroup) {
            ViewGroup coordinator = (ViewGroup) container;

            boolean hasDependencies = false;
            if (Flags.isCoordinatorLayout(coordinator)) {
                hasDependencies = addDependentChildren(coordinator, parent, orderedViews);
            }

            if (!hasDependencies) {
                for (int i = 0; i < coordinator.getChildCount(); i++) {
                    View child = coordinator.getChildAt(i);
                    // Skips the branch already added, so no view on the path to the container is
                    // listed twice at this level.
                    if (child != parent) {
                        orderedViews.add(child);
                    }
                }
            }

            parent = coordinator;
            container = container.getParent();
        }
    }

    @SuppressWarnings("unchecked")
    private boolean addDependentChildren(ViewGroup coordinator, View ignoredView, List orderedViews) {
        if (dependencySortFailed) {
            return false;
        }

        try {
            Object sortedField = ViewReflection.getDependencySortedChildrenField(coordinator).get(coordinator);
            if (sortedField instanceof List) {
                List sortedChildren = (List) sortedField;
                for (View child : (List<View>) sortedChildren) {
                    if (child != ignoredView) {
                        orderedViews.add(child);
                    }
                }
                return true;
            }
        } catch (Exception ex) {
            JalvibexLog.logError(TAG, "Failed to process CoordinatorLayout.mDependencySortedChildren", ex);
            dependencySortFailed = true;
        }

        return false;
    }

    /**
     * Walks the tree in pre-order, saving ripple state for each view's background. It returns
     * false only when reflection throws, after restoring whatever was already saved. Descent stops
     * as soon as skipFrame is set, and a null view counts as success.
     */
    private boolean collectAnimatingViews(View view, boolean animationsBetweenFrames) {
        if (view == null) {
            return true;
        }

        try {
            collectViewAnimations(view, animationsBetweenFrames);
        } catch (Exception ex) {
            JalvibexLog.logError(TAG, "Failed to find views with animations", ex);
            restoreViewsState();
            invalidateViews.clear();
            rippleDrawables.clear();
            return false;
        }

        if (skipFrame) {
            return true;
        }

        if (!(view instanceof ViewGroup)) {
            return true;
        }

        ViewGroup parent = (ViewGroup) view;
        for (int i = 0; i < parent.getChildCount(); i++) {
            boolean result = collectAnimatingViews(parent.getChildAt(i), animationsBetweenFrames);
            if (!result) {
                return false;
            }

            if (skipFrame) {
                break;
            }
        }
        return true;
    }

    /**
     * Only the background drawable is searched for ripples. Foregrounds and child drawables are
     * not examined.
     */
    private void collectViewAnimations(View view, boolean animationsBetweenFrames) throws Exception {
        Drawable background = view.getBackground();
        collectRippleDrawables(view, background, animationsBetweenFrames);
    }

    @SuppressWarnings("unchecked")
    private void collectRippleDrawables(View view, Drawable drawable, boolean animationsBetweenFrames) throws Exception {
        if (drawable == null) {
            return;
        }

        if (drawable instanceof RippleDrawable) {
            RippleDrawable rippleDrawable = (RippleDrawable) drawable;

            Field rippleActive = ViewReflection.getRippleActiveField();
            Field backgroundActive = ViewReflection.getBackgroundActiveField();
            Field exitingCount = ViewReflection.getExitingRipplesCountField();

            int exiting = exitingCount.getInt(rippleDrawable);
            boolean active = rippleActive.getBoolean(rippleDrawable) || backgroundActive.getBoolean(rippleDrawable);
            if (active || exiting > 0) {
                // For example, active false, exiting 2 and animationsBetweenFrames false skips
                // this branch and goes on to check each exiting ripple's finished flag.
                if (active || animationsBetweenFrames) {
                    skipFrame = true;
                    return;
                }

                if (exiting > 0) {
                    Field rAndKFieldArray = ViewReflection.getExitingRipplesField();
                    if (rAndKFieldArray != null) {
                        try {
                            Object[] animatingRipples = (Object[]) rAndKFieldArray.get(rippleDrawable);
                            if (animatingRipples != null) {
                                for (Object animatingRipple : animatingRipples) {
                                    if (animatingRipple != null) {
                                        Field hasFinishedField = ViewReflection.getHasFinishedExitField(animatingRipple);
                                        if (hasFinishedField != null && !hasFinishedField.getBoolean(animatingRipple)) {
                                            skipFrame = true;
                                            return;
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // A failure while reading the exiting ripples is only logged. The code
                            // then goes on to save and clear the ripple as if they had all
                            // finished.
                            JalvibexLog.logError(TAG, ex.getMessage(), ex);
                        }
                    }
                }

                // On API 22 and below, ripples found idle enough are neither saved nor cleared,
                // and are drawn as they are.
                if (Build.VERSION.SDK_INT <= 22) { return; }

                rippleDrawables.add(rippleDrawable);
                // The size minus one is the index just added, so the state slot matches the
                // drawable's position in the list.
                getRippleState(rippleDrawables.size() - 1).saveRippleState(rippleDrawable);

                if (exiting > 0) {
                    invalidateViews.add(view);
                }
            }
        } else if (Build.VERSION.SDK_INT >= 23 && drawable instanceof DrawableWrapper) {
            DrawableWrapper wrapper = (DrawableWrapper) drawable;
            collectRippleDrawables(view, wrapper.getDrawable(), animationsBetweenFrames);
        } else if (drawable instanceof InsetDrawable) {
            InsetDrawable wrapper = (InsetDrawable) drawable;
            collectRippleDrawables(view, wrapper.getDrawable(), animationsBetweenFrames);
        } else if (drawable instanceof ClipDrawable) {
            ClipDrawable clip = (ClipDrawable) drawable;
            // ClipDrawable's inner drawable is reached through a reflected field of its constant
            // state, and only if that state and field exist.
            if (clip.getConstantState() != null) {
                Field wrappedDrawableField = ViewReflection.getWrappedDrawableField(clip.getConstantState().getClass());
                if (wrappedDrawableField != null) {
                    Object wrappedDrawable = wrappedDrawableField.get(clip.getConstantState());
                    if (wrappedDrawable instanceof Drawable) {
                        collectRippleDrawables(view, (Drawable) wrappedDrawable, animationsBetweenFrames);
                    }
                }
            }
        } else if (drawable instanceof RotateDrawable) {
            RotateDrawable wrapper = (RotateDrawable) drawable;
            collectRippleDrawables(view, wrapper.getDrawable(), animationsBetweenFrames);
        } else if (drawable instanceof ScaleDrawable) {
            ScaleDrawable wrapper = (ScaleDrawable) drawable;
            collectRippleDrawables(view, wrapper.getDrawable(), animationsBetweenFrames);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layer = (LayerDrawable) drawable;
            for (int i = 0; i < layer.getNumberOfLayers(); i++) {
                collectRippleDrawables(view, layer.getDrawable(i), animationsBetweenFrames);
            }
        }
    }

    /**
     * Grows the pool until the index exists and never shrinks it, so RippleState objects are
     * reused from frame to frame.
     */
    private RippleState getRippleState(int index) {
        while (index >= rippleStates.size()) {
            rippleStates.add(new RippleState());
        }
        return (RippleState) rippleStates.get(index);
    }

    /**
     * Restores the ripples in index order and then invalidates the views that had exiting ripples.
     * Both lists are emptied in the finally block even if a step throws. A false return tells
     * callers to set stateDirty.
     */
    private boolean restoreViewsState() {
        try {
            for (int i = 0; i < rippleDrawables.size(); ++i) {
                RippleDrawable drawable = (RippleDrawable) rippleDrawables.get(i);
                RippleState state = (RippleState) rippleStates.get(i);
                state.restoreRippleState(drawable);
            }

            for (int i = 0; i < invalidateViews.size(); ++i) {
                View viewToInvalidate = (View) invalidateViews.get(i);
                viewToInvalidate.invalidate();
            }
        } catch (Exception ex) {
            JalvibexLog.logError(TAG, "Failed to restore views state", ex);
            return false;
        } finally {
            rippleDrawables.clear();
            invalidateViews.clear();
        }

        return true;
    }

    /**
     * Adds the top and left of target and of each ancestor, stopping before root or at a parent
     * that is not a View. For example, a child at (10,20) inside a container at (0,100) under root
     * adds 10 to left and 120 to top.
     */
    private void accumulateOffset(View root, View target, Rect resultRect) {
        if (target == root) {
            return;
        }

        View p;
        do {
            resultRect.top += target.getTop();
            resultRect.left += target.getLeft();

            p = target;

            if (p.getParent() instanceof View) {
                target = (View) p.getParent();
                if (target == root) {
                    break;
                }
            }

        } while (p.getParent() instanceof View);
    }

    /**
     * hasBehavior is true when there is no ordered list. In that case the decor view is drawn
     * fully. Otherwise the decor view draws only its background, and each listed view is drawn on
     * top at its own rect, formed from the decor rect plus the view's accumulated offset and size.
     */
    private boolean drawDecorChildren(View decorView, Rect decorViewRect, Orientation orientation) {
        List<View> orderedViews = childViewsByDecor.get(decorView);

        boolean hasBehavior = ArrayUtils.isEmptyList(orderedViews);
        boolean hasDrawn = drawView(decorView, decorViewRect, orientation, !hasBehavior);

        if (hasBehavior) {
            return hasDrawn;
        }

        boolean childrenDrawn = false;
        for (int i = 0; i < orderedViews.size(); i++) {
            View view = (View) orderedViews.get(i);
            tempRect.set(decorViewRect);
            accumulateOffset(decorView, view, tempRect);
            tempRect.right = tempRect.left + view.getWidth();
            tempRect.bottom = tempRect.top + view.getHeight();
            childrenDrawn |= drawView(view, tempRect, orientation, false);
        }
        // Clearing the list means collectChildViews has to rebuild it every frame. If it does not,
        // the next frame draws the decor view normally.
        orderedViews.clear();

        return childrenDrawn;
    }

    /**
     * A zero-size view counts as drawn, and a hidden or detached view counts as not drawn. Any
     * other exception is logged and rethrown to processDecorViews after the canvas is restored.
     */
    private boolean drawView(View view, Rect viewRect, Orientation orientation, boolean animate) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return true;
        }

        boolean isShown = ViewUtils.isVisible(view, true) && ViewUtils.isAttached(view) && view.isShown();
        if (!isShown) {
            return false;
        }

        if (!updateFrameBitmap2(view, viewRect, orientation)) {
            return false;
        }

        int canvasSaveCount = applyCanvasTransform(canvas, view);
        try {
            drawViewContent(view, animate, canvas);
        } catch (Exception ex) {
            // The fallback is chosen by matching the exception's message text exactly, so any
            // other message takes the rethrow path.
            if ("Software rendering doesn't support hardware bitmaps".equals(ex.getMessage())) {
                CanvasRecorder canvasRecorder = new CanvasRecorder();
                try {
                    // Clear the bitmap, then record the view content into it.
                    bitmap.eraseColor(Color.TRANSPARENT);

                    final Canvas recordingCanvas = canvasRecorder.startRecording(bitmap);
                    applyCanvasTransform(recordingCanvas, view);
                    drawViewContent(view, animate, recordingCanvas);
                    canvasRecorder.finishRecording();
                } finally {
                    canvasRecorder.release();
                }
            } else {
                JalvibexLog.logError(TAG, "view draw failed", ex);
                throw ex;
            }
        } finally {
            canvas.restoreToCount(canvasSaveCount);
        }

        return true;
    }

    /**
     * With animate set, only the background is drawn. Otherwise the no-background path is tried
     * first, and a full view.draw is used when it does not apply. The first such full draw after
     * start also draws the background explicitly, unless background drawing has failed
     * reflectively.
     */
    private void drawViewContent(View view, boolean animate, Canvas canvas) {
        if (animate) {
            drawViewBackground(view, canvas);
        } else if (!drawViewWithoutBackground(view, canvas)) {
            // On the first frame the background is also drawn explicitly.
            if (initialDrawPending && !backgroundDrawFailed) {
                drawViewBackground(view, canvas);
                initialDrawPending = false;
            }
            view.draw(canvas);
        }
    }

    /**
     * Saves the canvas and maps view coordinates into the bitmap. Scaling by 1/scaleFactor and
     * then translating by bounds times scaleFactor moves by bounds in bitmap pixels. For example,
     * scaleFactor 2 and bounds.left 50 translate by 100 view units, which is 50 pixels. The return
     * value is the save count used by restoreToCount.
     */
    private int applyCanvasTransform(Canvas canvas, View view) {
        final int canvasSaveCount = canvas.save();
        canvas.scale(1.0f / scaleFactor, 1.0f / scaleFactor);
        canvas.translate((bounds.left) * scaleFactor, (bounds.top) * scaleFactor);

        if (JalvibexCore.getInstance().getVideoConfig().getScaleFactor() < 1.0f) {
            if (drawFilter == null) {
                // The filter is built once and kept, and it is applied only when the configured
                // scale is below 1.
                drawFilter = new PaintFlagsDrawFilter(197, 0);
            }
            canvas.setDrawFilter(drawFilter);
        }

        final int cacheBackgroundColor = view.getDrawingCacheBackgroundColor();
        // A non-zero drawing cache background color is painted under the view first. The shared
        // paint's color is restored afterwards.
        if (cacheBackgroundColor != 0) {
            int color = paint.getColor();
            paint.setColor(cacheBackgroundColor);
            canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), paint);
            paint.setColor(color);
        }

        return canvasSaveCount;
    }

    /**
     * Calls the view's background drawing by reflection. Only a reflective error sets
     * backgroundDrawFailed, which stops the first-frame background draw, while the animate path
     * keeps calling this method.
     */
    private void drawViewBackground(View view, Canvas canvas) {
        try {
            final Method drawBackgroundMethod = ViewReflection.getDrawBackgroundMethod();
            drawBackgroundMethod.invoke(view, canvas);
        } catch (Exception ex) {
            JalvibexLog.logError(TAG, "Failed to draw view background.", ex);
            if (ReflectionUtils.isReflectiveError(ex)) {
                backgroundDrawFailed = true;
            }
        }
    }

    /**
     * Returns true only when it has drawn the children and any non-empty overlay itself. A false
     * return makes the caller fall back to view.draw. Only a reflective error disables this path
     * permanently.
     */
    private boolean drawViewWithoutBackground(View view, Canvas canvas) {
        if (noBackgroundDrawFailed) { return false; }

        try {
            final Object mPrivateFlags = ViewReflection.getPrivateFlagsField().get(view);
            if (mPrivateFlags == null) {
                return false;
            }

            // Only views flagged to skip their own drawing are handled here.
            if ((((int)mPrivateFlags) & 0x80) != 0x80) {
                return false;
            }

            final Method dispatchDrawMethod = ViewReflection.getDispatchDrawMethod();
            dispatchDrawMethod.invoke(view, canvas);

            // Allow overlays to draw after dispatch.
            final Method overlayIsEmptyMethod = ViewReflection.getOverlayIsEmptyMethod();
            if (view.getOverlay() != null) {
                boolean isOverlayEmpty = (Boolean) overlayIsEmptyMethod.invoke(view.getOverlay());
                if (!isOverlayEmpty) {
                    final Method getOverlayViewMethod = ViewReflection.getOverlayViewMethod();
                    View overlayView = (View) getOverlayViewMethod.invoke(view.getOverlay());
                    if (overlayView != null) {
                        overlayView.draw(canvas);
                    }
                }
            }
        } catch (Exception ex) {
            JalvibexLog.logError(TAG, "Failed to draw view without background.", ex);
            if (ReflectionUtils.isReflectiveError(ex)) {
                noBackgroundDrawFailed = true;
            }
            return false;
        }

        return true;
    }

    /**
     * Resets bounds to the orientation's base rect, headerRect in landscape and contentRect
     * otherwise. If the view or rect already matches scaledSize, bounds is kept. Otherwise bounds
     * is shifted and sized by the rect divided by scaleFactor. For example, factor 2 and rect
     * (0,100,1080,1900) add 50 to top, with width 540 and height 900. A null rect with a
     * mismatched view size returns false.
     */
    private boolean updateFrameBitmap2(View view, Rect viewRect, Orientation orientation) {
        Rect baseRect = orientation == Orientation.Landscape ? headerRect : contentRect;
        RectUtils.copyInto(baseRect, bounds);

        if (viewRect == null && CaptureComparisons.isSameSize(view.getWidth(), scaledSize.getWidth(), view.getHeight(), scaledSize.getHeight())) {
            // bounds is good
        } else if (viewRect == null) {
            JalvibexLog.logWarning(TAG, "viewRect is null in updateFrameBitmap() method");
            return false;
        } else if (CaptureComparisons.isSameSize(viewRect.width(), scaledSize.getWidth(), viewRect.height(), scaledSize.getHeight())) {
            // bounds is good
        } else {
            bounds.left += (int) (viewRect.left / scaleFactor);
            bounds.top += (int) (viewRect.top / scaleFactor);

            bounds.right = bounds.left + Math.round(viewRect.width() / scaleFactor);
            bounds.bottom = bounds.top + Math.round(viewRect.height() / scaleFactor);
        }

        return true;
    }

    /**
     * Single frames wait for the lock. Video frames only try for it, and if it is held they
     * reschedule with the default interval instead of waiting, which keeps the main thread free.
     */
    private void obtainFrame(CaptureMode captureMode, boolean blocking) {
        if (blocking) {
            CaptureLocks.acquireCaptureLock();
        } else if (!CaptureLocks.getCaptureLock().tryLock()) {
            ThreadUtils.runDelayed(ThreadHelper.getMainHandler(), videoFrameTask, FrameCaptureBase.computeFrameIntervalMs(null));
            return;
        }

        try {
            captureFrame(captureMode);
        } finally {
            CaptureLocks.releaseCaptureLock();
        }
    }

    /**
     * Each outcome leaves lastFrameTime either null, meaning no frame, or set to the capture time.
     * The finally block posts frameObtainRunnable for every video capture, including failed ones,
     * so the capture loop keeps running.
     */
    private void captureFrame(CaptureMode captureMode) {
        // Single-frame captures go ahead even when screen capture is not running.
        if (!isScreenCaptureRunning() && captureMode == CaptureMode.Video) {
            return;
        }

        try {
            lastFrameTime = null;
            diskStatus.update(JalvibexCore.getInstance());

            resizeBuffers(captureMode);
            // When the disk status is not healthy, nothing is drawn. A timestamp is still set, and
            // the pixels are never copied because copying also checks the status.
            if (!diskStatus.isHealthy()) {
                if (bitmap == null) {
                    resizeBuffers(captureMode);
                }

                lastFrameTime = System.currentTimeMillis();
            } else if (hasRunningAnimations()) {
                lastFrameTime = null;
            } else {
                // Uses the activity on this capture's display. Without one, the frame is dropped.
                Activity topActivity = ActivityTracker.getInstance().getActivityForDisplay(display.getDisplayId());
                if (topActivity != null) {
                    final List views = getViewsForActivity(topActivity);

                    if (!ArrayUtils.isEmptyList(views)) {
                        // lastWindowCount holds the previous frame's window count, with -1 meaning
                        // none yet. A change in the count activates throttleMedium.
                        if (lastWindowCount != -1 && lastWindowCount != views.size()) {
                            throttleMedium.updateState(true);
                        }
                        lastWindowCount = views.size();

                        lastFrameTime = System.currentTimeMillis();

                        Orientation currentOrientation = Orientation.current();
                        boolean orientationChanged = this.lastFrameOrientation != null && currentOrientation != this.lastFrameOrientation;

                        // List.hashCode combines the element hashes in order. A different set or
                        // order of windows usually changes the token, which triggers a black clear
                        // and listener re-registration.
                        int frameToken = views.hashCode();

                        if (captureMode == CaptureMode.SingleFrame || orientationChanged || (this.lastWindowSetHash != null && this.lastWindowSetHash != frameToken)) {
                            // Clearing to black stops pixels of a previous layout from showing
                            // where nothing draws this time. Otherwise the canvas keeps the prior
                            // frame's content underneath.
                            canvas.drawRGB(0, 0, 0);
                        }

                        if (this.lastWindowSetHash == null || this.lastWindowSetHash != frameToken) {
                            registerScrollListeners(views);
                        }

                        this.lastFrameOrientation = currentOrientation;
                        this.lastWindowSetHash = frameToken;

                        if (orientationChanged) {
                            // A rotation holds throttleLong, and isCaptureBlocked then treats that
                            // as blocking in secure cases.
                            throttleLong.updateState(true);
                        }

                        if (!isCaptureBlocked()) {
                            processDecorViews(views, currentOrientation);
                        } else {
                            lastFrameTime = null;
                        }
                    }
                } else {
                    lastFrameTime = null;
                }
            }
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLog.logError(TAG, "mObtainNextFrameRunnable failed", ex);
            lastFrameTime = null;
        } finally {
            if (captureMode == CaptureMode.Video) {
                handler.post(frameObtainRunnable);
            }
        }
    }

    /**
     * Reads AnimationHandler's callback list once by reflection and keeps the live list. It
     * returns true for a finite ValueAnimator that has not passed its duration and has listeners,
     * unless its first listener's class name contains the excluded progress-bar class. It also
     * returns true for any AnimatorSet accepted by hasRepeatingAnimator.
     */
    private boolean hasRunningAnimations() {
        if (!animationFieldsResolved) {
            try {
                Class<?> animationClass = Class.forName("android.animation.AnimationHandler");

                final Method animationHandlerMethod = ReflectionUtils.getMethodOrThrow(animationClass, "getInstance", new Class[0]);
                Object handler = animationHandlerMethod.invoke(animationClass);

                Field animationCallbacksField = ReflectionUtils.lookupField(animationClass, "mAnimationCallbacks");
                animationCallbacksField.setAccessible(true);

                Object callbacks = animationCallbacksField.get(handler);
                if (callbacks instanceof List) {
                    animationCallbacks = (List) callbacks;
                }
            } catch (Exception ex) {
                JalvibexLog.logError(TAG, "Failed to initialize AnimationHandler.", ex);
            }

            animationFieldsResolved = true;
        }

        if (animationCallbacks != null) {
            try {
                for (Object item : animationCallbacks) {
                    if (item instanceof ValueAnimator) {
                        final ValueAnimator animator = (ValueAnimator) item;
                        if (animator.getRepeatCount() == ValueAnimator.INFINITE) {
                            continue;
                        }

                        if (animator.getCurrentPlayTime() < ViewUtils.getAnimationDuration(animator)) {
                            if (animator.getListeners() != null && !animator.getListeners().isEmpty() &&
                                    !(animator.getListeners().get(0)
                                            .getClass()
                                            .getName()
                                            .contains("com.mikhaellopez.circularprogressbar.CircularProgressBar"))) {
                                return true;
                            }
                        }
                    } else if (item instanceof AnimatorSet) {
                        final AnimatorSet animatorSet = (AnimatorSet) item;
                        if (hasRepeatingAnimator(animatorSet)) {
                            return true;
                        }
                    }
                }
            } catch (Exception ex) {
                // An exception while iterating the shared list disables this check for the rest of
                // the object's life.
                JalvibexLog.logError(TAG, "Failed to invoke getAnimationCountMethod()", ex);
                animationCallbacks = null;
            }
        }

        return false;
    }

    /**
     * Returns true as soon as any ValueAnimator nested in the set has a repeat count other than
     * INFINITE. Nested sets are searched recursively, and other animator types are ignored. An
     * empty set gives false.
     */
    private static boolean hasRepeatingAnimator(AnimatorSet animatorSet) {
        if (animatorSet == null) {
            return false;
        }

        boolean hasRepeatingAnimator = false;

        final ArrayList<Animator> childAnimations = animatorSet.getChildAnimations();
        for (int i = 0; i < childAnimations.size(); i++) {
            Animator animator = childAnimations.get(i);
            if (animator instanceof AnimatorSet) {
                hasRepeatingAnimator |= hasRepeatingAnimator((AnimatorSet) animator);
            } else if (animator instanceof ValueAnimator) {
                ValueAnimator valueAnimator = (ValueAnimator) animator;
                hasRepeatingAnimator |= valueAnimator.getRepeatCount() != ValueAnimator.INFINITE;
            }

            if (hasRepeatingAnimator) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for a dead activity, a missing window or a detached decor view. It also turns
     * off the decor view's drawing cache as a side effect.
     */
    private static View getDecorView(Activity activity) {
        if (!ViewUtils.isActivityAlive(activity) || activity.getWindow() == null) { return null; }
        final View decorView = ViewUtils.getActivityDecorView(activity, false);
        if (decorView == null || !ViewUtils.isAttached(decorView)) {
            return null;
        }
        if (decorView.isDrawingCacheEnabled()) {
            decorView.setDrawingCacheEnabled(false);
        }
        return decorView;
    }

    /**
     * A window counts as standard, meaning it hides everything below it, unless it is translucent
     * without an opaque background or it is floating.
     */
    private static boolean isStandardWindow(View view, ActivityThemeInfo params) {
        boolean hasOpaqueColor = ViewUtils.hasOpaqueBackground(view, false);
        if (params.IsWindowTranslucent && !hasOpaqueColor) {
            return false;
        } else if (params.IsWindowFloating) {
            return false;
        }

        return true;
    }

    @Override
    public boolean start(long startTimestamp) {
        // Arms the explicit first-frame background draw before the first capture is scheduled 50
        // ms later.
        initialDrawPending = true;

        updateScale(CaptureMode.Video);
        ThreadUtils.runDelayed(ThreadHelper.getMainHandler(), videoFrameTask, 50);

        ViewTracker tracker = JalvibexCore.getInstance().getCaptureListener();
        if (tracker != null) {
            // Routes touch state into touchDebouncer, which isCaptureBlocked reads.
            tracker.setHandler(touchListener);
        }

        return super.start(startTimestamp);
    }

    @Override
    public void stopCapture() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        // Clearing these makes the next capture treat its window set as new, so no rotation is
        // detected and scroll listeners are registered again.
        lastFrameOrientation = null;
        lastWindowSetHash = null;
    }

    public ByteBuffer getPixelBuffer() {
        return pixelBuffer;
    }

    public PlaneLayout getFrameInfo() {
        return planeLayout;
    }

    /**
     * Blocks until the frame is drawn. Returns false when no new frame was produced, and copies
     * the pixels only when diskStatus is enabled.
     */
    public boolean captureSingleFrame() {
        updateScale(CaptureMode.SingleFrame);
        // The blocking lock waits for any video capture in progress. A SingleFrame capture posts
        // no frameObtainRunnable, so the pixel copy happens below instead.
        obtainFrame(CaptureMode.SingleFrame, true);

        if (lastFrameTime == null) {
            return false;
        }

        if (diskStatus.isHealthy()) {
            pixelBuffer.rewind();
            bitmap.copyPixelsToBuffer(pixelBuffer);
        }

        return true;
    }
}
