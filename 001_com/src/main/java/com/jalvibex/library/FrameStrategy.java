package com.jalvibex.library;

/**
 * Skips the frame in which the device's orientation changed: ScreenCapture passes that flag as the
 * policies' fourth argument (false for a single screenshot).
 */
public class FrameStrategy implements SendPolicy {
    @Override
    public boolean shouldSend(SecureViewManager secureViewManager, ActivityWatcher activityWatcher, boolean isStartRecord, boolean orientationChanged, long videoDuration) {
        return orientationChanged;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
