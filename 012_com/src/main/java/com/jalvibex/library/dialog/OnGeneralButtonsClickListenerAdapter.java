/*
 * A no-op implementation, so callers override only the callbacks they need.
 */
package com.jalvibex.library.dialog;

public class OnGeneralButtonsClickListenerAdapter implements OnGeneralButtonsClickListener {
    @Override
    public void onPositiveButtonClick() { }

    @Override
    public void onNegativeButtonClick() { }
}
