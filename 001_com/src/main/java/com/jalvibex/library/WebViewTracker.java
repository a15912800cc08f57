package com.jalvibex.library;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Size;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import com.jalvibex.library.util.DeviceInfoProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks element rectangles reported by the page inside a web view and shifts them by how far the
 * view has scrolled since each report. The bridge callbacks can arrive off the UI thread, so
 * shared state is guarded by locks or volatile fields.
 */
public class WebViewTracker extends ViewStateTracker {
    private static final String TAG = "w3";

    private final TimedFlag focusGate;
    private final TimedFlag scrollStateGate;
    private boolean suspended;

    private final ArrayList frames;
    private final List clippedRects;
    private final DataEntryBridge dataEntryListener;
    private final PointListener scrollListener;
    private final ReportCallbacks scrollStateListener;
    private final WeakReference webViewRef;
    private final List samples;
    private final TimedFlag samplingGate;
    private final TimedFlag resizeGate;
    private final TimedFlag commitGate;
    private Integer density2x;
    private Integer density15x;
    private volatile boolean rectsValid;
    private volatile float density;
    private Rect lastRect;
    private WebMessagePort[] channelPorts;

    WebViewTracker(View clippingRoot, View cutoutSource, View cutoutTarget) {
        super(clippingRoot, cutoutSource, false);

        samplingGate = new TimedFlag(TimedFlag.TriggerMode.OnFalse);
        commitGate = new TimedFlag(TimedFlag.TriggerMode.OnTrue);
        resizeGate = new TimedFlag(TimedFlag.TriggerMode.OnTrue);
        focusGate = new TimedFlag(TimedFlag.TriggerMode.OnTrue);
        scrollStateGate = new TimedFlag(TimedFlag.TriggerMode.OnFalse);
        frames = new ArrayList();
        samples = new ArrayList();
        clippedRects = new ArrayList();
        channelPorts = null;

        // A @JavascriptInterface method runs on a WebView background thread, not the UI thread.
        // That is why onBridgeMessage locks samples and the gates.
        dataEntryListener = new DataEntryBridge() {
            @Override
            @JavascriptInterface
            public void onDataEntry(final String jsonData) {
                super.onDataEntry(jsonData);
                Logger.logInfoAndReport(TAG, "JavascriptInterface onDataEntry received BGSMSG data", true);
                onBridgeMessage(jsonData);
            }
        };

        scrollListener = new PointListener() {
            @Override
            public void onPoint(final float x, final float y) {
                final View origin = (View) webViewRef.get();
                if (origin == null) return;

                // The second coordinate is passed as the page scale; the first is not used.
                recordScroll(origin.getScrollX(), origin.getScrollY(), y);
            }
        };

        scrollStateListener = new ReportCallbacks() {
            @Override
            public void onStart() {
                synchronized (scrollStateGate) {
                    scrollStateGate.setActive(true);
                }
            }

            @Override
            public void onStop() {
                synchronized (scrollStateGate) {
                    scrollStateGate.setActive(false);
                }
            }

            // An error marks focus as due and also ends the scroll-state window that onStart
            // opened.
            @Override
            public void onError() {
                synchronized (focusGate) {
                    focusGate.updateState(true);
                }

                synchronized (scrollStateGate) {
                    scrollStateGate.setActive(false);
                }
            }
        };

        webViewRef = new WeakReference(cutoutTarget);
        density = DeviceInfoProvider.getInstance().getDensity();
        setupScrollListener(cutoutTarget);
    }

    private void setupScrollListener(final View target) {
        // setOnScrollChangeListener needs API 23. Older devices get scroll positions only through
        // clearState.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) registerScrollListener(target);
    }

    private int getDensity2x() {
        if (density2x == null) computeDensityCache();

        return density2x == null ? 0 : density2x;
    }

    private int getDensity15x() {
        if (density15x == null) computeDensityCache();

        return density15x == null ? 0 : density15x;
    }

