package com.jalvibex.library;

/**
 * Skips frames while a secure WebView is shown or was shown within the last 500 ms: its masked
 * areas come from the page, so such a frame is not kept even after masking.
 */
public class FrameStrategy implements SendPolicy {
    @Override
    public boolean shouldSend(SecureViewManager secureViewManager, ActivityWatcher activityWatcher, boolean isStartRecord, boolean allowPlayerUI, long videoDuration) {
        return secureViewManager.hasWebViewVisibleAfter(System.currentTimeMillis() - 500);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
