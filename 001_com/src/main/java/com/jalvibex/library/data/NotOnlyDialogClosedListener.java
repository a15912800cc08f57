package com.jalvibex.library.data;

/**
 * Told when a window other than a dialog was closed.
 */
public interface NotOnlyDialogClosedListener {
    void onNotOnlyDialogClosed();
}
