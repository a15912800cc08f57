/*
 * Keeps a registry of views, fragments, web views and plain rectangles whose screen areas must be
 * masked in captured video frames, and turns it into a mask for a time window. Registering a view
 * creates a ViewStateTracker for it, plus position histories for its scroll container and root
 * view. Layout, scroll, focus, app-bar and dialog-closed callbacks keep appending timestamped
 * screen rects to those histories. getSecureRegion walks the trackers, replays the rects seen
 * between from and to, and adds keyboard, multi-window, manual and extension areas. It returns
 * either a list of rects or a whole-screen mask; the shared maps are accessed while holding lock,
 * and a few lists and buffers use their own monitors.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jalvibex.library.contracts.common.Predicate;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.MultiWindowState;
import com.jalvibex.library.data.NotOnlyDialogClosedListener;
import com.jalvibex.library.shared.security.privacy.JalvibexSecureViewsManager;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SecureViewManager {
    static final String TAG = "w2";

    /**
     * Maps each registered view to its ViewStateTracker, or a WebViewTracker for web views. Weak
     * keys let a view that is no longer referenced elsewhere drop out of the map; reads and writes
     * happen while holding lock.
     */
    final WeakHashMap secureViews = new WeakHashMap<>();
    /**
     * Maps the scroll container of a secure view to its TouchTarget. That holds the container's
     * rect history, its last seen scroll offset and a weak reference to an app bar found next to
     * it.
     */
    final WeakHashMap scrollViewStates = new WeakHashMap<>();
    /**
     * Maps root and anchor views to a RectHistory of their screen bounds. getViewRect unions these
     * to clip a tracker's rects, and isTopWindowOnly reads one of them to find where the window
     * sits in a split.
     */
    private final WeakHashMap viewInfos = new WeakHashMap<>();
    /**
     * Timestamped CoordinatesInfo bands covering the area from the visible window bottom to the
     * frame bottom. The list is guarded by its own monitor and trimmed on each keyboard update.
     */
    private final List windowPeriods = new LinkedList<>();
    /**
     * Reused output buffer for RectEntry.collectRects in computeSecureArea, getScrollPoint and
     * getViewRect. Each of them clears it first, so its contents must be consumed before the next
     * of these calls.
     */
    private final ArrayList scratchRects = new ArrayList<>();
    /**
     * Monitor for secureViews, scrollViewStates, viewInfos and the tracker fields that the focus,
     * scroll and layout listeners write.
     */
    final Object lock = new Object();
    /**
     * Both thresholds stay null until computeThresholds runs with a non-null context. The getters
     * fill them lazily from the application context.
     */
    private Integer scrollSlop;
    private Integer keyboardHeightThreshold;
    /**
     * Binds app bar layouts so their offset changes reach AppBarOffsetHandler. It is created only
     * when Flags.hasNestedScrollView is set.
     */
    private AppBarOffsetBinder contentWatcher;

    /**
     * Reused to avoid allocation on every measurement. getScreenRect and updateViewInfo lock
     * locationBuffer on itself because both read into the same array.
     */
    private final int[] locationBuffer = new int[2];
    private final Point scrollPointBuffer = new Point();
    private final Rect visibleFrame = new Rect();
    private final Rect windowRect = new Rect();
    /**
     * Per-call cache in getSecureRegion that maps an anchor view to its clipped rect, so trackers
     * sharing one anchor compute it only once.
     */
    private final HashMap rectCache = new HashMap<>();
    /**
     * Filled by computeSecureArea with one intersected rect per shown tracker whose getSelected is
     * true.
     */
    private final ArrayList viewRects = new ArrayList<>();
    /**
     * Rects added through addSecureRect, compared by value and guarded by the list's own monitor.
     */
    private final ArrayList secureRects = new ArrayList<>();
    /**
     * Rects replaced as a whole by setExtraRects and guarded by the list's own monitor.
     */
    private final List extraRects = new ArrayList<>();

    /**
     * Maps a FragmentManager to a weak set of fragments registered before they had a view. Each
     * fragment leaves the set once its view has been created and added.
     */
    private final WeakHashMap fragmentSecureViews = new WeakHashMap<>();
    /**
     * keyboardShown holds the last result of updateKeyboardState and is null before the first
     * check. keyboardTime is when the keyboard last went from shown to hidden; windows whose from
     * is at or before that time still get the keyboard area masked.
     */
    private Boolean keyboardShown;
    private Long keyboardTime;
    /**
     * Time of the last scroll. refreshSecureViews re-reads positions only while this is under 200
     * ms old.
     */
    long lastScrollTime = 0;
    /**
     * Last multi-window check time. It is read and written only through the accessors that lock
     * timeLock.
     */
    private long lastCheckTime;
    private final Object timeLock = new Object();


    /**
     * Views matching Flags.isTabLayout make hasSecureChild true, which is stored as
     * tracker.minimized. Views matching Flags.isNavigationView make hasVisibleSecureChild true,
     * which is stored as tracker.hidden.
     */
    private final Predicate secureChildPredicate = (Predicate<View>) Flags::isTabLayout;
    private final Predicate visibleChildPredicate = (Predicate<View>) Flags::isNavigationView;

    /**
     * A single shared instance per listener is what lets the remove-then-add calls in
     * addSecureView and addScrollViewInfo leave at most one copy attached to each view.
     */
    private final View.OnLayoutChangeListener layoutListener = new SecureLayoutListener(this);

    private final View.OnLayoutChangeListener viewLayoutListener = new ScrollLayoutListener(this);

    /**
     * Only trackers of edit fields react. The view losing focus gets focusLostTime set to now and
     * forced cleared, and the view gaining it gets focusLostTime cleared and forced set. Trackers
     * of views that neither lose nor gain focus are left unchanged.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            long now = System.currentTimeMillis();
            synchronized (lock) {
                for (Map.Entry entry : (Set<Map.Entry>) secureViews.entrySet()) {
                    if (((ViewStateTracker) entry.getValue()).fieldType == EditFieldType.None) {
                        continue;
                    }

                    if (entry.getKey() == oldFocus) {
                        ((ViewStateTracker) entry.getValue()).focusLostTime = now;
                        ((ViewStateTracker) entry.getValue()).forced = false;
                    } else if (entry.getKey() == newFocus) {
                        ((ViewStateTracker) entry.getValue()).focusLostTime = null;
                        ((ViewStateTracker) entry.getValue()).forced = true;
                    }
                }
            }
        }
    };

    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        // Collects the scroll containers whose offset moved by at least the scroll slop during one
        // callback. The set is reused across calls and emptied in finally.
        private final HashSet visited = new HashSet<>();

        public void onScrollChanged() {
            try {
                visited.clear();

                synchronized (lock) {
                    for (Map.Entry entry : (Set<Map.Entry>) scrollViewStates.entrySet()) {
                        Point last = ((TouchTarget) entry.getValue()).location;
                        View scrollView = (View) entry.getKey();

                        // Uses the Chebyshev distance from the last recorded offset. With density
                        // 2 the slop is 4, so a move from (0,0) to (3,1) gives 3 and is ignored,
                        // while a move to (0,5) gives 5 and is recorded. A null location means the
                        // container was never seen, and that always counts as a move.
                        if (last == null || chebyshevDistance(scrollView.getScrollX(), scrollView.getScrollY(), last.x, last.y) >= getScrollSlop()) {
                            if (last == null) {
                                last = new Point();
                                ((TouchTarget) entry.getValue()).location = last;
                            }

                            last.x = scrollView.getScrollX();
                            last.y = scrollView.getScrollY();
                            visited.add(scrollView);
                        }
                    }

                    // Every tracker gets clearState on each scroll. Only trackers whose getViewRef
                    // is a container that moved get their own view re-measured; getViewRef is the
                    // same key getScrollPoint looks up in scrollViewStates.
                    for (Map.Entry entry : (Set<Map.Entry>) secureViews.entrySet()) {
                        ((ViewStateTracker) entry.getValue()).clearState();

                        View view = ((ViewStateTracker) entry.getValue()).getViewRef();
                        if (view == null) {
                            continue;
                        }
                        if (visited.contains(view)) {
                            updateViewInfo((View) entry.getKey(), (RectHistory) entry.getValue());
                        }
                    }
                }
            } catch (Exception | OutOfMemoryError error) {
                // Exceptions and OutOfMemoryError are logged here rather than thrown into the view
                // tree's scroll dispatch.
                Logger.logError(TAG, "Failed to register touch event.", error);
            } finally {
                visited.clear();
            }
        }
    };
    private final NotOnlyDialogClosedListener dialogClosedListener = new NotOnlyDialogClosedListener() {
        @Override
        public void onNotOnlyDialogClosed() {
            // A closed dialog triggers refreshAllViews, which stamps shown views and records their
            // current rects.
            SecureViewManager.this.refreshAllViews();
        }
    };

    /**
     * Registers for dialog-closed and activity lifecycle events. The content watcher is built
     * first, so findKeyboardChild can bind app bars as soon as views are added.
     */
    public SecureViewManager(JalvibexState jalvibexState) {
        if (Flags.hasNestedScrollView) {
            initContentWatcher();
        }
        jalvibexState.setNotOnlyDialogClosedListener(dialogClosedListener);
        ActivityTracker.getInstance().putValue(this, (ActivityTracker.ActivityListener) this::onActivityLifecycle);
    }

    /**
     * Linear search by Rect.equals, so two distinct Rect objects with equal edges match. It
     * returns -1 for a null list or when nothing matches.
     */
    private int indexOfRect(ArrayList arr, Rect rect) {
        if (arr == null) {
            return -1;
        }
        for (int i = 0; i < arr.size(); i++) {
            if (arr.get(i).equals(rect)) {
                return i;
            }
        }
        return -1;
    }

    
    /**
     * Used when the fragment has no view yet. The support FragmentManager comes from the given
     * activity, or else from the fragment's own; an activity that is not a FragmentActivity fails
     * the cast and ends in the warning below. Only the first fragment per manager installs a
     * lifecycle callback, and later ones are just added to the pending set.
     */
    private void registerFragment(Fragment fragment, Activity activity, boolean selected) {
        FragmentManager fm = null;
        try {
            FragmentActivity fragmentActivity = activity != null ? (FragmentActivity) activity : fragment.getActivity();
            if (fragmentActivity != null) {
                fm = fragmentActivity.getSupportFragmentManager();
            }
        } catch (Throwable e) {
            // Skip
        }

        if (fm != null) {
            if (!fragmentSecureViews.containsKey(fm)) {
                trackFragment(fragment, fm);
                // With recursive set to true, the callback also reports fragments nested inside
                // child managers. It adds a pending fragment's view and then removes the fragment
                // from the set.
                fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                        super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                        Set fs = (Set) fragmentSecureViews.get(fm);
                        if (fs != null && fs.contains(f)) {
                            View view = f.getView();
                            if (view != null) {
                                // selected is passed as the wholeScreen argument, as it is in
                                // addSecureFragment.
                                addSecureView(view, false, false, selected);
                                fs.remove(f);
                            }
                        }
                    }
                }, true);
            } else {
                trackFragment(fragment, fm);
            }
        } else {
            Logger.logWarning(TAG, "Both View and FragmentManager are not available. Can't add " + fragment + " as secure view.");
        }
    }

    /**
     * The pending set is backed by a WeakHashMap, so a fragment collected before its view appears
     * simply drops out of it.
     */
    private void trackFragment(Fragment fragment, FragmentManager fm) {
        Set fs = (Set) fragmentSecureViews.get(fm);
        if (fs == null) {
            fs = Collections.newSetFromMap(new WeakHashMap());
        }
        fs.add(fragment);
        fragmentSecureViews.put(fm, fs);
    }

    
    /**
     * Creates a tracker for view, or replaces the existing one and its rect history. selected
     * chooses WebViewTracker, isRoot is passed to setSelected, and wholeScreen goes to ViewStateTracker.
     * Returns null only for a null view. After an exception it returns whatever tracker had been
     * built by then.
     */
    private ViewStateTracker addSecureView(View view, boolean selected, boolean isRoot, boolean wholeScreen) {
        if (view == null) {
            return null;
        }

        View scrollView = null;
        View rootView = null;
        boolean hiddenSecure = false;
        boolean minimized = false;

        ViewStateTracker existingTracker = null;
        ViewStateTracker tracker = null;

        try {
            synchronized (lock) {
                // Thresholds are computed on the first registration from the view's context,
                // before any scroll callback needs the slop.
                if (scrollSlop == null) {
                    computeThresholds(view.getContext());
                }

                // Root registrations skip the container, sibling-search and root-view bookkeeping,
                // and keep only their own rects.
                if (!isRoot) {
                    scrollView = findScrollParent(view);
                    if (scrollView != null) {
                        addScrollViewInfo(scrollView);
                    }

                    hiddenSecure = hasVisibleSecureChild(view);
                    minimized = hasSecureChild(view);

                    // addViewInfo puts a new RectHistory for the root on every non-root
                    // registration, so the root's rect record starts over here.
                    rootView = view.getRootView();
                    addViewInfo(rootView);
                }

                existingTracker = (ViewStateTracker) secureViews.get(view);

                tracker = selected
                        ? new WebViewTracker(scrollView, rootView, view)
                        : new ViewStateTracker(scrollView, rootView, wholeScreen);


                tracker.setSelected(isRoot);
                tracker.hidden = hiddenSecure;
                tracker.minimized = minimized;

                // Turning a plain tracker into a web tracker starts the new WebViewTracker
                // suspended.
                if (existingTracker != null && !(existingTracker instanceof WebViewTracker) && selected) {
                    ((WebViewTracker) tracker).setSuspended(true);
                }

                EditFieldType aot = EditFieldType.classify(view, selected);

                tracker.fieldType = aot;

                // Only field types other than None get the focus listener. Removing it first keeps
                // one registration per view tree observer.
                if (aot != EditFieldType.None) {
                    view.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
                    view.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
                }
                secureViews.put(view, tracker);

                // An initial rect is recorded only when the view is already laid out; otherwise
                // the first rect comes from the layout listener. forced then mirrors the view's
                // focus at this moment.
                if (ViewUtils.isLaidOutOr(view, false)) {
                    Context context = getContextForView(view);
                    if (context == null) {
                        return tracker;
                    }

                    int rotation = DeviceInfoProvider.getInstance().getRotation();
                    Rect rect = getScreenRect(view);
                    RectEntry entry = new RectEntry(System.currentTimeMillis(), rect, rotation);
                    tracker.addRect(entry);
                    tracker.forced = view.hasFocus();
                }
            }

            // Listeners are attached after lock is released. Removing before adding keeps one
            // instance per view when the same view is registered again.
            view.removeOnLayoutChangeListener(layoutListener);
            view.addOnLayoutChangeListener(layoutListener);

            view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

            // Every EditText under a non-root view is tracked too, and is tagged with this view as
            // its owner.
            if (!isRoot) {
                markEditTexts(view, view, wholeScreen);
            }
        } catch (Exception ex) {
            Logger.logError(TAG, "Failed to add secure view", ex);
        }

        return tracker;
    }

    
    /**
     * Depth-first walk over the children. Each EditText gets its own tracker whose ref points to
     * root, which lets removeSecureViewState drop it together with root. Other ViewGroups are
     * searched recursively, and a parent that is not a ViewGroup does nothing.
     */
    private void markEditTexts(View parent, View root, boolean wholeScreen) {
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View view = viewGroup.getChildAt(i);
                if (view instanceof EditText) {
                    ViewStateTracker tracker = addSecureView(view, false, false, wholeScreen);
                    tracker.ref = new WeakReference(root);
                } else if (view instanceof ViewGroup) {
                    markEditTexts(view, root, wholeScreen);
                }
            }
        }
    }

    
    
    /**
     * Returns true when a tracker passes the filter and its view is shown now, or its startTime is
     * later than time. A null isActive applies no filter; otherwise only trackers whose
     * isOverlayWindow equals it count. Example: a hidden view stamped at 5000 counts for time 4000
     * but not for time 6000.
     */
    private boolean isAnyViewShown(long time, Boolean isActive) {
        boolean isShown = false;
        synchronized (lock) {
            for (Map.Entry entry : (Set<Map.Entry>) secureViews.entrySet()) {
                if (isActive != null && isActive != ((ViewStateTracker) entry.getValue()).isOverlayWindow((View) entry.getKey())) {
                    continue;
                }

                if (((View) entry.getKey()).isShown() || ((ViewStateTracker) entry.getValue()).startTime > time) {
                    isShown = true;
                    break;
                }
            }
        }
        return isShown;
    }

    /**
     * Adds manual rects, then extra rects, then the areas JalvibexSecureViewsManager reports for
     * the default display, all stamped now with rotation 0. A manual or extra rect that spans the
     * whole frame returns WholeScreen at once, leaving later rects unadded. Otherwise it returns
     * Rects, even when nothing was added. Example: on a 1080x1920 frame, (-5,0,1100,1920) gives
     * WholeScreen, while (0,0,1080,1919) is added.
     */
    private MaskMode collectSecureRects(List secureRegion, Size videoFrameSize) {
        long now = System.currentTimeMillis();

        synchronized (secureRects) {
            for (Rect viewRect : (ArrayList<Rect>) secureRects) {
                if (viewRect.left <= 0 && viewRect.top <= 0 && viewRect.right >= videoFrameSize.getWidth() && viewRect.bottom >= videoFrameSize.getHeight()) {
                    return MaskMode.WholeScreen;
                } else {
                    secureRegion.add(new RectEntry(now, viewRect, 0));
                }
            }
        }

        synchronized (extraRects) {
            if (extraRects.size() > 0) {
                for (Rect extraRect : (List<Rect>) this.extraRects) {
                    if (extraRect.left <= 0 && extraRect.top <= 0 && extraRect.right >= videoFrameSize.getWidth() && extraRect.bottom >= videoFrameSize.getHeight()) {
                        return MaskMode.WholeScreen;
                    } else {
                        secureRegion.add(new RectEntry(now, extraRect, 0));
                    }
                }
            }
        }

        // Areas that extensions hand to the secure-views manager (e.g. Compose's) are masked too.
        JalvibexSecureViewsManager areas = JalvibexSecureViewsManager.getInstance();
        areas.synchronize(Display.DEFAULT_DISPLAY);
        // The array is sized from the potential count, and only the first areaCount slots filled
        // by the call are read.
        Rect[] areaRects = new Rect[areas.getPotentialSecureViewsCount(Display.DEFAULT_DISPLAY)];
        int areaCount = areas.fillSecureViewsLocations(Display.DEFAULT_DISPLAY, areaRects);
        for (int i = 0; i < areaCount; i++) {
            secureRegion.add(new RectEntry(now, areaRects[i], 0));
        }

        return MaskMode.Rects;
    }

    /**
     * Active only in multi-window mode, where it masks the part of the frame outside the app's
     * window. For each shown tracker whose getSelected is true, it collects the rects seen between
     * from and to and intersects them. If one tracker's rects fall into different split states,
     * the window moved during the interval and the whole frame is masked. The union of the
     * intersected rects then decides which side lies outside.
     */
    private MaskMode computeSecureArea(long from, long to, int forcedRotation, List secureRegion, Size videoFrameSize) {
        if (!WindowTracker.getInstance().isMultiWindow()) {
            return MaskMode.None;
        }

        viewRects.clear();
        for (Map.Entry entry : (Set<Map.Entry>) secureViews.entrySet()) {
            ViewStateTracker viewTracker = (ViewStateTracker) entry.getValue();
            if (!viewTracker.getSelected() || !((View) entry.getKey()).isShown()) {
                continue;
            }

            scratchRects.clear();

            RectEntry.collectRects(viewTracker.getRects(), null, null, from, to, forcedRotation, scratchRects, videoFrameSize);

            if (scratchRects.size() == 0) {
                continue;
            }

            if (hasMultiWindowMismatch(scratchRects, forcedRotation, videoFrameSize)) {
                return MaskMode.WholeScreen;
            }

            Rect innerRect = RectEntry.intersectRect(scratchRects);
            viewRects.add(innerRect);
        }

        Rect union = RectUtils.unionOf(viewRects);
        RectEntry entry = new RectEntry(System.currentTimeMillis(), getMultiWindowRect(union, forcedRotation, videoFrameSize), forcedRotation);

        // The area outside the app's window is masked unless it is empty
        if (!RectUtils.isDegenerate((Rect) entry.coordinates)) {
            secureRegion.add(entry);
            return MaskMode.Rects;
        }

        return MaskMode.None;
    }

    /**
     * Builds the complement of the app's window along the split. Left masks x from unionRect.right
     * to the width, Top masks y from unionRect.bottom down, Right masks x up to unionRect.left,
     * and Bottom masks y up to unionRect.top, each across the full other axis. Example: on a
     * 1080x1920 frame, a union of (0,0,540,1920) in state Left gives (540,0,1080,1920). Any other
     * state leaves the rect at all zeros.
     */
    private static Rect getMultiWindowRect(Rect unionRect, int rotation, Size videoBounds) {
        Rect mwObfuscationRect = new Rect();
        MultiWindowState multiWindowState = MultiWindowState.get(unionRect, rotation, videoBounds);
        switch (multiWindowState) {
            case Left:
                mwObfuscationRect.left = unionRect.right;
                mwObfuscationRect.right = videoBounds.getWidth();
                mwObfuscationRect.bottom = videoBounds.getHeight();
                break;
            case Top:
                mwObfuscationRect.top = unionRect.bottom;
                mwObfuscationRect.right = videoBounds.getWidth();
                mwObfuscationRect.bottom = videoBounds.getHeight();
                break;
            case Right:
                mwObfuscationRect.right = unionRect.left;
                mwObfuscationRect.bottom = videoBounds.getHeight();
                break;
            case Bottom:
                mwObfuscationRect.bottom = unionRect.top;
                mwObfuscationRect.right = videoBounds.getWidth();
                break;
        }
        return mwObfuscationRect;
    }

    /**
     * True when any entry maps to a split state other than the first entry's. Zero or one entry
     * never counts as a mismatch.
     */
    private static boolean hasMultiWindowMismatch(List intervals, int rotation, Size videoFrameSize) {
        if (intervals.size() <= 1) {
            return false;
        } else {
            MultiWindowState state = MultiWindowState.get((Rect) ((RectEntry) intervals.get(0)).coordinates, rotation, videoFrameSize);
            for (int i = 1; i < intervals.size(); ++i) {
                if (MultiWindowState.get((Rect) ((RectEntry) intervals.get(i)).coordinates, rotation, videoFrameSize) != state) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True only for an existing WebViewTracker whose isCoveredBy returns false for this view. In
     * that case addSecureWebView leaves the existing registration as it is.
     */
    private boolean isHiddenSecureView(View webView) {
        synchronized (lock) {
            ViewStateTracker tracker = (ViewStateTracker) secureViews.get(webView);
            if (tracker instanceof WebViewTracker && !tracker.isCoveredBy(webView)) {
                return true;
            }
        }
        return false;
    }

    private long getLastCheckTime() {
        synchronized (timeLock) {
            return lastCheckTime;
        }
    }

    private void setLastCheckTime(long value) {
        synchronized (timeLock) {
            this.lastCheckTime = value;
        }
    }

    /**
     * Re-records the rects of shown secure views that already have rect history, and of shown
     * scroll containers, but only within 200 ms of the last scroll. Views are collected under lock
     * and then measured on the main thread. The caller waits at most 25 ms for that work, so a
     * slow main thread means this frame uses the older rects.
     */
    private void refreshSecureViews() {
        if (System.currentTimeMillis() - lastScrollTime > 200) {
            return;
        }

        ArrayList stateViews = new ArrayList();
        ArrayList scrollViews = new ArrayList();
        synchronized (lock) {
            for (Map.Entry entry : (Set<Map.Entry>) secureViews.entrySet()) {
                if (!((View) entry.getKey()).isShown() || ((ViewStateTracker) entry.getValue()).getRects().size() == 0) {
                    continue;
                }
                stateViews.add((View) entry.getKey());
            }
            for (Object view : scrollViewStates.keySet()) {
                if (!((View) view).isShown()) {
                    continue;
                }
                scrollViews.add(view);
            }
        }

        // Released only after both loops finish. If the runnable throws or runs late, tryAcquire
        // simply times out.
        Semaphore done = new Semaphore(0);
        ThreadUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SecureViewManager self = SecureViewManager.this;
                    Iterator it = stateViews.iterator();

                    while (it.hasNext()) {
                        View view = (View) it.next();
                        RectHistory history;
                        synchronized (self.lock) {
                            history = (RectHistory) self.secureViews.get(view);
                        }
                        self.updateViewInfo(view, history);
                    }

                    it = scrollViews.iterator();
                    while (it.hasNext()) {
                        View view = (View) it.next();
                        RectHistory history;
                        synchronized (self.lock) {
                            history = (RectHistory) self.scrollViewStates.get(view);
                        }
                        self.updateViewInfo(view, history);
                    }
                    done.release();
                } catch (Exception | OutOfMemoryError error) {
                    Logger.logError(TAG, "Failed to add view state.", error);
                }
            }
        });
        try {
            done.tryAcquire(25, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Falls back to the application context when no registered view has set the thresholds yet.
     */
    final int getScrollSlop() {
        if (scrollSlop == null) {
            computeThresholds(AppContextProvider.getApplication());
        }
        return scrollSlop;
    }

    private int getKeyboardHeightThreshold() {
        if (keyboardHeightThreshold == null) {
            computeThresholds(AppContextProvider.getApplication());
        }

        return keyboardHeightThreshold;
    }

    /**
     * Scales by display density: the slop is 2 dp and the keyboard threshold is 85 dp, both
     * rounded. Example: density 2.75 gives round(5.5)=6 px and round(233.75)=234 px. A null
     * context leaves both values unset.
     */
    private void computeThresholds(Context context) {
        if (context != null) {
            float density = DeviceInfoProvider.getInstance().getDensity();
            scrollSlop = Math.round(2.0f * density);
            keyboardHeightThreshold = Math.round(density * 85);
        }
    }

    /**
     * Starts a fresh history for view, replacing any previous one, and seeds it with the current
     * screen rect when the view is laid out.
     */
    private void addViewInfo(View view) {
        RectHistory history = new RectHistory();
        viewInfos.put(view, history);

        if (ViewUtils.isLaidOutOr(view, false)) {
            Context context = getContextForView(view);
            if (context == null) {
                return;
            }

            int rotation = DeviceInfoProvider.getInstance().getRotation();
            Rect rect = getScreenRect(view);
            history.addRectIfChanged(System.currentTimeMillis(), rect, rotation);
        }
    }

    /**
     * Picks the start of the look-back window for a tracker. Web trackers look back 1000 ms from
     * to, and overlay-window views 1300 ms. Others use the requested from, unless a multi-window
     * check happened within the last second, in which case they look back 1000 ms. In multi-window
     * mode the check time is refreshed first, so there the result is to - 1000. Example: from 0,
     * to 5000, last check 3000 ms ago and no multi-window gives 0.
     */
    private long computeTimeout(View view, ViewStateTracker tracker, long from, long to) {
        if (tracker instanceof WebViewTracker) {
            return to - 1000;
        }

        if (tracker.isOverlayWindow(view)) {
            return to - 1300;
        }

        long now = System.currentTimeMillis();

        if (WindowTracker.getInstance().isMultiWindow()) {
            setLastCheckTime(now);
        }

        return (now - getLastCheckTime()) < 1000 ? to - 1000 : from;
    }

    /**
     * Adds the recorded keyboard bands for the window. This happens only when at least one view is
     * registered, rotation is not 2, and either the input method is active or the keyboard hid
     * during the window. The merge flag is passed as true when the keyboard is known shown or has
     * just hidden.
     */
    private void addKeyboardRects(long from, long to, int rotation, List secureRegion) {
        if (rotation == 2) {
            return;
        }

        if (secureViews.size() == 0) {
            return;
        }

        // Example: keyboardTime 4500 with from 4000 gives true, so a keyboard that hid during the
        // window is still masked.
        boolean jumpToTail = keyboardTime != null && keyboardTime >= from;

        Context ctx = AppContextProvider.getApplication();

        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        if (!imm.isActive() && !jumpToTail) {
            return;
        }

        boolean keyboardVisible = (keyboardShown != null && keyboardShown) || jumpToTail;
        List rects = getWindowRects(from, to, keyboardVisible);
        for (Rect rect : (List<Rect>) rects) {
            secureRegion.add(new RectEntry(to, rect, rotation));
        }
    }

    /**
     * Decides the mask for one edit-field tracker. In V1 video mode only wholeScreen trackers
     * count. A tracker that is not expired at from gives None, while an expired wholeScreen one,
     * rotation 2 or an overlay-window view masks everything. Otherwise the keyboard area is masked
     * when the field is an edit container, holds the input method, or the keyboard hid within the
     * window. Failing that, an edit container masks from the bottom of its last rect to the frame
     * bottom.
     */
    private MaskMode computeEntryRects(Map.Entry mapEntity, long from, long to, int rotation, List secureRegion, Size videoFrameSize) {
        if (InternalVideoMode.V1 == JalvibexCore.getInstance().getVideoConfig().getVideoMode() && !((ViewStateTracker) mapEntity.getValue()).wholeScreen) {
            return MaskMode.None;
        }

        if (!((ViewStateTracker) mapEntity.getValue()).isExpired(from)) {
            return MaskMode.None;
        } else if (((ViewStateTracker) mapEntity.getValue()).wholeScreen) {
            return MaskMode.WholeScreen;
        }

        if (rotation == 2) {
            return MaskMode.WholeScreen;
        }

        if (((ViewStateTracker) mapEntity.getValue()).isOverlayWindow((View) mapEntity.getKey())) {
            return MaskMode.WholeScreen;
        }

        // gt becomes true when the input method is currently attached to this view.
        boolean gt = false;

        InputMethodManager imm = (InputMethodManager) AppContextProvider.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive((View) mapEntity.getKey())) {
            gt = true;
        }

        boolean sticky = ((ViewStateTracker) mapEntity.getValue()).fieldType == EditFieldType.EditContainer || gt;

        boolean jumpToTail = keyboardTime != null && keyboardTime >= from;

        if (sticky || jumpToTail) {
            // The keyboard state is re-read on every pass, so a keyboard shown again after hiding
            // is seen.
            updateKeyboardState((View) mapEntity.getKey(), videoFrameSize);

            if ((keyboardShown != null && keyboardShown) || jumpToTail) {
                List rects = getWindowRects(from, to, true);
                for (Rect rect : (List<Rect>) rects) {
                    secureRegion.add(new RectEntry(to, rect, rotation));
                }
                return MaskMode.Rects;
            } else if (((ViewStateTracker) mapEntity.getValue()).fieldType == EditFieldType.EditContainer) {
                List tail = ((ViewStateTracker) mapEntity.getValue()).getRects();
                if (tail.isEmpty()) {
                    return MaskMode.None;
                }
                // Example: a last rect with bottom 800 on a 1080x1920 frame masks
                // (0,800,1080,1920).
                RectEntry lastE = (RectEntry) tail.get(tail.size() - 1);
                Rect lastR = (Rect) lastE.coordinates;

                Rect rect = new Rect(0, lastR.bottom, videoFrameSize.getWidth(), videoFrameSize.getHeight());
                secureRegion.add(new RectEntry(to, rect, rotation));

                return MaskMode.Rects;
            }
        }

        return MaskMode.None;
    }

    /**
     * Collects the keyboard bands active between from and to while holding the list's monitor,
     * then merges overlapping ones after releasing it.
     */
    private List getWindowRects(long from, long to, boolean mergeRects) {
        List rects;
        synchronized (windowPeriods) {
            rects = CoordinatesInfo.collectCoordinatesInRange(windowPeriods, from, to, mergeRects);
        }

        return RectUtils.mergeRects(rects);
    }

    /**
     * Returns the top-left corner of the scroll container's topmost rect seen in the window. It
     * returns null when the container has no history, no context or no rects in range. The Point
     * returned is the shared scrollPointBuffer, so the next call overwrites it.
     */
    private Point getScrollPoint(View view, long from, long to, Size videoFrameSize) {
        if (view == null) {
            return null;
        }

        RectHistory history = (RectHistory) scrollViewStates.get(view);
        if (history == null) {
            Logger.logWarning(TAG, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
            return null;
        }

        Context context = getContextForView(view);
        if (context == null) {
            return null;
        }

        DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance();
        int rotation = deviceInfoProvider.getRotation();

        scratchRects.clear();

        RectEntry.collectRects(history.getRects(), null, null, from, to, rotation, scratchRects, videoFrameSize);

        if (scratchRects.size() == 0) {
            return null;
        }

        Rect rect = getTopmostRect(scratchRects);

        Point touch = scrollPointBuffer;

        touch.y = rect.top;
        touch.x = rect.left;

        return touch;
    }

    /**
     * Union of the anchor view's rects seen in the window, used to clip the tracker's rects. It
     * returns null when there is no history or no rect in range.
     */
    private Rect getViewRect(View view, long from, long to, Size videoFrameSize) {
        if (view == null) {
            return null;
        }

        RectHistory history = (RectHistory) viewInfos.get(view);
        if (history == null) {
            Logger.logWarning(TAG, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
            return null;
        }

        Context context = getContextForView(view);
        if (context == null) {
            return null;
        }

        DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance();
        int rotation = deviceInfoProvider.getRotation();

        scratchRects.clear();

        RectEntry.collectRects(history.getRects(), null, null, from, to, rotation, scratchRects, videoFrameSize);

        if (scratchRects.size() == 0) {
            return null;
        }

        return RectEntry.unionRect(scratchRects);
    }

    /**
     * Returns the entry with the smallest top; on a tie the earlier entry wins. rects must not be
     * empty.
     */
    private Rect getTopmostRect(List rects) {
        Rect topmost = (Rect) ((RectEntry) rects.get(0)).coordinates;
        for (int i = 1; i < rects.size(); i++) {
            Rect r = (Rect) ((RectEntry) rects.get(i)).coordinates;
            if (r.top < topmost.top) {
                topmost = r;
            }
        }

        return topmost;
    }

    /**
     * Searches the whole activity window, not the view's own subtree, and returns false when the
     * flag is off.
     */
    private boolean hasSecureChild(View view) {
        if (!Flags.hasTabLayout) {
            return false;
        } else {
            return hasMatchingChild(view, secureChildPredicate);
        }
    }

    private boolean hasVisibleSecureChild(View view) {
        if (!Flags.hasNavigationView) {
            return false;
        } else {
            return hasMatchingChild(view, visibleChildPredicate);
        }
    }

    /**
     * Resolves the Activity from the view's context or from its root view's context, then searches
     * that activity's decor view. A missing activity, window or decor view gives false, so views
     * in windows without an activity never match.
     */
    private static boolean hasMatchingChild(View view, Predicate selector) {
        Activity activity = null;
        Context ctx = view.getContext();

        if (ctx instanceof Activity) {
            activity = (Activity) ctx;
        } else {
            View rootView = view.getRootView();
            if (rootView != null) {
                ctx = rootView.getContext();
                if (ctx instanceof Activity) {
                    activity = (Activity) ctx;
                }
            }
        }

        if (activity != null) {
            if (activity.getWindow() == null) {
                return false;
            }

            View decorView = activity.getWindow().getDecorView();
            if (decorView == null) {
                return false;
            }

            View hiddenView = ViewUtils.findView(decorView, selector);
            return hiddenView != null;
        }

        return false;
    }

    /**
     * Keeps the container's layout listener unique and looks for a neighbouring app bar when
     * nested scroll views are supported. It then stores a TouchTarget seeded with the container's
     * current rect. The new TouchTarget replaces any earlier one, so its stored scroll offset
     * starts over.
     */
    private void addScrollViewInfo(View view) {
        view.removeOnLayoutChangeListener(viewLayoutListener);
        view.addOnLayoutChangeListener(viewLayoutListener);

        View contentView = null;
        if (Flags.hasNestedScrollView) {
            contentView = findKeyboardChild(view);
        }
        RectHistory addedInfo = new TouchTarget(new WeakReference(contentView));

        if (ViewUtils.isLaidOutOr(view, false)) {
            Context context = getContextForView(view);
            if (context == null) {
                return;
            }

            int rotation = DeviceInfoProvider.getInstance().getRotation();
            Rect rect = getScreenRect(view);
            addedInfo.addRectIfChanged(System.currentTimeMillis(), rect, rotation);
        }

        scrollViewStates.put(view, addedInfo);
    }

    /**
     * Returns the nearest ancestor that is a ScrollView or, when supported, a nested scroll view.
     * The climb stops at the first parent that is not a View and then returns null.
     */
    public static View findScrollParent(View view) {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View parentView = (View) parent;
            if (parentView instanceof ScrollView || (Flags.hasNestedScrollView && Flags.isNestedScrollView(parentView))) {
                return parentView;
            }

            parent = parentView.getParent();
        }

        return null;
    }

    /**
     * Re-measures the keyboard for a tracked view. Past the early returns, only EditTexts, or
     * selected non-overlay views in a video mode that does not capture the keyboard, get through.
     * It trims old bands and reads the visible window frame. On a shown-to-hidden change it stores
     * keyboardTime and stops; otherwise it appends the band from the visible bottom to the frame
     * bottom.
     */
    private void updateKeyboardState(View target, Size videoSize) {
        boolean isTopWindow = isTopWindowOnly();

        ViewStateTracker tracker;

        synchronized (lock) {
            tracker = (ViewStateTracker) secureViews.get(target);
        }

        if (tracker == null) {
            return;
        }

        VideoConfig videoConfig = JalvibexCore.getInstance().getVideoConfig();
        if (videoConfig == null || videoConfig.getVideoMode() == null) {
            return;
        }

        boolean isReal = !videoConfig.getVideoMode().capturesVideoWithKeyboard() && tracker.getSelected() && !tracker.isOverlayWindow(target);

        if (!(target instanceof EditText) && !isReal) {
            return;
        }

        synchronized (windowPeriods) {
            // Trimmed with a limit of 300 before each update, so the list holds only recent bands.
            Timestamped.TimestampTrimmer.trimList(windowPeriods, 300);

            Context context = getContextForView(target);
            if (context == null) {
                return;
            }

            try {
                target.getWindowVisibleDisplayFrame(visibleFrame);
            } catch (Exception ex) {
                Logger.logError(TAG, "getWindowVisibleDisplayFrame() method failed.", ex);
                return;
            }

            boolean wasShown = keyboardShown != null && keyboardShown;

            keyboardShown = ViewUtils.isKeyboardShown(videoSize, visibleFrame);

            long now = System.currentTimeMillis();

            // Hiding is recorded only as a time and appends no band, so the last stored band stays
            // the latest one.
            if (!keyboardShown && wasShown) {
                keyboardTime = now;
                return;
            }

            // Example: visible bottom 1200 and threshold 234, with isTopWindowOnly true on a
            // 1080x1920 frame, gives (0,966,1080,1920). The max keeps a large threshold from
            // pushing the band above y 0.
            int visibleBottom = visibleFrame.bottom;
            if (isTopWindow) {
                visibleBottom -= getKeyboardHeightThreshold();
            }

            int normalizedVisibleBottom = Math.max(0, visibleBottom);

            windowRect.set(0, normalizedVisibleBottom, videoSize.getWidth(), videoSize.getHeight());

            // A band equal to the last stored one is not appended, so a keyboard that has not
            // changed adds nothing.
            if (windowPeriods.size() == 0 || !windowRect.equals(((CoordinatesInfo) windowPeriods.get(windowPeriods.size() - 1)).coordinates)) {
                windowPeriods.add(new CoordinatesInfo(new Rect(windowRect), now));
            }
        }
    }

    /**
     * True unless multi-window mode is on and the latest rect of one root history sits in the Top
     * split position. Missing or empty histories also give true. The history read is whichever one
     * the WeakHashMap yields first, since its iteration order is unspecified.
     */
    private boolean isTopWindowOnly() {
        if (!WindowTracker.getInstance().isMultiWindow()) {
            return true;
        }

        Collection values;

        synchronized (lock) {
            values = viewInfos.values();
        }

        if (values.isEmpty()) {
            return true;
        }

        RectHistory info = (RectHistory) values.iterator().next();
        if (info == null || info.getRects().isEmpty()) {
            return true;
        }

        RectEntry latest = (RectEntry) info.getRects().get(info.getRects().size() - 1);
        if (latest == null || latest.coordinates == null) {
            return true;
        }

        return MultiWindowState.get((Rect) latest.coordinates) != MultiWindowState.Top;
    }

    /**
     * Walks up from a scrolling view and checks every ancestor's direct children for an app bar
     * layout. The first one found is bound to contentWatcher. contentWatcher exists only when
     * Flags.hasNestedScrollView is set, so callers must check that flag first.
     */
    private View findKeyboardChild(View view) {
        if (Flags.isNestedScrollView(view)) {
            while (true) {
                ViewParent parentView = view.getParent();

                // The walk ends with null at the first parent that is not a View.
                if (!(parentView instanceof View)) {
                    break;
                }

                view = (View) parentView;
                ViewGroup group = (ViewGroup) parentView;
                for (int i = 0; i < group.getChildCount(); ++i) {
                    View child = group.getChildAt(i);
                    if (Flags.isAppBarLayout(child)) {
                        contentWatcher.bind(child);
                        return child;
                    }
                }
            }
        }
        return null;
    }

    private void initContentWatcher() {
        AppBarOffsetHandler handler = new AppBarOffsetHandler(this);
        contentWatcher = new AppBarOffsetBinder(handler);
    }

    /**
     * Reverse lookup from an app bar to the container whose TouchTarget holds it, or null if there
     * is none. The caller holds lock.
     */
    private View findScrollViewFor(View content) {
        for (Map.Entry entry : (Set<Map.Entry>) scrollViewStates.entrySet()) {
            if (((TouchTarget) entry.getValue()).getView() != content) {
                continue;
            }

            return (View) entry.getKey();
        }

        return null;
    }

    /**
     * Screen-space bounds from getLocationOnScreen plus the view's size. Example: location
     * (40,300) and size 200x100 give (40,300,240,400).
     */
    private Rect getScreenRect(View view) {
        int left, top;

        synchronized (locationBuffer) {
            view.getLocationOnScreen(locationBuffer);
            left = locationBuffer[0];
            top = locationBuffer[1];
        }

        return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
    }

    /**
     * Prefers the application context and falls back to the view's own context.
     */
    private Context getContextForView(View view) {
        Context result = AppContextProvider.getApplication();
        return result != null ? result : view.getContext();
    }

    /**
     * Measures target's on-screen bounds and appends them to addedInfo when they have changed.
     * Degenerate bounds are dropped before the history is touched. For a ViewStateTracker, being
     * shown refreshes startTime, and a tracker that is not active gets its rect widened to the
     * full screen width. Example: (100,200,300,400) on a 1080 px wide screen becomes
     * (0,200,1080,400).
     */
    private void updateViewInfo(View target, RectHistory addedInfo) {
        long timestamp = System.currentTimeMillis();

        int screenLeft;
        int screenTop;

        synchronized (locationBuffer) {
            target.getLocationOnScreen(locationBuffer);
            screenLeft = locationBuffer[0];
            screenTop = locationBuffer[1];
        }

        Rect rect = new Rect(screenLeft, screenTop, screenLeft + target.getWidth(), screenTop + target.getHeight());

        if (RectUtils.isDegenerate(rect)) {
            return;
        }

        synchronized (lock) {
            if (addedInfo != null) {
                // Web trackers keep 1000 ms of history and all others keep 1300 ms. This matches
                // the longest look-back computeTimeout can ask for from each kind.
                long expiry = addedInfo instanceof WebViewTracker ? 1000L : 1300L;
                Timestamped.TimestampTrimmer.trimEvents(addedInfo, expiry);

                Context context = getContextForView(target);
                if (context == null) {
                    return;
                }

                DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance();
                int rotation = deviceInfoProvider.getRotation();
                if (addedInfo instanceof ViewStateTracker) {
                    ViewStateTracker viewStateTracker = (ViewStateTracker) addedInfo;
                    if (target.isShown()) {
                        viewStateTracker.startTime = System.currentTimeMillis();
                    }

                    if (!viewStateTracker.isActive()) {
                        rect.left = 0;
                        rect.right = deviceInfoProvider.getScreenWidth();
                    }
                }
                addedInfo.addRectIfChanged(timestamp, rect, rotation);
            } else {
                Logger.logWarning(TAG, "viewToInfoMap doesn't contain view");
            }
        }
    }

    
    /**
     * Largest of the x and y differences; (0,0) to (3,-7) gives 7.
     */
    private int chebyshevDistance(int x1, int y1, int x2, int y2) {
        return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    /**
     * Multi-window only: after a secure view's layout changes, this re-records its anchor view's
     * bounds so the window clipping follows the new layout.
     */
    final void refreshViewInfo(View view) {
        if (WindowTracker.getInstance().isMultiWindow()) {
            View targetView = null;
            RectHistory viewInfo = null;
            synchronized (lock) {
                ViewStateTracker tracker = (ViewStateTracker) secureViews.get(view);
                if (tracker != null) {
                    targetView = tracker.getAnchorView();
                    if (targetView != null) {
                        viewInfo = (RectHistory) viewInfos.get(targetView);
                    }
                }
            }
            if (viewInfo != null) {
                updateViewInfo(targetView, viewInfo);
            }
        }
    }

    /**
     * Only STARTED and DESTROYED events are handled; all other events are ignored.
     */
    private void onActivityLifecycle(ActivityTracker.ActivityEvent event, Activity activity, Bundle savedInstanceState) {
        if (event == ActivityTracker.ActivityEvent.STARTED) {
            onActivityStarted(activity);
        } else if (event == ActivityTracker.ActivityEvent.DESTROYED) {
            onActivityDestroyed(activity);
        }
    }

    /**
     * Each started activity's decor view is registered once as a root tracker, and
     * computeSecureArea draws on these trackers.
     */
    private void onActivityStarted(Activity activity) {
        View decorView = ViewUtils.getActivityDecorView(activity, false);
        if (decorView != null) {
            synchronized (lock) {
                if (!secureViews.containsKey(decorView)) {
                    addSecureView(decorView, false, true, false);
                }
            }
        }
    }

    /**
     * Closes the message channel of every registered WebViewTracker, not only those in the
     * destroyed activity. The trackers stay in the map.
     */
    private void onActivityDestroyed(Activity activity) {
        Logger.logInfoAndReport(TAG, "onActivityDestroyed " + activity.getClass().getName(), true);

        synchronized (lock) {
            for (Map.Entry entry : (Set<Map.Entry>) this.secureViews.entrySet()) {
                ViewStateTracker viewStateTracker = (ViewStateTracker) entry.getValue();
                if (viewStateTracker instanceof WebViewTracker) {
                    WebViewTracker tracker = (WebViewTracker) viewStateTracker;
                    tracker.closeMessageChannel();
                }
            }
        }
    }

    /**
     * Replaces the whole extra-rect list, and a null argument clears it. The Rect objects
     * themselves are stored, not copies.
     */
    public void setExtraRects(List rects) {
        synchronized (this.extraRects) {
            extraRects.clear();
            if (rects != null) {
                extraRects.addAll(rects);
            }
        }
    }

    /**
     * Clamps with RectUtils.clampMin, rejects negative height or width with a log warning, and
     * ignores a rect equal to one already stored. The caller's Rect object itself is what gets
     * stored.
     */
    public void addSecureRect(Rect rect) {
        if (rect == null) {
            return;
        }

        RectUtils.clampMin(rect, 0);

        if (rect.top > rect.bottom) {
            Log.w(JalvibexInternal.LOG_TAG, StringUtils.format2("Given {0} has negative height", rect));
        } else if (rect.left > rect.right) {
            Log.w(JalvibexInternal.LOG_TAG, StringUtils.format2("Given {0} has negative width", rect));
        } else {
            synchronized (secureRects) {
                if (indexOfRect(secureRects, rect) < 0) {
                    secureRects.add(rect);
                }
            }
        }
    }

    /**
     * Removes the first stored rect that is equal by value. A null or unknown rect does nothing.
     */
    public void removeSecureRect(Rect rect) {
        if (rect == null) {
            return;
        }

        synchronized (secureRects) {
            int idx = indexOfRect(secureRects, rect);
            if (idx >= 0) {
                secureRects.remove(idx);
            }
        }
    }

    public void clearSecureRects() {
        synchronized (secureRects) {
            secureRects.clear();
        }
    }

    /**
     * Returns a copy of the list, so callers can iterate without holding the lock; the Rect
     * objects themselves are shared.
     */
    public ArrayList getSecureRects() {
        ArrayList result = new ArrayList();
        synchronized (secureRects) {
            result.addAll(secureRects);
        }

        return result;
    }

    public void addSecureViewFlag(View view, boolean selected) {
        // selected is passed through as the tracker's wholeScreen flag.
        addSecureView(view, false, false, selected);
    }

    
    /**
     * Uses the fragment's view when it already exists; otherwise registerFragment defers the
     * registration until the view is created.
     */
    public void addSecureFragment(Fragment fragment, Activity activity, boolean selected) {
        if (fragment != null) {
            View view = fragment.getView();
            if (view != null) {
                addSecureView(view, false, false, selected);
            } else {
                registerFragment(fragment, activity, selected);
            }
        } else {
            Logger.logWarning(TAG, "Null-ish fragment is passed to addSecureView()");
        }
    }

    /**
     * Called for each WebView the hierarchy hooks find: it is tracked as addSecureWebView does, so
     * the sensitive elements its page reports are masked.
     */
    public void handleWebView(WebView webView) {
        addSecureWebView(webView);
    }

    /**
     * A wrapper's (Cordova) web view calls: views and focus go to the first tracked WebView as its
     * page's bridge messages; an AJAX event, a bridge message of source "network", to NetworkMonitor.
     */
    public void onWebViewViewsUpdated(String viewsJson) {
        // viewsJson is inserted as it is, so it must already be a valid JSON value.
        postToFirstWebView("{\"action\":\"onViewsUpdated\",\"data\":" + viewsJson + "}");
    }

    public void onWebViewFocusChanged(String type) {
        // JSONObject.quote turns type into an escaped JSON string; for example, input becomes
        // "input" inside the data field.
        postToFirstWebView("{\"action\":\"onFocusChanged\",\"data\":" + JSONObject.quote(type) + "}");
    }

    /**
     * Input that does not parse, or an entry without a network event, is ignored. Otherwise the
     * event goes to NetworkMonitor with its sequence number.
     */
    public void onWebViewAjaxNetworkEvent(String json) {
        WebViewDataEntry entry = WebViewDataEntry.fromJsonString(json);
        if (entry != null && entry.networkEvent != null) {
            NetworkMonitor.getInstance().postJsInterceptedEvent(entry.sequence, entry.networkEvent);
        }
    }

    /**
     * Sends the message to one WebViewTracker only: the first the WeakHashMap yields, which is not
     * registration order. Nothing happens when no web tracker is registered, and delivery happens
     * after lock is released.
     */
    private void postToFirstWebView(String message) {
        WebViewTracker webViewTracker = null;
        synchronized (lock) {
            for (Object tracker : secureViews.values()) {
                if (tracker instanceof WebViewTracker) {
                    webViewTracker = (WebViewTracker) tracker;
                    break;
                }
            }
        }
        if (webViewTracker != null) {
            webViewTracker.onBridgeMessage(message);
        }
    }

    /**
     * Tracks the web view with a WebViewTracker and registers it with the core's WebViewRegistry.
     * Null views, and views for which isHiddenSecureView is true, are skipped. The cast holds
     * because passing selected as true builds a WebViewTracker; a null result means addSecureView
     * failed before creating one.
     */
    public void addSecureWebView(WebView webView) {
        if (webView == null) {
            return;
        }

        if (isHiddenSecureView(webView)) {
            return;
        }

        WebViewTracker tracker = (WebViewTracker) addSecureView(webView, true, false, false);
        if (tracker == null) {
            return;
        }

        JalvibexCore.getInstance().getWebViewRegistry().register(webView, tracker);
    }

    /**
     * Walks the layout's pull-parser events, where 3 is END_TAG and 2 is START_TAG. It stops with
     * true at the end tag of depth 1. Only elements with jalvibex_secure set and an id whose text
     * after '@' is all digits are resolved. Views not present in the activity's current hierarchy
     * are skipped. Any parse error returns false.
     */
    public boolean addSecureLayout(int layoutResId, Activity activity) {
        // try-with-resources closes the parser on every exit, including the early true return and
        // the exception path.
        try (XmlResourceParser xml = activity.getResources().getLayout(layoutResId)) {
            while (true) {
                if (xml.next() == 3) {
                    if (xml.getDepth() == 1) {
                        return true;
                    }

                    continue;
                } else if (xml.getEventType() == 2) {
                    // Elements without the attribute, or whose id is missing or not numeric, are
                    // passed over, but their children are still visited.
                    if (XmlParserUtils.resolveBooleanAttribute(activity, xml, "jalvibex_secure", false)) {
                        String id = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "id");
                        if (id == null) {
                            continue;
                        }

                        String rId = id.replaceFirst("@", "");

                        if (NumericUtils.isDigitsOnly(rId)) {
                            int viewId = Integer.parseInt(rId);
                            if (viewId == 0) {
                                continue;
                            }

                            View view = activity.findViewById(viewId);
                            if (view == null) {
                                continue;
                            }

                            Package currentPackage = view.getClass().getPackage();

                            // A view whose class comes from a whitelisted package is registered
                            // with wholeScreen set. The element's subtree is then skipped, so
                            // marked elements nested inside it are not processed.
                            addSecureViewFlag(view, WebViewHooks.isWhitelistedPackage(currentPackage));
                            XmlParserUtils.skipCurrentElement(xml);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError(TAG, "Failed to parse layout", ex);
            return false;
        }
    }

    public void removeSecureView(View view) {
        removeSecureViewState(view, false);
    }

    /**
     * With selected true, only a tracker whose getSelected is true is removed, and a plain one is
     * left in place. Removing a non-selected ViewGroup also drops every tracker whose ref points
     * to it, which are the EditText trackers markEditTexts created under it. The layout listener
     * is detached after lock is released.
     */
    void removeSecureViewState(View view, boolean selected) {

        if (view == null) {
            return;
        }

        try {
            synchronized (lock) {
                ViewStateTracker tracker = (ViewStateTracker) secureViews.get(view);
                if (selected && tracker != null && !tracker.getSelected()) {
                    return;
                }
                View child;
                ViewStateTracker secureTracker;
                secureViews.remove(view);

                if (tracker != null && !tracker.getSelected() && view instanceof ViewGroup) {
                    // Stale keys are collected first and removed afterwards, because removing them
                    // during the entry loop would break its iterator.
                    List garbage = new ArrayList();
                    for (Map.Entry entry : (Set<Map.Entry>) secureViews.entrySet()) {
                        child = (View) entry.getKey();
                        secureTracker = (ViewStateTracker) entry.getValue();

                        View rootView = secureTracker.ref == null ? null : (View) secureTracker.ref.get();
                        if (rootView == view) {
                            garbage.add(child);
                        }
                    }

                    Iterator iterator = garbage.iterator();

                    while (iterator.hasNext()) {
                        View staleView = (View) iterator.next();
                        secureViews.remove(staleView);
                    }
                }
            }

            view.removeOnLayoutChangeListener(layoutListener);
        } catch (Exception ex) {
            Logger.logError(TAG, "Failed to remove secure view", ex);
        }
    }

    /**
     * True when any shown view's tracker is not selected.
     */
    public boolean hasVisibleNonSecureView() {
        synchronized (lock) {
            for (Map.Entry entry : (Set<Map.Entry>) secureViews.entrySet()) {
                if (((View) entry.getKey()).isShown() && !((ViewStateTracker) entry.getValue()).getSelected()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Looks for a non-selected tracker whose view's context is the same object as context. The
     * do-while exits true on the first match and false when the entries run out.
     */
    public boolean hasViewInContext(Context context) {
        if (context == null) {
            return false;
        }

        synchronized (lock) {
            Iterator it = secureViews.entrySet().iterator();

            Map.Entry entry;
            do {
                if (!it.hasNext()) {
                    return false;
                }
                entry = (Map.Entry) it.next();
            }
            while (((View) entry.getKey()).getContext() != context || ((ViewStateTracker) entry.getValue()).getSelected());

            return true;
        }
    }

    public boolean hasSecureViewAt(long timestamp) {
        // Same as isAnyViewShown with no overlay-window filter.
        return isAnyViewShown(timestamp, null);
    }

    /**
     * Applies the shown-or-stamped-later test from isAnyViewShown, but only to web trackers.
     */
    public boolean hasWebViewVisibleAfter(long timestamp) {
        synchronized (lock) {
            Iterator iterator = secureViews.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (!(entry.getValue() instanceof WebViewTracker)) {
                    continue;
                }

                if (((View) entry.getKey()).isShown() || ((ViewStateTracker) entry.getValue()).startTime > timestamp) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * True when at least one non-selected tracker exists, whether or not its view is shown.
     */
    public boolean hasUnprotectedView() {
        synchronized (lock) {
            Iterator iterator = secureViews.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (!((ViewStateTracker) entry.getValue()).getSelected()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * True when some non-selected tracker's isOverlayWindow result equals focused.
     */
    public boolean hasViewMatchingFlag(boolean focused) {
        synchronized (lock) {
            for (Map.Entry entry : (Set<Map.Entry>) secureViews.entrySet()) {
                if (((ViewStateTracker) entry.getValue()).getSelected()) {
                    continue;
                }

                if (focused == ((ViewStateTracker) entry.getValue()).isOverlayWindow((View) entry.getKey())) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * True as soon as any tracker reports isTimedOut for timestamp.
     */
    public boolean hasActiveSecure(long timestamp) {
        synchronized (lock) {
            Iterator iterator = secureViews.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (((ViewStateTracker) entry.getValue()).isTimedOut(timestamp)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * True as soon as any tracker reports isStaleAt for timestamp.
     */
    public boolean hasViewActive(long timestamp) {
        synchronized (lock) {
            Iterator iterator = secureViews.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (((ViewStateTracker) entry.getValue()).isStaleAt(timestamp)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Checks isFocusDue on web trackers only, and returns on the first that is due.
     */
    public boolean hasWebViewAfter(long timestamp) {
        synchronized (lock) {
            Iterator iterator = secureViews.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (!(entry.getValue() instanceof WebViewTracker)) {
                    continue;
                }

                if (((WebViewTracker) entry.getValue()).isFocusDue(timestamp)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Web trackers whose view is hidden and whose startTime is before timestamp are skipped. A
     * tracker stamped exactly at timestamp is still checked.
     */
    public boolean hasWebViewActive(long timestamp) {
        synchronized (lock) {
            Iterator iterator = secureViews.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (!(entry.getValue() instanceof WebViewTracker)) {
                    continue;
                }

                if (!((View) entry.getKey()).isShown() && ((ViewStateTracker) entry.getValue()).startTime < timestamp) {
                    continue;
                }

                if (((WebViewTracker) entry.getValue()).isScrollStateDue(timestamp)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Builds the mask for frames between from and to. It first refreshes positions if a scroll
     * just happened. For each non-selected tracker it picks a look-back start, skips the tracker
     * if it has been hidden longer than that span or has no rects, and adds its rects using its
     * scroll point and anchor rect. Multi-window, keyboard, manual, extra and extension areas
     * follow. A WholeScreen result before the manual rects returns at once with a null list.
     */
    public EncryptedFileInfo getSecureRegion(long from, long to, int rotation, boolean useEditFlags, Size videoFrameSize) {
        MaskMode maskMode = MaskMode.None;
        ViewStateTracker viewStateTracker = null;

        refreshSecureViews();

        ArrayList secureRegion = new ArrayList();
        rectCache.clear();

        synchronized (lock) {
            for (Map.Entry entry : (Set<Map.Entry>) secureViews.entrySet()) {
                viewStateTracker = (ViewStateTracker) entry.getValue();

                if (viewStateTracker.getSelected()) {
                    continue;
                }

                long actualFrom = computeTimeout((View) entry.getKey(), viewStateTracker, from, to);

                // Example: with to - actualFrom at 1000, a view last shown 1500 ms ago is skipped.
                // A shown view has its startTime refreshed to now.
                if (((View) entry.getKey()).isShown()) {
                    ((ViewStateTracker) entry.getValue()).startTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - ((ViewStateTracker) entry.getValue()).startTime > (to - actualFrom)) {
                    continue;
                }

                if (((ViewStateTracker) entry.getValue()).getRects().size() == 0) {
                    continue;
                }

                // forced is only set here when neither the focus listener nor addSecureView has
                // set it yet.
                if (viewStateTracker.forced == null) {
                    viewStateTracker.forced = ((View) entry.getKey()).hasFocus();
                }

                // Skip password fields that are not expired, unless their package is whitelisted
                if (viewStateTracker.fieldType == EditFieldType.PasswordEdit && !viewStateTracker.isExpired(actualFrom) && !WebViewHooks.isWhitelistedPackage(((View) entry.getKey()).getClass().getPackage())) {
                    continue;
                }

                // Edit fields are evaluated until one of them yields a mask
                if (maskMode == MaskMode.None && viewStateTracker.fieldType != EditFieldType.None) {
                    maskMode = computeEntryRects(entry, actualFrom, to, rotation, secureRegion, videoFrameSize);
                    if (maskMode == MaskMode.WholeScreen) {
                        return new EncryptedFileInfo(maskMode, null);
                    }
                }

                // getViewRef is looked up in scrollViewStates, and getAnchorView in viewInfos.
                Point scrollPoint = getScrollPoint(viewStateTracker.getViewRef(), actualFrom, to, videoFrameSize);

                Rect rect = null;
                View anchorView = viewStateTracker.getAnchorView();
                // rectCache is cleared at the start of each call, so a cached anchor rect is
                // reused only within one pass.
                if (anchorView != null && rectCache.containsKey(anchorView)) {
                    rect = (Rect) rectCache.get(anchorView);
                } else {
                    rect = getViewRect(viewStateTracker.getAnchorView(), actualFrom, to, videoFrameSize);
                    if (anchorView != null && rect != null) {
                        rectCache.put(anchorView, rect);
                    }
                }

                // The collected entries land directly in secureRegion. A WholeScreen result here
                // stops the pass.
                MaskMode entryMode = RectEntry.collectRects(viewStateTracker.getRectsForSize(rotation, videoFrameSize, to), scrollPoint, rect, actualFrom, to, rotation, secureRegion, videoFrameSize);

                if (entryMode == MaskMode.WholeScreen) {
                    return new EncryptedFileInfo(entryMode, null);
                }
            }

            // The multi-window and keyboard steps use the caller's from, not a per-tracker
            // look-back.
            maskMode = computeSecureArea(from, to, rotation, secureRegion, videoFrameSize);
            if (maskMode == MaskMode.WholeScreen) {
                return new EncryptedFileInfo(maskMode, null);
            }

            if (useEditFlags) {
                this.addKeyboardRects(from, to, rotation, secureRegion);
            }
        }

        // This overwrites the earlier mode; collectSecureRects returns only Rects or WholeScreen,
        // so the final mode is never None.
        maskMode = collectSecureRects(secureRegion, videoFrameSize);

        return new EncryptedFileInfo(maskMode, secureRegion);
    }

    /**
     * True when the keyboard hid at or after timestamp, as updateKeyboardState recorded it.
     */
    public boolean hasKeyboardSince(long timestamp) {
        return keyboardTime != null && keyboardTime >= timestamp;
    }

    /**
     * Stamps shown views with now and records current rects for views that are shown or in an
     * overlay window. Hidden views that are not in an overlay window keep their old history.
     */
    public void refreshAllViews() {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            for (Map.Entry entry : (Set<Map.Entry>) secureViews.entrySet()) {
                View view = (View) entry.getKey();
                boolean isShown = view.isShown();
                if (isShown || ((ViewStateTracker) entry.getValue()).isOverlayWindow(view)) {
                    if (isShown) {
                        ((ViewStateTracker) entry.getValue()).startTime = now;
                    }
                    updateViewInfo(view, (RectHistory) entry.getValue());
                }
            }
        }
    }

    /** Records the new position of a secure view, and in multi-window mode of its anchor. */
    private static final class SecureLayoutListener implements View.OnLayoutChangeListener {
        private final SecureViewManager manager;

        SecureLayoutListener(SecureViewManager manager) {
            this.manager = manager;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            RectHistory history;
            synchronized (manager.lock) {
                history = (RectHistory) manager.secureViews.get(v);
            }
            if (history != null) {
                manager.updateViewInfo(v, history);
            }
            manager.refreshViewInfo(v);
        }
    }

    /** Records the new position of a scroll container that holds secure views. */
    private static final class ScrollLayoutListener implements View.OnLayoutChangeListener {
        private final SecureViewManager manager;

        ScrollLayoutListener(SecureViewManager manager) {
            this.manager = manager;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            RectHistory history;
            synchronized (manager.lock) {
                history = (RectHistory) manager.scrollViewStates.get(v);
            }
            if (history != null) {
                manager.updateViewInfo(v, history);
            }
        }
    }

    /** An app bar moved the content: records the new position of its scroll container. */
    private static final class AppBarOffsetHandler implements AppBarOffsetBinder.OffsetCallback {
        private final SecureViewManager manager;

        AppBarOffsetHandler(SecureViewManager manager) {
            this.manager = manager;
        }

        @Override
        public void onOffset(View view, int offset) {
            View scrollView;
            RectHistory history;
            synchronized (manager.lock) {
                scrollView = manager.findScrollViewFor(view);
                history = scrollView == null ? null : (RectHistory) manager.scrollViewStates.get(scrollView);
            }
            if (history != null) {
                manager.updateViewInfo(scrollView, history);
            }
        }
    }
}
