package com.jalvibex.library;

import com.jalvibex.library.shared.trackers.JalvibexTrackerApplication;

/**
 * Device facts the environment sent to the server depends on (JalvibexCore.createEnvironment).
 */
final class DeviceFlags {
    private DeviceFlags() {
    }

    static boolean isInstantApp() {
        return JalvibexTrackerApplication.getInstance().isInstantApp();
    }

    /** An instant app runs with restricted permissions: storage, battery and network figures are left out. */
    static boolean isRestricted() {
        return isInstantApp();
    }
}
