/*
 * Helpers that call Kotlin suspend functions from Java by blocking the thread, retry a task with
 * random pauses, and read the kernel clock tick rate. runSuspendSafely turns exceptions from
 * runSuspendBlocking into null, so null means a failure or an API level below N.
 */
package com.jalvibex.library;

import android.os.Build;
import android.system.Os;
import android.system.OsConstants;

import java.util.Random;
import java.util.function.Function;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

public abstract class RuntimeUtils {
    /**
     * Blocks the calling thread until action completes, passing it the coroutine continuation;
     * below API N it returns null without running action.
     */
    public static Object runSuspendBlocking(Function action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> action.apply(continuation));
        }
        return null;
    }

    public static Object runSuspendSafely(Function action) {
        try {
            return runSuspendBlocking(action);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs the task up to count times and stops at the first success. After each failure it sleeps
     * a random 0 to waitMillisecs - 1 ms, which needs waitMillisecs above 0 because nextInt
     * rejects other bounds. An interrupt during sleep restores the flag and ends the retries.
     */
    public static void retryRun(RetryTask runnable, int count, int waitMillisecs, final String tag) {
        Random random = new Random();

        if (count < 1)
            return;

        for (int i = 0; i < count; ++i) {
            try {
                runnable.run();
                break;
            } catch (Throwable e) {
                DebugLog.error(tag, "Failed to execute runnable", e);
            }

            try {
                Thread.sleep(random.nextInt(waitMillisecs));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static Long getClockTicksPerSecond() {
        try {
            return Os.sysconf(OsConstants._SC_CLK_TCK);
        } catch (Throwable e) {
            DebugLog.error("RuntimeUtils", "Failed to get ticks per second", e);
            return null;
        }
    }

    public interface RetryTask {
        void run();
    }
}
