/*
 * Turns element rectangles reported by page script into screen-space view states for a web view.
 * Script calls into mJavaScriptListener with element JSON, which is stored with the current scroll
 * and scale as a timestamped snapshot. Scroll and scale listeners append copies of the latest
 * snapshot with new offsets, and every such change clears mAreStatesToProcessActual.
 * getStatesToProcess then rebuilds lazily, mapping each recent snapshot onto the largest recent
 * rectangle of the web view. Timestamped flags for focus, zoom, scroll and page loading let
 * callers ask whether an event happened after a given time, each locked on its own monitor.
 */
package com.jalvibex.library.privacy;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.privacy.webview.ElementInfo;
import com.jalvibex.library.privacy.webview.JavaScriptListener;
import com.jalvibex.library.privacy.webview.OnScaleChangeListener;
import com.jalvibex.library.privacy.webview.WebViewHelper;
import com.jalvibex.library.privacy.webview.WebViewInnerState;
import com.jalvibex.library.privacy.webview.WebViewLifecycleListener;
import com.jalvibex.library.util.ObjectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WebViewInfo extends ViewInfo {
    private static final String sLogTag = WebViewInfo.class.getSimpleName();

    /**
     * Window in milliseconds for which element snapshots and the web view's own main states are
     * kept and treated as recent.
     */
    private static final long KEEP_VIEW_POSITION_TIME_MS = 600;

    /**
     * Timestamped element snapshots, guarded by synchronizing on this list because
     * JavascriptInterface callbacks arrive on a background thread rather than the UI thread.
     */
    private final List<CoordinatesInfo<WebViewInnerState>> mElementsStates;
    /**
     * Cache returned by getStatesToProcess; it is cleared and refilled in place, so a caller
     * holding the list sees later rebuilds.
     */
    private final List<ViewState> mStatesToProcess;

    private final WeakReference<View> mWebView;
    /**
     * Pixel thresholds derived from display density on first use; they stay null until the
     * application is available.
     */
    private Integer mMinComponentDifferencePx;
    private Integer mMinComponentDifferenceForEventPx;

    /**
     * Scratch list reused by getMaxWebViewRect to collect recent main states.
     */
    private final ArrayList<ViewState> mActualWebViewStates;
    private final BoolWithTimestamp mIsSecureEditFocused;
    private final BoolWithTimestamp mIsZoomChanged;
    private final BoolWithTimestamp mIsScrollPositionChanged;
    private final BoolWithTimestamp mIsPageLoadedRecently;
    private final BoolWithTimestamp mIsPageLoading;
    /**
     * Set to false whenever snapshots or main states change, which forces getStatesToProcess to
     * rebuild on its next call.
     */
    private volatile boolean mAreStatesToProcessActual;

    /**
     * Last applied scale, stamped onto every new snapshot.
     */
    private volatile float mLastScale;

    /**
     * Rectangle used for the last rebuild; a different rectangle also forces a rebuild because
     * element positions are offsets into it.
     */
    private Rect mPreviousMaxWebViewRect;
    private static final boolean sIsVerbose = false;

    WebViewInfo(View scrollContainer, View decorView, View webView) {
        super(scrollContainer, decorView);

        mElementsStates = new ArrayList<>();
        mStatesToProcess = new ArrayList<>();
        mActualWebViewStates = new ArrayList<>();
        mIsSecureEditFocused = new BoolWithTimestamp(BoolWithTimestamp.UpdateTimestampType.OnFalse);
        mIsZoomChanged = new BoolWithTimestamp(BoolWithTimestamp.UpdateTimestampType.OnTrue);
        mIsScrollPositionChanged = new BoolWithTimestamp(BoolWithTimestamp.UpdateTimestampType.OnTrue);
        mIsPageLoadedRecently = new BoolWithTimestamp(BoolWithTimestamp.UpdateTimestampType.OnTrue);
        mIsPageLoading = new BoolWithTimestamp(BoolWithTimestamp.UpdateTimestampType.OnFalse);

        mWebView = new WeakReference<>(webView);
        DisplayMetrics metrics = JalvibexEnvironment.getInstance().getDeviceInfoProvider()
                .getDisplayMetrics(JalvibexEnvironment.getInstance().getApplication());
        // The initial scale is the display density, so snapshots reported before any scale
        // callback are scaled by density.
        mLastScale = metrics.density;

        addScrollChangeListener(webView);
    }

    public JavaScriptListener getJavaScriptListener() {
        return mJavaScriptListener;
    }

    public OnScaleChangeListener getScaleChangeListener() {
        return mScaleChangeListener;
    }

    public WebViewLifecycleListener getWebViewLifecycleListener() {
        return mWebViewLifecycleListener;
    }

    @Override
    public boolean wasFocusedAfterTimestamp(long timeMs) {
        synchronized (mIsSecureEditFocused) {
            return mIsSecureEditFocused.isActual(timeMs);
        }
    }

    @Override
    public List<ViewState> getStatesToProcess() {
        // Computed on every call because it depends on the clock: main states age out of the 600
        // ms window even when nothing new is added.
        Rect maxWebViewRect = getMaxWebViewRect();
        if (!mAreStatesToProcessActual ||
                !ObjectUtils.equals(mPreviousMaxWebViewRect, maxWebViewRect)) {
            // Marked current before the rebuild, so a snapshot that page script adds meanwhile
            // clears the flag again and the next call rebuilds.
            mAreStatesToProcessActual = true;
            mStatesToProcess.clear();
            // With no main states there is nothing to map onto, and getMainStateIndex reads index
            // 0, so it needs at least one state.
            if (getMainStates().size() > 0)
                fillStatesToProcess(maxWebViewRect);
            mPreviousMaxWebViewRect = maxWebViewRect;
        }

        return mStatesToProcess;
    }


    @Override
    void addMainState(ViewState state) {
        super.addMainState(state);
        // A new main state can change the largest recent rectangle, so the cached element states
        // are invalidated.
        mAreStatesToProcessActual = false;
    }

    @Override
    void removeMainState(int index) {
        super.removeMainState(index);
        mAreStatesToProcessActual = false;
    }

    @Override
    public void onGlobalScrollChanged() {
        // From API 23 the listener set in addScrollChangeListenerForNewApis reports scrolls, so
        // returning here avoids handling each scroll twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return;

        View webView = mWebView.get();
        if (webView != null) {
            handleWebViewStateChanged(webView.getScrollX(), webView.getScrollY(), mLastScale);
        }
    }

    @Override
    public boolean wasZoomChangedAfterTimestamp(long timeMs) {
        synchronized (mIsZoomChanged) {
            return mIsZoomChanged.isActual(timeMs);
        }
    }

    @Override
    public boolean wasScrollPositionChangedAfterTimestamp(long timeMs) {
        synchronized (mIsScrollPositionChanged) {
            return mIsScrollPositionChanged.isActual(timeMs);
        }
    }

    @Override
    public boolean isInvalidated(final View controlView) {
        // Invalid when the view is not a WebView or WebViewHelper finds that it no longer has the
        // library's client.
        return !(controlView instanceof WebView) || !WebViewHelper.hasJalvibexWebViewClient((WebView)controlView);
    }

    public boolean wasPageLoadedAfterTimestamp(long timeMs) {
        synchronized (mIsPageLoadedRecently) {
            return mIsPageLoadedRecently.isActual(timeMs);
        }
    }

    public boolean wasPageLoadingAfterTimestamp(long timeMs) {
        synchronized (mIsPageLoading) {
            return mIsPageLoading.isActual(timeMs);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onLayoutChange(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        WebView webView = (WebView)mWebView.get();
        if (webView == null)
            return;

        int oldWidth = oldRight - oldLeft;
        int oldHeight = oldBottom - oldTop;
        int width = right - left;
        int height = bottom - top;
        boolean heightOrWidthChanged = oldWidth != width || oldHeight != height;
        // A zero size before or after means the view was not laid out, so the first layout and a
        // collapse to zero size trigger nothing.
        boolean isLayouted = oldWidth != 0 && oldHeight != 0 && width != 0 && height != 0;

        if (isLayouted && heightOrWidthChanged) {
            // Asks page script to report its elements again; the function does nothing when
            // window.jalvibex is absent, and the null callback discards the result.
            webView.evaluateJavascript(
                    "(function() { " +
                            "if (window.jalvibex) { " +
                                "window.jalvibex.updateCurrentHiddenViews(); " +
                            "} " +
                    "})()",
                    null);
        }
    }

    private void addScrollChangeListener(View webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            addScrollChangeListenerForNewApis(webView);
        }
    }

    private int getMinComponentDifferencePx() {
        if (mMinComponentDifferencePx == null) {
            initializePxValues();
        }
        // Until the application exists the threshold is 0, and every absolute difference is at
        // least 0, so every scroll call then counts as changed.
        return mMinComponentDifferencePx == null ? 0 : mMinComponentDifferencePx;
    }

    private int getMinComponentDifferenceForEventPx() {
        if (mMinComponentDifferenceForEventPx == null) {
            initializePxValues();
        }
        return mMinComponentDifferenceForEventPx == null ? 0 : mMinComponentDifferenceForEventPx;
    }

    private void initializePxValues() {
        if (JalvibexEnvironment.getInstance().getApplication() == null) {
            return;
        }

        DisplayMetrics displayMetrics =
                JalvibexEnvironment.getInstance().getDeviceInfoProvider()
                        .getDisplayMetrics(JalvibexEnvironment.getInstance().getApplication());
        // Example: a density of 2.625 gives round(5.25) = 5 px to record a scroll and
        // round(39.375) = 39 px to flag it as a scroll event.
        mMinComponentDifferencePx = Math.round(2 * displayMetrics.density);
        mMinComponentDifferenceForEventPx = Math.round(15 * displayMetrics.density);
    }

    private void fillStatesToProcess(Rect maxWebViewRect) {
        // A null rectangle, from a missing view or no recent main state, leaves mStatesToProcess
        // empty.
        if (maxWebViewRect == null)
            return;

        synchronized (mElementsStates) {
            for (int elementArrayIndex = 0; elementArrayIndex < mElementsStates.size(); elementArrayIndex++) {
                CoordinatesInfo<WebViewInnerState> elementsCoords = mElementsStates.get(elementArrayIndex);

                // Snapshots without elements produce no states.
                if (elementsCoords.Coordinates.ElementInfos.length == 0)
                    continue;

                // The orientation of each produced state comes from the main state in effect when
                // the snapshot was taken.
                int mainStateIndex = getMainStateIndex(elementsCoords);
                ViewState mainViewState = getMainStates().get(mainStateIndex);

                // Element coordinates are page coordinates; scaling them and subtracting the
                // snapshot scroll places them relative to the web view rectangle. Example: element
                // left 10, scale 2.5, ScrollX 30, rectangle left 100 give floor(25) + 70 = 95,
                // which is then raised to 100.
                int widthAddition = (maxWebViewRect.left - elementsCoords.Coordinates.ScrollX);
                int heightAddition = maxWebViewRect.top - elementsCoords.Coordinates.ScrollY;

                // Marks states from the newest snapshot, which reflects the current scroll and
                // scale.
                boolean isLastGroup = (elementArrayIndex == mElementsStates.size() - 1);

                float scale = elementsCoords.Coordinates.Scale;

                for (int elementIndex = 0; elementIndex < elementsCoords.Coordinates.ElementInfos.length; elementIndex++) {
                    Rect elementRect = elementsCoords.Coordinates.ElementInfos[elementIndex].rect;
                    Rect processedElementRect = new Rect();

                    // Left and top round down and right and bottom round up so the scaled element
                    // never shrinks, then each edge is clipped to the web view rectangle; an
                    // element entirely outside ends with left past right or top past bottom and is
                    // still added.
                    processedElementRect.left = (int)Math.round(Math.floor(elementRect.left * scale)) + widthAddition;
                    processedElementRect.left = Math.max(maxWebViewRect.left, processedElementRect.left);
                    processedElementRect.top = (int)Math.round(Math.floor(elementRect.top * scale)) + heightAddition;
                    processedElementRect.top = Math.max(maxWebViewRect.top, processedElementRect.top);
                    processedElementRect.right = (int)Math.round(Math.ceil(elementRect.right * scale)) + widthAddition;
                    processedElementRect.right = Math.min(maxWebViewRect.right, processedElementRect.right);
                    processedElementRect.bottom = (int)Math.round(Math.ceil(elementRect.bottom * scale)) + heightAddition;
                    processedElementRect.bottom = Math.min(maxWebViewRect.bottom, processedElementRect.bottom);

                    ViewState state = new ViewState(elementsCoords.Timestamp,
                            processedElementRect, mainViewState.ScreenOrientation);
                    state.IsFromLastGroup = isLastGroup;
                    mStatesToProcess.add(state);
                }
            }
        }
    }

    /**
     * Picks the main state whose interval contains the snapshot time, with main states taken in
     * ascending timestamp order. Example: states at 100, 200 and 300 with a snapshot at 250 give
     * 1, a snapshot at 50 gives 0, and one at 300 or later gives 2.
     */
    private int getMainStateIndex(CoordinatesInfo<WebViewInnerState> elementsCoords) {
        if (elementsCoords.Timestamp < getMainStates().get(0).Timestamp)
            return 0;
        else if (elementsCoords.Timestamp >= getMainStates().get(getMainStates().size() - 1).Timestamp)
            return getMainStates().size() - 1;
        else {
            for (int i = 0; i < getMainStates().size() - 1; i++) {
                if (elementsCoords.Timestamp >= getMainStates().get(i).Timestamp &&
                        elementsCoords.Timestamp < getMainStates().get(i + 1).Timestamp)
                    return i;
            }
        }

        // Reached only when timestamps are out of order and no interval matched.
        return 0;
    }

    /**
     * Collects main states from the last 600 ms for the current orientation through
     * ViewState.getActualViewStates and returns their largest rectangle from getMaxRect, or null
     * when the view is gone or none qualify.
     */
    private Rect getMaxWebViewRect() {
        View webView = mWebView.get();
        if (webView == null || webView.getContext() == null) {
            return null;
        }

        // Get current web view rect
        long currTimestamp = System.currentTimeMillis();
        int currOrientation = JalvibexEnvironment.getInstance().getDeviceInfoProvider()
                .getScreenOrientation(webView.getContext());
        mActualWebViewStates.clear();

        ViewState.getActualViewStates(getMainStates(), null, null,
                currTimestamp - KEEP_VIEW_POSITION_TIME_MS, currTimestamp,
                currOrientation, mActualWebViewStates);
        if (mActualWebViewStates.size() == 0)
            return null;

        return ViewState.getMaxRect(mActualWebViewStates);
    }

    /**
     * Appends a snapshot that reuses the last element list with the new scroll and scale, so
     * element rectangles follow scrolling without a new report from page script.
     */
    private void handleWebViewStateChanged(int scrollX, int scrollY, final float scale) {
        boolean hasScaleChanged;
        boolean isScrollChangedForEvent;

        synchronized (mElementsStates) {
            if (mElementsStates.size() == 0)
                return; // Don't update if JavaScript didn't initialize yet

            // There are two thresholds: at least 2 dp of scroll or a 0.01 change in scale records
            // a snapshot, and at least 15 dp of scroll also raises the scroll event flag. Example
            // at density 3: a 10 px scroll passes 6 px but not 45 px, so it records a snapshot but
            // raises no event.
            int diffToProcessPx = getMinComponentDifferencePx();
            WebViewInnerState prevElementsCoords = mElementsStates.get(mElementsStates.size() - 1).Coordinates;

            hasScaleChanged = Math.abs(mLastScale - scale) >= 0.01;
            boolean hasScrollChanged = Math.abs(prevElementsCoords.ScrollX - scrollX) >= diffToProcessPx
                    || Math.abs(prevElementsCoords.ScrollY - scrollY) >= diffToProcessPx;

            if (!hasScrollChanged && !hasScaleChanged)
                return;

            int diffToCreateEventPx = getMinComponentDifferenceForEventPx();
            isScrollChangedForEvent = Math.abs(prevElementsCoords.ScrollX - scrollX) >= diffToCreateEventPx
                    || Math.abs(prevElementsCoords.ScrollY - scrollY) >= diffToCreateEventPx;

            // Pruned with the same 600 ms window before the new snapshot is added.
            HasTimestamp.Util.removeOldValues(mElementsStates, KEEP_VIEW_POSITION_TIME_MS);

            WebViewInnerState ci = new WebViewInnerState(prevElementsCoords.ElementInfos);
            ci.ScrollX = scrollX;
            ci.ScrollY = scrollY;
            ci.Scale = scale;

            mElementsStates.add(new CoordinatesInfo<>(ci, System.currentTimeMillis()));
        }

        // The flags are set after the snapshot lock is released; each flag uses its own monitor,
        // matching the readers above.
        mLastScale = scale;
        mAreStatesToProcessActual = false;
        synchronized (mIsZoomChanged) {
            mIsZoomChanged.setMomentaryValue(hasScaleChanged);
        }
        synchronized(mIsScrollPositionChanged) {
            mIsScrollPositionChanged.setMomentaryValue(isScrollChangedForEvent);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void addScrollChangeListenerForNewApis(View webView) {
        webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // This listener carries no scale, so the last known scale is reused.
                handleWebViewStateChanged(scrollX, scrollY, WebViewInfo.this.mLastScale);
            }
        });
    }

    private final JavaScriptListener mJavaScriptListener = new JavaScriptListener() {
        @JavascriptInterface
        @Override
        public void onFocusChanged(final String status) {
            super.onFocusChanged(status);
            synchronized (mIsSecureEditFocused) {
                // Only the exact status "focus" counts as focused; any other string, including
                // null, clears it.
                mIsSecureEditFocused.setContinuousValue("focus".equals(status));
            }
        }

        @JavascriptInterface
        @Override
        public void onViewsUpdated(final String elementsJson) {
            super.onViewsUpdated(elementsJson);

            synchronized (mElementsStates) {
                HasTimestamp.Util.removeOldValues(mElementsStates, KEEP_VIEW_POSITION_TIME_MS);
                // Scroll and scale are taken at the moment the report arrives, not from the JSON.
                ElementInfo[] elementInfos = JalvibexEnvironment.getInstance().fromJson(elementsJson, ElementInfo[].class);
                WebViewInnerState ei = new WebViewInnerState(elementInfos);
                View webView = WebViewInfo.this.mWebView.get();
                if (webView != null) {
                    ei.ScrollX = webView.getScrollX();
                    ei.ScrollY = webView.getScrollY();
                }
                ei.Scale = WebViewInfo.this.mLastScale;
                mElementsStates.add(new CoordinatesInfo<>(ei, System.currentTimeMillis()));
            }
            // Cleared after the lock so the next getStatesToProcess rebuilds with the new
            // snapshot.
            mAreStatesToProcessActual = false;
        }
    };

    private final OnScaleChangeListener mScaleChangeListener = new OnScaleChangeListener() {
        @Override
        public void onScaleChanged(float oldScale, final float newScale) {
            View webView = (View)mWebView.get();
            if (webView == null) {
                return;
            }

            // Scroll is read from the view because this callback carries only scale.
            handleWebViewStateChanged(webView.getScrollX(), webView.getScrollY(), newScale);
        }
    };

    private final WebViewLifecycleListener mWebViewLifecycleListener = new WebViewLifecycleListener() {
        @Override
        public void onPageLoadingStarted() {
            synchronized(mIsPageLoading) {
                // Loading stays true until onError or onPageLoaded sets it false.
                mIsPageLoading.setContinuousValue(true);
            }
        }

        @Override
        public void onError() {
            synchronized(mIsPageLoading) {
                mIsPageLoading.setContinuousValue(false);
            }
        }

        @Override
        public void onPageLoaded() {
            synchronized (mIsPageLoadedRecently) {
                // A finished load raises the momentary recently-loaded flag and ends the
                // continuous loading flag.
                mIsPageLoadedRecently.setMomentaryValue(true);
            }

            synchronized(mIsPageLoading) {
                mIsPageLoading.setContinuousValue(false);
            }
        }
    };
}
