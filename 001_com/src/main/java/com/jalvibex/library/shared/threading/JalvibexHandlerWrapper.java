/*
 * Routes Runnables and callbacks to Android Handler loopers and to two lazily created thread
 * pools. Handler work goes through dispatch, dispatchAtFrontOfQueue or dispatchDelayed. These drop
 * a null action and compare the handler's looper thread with the caller's thread to choose between
 * running inline and posting. The named-thread helpers get their handlers from JalvibexHandlers.
 * The await variants block the caller on a CountDownLatch until the work finishes or the timeout
 * passes. ScheduledTask reposts itself on a handler to repeat work at a steady rate and resyncs
 * after long lag.
 */
package com.jalvibex.library.shared.threading;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.Callback;
import com.jalvibex.library.contracts.common.Callback1;
import com.jalvibex.library.shared.util.TimeUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static helpers for running work on the Jalvibex looper threads and on two shared pools. The "run"
 * variants execute inline when already on the target thread; the "post" variants always queue,
 * even then.
 */
public final class JalvibexHandlerWrapper {
    /**
     * Both pools are created on first use and never shut down here. Volatile lets the unlocked
     * null checks see fully built executors.
     */
    private static volatile ThreadPoolExecutor executor;
    private static volatile ScheduledThreadPoolExecutor scheduledExecutor;

    private static void ensurePoolExecutor() {
        if (executor == null) {
            synchronized (JalvibexHandlerWrapper.class) {
                if (executor == null) {
                    // Core of 2 threads, a maximum of 5 and a 20-second keep-alive. Because the
                    // LinkedBlockingQueue is unbounded, new work queues once 2 threads are busy,
                    // and the pool never grows past its core size.
                    ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(
                            2, 5, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<>()
                    );
                    // Lets even the core threads exit after 20 idle seconds, so an idle pool holds
                    // no threads at all.
                    poolExecutor.allowCoreThreadTimeOut(true);
                    executor = poolExecutor;
                }
            }
        }
    }

    public static void runOnPoolThread(@NonNull Runnable action) {
        ensurePoolExecutor();
        executor.execute(action);
    }

    private static void ensureScheduledExecutor() {
        if (scheduledExecutor == null) {
            synchronized (JalvibexHandlerWrapper.class) {
                if (scheduledExecutor == null) {
                    // A single thread runs all scheduled work, so one long task delays every other
                    // scheduled task.
                    scheduledExecutor = new ScheduledThreadPoolExecutor(1);
                    // Cancelled futures are removed from the work queue at once instead of staying
                    // there until their due time.
                    scheduledExecutor.setRemoveOnCancelPolicy(true);
                }
            }
        }
    }

    public static ScheduledFuture<?> scheduleOnPoolThread(@NonNull Runnable action, long initialDelay, long delay, TimeUnit unit) {
        ensureScheduledExecutor();
        // With a fixed delay, each run starts delay after the previous one ends, so runs of the
        // same action never overlap.
        return scheduledExecutor.scheduleWithFixedDelay(action, initialDelay, delay, unit);
    }

    public static ScheduledFuture<?> scheduleOnceOnPoolThread(@NonNull Runnable action, long delay, TimeUnit unit) {
        ensureScheduledExecutor();
        return scheduledExecutor.schedule(action, delay, unit);
    }

