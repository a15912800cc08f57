/*
 * Small runtime helpers: a retry loop for code that may throw, a clock-tick lookup through
 * sysconf, and a kernel version string that prefers /proc/version over the os.version system
 * property. Failures are logged through JalvibexLogger rather than thrown.
 */
package com.jalvibex.library.shared.util;

import android.system.Os;
import android.system.OsConstants;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;

public final class RuntimeUtils {

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Runs the task up to attemptsCount times and returns after the first run that does not throw;
     * every Throwable, Errors included, is logged and retried. After each failure it sleeps a
     * random 0 to maxAttemptDelay-1 ms, also after the last one. Example: 3 attempts, delay 100:
     * fail, sleep 0–99 ms, fail, sleep, succeed, return.
     */
    public static void tryToRun(
            @NonNull ThrowingRunnable runnable,
            int attemptsCount,
            int maxAttemptDelay,
            @NonNull String logTag
    ) {
        if (attemptsCount < 1) {
            return;
        }

        Random random = new Random();

        for (int i = 0; i < attemptsCount; ++i) {
            try {
                runnable.run();
                return;
            } catch (Throwable e) {
                JalvibexLogger.e(logTag, "Failed to execute runnable", e);
            }

            try {
                // Random.nextInt rejects a bound that is not positive, so a zero or negative delay
                // means no wait instead.
                Thread.sleep(maxAttemptDelay > 0 ? random.nextInt(maxAttemptDelay) : 0);
            } catch (InterruptedException e) {
                // Keep the interrupt status and stop retrying.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Yields null instead of throwing when sysconf fails, so callers must handle a missing value.
     */
    @Nullable
    public static Long getTicksPerSecondSafe() {
        Long result = null;
        try {
            result = Os.sysconf(OsConstants._SC_CLK_TCK);
        } catch (Throwable e) {
            JalvibexLogger.e("RuntimeUtils", "Failed to get ticks per second", e);
        }
        return result;
    }

    @Nullable
    public static String getKernelVersion() {
        // The property value is kept when /proc/version is unreadable or reading it throws. An
        // empty file makes readLine return null, and that null replaces it.
        String result = System.getProperty("os.version");

        File kernelVersionFile = new File("/proc/version");
        if (kernelVersionFile.canRead()) {
            try (BufferedReader br = new BufferedReader(new FileReader(kernelVersionFile))) {
                result = br.readLine();
            } catch (IOException e) {
                JalvibexLogger.e("RuntimeUtils", "Exception while attempting to read kernel information", e);
            }
        }

        return result;
    }
}
