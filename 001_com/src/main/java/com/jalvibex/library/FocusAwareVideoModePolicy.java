/*
 * Send policy that reports itself as disabled but, when asked, decides from the default display's
 * orientation and whether the top activity's window has focus. As a side effect, each call stores
 * the current focus flag in the shared core state.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.view.Display;

import com.jalvibex.library.data.InternalVideoMode;

public class FocusAwareVideoModePolicy implements SendPolicy {

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean shouldSend(SecureViewManager secureViewManager, ActivityWatcher rc, boolean sendPreLaunch, boolean recording, long lastOnResumeTimestamp) {
        // Any video mode other than V2 never sends.
        if (JalvibexCore.getInstance().getVideoConfig().getVideoMode() != InternalVideoMode.V2) {
            return false;
        }

        Activity activity = ActivityTracker.getInstance().getTopActivity();
        int orientation = WindowTracker.getInstance().getDeviceOrientation(Display.DEFAULT_DISPLAY).getValue();
        boolean hasFocus = WindowTracker.getInstance().hasAppWindowFocus(activity);
        // The flag is written before the result is computed, so the shared state updates even when
        // orientation is not 1 and the method returns false.
        JalvibexCore.getInstance().state.setAppWindowHasFocus(hasFocus);

        // Only for orientation 1: no window focus, or focus gained less than 150 ms ago without a pre-launch request
        long timeSinceAppWindowFocused = System.currentTimeMillis() - JalvibexCore.getInstance().state.getLastAppWindowFocusedTimestamp();
        return orientation == 1 && (!hasFocus || (!sendPreLaunch && timeSinceAppWindowFocused < 150L));
    }
}
