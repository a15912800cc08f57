/*
 * Send policy that allows sending only within one second after the app came to the foreground, and
 * only while a non-secure view is visible; isEnabled reports false.
 */
package com.jalvibex.library;

public class ForegroundTimeoutGate implements SendPolicy {
    @Override
    public boolean shouldSend(SecureViewManager secureViewManager, ActivityWatcher activityWatcher, boolean isFirstFrame, boolean isAppForeground, long timestamp) {
        return System.currentTimeMillis() - JalvibexCore.getInstance().state.getLastAppGoToForegroundTimestamp() < 1000L && secureViewManager.hasVisibleNonSecureView();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
