package com.jalvibex.library;

import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.performance.Transaction;

/**
 * The no-op transaction returned while performance monitoring is not running; never sampled.
 */
public final class NoopTransaction extends DefaultSpans implements Transaction {
    public static final NoopTransaction INSTANCE = new NoopTransaction();

    private NoopTransaction() {
    }

    @NonNull
    @Override
    public String getName() {
        return "";
    }

    @Override
    public boolean isSampled() {
        return false;
    }
}
