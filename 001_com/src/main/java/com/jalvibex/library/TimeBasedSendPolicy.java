/*
 * Send policy that answers from the secure view manager alone, asking about the moment 500 ms
 * before now, and always reports itself disabled.
 */
package com.jalvibex.library;

public class TimeBasedSendPolicy implements SendPolicy {
    @Override
    public boolean shouldSend(SecureViewManager secureViewManager,
                              ActivityWatcher activityWatcher,
                              boolean isStartRecord,
                              boolean allowPlayerUI,
                              long videoDuration) {
        return secureViewManager.hasActiveSecure(System.currentTimeMillis() - 500);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
