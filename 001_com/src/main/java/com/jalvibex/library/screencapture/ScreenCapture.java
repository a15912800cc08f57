/*
 * Turns screen frames into video fragments through a VideoEncoder. Frames arrive from the capture
 * strategy through captureCallback, or as black simulated frames once a second until the first
 * real frame. handleFrame is the central path. Under the shared capture lock it opens a fragment
 * when none is open or the maximum duration has passed, then encodes a zero-filled blank frame,
 * the privacy-masked real frame, or nothing. In the last case FrameSkipController caches the frame
 * and encodes it later from the handler. Callers run prepareAsync, then start, then stop; start
 * and stop do their work on the handler through ThreadUtils.runAndAwait with a 500 ms limit.
 * Fragment paths and durations go into the shared PersistentCompositeVideoInfo, and pending
 * issue-report callbacks are flushed when a fragment opens or capture stops.
 */
package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.Display;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.ArrayUtils;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.CaptureMode;
import com.jalvibex.library.CloseDialogThrottle;
import com.jalvibex.library.DiskStatus;
import com.jalvibex.library.DisplayCallback;
import com.jalvibex.library.EmptyHooks;
import com.jalvibex.library.EncryptedFileInfo;
import com.jalvibex.library.EventRecorder;
import com.jalvibex.library.FocusAwareVideoModePolicy;
import com.jalvibex.library.ForegroundTimeoutGate;
import com.jalvibex.library.FrameBufferInfo;
import com.jalvibex.library.FrameListener;
import com.jalvibex.library.FrameStrategy;
import com.jalvibex.library.MaskMode;
import com.jalvibex.library.Orientation;
import com.jalvibex.library.PlaneLayout;
import com.jalvibex.library.RectEntry;
import com.jalvibex.library.RectUtils;
import com.jalvibex.library.SampleRule;
import com.jalvibex.library.ScreenCaptureStrategy;
import com.jalvibex.library.SecureViewManager;
import com.jalvibex.library.SendPolicy;
import com.jalvibex.library.StringUtils;
import com.jalvibex.library.ThreadUtils;
import com.jalvibex.library.TimeBasedSendPolicy;
import com.jalvibex.library.TimeWindowFilter;
import com.jalvibex.library.TimeWindowPolicy;
import com.jalvibex.library.VideoConfig;
import com.jalvibex.library.VideoEncoder;
import com.jalvibex.library.CaptureStorage;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage.DiskMemoryLevel;
import com.jalvibex.library.shared.util.TimeUtils;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.FastFileUtils;
import com.jalvibex.library.video.encoding.VideoUtilities;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

final class ScreenCapture implements FrameListener {

    static final String TAG = "j";

    /**
     * Lowercased device model names; on a matching device handleFrame opens the fragment for a
     * first frame but encodes nothing for that frame.
     */
    private static final ArrayList quirkyModels = new ArrayList<>(Collections.singletonList("moto g play"));

    /**
     * Lock obtained from CaptureLocks rather than created per instance. It guards the encoder,
     * fragment timing and frame state across handleFrame, the skipped-frame runnable,
     * produceSimulatedFrame, start/stop and StartFragmentRunnable.
     */
    final ReentrantLock lock;
    final Handler handler;
    final FrameSkipController frameSkipper;
    /**
     * Re-posted by startNewFragment on every fragment switch and removed by stopInternal, so at
     * most one forced switch is pending.
     */
    final Runnable startFragmentRunnable = new StartFragmentRunnable(this);
    VideoEncoder encoder;

    /**
     * Start time in ms of the open fragment; -1 means no fragment is open, and the next handled
     * frame then opens one.
     */
    private volatile long firstFrameTimestamp = -1;

    private FrameCaptureBase strategy;

    /**
     * Changed only through setCapturing. handleFrame, produceSimulatedFrame and the skipped-frame
     * runnable do nothing while it is false.
     */
    boolean isCapturing;
    private volatile PersistentCompositeVideoInfo videoInfo;

    /**
     * Filled once from the capacity of the first non-null pixel buffer, then passed to
     * encoder.configure as the frame byte size; a null buffer leaves it 0 so a later frame fills
     * it.
     */
    private int rowStride;
    /**
     * Layout of the most recent frame. startNewFragment uses it to configure the encoder and set
     * the pixel stride, encodeFrame uses it to size the blank buffer, and the skipped-frame
     * runnable uses it to encode the cached frame.
     */
    private PlaneLayout frameInfo;
    /**
     * -1 means no orientation seen yet, so the first reading never counts as a change.
     */
    private int lastOrientation = -1;
    private final Object secureLock = new Object();
    private boolean secureMode;

    /**
     * When true, removeStaleFragments drops stored fragments even if mode and orientation still
     * match; the flag is cleared after each use.
     */
    private volatile boolean removeExistingFragments;
    /**
     * Start time recorded when start found no strategy; setRemoveExistingFragments uses it as the
     * removal cutoff. start and stop reset it to 0, meaning none.
     */
    private volatile long potentialRestartTimestamp;

    private final DisplayCallback listener;
    /**
     * Zero-filled direct buffer encoded in place of real content. It is allocated on first use and
     * dropped in stopInternal, so its size is fixed for one capture session.
     */
    private ByteBuffer blankBuffer;
    /**
     * Native-order int view that carries merged mask rectangles to VideoUtilities.applyRectMask,
     * four ints per rectangle; rectArray is its staging copy.
     */
    private IntBuffer rectBuffer;
    private int[] rectArray;
    private final List<Rect> rectList = new ArrayList<>();
    /**
     * Set only when MediaMuxer is in use; otherwise the encoder holds the path and this stays
     * null.
     */
    private volatile String outputFilePath;

    private final Display display;
    private final VideoSegmentScheduler videoSegmentScheduler;

    private final Object flushLock = new Object();

    /**
     * Issue reports waiting for the current fragment to close, each with an optional runnable run
     * after the report gets its video info.
     */
    private final HashMap<IssueReportingRequest, Runnable> pendingFlushCallbacks = new HashMap<>();

    private final boolean isQuirkyDevice;

    private final ScreenCaptureEventListener captureCallback = new ScreenCaptureEventListener() {
        @Override
        public void onFrameAvailable(ByteBuffer byteBuffer, PlaneLayout frameInfo, DiskStatus diskStatus, long timestamp, boolean screenshotMode, int orientation, Size captureSize, Display display) {
            // A real frame has arrived, so produceSimulatedFrame stops re-posting itself and frees
            // its black bitmap on its next run.
            simulateFrames = false;
            handleFrame(byteBuffer, frameInfo, diskStatus, timestamp, screenshotMode, orientation, captureSize, display);
        }

        @Override
        public void onDisplayVideoStarted(Display display, boolean isMediaProjectionActive) {
            listener.onDisplayShown(display, isMediaProjectionActive);
        }

        @Override
        public void onDisplayPreparing(Display display, boolean captureVideo) {
            // Runs without taking the capture lock; captureVideo tells removeStaleFragments
            // whether the coming fragments hold video.
            removeStaleFragments(captureVideo);
        }
    };

    /**
     * True until the strategy delivers its first frame; startIfReady sets it again on each start.
     */
    private boolean simulateFrames = true;
    /**
     * Guarded by frameBufferLock. It points at the encoder's frame buffer after a real frame is
     * encoded and is null after a blank frame, so screenshots never show content that the video
     * hid.
     */
    private FrameBufferInfo lastFrameBuffer;
    private final Object frameBufferLock = new Object();
    private Bitmap placeholderBitmap;
    private ByteBuffer placeholderBuffer;
    /**
     * Time of the last orientation change seen while blanking; handleFrame blanks every frame
     * within 700 ms after it.
     */
    private long lastSecureTimeMs;