    /**
     * If no application is available, both caches stay null, so the getters return 0 and try again
     * on the next call. For example, density 2.625 gives round(5.25) = 5 and round(39.375) = 39.
     */
    private void computeDensityCache() {
        if (AppContextProvider.getApplication() != null) {
            DeviceInfoProvider instance = DeviceInfoProvider.getInstance();
            float density = instance.getDensity();

            density2x = Math.round(density * 2);
            density15x = Math.round(density * 15);
        }
    }

    /**
     * Scales each sample's element bounds by the page scale stored with it and offsets them by the
     * area origin minus the scroll position recorded then. Each result is clamped to the area.
     * Left and top use floor and right and bottom use ceil, so rounding only grows the box: 10.3 *
     * 2 becomes 20 on the left and 50.2 * 2 becomes 101 on the right.
     */
    private void buildClippedFrames(Rect scrollPos) {
        if (scrollPos == null) return;

        synchronized (samples) {
            for (int i = 0; i < samples.size(); i++) {
                final CoordinatesInfo item = (CoordinatesInfo) samples.get(i);
                final BufferHolder holder = (BufferHolder) item.coordinates;

                if (holder.items.length == 0) continue;

                int index = findFrameIndex(item);

                // Requires getRects() to be non-empty; getRectsForSize checks this before calling.
                RectEntry frame = (RectEntry) getRects().get(index);
                int dx = scrollPos.left - holder.position;
                int dy = scrollPos.top - holder.limit;

                // Only entries from the newest sample are marked keep.
                boolean next = (i == samples.size() - 1);
                float density = holder.progress;

                for (int j = 0; j < holder.items.length; j++) {
                    Rect tmp = holder.items[j].bounds;
                    Rect withOffset = new Rect();

                    withOffset.left = (int)Math.round(Math.floor(tmp.left * density)) + dx;
                    withOffset.left = Math.max(scrollPos.left, withOffset.left);
                    withOffset.top = (int)Math.round(Math.floor(tmp.top * density)) + dy;
                    withOffset.top = Math.max(scrollPos.top, withOffset.top);

                    withOffset.right = (int)Math.round(Math.ceil(tmp.right * density)) + dx;
                    withOffset.right = Math.min(scrollPos.right, withOffset.right);
                    withOffset.bottom = (int)Math.round(Math.ceil(tmp.bottom * density)) + dy;
                    withOffset.bottom = Math.min(scrollPos.bottom, withOffset.bottom);

                    RectEntry entry = new RectEntry(item.timestamp, withOffset, frame.group);
                    entry.keep = next;

                    clippedRects.add(entry);
                }
            }
        }
    }

