/*
 * Decides capture from touch timing around a window start. A call with shouldStartCapture resets
 * that start and snapshots the capture-started state and whether a gesture occurred in the last
 * second. Capture then holds for 1500 ms after the start if such a gesture occurred, or while a
 * touch falls within the last 300 ms and the window is under 700 ms old, or under 1500 ms when
 * capture had started.
 */
package com.jalvibex.library.screencapture.policy;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.input.InputHistory;

public class TouchTimingPolicy implements CapturePolicy {

    /**
     * Zero until the first shouldStartCapture call, so all window tests fail and capture is
     * refused before then.
     */
    private long lastCaptureTime;

    private boolean isActivityVisible;
    private boolean wasTouchActive;

    @Override
    public boolean shouldCapture(InputHistory inputHistory, ActivityTracker activityTracker, boolean wasPauseCapture, boolean shouldStartCapture) {
        long currentTime = System.currentTimeMillis();

        JalvibexCore jalvibexCore = JalvibexCore.getInstance();

        if (shouldStartCapture) {
            lastCaptureTime = currentTime;
            isActivityVisible = jalvibexCore.getCaptureState().isStarted();
            wasTouchActive = inputHistory.hasGestureSince(currentTime - 1000);
        }

        boolean isTouchActive = inputHistory.hasTouchSince(currentTime - 300);

        boolean isTouchRecently = currentTime - lastCaptureTime < 700;
        boolean isTouchDurationShort = currentTime - lastCaptureTime < 1500;

        return wasTouchActive && (currentTime - lastCaptureTime < 1500)
                || (isTouchActive && (isTouchRecently || (isActivityVisible && isTouchDurationShort)));
    }

    @Override
    public boolean isPaused() {
        return false;
    }
}
