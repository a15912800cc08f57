/*
 * Records the app's own screen into video fragments of bounded duration through MediaProjection,
 * an ImageReader and a MediaCodecWrapper. When no permission is requested or projection is
 * refused, it instead opens event-only fragments on a fixed-rate timer. start() either launches
 * the permission activity, whose result must be passed to handleActivityResult() to create the
 * virtual display, or goes straight to the timer. Frames arrive on a background handler thread and
 * are masked for secure views, replaced by a placeholder, or held back while skip-frame strategies
 * fire, then encoded under a shared encoding lock. mFirstFrameTimestampMs, shared by the video and
 * event-only paths, marks the current fragment's start and is -1 after stop().
 */
package com.jalvibex.library.screencapture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.VideoSettings;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.encode.mediacodec.MediaCodecWrapper;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;
import com.jalvibex.library.events.ActivityLifecycleAdapter;
import com.jalvibex.library.events.manager.EventsManager;
import com.jalvibex.library.privacy.SecureViewsArea;
import com.jalvibex.library.privacy.SecureViewsAreaType;
import com.jalvibex.library.privacy.SecureViewsManager;
import com.jalvibex.library.privacy.ViewState;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.RectangleUtils;
import com.jalvibex.library.util.SizeCompat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton; all capture state lives in instance fields and the projection in a
 * static field, and stop() resets them so start() can be called again.
 */
public class ScreenCapture {
    /**
     * Notified when initialization ends: from start() when nothing is requested, or from
     * handleActivityResult() whether or not projection was granted.
     */
    public interface Listener {
        void onInitialized();
    }
    //region Constants
    private static final String sLogTag = ScreenCapture.class.getSimpleName();
    /**
     * Secure view states are looked up over this window before each frame's timestamp, so a view
     * shown or moved just before the frame is still masked.
     */
    private static final long HIDE_VIEW_ADDITIONAL_PERIOD_MS = 150;
    /**
     * After a rotation seen in secure mode, placeholders keep being encoded for this long.
     */
    private static final long KEEP_SECURE_MODE_AFTER_ORIENTATION_CHANGED_PERIOD_MS = 700;
    //endregion

    //region Variables
    private static ScreenCapture sInstance;

    /**
     * Static so the projection outlives the permission round trip; stop() stops it and clears it.
     */
    private static MediaProjection sMediaProjection;

    private ImageReader mImageReader;
    private MediaProjectionManager mProjectionManager;

    /**
     * Runs on its own HandlerThread and receives image callbacks, virtual display callbacks and
     * all delayed runnables; post and remove calls on it are wrapped in synchronized (mHandler).
     */
    private final Handler mHandler;

    /**
     * Frame size in pixels, set from the normalized size in handleActivityResult(); getLastFrame()
     * uses it to size the bitmap it fills from mLastFrameBuffer.
     */
    private int mWidth;
    private int mHeight;

    private ResourceStore mResourceStore;
    /**
     * The environment's shared video encoding lock; every encoder call, fragment switch and
     * teardown here runs while holding it.
     */
    private final Object mEncodingSynchronizeObject;
    private MediaCodecWrapper mMediaCodecWrapper;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Lazily built all-zero frame used whenever real content must not be encoded.
     */
    private ByteBuffer mPlaceholderFrameBuffer;
    /**
     * Native-order int view handed to VideoUtilities.hideRects(); mHiddenViewsRectsInts is the
     * Java array copied into it.
     */
    private IntBuffer mHiddenViewsRectsBuffer;
    private int[] mHiddenViewsRectsInts;
    private final List<Rect> mNormalizedViewRects = new ArrayList<>();
    private final SkipFramesHelper mSkipFramesHelper = new SkipFramesHelper();
    /**
     * -1 means no fragment has started since construction or stop(); volatile because the timer
     * thread and the handler thread both read it.
     */
    private volatile long mFirstFrameTimestampMs = -1;
    private boolean mIsScreenCaptureStarted;
    private PersistentCompositeVideoInfo mVideoInfo;
    private Listener mListener;
    /**
     * -1 means no angle has been seen yet, so the first reading never counts as a rotation.
     */
    private int mLastRotationAngle = -1;
    /**
     * Wall-clock time of the last rotation seen while secure mode was active; it starts at 0, so
     * the 700 ms window is inactive at first.
     */
    private long mRotationAngleChangedInSecureModeMs;
    private CollectEventsOnlyHelper mCollectEventsOnlyHelper;
    private boolean mIsLocalSecureMode;
    private final Object mIsLocalSecureModeSyncObject = new Object();
    /**
     * Holds the buffer returned by getPreviousFrameBuffer() after the last real frame, or null
     * after a placeholder; read by getLastFrame().
     */
    private ByteBuffer mLastFrameBuffer;
    private final Object mLastFrameBufferSyncObject = new Object();
    //endregion

    //region Accessors
    public static ScreenCapture getInstance() {
        // Double-checked creation, so the constructor and its handler thread run only once.
        if (sInstance == null) {
            synchronized (ScreenCapture.class) {
                if (sInstance == null) {
                    sInstance = new ScreenCapture();
                }
            }
        }

        return sInstance;
    }