    /**
     * Returns the last rect whose timestamp is at or before the sample's, which assumes timestamps
     * ascend. Earlier than all rects gives 0, and at or after the last gives the last index. The
     * list must not be empty.
     */
    private int findFrameIndex(CoordinatesInfo frame) {
        if (frame.timestamp < ((RectEntry) getRects().get(0)).timestamp) {
            return 0;
        }

        if (frame.timestamp >= ((RectEntry) getRects().get(getRects().size() - 1)).timestamp) {
            return getRects().size() - 1;
        }

        for (int i = 0; i < getRects().size() - 1; i++) {
            if (frame.timestamp >= ((RectEntry) getRects().get(i)).timestamp
                    && frame.timestamp < ((RectEntry) getRects().get(i + 1)).timestamp) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Returns the union of rects within the last 600 ms. It returns null when the view is gone or
     * no rect falls in that window.
     */
    private Rect computeVisibleRect(int rotation, Size full, long now) {
        final View origin = (View) webViewRef.get();
        if (origin == null || origin.getContext() == null) return null;

        long threshold = now - 600;

        frames.clear();
        RectEntry.collectRects(getRects(), null, null, threshold, now, rotation, frames, full);

        if (frames.size() == 0) return null;

        return RectEntry.unionRect(frames);
    }

    /**
     * Ignores moves smaller than the 2x-density threshold on both axes unless the scale changed by
     * at least 0.01. A move of at least the 15x threshold on either axis counts as large. At
     * density 3 these are 6 and 45 px. With a threshold of 0 nothing is ignored.
     */
    private void recordScroll(int scrollX, int scrollY, float densityUnscaled) {
        boolean changed = false;
        boolean large = false;

        synchronized (samples) {
            // Without a prior bridge sample there are no element bounds to carry over, so the
            // scroll is dropped.
            if (samples.size() == 0) return;

            int threshold = getDensity2x();
            CoordinatesInfo latest = (CoordinatesInfo) samples.get(samples.size() - 1);
            final BufferHolder last = (BufferHolder) latest.coordinates;
            changed = Math.abs(density - densityUnscaled) >= 0.01;

            if (Math.abs(last.position - scrollX) < threshold &&
                    Math.abs(last.limit - scrollY) < threshold &&
                    !changed) {
                return;
            }

            threshold = getDensity15x();
            if (Math.abs(last.position - scrollX) >= threshold ||
                    Math.abs(last.limit - scrollY) >= threshold) {
                large = true;
            }

            Timestamped.TimestampTrimmer.trimList(samples, 600L);

            // The new snapshot reuses the previous element bounds with only the scroll and scale
            // replaced.
            BufferHolder snapshot = new BufferHolder(last.items);
            snapshot.position = scrollX;
            snapshot.limit = scrollY;
            snapshot.progress = densityUnscaled;

            samples.add(new CoordinatesInfo(snapshot, System.currentTimeMillis()));
        }

        density = densityUnscaled;
        // Clearing rectsValid forces getRectsForSize to rebuild on its next call.
        rectsValid = false;

        synchronized (commitGate) {
            commitGate.updateState(changed);
        }

        synchronized (resizeGate) {
            resizeGate.updateState(large);
        }
    }

    private void registerScrollListener(final View target) {
        target.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Passing the current density means scroll events alone never count as a scale
                // change.
                recordScroll(scrollX, scrollY, density);
            }
        });
    }

    void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public DataEntryBridge getDataEntryListener() {
        return dataEntryListener;
    }

    public PointListener getScrollListener() {
        return scrollListener;
    }

    public ReportCallbacks getScrollStateListener() {
        return scrollStateListener;
    }

    @Override
    public boolean isExpired(long now) {
        synchronized (samplingGate) {
            return samplingGate.isHeldSince(now);
        }
    }

    @Override
    public List getRectsForSize(int rotation, Size full, long now) {
        // While suspended, the base rects are returned without any scroll adjustment.
        if (suspended) return getRects();

        Rect area = computeVisibleRect(rotation, full, now);

        // rectsValid true means clippedRects matches lastRect. The list is rebuilt when any input changed or
        // the visible area moved.
        if (!rectsValid || !ObjectUtils.objectsEqual(lastRect, area)) {
            // Marked valid before the rebuild, so a bridge message that arrives meanwhile clears
            // it again and the next call rebuilds.
            rectsValid = true;
            clippedRects.clear();

            if (getRects().size() > 0) {
                buildClippedFrames(area);
            }

            lastRect = area;
        }

        return clippedRects;
    }

    @Override
    void addRect(RectEntry area) {
        super.addRect(area);
        rectsValid = false;
    }

    @Override
    void removeRect(int index) {
        super.removeRect(index);
        rectsValid = false;
    }

    @Override
    public void clearState() {
        // On API 23+ the scroll listener already records positions, so polling here would only
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;

        final View origin = (View) webViewRef.get();
        if (origin != null) recordScroll(origin.getScrollX(), origin.getScrollY(), density);
    }

    @Override
    public boolean isTimedOut(long now) {
        synchronized (commitGate) {
            return commitGate.isHeldSince(now);
        }
    }

    @Override
    public boolean isStaleAt(long now) {
        synchronized (resizeGate) {
            return resizeGate.isHeldSince(now);
        }
    }

    @Override
    public boolean isCoveredBy(View element) {
        // A web view covers others unless WebViewHooks proxies it; any other view always does.
        if (element instanceof WebView) {
            WebView web = (WebView)element;
            return !WebViewHooks.isProxied(web);
        }

        return true;
    }

    public boolean isFocusDue(long now) {
        synchronized (focusGate) {
            return focusGate.isHeldSince(now);
        }
    }

    public boolean isScrollStateDue(long now) {
        synchronized (scrollStateGate) {
            return scrollStateGate.isHeldSince(now);
        }
    }

    @Override
    public void onWindowBoundsChanged(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        // The target must be a WebView, or this cast throws.
        final WebView ref = (WebView)webViewRef.get();
        if (ref == null) return;

        int heightDiff = height2 - y2;
        int widthDiff = width1 - x1;
        int heightDiff2 = height1 - y1;
        int widthDiff2 = width2 - x2;
        // The sync script runs only when all four extents are non-zero and at least one changed.
        // For example, (0,0,100,200) to (0,0,100,300) triggers it.
        boolean margins = widthDiff2 != widthDiff || heightDiff != heightDiff2;

        if (widthDiff2 != 0 && heightDiff != 0 && widthDiff != 0 && heightDiff2 != 0 && margins) {
            ref.evaluateJavascript("(function(){if(window.__jalvibex_instance){window.__jalvibex_instance.sync();}})()", null);
        }
    }

    /**
     * Opens the channel at most once. If creation throws, channelPorts stays null and a later call
     * retries. Port 0 stays here and port 1 is sent to the page with the init message.
     */
    public void createMessageChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (channelPorts != null) return;

        final View target = (View) webViewRef.get();
        if (target == null) return;

        WebView ref = (WebView)target;

        try {
            channelPorts = ref.createWebMessageChannel();
        } catch (Throwable err) {
            Logger.logError(TAG, "Failed to create a message channel with WebView", err);
        }

        // Both port indexes are used below.
        if (channelPorts != null && channelPorts.length > 1) {
            try {
                channelPorts[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override
                    public void onMessage(final WebMessagePort port, final WebMessage message) {
                        super.onMessage(port, message);
                        String blob = message.getData();

                        // The substring(10) below strips exactly the ten characters of this
                        // prefix.
                        if (!StringUtils.isNullOrEmpty(blob) && blob.startsWith("@@BGSMSG@@")) {
                            // only acknowledge the messages we're interested in
                            Logger.logInfoAndReport(TAG, "WebMessageChannel onMessage received BGSMSG data", true);

                            // eliminate prefix and initiate data handling
                            blob = blob.substring(10);
                            onBridgeMessage(blob);
                        }
                    }
                });

                ref.postWebMessage(
                    new WebMessage("@@BGSMSG@@-COMMINIT", new WebMessagePort[]{ channelPorts[1] }), Uri.EMPTY
                );
            } catch (Throwable err) {
                Logger.logError(TAG, "Failed to initialize a message channel with WebView", err);
            }
        }
    }

    /**
     * Each port is closed separately so a failure on one still closes the other. The reset to null
     * lets createMessageChannel open a new channel.
     */
    public void closeMessageChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (channelPorts != null) {
            try {
                channelPorts[0].close();
            } catch (Exception err) {/* not a lot we can do here */}

            try {
                channelPorts[1].close();
            } catch (Exception err) {/* not a lot we can do here */}

            channelPorts = null;
        }
    }

    /**
     * A null focusedElement leaves sampling unchanged, and only the value "focus" activates it. A
     * views payload adds a snapshot tagged with the current scroll and scale.
     */
    public void onBridgeMessage(String blob) {
        WebViewDataEntry entry = WebViewDataEntry.fromJsonString(blob);
        if (entry == null) return;

        if (entry.focusedElement != null) {
            synchronized (samplingGate) {
                samplingGate.setActive("focus".equals(entry.focusedElement));
            }
        }

        if (entry.views != null) {
            synchronized (samples) {
                Timestamped.TimestampTrimmer.trimList(samples, 600L);

                BufferHolder snapshot = new BufferHolder(entry.views);
                final View origin = (View) webViewRef.get();
                if (origin != null) {
                    snapshot.position = origin.getScrollX();
                    snapshot.limit = origin.getScrollY();
                }
                snapshot.progress = density;

                samples.add(new CoordinatesInfo(snapshot, System.currentTimeMillis()));
            }

            rectsValid = false;
        }

        if (entry.networkEvent != null) {
            NetworkMonitor.getInstance().postJsInterceptedEvent(entry.sequence, entry.networkEvent);
        }
    }
}
