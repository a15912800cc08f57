package com.jalvibex.library;

import android.app.Activity;

/**
 * Activity checks of the start chain (JalvibexInternal).
 */
final class ActivityUtils {
    private ActivityUtils() {
    }

    /** An activity that can still host a screen: present, not finishing and not destroyed. */
    static boolean isValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** An activity the app marked secure (Jalvibex.addSecureActivity) is not captured. */
    static boolean isExcluded(Activity activity) {
        return activity != null && JalvibexInternal.isSecureActivity(activity.getClass().getName());
    }
}
