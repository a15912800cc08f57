package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.LruCache;
import android.util.Size;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.CaptureMode;
import com.jalvibex.library.CounterHolder;
import com.jalvibex.library.ArrayUtils;
import com.jalvibex.library.ObjectUtils;
import com.jalvibex.library.Orientation;
import com.jalvibex.library.RectUtils;
import com.jalvibex.library.SecureViewManager;
import com.jalvibex.library.ThreadHelper;
import com.jalvibex.library.ThreadUtils;
import com.jalvibex.library.ViewUtils;
import com.jalvibex.library.WindowTracker;
import com.jalvibex.library.shared.types.ActivityThemeInfo;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

final class WindowCaptureEngine extends BitmapFrameCapture {

    private static final String TAG = "f";
    /**
     * Six slots, because drawViews handles at most three windows and each window can request two
     * copies: the window and its SurfaceView.
     */
    private final PixelCopyTask[] copyTasks = new PixelCopyTask[6];
    private final BitmapCache bitmapCache = new BitmapCache(6);
    private int pendingFrameCount;
    private int completedCopies;
    private final boolean forceDrawAllSurfaces;
    private final WeakHashMap<View, WeakReference<SurfaceView>> surfaceViewCache = new WeakHashMap<>();
    private final WeakHashMap<View, Point> ancestorPointCache = new WeakHashMap<>();
    private final ArrayList<WindowEntry> windowEntries = new ArrayList<>();
    private final Rect clipRect = new Rect();
    private final List<WindowEntry> entryPool = new ArrayList<>();
    private int poolUsed;
    private final CounterHolder frameBudget = new CounterHolder();
    private final ArrayList<WindowEntry> resultEntries = new ArrayList<>();
    private final int[] locationOnScreen = new int[2];
    private final View.OnLayoutChangeListener scrollParentLayoutListener = new View.OnLayoutChangeListener() {
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The cached location is dropped when the scroll parent is laid out again.
            synchronized (ancestorPointCache) {
                ancestorPointCache.remove(view);
            }
        }
    };
    private final Runnable drawRunnable = new Runnable() {
        public void run() {
            scheduleDraw();
        }
    };
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        public void onScrollChanged() {
            // Locked because the scroll callback and the draw path share this throttle.
            synchronized (throttleShort) {
                throttleShort.setActive(true);
            }
        }
    };

    public WindowCaptureEngine(ScreenCaptureEventListener eventListener, Handler handler, ScreenCapture screenCapture,
                               InternalVideoMode videoMode, Display display) {
        super(eventListener, handler, screenCapture, videoMode, display);
        for (int i = 0; i < copyTasks.length; i++) {
            copyTasks[i] = new PixelCopyTask();
        }
        // A single null slot, so set(0, …) in getVisibleViews never goes out of bounds.
        resultEntries.add(null);
        forceDrawAllSurfaces = JalvibexCore.getInstance().getBooleanOption("forceDrawAllSurfaces", Boolean.FALSE);
    }

    /**
     * Throttling only applies while protected views exist. Frames are then skipped during
     * scrolling and after orientation changes.
     */
    private boolean isDrawingBlocked() {
        if (!JalvibexCore.getInstance().isSecureMode() && !JalvibexCore.getInstance().getSecureViewManager().hasUnprotectedView()) {
            return false;
        }

        boolean shortBusy;
        synchronized (throttleShort) {
            shortBusy = throttleShort.isHeld();
        }

        return shortBusy || throttleLong.isHeld();
    }

    private List getVisibleViews(Activity activity) {
        // Entries are pooled per frame. Resetting the counter reuses them from the start.
        poolUsed = 0;

        List windowList = getViewsFromWindowManager(activity);
        if (!ArrayUtils.isEmptyList(windowList)) {
            return windowList;
        }

        // PixelCopy.request on a Window needs API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        } else {
            Window window = getActivityWindow(activity);
            if (window != null) {
                WindowEntry entry = obtainWindowEntry();
                entry.setWindowTarget(window);
                resultEntries.set(0, entry);
                return resultEntries;
            } else {
                return null;
            }
        }
    }

    private List getViewsFromWindowManager(Activity activity) {
        if (flagged) {
            return null;
        }

        // LinkedList because entries are prepended. The result runs bottom to top.
        List result = new LinkedList<WindowEntry>();
        try {
            List roots = WindowTracker.getInstance().getRootsList();
            List rootViews = WindowTracker.getInstance().getRootViews();
            if (rootViews != null && roots != null && rootViews.size() == roots.size()) {
                windowEntries.clear();
                collectViews(rootViews, roots, activity, windowEntries);

                // Walk from the topmost window down until a non-floating window covers the rest
                int i = windowEntries.size() - 1;
                while (i >= 0) {
                    WindowEntry entry = (WindowEntry) windowEntries.get(i);
                    Context viewContext = entry.view.getContext();

                    if (viewContext != null) {
                        result.add(0, entry);

                        // A base window of a non-floating activity hides everything below, so the
                        // walk stops. If the activity cannot be resolved, the whole list is
                        // discarded.
                        if (((WindowManager.LayoutParams) entry.view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                            Activity viewActivity = ViewUtils.findActivity(entry.view);
                            if (viewActivity != null) {
                                if (isNotWindowFloating(getActivityThemeInfo(viewActivity, viewActivity.getTheme()))) {
                                    return result;
                                }
                            } else {
                                return null;
                            }
                        } else if (((WindowManager.LayoutParams) entry.view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION &&
                                viewContext instanceof ContextThemeWrapper &&
                                isNotWindowFloating(getActivityThemeInfo(viewContext, viewContext.getTheme()))) {
                            return result;
                        }
                    }
                    --i;
                }
                return result;
            }
        } catch (Exception ex) {
            JalvibexLog.logError(TAG, "getViewsToDrawFromWindowManager failed", ex);
            // On failure, the windows gathered so far are still returned.
            return result;
        } finally {
            windowEntries.clear();
        }
        // Reached when the tracker lists are missing or differ in size. Roots and views are paired
        // by index.
        return null;
    }

    private WindowEntry obtainWindowEntry() {
        while (entryPool.size() <= poolUsed) {
            entryPool.add(new WindowEntry());
        }

        WindowEntry entry = entryPool.get(poolUsed);
        ++poolUsed;
        return entry;
    }

    private void releaseWindowEntries() {
        for (WindowEntry entry : entryPool) {
            entry.clearTarget();
        }
    }

    private void updateScrollListeners(List<WindowEntry> windowInfos) {
        for (WindowEntry windowInfo : windowInfos) {
            View decorView = windowInfo.getDecorView();
            if (decorView != null) {
                // Removing first keeps the listener registered only once per tree.
                decorView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
                decorView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
            }
        }
    }

    private void collectViews(List viewsFromWindowManager, List roots, Activity activity,
                                     ArrayList<WindowEntry> resultList) {
        if (!viewsFromWindowManager.isEmpty()) {
            collectRootViews(viewsFromWindowManager, roots, resultList);
            moveActivityWindowToFront(resultList, activity);
            reorderDialogWindows(resultList);
        }
    }

    /**
     * Swaps the given activity's base window with the last base application window at or after it,
     * so that activity's window sits highest among base windows.
     */
    private static void moveActivityWindowToFront(ArrayList<WindowEntry> resultList, Activity activity) {
        int activityIndex = indexOfActivityWindow(resultList, activity);

        if (activityIndex >= 0 && activityIndex < resultList.size() - 1) {
            int rightmostIndex = 0;
            for (int i = resultList.size() - 1; i >= activityIndex; i--) {
                WindowEntry currentRoot = resultList.get(i);
                if (BitmapFrameCapture.isBaseApplicationWindow(currentRoot.view)) {
                    rightmostIndex = i;
                    break;
                }
            }

            if (rightmostIndex > activityIndex) {
                WindowEntry tmpPointer = resultList.get(activityIndex);
                resultList.set(activityIndex, resultList.get(rightmostIndex));
                resultList.set(rightmostIndex, tmpPointer);
            }
        }
    }

    /**
     * A TYPE_APPLICATION window whose base context is an Activity is swapped with that activity's
     * base window when the base window lies later, putting the dialog above its activity.
     */
    private static void reorderDialogWindows(ArrayList<WindowEntry> resultList) {
        for (int i = 0; i < resultList.size(); i++) {
            WindowEntry entry = resultList.get(i);
            if (((WindowManager.LayoutParams) entry.view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION &&
                    entry.view.getContext() instanceof ContextThemeWrapper) {
                ContextThemeWrapper contextWrapper = (ContextThemeWrapper) entry.view.getContext();
                if (contextWrapper.getBaseContext() instanceof Activity) {
                    int activityWindowIndex = indexOfActivityWindow(resultList, (Activity) contextWrapper.getBaseContext());

                    if (activityWindowIndex > i) {
                        resultList.set(i, resultList.get(activityWindowIndex));
                        resultList.set(activityWindowIndex, entry);
                    }
                }
            }
        }
    }

    private static int indexOfActivityWindow(ArrayList<WindowEntry> resultList, Activity activity) {
        for (int i = 0; i < resultList.size(); i++) {
            View rootView = resultList.get(i).view;
            WindowManager.LayoutParams rootParams = (WindowManager.LayoutParams) rootView.getLayoutParams();
            if (rootParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION &&
                    ViewUtils.findActivity(rootView) == activity) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Base application windows are ordered by their activity's start time. Activities without a
     * recorded start time are dropped. Other windows are appended with time 0. pendingItems must
     * stay index-parallel to resultList.
     */
    private void collectRootViews(List viewsFromWindowManager, List roots, ArrayList<WindowEntry> resultList) {
        pendingItems.clear();

        pendingViews.clear();
        JalvibexCore.getInstance().getLifecycleInfo().setIgnoredActivities(pendingViews);

        for (int i = 0; i < viewsFromWindowManager.size(); i++) {
            View rootView = (View) viewsFromWindowManager.get(i);
            if (rootView == null || !(rootView.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }

            Object rootInstance = roots.get(i);
            Object surfaceCandidate;
            Surface surface;
            try {
                // The root's surface is read reflectively. Any failure or non-Surface value skips
                // that window.
                surfaceCandidate = ViewReflection.getSurfaceField(rootInstance).get(rootInstance);
                if (surfaceCandidate instanceof Surface) {
                    surface = (Surface) surfaceCandidate;
                } else {
                    continue;
                }
            } catch (Exception e) {
                continue;
            }

            if (((WindowManager.LayoutParams) rootView.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                Activity activity = ViewUtils.findActivity(rootView);
                if (activity != null) {
                    String key = ObjectUtils.identityName(activity);

                    Long priority = BitmapFrameCapture.findEntryValue(pendingViews, key);
                    if (priority != null) {
                        insertSortedEntry(resultList, pendingItems, rootView, surface, priority);
                    }
                }
            } else {
                WindowEntry entry = obtainWindowEntry();
                entry.setSurfaceTarget(rootView, surface);
                resultList.add(entry);
                pendingItems.add(Long.valueOf(0));
            }
        }
    }

    private void insertSortedEntry(ArrayList resultList, ArrayList timestamps, View view,
                                          Surface surface, Long timestamp) {
        int insertionIndex = 0;
        // Inserts before the first equal or later time. With times [0, 100, 300], a time of 200
        // goes to index 2.
        while (insertionIndex < resultList.size() && (Long) timestamps.get(insertionIndex) < timestamp) {
            ++insertionIndex;
        }
        WindowEntry entry = obtainWindowEntry();
        entry.setSurfaceTarget(view, surface);
        resultList.add(insertionIndex, entry);
        timestamps.add(insertionIndex, timestamp);
    }

    private boolean drawViews(List list, Orientation orientation, CaptureMode mode) throws Exception {
        // Only the topmost three entries are copied. With 5 entries, indices 2 to 4 are drawn.
        pendingFrameCount = Math.min(list.size(), 3);
        completedCopies = 0;
        int startIndex = Math.max(0, list.size() - 3);
        // Copy slots are filled from index 0 every frame.
        frameBudget.count = 0;

        int size = list.size();
        int failedCount = 0;

        if (Orientation.current() != orientation) {
            lastFrameTime = null;
            pendingFrameCount = 0;
            return false;
        } else {
            for (int i = startIndex; i < size; i++) {
                if (!drawEntry((WindowEntry) list.get(i), orientation, mode, frameBudget)) {
                    ++failedCount;
                    --pendingFrameCount;
                }
            }

            pendingFrameCount = Math.max(0, pendingFrameCount);
            if (failedCount >= size - startIndex) {
                lastFrameTime = null;
                pendingFrameCount = 0;
                return false;
            } else {
                // The number of copies actually requested, one or two per window, becomes the
                // number of callbacks to wait for.
                pendingFrameCount = frameBudget.count;
                return true;
            }
        }
    }

    private Rect computeTargetRect(Rect viewRect, Orientation orientation) {
        Rect target = orientation == Orientation.Landscape ? this.headerRect : contentRect;
        RectUtils.copyInto(target, this.bounds);

        // Offsets and sizes are converted to output pixels. With viewRect (0,200) 1080x800 and
        // scaleFactor 2, bounds move down 100 and span 540x400. The shared bounds rect is returned
        // and callers modify it.
        if (viewRect != null && !CaptureComparisons.isSameSize(viewRect.width(), scaledSize.getWidth(), viewRect.height(), scaledSize.getHeight())) {
            bounds.left += (int) (viewRect.left / scaleFactor);
            bounds.top += (int) (viewRect.top / scaleFactor);
            bounds.right = bounds.left + Math.round(viewRect.width() / scaleFactor);
            bounds.bottom = bounds.top + Math.round(viewRect.height() / scaleFactor);
        }

        return bounds;
    }

    /**
     * Moves the rect origin by the view's position in its window and sets the size to the view's.
     * A view at (0,300) of size 1080x600 with a rect at (0,0) gives (0,300,1080,900).
     */
    private void offsetRectToWindow(Rect rect, View view) {
        view.getLocationInWindow(locationOnScreen);
        int x = rect.left + locationOnScreen[0];
        rect.left = x;
        rect.top += locationOnScreen[1];
        rect.right = x + view.getWidth();
        rect.bottom = rect.top + view.getHeight();
    }

    // Packs the rect size and a slot index into a single cache key
    private static Long makeBitmapKey(Rect rect, int saltIndex) {
        // Key layout is width + height × 10000 + slot × 100000000, so a 1080x1920 rect in slot 2
        // gives 1080 + 19200000 + 200000000 = 219201080. Keys stay distinct only while width and
        // height are both below 10000. The key uses the unscaled rect size.
        return rect.width() + (long) rect.height() * 10000L + (long) saltIndex * 100000000L;
    }

    private boolean isViewDrawable(View view) {
        if (view == null) {
            return false;
        }

        return view.getWidth() > 0 && view.getHeight() > 0 &&
                ViewUtils.isLaidOutOr(view, true) &&
                ViewUtils.isAttached(view) &&
                view.isShown();
    }

    private boolean drawEntry(WindowEntry windowEntry, Orientation orientation, CaptureMode captureMode, CounterHolder holder) throws Exception {
        Size size = DeviceInfoProvider.getInstance().getScreenSize();
        View decorView = windowEntry.getDecorView();

        if (!isViewDrawable(decorView)) {
            return false;
        }

        if (!isSurfaceValid(decorView)) {
            return false;
        }

        Rect viewRect = getDecorViewBounds(decorView, true);

        if (!checkViewRect(decorView, viewRect)) {
            return false;
        }

        boolean hasViewRect = viewRect != null && viewRect.width() > 0 && viewRect.height() > 0;
        SurfaceView surfaceView = findSurfaceView(decorView);

        if (surfaceView != null && surfaceView.getHolder() != null && surfaceView.getHolder().getSurface() != null &&
                surfaceView.getHolder().getSurface().isValid() && surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0) {

            // A surface covering less than 85% of the window is copied together with the window itself
            if (hasViewRect && ((float) surfaceView.getWidth() / viewRect.width() * 100.0F + (float) surfaceView.getHeight() / viewRect.height() * 100.0F) / 2.0F < 85.0F ||
                    forceDrawAllSurfaces) {

                // The window copy is requested first so it takes the lower slot. drawCopiedBitmaps
                // draws slots in order, so the surface ends up painted on top of it.
                requestPixelCopy(windowEntry, null, viewRect, orientation, captureMode, holder);
                // holder.count now points at the slot the surface copy will use, so the rect stays
                // owned by that task until its callback.
                Rect surfaceTempRect = copyTasks[holder.count].getScratchRect();
                surfaceTempRect.set(viewRect);
                offsetRectToWindow(surfaceTempRect, surfaceView);

                if (RectUtils.isOnScreen(size, surfaceTempRect)) {
                    // Counts the extra surface copy. drawViews later replaces the total with
                    // frameBudget.count.
                    ++pendingFrameCount;
                    requestPixelCopy(null, surfaceView, surfaceTempRect, orientation, captureMode, holder);
                }
            } else {
                offsetRectToWindow(viewRect, surfaceView);
                requestPixelCopy(null, surfaceView, viewRect, orientation, captureMode, holder);
            }
        } else {
            if (!hasViewRect) {
                return false;
            }

            requestPixelCopy(windowEntry, null, viewRect, orientation, captureMode, holder);
        }

        return true;
    }

    private boolean isSurfaceValid(View decorView) throws Exception {
        Object viewRootImpl = ViewReflection.getViewRootImplMethod().invoke(decorView);
        if (viewRootImpl == null) {
            return false;
        }

        Field surfaceField = null;
        try {
            surfaceField = ViewReflection.getSurfaceField(viewRootImpl);
        } catch (Exception ex) {
            JalvibexLog.logWarning(TAG, "Call to the getSurfaceField() method failed with exception: " + ex);
        }

        if (surfaceField == null) {
            JalvibexLog.logWarning(TAG, "mSurface field not found in ViewRootImpl class hierarchy starting with " + viewRootImpl.getClass());
            return false;
        }

        Object surfaceObj = surfaceField.get(viewRootImpl);

        return surfaceObj instanceof Surface && ((Surface) surfaceObj).isValid();
    }

    private Point getAncestorScrollLocation(View surfaceView) {
        synchronized (ancestorPointCache) {
            Point cachedLocation = ancestorPointCache.get(surfaceView);
            if (cachedLocation != null) {
                return cachedLocation;
            }

            View scrollParent = SecureViewManager.findScrollParent(surfaceView);

            // (0,0) marks no scroll ancestor, and hasAncestorScroll treats it as none.
            if (scrollParent == null) {
                cachedLocation = new Point(0, 0);
                ancestorPointCache.put(surfaceView, cachedLocation);
            } else {
                scrollParent.getLocationOnScreen(locationOnScreen);
                cachedLocation = new Point(locationOnScreen[0], locationOnScreen[1]);
                scrollParent.removeOnLayoutChangeListener(scrollParentLayoutListener);
                scrollParent.addOnLayoutChangeListener(scrollParentLayoutListener);
            }

            return cachedLocation;
        }
    }

    private SurfaceView findSurfaceView(View decorView) {
        SurfaceView surfaceView;
        // A missing SurfaceView is cached too, as a reference to null, so the search runs only
        // once per decor view until invalidateViewBounds drops the entry. Keys and values are
        // weak.
        synchronized (surfaceViewCache) {
            WeakReference<SurfaceView> cachedRef = surfaceViewCache.get(decorView);
            if (cachedRef != null) {
                return cachedRef.get();
            }

            surfaceView = ViewUtils.findViewOfType(decorView, SurfaceView.class);
            surfaceViewCache.put(decorView, new WeakReference<>(surfaceView));
        }

        decorView.removeOnLayoutChangeListener(layoutChangeListener);
        decorView.addOnLayoutChangeListener(layoutChangeListener);
        return surfaceView;
    }

    private void requestPixelCopy(WindowEntry windowEntry, SurfaceView surfaceView,
                                  Rect viewRect, Orientation orientation, CaptureMode captureMode, CounterHolder holder) {
        if (windowEntry == null && surfaceView == null) {
            return;
        }

        // Runs before holder.count is incremented, so obtainBitmap checks only the slots filled
        // earlier in this frame.
        Bitmap targetBitmap = obtainBitmap(viewRect, holder.count);
        PixelCopyTask copyTask = copyTasks[holder.count++];

        // Video copies complete on the capture handler, and other modes complete on the main
        // thread.
        Handler handler = captureMode == CaptureMode.Video ? this.handler : ThreadHelper.getMainHandler();

        if (windowEntry != null) {
            copyTask.setCopyParams(viewRect, targetBitmap, orientation, false, null);

            Window window = windowEntry.window;
            if (window != null) {
                // Window targets are only created on O and later by getVisibleViews.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PixelCopy.request(window, targetBitmap, copyTask, handler);
                }
            } else {
                PixelCopy.request(windowEntry.surface, targetBitmap, copyTask, handler);
            }
        } else {
            copyTask.setCopyParams(viewRect, targetBitmap, orientation, true, getAncestorScrollLocation(surfaceView));
            PixelCopy.request(surfaceView, targetBitmap, copyTask, handler);
        }
    }

    private boolean checkViewRect(View decorView, Rect viewRect) {
        // A null rect is accepted only when the decor view already matches scaledSize.
        if (viewRect == null && !CaptureComparisons.isSameSize(decorView.getWidth(), scaledSize.getWidth(), decorView.getHeight(), scaledSize.getHeight())) {
            JalvibexLog.logWarning(TAG, "viewRect is null in updateFrameBitmap() method");
            return false;
        }

        return true;
    }

    // Reuses a cached bitmap of the same size unless an earlier copy of this frame already uses it
    private Bitmap obtainBitmap(Rect viewRect, int listenerIndex) {
        Bitmap bitmap = null;
        Long cacheKey = null;

        // Tries up to one cached bitmap per copy slot for this size. A bitmap already handed to an
        // earlier slot in this frame is skipped, so two copies never write into the same bitmap.
        for (int salt = 0; salt < copyTasks.length; salt++) {
            cacheKey = makeBitmapKey(viewRect, salt);
            bitmap = bitmapCache.get(cacheKey);

            if (bitmap == null) {
                break;
            }

            boolean alreadyInUse = false;
            for (int i = 0; i < listenerIndex; i++) {
                PixelCopyTask copyTask = copyTasks[i];
                if (copyTask.bitmap == bitmap) {
                    alreadyInUse = true;
                    break;
                }
            }

            if (!alreadyInUse) {
                return bitmap;
            }
        }

        // Sized in output pixels. With scaleFactor 2, a 1080x1920 rect gets a 540x960 bitmap.
        bitmap = Bitmap.createBitmap(Math.round(viewRect.width() / scaleFactor), Math.round(viewRect.height() / scaleFactor), Bitmap.Config.ARGB_8888);
        bitmapCache.put(cacheKey, bitmap);

        return bitmap;
    }

    private void scheduleDraw() {
        // Never blocks the main thread. If a copy callback holds the lock, a retry is scheduled
        // after a frame interval.
        if (!CaptureLocks.getCaptureLock().tryLock()) {
            ThreadUtils.runDelayed(ThreadHelper.getMainHandler(), drawRunnable, computeFrameIntervalMs(null));
            return;
        }
        try {
            drawFrame(CaptureMode.Video);
        } finally {
            // Pooled entries drop their views and windows between frames.
            releaseWindowEntries();
            CaptureLocks.releaseCaptureLock();
        }
    }

    private void drawFrame(CaptureMode captureMode) {
        // Read as (running and no copies outstanding) or any mode other than Video. Non-video
        // requests draw even while copies are pending.
        if (isScreenCaptureRunning() && pendingFrameCount <= 0 || captureMode != CaptureMode.Video) {
            boolean drawSucceeded = false;
            releaseWindowEntries();
            try {
                lastFrameTime = null;
                diskStatus.update(JalvibexCore.getInstance());
                resizeBuffers(captureMode);
                if (!diskStatus.isHealthy()) {
                    if (pixelBuffer == null) {
                        resizeBuffers(captureMode);
                    }

                    lastFrameTime = System.currentTimeMillis();
                    return;
                }

                Activity activity = ActivityTracker.getInstance().getActivityForDisplay(display.getDisplayId());
                if (activity == null) {
                    lastFrameTime = null;
                    return;
                }

                List viewsToDraw = getVisibleViews(activity);
                if (!ArrayUtils.isEmptyList(viewsToDraw)) {
                    // lastWindowCount holds the previous window count here, and -1 means no frame
                    // yet. A change in the count activates throttleMedium.
                    if (lastWindowCount != -1 && lastWindowCount != viewsToDraw.size()) {
                        throttleMedium.setActive(true);
                    }

                    lastWindowCount = viewsToDraw.size();
                    lastFrameTime = System.currentTimeMillis();

                    Orientation currentOrientation = Orientation.current();
                    // WindowEntry keeps Object's hashCode, so this hash reflects which pooled
                    // entries fill the list and in what order.
                    int contentHash = viewsToDraw.hashCode();
                    boolean orientationChanged = lastFrameOrientation != null && currentOrientation != lastFrameOrientation;

                    // Clears to black when the window set or the orientation changes, so pixels
                    // from the previous layout do not linger in uncovered areas.
                    if (orientationChanged || lastWindowSetHash == null || !lastWindowSetHash.equals(contentHash)) {
                        canvas.drawRGB(0, 0, 0);
                    }

                    if (lastWindowSetHash == null || !lastWindowSetHash.equals(contentHash)) {
                        updateScrollListeners(viewsToDraw);
                    }

                    lastFrameOrientation = currentOrientation;
                    lastWindowSetHash = contentHash;
                    if (orientationChanged) {
                        throttleLong.setActive(true);
                    }

                    // Checked after the hash and orientation are recorded, so a skipped frame
                    // still updates that state.
                    if (isDrawingBlocked()) {
                        lastFrameTime = null;
                        return;
                    }

                    drawSucceeded = drawViews(viewsToDraw, currentOrientation, captureMode);
                }
            } catch (Exception | OutOfMemoryError ex) {
                JalvibexLog.logError(TAG, "getDrawingCacheInternal failed", ex);
                lastFrameTime = null;
            } finally {
                // Once copies are requested, the next frame is scheduled when they finish
                if (!drawSucceeded) {
                    ThreadUtils.runDelayed(ThreadHelper.getMainHandler(), drawRunnable, computeFrameIntervalMs(lastFrameTime));
                }
            }
        }
    }

    private void submitEmptyFrame() {
        int rotation = DeviceInfoProvider.getInstance().getRotation();
        Size size = DeviceInfoProvider.getInstance().getScreenSize();

        listener.onFrameAvailable(pixelBuffer, planeLayout, diskStatus, System.currentTimeMillis(), true, rotation, size, display);
    }

    private void drawCopiedBitmaps(int viewToProcessCount) {
        // The next frame is scheduled before composing, so a failure while drawing does not stop
        // the loop.
        ThreadUtils.runDelayed(ThreadHelper.getMainHandler(), drawRunnable, computeFrameIntervalMs(lastFrameTime));

        Size size = DeviceInfoProvider.getInstance().getScreenSize();
        int successfulCount = 0;

        if (lastFrameTime == null) {
            submitEmptyFrame();
        } else {
            for (int i = 0; i < viewToProcessCount; i++) {
                PixelCopyTask copyTask = copyTasks[i];
                computeTargetRect(copyTask.sourceRect, copyTask.orientation);

                // A copy marked missing is painted black unless forceDrawAllSurfaces is set.
                if (!copyTask.pendingCopy) {
                    if (!forceDrawAllSurfaces) {
                        paint.setColor(Color.BLACK);
                        canvas.drawRect(bounds, paint);
                    }
                } else {
                    if (JalvibexCore.getInstance().getVideoConfig().getScaleFactor() < 1.0D) {
                        if (drawFilter == null) {
                            // Clears anti-aliasing, dithering and text smoothing flags for downscaled drawing
                            drawFilter = new PaintFlagsDrawFilter(197, 0);
                        }
                        canvas.setDrawFilter(drawFilter);
                    }

                    // A surface reaching below the screen is trimmed by the overflow in output
                    // pixels. bottom 2100, height 1920 and scaleFactor 2 cut 90 rows.
                    if (copyTask.isForSurfaceView && copyTask.sourceRect.bottom > size.getHeight()) {
                        int offset = Math.round((float) (copyTask.sourceRect.bottom - size.getHeight()) / scaleFactor);
                        clipRect.right = copyTask.bitmap.getWidth();
                        clipRect.bottom = copyTask.bitmap.getHeight() - offset;
                        bounds.bottom -= offset;
                        canvas.drawBitmap(copyTask.bitmap, clipRect, bounds, paint);
                    } else if (copyTask.hasAncestorScroll() && copyTask.ancestorScrollLocation.y > copyTask.sourceRect.top) {
                        int scrollDifference = Math.round((float) (copyTask.ancestorScrollLocation.y - copyTask.sourceRect.top) / scaleFactor);
                        clipRect.top = scrollDifference;
                        clipRect.bottom = copyTask.bitmap.getHeight();
                        clipRect.right = copyTask.bitmap.getWidth();
                        bounds.top += scrollDifference;
                        canvas.drawBitmap(copyTask.bitmap, clipRect, bounds, paint);
                    } else {
                        canvas.drawBitmap(copyTask.bitmap, bounds.left, bounds.top, paint);
                    }

                    successfulCount++;
                }
            }

            // With nothing copied, an empty frame is submitted, and the listener is still called
            // below with the current buffer.
            if (successfulCount == 0) {
                submitEmptyFrame();
            } else if (diskStatus.isHealthy()) {
                // copyPixelsToBuffer writes from the buffer's current position, so it is rewound
                // first.
                pixelBuffer.rewind();
                bitmap.copyPixelsToBuffer(pixelBuffer);
            }

            int rotation = DeviceInfoProvider.getInstance().getRotation();
            listener.onFrameAvailable(pixelBuffer, planeLayout, diskStatus, lastFrameTime, false, rotation, size, display);
        }
    }

    private static Window getActivityWindow(Activity activity) {
        if (!ViewUtils.isActivityAlive(activity) || activity.getWindow() == null) {
            return null;
        }

        View decorView = activity.getWindow().peekDecorView();

        if (decorView == null || !ViewUtils.isAttached(decorView)) {
            return null;
        }

        return activity.getWindow();
    }


    private static boolean isNotWindowFloating(ActivityThemeInfo activityTheme) {
        return !activityTheme.IsWindowFloating;
    }

    @Override
    public boolean start(long startTimestamp) {
        pendingFrameCount = 0;
        updateScale(CaptureMode.Video);
        // First frame 50 ms after start, driven from the main thread.
        ThreadUtils.runDelayed(ThreadHelper.getMainHandler(), drawRunnable, 50L);
        return super.start(startTimestamp);
    }

    @Override
    public void stopCapture() {
        super.stopCapture();
        // Eviction recycles every cached bitmap through entryRemoved.
        bitmapCache.evictAll();
        pendingFrameCount = 0;
        lastFrameOrientation = null;
        lastWindowSetHash = null;
    }

    @Override
    protected void invalidateViewBounds(View view) {
        super.invalidateViewBounds(view);

        synchronized (surfaceViewCache) {
            surfaceViewCache.remove(view);
        }
    }

    private static class BitmapCache extends LruCache<Long, Bitmap> {

        BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // Replacing an entry with the same bitmap must not recycle it. On eviction newValue is
            // null, so the old bitmap is recycled.
            if (oldValue != newValue) {
                oldValue.recycle();
            }
        }
    }

    private static class WindowEntry {
        View view;
        Surface surface;
        Window window;

        void setSurfaceTarget(View view, Surface surface) {
            this.view = view;
            this.surface = surface;
            this.window = null;
        }

        void setWindowTarget(Window window) {
            this.window = window;
            this.view = null;
            this.surface = null;
        }

        View getDecorView() {
            // peekDecorView may return null when the window has no decor yet.
            if (window != null) {
                return window.peekDecorView();
            }

            return view;
        }

        /**
         * Nulls view, surface and window together.
         */
        void clearTarget() {
            setWindowTarget(null);
        }
    }

    private class PixelCopyTask implements PixelCopy.OnPixelCopyFinishedListener {

        private Rect sourceRect;
        private Bitmap bitmap;
        private Orientation orientation;
        private boolean isForSurfaceView;
        private Point ancestorScrollLocation;
        private boolean pendingCopy;
        private Rect scratchRect;

        boolean hasAncestorScroll() {
            return ancestorScrollLocation != null && (ancestorScrollLocation.x != 0 || ancestorScrollLocation.y != 0);
        }

        Rect getScratchRect() {
            if (scratchRect == null) {
                scratchRect = new Rect();
            }
            return scratchRect;
        }

        void setCopyParams(Rect surfaceViewBounds, Bitmap copyTarget, Orientation orientation,
                                  boolean isForSurfaceView, Point ancestorScrollLocation) {
            this.sourceRect = surfaceViewBounds;
            this.bitmap = copyTarget;
            this.orientation = orientation;
            this.isForSurfaceView = isForSurfaceView;
            this.ancestorScrollLocation = ancestorScrollLocation;
            this.pendingCopy = true;
        }

        public void onPixelCopyFinished(int copyResult) {
            // Blocks until drawFrame has released the lock. pendingFrameCount is only final after
            // drawViews returns, so it is read after the lock is held.
            CaptureLocks.acquireCaptureLock();
            boolean triggerDraw = false;
            int expectedCopies = pendingFrameCount;
            try {
                if (!isScreenCaptureRunning()) {
                    return;
                }

                // Callbacks that arrive after the frame's expected copies are all counted are
                // ignored.
                if (completedCopies >= expectedCopies) {
                    return;
                }

                // An unreadable SurfaceView leaves only its own area unfilled, and
                // drawCopiedBitmaps paints it black. Any other failure, or an expected count of
                // zero, clears lastFrameTime so the whole frame is sent empty.
                if (isForSurfaceView && (copyResult == PixelCopy.ERROR_SOURCE_INVALID || copyResult == PixelCopy.ERROR_SOURCE_NO_DATA)) {
                    pendingCopy = false;
                } else {
                    if (copyResult != PixelCopy.SUCCESS || expectedCopies == 0) {
                        lastFrameTime = null;
                    }
                }

                ++completedCopies;
                // Only the last expected callback composes the frame.
                if (completedCopies == expectedCopies) {
                    triggerDraw = true;
                    drawCopiedBitmaps(expectedCopies);
                }
            } catch (Exception | OutOfMemoryError ex) {
                JalvibexLog.logError(TAG, "onPixelCopyFinished failed", ex);
            } finally {
                if (triggerDraw) {
                    // A zero pending count lets drawFrame start the next frame, since drawFrame
                    // only runs while no copies are outstanding.
                    pendingFrameCount = 0;
                }

                CaptureLocks.releaseCaptureLock();
            }
        }
    }
}
