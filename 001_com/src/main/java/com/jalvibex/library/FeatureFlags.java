package com.jalvibex.library;

/**
 * Features the device or the loaded libraries switch off.
 */
final class FeatureFlags {
    private FeatureFlags() {
    }

    /**
     * True when the app runs restricted (an instant app): storage, charging and Bluetooth figures
     * are not read.
     */
    static boolean isEnabled() {
        return DeviceFlags.isRestricted();
    }

    /** Native calls are skipped while the SDK's native library is not loaded. */
    static boolean isNativeDisabled() {
        return !JalvibexCore.getInstance().isMainLibLoaded();
    }

    /** A restricted app (instant app) shows no notification of the SDK. */
    static boolean isNotificationDisabled() {
        return DeviceFlags.isRestricted();
    }
}
