package com.jalvibex.library.task;

import androidx.annotation.Nullable;

/**
 * Outcome of a background task: a result, or the error that stopped it.
 */
public class AsyncTaskResult<T> {
    @Nullable private final T result;
    @Nullable private final Throwable error;

    public AsyncTaskResult(@Nullable T result) {
        this.result = result;
        this.error = null;
    }

    public AsyncTaskResult(@Nullable Throwable error) {
        this.result = null;
        this.error = error;
    }

    @Nullable
    public T getResult() {
        return result;
    }

    @Nullable
    public Throwable getError() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }
}
