package com.jalvibex.library;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.common.Callback1;
import com.jalvibex.library.contracts.performance.Span;
import com.jalvibex.library.contracts.performance.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A transaction: the root span of a trace, with a name, a sampling flag and its child spans.
 */
public final class TransactionImpl extends NestedSpan implements Transaction {
    @NonNull private final String name;
    private volatile boolean sampled;
    private final CopyOnWriteArrayList<NestedSpan> children = new CopyOnWriteArrayList<>();

    public TransactionImpl(@NonNull String name, @NonNull String operation, boolean sampled, @NonNull Callback1<Span> onFinished) {
        this(name, operation, sampled, onFinished, System.currentTimeMillis(), SystemClock.elapsedRealtimeNanos());
    }

    public TransactionImpl(@NonNull String name, @NonNull String operation, boolean sampled, @NonNull Callback1<Span> onFinished,
                           long startTimestampMs, long startTimestampNanos) {
        super(null, UUID.randomUUID().toString().replace("-", ""), operation, null, onFinished, startTimestampMs, startTimestampNanos);
        this.name = name;
        this.sampled = sampled;
    }

    void addChild(@NonNull NestedSpan child) {
        children.add(child);
    }

    @NonNull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isSampled() {
        return sampled;
    }

    /**
     * Tail sampling keeps a transaction that lost the head-sampling decision.
     */
    public void promoteToSampled() {
        sampled = true;
    }

    /**
     * @param active true for a mid-flight snapshot of a running transaction; unfinished spans are
     *               then measured up to now
     */
    @NonNull
    public TransactionSnapshot createSnapshot(boolean active) {
        long now = SystemClock.elapsedRealtimeNanos();
        List<TransactionSnapshot.SpanData> spans = new ArrayList<>(children.size());
        for (NestedSpan child : children) {
            spans.add(new TransactionSnapshot.SpanData(child, startNanos, now));
        }
        return new TransactionSnapshot(this, active, now, spans);
    }
}
