/*
 * Splits a recording into fixed-length segments. start schedules rotateSegment(true) at once and
 * then once per max fragment duration. Each run records the duration of the closing segment, opens
 * a new fragment path with an empty file and a new VideoInfoItem, and points event recording at
 * it. stop makes a final rotation without a new fragment and then cancels the schedule. All three
 * methods synchronize on the instance, so a scheduled rotation and stop never overlap.
 */
package com.jalvibex.library.screencapture;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.util.FastFileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class VideoSegmentScheduler {

    private static final String LOG_TAG = "a";

    private final WeakReference screenCaptureRef;
    private String currentPath;
    private ScheduledFuture scheduledTask;

    public VideoSegmentScheduler(ScreenCapture screenCapture) {
        screenCaptureRef = new WeakReference(screenCapture);
    }

    synchronized void rotateSegment(boolean createNewFragment) {
        try {
            // No schedule means the scheduler is not started or already stopped. This also makes a
            // scheduled run that waited on the lock during stop return without doing anything.
            if (scheduledTask == null)
                return;

            final ScreenCapture screenCapture = (ScreenCapture) screenCaptureRef.get();
            if (screenCapture == null)
                return;

            final long nowMs = System.currentTimeMillis();

            // When no first frame has been set, the duration update is skipped and the events of
            // the new fragment start with the reset flag set.
            boolean shouldResetFirstFrame = screenCapture.isFirstFrameUnset();
            if (!shouldResetFirstFrame) {
                // A first frame at 10,000 ms and a current time of 70,000 ms give a duration of
                // 60,000 ms.
                long durationMs = nowMs - screenCapture.getFirstFrameTimestamp();
                VideoInfoItem itemVideoInfo = screenCapture.getVideoInfo().get(currentPath);
                if (itemVideoInfo == null) {
                    JalvibexLog.logWarning(
                            LOG_TAG,
                            "Didn't find VideoInfoItem for path [" + currentPath
                            + "] in updateVideoInfoItem() method. durationMs = " + durationMs
                    );
                } else {
                    itemVideoInfo.DurationMs = durationMs;
                }
                screenCapture.getVideoInfo().put(currentPath, itemVideoInfo);

                JalvibexCore.getInstance().setVideoFlag(false);
            }

            final JalvibexCore sdk = JalvibexCore.getInstance();
            if (createNewFragment) {
                currentPath = sdk.getCaptureStorage().nextVideoFragmentPath(nowMs, sdk.getVideoConfig().getFileExtension());

                sdk.getEventRecorder().addEventToAll(currentPath, nowMs, shouldResetFirstFrame);

                VideoInfoItem newVideoInfo = new VideoInfoItem(
                        nowMs, false, sdk.getVideoConfig().getVideoOrientation(), sdk.getDiskMemoryLevel()
                );
                screenCapture.getVideoInfo().put(currentPath, newVideoInfo);

                // The empty fragment file stands for the fragment without video: the report lists
                // fragments by their files and copies each one's event files beside it.
                FastFileUtils.createFile(new File(currentPath), true);

                // The next rotation measures this fragment's duration from this moment.
                screenCapture.setFirstFrameTimestamp(nowMs);
            } else {
                sdk.getEventRecorder().addEventToAll(currentPath, nowMs, false);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLog.logError(LOG_TAG, "switchEventsFragments() failed", e);
        }
    }

    synchronized void stop() {
        // The final rotation runs while scheduledTask is still set, since otherwise it would
        // return early. The last segment gets its duration, and events stay on the current path.
        rotateSegment(false);

        Future task = scheduledTask;
        if (null != task) {
            // cancel(false) does not interrupt a rotation that is already running.
            task.cancel(false);
            scheduledTask = null;
        }
    }

    synchronized void start() {
        if (scheduledTask != null)
            return;

        final JalvibexCore sdk = JalvibexCore.getInstance();
        long fragmentDurationSec = sdk.getVideoConfig().getMaxFragmentDurationSec();

        // An initial delay of 0 opens the first fragment immediately, and each later one opens
        // after fragmentDurationSec seconds.
        scheduledTask = sdk.getScheduler().scheduleAtFixedRate(() -> {
            rotateSegment(true);
        }, 0, fragmentDurationSec, TimeUnit.SECONDS);
    }
}
