package com.jalvibex.library;

/**
 * A send policy that is always enabled and allows sending only when at least two activities have
 * been counted and hasViewInContext holds for the current activity; the other arguments are
 * ignored.
 */
public class SampleRule implements SendPolicy {

    @Override
    public boolean shouldSend(SecureViewManager secureViewManager, ActivityWatcher recordingControl, boolean wasSoftReset, boolean wasManualSend, long elapsedSinceStart) {
        return recordingControl.getActivityCount() >= 2 && secureViewManager.hasViewInContext(recordingControl.getCurrentActivity());
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
