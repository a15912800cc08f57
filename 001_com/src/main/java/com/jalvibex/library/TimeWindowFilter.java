/*
 * A send policy that always reports itself disabled; when asked, it allows sending only if a
 * secure view was active within the last 500 ms.
 */
package com.jalvibex.library;

public class TimeWindowFilter implements SendPolicy {
    @Override
    public boolean shouldSend(SecureViewManager secureViewManager, ActivityWatcher recordingControl, boolean dataFound, boolean firstRecordingRequest, long targetTimestamp) {
        return secureViewManager.hasViewActive(System.currentTimeMillis() - 500);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
