/*
 * Reduces the configuration orientation from DeviceInfoProvider to Portrait for 1 and Landscape
 * for 2; every other value, including undefined, becomes Mixed.
 */
package com.jalvibex.library;

import com.jalvibex.library.util.DeviceInfoProvider;

public enum Orientation {
    Portrait,
    Landscape,
    Mixed;

    public static Orientation current() {
        return fromConfiguration(DeviceInfoProvider.getInstance().getConfigurationOrientation());
    }

    private static Orientation fromConfiguration(int i) {
        if (i != 1) {
            return i != 2 ? i != 3 ? Mixed : Mixed: Landscape;
        }
        return Portrait;
    }
}
