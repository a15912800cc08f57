/*
 * Forwards each call unchanged: a listener and test settings to JalvibexCore, a warning to
 * JalvibexLog, and a generation removal to JalvibexInternal with false and null as its arguments.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;

/**
 * Static pass-throughs for tests into JalvibexCore, JalvibexLog and JalvibexInternal. It is never
 * instantiated.
 */
public class SyntheticTestsAdapter {
    private SyntheticTestsAdapter() {}

    public static void setJalvibexEnvironmentListener(JalvibexCore.Listener bl) {
        JalvibexCore.getInstance().addListener(bl);
    }


    public static void logWarn(final String tag, final String msg) {
        JalvibexLog.logWarning(tag, msg);
    }

    public static void removeCurrentGeneration()
    {
        JalvibexInternal.removeGeneration(false, null);
    }

    public static void setJalvibexEnvironmentTestSettings(JalvibexEnvironmentTestSettings bes) {
        JalvibexCore.getInstance().setTestSettings(bes);
    }
}
