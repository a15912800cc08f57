/*
 * Static pass-throughs for synthetic tests. They replace the core's device info provider, init
 * listener and test settings, write warnings through Logger, and call
 * Jalvibex.sendStoredReport(false, null). The class holds no state, and its private constructor
 * prevents instances.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;

/**
 * This class is created just for use with synthetic tests.
 */
@SuppressWarnings({"unused"})
public class SyntheticTestsAdapter {
    private SyntheticTestsAdapter() {}

    public static void setDeviceInfoProvider(DeviceInfoProvider deviceInfoProvider) {
        JalvibexCore.getInstance().setDeviceInfo(deviceInfoProvider);
    }

    public static void setJalvibexEnvironmentListener(JalvibexCore.InitListener initListener) {
        JalvibexCore.getInstance().setInitListener(initListener);
    }

    public static void logWarn(String tag, String message) {
        Logger.warn(tag, message);
    }

    public static void removeCurrentGeneration() {
        // Only delegates; what happens to stored reports is decided by sendStoredReport.
        Jalvibex.sendStoredReport(false, null);
    }

    public static void setJalvibexEnvironmentTestSettings(JalvibexEnvironmentTestSettings settings) {
        JalvibexCore.getInstance().setTestSettings(settings);
    }
}
