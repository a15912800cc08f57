/*
 * Callbacks for the two buttons of the library's dialogs.
 */
package com.jalvibex.library.dialog;

public interface OnGeneralButtonsClickListener {
    void onPositiveButtonClick();
    void onNegativeButtonClick();
}