    private ScreenCapture(DisplayCallback callback, Display display, Handler handler) {
        this.listener = callback;
        this.display = display;
        this.handler = handler;
        this.frameSkipper = new FrameSkipController();
        this.videoSegmentScheduler = new VideoSegmentScheduler(this);
        this.lock = CaptureLocks.getCaptureLock();

        String model = Build.MODEL;
        // Matching is exact against the lowercased model using the default locale; a null model
        // counts as no match.
        isQuirkyDevice = model != null && quirkyModels.contains(model.toLowerCase());
    }

    static ScreenCapture create(DisplayCallback callback, Display display, Handler handler) {
        return new ScreenCapture(callback, display, handler);
    }

    /**
     * Decides whether a video frame is withheld. A frame is withheld when any send policy asks to
     * hide content (Privacy mode) or when it arrives sooner than one frame interval after the last
     * encoded frame (FramesFrequency mode). A withheld frame is cached, and a delayed
     * skippedFrameRunnable later encodes it or a blank frame, so the video has no gap. Privacy
     * periods are bracketed by SkipFrameEvent Start and End records.
     */
    final class FrameSkipController {
        /**
         * Wall-clock time of the latest scheduled skipped-frame run; scheduleSkippedFrame only
         * ever moves it later.
         */
        private long scheduledTime;
        /**
         * Timestamp of the cached frame; skippedFrameRunnable encodes at this time, or at the
         * start of the new fragment it opens.
         */
        private long lastTimestamp;
        /**
         * Timestamp of the last frame that passed the frame-rate check or was encoded from the
         * cache; the frequency interval is measured from it.
         */
        private long lastFrameTime;
        private volatile boolean scheduled;
        private volatile boolean privacyActive;
        private SkipMode mode;
        private int pendingOrientation;
        /**
         * True when the cached frame was masked as a whole screen; skippedFrameRunnable then
         * encodes a blank frame instead of skippedBuffer.
         */
        private boolean placeholder;
        private final Object bufferLock = new Object();
        private ByteBuffer skippedBuffer;
        /**
         * Kept as a field because onFrame tests it: while this policy is active the current frame
         * is not cached, and the earlier cached frame stays.
         */
        private final SendPolicy frameStrategy;
        private final List<SendPolicy> policies;
        /**
         * Policies whose last check asked to withhold. checkPolicies rechecks them until none
         * remain, and then the cached frame is flushed.
         */
        private final HashSet<SendPolicy> activePolicies;

        FrameSkipController() {
            pendingOrientation = 0;
            frameStrategy = new FrameStrategy();
            policies = new ArrayList<>();
            activePolicies = new HashSet<>();

            policies.add(new SampleRule());
            policies.add(new FocusAwareVideoModePolicy());
            policies.add(new ScreenCaptureStrategy());
            policies.add(new ForegroundTimeoutGate());
            policies.add(new CloseDialogThrottle());
            policies.add(frameStrategy);
            policies.add(new TimeBasedSendPolicy());
            policies.add(new TimeWindowFilter());
            policies.add(new TimeWindowPolicy());

            // Registers under this controller as key; only RESUMED and STOPPED events are acted
            // on, in onActivityEvent.
            ActivityTracker.getInstance().putValue(this, (ActivityTracker.ActivityListener) this::onActivityEvent);
        }

        /**
         * Evaluates every policy, with no early exit, so activePolicies matches the current frame.
         * A policy returning true means the frame is withheld. In SingleFrame mode
         * FocusAwareVideoModePolicy is skipped, and its membership in activePolicies is left as it
         * was.
         */
        private boolean shouldSendToPolicies(
                SecureViewManager secureViewManager,
                boolean secureMode,
                boolean removeExistingFragments,
                CaptureMode mode,
                long timestamp) {
            boolean hasNonFrequencyPolicies = false;
            for (var p : policies) {
                if (mode == CaptureMode.SingleFrame && p instanceof FocusAwareVideoModePolicy) {
                    continue;
                }

                if (p.shouldSend(secureViewManager, JalvibexCore.getInstance().getLifecycleInfo(), removeExistingFragments, secureMode, timestamp)) {
                    activePolicies.add(p);
                    hasNonFrequencyPolicies = true;
                } else {
                    activePolicies.remove(p);
                }
            }

            return hasNonFrequencyPolicies;
        }

        private void cacheSkippedFrame(
                PlaneLayout frameInfo,
                ByteBuffer pixelBuffer,
                long timestamp,
                int orientation,
                Size size) {
            lastTimestamp = timestamp;

            // The frame is masked in place before being cached, so a later encode of skippedBuffer
            // never shows secure regions.
            var skipType = applyPrivacyMask(pixelBuffer, frameInfo.getRowStride(), frameInfo.getPixelStride(), timestamp, orientation, CaptureMode.Video, size);
            if (skipType == MaskMode.WholeScreen) {
                placeholder = true;
                pendingOrientation = orientation;
            } else {
                storeSkippedFrame(pixelBuffer, orientation);
            }
        }

        /**
         * Runs under bufferLock because skippedFrameRunnable reads skippedBuffer under the same
         * lock from the handler.
         */
        private void storeSkippedFrame(ByteBuffer buffer, int frameOrientation) {
            synchronized (bufferLock) {
                placeholder = false;
                pendingOrientation = frameOrientation;
                // Reused while the frame size stays the same, and reallocated when a buffer of a
                // different size arrives.
                if (skippedBuffer == null || skippedBuffer.capacity() != buffer.capacity()) {
                    skippedBuffer = ByteBuffer.allocateDirect(buffer.capacity());
                }
                // Both buffers go back to position 0 so the whole frame is copied; equal
                // capacities guarantee that put has room.
                buffer.rewind();
                skippedBuffer.rewind();
                skippedBuffer.put(buffer);
            }
        }

        /**
         * Only pushes the run later, never earlier. With a run pending at 1000 ms, a request
         * landing at 1050 replaces it, while one landing at 990 is ignored and the pending run
         * stays.
         */
        private void scheduleSkippedFrame(long delayMs) {
            long time = System.currentTimeMillis() + delayMs;
            if (time > scheduledTime) {
                scheduledTime = time;
                handler.removeCallbacks(skippedFrameRunnable);
                handler.postDelayed(skippedFrameRunnable, delayMs);
                scheduled = true;
            }
        }

