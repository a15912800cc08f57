package com.jalvibex.library.util;

import androidx.annotation.Nullable;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future completed from outside by set(value). Only the first completion (set or cancel)
 * counts; get blocks until then.
 */
public class SettableFuture<T> implements Future<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile T value;
    private volatile boolean cancelled;

    /**
     * @return false when the future was already completed
     */
    public boolean set(@Nullable T value) {
        synchronized (done) {
            if (done.getCount() == 0) {
                return false;
            }
            this.value = value;
            done.countDown();
            return true;
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (done) {
            if (done.getCount() == 0) {
                return false;
            }
            cancelled = true;
            done.countDown();
            return true;
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        done.await();
        return result();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return result();
    }

    private T result() {
        if (cancelled) {
            throw new CancellationException();
        }
        return value;
    }
}
