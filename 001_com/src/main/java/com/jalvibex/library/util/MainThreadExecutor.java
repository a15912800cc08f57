package com.jalvibex.library.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.jalvibex.library.ThreadHelper;

/**
 * Runs work on the main thread through the SDK's main handler.
 */
public final class MainThreadExecutor {
    private MainThreadExecutor() {
    }

    public interface Action {
        void perform() throws Exception;
    }

    @NonNull
    public static Handler getHandler() {
        return ThreadHelper.getMainHandler();
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs at once when called on the main thread, otherwise posts.
     */
    public static void execute(@NonNull Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    public static void runOnMainThread(@NonNull Runnable runnable) {
        execute(runnable);
    }

    public static void post(@NonNull Runnable runnable) {
        getHandler().post(runnable);
    }

    public static void schedule(@NonNull Runnable runnable, long delayMs) {
        getHandler().postDelayed(runnable, delayMs);
    }

    /**
     * Performs the action on the main thread; when it throws, it is tried again after delayMs, at
     * most attempts times in all. The last failure is logged under tag.
     */
    public static void runWithRetry(@NonNull final Action action, final long delayMs, final int attempts, final String tag) {
        execute(new Runnable() {
            private int attempt = 1;

            @Override
            public void run() {
                try {
                    action.perform();
                } catch (Exception e) {
                    if (attempt++ < attempts) {
                        schedule(this, delayMs);
                    } else {
                        Logger.logError(tag, "Action failed after " + attempts + " attempts", e);
                    }
                }
            }
        });
    }
}
