package com.jalvibex.library.leak.deep;

import androidx.annotation.Nullable;

import com.jalvibex.library.leak.MemoryLeakMode;

/**
 * Pure policy for <em>when</em> deep analysis may run. Android-free and unit-testable.
 */
public final class DumpModeResolver {

    /**
     * True when any deep mode is configured AND the build admits analysis at all: debuggable builds,
     * or any build under {@link MemoryLeakMode#DEEP_EVERYWHERE}.
     */
    public static boolean isDeepEnabled(@Nullable MemoryLeakMode memoryLeakMode, boolean debuggable) {
        // A null or non-deep mode never enables deep analysis, whatever the build type.
        if (memoryLeakMode == null || !memoryLeakMode.isDeep()) {
            return false;
        }
        // Non-debuggable builds need DEEP_EVERYWHERE. Plain DEEP only takes effect on debuggable
        // builds.
        return debuggable || memoryLeakMode == MemoryLeakMode.DEEP_EVERYWHERE;
    }

    /**
     * Whether to start a heap dump right now. When deep analysis is enabled, a debug build dumps
     * immediately; any other build dumps only while the app is in the background.
     *
     * @param memoryLeakMode      configured mode; DEEP / DEEP_EVERYWHERE enable deep analysis
     * @param debuggable          true when {@code ApplicationInfo.FLAG_DEBUGGABLE} is set
     * @param appBackgrounded     true when the app is currently in the background
     */
    public static boolean shouldDumpNow(@Nullable MemoryLeakMode memoryLeakMode,
                                        boolean debuggable,
                                        boolean appBackgrounded) {
        if (!isDeepEnabled(memoryLeakMode, debuggable)) {
            return false;
        }
        // Debuggable builds dump regardless of foreground state.
        if (debuggable) {
            return true;
        }
        return appBackgrounded;
    }

    /**
     * @deprecated Use {@link #shouldDumpNow(MemoryLeakMode, boolean, boolean)}.
     */
    @Deprecated
    public static boolean shouldDumpInProcess(@Nullable MemoryLeakMode memoryLeakMode,
                                              boolean debuggable) {
        // Passes appBackgrounded as false, so this is true only for debuggable builds with a deep
        // mode.
        return shouldDumpNow(memoryLeakMode, debuggable, false);
    }

    private DumpModeResolver() {
    }
}
