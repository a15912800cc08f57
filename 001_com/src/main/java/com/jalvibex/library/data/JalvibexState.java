package com.jalvibex.library.data;

/**
 * State of the SDK shared by its parts: when a window other than a dialog was last closed, when
 * the app last came to the foreground, and when its window last gained focus.
 */
public class JalvibexState {
    private volatile long closeNotOnlyDialogTimestamp;
    private volatile long lastAppGoToForegroundTimestamp;
    private volatile NotOnlyDialogClosedListener notOnlyDialogClosedListener;
    private volatile boolean appWindowHasFocus;
    private volatile long lastAppWindowFocusedTimestamp;

    public void setNotOnlyDialogClosedListener(NotOnlyDialogClosedListener listener) {
        notOnlyDialogClosedListener = listener;
    }

    /**
     * Records the time and tells the listener.
     */
    public void updateCloseNotOnlyDialogTimestamp() {
        closeNotOnlyDialogTimestamp = System.currentTimeMillis();
        NotOnlyDialogClosedListener listener = notOnlyDialogClosedListener;
        if (listener != null) {
            listener.onNotOnlyDialogClosed();
        }
    }

    /** Records the time a dialog closed, which getLastCloseDialogTimestamp reads. */
    public void updateCloseDialogTimestamp() {
        closeNotOnlyDialogTimestamp = System.currentTimeMillis();
    }

    public long getLastCloseDialogTimestamp() {
        return closeNotOnlyDialogTimestamp;
    }

    /**
     * Records the app window's focus; the time is kept when focus is gained.
     */
    public void setAppWindowHasFocus(boolean hasFocus) {
        if (hasFocus && !appWindowHasFocus) {
            lastAppWindowFocusedTimestamp = System.currentTimeMillis();
        }
        appWindowHasFocus = hasFocus;
    }

    public long getLastAppWindowFocusedTimestamp() {
        return lastAppWindowFocusedTimestamp;
    }

    public long getLastAppGoToForegroundTimestamp() {
        return lastAppGoToForegroundTimestamp;
    }

    public void setLastAppGoToForegroundTimestamp(long timestamp) {
        lastAppGoToForegroundTimestamp = timestamp;
    }
}
