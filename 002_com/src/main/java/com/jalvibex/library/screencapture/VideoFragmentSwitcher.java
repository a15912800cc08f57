/*
 * Splits a recording into fixed-length fragments. startScheduling runs switchFragment on the
 * background executor immediately and then every fragment-duration seconds. Each run records the
 * finished fragment's duration, refreshes disk usage, then creates a new file path, info item and
 * event-log fragment. stopScheduling finishes the last fragment without opening another, then
 * cancels the task. All three methods synchronize on this instance, so a scheduled switch never
 * interleaves with a stop.
 */
package com.jalvibex.library.screencapture;

import android.support.annotation.NonNull;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.util.FileDeleter;
import com.jalvibex.library.util.Logger;

import java.io.File;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class VideoFragmentSwitcher {
    private static final String logTag = VideoFragmentSwitcher.class.getSimpleName();

    private String currentPath;
    private ScheduledFuture<?> scheduledTask;

    private final ScreenCaptureController captureState;

    public VideoFragmentSwitcher(
            @NonNull ScreenCaptureController captureState) {
        this.captureState = captureState;
    }

    synchronized void stopScheduling() {
        // This runs while scheduledTask is still set; switchFragment returns early when it is
        // null, so the last fragment would otherwise never be finished.
        switchFragment(false);

        if (scheduledTask != null) {
            // cancel(false) does not interrupt a run. A run already waiting on this lock proceeds
            // afterward, sees a null task and returns.
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
    }

    synchronized void startScheduling() {
        // Repeated starts are ignored while a task exists.
        if (scheduledTask != null) {
            return;
        }

        long frequency = JalvibexCore.getInstance().getVideoOptions().getFragmentDuration();

        // The initial delay is 0, so the first fragment opens at once. For example, a duration of
        // 10 switches at 0, 10, 20 seconds and so on.
        scheduledTask =
                JalvibexCore.getInstance().getBackgroundExecutor().scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        switchFragment(true);
                    }
                },
                        0, frequency, TimeUnit.SECONDS);
    }

    private synchronized void switchFragment(boolean startNext) {
        try {
            if (scheduledTask == null) {
                return;
            }

            final long newTime = System.currentTimeMillis();
            // After an interruption the previous fragment's duration and the disk level are not
            // updated, and the flag is passed to startFragment for the new one.
            final boolean interrupted = captureState.isInterrupted();

            if (!interrupted) {
                // finish the previous fragment
                final long leftTime = newTime - captureState.getFragmentStartTime();
                VideoInfoItem videoInfoItem = captureState.getVideoInfoItems().get(currentPath);
                if (videoInfoItem != null) {
                    videoInfoItem.DurationMs = leftTime;
                    captureState.getVideoInfoItems().put(currentPath, videoInfoItem);
                } else {
                    Logger.debug(logTag, "Didn't find VideoInfoItem for path [" + currentPath + "] in updateVideoInfoItem() method. durationMs = " + leftTime);
                }

                // update disk usage
                JalvibexCore
                        .getInstance()
                        .updateDiskMemoryLevel(false);
            }

            JalvibexCore core = JalvibexCore.getInstance();
            if (startNext) {
                // start the next fragment
                String eventsDir = core.getVideoOptions().getEventsDirectory();
                currentPath =
                        core
                                .getScreenshotStore()
                                .createVideoFilePath(newTime, eventsDir, true);
                core
                        .getEventLogger()
                        .startFragment(
                                currentPath, newTime, interrupted);

                VideoInfoItem nextInfoItem =
                        new VideoInfoItem(
                                newTime,
                                false,
                                core.getVideoOptions().getFrameRate(),
                                core.getDiskMemoryLevel());
                captureState.getVideoInfoItems().put(currentPath, nextInfoItem);

                FileDeleter.delete(new File(currentPath), true);

                // update internal state
                captureState.setFragmentStartTime(newTime);
            } else {
                // no next fragment, close the current one
                core
                        .getEventLogger()
                        .finishFragment(newTime);
            }
        } catch (Exception | OutOfMemoryError e) {
            // Errors are logged, not rethrown. A throwing run would suppress all later runs of a
            // fixed-rate task.
            Logger.error(logTag, "switchEventsFragments() failed", e);
        }
    }
}
