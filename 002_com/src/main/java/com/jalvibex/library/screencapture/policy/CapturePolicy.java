/*
 * Decides, per call, whether screen capture should run, and reports whether the policy is paused.
 */
package com.jalvibex.library.screencapture.policy;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.input.InputHistory;

public interface CapturePolicy {
    boolean shouldCapture(InputHistory inputHistory, ActivityTracker activityTracker, boolean wasPauseCapture, boolean shouldStartCapture);
    boolean isPaused();
}
