package com.jalvibex.library.shared.types;

import com.jalvibex.library.shared.util.TimeUtils;

import java.util.concurrent.TimeUnit;

/**
 * Enables also resetting of the CountDownLatch.
 * Thread-safe: yes
 */
public final class ResettableCountDownLatch {
    private final Object lock = new Object();
    private final int initialCount;
    private int count;
    /**
     * Incremented by reset(). Each waiter remembers the value it started with, so a reset releases
     * it even though count goes back above zero.
     */
    private int generation;

    /**
     * Constructs a {@code ResettableCountDownLatch} initialized with the given count.
     *
     * @param count the number of times {@link #countDown} must be invoked
     *              before threads can pass through {@link #await}
     * @throws IllegalArgumentException if {@code count} is negative
     */
    public ResettableCountDownLatch(int count) {
        if (count < 0) throw new IllegalArgumentException("count < 0");
        this.initialCount = count;
        this.count = count;
        generation = 0;
    }

    /**
     * Causes the current thread to wait until the latch has counted down to zero, unless the thread is interrupted.
     * <p>If the current count is zero then this method returns immediately.
     * <p>If the current count is greater than zero then the current thread becomes disabled for thread scheduling
     * purposes and lies dormant until one of two things happen:
     * <ul>
     * <li>The count reaches zero due to invocations of the {@link #countDown} method;
     * <li>Some other thread {@linkplain Thread#interrupt interrupts} the current thread.
     * </ul>
     * <p>If the current thread
     * <ul>
     * <li>has its interrupt status set on entry to this method; or
     * <li>is {@linkplain Thread#interrupt interrupted} while waiting,
     * </ul>
     * then {@link InterruptedException} is thrown and the current thread's interrupted status is cleared.
     *
     * @throws InterruptedException if the current thread is interrupted while waiting
     */
    public void await() throws InterruptedException {
        synchronized (lock) {
            // Captured once on entry. If generation changes, reset() has run and this wait ends.
            int startGeneration = generation;
            // The loop also absorbs spurious wakeups from Object.wait.
            while (count > 0 && generation == startGeneration)
                lock.wait();
        }
    }

    /**
     * Causes the current thread to wait until the latch has counted down to zero, unless the thread is interrupted, or the specified waiting time elapses.
     * <p>If the current count is zero then this method returns immediately with the value {@code true}.
     * <p>If the current count is greater than zero then the current thread becomes disabled for thread scheduling purposes and lies dormant until one of three things happen:
     * <ul>
     * <li>The count reaches zero due to invocations of the {@link #countDown} method;
     * <li>Some other thread {@linkplain Thread#interrupt interrupts} the current thread; or
     * <li>The specified waiting time elapses.
     * </ul>
     * <p>If the count reaches zero then the method returns with the value {@code true}.
     * <p>If the current thread:
     * <ul>
     * <li>has its interrupt status set on entry to this method; or
     * <li>is {@linkplain Thread#interrupt interrupted} while waiting,
     * </ul>
     * then {@link InterruptedException} is thrown and the current thread's interrupted status is cleared.
     * <p>If the specified waiting time elapses then the value {@code false} is returned.
     * If the time is less than or equal to zero, the method will not wait at all.
     *
     * @param timeout the maximum time to wait
     * @param unit    the time unit of the {@code timeout} argument
     * @return {@code true} if the count reached zero and {@code false} if the waiting time elapsed before the count reached zero
     * @throws InterruptedException if the current thread is interrupted while waiting
     */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        // The deadline is fixed before taking the lock, so time spent blocked on the monitor
        // counts against the timeout.
        long nanosTimeout = unit.toNanos(timeout);
        long deadline = System.nanoTime() + nanosTimeout;
        synchronized (lock) {
            int startGeneration = generation;
            while (count > 0 && generation == startGeneration) {
                // A timeout of zero or less returns false at once while the count is still
                // positive.
                if (nanosTimeout <= 0)
                    return false;
                // Object.wait takes millis plus leftover nanos. For example, 2,500,000 ns becomes
                // 2 ms and 500,000 ns.
                lock.wait(nanosTimeout / TimeUtils.NANOSECONDS_IN_MILLISECOND, (int) (nanosTimeout % TimeUtils.NANOSECONDS_IN_MILLISECOND));
                // Recomputed from the fixed deadline, so an early wakeup does not restart the full
                // timeout.
                nanosTimeout = deadline - System.nanoTime();
            }
            // Also returns true when released by reset(), not only when the count reaches zero.
            return true;
        }
    }

    /**
     * Decrements the count of the latch, releasing all waiting threads if the count reaches zero.
     * <p>If the current count is greater than zero then it is decremented. If the new count is zero then all waiting threads are re-enabled for thread scheduling purposes.
     * <p>If the current count equals zero then nothing happens.
     */
    public void countDown() {
        synchronized (lock) {
            // The count never goes below zero; extra countDown calls have no effect.
            if (count > 0) {
                --count;
                if (count == 0) {
                    // Waiters are woken only on the transition to zero. Each decrement before that
                    // leaves them waiting.
                    lock.notifyAll();
                }
            }
        }
    }

    /**
     * Reset latch.
     * <p>Current count will be set to start count. All threads that were waiting
     * for this countdown will proceed.
     */
    public void reset() {
        synchronized (lock) {
            // Restores the initial count and bumps generation, so current waiters return. Threads
            // that call await afterwards wait for the new round.
            count = initialCount;
            ++generation;
            lock.notifyAll();
        }
    }

    /**
     * Returns the current count.
     * <p>This method is typically used for debugging and testing purposes.
     *
     * @return the current count
     */
    public int getCount() {
        synchronized (lock) {
            return count;
        }
    }

    /**
     * Returns the start count.
     * <p>This method is typically used for debugging and testing purposes.
     *
     * @return the start count
     */
    public int getStartCount() {
        // No lock is needed because initialCount is final.
        return initialCount;
    }

    /**
     * Returns a string identifying this latch, as well as its state.
     * The state, in brackets, includes the String {@code "Count ="} followed by the current count.
     *
     * @return a string identifying this latch, as well as its state
     */
    @Override
    public String toString() {
        return super.toString() + "[Count = " + getCount() + "]";
    }
}
