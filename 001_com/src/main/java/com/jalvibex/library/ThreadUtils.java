/*
 * Static helpers that send Runnables to the main, export and aux Handlers from ThreadHelper, to a
 * lazily built shared thread pool, or onto a given Handler with a delay, a blocking wait or a
 * repeat. Several public methods are plain aliases of one another. runOrPost chooses between
 * running inline and posting, and isOnHandlerThread compares the handler looper's thread with the
 * caller's thread.
 */
package com.jalvibex.library;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ThreadUtils {
    /**
     * Created on first use by ensureExecutor; volatile so the double-checked locking publishes a
     * fully built pool.
     */
    private static volatile ThreadPoolExecutor executor;

    private static void ensureExecutor() {
        if (executor == null) {
            synchronized (ThreadUtils.class) {
                if (executor == null) {
                    // No core threads and a SynchronousQueue: each task goes to an idle thread or
                    // a new one is started, with no upper bound, and threads idle for 60 seconds
                    // exit.
                    executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
                }
            }
        }
    }

    /**
     * The SDK's state thread is the main thread: JalvibexInternal posts its start and stop steps
     * here and checks isOnThread before it blocks on them.
     */
    public static void post(Runnable runnable) {
        // immediately is true, so the runnable is always queued, even when called on the main
        // thread.
        runOrPost(runnable, ThreadHelper.getMainHandler(), true);
    }

    public static boolean isOnThread() {
        return isOnMainThread();
    }

    public static void execute(Runnable runnable) {
        executeInBackground(runnable);
    }

    public static void executeDelayed(Handler handler, Runnable runnable, long delayMs) {
        postDelayedOn(runnable, handler, delayMs);
    }

    public static void executeInBackground(Runnable runnable) {
        ensureExecutor();
        executor.execute(runnable);
    }

    public static void runDelayed(Handler handler, Runnable runnable, long delayMs) {
        postDelayedOn(runnable, handler, delayMs);
    }

    public static boolean runAndAwait(Handler handler, final Runnable runnable, long timeout) {
        // Running inline on the handler's own thread avoids waiting on a latch that only this
        // blocked thread could count down.
        if (isOnHandlerThread(handler)) {
            runnable.run();
            return true;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        handler.post(() -> {
            try {
                runnable.run();
            } finally {
                latch.countDown();
            }
        });
        try {
            // False means the timeout passed or the wait was interrupted; the posted runnable
            // stays queued and may still run later.
            return latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static Runnable schedulePeriodic(final Handler handler, final Runnable task, long initialDelayMs, final long periodMs) {
        // A period of 0 is allowed and reposts the task straight after each run.
        if (task == null || periodMs < 0) {
            return null;
        }
        // Set to true once the returned hook cancels the schedule.
        final AtomicBoolean started = new AtomicBoolean(false);
        final Runnable periodicTask = new Runnable() {
            @Override
            public void run() {
                if (started.get()) {
                    return;
                }
                task.run();
                // Checked again after the task so a cancel issued during task.run stops the next
                // repost.
                if (!started.get()) {
                    handler.postDelayed(this, periodMs);
                }
            }
        };
        if (initialDelayMs <= 0) {
            handler.post(periodicTask);
        } else {
            handler.postDelayed(periodicTask, initialDelayMs);
        }

        // Return a canceling hook.
        return () -> {
            started.set(true);
            // removeCallbacks drops a pending run; the flag covers a run already under way.
            handler.removeCallbacks(periodicTask);
        };
    }

    public static void postToWorkerThread(Runnable runnable) {
        runOrPost(runnable, ThreadHelper.getExportHandler(), false);
    }

    public static void postToMainThread(Runnable runnable) {
        runOrPost(runnable, ThreadHelper.getMainHandler(), false);
    }

    public static void runOnMainThread(Runnable runnable) {
        // Passes immediately as true, so the runnable is always posted, the same as post.
        runOrPost(runnable, ThreadHelper.getMainHandler(), true);
    }

    public static void postToBackgroundHandler(Runnable runnable) {
        runOrPost(runnable, ThreadHelper.getAuxHandler(), false);
    }

    public static boolean isOnMainThread() {
        return isOnHandlerThread(ThreadHelper.getMainHandler());
    }

    private static void runOrPost(Runnable runnable, Handler handler, boolean immediately) {
        if (runnable == null) {
            return;
        }
        // With immediately false, a caller already on the handler's thread runs the task
        // synchronously, ahead of any work already queued there.
        if (!immediately && isOnHandlerThread(handler)) {
            // Already on the handler's thread: run it here
            runnable.run();
        } else {
            // Otherwise post it to the handler
            handler.post(runnable);
        }
    }

    private static void postDelayedOn(Runnable runnable, Handler handler, long delayMs) {
        if (runnable == null) {
            return;
        }
        handler.postDelayed(runnable, delayMs);
    }

    static boolean isOnHandlerThread(Handler handler) {
        // A null handler throws NullPointerException here, since getLooper is called on it.
        return handler.getLooper().getThread() == Thread.currentThread();
    }
}
