/*
 * Forces a new video fragment on the capture handler. ScreenCapture posts it about 1.1 times the
 * maximum fragment duration after each fragment opens, and at once for immediate flushes. It runs
 * under the shared capture lock, so frame handling cannot interleave with the switch.
 */
package com.jalvibex.library.screencapture;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.EmptyHooks;
import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage.DiskMemoryLevel;
import com.jalvibex.library.shared.util.TimeUtils;

class StartFragmentRunnable implements Runnable {
    final ScreenCapture capture;

    StartFragmentRunnable(ScreenCapture capture) {
        this.capture = capture;
    }

    @Override
    public void run() {
        EmptyHooks.doNothing();
        capture.lock.lock();
        try {
            // While a skipped frame is pending outside frequency mode, the switch is re-posted so
            // that cached frame is encoded into the current fragment first.
            if (capture.frameSkipper.isScheduled() && capture.frameSkipper.getMode() != ScreenCapture.SkipMode.FramesFrequency) {
                capture.handler.removeCallbacks(capture.startFragmentRunnable);
                capture.handler.post(capture.startFragmentRunnable);
            } else if (capture.isCapturing) {
                long timestamp = System.currentTimeMillis();
                timestamp = capture.startNewFragment(timestamp);

                if (JalvibexCore.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Normal) {
                    // The encoder's last buffer is re-encoded at the new start so the fragment
                    // begins with a frame.
                    capture.encoder.encodeFrame(capture.encoder.getFrameBuffer(), timestamp * TimeUtils.MICROSECONDS_IN_MILLISECOND);
                    JalvibexLog.logInfo(ScreenCapture.TAG, "mStartNewFragmentRunnable executed with timestamp: " + timestamp);
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLog.logError(ScreenCapture.TAG, "mStartNewFragmentRunnable failed", e);
        } finally {
            capture.lock.unlock();
        }
    }
}
