/*
 * Records the screen through MediaProjection into encoded video fragments of bounded length. When
 * recording is declined or not requested, it instead opens an empty event-only fragment file on a
 * fixed timer, so events still get a path and a duration. start either begins that timer directly
 * or launches a permission activity whose result reaches handleActivityResult, which wires an
 * ImageReader to a virtual display. Frames arrive on a background handler thread and are encoded
 * under the shared encoding lock, which stop also holds. mFirstFrameTimestampMs marks the open
 * fragment's start on both paths, and mVideoInfo maps each fragment path to its start time, video
 * flag and duration.
 */
package com.jalvibex.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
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

import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.encode.mediacodec.MediaCodecWrapper;
import com.jalvibex.library.events.EventsManager;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.SizeCompat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScreenCapture {
    private static final String sLogTag = ScreenCapture.class.getSimpleName();

    /**
     * Lazily created singleton returned by getInstance.
     */
    private static ScreenCapture sInstance;
    /**
     * Set in handleActivityResult and stopped and cleared by stop.
     */
    private static MediaProjection sMediaProjection;

    private MediaProjectionManager mProjectionManager;
    private Application mApp;
    private int mWidth;
    private int mHeight;
    private Handler mHandler;
    private CollectEventsOnlyHelper mCollectEventsOnlyHelper;
    private ResourceStore mResourceStore;

    /**
     * -1 means no fragment is open; initializeEncoder and switchEventsFragments set it to the
     * fragment's start in milliseconds.
     */
    private long mFirstFrameTimestampMs = -1;

    /**
     * Comes from JalvibexEnvironment; stop and onImageAvailable both lock it, so teardown cannot
     * run while a frame is being encoded.
     */
    private final Object mEncodingSynchronizeObject;
    /**
     * True only after the projection is granted; onImageAvailable drops every frame while it is
     * false.
     */
    private boolean mIsScreenCaptureStarted;
    private PersistentCompositeVideoInfo mVideoInfo;

    private MediaCodecWrapper mMediaCodecWrapper;

    private Listener mListener;

    private ImageReader mImageReader;
    private VirtualDisplay mVirtualDisplay;

    private ByteBuffer mPlaceholderFrameBuffer;

    public static ScreenCapture getInstance() {
        if (sInstance == null) {
            sInstance = new ScreenCapture();
        }

        return sInstance;
    }

    public void setListener(Listener listener){
        mListener = listener;
    }

    private ScreenCapture() {
        // Image callbacks and the virtual display run on this thread's looper, off the main
        // thread.
        final HandlerThread handlerThread = new HandlerThread("background thread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        mCollectEventsOnlyHelper = new CollectEventsOnlyHelper();
        mEncodingSynchronizeObject = JalvibexEnvironment.getInstance().getVideoEncodingSyncObject();
    }

    public void start(Application application, Activity activity, PersistentCompositeVideoInfo videoInfo,
                      boolean requestExternalStorageAccess, boolean requestVideoRecording) {
        mApp = application;
        mVideoInfo = videoInfo;
        mResourceStore = JalvibexEnvironment.getInstance().getResourceStore();

        // With neither permission requested no projection is needed, so event-only fragments start
        // at once and the listener is told now; otherwise onInitialized waits for
        // handleActivityResult.
        if (!requestVideoRecording && !requestExternalStorageAccess) {
            mCollectEventsOnlyHelper.startTimer();
            if (mListener != null) {
                mListener.onInitialized();
            }
        } else {
            // Kept so handleActivityResult can turn the returned grant into a MediaProjection.
            mProjectionManager = (MediaProjectionManager) mApp.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            Intent intent = RequestPermissionsActivity.getIntent(activity, requestExternalStorageAccess, requestVideoRecording);
            activity.startActivity(intent);
        }
    }

    public void stop() {
        synchronized (mEncodingSynchronizeObject) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The display is released first so it stops writing into the reader's surface
                // before the reader is closed.
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                    mVirtualDisplay = null;
                }

                if (sMediaProjection != null) {
                    sMediaProjection.stop();
                    sMediaProjection = null;
                }

                if (mImageReader != null) {
                    mImageReader.close();
                    mImageReader = null;
                }
            }

            // Closes the last fragment one standard frame before now, in microseconds; with a 40
            // ms frame and now at 10,000 ms it closes at 9,960,000 µs, and a returned end of
            // 9,960,000 with a start of 5,000 ms gives a duration of 4,960 ms.
            if (mMediaCodecWrapper != null) {
                long standardFrameDurationMs = JalvibexEnvironment.getInstance().getVideoSettings().getStandardFrameDuration(TimeUnit.MILLISECONDS);
                long dateNow = new Date().getTime();
                long fragmentEndTimestampMcs = (dateNow - standardFrameDurationMs) * 1000;
                long endTimestampMcs = mMediaCodecWrapper.close(fragmentEndTimestampMcs);
                long fragmentDurationMs = endTimestampMcs / 1000 - mFirstFrameTimestampMs;
                updateVideoInfoItem(fragmentDurationMs);
                JalvibexEnvironment.getInstance().getEventsManager().setMaxTimestamp(dateNow);
                mMediaCodecWrapper = null;
            }

            // Dropped so the next allocation reads the frame size from the current video settings.
            mPlaceholderFrameBuffer = null;

            // Closes any open event-only fragment, so a single stop ends either mode.
            mCollectEventsOnlyHelper.stopTimer();
            mIsScreenCaptureStarted = false;
            mFirstFrameTimestampMs = -1;
        }
    }

    /**
     * When isInBackground is true nothing is set up, yet the listener is still notified at the
     * end.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void handleActivityResult(int resultCode, Intent data, boolean isInBackground)
    {
        if (!isInBackground) {
            // A null data intent means the request was refused; the projection then stays null and
            // counts as not approved.
            sMediaProjection = data == null ? null : mProjectionManager.getMediaProjection(resultCode, data);
            boolean isStoragePermissionApproved = sMediaProjection != null;

            // Runs before capture starts, so stale fragments are cleared before new ones are
            // registered.
            removeExistingFragmentsIfNecessary(isStoragePermissionApproved);

            if (isStoragePermissionApproved) {
                mIsScreenCaptureStarted = true;

                DisplayMetrics metrics = mApp.getResources().getDisplayMetrics();
                int density = metrics.densityDpi;
                int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY;

                // The reader and the virtual display share this size, so each image matches the
                // display.
                SizeCompat frameSize = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getNormalizedDpSize(mApp);
                mWidth = frameSize.getWidth();
                mHeight = frameSize.getHeight();
                // Up to three images are buffered; onImageAvailable uses acquireLatestImage, which
                // discards older ones, so a slow encoder skips frames instead of stalling.
                mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 3);
                mVirtualDisplay = sMediaProjection.createVirtualDisplay("screencap",
                        mWidth, mHeight, density, flags, mImageReader.getSurface(), null, mHandler);
                mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), mHandler);
            } else {

                // Only an Unknown reason is replaced, so a more specific reason already set is
                // kept.
                if (JalvibexEnvironment.getInstance().
                        getNoVideoReason() == JalvibexEnvironment.NoVideoReason.Unknown) {
                    JalvibexEnvironment.getInstance().setNoVideoReason(
                            JalvibexEnvironment.NoVideoReason.UserDisabled);
                }

                // Falls back to event-only fragments so events are still grouped and timed.
                mCollectEventsOnlyHelper.startTimer();
            }
        }

        if (mListener != null) {
            mListener.onInitialized();
        }
    }

    /**
     * Clears stored fragments when the first entry's HasVideo differs from the current mode; the
     * cutoff passed is one millisecond before now, and only one entry is checked.
     */
    private void removeExistingFragmentsIfNecessary(boolean isStorageApproved) {
        Set<Map.Entry<String, VideoInfoItem>> videoInfoItems = mVideoInfo.getEntries();

        if (videoInfoItems.size() > 0) {
            Map.Entry<String, VideoInfoItem> videoInfoItem =
                    videoInfoItems.toArray(
                            new Map.Entry[videoInfoItems.size()])[0];
            VideoInfoItem videoInfo = videoInfoItem.getValue();
            if (videoInfo.HasVideo != isStorageApproved) {
                long timestamp = (new Date().getTime()) - 1;
                mResourceStore.removeOldFragmentsAsync(JalvibexEnvironment.getInstance().getVideoSettings().getFileExtension(), timestamp, true);
            }
        }
    }

    /**
     * Returns null without touching mVideoInfo when there is no wrapper or output path.
     */
    private VideoInfoItem updateVideoInfoItem(long durationMs) {
        if (mMediaCodecWrapper == null
                || mMediaCodecWrapper.getOutputFilePath() == null) {
            return null;
        }

        VideoInfoItem item = mVideoInfo.get(mMediaCodecWrapper.getOutputFilePath());
        if (item == null) {
            LogWrapper.warn(sLogTag, "Didn't find VideoInfoItem for path [" + mMediaCodecWrapper.getOutputFilePath() +
                    "] in updateVideoInfoItem() method. durationMs = " + durationMs);
        } else {
            item.DurationMs = durationMs;
        }
        mVideoInfo.put(mMediaCodecWrapper.getOutputFilePath(), item);
        return item;
    }

    /**
     * Opens the first fragment or rolls over to the next and returns the start time for the
     * triggering frame. On rollover the wrapper is flushed one frame early and its end becomes the
     * new start: at 60,000 ms with a 40 ms frame it flushes at 59,960,000 µs, and a returned
     * 59,960,000 starts the next fragment at 59,960 ms.
     */
    private long initializeEncoder(long timestampMs)
            throws IOException, JalvibexException {
        VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();
        EventsManager eventsManager = JalvibexEnvironment.getInstance().getEventsManager();
        boolean isStart = mMediaCodecWrapper == null;

        if (!isStart) {
            // Duration is measured to the trigger time, before the flush adjusts timestampMs.
            long fragmentDurationMs = (timestampMs - mFirstFrameTimestampMs);
            updateVideoInfoItem(fragmentDurationMs);
        }

        if (mMediaCodecWrapper == null) {
            mMediaCodecWrapper = new MediaCodecWrapper();
            mMediaCodecWrapper.initialize(videoSettings);
        } else {
            long standardFrameDurationMs = videoSettings.getStandardFrameDuration(TimeUnit.MILLISECONDS);
            long fragmentEndTimestampMcs = (timestampMs - standardFrameDurationMs) * 1000;
            long fragmentEndTimestamp = mMediaCodecWrapper.flush(fragmentEndTimestampMcs);
            timestampMs = fragmentEndTimestamp / 1000;
        }

        String fragmentFilePath = JalvibexEnvironment.getInstance().getResourceStore().
                getVideoFragmentPath(timestampMs, videoSettings.getFileExtension()
                        , true);

        // Registered with HasVideo true, and the events manager is pointed at the same path and
        // start time.
        mVideoInfo.put(fragmentFilePath, new VideoInfoItem(timestampMs, true));
        mMediaCodecWrapper.setOutputFilePath(fragmentFilePath);
        eventsManager.setEventsFilePath(mMediaCodecWrapper.getOutputFilePath(), timestampMs);
        LogWrapper.info(sLogTag, "Start fragment with video with path [" + fragmentFilePath + "] and timestamp " + timestampMs);
        mFirstFrameTimestampMs = timestampMs;

        return timestampMs;
    }

    private ByteBuffer getPlaceholderFrameBuffer() {
        if (mPlaceholderFrameBuffer == null) {
            VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();
            // Four bytes per RGBA pixel from the video settings' frame size, so 720 by 1280 gives
            // 3,686,400 bytes.
            int requestedImageSize = videoSettings.getFrameSize().getWidth() * videoSettings.getFrameSize().getHeight() * 4;
            mPlaceholderFrameBuffer = ByteBuffer.allocateDirect(requestedImageSize);
            // put leaves the position at the limit, so callers rewind before each encode.
            mPlaceholderFrameBuffer.put(new byte[requestedImageSize]);
        }

        return mPlaceholderFrameBuffer;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();

            synchronized (mEncodingSynchronizeObject) {
                // Frames after stop or before approval are dropped.
                if (!mIsScreenCaptureStarted) {
                    return;
                }

                try {
                    image = mImageReader.acquireLatestImage();
                    if (image != null) {
                        long dateNowMs = new Date().getTime();
                        long eventTimestampMs = dateNowMs;

                        // A fragment opens on the first frame or once the maximum duration has
                        // passed; with 30 s and a start at 100,000 ms, a frame at 130,000 ms rolls
                        // over.
                        if (mFirstFrameTimestampMs == -1
                                || (dateNowMs - mFirstFrameTimestampMs >= videoSettings.getMaxFragmentDurationSec() * 1000)) {
                            eventTimestampMs = initializeEncoder(dateNowMs);
                        }

                        // In secure mode the zero-filled placeholder is encoded in place of screen
                        // pixels, though the image is still acquired and closed.
                        if (JalvibexEnvironment.getInstance().isSecureMode()) {
                            ByteBuffer buffer = getPlaceholderFrameBuffer();
                            buffer.rewind();

                            mMediaCodecWrapper.encode(buffer, eventTimestampMs * 1000);
                        } else {
                            Image.Plane[] plane = image.getPlanes();
                            ByteBuffer buffer = plane[0].getBuffer();
                            mMediaCodecWrapper.encode(buffer, eventTimestampMs * 1000);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including encoder setup, skips only this frame; finally returns
                    // the image to the reader.
                    LogWrapper.logException(sLogTag, "onImageAvailable() failed", e);
                } finally {
                    if (image != null) {
                        image.close();
                    }
                }
            }
        }
    }

    /**
     * Runs the event-only mode on its own monitor, sharing mFirstFrameTimestampMs and mVideoInfo
     * with the outer class.
     */
    private class CollectEventsOnlyHelper {
        private String mCurrentOutputPath;
        private ScheduledFuture<?> mScheduledFuture;

        synchronized void stopTimer() {
            // Must run before the future is cleared, because switchEventsFragments returns early
            // once it is null.
            switchEventsFragments(false);

            if (mScheduledFuture != null) {
                mScheduledFuture.cancel(false);
                mScheduledFuture = null;
            }
        }

        synchronized void startTimer() {
            // A second start while the timer runs does nothing.
            if (mScheduledFuture != null) {
                return;
            }
            long maxFragmentDurationSec = JalvibexEnvironment.getInstance().getVideoSettings().getMaxFragmentDurationSec();
            // An initial delay of zero opens the first fragment at once, then a new one every
            // maximum fragment duration.
            mScheduledFuture = JalvibexEnvironment.getInstance().getTimerWorker().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    switchEventsFragments(true);
                }
            }, 0, maxFragmentDurationSec, TimeUnit.SECONDS);
        }

        private synchronized void switchEventsFragments(boolean start) {
            try {
                if (mScheduledFuture == null) {
                    return;
                }

                long timestamp = new Date().getTime();
                // Closes the previous fragment, if one is open, by recording how long it lasted.
                if (mFirstFrameTimestampMs != -1) {

                    long fragmentDuration = timestamp - mFirstFrameTimestampMs;
                    VideoInfoItem videoInfoItem = mVideoInfo.get(mCurrentOutputPath);
                    videoInfoItem.DurationMs = fragmentDuration;
                    mVideoInfo.put(mCurrentOutputPath, videoInfoItem);

                    LogWrapper.info(sLogTag, "Finish fragment without video with path [" + mCurrentOutputPath + "] and duration " + fragmentDuration);
                }

                if (start) {
                    final String videoExtension = JalvibexEnvironment.getInstance().getVideoSettings().getFileExtension();
                    mCurrentOutputPath = JalvibexEnvironment.getInstance().getResourceStore().
                            getVideoFragmentPath(timestamp, videoExtension, true);

                    JalvibexEnvironment.getInstance().getEventsManager().
                            setEventsFilePath(mCurrentOutputPath, timestamp);

                    mVideoInfo.put(mCurrentOutputPath, new VideoInfoItem(timestamp, false));

                    // Creates the file so the path exists on disk though no video is written to
                    // it.
                    FileUtils.createNewFileSilently(new File(mCurrentOutputPath), true);
                    mFirstFrameTimestampMs = timestamp;

                    LogWrapper.info(sLogTag, "Start fragment without video with path [" + mCurrentOutputPath + "] and timestamp " + timestamp);
                } else {
                    // On stop, the events manager's maximum timestamp is set to now.
                    JalvibexEnvironment.getInstance().getEventsManager().
                            setMaxTimestamp(timestamp);
                }
            } catch (Exception e) {
                // Catching here keeps scheduleAtFixedRate running, since a run that throws cancels
                // every later run.
                LogWrapper.logException(sLogTag, "switchEventsFragments() failed", e, Scope.Generation);
            }
        }
    }

    /**
     * onInitialized fires once setup is settled, either directly in start or at the end of
     * handleActivityResult.
     */
    public interface Listener {
        void onInitialized();
    }
}
