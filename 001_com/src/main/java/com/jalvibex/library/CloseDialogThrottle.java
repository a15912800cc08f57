/*
 * Sends only when a view matches the flag and the last dialog close was within 1000 ms, or within
 * 1500 ms if a keyboard was seen in the last 2500 ms; e.g. a close 1200 ms ago counts only with a
 * keyboard.
 */
package com.jalvibex.library;

public class CloseDialogThrottle implements SendPolicy {
    @Override
    public boolean shouldSend(SecureViewManager viewManager, ActivityWatcher recordingControl, boolean installedByMe, boolean inForeground, long eventType) {
        final long now = System.currentTimeMillis();
        boolean hasKeyboard = false;
        long window = 1000;
        hasKeyboard = viewManager.hasKeyboardSince(now - 2500);
        if( hasKeyboard ) {
            window = 1500;
        }
        return now - JalvibexCore.getInstance().state.getLastCloseDialogTimestamp() < window &&
                viewManager.hasViewMatchingFlag(true);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
