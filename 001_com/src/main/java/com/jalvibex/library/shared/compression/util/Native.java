/*
 * Guards loading of the main native library: both methods are synchronized on the enum class, and
 * load() asks the loader to load only when the library is not yet loaded.
 */
package com.jalvibex.library.shared.compression.util;

import com.jalvibex.library.shared.ndk.JalvibexNativeLoader;

public enum Native {
    ;

    public static synchronized boolean isLoaded() {
        return JalvibexNativeLoader.isMainLibLoaded();
    }

    public static synchronized void load() {
        if (JalvibexNativeLoader.isMainLibLoaded()) {
            // library is already loaded
            return;
        }
        JalvibexNativeLoader.loadDefaultNativeLib();
    }
}
