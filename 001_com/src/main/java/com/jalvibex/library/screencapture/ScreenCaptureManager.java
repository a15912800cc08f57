/*
 * Keeps one ScreenCapture per display, keyed by display id, and passes each operation (start,
 * stop, screenshots, report flushing, fragment settings) to all of them. The constructor builds
 * sources for the displays DisplayUtils.getDisplays returns and keeps the default display's as the
 * primary source. It then registers a DisplayListener on the video handler, so displays added or
 * removed later gain or lose a source. Sources call back through sourceListener, which forwards
 * default-display show events and shifts activeCount on hide events. Display events change the map
 * under lock; the public methods iterate it without lock.
 */
package com.jalvibex.library.screencapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.view.Display;

import com.jalvibex.library.AppContextProvider;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.DisplayCallback;
import com.jalvibex.library.DisplayUtils;
import com.jalvibex.library.FrameListener;
import com.jalvibex.library.ThreadHelper;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ScreenCaptureManager
{
    private static final String logTag = "l";
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ScreenCaptureManager instance;

    public static ScreenCaptureManager getInstance() {
        if (instance == null) {
            synchronized (ScreenCaptureManager.class) {
                if (instance == null) {
                    instance = new ScreenCaptureManager();
                }
            }
        }
        return instance;
    }

    private final Object lock = new Object();
    /**
     * Video-thread handler; every ScreenCapture gets it, and the display listener's callbacks run
     * on it.
     */
    private final Handler handler;
    private final HashMap captureSourcesByDisplay;
    /**
     * Set only during construction, for the default display; stays null if no context was
     * available or no default display was listed.
     */
    private ScreenCapture primarySource;
    private DisplayCallback listener;
    /**
     * Number of capturing sources; rebuilt from isCapturing on each display add or remove, and
     * nudged by one on each hide event in between.
     */
    private int activeCount = 0;

    private ScreenCaptureManager() {
        this.handler = ThreadHelper.getVideoHandler();
        this.captureSourcesByDisplay = new HashMap();

        // Runs before the listener is registered below, so the initial sources exist before any
        // display event arrives; both listener fields are already set because field initializers
        // run before the constructor body.
        initializeCaptureSources2();

        Context context = AppContextProvider.getContext();
        if (context != null) {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                displayManager.registerDisplayListener(displayListener, handler);
            }
        }
    }

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            synchronized (lock) {
                // A display already in the map keeps its existing source.
                if (!captureSourcesByDisplay.containsKey(displayId)) {
                    Context context = AppContextProvider.getContext();
                    if (context != null) {
                        Display display = DisplayUtils.getDisplayById(context, displayId);
                        // Displays carrying the name in this literal get no source.
                        if (display != null && !"bgsscrncptr".equals(display.getName())) {
                            ScreenCapture source = ScreenCapture.create(sourceListener, display, handler);
                            captureSourcesByDisplay.put(displayId, source);
                        }
                    } else {
                        JalvibexLog.logInfoAndReport(logTag, "Failed to obtain context in onDisplayAdded()", true);
                    }
                }

                // Recomputed even when nothing was added, so the count reflects every source's
                // isCapturing.
                updateActiveCount();
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            synchronized (lock) {
                if (captureSourcesByDisplay.containsKey(displayId)) {
                    ScreenCapture source = (ScreenCapture) captureSourcesByDisplay.get(displayId);
                    if (source != null) {
                        // Stopped with the release flag set before the entry is removed, while the
                        // manager still holds the source.
                        source.stop(System.currentTimeMillis(), true);
                    }

                    captureSourcesByDisplay.remove(displayId);
                }

                updateActiveCount();
            }
        }

        @Override
        public void onDisplayChanged(int displayId) {

        }
    };

    private final DisplayCallback sourceListener = new DisplayCallback() {
        @Override
        public void onDisplayShown(Display display, boolean captureVideoUsingMediaProjection) {
            // With no listener set, show events are dropped; only the default display's are
            // forwarded.
            if (listener == null) return;

            if (DisplayUtils.isDefaultDisplay(display)) {
                listener.onDisplayShown(display, captureVideoUsingMediaProjection);
            }
        }

        @Override
        public void onDisplayHidden(Display display, boolean isScreenCaptureActive) {
            // Adds one when the flag is true and subtracts one otherwise, outside lock; the next
            // display add or remove overwrites this by recounting.
            activeCount += isScreenCaptureActive ? 1 : -1;
        }
    };

    /**
     * Builds the initial map; without a context it logs and reports, leaving the map empty and
     * primarySource null.
     */
    private void initializeCaptureSources2() {
        Context context = AppContextProvider.getContext();
        if (context == null) {
            JalvibexLog.logInfoAndReport(logTag, "Failed to obtain context in initializeCaptureSources()", true);
            return;
        }

        for (Display display : DisplayUtils.getDisplays(context, true)) {
            ScreenCapture source = ScreenCapture.create(sourceListener, display, handler);
            captureSourcesByDisplay.put(display.getDisplayId(), source);

            if (DisplayUtils.isDefaultDisplay(display)) {
                primarySource = source;
            }
        }
    }

    /**
     * Resets the count and adds one per source whose isCapturing is true; both shown callers hold
     * lock.
     */
    private void updateActiveCount() {
        activeCount = 0;

        for (Object entry : captureSourcesByDisplay.values()) {
            ScreenCapture source = (ScreenCapture) entry;
            activeCount += source.isCapturing() ? 1 : 0;
        }
    }

    public FrameListener getPrimarySource() {
        return primarySource;
    }

    public void removeFragments(boolean removeExistingFragments) {
        for (Object entry : captureSourcesByDisplay.values()) {
            ScreenCapture source = (ScreenCapture) entry;
            source.setRemoveExistingFragments(removeExistingFragments);
        }
    }

    /**
     * Maps each display id to that source's screenshot, leaving out sources that return null; with
     * no screenshots the map is empty.
     */
    public HashMap getBitmaps() {
        HashMap screenshots = new HashMap();

        for (Object entry : captureSourcesByDisplay.values()) {
            ScreenCapture source = (ScreenCapture) entry;
            Bitmap screenshot = source.captureScreenshot();
            if (screenshot != null) {
                screenshots.put(source.getDisplayId(), screenshot);
            }
        }

        return screenshots;
    }

    /**
     * One timestamp is taken so every source started by this call gets the same start time.
     */
    public void applyVideoMode(InternalVideoMode mode) {
        long timestamp = System.currentTimeMillis();
        PersistentCompositeVideoInfo persistentVideoInfo = JalvibexCore.getInstance().getPersistentCompositeVideoInfo();

        for (Object entry : captureSourcesByDisplay.values()) {
            ScreenCapture source = (ScreenCapture) entry;
            source.prepareAsync(persistentVideoInfo, mode);
        }

        for (Object entry : captureSourcesByDisplay.values()) {
            ScreenCapture source = (ScreenCapture) entry;

            // Sources already capturing are skipped here, though each was still prepared in the
            // first loop.
            if (!source.isCapturing()) {
                // When a non-default display's source would start with V2, mode becomes V3, and
                // the reassigned value stays for the rest of this loop.
                if (!DisplayUtils.isDefaultDisplayId(source.getDisplayId()) && mode == InternalVideoMode.V2) {
                    mode = InternalVideoMode.V3;
                }
                source.start(timestamp, persistentVideoInfo, mode);
            }
        }
    }

    /**
     * Stops every source with one shared timestamp; releaseResources is passed through unchanged.
     */
    public void releaseSources(boolean releaseResources) {
        long currentTimestamp = System.currentTimeMillis();

        for (Object entry : captureSourcesByDisplay.values()) {
            ScreenCapture source = (ScreenCapture) entry;
            source.stop(currentTimestamp, releaseResources);
        }
    }

    public void flushReports(final IssueReportingRequest reportingRequest, boolean flushImmediate, final Runnable flushCallbackRunnable) {
        // The callback runs when this count, taken from the number of sources now, falls to zero.
        // With no sources it runs at once.
        AtomicInteger remaining = new AtomicInteger(captureSourcesByDisplay.size());
        if (remaining.get() == 0 && flushCallbackRunnable != null) {
            flushCallbackRunnable.run();
            return;
        }
        // Each call lowers the shared count, and only the call that reaches zero runs the
        // callback: with three sources, the third call runs it. A null callback is never run.
        final Runnable flushFinishedRunnable = () -> {
            if (remaining.decrementAndGet() == 0 && flushCallbackRunnable != null) {
                flushCallbackRunnable.run();
            }
        };

        for (Object entry : captureSourcesByDisplay.values()) {
            ScreenCapture source = (ScreenCapture) entry;
            source.addFlushCallback(reportingRequest, flushImmediate, flushFinishedRunnable);
        }
    }

    public void closeFragmentsWithoutVideo() {
        for (Object entry : captureSourcesByDisplay.values()) {
            ((ScreenCapture) entry).closeFragmentWithoutVideo();
        }
    }

    /**
     * Returns this so calls can be chained; sourceListener later reads the field without lock.
     */
    public ScreenCaptureManager setListener(DisplayCallback listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }

        return this;
    }

    /**
     * False with no sources even if activeCount is nonzero; otherwise true when the count is
     * positive.
     */
    public boolean isCaptureActive() {
        if (captureSourcesByDisplay.size() == 0) return false;
        return activeCount > 0;
    }

    /**
     * Returns true at the first source whose isSecureMode is true, false if none is or there are
     * no sources.
     */
    public boolean isAnyRecording() {
        for (Object entry : captureSourcesByDisplay.values()) {
            ScreenCapture source = (ScreenCapture) entry;
            if (source.isSecureMode()) {
                return true;
            }
        }

        return false;
    }
}