    /**
     * Returns true only if action finished within timeoutMillis. On timeout, the queued or running
     * action is left alone; only the wait ends.
     */
    public static boolean postAndAwaitOnPoolThread(@NonNull Runnable action, long timeoutMillis) {
        ensurePoolExecutor();
        CountDownLatch latch = new CountDownLatch(1);

        executor.execute(() -> {
            try {
                action.run();
            } finally {
                // Counting down in finally releases the waiter even when action throws.
                latch.countDown();
            }
        });

        try {
            return latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up the stack still see the interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static void runOn(@NonNull Handler handler, @Nullable Runnable action) {
        dispatch(action, handler, false /* async */);
    }

    public static void runAsapOn(@NonNull Handler handler, @Nullable Runnable action) {
        // Like runOn, but when it has to post, the action goes ahead of messages already in the
        // queue.
        dispatchAtFrontOfQueue(action, handler, false /* async */);
    }

    public static <T> void runOn(@NonNull Handler handler, @NonNull Callback1<T> action, @Nullable T arg) {
        if (isCurrentThread(handler)) {
            action.run(arg);
        } else {
            handler.post(() -> action.run(arg));
        }
    }

    public static <T> void postTo(@NonNull Handler handler, @NonNull Callback1<T> action, @Nullable T arg) {
        // Always posts, even from the handler's own thread, so the action runs only after the
        // current message returns.
        dispatch(() -> action.run(arg), handler, true /* async */);
    }

    public static void postDelayed(@NonNull Handler handler, @Nullable Runnable action, long delayMillis) {
        dispatchDelayed(action, handler, delayMillis);
    }

    public static void postDelayedToMainThread(@Nullable Runnable action, long delayMillis) {
        dispatchDelayed(action, JalvibexHandlers.getMain(), delayMillis);
    }

    public static boolean postAndAwait(@NonNull Handler handler, @NonNull Runnable action, long timeoutMillis) {
        // Runs inline on the looper thread. Posting and then waiting there would block the only
        // thread able to run the action, so the wait would always time out.
        if (isOnLooperThread(handler)) {
            action.run();

            return true;
        }

        CountDownLatch latch = new CountDownLatch(1);
        // Set on timeout or interrupt so that a wrapped copy still queued skips action. A run that
        // has already begun still completes.
        AtomicBoolean canceled = new AtomicBoolean(false);
        Runnable wrapped = () -> {
            try {
                if (!canceled.get()) {
                    action.run();
                }
            } finally {
                latch.countDown();
            }
        };

        handler.post(wrapped);

        boolean completed;
        try {
            completed = latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            canceled.set(true);
            // Removes the wrapped post if it is still pending, so it never runs after the caller
            // has given up.
            handler.removeCallbacks(wrapped);

            return false;
        }

        if (!completed) {
            canceled.set(true);
            handler.removeCallbacks(wrapped);
        }

        return completed;
    }

    @Nullable
    public static ScheduledTask scheduleOn(@NonNull Handler handler, @Nullable Runnable action, long initialDelayMillis, long interval) {
        if (action == null) {
            return null;
        }

        ScheduledTask task = new ScheduledTask(handler, action, interval);
        task.start(initialDelayMillis);

        return task;
    }

    public static void runOnEventsThread(@Nullable Runnable action) {
        dispatch(action, JalvibexHandlers.getEvents(), false /* async */);
    }

    public static void postToEventsThread(@Nullable Runnable action) {
        dispatch(action, JalvibexHandlers.getEvents(), true /* async */);
    }

    public static void runOnExportThread(@Nullable Runnable action) {
        dispatch(action, JalvibexHandlers.getExport(), false /* async */);
    }

    public static void postToExportThread(@Nullable Runnable action) {
        dispatch(action, JalvibexHandlers.getExport(), true /* async */);
    }

    public static void runOnMainThread(@Nullable Runnable action) {
        dispatch(action, JalvibexHandlers.getMain(), false /* async */);
    }

    public static void postToMainThread(@Nullable Runnable action) {
        dispatch(action, JalvibexHandlers.getMain(), true /* async */);
    }

    public static void runOnAuxThread(@Nullable Runnable action) {
        dispatch(action, JalvibexHandlers.getAux(), false /* async */);
    }

    public static void postToAuxThread(@Nullable Runnable action) {
        dispatch(action, JalvibexHandlers.getAux(), true /* async */);
    }

    public static void runOnStorageThread(@Nullable Runnable action) {
        dispatch(action, JalvibexHandlers.getStorage(), false /* async */);
    }

    public static void postToStorageThread(@Nullable Runnable action) {
        dispatch(action, JalvibexHandlers.getStorage(), true /* async */);
    }

    public static boolean isMainThread() {
        return isOnLooperThread(JalvibexHandlers.getMain());
    }

    public static boolean isEventsThread() {
        return isOnLooperThread(JalvibexHandlers.getEvents());
    }

    public static boolean isExportThread() {
        return isOnLooperThread(JalvibexHandlers.getExport());
    }

    public static boolean isAuxThread() {
        return isOnLooperThread(JalvibexHandlers.getAux());
    }

    public static boolean isStorageThread() {
        return isOnLooperThread(JalvibexHandlers.getStorage());
    }

    public static boolean isCurrentThread(@NonNull Handler handler) {
        return isOnLooperThread(handler);
    }

    private static void dispatch(Runnable action, Handler handler, boolean mustRunAsync) {
        if (action == null) {
            return;
        }

        // mustRunAsync forces a post even when the caller is already on the target thread.
        if (mustRunAsync || !isOnLooperThread(handler)) {
            handler.post(action);
        } else {
            action.run();
        }
    }

    private static void dispatchAtFrontOfQueue(Runnable action, Handler handler, boolean mustRunAsync) {
        if (action == null) {
            return;
        }

        if (mustRunAsync || !isOnLooperThread(handler)) {
            handler.postAtFrontOfQueue(action);
        } else {
            action.run();
        }
    }

    private static void dispatchDelayed(Runnable runnable, Handler handler, long delayMillis) {
        if (runnable == null) {
            return;
        }

        // Always posts, even with a zero delay from the target thread itself.
        handler.postDelayed(runnable, delayMillis);
    }

    static boolean isOnLooperThread(Handler handler) {
        // Compares the looper's thread with the caller's thread. Every run-inline decision in this
        // class depends on this test.
        return handler.getLooper().getThread() == Thread.currentThread();
    }

    @Nullable
    public static Callback createBoundCallback(@Nullable Handler handler, @Nullable Runnable action) {
        if (handler == null || action == null) {
            return null;
        }

        return new BoundCallback(handler, action);
    }

    private static final class BoundCallback implements Callback {
        private final Handler handler;
        private final Runnable runnable;

        BoundCallback(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        @Override
        public void execute(Object data) {
            this.handler.post(this.runnable);
        }
    }

    /**
     * Repeats a task on a handler at a fixed rate measured from due times, not from the end of
     * each run, so a slow run shortens the next delay.
     */
    public static final class ScheduledTask implements Runnable {
        private final Handler handler;
        private final Runnable task;
        private final long interval;
        /**
         * Set to twice the interval. Once the schedule falls further behind than this, run resyncs
         * to the current time instead of running back-to-back catch-up runs.
         */
        private final long lagThreshold;
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        /**
         * -1 marks a task that was never started; run ignores any posting until start sets this
         * field.
         */
        private long lastRunMillis = -1;

        ScheduledTask(Handler handler, Runnable task, long interval) {
            // A zero interval would leave nextDelay at 0 on every run and repost without end, so
            // only positive values are accepted.
            if (interval <= 0) {
                throw new IllegalArgumentException("Interval must be > 0");
            }

            this.handler = handler;
            this.task = task;
            this.interval = interval;
            this.lagThreshold = 2 * interval;
        }

        void start(long initialDelayMillis) {
            if (this.cancelled.get()) {
                return;
            }

            // Base time for the first lag check: the due time of the first run, so the second run
            // targets one interval after it.
            this.lastRunMillis = TimeUtils.monotonicWallTimeMillis() + Math.max(0, initialDelayMillis);

            // Launch loop after the initial delay
            handler.postDelayed(this, initialDelayMillis);
        }

        @Override
        public void run() {
            if (this.cancelled.get()) {
                return;
            }

            // If start() wasn't called, do nothing
            if (this.lastRunMillis < 0) {
                return;
            }

            long now = TimeUtils.monotonicWallTimeMillis();

            // resync if the loop fell more than two intervals behind
            if (this.lastRunMillis < (now - this.lagThreshold)) {
                this.lastRunMillis = now;
            }

            // run task
            this.task.run();

            // wait for next interval
            now = TimeUtils.monotonicWallTimeMillis();

            this.lastRunMillis += this.interval;

            // Example with interval 100 and lagThreshold 200. If lastRunMillis is 1000 and the run
            // fires at 1150, no resync happens (1000 is not below 950). A task ending at 1160
            // moves lastRunMillis to 1100, so nextDelay is max(0, -60) = 0 and the run repeats at
            // once to catch up. Firing at 1250 instead resyncs to 1250, and the next target
            // becomes 1350.
            long nextDelay = Math.max(0, this.lastRunMillis - now);

            // schedule next run if not canceled
            if (!this.cancelled.get()) {
                // Checked again after the task so that a cancel made inside the task, or during
                // it, stops the loop.
                this.handler.postDelayed(this, nextDelay);
            }
        }

        /**
         * getAndSet ensures that only the first cancel removes pending posts. After that, run
         * returns early and never reposts.
         */
        public void cancel() {
            // cancel the loop
            if (!this.cancelled.getAndSet(true)) {
                // if posted, remove it
                this.handler.removeCallbacks(this);
            }
        }
    }
}
