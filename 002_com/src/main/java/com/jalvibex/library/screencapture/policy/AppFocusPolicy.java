/*
 * Decides capture from app window focus, and only in video mode V2. In portrait it asks for
 * capture when the app window lacks focus, or when capture was not paused and focus was last
 * gained under 150 ms ago. Each call also records the current focus state in the core's state.
 */
package com.jalvibex.library.screencapture.policy;

import android.content.res.Configuration;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.input.InputHistory;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.util.gui.ViewUtils;

public class AppFocusPolicy implements CapturePolicy {

    @Override
    public boolean shouldCapture(InputHistory inputHistory, ActivityTracker activityTracker, boolean wasPauseCapture, boolean shouldStartCapture) {
        final JalvibexCore jalvibexCore = JalvibexCore.getInstance();
        if (jalvibexCore.getVideoOptions().getVideoMode() != InternalVideoMode.V2) {
            return false;
        }
        int orientation = jalvibexCore.getDeviceInfo().getOrientation(jalvibexCore.getApplication());
        boolean isAppInFocus = ViewUtils.hasAppWindowFocus(jalvibexCore.getApplication());
        JalvibexCore.getInstance().state.setAppWindowHasFocus(isAppInFocus);
        // Example: a focus timestamp 100 ms ago gives 100, under 150; one 1000 ms ago gives 1000
        // and fails.
        long lastTimeFocused = System.currentTimeMillis() - JalvibexCore.getInstance().state.getLastAppWindowFocusedTimestamp();
        return orientation == Configuration.ORIENTATION_PORTRAIT && (!isAppInFocus || (!wasPauseCapture && lastTimeFocused < 150));
    }

    @Override
    public boolean isPaused() {
        return false;
    }
}