    /**
     * Builds an ARGB bitmap of mWidth by mHeight from the stored frame, then crops away the
     * padding that normalizeRect() adds on one axis; returns null when no real frame is stored.
     */
    public Bitmap getLastFrame() {
        Bitmap result;
        synchronized (mLastFrameBufferSyncObject) {
            if (mLastFrameBuffer == null) {
                return null;
            }

            // Rewinds so the copy starts at byte 0 whatever position earlier reads left.
            mLastFrameBuffer.rewind();
            result = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            result.copyPixelsFromBuffer(mLastFrameBuffer);
        }

        // Uses the orientation saved with the frame rather than the current one, so the crop
        // matches the frame. For example, a portrait 360x640 frame with a padding of 20 is cropped
        // to x 20..340, giving 320x640.
        int lastFrameOrientation = JalvibexEnvironment.getInstance().getPreferences().getScreenshotOrientation();
        int horizontalPadding = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getHorizontalPadding(JalvibexEnvironment.getInstance().getApplication());
        Bitmap croppedBitmap;

        if(lastFrameOrientation == Configuration.ORIENTATION_LANDSCAPE){
            croppedBitmap = Bitmap.createBitmap(result, 0, horizontalPadding, result.getWidth(), result.getHeight() - horizontalPadding * 2);
        } else {
            croppedBitmap = Bitmap.createBitmap(result, horizontalPadding, 0, result.getWidth() - horizontalPadding * 2, result.getHeight());
        }

        result.recycle();

        return croppedBitmap;
    }

    public boolean isLocalSecureMode() {
        synchronized (mIsLocalSecureModeSyncObject) {
            return mIsLocalSecureMode;
        }
    }

    /**
     * The environment gets a capture event on every call, even when the value does not change; the
     * flag is written under its own lock because isLocalSecureMode() may be called from other
     * threads.
     */
    private void setLocalSecureMode(boolean value) {
        synchronized (mIsLocalSecureModeSyncObject) {
            mIsLocalSecureMode = value;
        }
        JalvibexEnvironment.getInstance().generateCaptureEvent();
    }

    public void setListener(Listener value) {
        mListener = value;
    }
    //endregion

    //region Public methods

