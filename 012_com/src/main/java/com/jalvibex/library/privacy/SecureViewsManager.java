/*
 * Tracks where registered secure views, their scrollable ancestors, their root decor views and the
 * soft keyboard sit on screen over short time windows, so callers can ask which screen area secure
 * content covered in a period. Registering a view attaches layout, scroll and global-focus
 * listeners to it, plus an app-bar offset listener when a NestedScrollView parent is found. Each
 * callback records a timestamped rect with the screen orientation into a per-view states container
 * and prunes entries past a keep period. getViewStatesForPeriod combines these histories and
 * returns either the whole screen or a list of rects. The maps are weak-keyed and guarded by
 * mSyncObject, while keyboard rects use their own list lock.
 */
package com.jalvibex.library.privacy;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.NestedScrollView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;

import com.jalvibex.library.ActivityLifecycleInfoProvider;
import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.MultiWindowState;
import com.jalvibex.library.data.NotOnlyDialogClosedListener;
import com.jalvibex.library.network.ajax.JsNetworkListener;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.RectangleUtils;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * View.isLaidOut(), which registration and state seeding rely on, exists from API 19 on, which
 * matches the KitKat target annotation.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class SecureViewsManager {

    /**
     * Keep period handed to HasTimestamp.Util.removeOldValues when ordinary view states and
     * keyboard rects are pruned before a new one is added.
     */
    public static final long KEEP_VIEW_POSITION_TIME_MS = 300;
    public static final long KEEP_WEB_VIEW_POSITION_TIME_MS = 1000;

    /**
     * Look-back windows used by getStartTimestamp. A query's start is moved to its end minus 1300
     * ms for dialog views, minus 1000 ms for recent multi-window use, and minus 1000 ms for web
     * views.
     */
    private static final long DIALOG_CHECK_PERIOD_MS = 1300;
    private static final long MULTI_WINDOW_CHECK_PERIOD_MS = 1000;
    private static final long WEB_VIEW_CHECK_PERIOD_MS = 1000;

    /**
     * Extra height in dp subtracted from the keyboard rect's top. At density 2.0 it becomes
     * round(85 * 2.0) = 170 px.
     */
    private static final int KEYBOARD_RECT_VERTICAL_ADDITION_DP = 85;

    /**
     * getViewStatesForPeriod refreshes positions only if a layout callback ran within this many ms
     * before the query.
     */
    private static final long UPDATE_POSITION_AFTER_LAYOUT_TIME_MS = 200;

    /**
     * Weak keys let views the app drops be collected without a call to removeSecureView. The three
     * maps hold secure views, their scroll containers and their root views.
     */
    private final WeakHashMap<View, ViewInfo> mViewToInfoMap = new WeakHashMap<>();
    private final WeakHashMap<View, ScrollViewInfo> mScrollViewToInfoMap = new WeakHashMap<>();
    private final WeakHashMap<View, ViewStatesContainer> mDecorViewToInfoMap = new WeakHashMap<>();
    /**
     * Timestamped keyboard rects, guarded by synchronizing on the list itself rather than on
     * mSyncObject.
     */
    private final List<CoordinatesInfo<Rect>> mKeyboardRectInfos = new LinkedList<>();

    /**
     * Scroll views which scroll was changed during the last onScrollChanged() call
     */
    private final HashSet<View> mChangedScrollViews = new HashSet<>();

    /**
     * Scratch output list reused by getMinSavedScrollViewPosition and getMaxDecorViewRect. Its
     * contents stay valid only until the next call of either method.
     */
    private final ArrayList<ViewState> mActualScrollViewStates = new ArrayList<>();

    private final Object mSyncObject = new Object();

    private static final boolean sIsVerbose = false;
    private static final String sLogTag = SecureViewsManager.class.getSimpleName();

    private static boolean sIsNestedScrollViewClassLoaded;

    /**
     * Lazily computed from display density by initializePxValues. They stay null until the first
     * view is added or until a getter needs them.
     */
    private Integer mMinComponentDifferencePx;
    private Integer mKeyboardRectVerticalAdditionPx;

    /**
     * Typed as Object and built only when the support classes were found, so the AppBarLayout
     * listener type is touched only on that path. It is cast back to the listener type where it is
     * registered.
     */
    private Object mOffsetChangedListener;

    private JsNetworkListener mJsNetworkListener;

    /**
     * The offset listener must exist before any NestedScrollView is found, because
     * addSpecialNestedScrollViewListener registers it. The dialog-closed handler refreshes stored
     * states whenever the state object reports such a close.
     */
    public SecureViewsManager(JalvibexState jalvibexState) {
        if (sIsNestedScrollViewClassLoaded) {
            initializeOffsetChangedListener();
        }

        jalvibexState.setNotOnlyDialogClosedListener(mNotOnlyDialogClosedHandler);
    }

    public void addSecureView(View view) {
        addSecureViewInternal(view, false);
    }

    /**
     * Returns null only for a null view. Re-adding a view replaces its info, which discards its
     * earlier states. A view that is already laid out gets its current screen rect as a first
     * state; otherwise the first state comes from the layout listener.
     */
    private ViewInfo addSecureViewInternal(View view, boolean isSecureElementsContainer) {
        if (view == null) {
            return null;
        }

        ViewInfo viewInfo;

        synchronized (mSyncObject) {
            if (mMinComponentDifferencePx == null) {
                initializePxValues(view.getContext());
            }

            View scrollContainer = getScrollableAncestor(view);

            if (scrollContainer != null) {
                addScrollableAncestorListeners(scrollContainer);
            }

            // getRootView gives the window's top view. Its rect history is passed to ViewState as
            // the decor rect during queries.
            View decorView = view.getRootView();

            addDecorView(decorView);

            // Containers of secure elements, which here means web views, get a WebViewInfo. That
            // type selects the web-specific pruning period and look-back window used elsewhere.
            viewInfo = isSecureElementsContainer
                    ? new WebViewInfo(scrollContainer, decorView, view)
                    : new ViewInfo(scrollContainer, decorView);

            viewInfo.FocusedStateHandlingType = FocusedStateHandlingType.get(view, isSecureElementsContainer);

            // Only views whose focus affects the keyboard area need the focus listener; the None
            // type skips it. Removing before adding keeps one registration per tree observer.
            if (viewInfo.FocusedStateHandlingType != FocusedStateHandlingType.None) {
                view.getViewTreeObserver().removeOnGlobalFocusChangeListener(mGlobalFocusChangeListener);
                view.getViewTreeObserver().addOnGlobalFocusChangeListener(mGlobalFocusChangeListener);
            }

            mViewToInfoMap.put(view, viewInfo);

            // A view that is not yet laid out has no meaningful position or size, so no initial
            // state is recorded for it here.
            if (view.isLaidOut()) {
                Context context = getContext(view);

                if (context == null) {
                    return viewInfo;
                }

                int screenOrientation = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getScreenOrientation(context);

                viewInfo.addMainState(new ViewState(
                        System.currentTimeMillis(),
                        getRect(view),
                        screenOrientation
                ));
                viewInfo.HasFocus = view.hasFocus();
            }
        }

        // Listeners are attached outside the lock. Removing each one before adding it keeps a
        // single registration even if the same view is added again.
        view.removeOnLayoutChangeListener(mLayoutChangeListener);
        view.addOnLayoutChangeListener(mLayoutChangeListener);
        view.getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
        view.getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);

        return viewInfo;
    }

    /**
     * Registers the web view only while no valid info exists for it, then hands the view and its
     * new info to the web view helper.
     */
    public void addWebView(WebView webView) {
        if (webView == null) {
            return;
        }

        if (hasSecureView(webView)) {
            // If a secure view for the passed WebView is already in a secure views list,
            // we shouldn't do anything here
            return;
        }

        WebViewInfo viewInfo = (WebViewInfo) addSecureViewInternal(webView, true);

        if (viewInfo == null) {
            return;
        }

        JalvibexEnvironment.getInstance().getWebViewHelper().addWebView(webView, viewInfo);
    }

    /**
     * Only the layout listener is detached. The scroll and focus listeners iterate the maps, so
     * once the entry is gone the view no longer affects their results.
     */
    public void removeSecureView(View view) {
        if (view == null) {
            return;
        }

        view.removeOnLayoutChangeListener(mLayoutChangeListener);

        synchronized (mSyncObject) {
            mViewToInfoMap.remove(view);
        }
    }

    /**
     * True if any registered view is currently shown, as View.isShown reports. A view is shown
     * only when it is attached and it and all its ancestors are visible.
     */
    public boolean hasVisibleSecureView() {
        synchronized (mSyncObject) {
            for (View view : mViewToInfoMap.keySet()) {
                if (view.isShown()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hadVisibleSecureViewInTimePeriod(long timestamp) {
        return hadVisibleSecureViewInTimePeriod(timestamp, null);
    }

    /**
     * Only web view entries count here. One that is shown now, or was last seen shown strictly
     * after the timestamp, makes the result true.
     */
    public boolean hadVisibleSecureWebViewInTimePeriod(long timestamp) {
        synchronized (mSyncObject) {
            for (Map.Entry<View, ViewInfo> viewEntry : mViewToInfoMap.entrySet()) {
                if (!(viewEntry.getValue() instanceof WebViewInfo)) {
                    continue;
                }

                if (viewEntry.getKey().isShown() || viewEntry.getValue().LastShownTimestamp > timestamp) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null isInDialog matches views both inside and outside dialogs, while true or false
     * restricts the check to one kind. For a timestamp of 5000, a hidden view last shown at 5200
     * matches, but one last shown at 5000 does not.
     */
    private boolean hadVisibleSecureViewInTimePeriod(long timestamp, Boolean isInDialog) {
        synchronized (mSyncObject) {
            for (Map.Entry<View, ViewInfo> viewEntry : mViewToInfoMap.entrySet()) {
                if ((isInDialog == null || isInDialog == viewEntry.getValue().isInDialog(viewEntry.getKey()))
                        && (viewEntry.getKey().isShown() || viewEntry.getValue().LastShownTimestamp > timestamp)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasSecureViews() {
        synchronized (mSyncObject) {
            return !mViewToInfoMap.isEmpty();
        }
    }

    /**
     * Only registration and dialog membership are checked here, not visibility.
     */
    public boolean hasSecureViews(boolean isInDialog) {
        synchronized (mSyncObject) {
            for (Map.Entry<View, ViewInfo> viewEntry : mViewToInfoMap.entrySet()) {
                if (isInDialog == viewEntry.getValue().isInDialog(viewEntry.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hadVisibleSecureViewsInDialog(long timestamp) {
        return hadVisibleSecureViewInTimePeriod(timestamp, true);
    }

    /**
     * This method and the next ask every view info in turn and return true at the first one that
     * reports a change after the timestamp.
     */
    public boolean wasZoomChangedAfterTimestamp(long timestamp) {
        synchronized (mSyncObject) {
            for (Map.Entry<View, ViewInfo> viewEntry : mViewToInfoMap.entrySet()) {
                if (viewEntry.getValue().wasZoomChangedAfterTimestamp(timestamp)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean wasScrollPositionChangedAfterTimestamp(long timestamp) {
        synchronized (mSyncObject) {
            for (Map.Entry<View, ViewInfo> viewEntry : mViewToInfoMap.entrySet()) {
                if (viewEntry.getValue().wasScrollPositionChangedAfterTimestamp(timestamp)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only web view infos are asked; other entries are skipped.
     */
    public boolean wasWebPageLoadedAfterTimestamp(long timestamp) {
        synchronized (mSyncObject) {
            for (Map.Entry<View, ViewInfo> viewEntry : mViewToInfoMap.entrySet()) {
                if (!(viewEntry.getValue() instanceof WebViewInfo)) {
                    continue;
                }

                WebViewInfo webViewInfo = (WebViewInfo) viewEntry.getValue();

                if (webViewInfo.wasPageLoadedAfterTimestamp(timestamp)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unlike the visibility checks above, a last-shown time equal to the timestamp also counts
     * here. Hidden web views that have not been shown since the timestamp are not asked about
     * loading.
     */
    public boolean wasWebPageLoadingAfterTimestamp(long timestamp) {
        synchronized (mSyncObject) {
            for (Map.Entry<View, ViewInfo> viewEntry : mViewToInfoMap.entrySet()) {
                if (!(viewEntry.getValue() instanceof WebViewInfo)) {
                    continue;
                }

                if (viewEntry.getKey().isShown() || viewEntry.getValue().LastShownTimestamp >= timestamp) {
                    WebViewInfo webViewInfo = (WebViewInfo) viewEntry.getValue();

                    if (webViewInfo.wasPageLoadingAfterTimestamp(timestamp)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Refreshes positions if a layout just happened, then walks every secure view under the lock.
     * For each view it may add keyboard rects and then adds its own states for that view's window.
     * Any whole-screen outcome returns at once without rects.
     */
    public SecureViewsArea getViewStatesForPeriod(long rawStartTimestamp,
                                                  long rawEndTimestamp,
                                                  int interfaceOrientation) {
        SecureViewsAreaType areaType = SecureViewsAreaType.None;

        updatePositionsIfNecessary();

        List<ViewState> viewStates = new ArrayList<>();

        synchronized (mSyncObject) {
            for (Map.Entry<View, ViewInfo> viewEntry : mViewToInfoMap.entrySet()) {
                ViewInfo viewInfo = viewEntry.getValue();
                // Each view gets its own start time. Web views, dialogs and recent multi-window
                // use shorten the window (see getStartTimestamp).
                long startTimestamp = getStartTimestamp(viewEntry.getKey(), viewInfo, rawStartTimestamp, rawEndTimestamp);

                // A shown view refreshes its last-shown time. A hidden view is kept only if it was
                // shown within the window's length before now. With rawEndTimestamp -
                // startTimestamp = 1000 and the view last shown 1500 ms ago, it is skipped.
                if (viewEntry.getKey().isShown()) {
                    viewInfo.LastShownTimestamp = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - viewInfo.LastShownTimestamp
                        > rawEndTimestamp - startTimestamp) {
                    continue;
                }

                if (viewInfo.getMainStates().size() == 0) {
                    continue;
                }

                // Focus is read lazily for views that were registered before they were laid out.
                if (viewInfo.HasFocus == null) {
                    viewInfo.HasFocus = viewEntry.getKey().hasFocus();
                }

                // Password fields count only if wasFocusedAfterTimestamp reports focus after this
                // view's start.
                if (viewInfo.FocusedStateHandlingType == FocusedStateHandlingType.PasswordEdit
                        && !viewInfo.wasFocusedAfterTimestamp(startTimestamp)) {
                    continue;
                }

                // Keyboard rects are added for at most one view. Once addKeyboardArea returns
                // Rects, areaType is no longer None and later focus-capable views skip this step.
                // A None result lets the next such view try.
                if (areaType == SecureViewsAreaType.None
                        && viewInfo.FocusedStateHandlingType != FocusedStateHandlingType.None) {
                    areaType = addKeyboardArea(viewEntry, startTimestamp, rawEndTimestamp, interfaceOrientation, viewStates);
                    if (areaType == SecureViewsAreaType.WholeScreen) {
                        return new SecureViewsArea(areaType,null);
                    }
                }

                View scrollContainer = viewInfo.getScrollContainer();

                // The smallest recorded scroll offset of the container and the largest root-view
                // rect within the window are passed to ViewState, which produces this view's
                // states for the period.
                Point minScrollViewPosition = getMinSavedScrollViewPosition(scrollContainer, startTimestamp, rawEndTimestamp);
                Rect actualDecorViewRect = getMaxDecorViewRect(viewInfo.getDecorView(), startTimestamp, rawEndTimestamp);

                if (ViewState.getActualViewStates(viewInfo.getStatesToProcess(),
                        minScrollViewPosition,
                        actualDecorViewRect,
                        startTimestamp,
                        rawEndTimestamp,
                        interfaceOrientation,
                        viewStates) == SecureViewsAreaType.WholeScreen) {
                    return new SecureViewsArea(SecureViewsAreaType.WholeScreen, null);
                }
            }
        }
        // Without a whole-screen outcome, all collected keyboard and view rects are returned
        // together, and the list may be empty.
        return new SecureViewsArea(SecureViewsAreaType.Rects, viewStates);
    }

    /**
     * Forwards JSON from the page to the JavaScript listener of the first registered web view.
     * Nothing happens if no web view is registered.
     */
    public void onWebViewViewsUpdated(String viewsJson) {
        Map.Entry<View, ViewInfo> webViewEntry = getWebViewEntry();

        if (webViewEntry == null || !(webViewEntry.getValue() instanceof  WebViewInfo)) {
            return;
        }

        WebViewInfo castedViewInfo = (WebViewInfo)webViewEntry.getValue();

        castedViewInfo.getJavaScriptListener().onViewsUpdated(viewsJson);
    }

    /**
     * Same lookup as above, forwarding the id of the newly focused page element instead.
     */
    public void onWebViewFocusChanged(String newFocusedViewId) {
        Map.Entry<View, ViewInfo> webViewEntry = getWebViewEntry();

        if (webViewEntry == null || !(webViewEntry.getValue() instanceof  WebViewInfo)) {
            return;
        }

        WebViewInfo castedViewInfo = (WebViewInfo)webViewEntry.getValue();

        castedViewInfo.getJavaScriptListener().onFocusChanged(newFocusedViewId);
    }

    /**
     * The network listener is created on first use and reused for later events.
     */
    public void onWebViewAjaxNetworkEvent(String json) {
        if (mJsNetworkListener == null) {
            mJsNetworkListener = new JsNetworkListener();
        }

        mJsNetworkListener.onAjaxNetworkEvent(json);
    }

    /**
     * Returns the first WebView entry in map iteration order. With several web views registered,
     * which one is returned is not fixed.
     */
    private Map.Entry<View, ViewInfo> getWebViewEntry() {
        synchronized (mSyncObject) {
            for (Map.Entry<View, ViewInfo> viewEntry : mViewToInfoMap.entrySet()) {
                if (!(viewEntry.getKey() instanceof WebView)) {
                    continue;
                }

                return viewEntry;
            }

            return null;
        }
    }

    /**
     * True only while the view has an info that isInvalidated does not reject.
     */
    private boolean hasSecureView(View view) {
        synchronized (mSyncObject) {
            ViewInfo viewInfo = mViewToInfoMap.get(view);

            return viewInfo != null && !viewInfo.isInvalidated(view);
        }
    }


    /**
     * Last time a query observed multi-window mode, with 0 meaning never. It is guarded by its own
     * lock, separate from mSyncObject.
     */
    private long mLastWasInMultiWindowMode;
    private final Object mLastWasInMultiWindowModeSyncObject = new Object();

    private long getLastWasInMultiWindowMode() {
        synchronized (mLastWasInMultiWindowModeSyncObject) {
            return mLastWasInMultiWindowMode;
        }
    }

    private void setLastWasInMultiWindowMode(long value) {
        synchronized (mLastWasInMultiWindowModeSyncObject) {
            mLastWasInMultiWindowMode = value;
        }
    }

    /**
     * Written by the layout listeners and read by updatePositionsIfNecessary to decide whether
     * stored positions may be stale.
     */
    private long mOnLayoutCalledTimestamp = 0;

    /**
     * Runs only within 200 ms of the last layout callback. For example, a layout at 1000 and a
     * query at 1150 triggers a refresh, while a query at 1300 returns at once. Shown views with at
     * least one state and shown scroll containers are collected under the lock, and their new
     * rects are taken on the UI thread.
     */
    private void updatePositionsIfNecessary() {
        long timestamp = System.currentTimeMillis();

        if (timestamp - mOnLayoutCalledTimestamp > UPDATE_POSITION_AFTER_LAYOUT_TIME_MS) {
            return;
        }

        final ArrayList<View> scrollViewsToUpdate = new ArrayList<>();
        final ArrayList<View> viewsToUpdate = new ArrayList<>();

        synchronized (mSyncObject) {
            for (final Map.Entry<View, ViewInfo> viewEntry : mViewToInfoMap.entrySet()) {
                if (!viewEntry.getKey().isShown() || viewEntry.getValue().getMainStates().size() == 0) {
                    continue;
                }
                viewsToUpdate.add(viewEntry.getKey());
            }

            for (View view : mScrollViewToInfoMap.keySet()) {
                if (!view.isShown()) {
                    continue;
                }

                scrollViewsToUpdate.add(view);
            }
        }

        // The caller blocks for at most 25 ms while the UI thread takes fresh rects. On timeout or
        // interruption the query carries on with the states already recorded.
        final Semaphore semaphore = new Semaphore(0);

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (View view : viewsToUpdate) {
                    addViewState(view, mViewToInfoMap.get(view));
                }

                for (View view : scrollViewsToUpdate) {
                    addViewState(view, mScrollViewToInfoMap.get(view));
                }

                semaphore.release();
            }
        });

        try {
            semaphore.tryAcquire(25, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Both getters initialise the pixel values from the application context if no registered view
     * has done so yet.
     */
    private int getMinComponentDifferencePx() {
        if (mMinComponentDifferencePx == null) {
            initializePxValues(JalvibexEnvironment.getInstance().getApplication());
        }

        return mMinComponentDifferencePx;
    }

    private int getKeyboardRectVerticalAdditionPx() {
        if (mKeyboardRectVerticalAdditionPx == null) {
            initializePxValues(JalvibexEnvironment.getInstance().getApplication());
        }

        return mKeyboardRectVerticalAdditionPx;
    }

    /**
     * At density 2.625 the minimum difference is round(5.25) = 5 px and the keyboard addition is
     * round(223.125) = 223 px. A null context leaves both fields unset.
     */
    private void initializePxValues(Context context) {
        if (context == null) {
            return;
        }

        DisplayMetrics displayMetrics = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getDisplayMetrics(context);

        mMinComponentDifferencePx = Math.round(2 * displayMetrics.density);
        mKeyboardRectVerticalAdditionPx = Math.round((KEYBOARD_RECT_VERTICAL_ADDITION_DP * displayMetrics.density));
    }

    /**
     * mIsKeyboardShown is null until the first check. mLastKeyboardShownTimestamp is set only when
     * the keyboard is found shown.
     */
    private Boolean mIsKeyboardShown;
    private Long mLastKeyboardShownTimestamp;

    /**
     * True when the keyboard was last detected at or after the timestamp; false if it was never
     * detected.
     */
    public boolean isKeyboardWasShownInPeriod(long timestamp) {
        return mLastKeyboardShownTimestamp != null
                && mLastKeyboardShownTimestamp >= timestamp;
    }

    /**
     * Registered on every secure view. It records a layout time and new rects, and in multi-window
     * mode it also refreshes the root view's rect.
     */
    private final View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View view,
                                   final int left,
                                   final int top,
                                   int right,
                                   final int bottom,
                                   int oldLeft,
                                   int oldTop,
                                   int oldRight,
                                   int oldBottom) {
            // Only edit texts with non-zero right and bottom edges trigger a keyboard check.
            if (view instanceof EditText && right != 0 && bottom != 0) {
                updateIsKeyboardShown(view);
            }

            // The state is recorded immediately and again on the next UI loop, so both rects enter
            // the history. The posted run also passes the new and old bounds on to the view info.
            mOnLayoutCalledTimestamp = System.currentTimeMillis();

            addViewState(view, mViewToInfoMap.get(view));

            ThreadUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    mOnLayoutCalledTimestamp = System.currentTimeMillis();

                    ViewInfo viewInfo = mViewToInfoMap.get(view);
                    addViewState(view, viewInfo);

                    if (viewInfo != null) {
                        viewInfo.onLayoutChange(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                    }
                }
            });

            // Root view rects are refreshed only in multi-window mode (see
            // updateDecorViewStateForView).
            updateDecorViewStateForView(view);
        }
    };

    /**
     * Layout changes of scroll containers are recorded on the next UI loop. A container missing
     * from the map is only logged.
     */
    private final View.OnLayoutChangeListener mScrollViewLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            ThreadUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mSyncObject) {
                        ScrollViewInfo scrollViewInfo = mScrollViewToInfoMap.get(view);

                        if (scrollViewInfo == null) {
                            LogWrapper.warn(sLogTag, "Didn't find scroll view in mScrollViewToInfoMap map in mScrollViewLayoutChangeListener.");
                        } else {
                            addViewState(view, mScrollViewToInfoMap.get(view));
                        }
                    }
                }
            });
        }
    };

    /**
     * For tracked views whose focus matters, losing focus stamps LostFocusTimestamp and clears
     * HasFocus, while gaining focus clears the stamp and sets HasFocus. Views that are neither the
     * old nor the new focus are left untouched.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener mGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            long timestamp = System.currentTimeMillis();

            synchronized (mSyncObject) {
                for (Map.Entry<View, ViewInfo> viewEntry : mViewToInfoMap.entrySet()) {
                    if (viewEntry.getValue().FocusedStateHandlingType == FocusedStateHandlingType.None) {
                        continue;
                    }

                    if (viewEntry.getKey() == oldFocus) {
                        viewEntry.getValue().LostFocusTimestamp = timestamp;
                        viewEntry.getValue().HasFocus = false;
                    } else if (viewEntry.getKey() == newFocus) {
                        viewEntry.getValue().LostFocusTimestamp = null;
                        viewEntry.getValue().HasFocus = true;
                    }
                }
            }
        }
    };

    /**
     * Fires for every scroll in any tree where a secure view is registered. It updates container
     * positions first, then records new rects for views whose container actually moved.
     */
    private final ViewTreeObserver.OnScrollChangedListener mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mChangedScrollViews.clear();

            synchronized (mSyncObject) {
                for (Map.Entry<View, ScrollViewInfo> scrollViewEntry : mScrollViewToInfoMap.entrySet()) {
                    Point scrollPosition = scrollViewEntry.getValue().LastScrollPosition;
                    View view = scrollViewEntry.getKey();

                    // A container that moved less than the minimum pixel distance on both axes
                    // since its last recorded position is ignored. For example, stored (10, 40)
                    // and current (13, 35) give max(3, 5) = 5, which is ignored if the minimum is
                    // 6 px. A container seen for the first time always counts as changed.
                    if (scrollPosition != null
                            && getMaxComponentDifference(view.getScrollX(), view.getScrollY(), scrollPosition.x, scrollPosition.y)
                            < getMinComponentDifferencePx()) {
                        continue;
                    }

                    if (scrollPosition == null) {
                        scrollPosition = new Point();
                        scrollViewEntry.getValue().LastScrollPosition = scrollPosition;
                    }

                    scrollPosition.x = view.getScrollX();
                    scrollPosition.y = view.getScrollY();

                    mChangedScrollViews.add(view);
                }

                // Every view info is told about the scroll, but only views inside a changed
                // container get a new rect.
                for (Map.Entry<View, ViewInfo> viewEntry : mViewToInfoMap.entrySet()) {
                    viewEntry.getValue().onGlobalScrollChanged();

                    View scrollView = viewEntry.getValue().getScrollContainer();

                    if (scrollView == null || !mChangedScrollViews.contains(scrollView)) {
                        continue;
                    }

                    addViewState(viewEntry.getKey(), viewEntry.getValue());
                }
            }

            // The set is cleared at both ends of the callback, so it only ever holds containers
            // from the current one.
            mChangedScrollViews.clear();
        }
    };

    /**
     * Returns the larger of the two axis differences, e.g. (0, 0) and (3, -7) give 7.
     */
    private int getMaxComponentDifference(int x1, int y1, int x2, int y2) {
        return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    /**
     * put replaces any container already stored for this root view, so its history restarts with
     * at most the current rect.
     */
    private void addDecorView(View decorView) {
        ViewStatesContainer decorViewInfo = new ViewStatesContainer();

        mDecorViewToInfoMap.put(decorView, decorViewInfo);

        if (decorView.isLaidOut()) {
            Context context = getContext(decorView);
            if (context == null) {
                return;
            }

            int screenOrientation = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getScreenOrientation(context);

            decorViewInfo.addMainStateDistinctFromPrevious(
                System.currentTimeMillis(),
                getRect(decorView),
                screenOrientation
            );
        }
    }

    /**
     * Adds a root view state only in multi-window mode, locating the root view through the secure
     * view's info. Any missing link returns without recording.
     */
    private void updateDecorViewStateForView(View view) {
        ActivityLifecycleInfoProvider activityLifecycleInfoProvider = JalvibexEnvironment.getInstance().getActivityLifecycleInfoProvider();

        if (activityLifecycleInfoProvider == null) {
            return;
        }

        if (!activityLifecycleInfoProvider.isInMultiWindowMode()) {
            return;
        }

        View decorView;
        ViewStatesContainer decorViewInfo;

        synchronized (mSyncObject) {
            ViewInfo viewInfo = mViewToInfoMap.get(view);

            if (viewInfo == null) {
                return;
            }

            decorView = viewInfo.getDecorView();

            if (decorView == null) {
                return;
            }

            decorViewInfo = mDecorViewToInfoMap.get(decorView);

            if (decorViewInfo == null) {
                return;
            }
        }

        addViewState(decorView, decorViewInfo);
    }

    /**
     * Order matters: web views are checked first, then dialogs, then multi-window. With rawEnd =
     * 10000, a web view starts at 9000 and a dialog view at 8700. A non-dialog view in
     * multi-window mode, or within 1000 ms of last seeing it, starts at 9000; otherwise
     * rawStartTimestamp is used unchanged.
     */
    private long getStartTimestamp(View view, ViewInfo viewInfo, long rawStartTimestamp, long rawEndTimestamp) {
        if (viewInfo instanceof WebViewInfo) {
            return rawEndTimestamp - WEB_VIEW_CHECK_PERIOD_MS;
        }

        if (viewInfo.isInDialog(view)) {
            return rawEndTimestamp - DIALOG_CHECK_PERIOD_MS;
        }

        long currentTimestamp = System.currentTimeMillis();

        if (JalvibexEnvironment.getInstance().getActivityLifecycleInfoProvider().isInMultiWindowMode()) {
            setLastWasInMultiWindowMode(currentTimestamp);
        }

        if (currentTimestamp - getLastWasInMultiWindowMode() < MULTI_WINDOW_CHECK_PERIOD_MS) {
            return  rawEndTimestamp - MULTI_WINDOW_CHECK_PERIOD_MS;
        }

        return rawStartTimestamp;
    }

    /**
     * Returns None unless the view was focused after the start. Landscape orientation or a dialog
     * host means the whole screen. Otherwise keyboard rects are added when the input method is
     * active for the view, the view is an edit container, or the keyboard was seen since the
     * start.
     */
    private SecureViewsAreaType addKeyboardArea(Map.Entry<View, ViewInfo> viewEntry,
                                                long startTimestamp,
                                                long timestamp,
                                                int interfaceOrientation,
                                                List<ViewState> viewStates) {
        if (!viewEntry.getValue().wasFocusedAfterTimestamp(startTimestamp)) {
            return SecureViewsAreaType.None;
        }

        if (interfaceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return SecureViewsAreaType.WholeScreen;
        }

        if (viewEntry.getValue().isInDialog(viewEntry.getKey())) {
            return SecureViewsAreaType.WholeScreen;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) JalvibexEnvironment.getInstance().getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);

        boolean isKeyboardActive = viewEntry.getValue().FocusedStateHandlingType == FocusedStateHandlingType.EditContainer
                || inputMethodManager.isActive(viewEntry.getKey());
        boolean wasKeyboardShown = mLastKeyboardShownTimestamp != null
                && mLastKeyboardShownTimestamp >= startTimestamp;

        if (isKeyboardActive || wasKeyboardShown) {
            // The keyboard state is refreshed when it is unknown or currently shown; a known
            // hidden state is kept as it is.
            if (mIsKeyboardShown == null || mIsKeyboardShown == true) {
                updateIsKeyboardShown(viewEntry.getKey());
            }

            // If the keyboard is shown now or was detected since the window start, the keyboard
            // rects of the window are added, each stamped with the query end time.
            if (mIsKeyboardShown || wasKeyboardShown) {
                List<Rect> rects = getActualKeyboardRects(startTimestamp, timestamp);

                for (Rect rect : rects) {
                    viewStates.add(new ViewState(timestamp, rect, interfaceOrientation));
                }

                return SecureViewsAreaType.Rects;
            } else if (viewEntry.getValue().FocusedStateHandlingType == FocusedStateHandlingType.EditContainer) {
                DisplayMetrics displayMetrics = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getDisplayMetrics(getContext(viewEntry.getKey()));

                List<ViewState> mainStates = viewEntry.getValue().getMainStates();
                if (mainStates.isEmpty()) {
                    return SecureViewsAreaType.None;
                }
                int y = mainStates.get(mainStates.size() - 1).Coordinates.bottom;
                Rect keyboardRect = new Rect(0, y, displayMetrics.widthPixels, displayMetrics.heightPixels);
                viewStates.add(new ViewState(timestamp, keyboardRect, interfaceOrientation));
                return SecureViewsAreaType.Rects;
            }
        }

        return SecureViewsAreaType.None;
    }

    /**
     * Reads under the list lock shared with updateIsKeyboardShown, then hands the rects to
     * RectangleUtils.mergeRects outside the lock.
     */
    private List<Rect> getActualKeyboardRects(long startTimestamp, long timestamp) {
        List<Rect> rects;

        synchronized (mKeyboardRectInfos) {
            rects = CoordinatesInfo.getActualCoordinates(mKeyboardRectInfos, startTimestamp, timestamp);
        }

        return RectangleUtils.mergeRects(rects);
    }

    /**
     * Shared result object, so a returned position is overwritten by the next call.
     */
    private final Point mScrollViewPosition = new Point();

    /**
     * Returns the left and top of the state with the smallest top among the container's states in
     * the window. Returns null when the container is unknown, no context is available, or no
     * states fall in the window.
     */
    private Point getMinSavedScrollViewPosition(View scrollView, long startTimestamp, long endTimestamp) {
        if (scrollView != null) {
            ScrollViewInfo scrollViewInfo = mScrollViewToInfoMap.get(scrollView);

            if (scrollViewInfo != null) {
                Context context = getContext(scrollView);

                if (context == null) {
                    return null;
                }

                int screenOrientation = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getScreenOrientation(context);

                mActualScrollViewStates.clear();

                List<ViewState> viewStates = scrollViewInfo.getMainStates();

                ViewState.getActualViewStates(viewStates, null, null, startTimestamp, endTimestamp, screenOrientation, mActualScrollViewStates);

                if (mActualScrollViewStates.size() == 0) {
                    return null;
                }

                Rect minRect = getMinRectCoordinates(mActualScrollViewStates);

                mScrollViewPosition.y = minRect.top;
                mScrollViewPosition.x = minRect.left;

                return mScrollViewPosition;

            } else {
                LogWrapper.warn(sLogTag, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
            }
        }
        return null;
    }

    /**
     * Applies ViewState.getMaxRect to the root view's states in the window, returning null when
     * none apply.
     */
    private Rect getMaxDecorViewRect(View decorView, long startTimestamp, long endTimestamp) {
        if (decorView != null) {
            ViewStatesContainer decorViewInfo = mDecorViewToInfoMap.get(decorView);

            if (decorViewInfo != null) {
                Context context = getContext(decorView);

                if (context == null) {
                    return null;
                }

                int screenOrientation = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getScreenOrientation(context);

                mActualScrollViewStates.clear();

                List<ViewState> viewStates = decorViewInfo.getMainStates();

                ViewState.getActualViewStates(viewStates, null, null, startTimestamp, endTimestamp, screenOrientation, mActualScrollViewStates);

                return mActualScrollViewStates.size() == 0 ? null : ViewState.getMaxRect(mActualScrollViewStates);
            } else {
                LogWrapper.warn(sLogTag, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
            }
        }
        return null;
    }

    /**
     * getRect runs outside the lock. Rects that RectangleUtils.isLine flags are not recorded.
     * Before adding, removeOldValues prunes with a 1000 ms period for web view infos and 300 ms
     * for others. A rect equal to the previous state is not added again.
     */
    private void addViewState(View view, ViewStatesContainer viewInfo) {
        long timestamp = System.currentTimeMillis();
        Rect rect = getRect(view);

        if (RectangleUtils.isLine(rect)) {
            return;
        }
        synchronized (mSyncObject) {
            if (viewInfo == null) {
                LogWrapper.warn(sLogTag, "viewToInfoMap doesn't contain view");
                return;
            }

            HasTimestamp.Util.removeOldValues(viewInfo, viewInfo instanceof WebViewInfo
                    ? WEB_VIEW_CHECK_PERIOD_MS
                    : KEEP_VIEW_POSITION_TIME_MS);

            Context context = getContext(view);

            if (context == null) {
                return;
            }

            int screenOrientation = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getScreenOrientation(context);

            viewInfo.addMainStateDistinctFromPrevious(
                timestamp,
                rect,
                screenOrientation);
        }
    }

    private final int[] mLocation = new int[2];

    /**
     * Prefers the application context and falls back to the view's own only when no application is
     * set.
     */
    private Context getContext(View view) {
        Context context = JalvibexEnvironment.getInstance().getApplication();

        if (context == null) {
            context = view.getContext();
        }

        return context;
    }

    /**
     * Builds screen coordinates from the view's location and size. For example, location (100,
     * 200) with size 50x30 gives Rect(100, 200, 150, 230). mLocation is a shared buffer, so it is
     * locked while being filled and read.
     */
    private Rect getRect(View view) {
        int left, top;

        synchronized (mLocation) {
            view.getLocationOnScreen(mLocation);

            left = mLocation[0];
            top = mLocation[1];
        }

        return new Rect(
                left,
                top,
                left + view.getWidth(),
                top + view.getHeight()
        );
    }

    /**
     * Picks the rect with the smallest top, and on ties the earliest one stays. The list must be
     * non-empty; the caller checks this.
     */
    private Rect getMinRectCoordinates(List<ViewState> viewStates) {
        Rect result = viewStates.get(0).Coordinates;

        for (int i = 1; i < viewStates.size(); i++) {
            Rect rect = viewStates.get(i).Coordinates;

            if (rect.top < result.top) {
                result = rect;
            }
        }
        return result;
    }

    private final Rect mVisibleWindowRect = new Rect();
    private final Rect mKeyboardRect = new Rect();

    /**
     * Prunes old keyboard rects, reads the window's visible frame and decides through ViewUtils
     * whether the keyboard is shown. Only when it is shown does this stamp the time and possibly
     * append a rect. If the frame cannot be read, nothing about the keyboard changes.
     */
    private void updateIsKeyboardShown(final View editText) {
        boolean shouldAddKeyboardRectVerticalAddition = shouldAddKeyboardRectVerticalAddition();

        synchronized (mKeyboardRectInfos) {
            HasTimestamp.Util.removeOldValues(mKeyboardRectInfos, KEEP_VIEW_POSITION_TIME_MS );

            Context context = getContext(editText);

            if (context == null) {
                return;
            }

            DisplayMetrics displayMetrics = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getDisplayMetrics(context);

            try {
                editText.getWindowVisibleDisplayFrame(mVisibleWindowRect);
            } catch (Exception ex) {
                // Let's not store information about the keyboard in this case.
                LogWrapper.logException(sLogTag, "getWindowVisibleDisplayFrame() method failed.", ex);

                return;
            }

            mIsKeyboardShown = ViewUtils.isSoftKeyboardShown(displayMetrics, mVisibleWindowRect);

            long timestamp = System.currentTimeMillis();

            if (!mIsKeyboardShown) {
                return;
            }

            mLastKeyboardShownTimestamp = timestamp;

            // The keyboard top is the visible frame's bottom, raised by the addition when it
            // applies and clamped at 0. For example, 1200 - 170 = 1030, so the rect spans from (0,
            // 1030) to the display's width and height.
            int keyboardRectPositionTop = mVisibleWindowRect.bottom;

            if (shouldAddKeyboardRectVerticalAddition) {
                keyboardRectPositionTop -= getKeyboardRectVerticalAdditionPx();
            }

            keyboardRectPositionTop = Math.max(0, keyboardRectPositionTop);

            mKeyboardRect.set(
                    0,
                    keyboardRectPositionTop,
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels
            );

            // A rect is appended only when it differs from the last one, so an unchanged keyboard
            // adds no entries. A copy is stored because mKeyboardRect is reused.
            if (mKeyboardRectInfos.size() == 0
                    || !mKeyboardRect.equals(mKeyboardRectInfos.get(mKeyboardRectInfos.size() - 1).Coordinates)) {
                mKeyboardRectInfos.add(new CoordinatesInfo<>(new Rect(mKeyboardRect), timestamp));
            }
        }
    }

    /**
     * Outside multi-window mode the addition always applies. In multi-window mode it is skipped
     * only when MultiWindowState.get classifies the root view's latest rect as Top; missing root
     * data at any step falls back to true.
     */
    private boolean shouldAddKeyboardRectVerticalAddition() {
        if (!JalvibexEnvironment.getInstance().getActivityLifecycleInfoProvider().isInMultiWindowMode()) {
            return true;
        }

        Collection<ViewStatesContainer> decorViewInfoValues;

        synchronized (mSyncObject) {
            decorViewInfoValues = mDecorViewToInfoMap.values();
        }

        if (decorViewInfoValues.size() == 0) {
            return true;
        }

        // Only the root view that the map iterates first is examined, using its latest rect.
        ViewStatesContainer infoObject = decorViewInfoValues.iterator().next();

        if (infoObject == null || infoObject.getMainStates().size() == 0) {
            return true;
        }

        ViewState viewState = infoObject.getMainStates().get(infoObject.getMainStates().size() - 1);

        if (viewState == null || viewState.Coordinates == null) {
            return true;
        }

        Rect coordinates = viewState.Coordinates;
        MultiWindowState multiWindowState = MultiWindowState.get(coordinates);

        return multiWindowState != MultiWindowState.Top;
    }

    /**
     * On each app bar offset change, work is posted to the UI thread. It finds the scroll
     * container tied to that app bar, records its rect, and records rects for every secure view
     * inside that container.
     */
    private void initializeOffsetChangedListener() {
        mOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
                ThreadUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mSyncObject) {
                            View view = getScrollView(appBarLayout);

                            if (view == null) {
                                return;
                            }

                            ScrollViewInfo scrollViewInfo = mScrollViewToInfoMap.get(view);

                            // Offsets that change by less than the minimum pixel distance from the
                            // last recorded one are ignored.
                            if (scrollViewInfo.LastAppBarLayoutOffset != null
                                    && Math.abs(scrollViewInfo.LastAppBarLayoutOffset - verticalOffset) < getMinComponentDifferencePx()) {
                                return;
                            }

                            scrollViewInfo.LastAppBarLayoutOffset = verticalOffset;
                            addViewState(view, scrollViewInfo);

                            for (Map.Entry<View, ViewInfo> viewEntry : mViewToInfoMap.entrySet()) {
                                View scrollContainer = viewEntry.getValue().getScrollContainer();
                                if (scrollContainer == view) {
                                    addViewState(viewEntry.getKey(), viewEntry.getValue());
                                }
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Called under mSyncObject from the offset listener. Returns null when no scroll container is
     * tied to the given app bar.
     */
    private View getScrollView(View appBarLayout) {
        for (Map.Entry<View, ScrollViewInfo> entry : mScrollViewToInfoMap.entrySet()) {
            if (entry.getValue().getAppBarLayout() == appBarLayout) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Starts from the parent, so a view is never its own container. Returns the nearest
     * ScrollView, or NestedScrollView when the support classes exist, and null if there is
     * neither.
     */
    private View getScrollableAncestor(View view) {
        ViewParent parent = view.getParent();

        while (parent instanceof View) {

            view = (View) parent;
            parent = view.getParent();

            if (view instanceof ScrollView) {
                return view;
            }

            if (sIsNestedScrollViewClassLoaded && isNestedScrollView(view)) {
                return view;
            }
        }

        return null;
    }

    private boolean isNestedScrollView(View view) {
        if (view instanceof NestedScrollView) {
            return true;
        }

        return false;
    }

    /**
     * A fresh ScrollViewInfo is created each time a secure view inside this container is added,
     * replacing the previous one in the map. The app bar is held through a weak reference.
     */
    private void addScrollableAncestorListeners(View scrollView) {
        scrollView.removeOnLayoutChangeListener(mScrollViewLayoutChangeListener);
        scrollView.addOnLayoutChangeListener(mScrollViewLayoutChangeListener);

        View appBarLayout = null;

        if (sIsNestedScrollViewClassLoaded) {
            appBarLayout = addSpecialNestedScrollViewListener(scrollView);
        }

        ScrollViewInfo scrollViewInfo = new ScrollViewInfo(new WeakReference<>(appBarLayout));

        if (scrollView.isLaidOut()) {
            Context context = getContext(scrollView);
            if (context == null) {
                return;
            }

            int screenOrientation = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getScreenOrientation(context);

            scrollViewInfo.addMainStateDistinctFromPrevious(
                System.currentTimeMillis(),
                getRect(scrollView),
                screenOrientation
            );
        }

        mScrollViewToInfoMap.put(scrollView, scrollViewInfo);
    }

    /**
     * Walks up from a NestedScrollView and scans each ancestor's children, so the AppBarLayout
     * returned sits at the closest ancestor level that has one. The offset listener is attached
     * once to it. Other containers return null.
     */
    private View addSpecialNestedScrollViewListener(View ancestor) {
        if (ancestor instanceof NestedScrollView) {
            View v = ancestor;

            while (v.getParent() instanceof View) {
                ViewGroup parent = (ViewGroup) v.getParent();

                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);

                    if (child instanceof AppBarLayout) {
                        AppBarLayout appBarLayout = (AppBarLayout) child;

                        appBarLayout.removeOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) mOffsetChangedListener);
                        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) mOffsetChangedListener);

                        return appBarLayout;
                    }
                }

                v = (View) parent;
            }
        }

        return null;
    }

    /**
     * When the state object reports this kind of close, shown views and views in dialogs get a
     * fresh rect.
     */
    private final NotOnlyDialogClosedListener mNotOnlyDialogClosedHandler = new NotOnlyDialogClosedListener() {
        @Override
        public void onNotOnlyDialogClosed() {
            updateViewsStates();
        }
    };

    /**
     * Hidden views outside dialogs are skipped. Only shown views update their last-shown time,
     * though hidden dialog views still get a new rect.
     */
    private void updateViewsStates() {
        long timestamp = System.currentTimeMillis();

        synchronized (mSyncObject) {
            for (Map.Entry<View, ViewInfo> viewEntry : mViewToInfoMap.entrySet()) {
                View view = viewEntry.getKey();

                boolean isViewShown = view.isShown();

                if (!isViewShown && !viewEntry.getValue().isInDialog(view)) {
                    continue;
                }

                if (isViewShown) {
                    viewEntry.getValue().LastShownTimestamp = timestamp;
                }

                addViewState(view, viewEntry.getValue());
            }
        }
    }

    static {
        // Both support classes must load for the flag to be set; otherwise nested scroll and app
        // bar handling stay off.
        try {
            Class.forName("android.support.v4.widget.NestedScrollView");
            Class.forName("android.support.design.widget.AppBarLayout");

            sIsNestedScrollViewClassLoaded = true;
        } catch (Exception ignored) {
            sIsNestedScrollViewClassLoaded = false;
        }
    }
}
