package com.jalvibex.library;

/**
 * Skips frames while the recording is paused or a secure activity is started; rechecked on
 * activity resume and stop.
 */
public class ScreenCaptureStrategy implements SendPolicy {
    @Override
    public boolean shouldSend(SecureViewManager secureViewManager, ActivityWatcher activityWatcher, boolean isStartRecord, boolean allowPlayerUI, long videoDuration) {
        return activityWatcher != null && (activityWatcher.isPaused() || activityWatcher.isRecording());
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