    private ScreenCapture() {
        // The dedicated thread keeps image processing and encoding off the caller's thread.
        HandlerThread handlerThread = new HandlerThread("background thread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mCollectEventsOnlyHelper = new CollectEventsOnlyHelper();
        // Taking the environment's object rather than a private one makes encoding here mutually
        // exclusive with other users of the same lock.
        mEncodingSynchronizeObject = JalvibexEnvironment.getInstance().getVideoEncodingSyncObject();
    }

    /**
     * Clears any stored screenshot first. When either permission is wanted, it opens
     * RequestPermissionsActivity with no transition animation, and onInitialized waits for
     * handleActivityResult(). Otherwise it starts event-only fragments and notifies the listener
     * at once.
     */
    public void start(Activity activity, PersistentCompositeVideoInfo videoInfo, boolean requestExternalStorageAccess, boolean requestVideoRecording) {
        mVideoInfo = videoInfo;
        mResourceStore = JalvibexEnvironment.getInstance().getResourceStore();
        resetLastFrameBuffer();

        if (requestVideoRecording || requestExternalStorageAccess) {
            // handleActivityResult() depends on this manager; if start() took the other branch,
            // the manager is never set here and that method only logs a warning.
            mProjectionManager = (MediaProjectionManager) JalvibexEnvironment.getInstance().getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent intent = RequestPermissionsActivity.getIntent(activity, requestExternalStorageAccess, requestVideoRecording);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        } else {
            mCollectEventsOnlyHelper.startTimer();

            if (mListener != null) {
                mListener.onInitialized();
            }
        }
    }

    /**
     * Tears down under the encoding lock, so no frame callback or runnable is partway through
     * encoding. Those callbacks re-check mIsScreenCaptureStarted after taking the lock and return
     * once it is false.
     */
    public void stop() {
        synchronized (mEncodingSynchronizeObject) {
            // The projection, virtual display and ImageReader surface APIs used here require API
            // level 21.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                if(mVirtualDisplay != null){
                    mVirtualDisplay.release();
                    mVirtualDisplay = null;
                }

                if(sMediaProjection != null){
                    sMediaProjection.stop();
                    sMediaProjection = null;
                }

                if(mImageReader != null) {
                    mImageReader.close();
                    mImageReader = null;
                }
            }

            if (mMediaCodecWrapper != null) {
                // The encoder is closed with a final timestamp one frame duration before now, in
                // microseconds. For example, now 10000 ms with a 100 ms frame gives 9900000 µs.
                long frameDurationMs = JalvibexEnvironment.getInstance().getVideoSettings().getStandardFrameDuration(TimeUnit.MILLISECONDS);
                long currentTimeMs = System.currentTimeMillis();
                long updatedCurrentTimeMs = mMediaCodecWrapper.close((currentTimeMs - frameDurationMs) * 1000);
                // Duration is based on the last encoded timestamp returned by the encoder
                long durationMs = updatedCurrentTimeMs / 1000 - mFirstFrameTimestampMs;
                updateVideoInfoItem(durationMs);
                // Caps the events file at the moment recording stopped.
                JalvibexEnvironment.getInstance().getEventsManager().setMaxTimestamp(currentTimeMs);
                mMediaCodecWrapper = null;
            }
            // Dropped so the next session allocates a placeholder from the then-current frame
            // size.
            mPlaceholderFrameBuffer = null;
            mCollectEventsOnlyHelper.stopTimer();
            mSkipFramesHelper.cancelSkippedFrameEncoding();
            synchronized (mHandler) {
                mHandler.removeCallbacks(mStartNewFragmentRunnable);
            }
            mIsScreenCaptureStarted = false;
            mIsLocalSecureMode = false;
            // Back to -1, so the next frame or timer tick is treated as the first after restart
            // and opens a fresh fragment.
            mFirstFrameTimestampMs = -1;
        }
    }

    public Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return mSkipFramesHelper.ActivityLifecycleAdapter;
    }

    /**
     * Must follow start() so that mProjectionManager is set. When goingToBackground is true,
     * nothing is created, but the listener is still notified.
     */
    @TargetApi(21)
    public void handleActivityResult(int resultCode, Intent data, boolean goingToBackground) {
        if (!goingToBackground) {
            if (mProjectionManager == null) {
                LogWrapper.warn(sLogTag, "mProjectionManager is null in handleActivityResult() method", Scope.Generation);
                return;
            } else {
                // A null result intent is treated the same as a refused projection.
                sMediaProjection = data == null ? null : mProjectionManager.getMediaProjection(resultCode, data);
                boolean isProjectionGranted  = sMediaProjection != null;

                // Runs before any new fragment is opened, so removal only covers fragments from
                // the earlier mode.
                removeExistingFragmentsIfNecessary(isProjectionGranted);

                if (isProjectionGranted) {
                    // Set before the display exists so the first image callback is not dropped by
                    // the started check.
                    mIsScreenCaptureStarted = true;

                    DisplayMetrics metrics = JalvibexEnvironment.getInstance().getApplication().getResources().getDisplayMetrics();
                    int density = metrics.densityDpi;
                    // Public and own-content-only flags for the capture display.
                    final int displayFlags =
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC |
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY;
                    // The normalized size is used for both the virtual display and the
                    // ImageReader, so frames arrive at that size rather than at the physical
                    // resolution.
                    SizeCompat frameSize = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getNormalizedDpSize(JalvibexEnvironment.getInstance().getApplication());
                    mWidth = frameSize.getWidth();
                    mHeight = frameSize.getHeight();

                    // Up to three images can be queued; the listener uses acquireLatestImage(),
                    // which drops older ones.
                    mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 3);

                    // Display callbacks go to mHandler, the same thread as image callbacks.
                    mVirtualDisplay = sMediaProjection.createVirtualDisplay("screencap",
                            mWidth, mHeight,
                            density,
                            displayFlags,
                            mImageReader.getSurface(),
                            null,
                            mHandler);

                    mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), mHandler);
                } else {
                    // UserDisabled is recorded only when no reason is set yet, so an earlier, more
                    // specific reason is kept.
                    if (JalvibexEnvironment.getInstance().getNoVideoReason() == JalvibexEnvironment.NoVideoReason.Unknown) {
                        JalvibexEnvironment.getInstance().setNoVideoReason(JalvibexEnvironment.NoVideoReason.UserDisabled);
                    }

                    mCollectEventsOnlyHelper.startTimer();
                }
            }
        }

        if (mListener != null) {
            mListener.onInitialized();
        }
    }
    //endregion

    //region Private methods

    private void removeExistingFragmentsIfNecessary(boolean isProjectionGranted) {
        Set<Map.Entry<String, VideoInfoItem>> entries = mVideoInfo.getEntries();

        if (entries.size() > 0) {
            VideoInfoItem existingVideoInfo = (VideoInfoItem) entries.toArray(new Map.Entry[entries.size()])[0].getValue();

            if (existingVideoInfo.HasVideo != isProjectionGranted) {
                // Existing fragments were recorded in the other mode (with/without video), so they are removed
                VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();
                mResourceStore.removeOldFragmentsAsync(videoSettings.getFileExtension(), System.currentTimeMillis() - 1, true);
            }
        }
    }

    /**
     * Writes durationMs into the stored item for the encoder's current output path and puts it
     * back so the persistent info records it; returns null when no encoder or path exists.
     */
    private VideoInfoItem updateVideoInfoItem(long durationMs) {
        if (mMediaCodecWrapper == null || mMediaCodecWrapper.getOutputFilePath() == null) {
            return null;
        }

        VideoInfoItem result = mVideoInfo.get(mMediaCodecWrapper.getOutputFilePath());

        if (result == null) {
            LogWrapper.warn(sLogTag, "Didn't find VideoInfoItem for path [" + mMediaCodecWrapper.getOutputFilePath() + "] in updateVideoInfoItem() method. durationMs = " + durationMs);
        } else {
            result.DurationMs = durationMs;
        }

        mVideoInfo.put(mMediaCodecWrapper.getOutputFilePath(), result);

        return result;
    }

    /**
     * Opens a new video fragment and returns the timestamp, in ms, that the fragment actually
     * starts at. The first call creates the encoder. Later calls record the old fragment's
     * duration and flush the encoder, whose reported timestamp replaces currentTimeMs. It then
     * registers the path as a video fragment, points the encoder and events manager at it, and
     * reschedules the rollover runnable.
     */
    private long initializeEncoder(long currentTimeMs) throws IOException, JalvibexException {
        VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();
        EventsManager eventsManager = JalvibexEnvironment.getInstance().getEventsManager();
        // Here "after restart" means no encoder exists, which is tested separately from
        // isAfterRestart(); stop() resets both conditions together.
        boolean isAfterRestart = mMediaCodecWrapper == null;

        if(!isAfterRestart) {
            // Update duration of the previous fragment before the new one is created
            long durationMs = currentTimeMs - mFirstFrameTimestampMs;
            updateVideoInfoItem(durationMs);
        }

        if (mMediaCodecWrapper == null) {
            mMediaCodecWrapper = new MediaCodecWrapper();
            mMediaCodecWrapper.initialize(videoSettings);
        } else {
            // Flush the current fragment with a last frame one frame duration before the new fragment starts
            long duration = videoSettings.getStandardFrameDuration(TimeUnit.MILLISECONDS);
            long dropFrameTimestamp = (currentTimeMs - duration) * 1000;
            // flush() is given and returns microseconds; dividing by 1000 gives the new fragment's
            // start in ms.
            currentTimeMs = mMediaCodecWrapper.flush(dropFrameTimestamp) / 1000;
        }

        // Path, VideoInfoItem key, encoder output and events file all use this same timestamp, so
        // the fragment's pieces line up.
        String fragmentFilePath = JalvibexEnvironment.getInstance().getResourceStore().getVideoFragmentPath(currentTimeMs, videoSettings.getFileExtension(), true);
        mVideoInfo.put(fragmentFilePath, new VideoInfoItem(currentTimeMs, true));
        mMediaCodecWrapper.setOutputFilePath(fragmentFilePath);
        eventsManager.setEventsFilePath(mMediaCodecWrapper.getOutputFilePath(), currentTimeMs, isAfterRestart);
        LogWrapper.info(sLogTag, "Start fragment with video with path [" + fragmentFilePath + "] and timestamp " + currentTimeMs);
        mFirstFrameTimestampMs = currentTimeMs;

        synchronized (mHandler) {
            mHandler.removeCallbacks(mStartNewFragmentRunnable);
            // At 1.1 times the maximum, a frame-driven rollover at 1.0 times normally happens
            // first and reschedules this. The runnable fires only when frames stop arriving; for a
            // 60 s maximum, the delay is 66000 ms.
            long runnableDelayMs = Math.round(videoSettings.getMaxFragmentDurationSec() * 1000L * 1.1);
            mHandler.postDelayed(mStartNewFragmentRunnable, runnableDelayMs);
        }

        return currentTimeMs;
    }

    /**
     * Size is width by height by 4 bytes from the video settings. For example, 360x640 gives
     * 921600 bytes. The put leaves the position at the end, so callers rewind before encoding.
     */
    private ByteBuffer getPlaceholderFrameBuffer() {
        if (mPlaceholderFrameBuffer == null) {
            VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();
            int frameSize = videoSettings.getFrameSize().getWidth() * videoSettings.getFrameSize().getHeight() * 4; // four bytes in RGBA_8888
            mPlaceholderFrameBuffer = ByteBuffer.allocateDirect(frameSize);
            mPlaceholderFrameBuffer.put(new byte[frameSize]);
        }

        return mPlaceholderFrameBuffer;
    }

    /**
     * size counts ints (four per rectangle), and sizeInBytes is size times 4. Buffer and array are
     * reallocated together only when capacity falls below size, and always hold twice size. For
     * example, 3 rectangles give size 12 and a 24-int buffer and array.
     */
    private void initializeHiddenViewsRects(int size) {
        int sizeInBytes = size * 32 / 8;

        // Buffer and array are allocated with double of the requested size
        if (mHiddenViewsRectsBuffer == null || mHiddenViewsRectsBuffer.capacity() < size) {
            mHiddenViewsRectsBuffer = ByteBuffer.allocateDirect(sizeInBytes * 2).order(ByteOrder.nativeOrder()).asIntBuffer();
            // 4 integers per rectangle: left, right, top, bottom (x1, x2, y1, y2)
            mHiddenViewsRectsInts = new int[size * 2];
        }
    }

    /**
     * True only when an angle was seen before and differs from this one: -1 then 90 gives false;
     * 90 then 0 gives true.
     */
    boolean updateLastRotationAngle(int currentRotationAngle) {
        boolean result = mLastRotationAngle != -1 && mLastRotationAngle != currentRotationAngle;
        mLastRotationAngle = currentRotationAngle;

        return result;
    }

    /**
     * Fetches secure view states for the 150 ms ending at the timestamp. If the whole screen is
     * secure or no states exist, it returns without touching the buffer. Otherwise it maps each
     * view into frame coordinates, merges overlapping rectangles, packs them and masks them in the
     * frame buffer via the native helper. The caller turns WholeScreen into a placeholder.
     */
    private SecureViewsAreaType hideSecureViews(ByteBuffer buffer, int rowStride, int pixelStride, long timeStamp, int orientation) {
        SecureViewsManager secureViewsManager = JalvibexEnvironment.getInstance().getSecureViewsManager();
        SecureViewsArea secureViewsArea = secureViewsManager.getViewStatesForPeriod(timeStamp - HIDE_VIEW_ADDITIONAL_PERIOD_MS, timeStamp, orientation);

        if (secureViewsArea.AreaType == SecureViewsAreaType.WholeScreen || CollectionUtils.isNullOrEmpty(secureViewsArea.States)) {
            return secureViewsArea.AreaType;
        }

        // The list is reused across frames, so it is cleared first.
        mNormalizedViewRects.clear();
        for (ViewState viewState : secureViewsArea.States) {
            Rect normalizedRect = new Rect();
            normalizeRect(viewState, normalizedRect, orientation);
            mNormalizedViewRects.add(normalizedRect);
        }

        List<Rect> mergedRects = RectangleUtils.mergeRects(mNormalizedViewRects);

        // Four ints per merged rectangle.
        initializeHiddenViewsRects(mergedRects.size() * 4);

        int rectCoordinatesCnt = 0;
        for (Rect rect : mergedRects) {
            // left
            mHiddenViewsRectsInts[rectCoordinatesCnt++] = rect.left;
            // right
            mHiddenViewsRectsInts[rectCoordinatesCnt++] = rect.right;
            // top
            mHiddenViewsRectsInts[rectCoordinatesCnt++] = rect.top;
            // bottom
            mHiddenViewsRectsInts[rectCoordinatesCnt++] = rect.bottom;
        }

        // Rewinds so the ints land from index 0. Any leftover entries past the current rectangles
        // are ignored, because hideRects receives the rectangle count.
        mHiddenViewsRectsBuffer.rewind();
        mHiddenViewsRectsBuffer.put(mHiddenViewsRectsInts);

        VideoUtilities.hideRects(buffer, buffer.capacity(), mHiddenViewsRectsBuffer, mergedRects.size(), rowStride, pixelStride);

        return secureViewsArea.AreaType;
    }

    /**
     * Clamps the view's screen rectangle to the display and to the optional limits, then scales it
     * down and shifts it by the padding on the padded axis. For example, a top of 200 with
     * TopAddition 50 and TopLimit 180 gives max(130, 150) = 150. Then, in portrait with a scale of
     * 3 and a padding of 10, a left of 300 becomes 110.
     */
    private void normalizeRect(ViewState state, Rect out, int orientation) {
        Application app = JalvibexEnvironment.getInstance().getApplication();
        DeviceInfoProvider deviceInfoProvider = JalvibexEnvironment.getInstance().getDeviceInfoProvider();
        DisplayMetrics displayMetrics = deviceInfoProvider.getDisplayMetrics(app);
        float normalizedScaleFactor = deviceInfoProvider.getNormalizedSizeScaleFactor(app);
        // Bottom and right are capped one pixel inside the display, so the rectangle never extends
        // past the frame edge.
        int canvasBottom = Math.min(displayMetrics.heightPixels - 1, state.Coordinates.bottom);
        canvasBottom = state.BottomLimit == null ? canvasBottom : Math.min(canvasBottom, state.BottomLimit);
        int canvasRight = Math.min(displayMetrics.widthPixels - 1, state.Coordinates.right);
        canvasRight = state.RightLimit == null ? canvasRight : Math.min(canvasRight, state.RightLimit);
        int topAddition = state.TopAddition == null ? 0 : state.TopAddition;
        int canvasTop = state.Coordinates.top - topAddition;
        canvasTop = state.TopLimit == null ? canvasTop : Math.max(state.TopLimit - topAddition, canvasTop);
        // The left limit is skipped when the view has a left addition, so the original left edge
        // is kept.
        int canvasLeft = (state.LeftLimit == null || state.HasLeftAddition) ? state.Coordinates.left : Math.max(state.LeftLimit, state.Coordinates.left);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int horizontalPadding = deviceInfoProvider.getHorizontalPadding(app);
            out.left = Math.round(canvasLeft / normalizedScaleFactor);
            out.right = Math.round(canvasRight / normalizedScaleFactor);
            out.top = Math.round(canvasTop / normalizedScaleFactor) + horizontalPadding;
            out.bottom = Math.round(canvasBottom / normalizedScaleFactor) + horizontalPadding;
        } else {
            int horizontalPadding = deviceInfoProvider.getHorizontalPadding(app);
            out.left = Math.round(canvasLeft / normalizedScaleFactor) + horizontalPadding;
            out.right = Math.round(canvasRight / normalizedScaleFactor) + horizontalPadding;
            out.top = Math.round(canvasTop / normalizedScaleFactor);
            out.bottom = Math.round(canvasBottom / normalizedScaleFactor);
        }
    }

    /**
     * Called after each real frame. It keeps the encoder's previous frame buffer for
     * getLastFrame() and saves the current orientation, which getLastFrame() later uses to choose
     * its crop.
     */
    private void updateLastFrameBuffer() {
        int orientation = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getScreenOrientation(JalvibexEnvironment.getInstance().getApplication());
        setLastFrameBuffer(mMediaCodecWrapper.getPreviousFrameBuffer());
        JalvibexPreferences preferences = JalvibexEnvironment.getInstance().getPreferences();
        preferences.putHaveScreenshot(true);
        preferences.putScreenshotOrientation(orientation);
    }

    /**
     * Clears the preference flag and the buffer together, so after a placeholder getLastFrame()
     * cannot return older real content.
     */
    private void resetLastFrameBuffer() {
        JalvibexPreferences preferences = JalvibexEnvironment.getInstance().getPreferences();
        preferences.putHaveScreenshot(false);
        setLastFrameBuffer(null);
    }

    private void setLastFrameBuffer(ByteBuffer value) {
        synchronized (mLastFrameBufferSyncObject) {
            mLastFrameBuffer = value;
        }
    }
    //endregion

    //region Encoding methods
    private void encodePlaceholder(long timeStampMs, boolean isLocalSecureMode) {
        setLocalSecureMode(isLocalSecureMode);
        getPlaceholderFrameBuffer().rewind();
        mMediaCodecWrapper.encode(getPlaceholderFrameBuffer(), timeStampMs * 1000);
        resetLastFrameBuffer();
    }

    /**
     * A real frame always ends local secure mode and becomes the stored last frame.
     */
    private void encodeRealFrame(long timeStampMs, ByteBuffer buffer) {
        setLocalSecureMode(false);
        mMediaCodecWrapper.encode(buffer, timeStampMs * 1000);
        updateLastFrameBuffer();
    }
    //endregion

    //region Private classes and interfaces
    @TargetApi(21)
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener{
        @Override
        public void onImageAvailable(ImageReader reader) {
            JalvibexEnvironment jalvibexEnvironment = JalvibexEnvironment.getInstance();
            VideoSettings videoSettings = jalvibexEnvironment.getVideoSettings();
            Image image = null;

            synchronized (mEncodingSynchronizeObject) {
                // Images that arrive after stop() are ignored.
                if (!mIsScreenCaptureStarted) {
                    return;
                }

                try{
                    // Returns null when no new image is queued, in which case nothing is encoded.
                    image = mImageReader.acquireLatestImage();

                    if(image != null){
                        long currentTimeMs = System.currentTimeMillis();
                        boolean isAfterRestart = isAfterRestart();
                        boolean isStartNewFragment = false;

                        // Opens a fragment after a restart or once the maximum duration has
                        // passed. For example, with a 60 s maximum and a start at 0 ms, a frame at
                        // 60000 ms rolls over. currentTimeMs then becomes the start time the
                        // encoder reports.
                        if (isAfterRestart || currentTimeMs - mFirstFrameTimestampMs >= videoSettings.getMaxFragmentDurationSec() * 1000L) {
                            currentTimeMs = initializeEncoder(currentTimeMs);
                            isStartNewFragment = true;
                        }

                        int currentRotationAngle = jalvibexEnvironment.getDeviceInfoProvider().getRotationAngle(jalvibexEnvironment.getApplication());
                        int screenOrientation = jalvibexEnvironment.getDeviceInfoProvider().getScreenOrientation(jalvibexEnvironment.getApplication());
                        boolean isOrientationChanged = updateLastRotationAngle(currentRotationAngle);
                        // Compares against the previous rotation time recorded in secure mode,
                        // before this frame can update it.
                        boolean isOrientationChangedRecently = currentTimeMs - mRotationAngleChangedInSecureModeMs < KEEP_SECURE_MODE_AFTER_ORIENTATION_CHANGED_PERIOD_MS;

                        // Secure mode, or a rotation within the last 700 ms, encodes a placeholder
                        // and drops any pending skipped frame. A rotation seen here opens a 700 ms
                        // window that outlasts secure mode itself. Local secure mode is set only
                        // for the recent-rotation case.
                        if (jalvibexEnvironment.isGlobalOrActivitySecureMode() || isOrientationChangedRecently) {
                            mSkipFramesHelper.cancelSkippedFrameEncoding();

                            if (isOrientationChanged) {
                                mRotationAngleChangedInSecureModeMs = currentTimeMs;
                            }

                            encodePlaceholder(currentTimeMs, isOrientationChangedRecently);

                            return;
                        }

                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();

                        // The helper has already saved this masked frame for later. An empty
                        // fragment gets a placeholder, so it starts with a frame. A new fragment
                        // that already has data re-encodes the previous frame at its start.
                        // Otherwise nothing is encoded now.
                        if (mSkipFramesHelper.shouldSkipFrame(planes[0], isOrientationChanged, currentTimeMs, screenOrientation, isAfterRestart)) {
                            if (isAfterRestart || (isStartNewFragment && !mMediaCodecWrapper.hasData())) {
                                encodePlaceholder(currentTimeMs, true);
                            } else if (isStartNewFragment) {
                                mMediaCodecWrapper.encode(mMediaCodecWrapper.getPreviousFrameBuffer(), currentTimeMs * 1000);
                            }

                            return;
                        }

                        // A stable fresh frame supersedes any delayed encoding of a saved frame.
                        mSkipFramesHelper.cancelSkippedFrameEncoding();
                        SecureViewsAreaType areaType = hideSecureViews(buffer, planes[0].getRowStride(), planes[0].getPixelStride(), currentTimeMs, screenOrientation);
                        if (areaType == SecureViewsAreaType.WholeScreen) {
                            encodePlaceholder(currentTimeMs, true);
                        } else {
                            encodeRealFrame(currentTimeMs, buffer);
                        }
                    }
                } catch (Exception e){
                    LogWrapper.logException(sLogTag, "onImageAvailable() failed", e);
                } finally {
                    // Closing frees one of the reader's three slots, including on the early
                    // returns above.
                    if(image != null){
                        image.close();
                    }
                }
            }
        }
    }

    /**
     * True from construction or stop() until a video or event-only fragment sets
     * mFirstFrameTimestampMs.
     */
    private boolean isAfterRestart() {
        return mFirstFrameTimestampMs == -1;
    }

    /**
     * Holds frames back while any strategy reports the screen as unstable, saving the latest
     * masked frame. Once the activity lifecycle strategies clear, the saved frame is encoded 100
     * ms later. Start and End skip events are emitted on state changes.
     */
    private class SkipFramesHelper {

        private static final long ENCODE_FRAME_DELAY_MS = 100;
        //region Variables
        private long mSkippedFrameTimestamp;
        /**
         * The latest planned encode time; only a later plan replaces the scheduled runnable.
         */
        private long mStartEncodeFrameTimestamp;
        private ByteBuffer mPreviousFrameBuffer;
        private boolean mEncodePlaceholder;
        /**
         * Every strategy is evaluated on every frame, without stopping at the first match, so
         * mCurrentSkipFramesStrategies reflects all of them.
         */
        private final List<SkipFramesStrategy> mSkipFramesStrategies = new ArrayList<>();
        /**
         * The strategies that fired at their last check; when it empties through lifecycle events,
         * encoding of the saved frame is planned.
         */
        private final HashSet<SkipFramesStrategy> mCurrentSkipFramesStrategies = new HashSet<>();
        private volatile boolean mIsSkippedFrameEncodingPlanned;
        private volatile boolean mIsSkippingFrames;
        //endregion

        //region Constructors
        SkipFramesHelper() {
            mSkipFramesStrategies.add(new TwoStartedActivitiesStrategy());
            mSkipFramesStrategies.add(new AppWindowsNotFocusedStrategy());
            mSkipFramesStrategies.add(new NotOnlyDialogClosedStrategy());
            mSkipFramesStrategies.add(new AppReturnFromBackgroundStrategy());
            mSkipFramesStrategies.add(new DialogClosedStrategy());
            mSkipFramesStrategies.add(new DeviceRotationStrategy());
            mSkipFramesStrategies.add(new ZoomChangedStrategy());
            mSkipFramesStrategies.add(new ScrollPositionChangedStrategy());
            mSkipFramesStrategies.add(new WebPageLoadedStrategy());
        }
        //endregion

        //region Public methods
        boolean shouldSkipFrame(Image.Plane plane, boolean isOrientationChanged, long currentTimeMs, int screenOrientation, boolean isAfterRestart) {
            SecureViewsManager secureViewsManager = JalvibexEnvironment.getInstance().getSecureViewsManager();
            boolean result = shouldSkipFramesForStrategy(secureViewsManager, isOrientationChanged, isAfterRestart);

            if (result) {
                saveSkippedFrame(plane, currentTimeMs, screenOrientation);
            }

            // A SkipFrameEvent is emitted only when the skipping state changes.
            if (mIsSkippingFrames != result) {
                SkipFrameEvent.Type type = result ? SkipFrameEvent.Type.Start : SkipFrameEvent.Type.End;
                JalvibexEnvironment.getInstance().getEventsManager().addSkippedFrameEvent(new SkipFrameEvent(currentTimeMs, type));
            }

            mIsSkippingFrames = result;

            return result;
        }

        /**
         * Removes the pending runnable, forgets the active strategies and closes an open skip
         * period with an End event at the current time.
         */
        void cancelSkippedFrameEncoding() {
            synchronized (mHandler) {
                mHandler.removeCallbacks(mEncoderSkippedFrameRunnable);
            }
            mCurrentSkipFramesStrategies.clear();
            mIsSkippedFrameEncodingPlanned = false;

            if (mIsSkippingFrames) {
                mIsSkippingFrames = false;
                JalvibexEnvironment.getInstance().getEventsManager().addSkippedFrameEvent(new SkipFrameEvent(System.currentTimeMillis(), SkipFrameEvent.Type.End));
            }
        }

        public boolean isSkippedFrameEncodingPlanned() {
            return mIsSkippedFrameEncodingPlanned;
        }

        //endregion

        //region Private methods
        private boolean shouldSkipFramesForStrategy(SecureViewsManager secureViewsManager, boolean isOrientationChanged, boolean isFirstFrameInGeneration) {
            boolean result = false;

            for (SkipFramesStrategy strategy : mSkipFramesStrategies) {
                if (strategy.shouldSkipFrames(secureViewsManager, JalvibexEnvironment.getInstance().getActivityLifecycleInfoProvider(), isFirstFrameInGeneration, isOrientationChanged)) {
                    mCurrentSkipFramesStrategies.add(strategy);
                    result = true;
                } else {
                    mCurrentSkipFramesStrategies.remove(strategy);
                }
            }

            return result;
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void saveSkippedFrame(Image.Plane plane, long currentTimeMs, int screenOrientation) {
            mSkippedFrameTimestamp = currentTimeMs;
            SecureViewsAreaType areaType = hideSecureViews(plane.getBuffer(), plane.getRowStride(), plane.getPixelStride(), currentTimeMs, screenOrientation);
            if (areaType == SecureViewsAreaType.WholeScreen) {
                mEncodePlaceholder = true;
            } else {
                mEncodePlaceholder = false;

                // Reused while the plane's capacity stays the same, and reallocated when it changes.
                if (mPreviousFrameBuffer == null || mPreviousFrameBuffer.capacity() != plane.getBuffer().capacity()) {
                    mPreviousFrameBuffer = ByteBuffer.allocateDirect(plane.getBuffer().capacity());
                }

                plane.getBuffer().rewind();
                mPreviousFrameBuffer.rewind();
                mPreviousFrameBuffer.put(plane.getBuffer());
                mPreviousFrameBuffer.rewind();
            }
        }

        /**
         * Schedules encoding of the saved frame after the delay, only if the new time is later
         * than the last plan. cancelSkippedFrameEncoding() clears the planned flag, so the flag
         * must be set after it.
         */
        private void planToEncodeSkippedFrame(long delay) {
            long newEncodeFrameTimestamp = System.currentTimeMillis() + delay;

            if (newEncodeFrameTimestamp > mStartEncodeFrameTimestamp) {
                mStartEncodeFrameTimestamp = newEncodeFrameTimestamp;
                cancelSkippedFrameEncoding();
                synchronized (mHandler) {
                    mHandler.postDelayed(mEncoderSkippedFrameRunnable, delay);
                }
                mIsSkippedFrameEncodingPlanned = true;
            }
        }

        /**
         * Runs on the handler thread after resume or stop. It drops lifecycle-based strategies
         * that no longer fire. Other strategies stay until the next frame re-checks them, so
         * encoding is planned only when none remain.
         */
        private void handleActivityLifecycleEvent() {
            if (mCurrentSkipFramesStrategies.isEmpty()) {
                return;
            }

            JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
            Iterator<SkipFramesStrategy> iterator = mCurrentSkipFramesStrategies.iterator();

            while (iterator.hasNext()) {
                SkipFramesStrategy strategy = iterator.next();

                if (strategy.isBasedOnActivityLifecycle() && !strategy.shouldSkipFrames(environment.getSecureViewsManager(), environment.getActivityLifecycleInfoProvider(), false, false)) {
                    iterator.remove();
                }
            }

            if (mCurrentSkipFramesStrategies.isEmpty()) {
                planToEncodeSkippedFrame(ENCODE_FRAME_DELAY_MS);
            }
        }
        //endregion

        //region Listeners

        ActivityLifecycleAdapter ActivityLifecycleAdapter = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                synchronized (mHandler) {
                    mHandler.post(mHandleActivityLifecycleEventRunnable);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                synchronized (mHandler) {
                    mHandler.post(mHandleActivityLifecycleEventRunnable);
                }
            }
        };
        //endregion

        //region Runnables

        private Runnable mHandleActivityLifecycleEventRunnable = new Runnable() {
            @Override
            public void run() {
                handleActivityLifecycleEvent();
            }
        };

        /**
         * Encodes the saved frame at the time it was captured, opening a new fragment first when
         * the same rollover rule as live frames applies to that timestamp. It then closes the skip
         * period with an End event at that timestamp.
         */
        private Runnable mEncoderSkippedFrameRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (mEncodingSynchronizeObject) {
                    if (!mIsScreenCaptureStarted) {
                        return;
                    }

                    try {
                        VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();

                        if (isAfterRestart() || mSkippedFrameTimestamp - mFirstFrameTimestampMs >= videoSettings.getMaxFragmentDurationSec() * 1000L) {
                            mSkippedFrameTimestamp = initializeEncoder(mSkippedFrameTimestamp);
                        }

                        if (mEncodePlaceholder) {
                            encodePlaceholder(mSkippedFrameTimestamp, true);
                        } else {
                            encodeRealFrame(mSkippedFrameTimestamp, mPreviousFrameBuffer);
                        }

                        LogWrapper.info(sLogTag, "mEncoderSkippedFrameRunnable executed with timestamp: " + mSkippedFrameTimestamp + "; isPlaceholder: " + mEncodePlaceholder);
                    } catch (Exception e) {
                        LogWrapper.logException(sLogTag, "mEncoderSkippedFrameRunnable failed", e, Scope.Fragment);
                    }
                }

                // Cleared outside the lock, so they reset even when capture has stopped.
                mIsSkippedFrameEncodingPlanned = false;
                if (mIsSkippingFrames) {
                    mIsSkippingFrames = false;
                    JalvibexEnvironment.getInstance().getEventsManager().addSkippedFrameEvent(new SkipFrameEvent(mSkippedFrameTimestamp, SkipFrameEvent.Type.End));
                }
            }
        };
        //endregion
    }
    //endregion

    //region Runnables

    private final Runnable mStartNewFragmentRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSkipFramesHelper.isSkippedFrameEncodingPlanned()) {
                return;
            }

            synchronized (mEncodingSynchronizeObject) {
                if (!mIsScreenCaptureStarted) {
                    return;
                }

                long currentTimeMs = System.currentTimeMillis();

                try {
                    currentTimeMs = initializeEncoder(currentTimeMs);
                    // Start the new fragment with the previously encoded frame
                    mMediaCodecWrapper.encode(mMediaCodecWrapper.getPreviousFrameBuffer(), currentTimeMs * 1000);

                    LogWrapper.info(sLogTag, "mStartNewFragmentRunnable executed with timestamp: " + currentTimeMs);
                } catch (Exception e) {
                    LogWrapper.logException(sLogTag, "mStartNewFragmentRunnable failed", e, Scope.Fragment);
                }
            }
        }
    };
    //endregion

    //region Private classes

    private class CollectEventsOnlyHelper {

        //region Variables
        private ScheduledFuture<?> mScheduledFuture;
        /**
         * The path of the current event-only fragment, used as the VideoInfoItem key when its
         * duration is written.
         */
        private String mCurrentOutputPath;
        //endregion

        //region Public methods
        synchronized void stopTimer() {
            // Switching before cancelling lets the final fragment get its duration and events cap,
            // since switchEventsFragments() returns at once when no timer is set.
            switchEventsFragments(false);
            if (mScheduledFuture != null) {
                mScheduledFuture.cancel(false);
                mScheduledFuture = null;
            }
        }

        /**
         * Idempotent while a timer is running.
         */
        synchronized void startTimer() {
            if (mScheduledFuture != null) {
                return;
            }

            // The period is in seconds; a 60 s maximum switches fragments at 0, 60 and 120 s.
            long period = JalvibexEnvironment.getInstance().getVideoSettings().getMaxFragmentDurationSec();
            mScheduledFuture = JalvibexEnvironment.getInstance().getTimerWorker()
                    .scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            switchEventsFragments(true);
                        }
                    }, 0, period, TimeUnit.SECONDS);
        }
        //endregion

        //region Private methods
        private synchronized void switchEventsFragments(boolean startNew) {
            // Synchronized on the helper, so stopTimer() and timer ticks never interleave.
            try {
                if (mScheduledFuture == null) {
                    return;
                }

                long updatedCurrentTimeMs = System.currentTimeMillis();

                // The first tick after a restart has no previous fragment to close, and the events
                // manager is told it is after a restart.
                boolean isAfterRestart = isAfterRestart();

                if (!isAfterRestart) {
                    long durationMs = updatedCurrentTimeMs - mFirstFrameTimestampMs;
                    VideoInfoItem currentItem = mVideoInfo.get(mCurrentOutputPath);

                    if (currentItem == null) {
                        LogWrapper.warn(sLogTag, "Didn't find VideoInfoItem for path [" + mCurrentOutputPath + "] in updateVideoInfoItem() method. durationMs = " + durationMs);
                    } else {
                        currentItem.DurationMs = durationMs;
                    }

                    mVideoInfo.put(mCurrentOutputPath, currentItem);
                    LogWrapper.info(sLogTag, "Finish fragment without video with path [" + mCurrentOutputPath + "] and duration " + durationMs);
                }

                if (startNew) {
                    VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();
                    mCurrentOutputPath = JalvibexEnvironment.getInstance().getResourceStore().getVideoFragmentPath(updatedCurrentTimeMs, videoSettings.getFileExtension(), true);
                    JalvibexEnvironment.getInstance().getEventsManager().setEventsFilePath(mCurrentOutputPath, updatedCurrentTimeMs, isAfterRestart);
                    mVideoInfo.put(mCurrentOutputPath, new VideoInfoItem(updatedCurrentTimeMs, false));
                    // The empty file gives the event-only fragment an entry on disk even though no
                    // video is written.
                    FileUtils.createNewFileSilently(new File(mCurrentOutputPath), true);
                    mFirstFrameTimestampMs = updatedCurrentTimeMs;
                    LogWrapper.info(sLogTag, "Start fragment without video with path [" + mCurrentOutputPath + "] and timestamp " + updatedCurrentTimeMs);
                } else {
                    // On stop, no new fragment opens and events are capped at the current time.
                    JalvibexEnvironment.getInstance().getEventsManager().setMaxTimestamp(updatedCurrentTimeMs);
                }
            } catch (Exception e) {
                LogWrapper.logException(sLogTag, "switchEventsFragments() failed", e, Scope.Generation);
            }
        }
        //endregion
    }
    //endregion
}
