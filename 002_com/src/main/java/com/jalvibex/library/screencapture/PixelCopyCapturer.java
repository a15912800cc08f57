package com.jalvibex.library.screencapture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.ScreenOrientation;
import com.jalvibex.library.shared.types.ActivityThemeInfo;
import com.jalvibex.library.events.reflection.WindowManagerReflector;
import com.jalvibex.library.input.InputHistory;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.IntHolder;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.MainThreadExecutor;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Video capturing strategy based on the {@link PixelCopy#request(Surface, Bitmap, PixelCopy.OnPixelCopyFinishedListener, Handler)}
 * and {@link PixelCopy#request(SurfaceView, Bitmap, PixelCopy.OnPixelCopyFinishedListener, Handler)}.
 **/

@TargetApi(Build.VERSION_CODES.N)
public class PixelCopyCapturer extends BaseScreenCapturer {
    /**
     * Each slot keeps one copy request's target until drawFrames reads it, so a slot must not be
     * reused while copies of the current frame are still pending.
     */
    private static final String TAG = PixelCopyCapturer.class.getSimpleName();
    private class FrameCopyListener implements PixelCopy.OnPixelCopyFinishedListener
    {
        private Rect bounds;
        private ScreenOrientation mode;
        private Bitmap bitmap;
        private boolean useOffset;
        private Point offset;
        private boolean hasFrame;
        private Rect scratchRect;

        /**
         * A zero offset counts as no offset, so drawFrames skips the top crop.
         */
        boolean hasOffset()
        {
            return this.offset != null && (this.offset.x != 0 || this.offset.y != 0);
        }

        /**
         * Created on first use and kept per slot, so the rect handed to a copy as its bounds stays
         * unchanged until that frame is drawn.
         */
        Rect getScratchRect()
        {
            if (this.scratchRect == null)
            {
                this.scratchRect = new Rect();
            }

            return this.scratchRect;
        }

        void setCopyTarget(Rect bounds, Bitmap bitmap, ScreenOrientation mode, boolean useOffset, Point offset)
        {
            this.bounds = bounds;
            this.bitmap = bitmap;
            this.mode = mode;
            this.useOffset = useOffset;
            this.offset = offset;
            this.hasFrame = true;
        }

        /**
         * Runs on the copy handler and takes the same lock that captureFrame holds while it issues
         * requests, so frameCount is final before any callback counts against it.
         */
        @Override
        public void onPixelCopyFinished(int i)
        {
            JalvibexCore.getInstance().getLock().lock();

            boolean finished = false;

            try
            {
                if (!captureState.isRecording())
                {
                    return;
                }

                // Late callbacks from a frame that was abandoned with frameCount reset to 0 end
                // here and are not counted.
                if (copiedCount >= frameCount)
                {
                    return;
                }

                // A SurfaceView copy with no data or an invalid source only blanks its own slot,
                // which is drawn black. Any other failure clears lastFrameTime, so drawFrames
                // writes an empty frame.
                if (useOffset && (i == PixelCopy.ERROR_SOURCE_NO_DATA || i == PixelCopy.ERROR_SOURCE_INVALID))
                {
                    this.hasFrame = false;
                }
                else if (i != PixelCopy.SUCCESS || frameCount == 0)
                {
                    lastFrameTime = null;
                }

                copiedCount++;

                // Only the last expected callback draws. drawFrames also schedules the next
                // capture.
                if (copiedCount == frameCount)
                {
                    finished = true;
                    drawFrames();
                }
            }
            catch (Exception | OutOfMemoryError e)
            {
                Logger.error(TAG, "mObtainNextFrameRunnable failed", e);
            }
            finally
            {
                // Resetting frameCount lets captureNextFrame start the next frame. In video mode
                // it returns while frameCount is above 0. The reset also runs when drawFrames
                // throws.
                if (finished)
                {
                    frameCount = 0;
                }

                JalvibexCore.getInstance().getLock().unlock();
            }
        }
    }

    /**
     * A target is either a window, copied as a whole, or a root view with its Surface. Setting one
     * kind clears the other.
     */
    private static class ViewEntry
    {
        View view;
        Surface surface;
        Window window;

        void setViewTarget(View view, Surface surface)
        {
            this.view = view;
            this.surface = surface;
            this.window = null;
        }

        void setWindowTarget(Window window)
        {
            this.window = window;
            this.view = null;
            this.surface = null;
        }

        View getTargetView()
        {
            // peekDecorView does not create the decor, so this can be null for a window target.
            return window != null ? window.peekDecorView() : view;
        }

        /**
         * Drops every reference so that pooled entries do not keep views alive between frames.
         */
        void clear()
        {
            setWindowTarget(null);
        }
    }

    /**
     * The default LruCache size is one per entry, so this holds at most maxSize bitmaps. A bitmap
     * is recycled when it leaves the cache, unless the same instance was put back under its key.
     */
    private static class BitmapCache extends LruCache<Long, Bitmap>
    {
        BitmapCache(int maxSize) {
            super(maxSize);
        }

        protected void onEntryEvicted(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);

            if (oldValue != newValue)
            {
                oldValue.recycle();
            }
        }

        @Override
        protected void entryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
            onEntryEvicted(evicted, key, oldValue, newValue);
        }
    }

    /**
     * Six slots allow three windows with two copies each, one for the window and one for its
     * SurfaceView.
     */
    private final FrameCopyListener[] frameSlots = new FrameCopyListener[6];
    private final BitmapCache bitmapCache = new BitmapCache(6);
    private int frameCount;
    private int copiedCount;
    private final WeakHashMap<View, WeakReference<SurfaceView>> surfaceViewCache = new WeakHashMap<>();
    private final WeakHashMap<View, Point> pointCache = new WeakHashMap<>();
    private final ArrayList<ViewEntry> windowViews = new ArrayList<>();
    private final Rect tempRect = new Rect();
    private final List<ViewEntry> viewEntryPool = new ArrayList<>();
    private int entryIndex;
    private final IntHolder counter = new IntHolder();
    private final ArrayList<ViewEntry> windowEntries = new ArrayList<>();

    @RequiresApi(api = Build.VERSION_CODES.N)
    PixelCopyCapturer(@NonNull CaptureContext options, Handler handler, ScreenCaptureController controller) {
        super(options, handler, controller);

        for (int i = 0; i < this.frameSlots.length; i++)
        {
            this.frameSlots[i] = new FrameCopyListener();
        }

        // Keeps one preallocated slot, so the fallback in getViewsToDraw can use set(0, …) without
        // allocating.
        this.windowEntries.add(null);
    }

    /**
     * The first frame is requested 50 ms after start.
     */
    void startCapture() {
        frameCount = 0;
        updateScale(CaptureMode.Video);
        MainThreadExecutor.schedule(obtainFrameRunnable, 50);
    }

    /**
     * Evicting recycles the cached bitmaps. Clearing sessionState and rotation makes the next
     * session skip the mode-change check and register scroll listeners again.
     */
    void stopCapture() {
        bitmapCache.evictAll();
        frameCount = 0;
        sessionState = null;
        rotation = null;
    }

    // Skip the frame while either throttle is active.
    private boolean shouldSkipFrame()
    {
        // fastThrottle is also set from the scroll listener, so it is read under its own lock.
        boolean scrollThrottled;

        synchronized (this.fastThrottle)
        {
            scrollThrottled = this.fastThrottle.isActive();
        }

        return scrollThrottled || this.slowThrottle.isActive();
    }

    @Nullable
    private List<ViewEntry> getViewsToDraw(@NonNull Activity activity) {
        List<ViewEntry> result = null;

        // Pooled entries are handed out from index 0 again on every frame.
        entryIndex = 0;

        List<ViewEntry> wmViews = getViewsFromWindowManager(activity);

        if (CollectionUtils.isEmpty(wmViews))
        {
            // Fall back to the activity's own window; copying a Window needs API 26.
            if (Build.VERSION.SDK_INT < 26)
            {
                result = null;
            }
            else {
                Window activityWin = getActivityWindow(activity);

                if (activityWin != null)
                {
                    ViewEntry e = obtainViewEntry();
                    e.setWindowTarget(activityWin);
                    windowEntries.set(0, e);
                    result = windowEntries;
                }
                else
                {
                    result = null;
                }
            }
        }
        else
        {
            result = wmViews;
        }

        return result;
    }

    /**
     * Returns the windows bottom to top. It returns null when reflection is unavailable, when the
     * window lists do not match, or when an excluded activity is found; the caller then falls back
     * to the activity window.
     */
    private List<ViewEntry> getViewsFromWindowManager(Activity activity)
    {
        if (PIXEL_COPY_NO_REFLECTION)
        {
            return null;
        }

        List<ViewEntry> views = new LinkedList<>();

        try
        {
            WindowManager wm = (WindowManager) JalvibexCore.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);

            Object windowManagerGlobal = null;

            try {
                windowManagerGlobal = WindowManagerReflector.getGlobalField().get(wm);
            } catch (NoSuchFieldException e)
            {
                // Once the field is missing, every later call skips reflection.
                PIXEL_COPY_NO_REFLECTION = true;
            }

            if (windowManagerGlobal != null)
            {
                Field viewRootsField = WindowManagerReflector.getRootsField(windowManagerGlobal);
                List<?> viewRoots = (List<?>) viewRootsField.get(windowManagerGlobal);
                final List<?> topLevelViews = WindowManagerReflector.getViews(windowManagerGlobal);

                // Roots and views are paired by index, so lists of different sizes cannot be used.
                if (topLevelViews != null && viewRoots != null && topLevelViews.size() == viewRoots.size())
                {
                    windowViews.clear();
                    collectWindowViews(topLevelViews, viewRoots, activity, windowViews);
                    int startIndex = windowViews.size() - 1;

                    // Walk from the topmost window down to the first non-floating one.
                    for (int i = startIndex; i >= 0; i--)
                    {
                        ViewEntry viewEntry = windowViews.get(i);
                        Context context = viewEntry.view.getContext();

                        if (context != null)
                        {
                            // Inserting at the front keeps the result in bottom-to-top order while
                            // walking downwards.
                            views.add(0, viewEntry);

                            WindowManager.LayoutParams windowAttributes = (WindowManager.LayoutParams) viewEntry.view.getLayoutParams();

                            // Type 1 is TYPE_BASE_APPLICATION and type 2 is TYPE_APPLICATION. A
                            // non-floating window hides everything below it, so the walk stops
                            // there.
                            if (windowAttributes.type == 1)
                            {
                                Activity topActivity = ViewUtils.findActivity(viewEntry.view);

                                if (isExcludedActivity(topActivity))
                                {
                                    return null;
                                }

                                if (isNotFloating(getThemeInfo(topActivity.getTheme())))
                                {
                                    break;
                                }
                            }
                            else if (windowAttributes.type == 2 && context instanceof ContextThemeWrapper)
                            {
                                ContextThemeWrapper themeContext = (ContextThemeWrapper) context;

                                if (isNotFloating(getThemeInfo(themeContext.getTheme())))
                                {
                                    break;
                                }
                            }
                        }
                    }

                    // Clears the scratch list; the selected entries are still referenced from
                    // views.
                    windowViews.clear();
                }
                else
                {
                    views = null;
                }
            }
            else
            {
                views = null;
            }
        }
        catch (Exception e)
        {
            Logger.error(TAG, "getViewsToDrawFromWindowManager failed", e);
        }

        return views;
    }

    /**
     * Grows the pool only as needed. Entries handed out in earlier frames are reused and
     * overwritten.
     */
    private ViewEntry obtainViewEntry()
    {
        int size = viewEntryPool.size();

        while (size <= entryIndex)
        {
            viewEntryPool.add(new ViewEntry());
            size = viewEntryPool.size();
        }

        ViewEntry entry = viewEntryPool.get(entryIndex);
        entryIndex++;
        return entry;
    }

    /**
     * Clears every pooled entry, not only the ones used this frame.
     */
    private void releaseViewEntries()
    {
        for (ViewEntry entry : this.viewEntryPool)
        {
            entry.clear();
        }
    }

    private void registerScrollListeners(List<ViewEntry> viewEntries)
    {
        for (ViewEntry entry : viewEntries)
        {
            View view = entry.getTargetView();

            if (view != null)
            {
                // Removing first keeps the listener from being registered twice on the same
                // observer.
                view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            }
        }
    }

    private void collectWindowViews(List<?> topLevelViews, List<?> viewRoots, Activity topActivity, ArrayList<ViewEntry> views)
    {
        if (topLevelViews.size() == 0)
        {
            return;
        }

        // The order matters: collection builds the timestamp order, then the activity window is
        // moved, then dialogs are placed over their owners.
        collectSurfaces(topLevelViews, viewRoots, views);

        moveActivityWindowFirst(views, topActivity);

        // Keep each dialog window above the window of the activity that owns it.
        sortActivityWindows(views);
    }

    /**
     * Swaps the top activity's base window with the highest entry above it that isOverlay accepts.
     * Nothing moves when the activity has no base window, when it is already last, or when no
     * entry qualifies.
     */
    private static void moveActivityWindowFirst(ArrayList<ViewEntry> views, Activity topActivity)
    {
        int headIndex = indexOfActivityWindow(views, topActivity);

        if (headIndex < 0)
        {
            return;
        }

        if (headIndex == views.size() - 1)
        {
            return;
        }

        int swapIndex = headIndex;

        for (int i = views.size() - 1; i >= headIndex; i--)
        {
            ViewEntry entry = views.get(i);

            if (isOverlay(entry.view))
            {
                swapIndex = i;
                break;
            }
        }

        if (swapIndex > headIndex)
        {
            ViewEntry head = views.get(headIndex);
            views.set(headIndex, views.get(swapIndex));
            views.set(swapIndex, head);
        }
    }

    /**
     * A TYPE_APPLICATION window whose context wraps an Activity is swapped with that activity's
     * base window when the base window comes later. Example: [dialog, owner] becomes [owner,
     * dialog].
     */
    private static void sortActivityWindows(ArrayList<ViewEntry> views)
    {
        for (int i = 0; i < views.size(); i++)
        {
            ViewEntry viewEntry = views.get(i);

            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) viewEntry.view.getLayoutParams();

            if (layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION
                    && viewEntry.view.getContext() instanceof ContextThemeWrapper)
            {
                ContextThemeWrapper contextWrapper = (ContextThemeWrapper) viewEntry.view.getContext();

                if (contextWrapper.getBaseContext() instanceof Activity)
                {
                    int j = indexOfActivityWindow(views, (Activity) contextWrapper.getBaseContext());

                    if (j > i)
                    {
                        views.set(i, views.get(j));
                        views.set(j, viewEntry);
                    }
                }
            }
        }
    }

    /**
     * Matches the activity by identity against base application windows only. Returns the first
     * match, or -1.
     */
    private static int indexOfActivityWindow(ArrayList<ViewEntry> views, Activity topActivity)
    {
        int headIndex = -1;

        for (int i = 0; i < views.size(); i++)
        {
            ViewEntry viewEntry = views.get(i);

            View view = viewEntry.view;

            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();

            if (layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION)
            {
                Activity activityContext = ViewUtils.findActivity(view);

                if (activityContext == topActivity)
                {
                    headIndex = i;
                    break;
                }
            }
        }

        return headIndex;
    }

    /**
     * timestamps stays index-aligned with views. Activity windows are ordered by their activity's
     * timestamp and are skipped if it has none. Other windows are appended in window-manager order
     * with 0 as their timestamp.
     */
    private void collectSurfaces(List<?> topLevelViews, List<?> viewRoots, ArrayList<ViewEntry> views)
    {
        timestamps.clear();
        namedTimestamps.clear();
        JalvibexCore.getInstance().getCaptureState().collectActivityTimestamps(namedTimestamps);

        // Build and fill a sorted window list.
        for (int vi = 0; vi < topLevelViews.size(); vi++)
        {
            View view = (View) topLevelViews.get(vi);

            if (view != null && view.getLayoutParams() instanceof WindowManager.LayoutParams)
            {
                Object viewRoot = viewRoots.get(vi);
                Object wObj;

                // A root whose surface cannot be read is skipped rather than failing the frame.
                try {
                    wObj = ViewReflector.getSurfaceField(viewRoot).get(viewRoot);
                } catch (Exception e)
                {
                    continue;
                }

                if (!(wObj instanceof Surface))
                {
                    continue;
                }

                Surface s  = (Surface) wObj;

                WindowManager.LayoutParams windowAttributes = (WindowManager.LayoutParams) view.getLayoutParams();
                if (windowAttributes.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION)
                {
                    Activity topActivity = ViewUtils.findActivity(view);

                    if (topActivity != null)
                    {
                        String activityKey = ObjectUtils.getInstanceKey(topActivity);
                        Long timestamp = findTimestamp(namedTimestamps, activityKey);

                        if (timestamp != null)
                        {
                            insertSortedEntry(views, timestamps, view, s, timestamp);
                        }
                    }
                }
                else
                {
                    ViewEntry newEntry = obtainViewEntry();
                    newEntry.setViewTarget(view, s);
                    views.add(newEntry);
                    timestamps.add(0L);
                }
            }
        }
    }

    /**
     * Inserts before the first entry whose timestamp is not smaller, so an equal timestamp goes in
     * front. Example: [0, 5, 9] with 7 becomes [0, 5, 7, 9].
     */
    private void insertSortedEntry(ArrayList<ViewEntry> views, ArrayList<Long> timestamps, View view, Surface s, Long timestamp)
    {
        int index = 0;

        // Find the first entry with a later timestamp.
        while (index < views.size() && timestamps.get(index) < timestamp)
        {
            index++;
        }

        ViewEntry newEntry = obtainViewEntry();
        newEntry.setViewTarget(view, s);
        views.add(index, newEntry);
        timestamps.add(index, timestamp);
    }

    /**
     * Returns true when copy requests were issued, in which case drawFrames schedules the next
     * capture. On false the caller schedules it.
     */
    private boolean captureFrames(List<ViewEntry> viewToDraw, ScreenOrientation mode, CaptureMode captureMode) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, NoSuchFieldException
    {
        // Only the top three windows are copied.
        frameCount = Math.min(viewToDraw.size(), 3);
        copiedCount = 0;

        // With 5 entries, indexes 2, 3 and 4 are copied.
        int startIndex = Math.max(0, viewToDraw.size() - 3);
        counter.value = 0;

        for (int i = startIndex; i < viewToDraw.size(); i++)
        {
            // An orientation change during the loop abandons the frame. Callbacks already
            // requested are ignored because frameCount is 0.
            if (ScreenOrientation.getCurrent(JalvibexCore.getInstance().getApplication()) != mode)
            {
                lastFrameTime = null;
                frameCount = 0;

                return false;
            }

            ViewEntry entry = viewToDraw.get(i);
            boolean result = captureEntry(entry, mode, captureMode, counter);

            // A window that cannot be copied is skipped, unless it is the topmost one.
            if (!result)
            {
                if (i == viewToDraw.size() - 1)
                {
                    lastFrameTime = null;
                    frameCount = 0;
                    return false;
                }
            }
        }

        // One entry can issue zero, one or two requests, so the final count comes from the slots
        // actually used.
        frameCount = counter.value;
        return true;
    }

    /**
     * Reuses the first cached bitmap of this size that none of the slots already filled this frame
     * holds. Slot keys 0 to 5 are tried in order, and a bitmap is allocated under the first key
     * with nothing cached.
     */
    private Bitmap obtainBitmap(Rect viewRect, int frameCount)
    {
        Long key = null;

        for (int i = 0; i < 6; i++)
        {
            key = bitmapCacheKey(viewRect, i);

            Bitmap bitmap = this.bitmapCache.get(key);

            // No cached bitmap for this slot yet; allocate one below.
            if (bitmap == null)
            {
                break;
            }

            boolean hasReference = false;

            for (int fi = 0; fi < frameCount; fi++)
            {
                if (this.frameSlots[fi].bitmap == bitmap)
                {
                    hasReference = true;
                    break;
                }
            }

            if (!hasReference)
            {
                return bitmap;
            }
        }

        // The bitmap has the scaled size. Example: 1080×1920 at scaleFactor 2 gives 540×960.
        Bitmap bitmapBuffer = Bitmap.createBitmap(Math.round(viewRect.width() / this.scaleFactor), Math.round(viewRect.height() / this.scaleFactor), Bitmap.Config.ARGB_8888);
        this.bitmapCache.put(key, bitmapBuffer);

        return bitmapBuffer;
    }

    private static Long bitmapCacheKey(Rect viewRect, int frameIndex)
    {
        // Key combines width, height and slot index.
        return (long)viewRect.width() + (long)viewRect.height() * 10000 + (long)frameIndex * 100000000;
    }

    /**
     * Returns false when this entry issued no copy request.
     */
    private boolean captureEntry(ViewEntry entry, ScreenOrientation mode, CaptureMode captureMode, IntHolder counter) throws NoSuchMethodException, NoSuchFieldException, IllegalAccessException, InvocationTargetException {
        DisplayMetrics display = JalvibexCore.getInstance().getDeviceInfo().getDisplayMetrics(JalvibexCore.getInstance().getApplication());
        View view = entry.getTargetView();

        if (view == null
                || view.getWidth() <= 0
                || view.getHeight() <= 0
                || !ViewUtils.isLaidOutSafe(view, true)
                || !ViewUtils.isAttachedToWindowSafe(view)
                || !view.isShown())
        {
            return false;
        }

        if (!isSurfaceValid(view))
        {
            return false;
        }

        Rect viewRect = getViewBounds(view);

        if (!shouldCaptureView(view, viewRect))
        {
            return false;
        }

        boolean validViewRect = viewRect != null && viewRect.width() > 0 && viewRect.height() > 0;

        SurfaceView surfaceView = getSurfaceView(view);

        if (surfaceView == null
                || surfaceView.getHolder() == null
                || surfaceView.getHolder().getSurface() == null
                || !surfaceView.getHolder().getSurface().isValid()
                || surfaceView.getWidth() <= 0
                || surfaceView.getHeight() <= 0)
        {
            if (validViewRect)
            {
                copyFrame(entry, null, viewRect, mode, captureMode, counter);
            }
            else
            {
                return false;
            }
        }
        else
        {
            boolean capturePartially = false;

            if (validViewRect)
            {
                // Average percentage of the window covered by the SurfaceView. Example: 1080×600
                // in 1080×1920 gives (100 + 31.25) / 2 = 65.6, so both the window and the
                // SurfaceView are copied.
                capturePartially = (((float) surfaceView.getWidth() / (float)viewRect.width()) * 100f
                        + ((float) surfaceView.getHeight() / (float)viewRect.height()) * 100f) / 2f < 85f;
            }

            if (capturePartially)
            {
                // The window copy goes first so that its slot is drawn first and the SurfaceView
                // copy lands on top.
                copyFrame(entry, null, viewRect, mode, captureMode, counter);
                // counter.value already points at the next slot, so the rect belongs to the slot
                // that will hold the SurfaceView copy.
                Rect offsetViewRect = this.frameSlots[counter.value].getScratchRect();
                offsetViewRect.set(viewRect);
                offsetRectToView(offsetViewRect, surfaceView);

                if (RectUtils.intersectsScreen(display, offsetViewRect))
                {
                    frameCount++;
                    copyFrame(null, surfaceView, offsetViewRect, mode, captureMode, counter);
                }
            }
            else
            {
                // The SurfaceView covers most of the window, so only the SurfaceView is copied.
                offsetRectToView(viewRect, surfaceView);
                copyFrame(null, surfaceView, viewRect, mode, captureMode, counter);
            }
        }

        return true;
    }

    /**
     * Reads the Surface of the view's root through reflection. Only a valid Surface allows a copy.
     */
    private boolean isSurfaceValid(View view) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NoSuchFieldException
    {
        Object viewRootImpl = ViewReflector.getViewRootImplMethod().invoke(view);
        Object wObj = ViewReflector.getSurfaceField(viewRootImpl).get(viewRootImpl);

        boolean valid = false;

        if (wObj instanceof Surface)
        {
            Surface s = (Surface) wObj;
            valid = s.isValid();
        }

        return valid;
    }

    /**
     * The cached value is dropped by layoutChangeListener when the holder is laid out again.
     */
    private Point getSurfaceOffset(View view)
    {
        synchronized (this.pointCache)
        {
            Point offset = this.pointCache.get(view);

            if (offset != null)
            {
                return offset;
            }

            View holder = InputHistory.findHolderView(view);

            if (holder != null)
            {
                holder.getLocationOnScreen(this.locationBuffer);
                offset = new Point(this.locationBuffer[0], this.locationBuffer[1]);
                // Removing first prevents a duplicate listener on the holder.
                holder.removeOnLayoutChangeListener(this.layoutChangeListener);
                holder.addOnLayoutChangeListener(this.layoutChangeListener);
            }
            else
            {
                offset = new Point(0, 0);
                this.pointCache.put(view, offset);
            }

            return offset;
        }
    }

    /**
     * A missing SurfaceView is cached as well, so the view tree is searched only once per view.
     * Keys are weak and go away with the view.
     */
    private SurfaceView getSurfaceView(View view) {
        SurfaceView surfaceView;

        synchronized (this.surfaceViewCache)
        {
            WeakReference<SurfaceView> svRef = this.surfaceViewCache.get(view);

            if (svRef != null)
            {
                return svRef.get();
            }

            surfaceView = ViewUtils.getViewOfType(view, SurfaceView.class);
            this.surfaceViewCache.put(view, new WeakReference<>(surfaceView));
        }

        view.removeOnLayoutChangeListener(this.layoutListener);
        view.addOnLayoutChangeListener(this.layoutListener);

        return surfaceView;
    }

    /**
     * Moves the rect to the view's position in the window and sizes it to the view. Example: a
     * view at (0, 300) of 1080×600 gives (0, 300, 1080, 900).
     */
    private void offsetRectToView(@NonNull Rect rect, @NonNull View view)
    {
        view.getLocationInWindow(this.locationBuffer);
        rect.left += this.locationBuffer[0];
        rect.top += this.locationBuffer[1];
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();
    }

    private void copyFrame(ViewEntry entry, SurfaceView surfaceView, Rect viewRect, ScreenOrientation mode, CaptureMode captureMode, IntHolder counter)
    {
        if (entry == null && surfaceView == null)
        {
            return;
        }

        // The slot index is taken before counter advances, so the bitmap search excludes only the
        // slots used before this one.
        Bitmap bitmapBuffer = obtainBitmap(viewRect, counter.value);
        FrameCopyListener listener = this.frameSlots[counter.value];
        counter.value++;
        // Video copies complete on the capturer's handler; single frames complete on the main
        // thread.
        Handler copyHandler = captureMode == CaptureMode.Video ? handler : MainThreadExecutor.getHandler();

        if (entry != null)
        {
            listener.setCopyTarget(viewRect, bitmapBuffer, mode, false, null);

            if (entry.window != null)
            {
                if (Build.VERSION.SDK_INT >= 26)
                {
                    PixelCopy.request(entry.window, bitmapBuffer, listener, copyHandler);
                }
            }
            else
            {
                PixelCopy.request(entry.surface, bitmapBuffer, listener, copyHandler);
            }
        }
        else
        {
            listener.setCopyTarget(viewRect, bitmapBuffer, mode, true, getSurfaceOffset(surfaceView));
            PixelCopy.request(surfaceView, bitmapBuffer, listener, copyHandler);
        }
    }

    /**
     * Null bounds are accepted only for a view the size of the screen in either orientation.
     */
    private boolean shouldCaptureView(View view, Rect viewRect)
    {
        boolean process = true;

        if (viewRect == null)
        {
            boolean isTop = this.isSameSizeRotated(view.getWidth(), this.screenSize.getWidth(), view.getHeight(), this.screenSize.getHeight());

            if (!isTop)
            {
                Logger.debug(TAG, "viewRect is null in updateFrameBitmap() method");
                process = false;
            }
        }

        return process;
    }

    /**
     * Starts from the full destination area. Views that are not full-screen are placed at their
     * scaled position. Example: (0, 300, 1080, 900) at scale 2 adds 150 to top and sets bottom 300
     * below it.
     */
    private void updateFrameBounds(Rect rect, ScreenOrientation mode) {
        Rect src = mode == ScreenOrientation.Landscape ? this.contentRect : this.clipRect;
        RectUtils.copy(src, this.letterboxRect);

        if (rect != null && !this.isSameSizeRotated(rect.width(), this.screenSize.getWidth(), rect.height(), this.screenSize.getHeight()))
        {
            this.letterboxRect.left += rect.left / this.scaleFactor;
            this.letterboxRect.top += rect.top / this.scaleFactor;
            this.letterboxRect.right = this.letterboxRect.left + Math.round(rect.width() / this.scaleFactor);
            this.letterboxRect.bottom = this.letterboxRect.top + Math.round(rect.height() / this.scaleFactor);
        }
    }

    private void captureFrame(CaptureMode captureMode, boolean firstFrame)
    {
        // The first frame waits for the lock. Scheduled frames retry later instead of blocking the
        // main thread.
        if (firstFrame)
        {
            JalvibexCore.getInstance().getLock().lock();
        }
        else
        {
            if (!JalvibexCore.getInstance().getLock().tryLock())
            {
                MainThreadExecutor.schedule(obtainFrameRunnable, computeFrameDelay(null));
                return;
            }
        }

        try
        {
            captureNextFrame(captureMode);
        }
        finally
        {
            releaseViewEntries();
            JalvibexCore.getInstance().getLock().unlock();
        }
    }

    private void captureNextFrame(CaptureMode captureMode) {
        // In video mode a pending frame blocks new requests; its last callback schedules the next
        // one.
        if ((!this.captureState.isRecording() || this.frameCount > 0) && captureMode == CaptureMode.Video)
        {
            return;
        }

        boolean stop = false;
        releaseViewEntries();

        try
        {
            lastFrameTime = null;

            this.sync.update(JalvibexCore.getInstance());

            prepareBitmap(captureMode);

            if (this.sync.isReady() == false)
            {
                if (pixelBuffer == null)
                {
                    prepareBitmap(captureMode);
                }

                // Setting the time here makes computeFrameDelay back off while sync is not ready.
                lastFrameTime = System.currentTimeMillis();
                return;
            }

            Activity topActivity = JalvibexCore.getInstance().getCaptureState().getTopActivity();

            if (topActivity == null)
            {
                lastFrameTime = null;
                return;
            }

            List<ViewEntry> viewEntries = getViewsToDraw(topActivity);

            if (CollectionUtils.isEmpty(viewEntries) == false)
            {
                // A change in the number of windows activates mediumThrottle.
                if (this.currentRotation != -1 && this.currentRotation != viewEntries.size())
                {
                    this.mediumThrottle.setActive(true);
                }

                this.currentRotation = viewEntries.size();

                lastFrameTime = System.currentTimeMillis();

                ScreenOrientation mode = ScreenOrientation.getCurrent(JalvibexCore.getInstance().getApplication());

                int rotations = viewEntries.hashCode();
                boolean wasModeChange = this.sessionState != null && mode != this.sessionState;

                // Clears the canvas to black when a single frame is taken, the orientation changes
                // or the window list changes, so pixels from the old layout do not remain.
                if (captureMode == CaptureMode.SingleFrame || wasModeChange || (this.rotation != null && this.rotation != rotations))
                {
                    this.canvas.drawRGB(0, 0, 0);
                }

                if (this.rotation == null || this.rotation != rotations)
                {
                    registerScrollListeners(viewEntries);
                }

                // Always set state here - after checking modeChange.
                this.sessionState = mode;

                // Always set views rotation here - after checking rotation change.
                this.rotation = rotations;

                if (wasModeChange)
                {
                    this.slowThrottle.setActive(true);
                }

                if (shouldSkipFrame())
                {
                    lastFrameTime = null;
                }
                else
                {
                    // When copies were issued, scheduling is left to drawFrames.
                    stop = captureFrames(viewEntries, mode, captureMode);
                }
            }
        }
        catch (Exception | OutOfMemoryError e)
        {
            Logger.error(TAG, "mObtainNextFrameRunnable failed", e);
            lastFrameTime = null;
        }

        if (!stop)
        {
            MainThreadExecutor.schedule(obtainFrameRunnable, computeFrameDelay(lastFrameTime));
        }
    }

    private void writeEmptyFrame() throws IOException, JalvibexException
    {
        this.settings.addFrame(this.pixelBuffer, this.frameConverter, this.sync, System.currentTimeMillis(), true);
    }

    private void drawFrames() throws IOException, JalvibexException {
        // Scheduled before drawing, so a failure while drawing does not stop the capture loop.
        MainThreadExecutor.schedule(obtainFrameRunnable, computeFrameDelay(lastFrameTime));

        DisplayMetrics display = JalvibexCore.getInstance().getDeviceInfo().getDisplayMetrics(JalvibexCore.getInstance().getApplication());

        if (lastFrameTime == null)
        {
            writeEmptyFrame();
        }
        else
        {
            int drawnFrames = 0;

            for (int i = 0; i < frameCount; i++)
            {
                FrameCopyListener listener = this.frameSlots[i];

                this.updateFrameBounds(listener.bounds, listener.mode);

                // A slot whose SurfaceView had no data is drawn as a black rect.
                if (listener.hasFrame == false)
                {
                    paint.setColor(Color.BLACK);
                    canvas.drawRect(letterboxRect, paint);
                }
                else
                {
                    if (JalvibexCore.getInstance().getVideoOptions().getScale() < 1.0)
                    {
                        if (this.drawFilter == null)
                        {
                            // Clears the listed smoothing flags and sets none while drawing
                            // downscaled.
                            this.drawFilter = new PaintFlagsDrawFilter(Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG, 0);
                        }

                        canvas.setDrawFilter(this.drawFilter);
                    }

                    // Drops the rows below the display. Example: bottom 2000, heightPixels 1920
                    // and scale 2 cut 40 rows. tempRect.left stays 0 because it is never assigned.
                    if (listener.useOffset && listener.bounds.bottom > display.heightPixels)
                    {
                        int bottomOffset = Math.round((listener.bounds.bottom - display.heightPixels) / this.scaleFactor);
                        this.tempRect.top = 0;
                        this.tempRect.right = listener.bitmap.getWidth();
                        this.tempRect.bottom = listener.bitmap.getHeight() - bottomOffset;
                        this.letterboxRect.bottom -= bottomOffset;
                        canvas.drawBitmap(listener.bitmap, this.tempRect, this.letterboxRect, paint);
                    }
                    else
                    {
                        // Drops the rows above the holder's top. Example: offset.y 400, bounds.top
                        // 300 and scale 2 cut 50 rows.
                        if (listener.hasOffset() && listener.offset.y > listener.bounds.top)
                        {
                            int topOffset = Math.round((listener.offset.y - listener.bounds.top) / this.scaleFactor);
                            this.tempRect.top = topOffset;
                            this.tempRect.bottom = listener.bitmap.getHeight();
                            this.tempRect.right = listener.bitmap.getWidth();
                            this.letterboxRect.top += topOffset;
                            canvas.drawBitmap(listener.bitmap, this.tempRect, this.letterboxRect, paint);
                        }
                        else
                        {
                            canvas.drawBitmap(listener.bitmap, this.letterboxRect.left, this.letterboxRect.top, paint);
                        }
                    }

                    drawnFrames++;
                }
            }

            if (drawnFrames == 0)
            {
                writeEmptyFrame();
            }
            else if (this.sync.isReady())
            {
                this.pixelBuffer.rewind();
                this.bitmap.copyPixelsToBuffer(this.pixelBuffer);
            }

            this.settings.addFrame(this.pixelBuffer, this.frameConverter, this.sync, lastFrameTime, false);
        }
    }

    @Nullable
    private static Window getActivityWindow(Activity activity)
    {
        Window activityWindow;

        if (ViewUtils.canBeUsed(activity) && activity.getWindow() != null)
        {
            if (isExcludedActivity(activity))
            {
                activityWindow = null;
            }
            else
            {
                // Only a window whose decor view exists and is attached is returned.
                View peekDecorView = activity.getWindow().peekDecorView();

                activityWindow = peekDecorView != null && ViewUtils.isAttachedToWindowSafe(peekDecorView)
                        ? activity.getWindow() : null;
            }
        }
        else
        {
            activityWindow = null;
        }

        return activityWindow;
    }

    private static boolean isNotFloating(final ActivityThemeInfo themeInfo) {
        return !themeInfo.IsWindowFloating;
    }

    @Override
    protected void removeViewBounds(View view) {
        super.removeViewBounds(view);

        // Also drops the cached SurfaceView lookup for the removed view.
        synchronized (this.surfaceViewCache)
        {
            this.surfaceViewCache.remove(view);
        }
    }

    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(View view, int l, int t, int r, int b, int lo, int to, int ro, int bo)
        {
            synchronized (pointCache)
            {
                pointCache.remove(view);
            }
        }
    };

    private final Runnable obtainFrameRunnable = new Runnable()
    {
        @Override
        public void run() {
            captureFrame(CaptureMode.Video, false);
        }
    };

    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener()
    {
        @Override
        public void onScrollChanged()
        {
            synchronized (fastThrottle)
            {
                fastThrottle.setActive(true);
            }
        }
    };
}
