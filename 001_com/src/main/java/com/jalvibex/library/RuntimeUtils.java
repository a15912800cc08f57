/*
 * Static helpers. runBlocking runs a function with a kotlinx coroutine continuation on the calling
 * thread, and runSuspendSafely maps any Exception from it to null. retry reruns a task up to n
 * times with a random pause after each failure. getClockTicksPerSecond reads _SC_CLK_TCK through
 * Os.sysconf.
 */
package com.jalvibex.library;

import android.os.Build;
import android.system.Os;
import android.system.OsConstants;

import java.util.Random;
import java.util.function.Function;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

public abstract class RuntimeUtils {

    public static <T> T runBlocking(Function<Continuation<T>, T> f) throws InterruptedException {

        // java.util.function.Function exists only from API 24, so older devices get null without
        // running f.
        if (Build.VERSION.SDK_INT < 24) {
            return null;
        }

        // Blocks the calling thread until the lambda returns, and passes the coroutine
        // continuation to f.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, continuation) -> {
            return f.apply((Continuation<T>) continuation);
        });
    }

    public static Object runSuspendSafely(Function action) {
        try {
            return runBlocking(action);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Does nothing for n below 1. delay must be positive, because Random.nextInt rejects 0 or less
     * and that exception is not caught. For n=3 and delay=1000, the task runs at most three times,
     * with a pause of 0 to 999 ms after each failure, including the last. An interrupt during a
     * pause restores the flag and stops retrying.
     */
    public static void retry(ThrowingRunnable r, int n, int delay, String logTag) {
        if (n < 1) {
            return;
        }
        Random rand = new Random();
        for (int i = 0; i < n; ++i) {
            try {
                r.run();
                break;
            } catch (Throwable e) {
                Logger.logError(logTag, "Failed to execute runnable", e);
                try {
                    Thread.sleep(rand.nextInt(delay));
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public static Long getClockTicksPerSecond() {
        try {
            // Returned boxed, so failure can be reported as null.
            return Os.sysconf(OsConstants._SC_CLK_TCK);
        } catch (Throwable e) {
            Logger.logError("RuntimeUtils", "Failed to get ticks per second", e);
            return null;
        }
    }

    public interface ThrowingRunnable {
        void run();
    }
}
