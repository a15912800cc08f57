/*
 * Callback pair invoked when a display is shown or hidden.
 */
package com.jalvibex.library;

import android.view.Display;

public interface DisplayCallback
{

    void onDisplayShown(Display display, boolean trackBlockedState);

    void onDisplayHidden(Display display, boolean trackBlockedState);
}