        /**
         * Posted 100 ms after each withheld frame and pushed back by every further one, so the
         * policies are rechecked once frames stop arriving and the privacy period can end on a
         * still screen.
         */
        private final Runnable checkStrategiesRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    checkPolicies(false);
                } catch (Exception | OutOfMemoryError e) {
                    JalvibexLog.logError(TAG, "Failed to check strategies.", e);
                }
            }
        };

        private final Runnable activityRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    checkPolicies(true);
                } catch (Exception | OutOfMemoryError e) {
                    JalvibexLog.logError(TAG, "Failed to handle activity lifecycle event.", e);
                }
            }
        };

        /**
         * Drops each active policy that no longer asks to withhold, checking with the current time
         * and with both flags false. In lifecycle-only mode a policy that is not enabled is kept
         * without a check. Once the set becomes empty, a skipped-frame run is scheduled 100 ms
         * ahead; it encodes the cached frame and records the End event.
         */
        private void checkPolicies(boolean basedOnActivityLifecycleOnly) {
            // Nothing is active, so there is no privacy period to close and nothing is scheduled.
            if (activePolicies.isEmpty()) {
                return;
            }

            var core = JalvibexCore.getInstance();
            var iterator = activePolicies.iterator();
            while (iterator.hasNext()) {
                SendPolicy p = iterator.next();
                if (!(basedOnActivityLifecycleOnly && !p.isEnabled())
                    && !p.shouldSend(core.getSecureViewManager(), core.getLifecycleInfo(), false, false, System.currentTimeMillis())) {
                    iterator.remove();
                }
            }

            if (activePolicies.isEmpty()) {
                scheduleSkippedFrame(100);
            }
        }

        private void onActivityEvent(ActivityTracker.ActivityEvent e, Activity activity, Bundle bundle) {
            switch (e) {
                case RESUMED:
                case STOPPED:
                    // Posted rather than run directly, so activePolicies is touched only on the
                    // handler thread, like the other runnables.
                    handler.post(activityRunnable);
                    break;
            }
        }

        /**
         * Encodes the cached frame on the handler. If no fragment is open, or the cached time has
         * passed the maximum duration, a new fragment opens first. On normal disk level it encodes
         * a blank frame for a placeholder or the cached copy otherwise. It then clears scheduled,
         * closes an active privacy period with an End event, cancels the policy recheck, and
         * clears mode so the next withheld frame starts a new run.
         */
        private final Runnable skippedFrameRunnable = new Runnable() {
            @Override
            public void run() {
                EmptyHooks.doNothing();
                lock.lock();
                try {
                    try {
                        // Returning here still passes through the finally below, so the lock is
                        // released.
                        if (!isCapturing) {
                            return;
                        }

                        var videoConfig = JalvibexCore.getInstance().getVideoConfig();
                        // With a 10 s maximum, a fragment started at 0 and a frame cached at 10
                        // 000 opens a new fragment; lastTimestamp then becomes the fragment's
                        // returned start time.
                        if (isFirstFrameUnset() || lastTimestamp - firstFrameTimestamp >= (videoConfig.getMaxFragmentDurationSec() * TimeUtils.MILLISECONDS_IN_SECOND)) {
                            lastTimestamp = startNewFragment(lastTimestamp);
                        }

                        if (JalvibexCore.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Normal) {
                            if (placeholder) {
                                // Right after startNewFragment this passes false, since the
                                // first-frame time was just set.
                                encodeFrame(lastTimestamp, true, isFirstFrameUnset());
                            } else {
                                synchronized (bufferLock) {
                                    encodePlaceholderFrame(lastTimestamp, skippedBuffer, frameInfo, pendingOrientation);
                                }
                                // Only a real cached frame resets the frequency interval; a blank
                                // one does not.
                                lastFrameTime = lastTimestamp;
                            }

                            JalvibexLog.logInfo(TAG, "mEncoderSkippedFrameRunnable executed with timestamp: " + lastTimestamp + "; isPlaceholder: " + placeholder);
                        }
                    } finally {
                        lock.unlock();
                    }

                    // Set after the lock is released; scheduled and privacyActive are volatile
                    // because other threads read them.
                    scheduled = false;

                    if (mode == SkipMode.Privacy && privacyActive) {
                        privacyActive = false;
                        JalvibexCore.getInstance().getEventRecorder().addSkippedFrame(new SkipFrameEvent(lastTimestamp, SkipFrameEvent.Type.End));
                        handler.removeCallbacks(checkStrategiesRunnable);
                    }

                    mode = null;
                } catch (Exception | OutOfMemoryError e) {
                    JalvibexLog.logError(TAG, "mEncoderSkippedFrameRunnable failed", e);
                }
            }
        };

        /**
         * Withholds a frame that arrives less than one frame interval after the last frame that
         * passed, unless a fragment has just started. Only the first frame of such a run is cached
         * and scheduled; later ones are dropped while mode stays FramesFrequency, until
         * skippedFrameRunnable clears it. Example with a 100 ms interval and the last pass at
         * 1000: 1040 is cached and scheduled, 1070 is dropped, and 1100 passes and becomes the new
         * lastFrameTime.
         */
        boolean handleFrameFrequency(long timestamp, ByteBuffer buffer, boolean isNewFragmentStarted, int frameOrientation) {
            var videoConfig = JalvibexCore.getInstance().getVideoConfig();
            long interval = FrameRate.getFrameDurationMs(videoConfig.getFrameRateType(), 100);

            boolean shouldSkip = !isNewFragmentStarted && timestamp - lastFrameTime < interval;
            if (shouldSkip) {
                var frequency = SkipMode.FramesFrequency;

                if (mode != frequency) {
                    lastTimestamp = timestamp;
                    storeSkippedFrame(buffer, frameOrientation);
                    scheduleSkippedFrame(interval);
                    mode = frequency;
                }

                return true;
            }

            lastFrameTime = timestamp;
            return false;
        }

        /**
         * In SingleFrame mode it only reports whether any policy withholds, touching no skip
         * state. In video mode a withheld frame flushes any pending frequency run first, switches
         * to Privacy, and caches the masked frame unless frameStrategy is active. A frame no
         * policy withholds is also cached, so a later run has the newest content. A Start or End
         * event is recorded each time the withheld state flips, and each withheld frame pushes the
         * policy recheck 100 ms ahead.
         */
        boolean onFrame(
                PlaneLayout layout,
                ByteBuffer pixelBuffer,
                boolean secureMode,
                long timestamp,
                int orientation,
                boolean removeExistingFragments,
                CaptureMode frameMode,
                Size size) {
            boolean result = shouldSendToPolicies(JalvibexCore.getInstance().getSecureViewManager(), secureMode, removeExistingFragments, frameMode, timestamp);
            if (frameMode == CaptureMode.SingleFrame) {
                return result;
            }

            boolean shouldSkip;
            if (result) {
                // A frame cached for frame-rate reasons is encoded at once, before privacy takes
                // over the cache.
                if (mode == SkipMode.FramesFrequency && scheduled) {
                    handler.removeCallbacks(skippedFrameRunnable);
                    handler.post(skippedFrameRunnable);
                }

                mode = SkipMode.Privacy;

                if (!activePolicies.contains(frameStrategy)) {
                    cacheSkippedFrame(layout, pixelBuffer, timestamp, orientation, size);
                }

                shouldSkip = true;
            } else {
                cacheSkippedFrame(layout, pixelBuffer, timestamp, orientation, size);
                shouldSkip = false;
            }

            // Events are recorded only on a change, so a long privacy period yields one Start and
            // one End.
            if (privacyActive != shouldSkip) {
                var skipType = shouldSkip ? SkipFrameEvent.Type.Start : SkipFrameEvent.Type.End;
                JalvibexCore.getInstance().getEventRecorder().addSkippedFrame(new SkipFrameEvent(timestamp, skipType));
            }

            if (shouldSkip) {
                handler.removeCallbacks(checkStrategiesRunnable);
                handler.postDelayed(checkStrategiesRunnable, 100);
            }

            privacyActive = shouldSkip;
            return shouldSkip;
        }

        /**
         * Cancels pending runs only when scheduled is true, empties the active policies, and
         * closes an open privacy period with an End event at the current time. It runs when a
         * frame is encoded directly or capture stops.
         */
        void reset() {
            if (scheduled) {
                handler.removeCallbacks(skippedFrameRunnable);
                handler.removeCallbacks(checkStrategiesRunnable);
                scheduled = false;
            }

            activePolicies.clear();

            if (privacyActive) {
                privacyActive = false;
                JalvibexCore.getInstance().getEventRecorder().addSkippedFrame(new SkipFrameEvent(System.currentTimeMillis(), SkipFrameEvent.Type.End));
            }

            mode = null;
        }

        public boolean isScheduled() {
            return scheduled;
        }

        public SkipMode getMode() {
            return mode;
        }
    }

    public boolean isCapturing() {
        return isCapturing;
    }

    public int getDisplayId() {
        return display != null ? display.getDisplayId() : 0;
    }

    /**
     * The listener is told only about real changes; the new state is passed as the second argument
     * of onDisplayHidden.
     */
    private void setCapturing(boolean newState) {
        if (isCapturing != newState) {
            isCapturing = newState;
            listener.onDisplayHidden(display, newState);
        }
    }

    /**
     * Builds a bitmap wide enough to include row padding, then crops it to the capture size.
     * Example: width 1080, pixelStride 4, rowStride 4352 gives offset 32 bytes, 8 extra pixels and
     * a 1088-pixel-wide bitmap whose rows match the buffer. Device padding is removed top and
     * bottom in landscape, and left and right plus the extra pixels otherwise. A pixelStride of 4
     * selects ARGB_8888, and any other value RGB_565. Any failure is logged and null is returned.
     */
    private Bitmap convertToBitmap(FrameBufferInfo frameBufferInfo, boolean isVideo) {
        if (frameBufferInfo == null) {
            return null;
        }

        var mode = isVideo ? CaptureMode.Video : CaptureMode.SingleFrame;
        var deviceInfoProvider = DeviceInfoProvider.getInstance();
        Size size = deviceInfoProvider.getCaptureSize(mode);

        Bitmap bitmap = null;

        try {
            int orientation = frameBufferInfo.rotation;
            int padding = deviceInfoProvider.getPadding(mode);

            int offset = frameBufferInfo.rowStride - frameBufferInfo.pixelStride * size.getWidth();
            int offsetPixels = offset / frameBufferInfo.pixelStride;
            int widthPixels = size.getWidth() + offsetPixels;

            frameBufferInfo.buffer.rewind();
            bitmap = Bitmap.createBitmap(widthPixels, size.getHeight(), frameBufferInfo.pixelStride == 4 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            bitmap.copyPixelsFromBuffer(frameBufferInfo.buffer);
            if (padding > 0) {
                Bitmap croppedBitmap;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    croppedBitmap = Bitmap.createBitmap(bitmap, 0, padding, size.getWidth(), bitmap.getHeight() - padding * 2);
                } else {
                    croppedBitmap = Bitmap.createBitmap(bitmap, padding, 0, bitmap.getWidth() - padding * 2 - offsetPixels, bitmap.getHeight());
                }
                bitmap.recycle();

                return croppedBitmap;
            }

            // With no device padding but a padded row, only the extra pixels on the right are cut
            // off.
            if (offset > 0) {
                Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, size.getWidth(), size.getHeight());
                bitmap.recycle();

                return croppedBitmap;
            }

            return bitmap;
        } catch (Throwable t) {
            int rowStride = lastFrameBuffer == null ? -1 : lastFrameBuffer.rowStride;

            JalvibexLog.logError(
                TAG,
                StringUtils.format(
                    "getLastFrame() failed for frame side {0}; mLastFrameBufferInfo.RowStride {1}",
                    size.getWidth(),
                    rowStride),
                t);
        }

        return null;
    }

    /**
     * Converts while holding frameBufferLock, so lastFrameBuffer cannot be replaced during the
     * copy. It returns null after a blank frame, because encodeFrame clears the saved buffer.
     */
    private Bitmap captureLastFrame() {
        synchronized (frameBufferLock) {
            FrameBufferInfo buffer = lastFrameBuffer;
            if (buffer == null) {
                return null;
            }

            return convertToBitmap(buffer, true);
        }
    }

    /**
     * The flag is guarded by secureLock for isSecureMode; the timestamp goes to the core, and is
     * null unless a fragment has just been initialised.
     */
    private void setSecureMode(boolean localSecureMode, Long timestampMs) {
        synchronized (secureLock) {
            this.secureMode = localSecureMode;
        }

        JalvibexCore.getInstance().setSecureTimestamp(timestampMs);
    }

    /**
     * Runs on the handler from prepareAsync; failures are logged, so preparation cannot throw back
     * into the waiting caller.
     */
    private void prepareInternal(InternalVideoMode recordingType) {
        EmptyHooks.doNothing();
        lock.lock();
        try {
            removeStaleFragments(recordingType.hasVideo());
        } catch (Exception e) {
            JalvibexLog.logError(TAG, "prepare() failed", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns false when no strategy exists yet. Otherwise it marks capture on, produces one
     * simulated frame at the start time, and starts the strategy. Simulated frames keep coming
     * only if strategy.start returns true.
     */
    private boolean startIfReady(long startTimestamp) {
        if (strategy != null) {
            setCapturing(true);
            simulateFrames = true;
            startPendingCapture(startTimestamp);

            if (!strategy.start(startTimestamp)) {
                simulateFrames = false;
            }

            return true;
        }

        return false;
    }

    /**
     * Without a strategy the start time is kept as a possible restart point, and the segment
     * scheduler runs instead of frame capture.
     */
    private void startDelayed(long startTimestamp) {
        EmptyHooks.doNothing();
        lock.lock();
        try {
            if (!startIfReady(startTimestamp)) {
                potentialRestartTimestamp = startTimestamp;
                videoSegmentScheduler.start();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * videoInfo must be set before the handler work, because removeStaleFragments reads it. The
     * strategy is created once, and only for a mode other than None.
     */
    public void prepareAsync(PersistentCompositeVideoInfo videoInfo, InternalVideoMode recordingType) {
        this.videoInfo = videoInfo;
        clearLastFrame();
        ThreadUtils.runAndAwait(handler, () -> prepareInternal(recordingType), 500);

        if (recordingType != InternalVideoMode.None && strategy == null) {
            strategy = ScreenCaptureFactory.createCapture(recordingType, captureCallback, handler, this, display);
        }
    }

    /**
     * Stops the strategy first so no further frames arrive. It then ends the encoder at the final
     * frame time: the stop time itself with MediaMuxer, otherwise encoder.stop one frame interval
     * earlier, which returns the real last time in µs. Example: fragment at 10 000, stop at 15 000
     * and a 100 ms interval request 14 900 000 µs, giving a 4 900 ms duration if returned as is.
     * It then flushes callbacks, resets all skip and fragment state, and sets firstFrameTimestamp
     * to -1 so the next start opens a new fragment.
     */
    private void stopInternal(long stopTimestamp, boolean releaseAllResources) {
        EmptyHooks.doNothing();
        var pendingEncoder = this.encoder;

        lock.lock();
        try {
            if (strategy != null) {
                strategy.stop(stopTimestamp, releaseAllResources);
                strategy.stopCapture();
            }

            JalvibexCore core = JalvibexCore.getInstance();

            if (encoder != null) {
                long effectiveBoundaryTs = System.currentTimeMillis();
                long frameInterval = core.getVideoConfig().getFrameInterval(TimeUnit.MILLISECONDS);

                long videoFrameTimestampUs;
                if (usesMediaMuxer()) {
                    videoFrameTimestampUs = stopTimestamp * TimeUtils.MICROSECONDS_IN_MILLISECOND;
                } else {
                    videoFrameTimestampUs = pendingEncoder.stop((stopTimestamp - frameInterval) * TimeUtils.MICROSECONDS_IN_MILLISECOND);
                }

                updateVideoInfoItem(videoFrameTimestampUs / TimeUtils.MICROSECONDS_IN_MILLISECOND - firstFrameTimestamp);

                // The synthetic End event and the recorder time offset use the wall clock, not the
                // stop timestamp.
                core.getEventRecorder().addSkippedFrame(new SkipFrameEvent(effectiveBoundaryTs, SkipFrameEvent.Type.End).withIsSynthetic(true));
                core.getEventRecorder().setTimeOffset(effectiveBoundaryTs);
                encoder = null;
            }

            flushPendingCallbacks(videoInfo);
            outputFilePath = null;
            blankBuffer = null;
            videoSegmentScheduler.stop();
            frameSkipper.reset();
            handler.removeCallbacks(startFragmentRunnable);
            setCapturing(false);
            synchronized (secureLock) {
                secureMode = false;
            }

            firstFrameTimestamp = -1;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * A start without an earlier prepare prepares here first. potentialRestartTimestamp is cleared
     * before startDelayed, which may set it again when there is still no strategy.
     */
    public void start(long startTimestamp, PersistentCompositeVideoInfo videoInfo, InternalVideoMode recordingType) {
        JalvibexLog.logInfoAndReport(TAG, "ScreenCapture.start() method called", true);

        if (recordingType != InternalVideoMode.None && strategy == null) {
            JalvibexLog.logInfoAndReport(TAG, "ScreenCapture.start() method called without prepare() being called prior", true);

            prepareAsync(videoInfo, recordingType);
        }

        potentialRestartTimestamp = 0;

        ScreenCapture.this.videoInfo = videoInfo;
        ThreadUtils.runAndAwait(handler, () -> startDelayed(startTimestamp), 500);
        listener.onDisplayShown(display, false);
    }

    /**
     * Prefers the last encoded frame. Otherwise it captures one frame through a new
     * ViewFrameCapture in V1 mode and checks it against the policies in SingleFrame mode and
     * against the privacy mask. It returns null when a policy withholds the frame or the whole
     * screen is masked.
     */
    public Bitmap captureScreenshot() {
        var bitmap = captureLastFrame();
        if (bitmap == null) {
            var capture = new ViewFrameCapture(captureCallback, handler, this, InternalVideoMode.V1, display);

            if (capture.captureSingleFrame()) {
                var deviceInfo = DeviceInfoProvider.getInstance();

                long now = System.currentTimeMillis();
                int orientation = deviceInfo.getDisplayRotation();
                var frameInfo = capture.getFrameInfo();
                ByteBuffer pixelBuffer = capture.getPixelBuffer();
                Size size = deviceInfo.getDisplaySize();

                // Because of the short-circuit, the mask is applied only when no policy withholds
                // the frame.
                if (frameSkipper.onFrame(frameInfo, pixelBuffer, false, now, orientation, false, CaptureMode.SingleFrame, size)
                        || applyPrivacyMask(pixelBuffer, frameInfo.getRowStride(), frameInfo.getPixelStride(), now, orientation, CaptureMode.SingleFrame, size) == MaskMode.WholeScreen) {
                    return null;
                }

                bitmap = convertToBitmap(new FrameBufferInfo(pixelBuffer, frameInfo, orientation), false);
            }
        }

        return bitmap;
    }

    /**
     * A timestamp of 0 means now. The finally block turns capture off even if waiting on the
     * handler throws.
     */
    public void stop(long timestampMs, boolean releaseAllResources) {
        if (timestampMs == 0) {
            timestampMs = System.currentTimeMillis();
        }

        potentialRestartTimestamp = 0;
        JalvibexLog.logInfoAndReport(TAG, "ScreenCapture.stop() method called", true);
        try {
            final long nowMs = timestampMs;
            ThreadUtils.runAndAwait(handler, () -> stopInternal(nowMs, releaseAllResources), 500);
        } finally {
            setCapturing(false);
        }
    }

    /**
     * Compares the first entry of videoInfo, in the set's iteration order, with the coming mode.
     * When video presence or orientation differ, or removal was requested, it schedules removal of
     * stored fragments up to 1 ms before now. Nothing is removed when videoInfo is empty, and the
     * request flag is cleared in every case.
     */
    private void removeStaleFragments(boolean captureVideo) {
        JalvibexCore core = JalvibexCore.getInstance();
        Orientation orientation = core.getVideoConfig().getVideoOrientation();

        Set entries = videoInfo.getEntries();
        if (!entries.isEmpty()) {
            Map.Entry firstItem = ((Map.Entry[]) entries.toArray(new Map.Entry[0]))[0];
            VideoInfoItem previous = (VideoInfoItem) firstItem.getValue();
            boolean shouldRemove = (previous.HasVideo != captureVideo) || !CaptureComparisons.isSameOrientation(previous.Orientation, orientation);

            if (shouldRemove || removeExistingFragments) {
                CaptureStorage captureStorage = core.getCaptureStorage();
                JalvibexLog.logInfo(TAG, "Start to remove existing fragments in current generation " + captureStorage.getGeneration() + "; mRemoveExistingFragments: " + removeExistingFragments + "; HasVideo differs: " + (previous.HasVideo != captureVideo));
                captureStorage.scheduleFragmentRemoval(core.getVideoConfig().getFileExtension(), System.currentTimeMillis() - 1, true);
            }
        }

        removeExistingFragments = false;
    }

    /**
     * Uses the encoder's path, or outputFilePath in MediaMuxer mode. The item is put back so the
     * persistent info stores the change. It returns null when there is no path or no item for it.
     */
    private VideoInfoItem updateVideoInfoItem(long durationMs) {
        VideoInfoItem videoInfoItem;
        String currentFilePath = encoder == null ? null : encoder.getOutputPath();

        if (currentFilePath == null) {
            currentFilePath = outputFilePath;
        }

        if (currentFilePath != null) {
            videoInfoItem = videoInfo.get(currentFilePath);
            if (videoInfoItem != null) {
                videoInfoItem.DurationMs = durationMs;
                videoInfo.put(currentFilePath, videoInfoItem);
            } else {
                JalvibexLog.logWarning(TAG, "Didn't find VideoInfoItem for path [" + currentFilePath + "] in updateVideoInfoItem() method. durationMs = " + durationMs);
            }
        }
        else {
            videoInfoItem = null;
        }

        return videoInfoItem;
    }

    /**
     * Closes the open fragment by setting its duration and recording state false. On first use it
     * creates the encoder and configures it when MediaMuxer is not in use; otherwise it flushes
     * the encoder one frame interval back and takes the returned time as the new start. It then
     * opens the next path, records events, flushes pending callbacks and stores a new info item.
     * frameInfo must already be set. The returned start time must be used as the frame timestamp
     * by callers.
     */
    long startNewFragment(long nowMs) {
        JalvibexCore core = JalvibexCore.getInstance();
        VideoConfig videoConfig = core.getVideoConfig();
        EventRecorder eventRecorder = core.getEventRecorder();

        boolean isFirstFragment = encoder == null;
        if (!isFirstFragment) {
            updateVideoInfoItem(nowMs - firstFrameTimestamp);
            JalvibexCore.getInstance().setRecordingState(false);
        }

        if (encoder == null) {
            encoder = new VideoEncoder();

            if (!usesMediaMuxer()) {
                boolean success = encoder.configure(
                    videoConfig,
                    frameInfo.getRowStride(),
                    this.rowStride,
                    frameInfo.getPixelStride(),
                    core.getSessionId());

                if (!success) {
                    core.setNoVideoReason(NoVideoReason.EncoderFailure);
                    JalvibexLog.logInfoAndReport(TAG, "initializeEncoder(): NoVideoReason.EncoderFailure", true);
                }
            }
        }
        else if (!usesMediaMuxer()) {
            // Example: now 20 000 ms with a 100 ms interval flushes at 19 900 000 µs; if the
            // encoder returns that value, the fragment starts at 19 900.
            nowMs = encoder.flush((nowMs - videoConfig.getFrameInterval(TimeUnit.MILLISECONDS)) * TimeUtils.MICROSECONDS_IN_MILLISECOND) / TimeUtils.MICROSECONDS_IN_MILLISECOND;
        }

        core.getCaptureStorage().scheduleFragmentCleanup(videoConfig.getFileExtension());

        String path = core.getCaptureStorage().nextVideoFragmentPath(nowMs, videoConfig.getFileExtension());
        setOutputPath(path);
        eventRecorder.addEventToAll(path, nowMs, isFirstFragment);
        // Callbacks get a snapshot that includes the just-closed fragment but not the new path,
        // which is added below.
        flushPendingCallbacks(new CompositeVideoInfo(videoInfo));

        VideoInfoItem videoInfoItem = new VideoInfoItem(
            nowMs,
            true,
            videoConfig.getVideoOrientation(),
            core.getDiskMemoryLevel());

        videoInfo.put(path, videoInfoItem);
        if (videoInfo.getPixelStride() != frameInfo.getPixelStride()) {
            videoInfo.setPixelStride(frameInfo.getPixelStride());
        }

        // From here frames are measured against the new fragment, so the maximum-duration checks
        // restart.
        ScreenCapture.this.firstFrameTimestamp = nowMs;
        handler.removeCallbacks(startFragmentRunnable);

        // The next fragment is forced a little after the maximum fragment duration.
        long videoFragmentStartTimeMs = Math.round(videoConfig.getMaxFragmentDurationSec() * TimeUtils.MILLISECONDS_IN_SECOND * 1.1);
        // For a 10 s maximum this posts the switch 11 000 ms ahead. A frame usually opens the next
        // fragment first, and then this post is cancelled and re-armed.
        handler.postDelayed(startFragmentRunnable, videoFragmentStartTimeMs);

        return nowMs;
    }

    /**
     * With MediaMuxer the path is only kept, with its directories prepared. Otherwise the encoder
     * starts recording to it and outputFilePath is cleared. An IOException is logged, and the path
     * is already recorded in videoInfo.
     */
    private void setOutputPath(String outputFilePath) {
        if (usesMediaMuxer()) {
            this.outputFilePath = outputFilePath;

            // If MediaMuxer is being used, encoder.startRecording() will not be called, thus we
            // need to ensure that there is a parent directory for the target output file.
            File parent = new File(outputFilePath);
            boolean result = FastFileUtils.ensureDirectory(parent, true);
            if (!result) {
                JalvibexLog.logError(TAG, "Failed to create folders for Media muxer: [" + outputFilePath + "]", null);
            }
        } else {
            this.outputFilePath = null;
            try {
                encoder.startRecording(outputFilePath);
            } catch (java.io.IOException e) {
                JalvibexLog.logError(TAG, "Failed to start recording: [" + outputFilePath + "]", e);
            }
        }
    }

    /**
     * @return true if current frame mode is V2, and initial frame is formed
     */
    private boolean isVideoModeV2() {
        return strategy != null && strategy.isFrameFormed() && strategy.getVideoMode() == InternalVideoMode.V2;
    }

    /**
     * In V2 mode with a formed frame, MediaMuxer is used unless NoVideoReason is still initial; in
     * other modes only when the device is unsupported. While this is true, handleFrame does the
     * fragment bookkeeping and encodes nothing.
     */
    private boolean usesMediaMuxer() {
        JalvibexCore core = JalvibexCore.getInstance();
        NoVideoReason noVideoReason = core.getNoVideoReason();

        if (isVideoModeV2()) {
            return !noVideoReason.isInitial();
        }
        else {
            return noVideoReason == NoVideoReason.UnsupportedDevice;
        }
    }

    /**
     * Size is rowStride times the configured frame height, for example 4352 × 1920 = 8 355 840
     * bytes. It is allocated once, and later calls return the same buffer whatever rowStride they
     * pass. The put leaves the position at the end, so callers rewind, as encodeFrame does.
     */
    private ByteBuffer allocateBlankBuffer(int rowStride) {
        if (blankBuffer == null) {
            int size = rowStride * JalvibexCore.getInstance().getVideoConfig().getFrameSize().getHeight();

            blankBuffer = ByteBuffer.allocateDirect(size);
            blankBuffer.put(new byte[size]);
        }

        return blankBuffer;
    }

    /**
     * size counts ints, four per rectangle. Storage holds twice that: 3 rectangles give size 12,
     * 48 bytes and a 96-byte buffer of 24 ints. It is reallocated only when it is too small.
     */
    private void ensureRectBuffers(int size) {
        int bytesCount = size * Integer.SIZE / Byte.SIZE;
        if (rectBuffer == null || rectBuffer.capacity() < size) {
            rectBuffer = ByteBuffer
                .allocateDirect(bytesCount * 2)
                .order(ByteOrder.nativeOrder())
                .asIntBuffer();

            rectArray = new int[size * 2];
        }
    }

    boolean isFirstFrameUnset() {
        return firstFrameTimestamp == -1;
    }

    /**
     * Example: -1 then 90 reports no change; 90 then 0 reports a change.
     */
    private boolean updateOrientation(int angle) {
        boolean result = lastOrientation != -1 && lastOrientation != angle;
        lastOrientation = angle;

        return result;
    }

    /**
     * Asks the SecureViewManager for secure regions over the 150 ms up to the frame. For
     * WholeScreen or no entries it returns the payload without touching the buffer. Otherwise each
     * entry is turned into frame coordinates, zero-size results are dropped, and the rest are
     * merged and packed as left, right, top, bottom. applyRectMask then paints them into the
     * buffer in place. A null result from it counts as WholeScreen.
     */
    private MaskMode applyPrivacyMask(ByteBuffer buffer, int rowStride, int pixelStride, long timestamp, int orientation, CaptureMode captureMode, Size size) {
        EncryptedFileInfo imageData = JalvibexCore.getInstance().getSecureViewManager().getSecureRegion(timestamp - 150, timestamp, orientation, !isVideoModeV2(), size);
        if (imageData.payload == MaskMode.WholeScreen || ArrayUtils.isEmptyList(imageData.entries)) {
            return imageData.payload;
        }

        rectList.clear();
        for (RectEntry entry : (List<RectEntry>) imageData.entries) {
            Rect r = new Rect();
            computeMaskRect(entry, r, orientation, captureMode, size);
            if (!RectUtils.isPoint(r)) {
                rectList.add(r);
            }
        }

        if (!rectList.isEmpty()) {
            List<Rect> rects = RectUtils.mergeRects(rectList);

            int count = rects.size() * 4;
            ensureRectBuffers(count);
            int offset = 0;

            for (Rect rect : rects) {
                rectArray[offset++] = rect.left;
                rectArray[offset++] = rect.right;
                rectArray[offset++] = rect.top;
                rectArray[offset++] = rect.bottom;
            }

            rectBuffer.rewind();
            rectBuffer.put(rectArray);

            ByteBuffer result = VideoUtilities.applyRectMask(buffer, buffer.capacity(), rectBuffer, rects.size(), rowStride, pixelStride);
            if (result == null) {
                return MaskMode.WholeScreen;
            }
        }

        return imageData.payload;
    }

    /**
     * An entry starting beyond the capture size becomes an empty rectangle, which applyPrivacyMask
     * then drops. Right and bottom are clamped to the size and to the optional limits. Top is
     * raised by the inset, but not above pointY minus the inset. Left moves right to pointX unless
     * the entry is on the left edge. Coordinates are then divided by the scale and shifted by
     * padding, vertically in landscape and horizontally otherwise, matching the crop in
     * convertToBitmap. Example in portrait with scale 2 and padding 10: left 100 and right 300
     * become 60 and 160.
     */
    private void computeMaskRect(RectEntry entry, Rect rect, int orientation, CaptureMode captureMode, Size size) {
        var deviceInfoProvider = DeviceInfoProvider.getInstance();

        int left = ((Rect) entry.coordinates).left;
        int width = size.getWidth();
        int top = ((Rect) entry.coordinates).top;
        int height = size.getHeight();

        if (left <= width && top <= height) {
            float scale = deviceInfoProvider.getScale(captureMode);

            int bottom = Math.min(height, ((Rect) entry.coordinates).bottom);
            if (entry.rectBottom != null) {
                bottom = Math.min(bottom, entry.rectBottom);
            }

            int right = Math.min(width, ((Rect) entry.coordinates).right);
            if (entry.rectRight != null) {
                right = Math.min(right, entry.rectRight);
            }

            int inset = entry.topInset == null ? 0 : entry.topInset;
            int rectTop = ((Rect) entry.coordinates).top - inset;
            if (entry.pointY != null) {
                rectTop = Math.max(entry.pointY - inset, rectTop);
            }

            int rectLeft = entry.pointX != null && !entry.leftEdge ? Math.max(entry.pointX, ((Rect) entry.coordinates).left) : ((Rect) entry.coordinates).left;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int padding = deviceInfoProvider.getPadding(captureMode);
                rect.left = Math.round(rectLeft / scale);
                rect.right = Math.round(right / scale);
                rect.top = Math.round(rectTop / scale) + padding;
                rect.bottom = Math.round(bottom / scale) + padding;
            } else {
                int padding = deviceInfoProvider.getPadding(captureMode);
                rect.left = Math.round(rectLeft / scale) + padding;
                rect.right = Math.round(right / scale) + padding;
                rect.top = Math.round(rectTop / scale);
                rect.bottom = Math.round(bottom / scale);
            }
        } else {
            rect.set(0, 0, 0, 0);
        }
    }

    /**
     * Saves the encoder's frame buffer, not the incoming one, with this layout and orientation for
     * later screenshots.
     */
    private void saveLastFrame(PlaneLayout frameInfo, int orientation) {
        setLastFrameBuffer(new FrameBufferInfo(encoder.getFrameBuffer(), frameInfo, orientation));
    }

    private void clearLastFrame() {
        setLastFrameBuffer(null);
    }

    private void setLastFrameBuffer(FrameBufferInfo frameBufferInfo) {
        synchronized (frameBufferLock) {
            lastFrameBuffer = frameBufferInfo;
        }
    }

    /**
     * Encodes the shared blank buffer at the time in µs and sets the secure flag. It also drops
     * the saved frame so screenshots cannot return content from before the blanking.
     */
    private void encodeFrame(long timestampMs, boolean localSecureMode, boolean isAfterRestart) {
        Long secureTs = isAfterRestart ? timestampMs : null;
        setSecureMode(localSecureMode, secureTs);

        ByteBuffer buffer = allocateBlankBuffer(frameInfo.getRowStride());
        buffer.rewind();

        encoder.encodeFrame(buffer, timestampMs * TimeUtils.MICROSECONDS_IN_MILLISECOND);
        clearLastFrame();
    }

    /**
     * Encodes the given pixel buffer, which both callers mask first, with secure mode off, and
     * saves the encoder's buffer for screenshots.
     */
    private void encodePlaceholderFrame(
        long timestamp,
        ByteBuffer pixelBuffer,
        PlaneLayout frameLayout,
        int orientation) {
        setSecureMode(false, null);
        encoder.encodeFrame(pixelBuffer, timestamp * TimeUtils.MICROSECONDS_IN_MILLISECOND);

        saveLastFrame(frameLayout, orientation);
    }

    enum SkipMode {
        FramesFrequency,
        Privacy
    }

    /**
     * Under flushLock, each request gets the video info and, when screenshots are enabled, a
     * screenshot (possibly null) before its runnable runs. An exception stops the loop, and the
     * map is cleared anyway, so the remaining requests do not run.
     */
    private void flushPendingCallbacks(CompositeVideoInfo videoInfo) {
        synchronized(flushLock) {
            if (!pendingFlushCallbacks.isEmpty()) {
                boolean screenshot = JalvibexCore.getInstance().getConfig().resolveScreenshotEnabled(true);
                try {
                    for (Map.Entry<IssueReportingRequest, Runnable> entry : pendingFlushCallbacks.entrySet()) {
                        entry.getKey().setGenerationVideoInfo(videoInfo);
                        if (screenshot) {
                            entry.getKey().setScreenshot(captureScreenshot());
                        }

                        if (entry.getValue() != null) {
                            Runnable runnable = (Runnable)entry.getValue();
                            runnable.run();
                        }
                    }
                } catch (Exception failure) {
                    JalvibexLog.logError(TAG, "triggerPendingFlushCallbacksAndReset() method failed", failure);
                }

                pendingFlushCallbacks.clear();
            }
        }
    }

    private void scheduleSimulatedFrame() {
        // Passing 0 makes produceSimulatedFrame use the current time.
        produceSimulatedFrame(0);
    }

    /**
     * While capturing and before any real frame, feeds a black frame at capture size through
     * handleFrame and re-posts itself after 1000 ms, so the video has content before the strategy
     * delivers. Once capture stops or real frames arrive, it frees the bitmap and buffer and
     * returns before re-posting, which ends the cycle.
     */
    private void produceSimulatedFrame(long nowMs) {
        EmptyHooks.doNothing();
        if (!simulateFrames || !isCapturing) {
            if (placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
                placeholderBitmap.recycle();
                placeholderBitmap = null;
            }

            if (placeholderBuffer != null) {
                placeholderBuffer.clear();
                placeholderBuffer = null;
            }

            return;
        }

        lock.lock();
        try {
            if (nowMs == 0) {
                nowMs = System.currentTimeMillis();
            }

            var deviceInfoProvider = DeviceInfoProvider.getInstance();
            if (placeholderBitmap == null || placeholderBitmap.isRecycled()) {
                var size = deviceInfoProvider.getCaptureSize(CaptureMode.Video);
                placeholderBitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
                if (placeholderBitmap.isMutable()) {
                    placeholderBitmap.eraseColor(Color.BLACK);
                }
            }

            try {
                // Bytes for the whole bitmap; a 1080-wide ARGB_8888 bitmap of height 1920 needs
                // 4320 × 1920 = 8 294 400.
                int length = placeholderBitmap.getRowBytes() * placeholderBitmap.getHeight();
                if (placeholderBuffer == null || placeholderBuffer.capacity() != length) {
                    placeholderBuffer = ByteBuffer.allocateDirect(length);
                }

                JalvibexCore core = JalvibexCore.getInstance();
                Size size = deviceInfoProvider.getDisplaySize();
                int orientation = deviceInfoProvider.getDisplayRotation();

                // Pixel stride 4 matches the four bytes per pixel of ARGB_8888.
                var frameInfo = new PlaneLayout(placeholderBitmap.getRowBytes(), 4);
                DiskStatus diskStatus = new DiskStatus();
                diskStatus.update(core);

                placeholderBuffer.rewind();
                placeholderBitmap.copyPixelsToBuffer(placeholderBuffer);

                handleFrame(placeholderBuffer, frameInfo, diskStatus, nowMs, false, orientation, size, display);
            } catch (Exception | NoSuchMethodError | OutOfMemoryError e) {
                JalvibexLog.logError(TAG, "produceAndSendSimulatedFrame() failed", e);
            }
        } finally {
            lock.unlock();
        }

        ThreadUtils.runDelayed(handler, this::scheduleSimulatedFrame, 1000);
    }

    /**
     * Not capturing drops the frame, and an open-fragment check may replace the timestamp with the
     * fragment start. MediaMuxer mode, disk levels other than normal, and a listed device's first
     * frame stop there. A limited disk, or a frame within 700 ms of lastSecureTimeMs, is blanked.
     * A withheld frame is encoded only to give a new fragment its first frame. Otherwise the
     * masked frame is blanked when the whole screen is secure, or encoded if it passes the
     * frequency check. orientationChanged reaches the policies as their secure-mode flag, and
     * initializingFragment as the fragment-removal flag.
     */
    private void handleFrame(
        ByteBuffer pixelBuffer,
        PlaneLayout frameInfo,
        DiskStatus diskStatus,
        long timestampMs,
        boolean suppressRestart,
        int orientation,
        Size captureSize,
        Display display) {
        EmptyHooks.doNothing();
        VideoConfig config = JalvibexCore.getInstance().getVideoConfig();
        lock.lock();
        try {
            if (!isCapturing) {
                return;
            }

            // Set only while it is still 0, so the first buffer fixes the size given to the
            // encoder.
            if (rowStride == 0) {
                rowStride = pixelBuffer == null ? 0 : pixelBuffer.capacity();
            }

            this.frameInfo = frameInfo;

            boolean restartedFragment = false;
            boolean initializingFragment = isFirstFrameUnset();
            if (initializingFragment
                || (timestampMs - firstFrameTimestamp) >= config.getMaxFragmentDurationSec() * TimeUtils.MILLISECONDS_IN_SECOND) {
                timestampMs = startNewFragment(timestampMs);
                restartedFragment = true;
            }

            if (usesMediaMuxer()) {
                return;
            }

            if (diskStatus.level != DiskMemoryLevel.Normal) {
                return;
            }

            if (initializingFragment && isQuirkyDevice) {
                return;
            }

            var deviceInfoProvider = DeviceInfoProvider.getInstance();
            int rotation = deviceInfoProvider.getDisplayOrientation();
            boolean orientationChanged = updateOrientation(rotation);
            // Example: with lastSecureTimeMs 5 000, a frame at 5 600 is blanked and one at 5 700
            // is not.
            boolean privacy = timestampMs - lastSecureTimeMs < 700;

            if (!diskStatus.limited && !privacy) {
                if (suppressRestart
                    || frameSkipper.onFrame(frameInfo, pixelBuffer, orientationChanged, timestampMs, orientation, initializingFragment, CaptureMode.Video, captureSize)) {
                    // A withheld frame still needs a first frame in a new fragment: blank on first
                    // start or when the encoder holds no cached frame, otherwise the encoder's
                    // last buffer again.
                    if (initializingFragment || (restartedFragment && !encoder.isFrameCached())) {
                        encodeFrame(timestampMs, true, initializingFragment);
                    } else if (restartedFragment) {
                        encoder.encodeFrame(encoder.getFrameBuffer(), timestampMs * TimeUtils.MICROSECONDS_IN_MILLISECOND);
                    }
                } else {
                    if (applyPrivacyMask(pixelBuffer, frameInfo.getRowStride(), frameInfo.getPixelStride(), timestampMs, orientation, CaptureMode.Video, captureSize) == MaskMode.WholeScreen) {
                        frameSkipper.reset();
                        encodeFrame(timestampMs, true, initializingFragment);
                    } else {
                        // A frame that comes too soon is cached here and encoded later from the
                        // handler, so nothing is encoded now.
                        if (!frameSkipper.handleFrameFrequency(timestampMs, pixelBuffer, restartedFragment, orientation)) {
                            frameSkipper.reset();
                            encodePlaceholderFrame(timestampMs, pixelBuffer, frameInfo, orientation);
                        }
                    }
                }
            } else {
                frameSkipper.reset();
                // lastSecureTimeMs moves only when orientation changes while blanking, starting a
                // further 700 ms of blank frames.
                if (orientationChanged) {
                    lastSecureTimeMs = timestampMs;
                }

                encodeFrame(timestampMs, privacy, initializingFragment);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isEnabled() {
        // Requires a strategy, which exists only after prepareAsync with a mode other than None.
        return strategy.isEnabled();
    }

    @Override
    public void onNewFrame() {
        DeviceInfoProvider.getInstance().markFrameReceived();
    }

    @Override
    public void onNewFrame(ByteBuffer byteBuffer, int width, int height, int pixelStride, long startToFormTimestamp) {
        DeviceInfoProvider.getInstance().markFrameReceived();
        if (byteBuffer != null) {
            // A null buffer counts as a received frame but is not passed on.
            strategy.onByteBufferFrame(byteBuffer, width, height, pixelStride, startToFormTimestamp);
        }
    }

    @Override
    public void onNewFrame(long bufferPointer, int width, int height, long startToFormTimestamp, boolean doAllOnUiThread) {
        if (bufferPointer != 0) {
            // Unlike the other overloads, this one does not mark a received frame; a zero pointer
            // is ignored.
            strategy.onNativeFrame(bufferPointer, width, height, startToFormTimestamp, doAllOnUiThread);
        }
    }

    /**
     * A repeated request replaces its earlier runnable. Callbacks run at the next fragment switch
     * or at stop; flushImmediate posts the switch now, which takes effect only while capturing.
     */
    public void addFlushCallback(IssueReportingRequest reportingRequest, boolean flushImmediate, Runnable flushCallbackRunnable) {
        synchronized(flushLock) {
            pendingFlushCallbacks.put(reportingRequest, flushCallbackRunnable);
        }
        if (flushImmediate) {
            handler.removeCallbacks(startFragmentRunnable);
            handler.post(startFragmentRunnable);
        }
    }

    public void startPendingCapture(long startTimestamp) {
        // Produces one frame at startTimestamp, after which the simulated frame re-posts itself
        // every second.
        if (simulateFrames) {
            produceSimulatedFrame(startTimestamp);
        }
    }

    /**
     * If a start without a strategy was recorded, removal is scheduled at once, up to 1 ms before
     * that start, and the flag is used up. Otherwise the flag waits for the next
     * removeStaleFragments.
     */
    public void setRemoveExistingFragments(boolean removeExistingFragments) {
        this.removeExistingFragments = removeExistingFragments;

        if (this.removeExistingFragments && potentialRestartTimestamp != 0) {
            CaptureStorage captureStorage = JalvibexCore.getInstance().getCaptureStorage();

            JalvibexLog.logInfo(
                TAG,
                "Start to remove existing fragments in current generation " + captureStorage.getGeneration() + "; mTimestampOfPotentialAppRestart: " + potentialRestartTimestamp);
            captureStorage.scheduleFragmentRemoval(JalvibexCore.getInstance().getVideoConfig().getFileExtension(), potentialRestartTimestamp - 1, true);

            potentialRestartTimestamp = 0;
            this.removeExistingFragments = false;
        }
    }

    /** Without video (no strategy) the events fragment is closed now (its duration set) and the next opened; with video this does nothing. */
    public void closeFragmentWithoutVideo() {
        videoSegmentScheduler.rotateSegment(true);
    }

    public boolean isSecureMode() {
        synchronized (secureLock) {
            return secureMode;
        }
    }

    long getFirstFrameTimestamp() {
        return firstFrameTimestamp;
    }

    void setFirstFrameTimestamp(long firstFrameTimestampMs) {
        this.firstFrameTimestamp = firstFrameTimestampMs;
    }

    PersistentCompositeVideoInfo getVideoInfo() {
        return videoInfo;
    }
}
