/*
 * Runs one-shot leak checks on one shared, lazily created scheduled executor. scheduleOnce always
 * goes through executor(), which uses double-checked locking so that only one executor is ever
 * built. The worker is a daemon thread, so it never keeps the JVM alive. It may also time out
 * after 30 idle seconds and is recreated on the next task. The shown code never shuts the executor
 * down.
 */
package com.jalvibex.library.leak.detection;

import androidx.annotation.NonNull;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A single-threaded daemon scheduler for one-shot leak checks.
 *
 * <p>The {@link ScheduledThreadPoolExecutor} is created lazily, removes cancelled
 * tasks from its queue and lets its only thread time out when idle.
 */
final class LeakCheckScheduler {

    private static final String THREAD_NAME = "JalvibexLeakCheck";

    /** Idle timeout of the worker thread. */
    private static final long KEEP_ALIVE_SECONDS = 30;

    /**
     * volatile is needed for double-checked locking, so readers outside the lock see a fully
     * configured executor.
     */
    private static volatile ScheduledThreadPoolExecutor sExecutor;

    private LeakCheckScheduler() {
    }

    @NonNull
    static ScheduledFuture<?> scheduleOnce(@NonNull Runnable runnable, long delay, @NonNull TimeUnit timeUnit) {
        return executor().schedule(runnable, delay, timeUnit);
    }

    @NonNull
    private static ScheduledThreadPoolExecutor executor() {
        ScheduledThreadPoolExecutor executor = sExecutor;
        if (executor == null) {
            synchronized (LeakCheckScheduler.class) {
                // Reading the field again under the lock stops two racing callers from both
                // creating an executor.
                executor = sExecutor;
                if (executor == null) {
                    executor = new ScheduledThreadPoolExecutor(1, daemonFactory());
                    executor.setRemoveOnCancelPolicy(true);
                    // The keep-alive must be positive before allowCoreThreadTimeOut(true), or that
                    // call throws IllegalArgumentException.
                    executor.setKeepAliveTime(KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
                    // The single thread is a core thread, so without this call the keep-alive
                    // would never apply to it.
                    executor.allowCoreThreadTimeOut(true);
                    // The field is published only after configuration is complete.
                    sExecutor = executor;
                }
            }
        }

        return executor;
    }

    @NonNull
    private static ThreadFactory daemonFactory() {
        return runnable -> {
            final Thread thread = new Thread(runnable, THREAD_NAME);
            thread.setDaemon(true);
            return thread;
        };
    }
}
