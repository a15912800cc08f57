/*
 * SendPolicy that reports itself disabled and, when asked, decides from web view activity near the
 * current wall-clock time.
 */
package com.jalvibex.library;

public class TimeWindowPolicy implements SendPolicy {
    private static final long RECENT_WINDOW_MS = 150;
    private static final long FUTURE_WINDOW_MS = 500;

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean shouldSend(SecureViewManager secureViewMgr, ActivityWatcher control,
                              boolean noFrame, boolean floating, long nowMs) {
        // Uses the wall clock, not nowMs, and consults no other parameter. At 10000 ms it asks
        // about activity since 9850 and after 9500.
        long currentTime = System.currentTimeMillis();
        boolean hasRecentWebView = secureViewMgr.hasWebViewActive(currentTime - RECENT_WINDOW_MS);
        boolean hasFutureWebView = secureViewMgr.hasWebViewAfter(currentTime - FUTURE_WINDOW_MS);
        return hasRecentWebView || hasFutureWebView;
    }
}
