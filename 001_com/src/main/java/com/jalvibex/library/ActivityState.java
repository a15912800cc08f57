package com.jalvibex.library;

import android.app.Activity;
import android.view.View;

/**
 * Window state of an activity, read before the SDK's notification is shown (JalvibexInternal).
 */
final class ActivityState {
    private ActivityState() {
    }

    /** Its window's content is shown on screen. */
    static boolean isVisible(Activity activity) {
        View decor = decorView(activity);
        return decor != null && decor.isShown();
    }

    /** Its window is attached, so a notification can point at it. */
    static boolean isReady(Activity activity) {
        View decor = decorView(activity);
        return decor != null && decor.getWindowToken() != null;
    }

    private static View decorView(Activity activity) {
        return activity == null || activity.getWindow() == null ? null : activity.getWindow().peekDecorView();
    }
}
