package com.jalvibex.library.util;

/**
 * com.jalvibex.library.ThreadUtils under the "UI thread" names of the older code.
 */
public abstract class ThreadUtils extends com.jalvibex.library.ThreadUtils {
    public static void postToUiThread(Runnable runnable) {
        postToMainThread(runnable);
    }

    public static void runOnUiThread(Runnable runnable) {
        runOnMainThread(runnable);
    }
}
