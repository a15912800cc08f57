package com.jalvibex.library;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.Callback1;
import com.jalvibex.library.contracts.performance.Span;
import com.jalvibex.library.contracts.performance.SpanStatus;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A span inside a transaction. It shares its transaction's trace id and finish callback; finishing
 * it once records its end time and calls the callback with it.
 */
public class NestedSpan implements Span {
    @Nullable private final NestedSpan parentSpan;
    @NonNull final Callback1<Span> onFinished;
    @NonNull private final String traceId;
    @NonNull private final String spanId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    @NonNull private volatile String operation;
    @Nullable private volatile String description;
    @Nullable private Map<String, Object> attributes;
    @NonNull private volatile SpanStatus status = SpanStatus.OK;
    final long startTimestampMs;
    final long startNanos;
    volatile long endNanos;
    private final AtomicBoolean finished = new AtomicBoolean();

    NestedSpan(@Nullable NestedSpan parentSpan, @NonNull String traceId, @NonNull String operation, @Nullable String description,
               @NonNull Callback1<Span> onFinished, long startTimestampMs, long startNanos) {
        this.parentSpan = parentSpan;
        this.traceId = traceId;
        this.operation = operation;
        this.description = description;
        this.onFinished = onFinished;
        this.startTimestampMs = startTimestampMs;
        this.startNanos = startNanos;
    }

    @Nullable
    public Span getParentSpan() {
        return parentSpan;
    }

    /**
     * The transaction this span belongs to (itself for a transaction).
     */
    @NonNull
    TransactionImpl getTransaction() {
        return parentSpan != null ? parentSpan.getTransaction() : (TransactionImpl) this;
    }

    @NonNull @Override public Span setName(@NonNull String operation) { this.operation = operation; return this; }
    @NonNull @Override public Span setDescription(@Nullable String description) { this.description = description; return this; }
    @NonNull @Override public Span setStatus(@NonNull SpanStatus status) { this.status = status; return this; }

    @NonNull
    @Override
    public synchronized Span setAttribute(@NonNull String key, @Nullable Object value) {
        if (attributes == null) {
            attributes = new LinkedHashMap<>();
        }
        attributes.put(key, value);
        return this;
    }

    @NonNull
    @Override
    public Span startChildSpan(@NonNull String operation) {
        return startChildSpan(operation, null);
    }

    @NonNull
    @Override
    public Span startChildSpan(@NonNull String operation, @Nullable String description) {
        return startChildSpanAt(operation, description, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Starts a child span at a time taken earlier on the SystemClock.elapsedRealtimeNanos() clock.
     */
    @NonNull
    NestedSpan startChildSpanAt(@NonNull String operation, @Nullable String description, long startNanos) {
        long startMs = System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - startNanos) / 1_000_000L;
        NestedSpan child = new NestedSpan(this, traceId, operation, description, onFinished, startMs, startNanos);
        getTransaction().addChild(child);
        return child;
    }

    @NonNull @Override public String getSpanId() { return spanId; }
    @NonNull @Override public String getTraceId() { return traceId; }
    @NonNull @Override public SpanStatus getStatus() { return status; }
    @NonNull @Override public String getOperation() { return operation; }
    @Nullable @Override public String getDescription() { return description; }

    @Nullable
    @Override
    public synchronized Map<String, Object> getAttributes() {
        return attributes != null ? new LinkedHashMap<>(attributes) : null;
    }

    @Override
    public boolean isFinished() {
        return finished.get();
    }

    @Override
    public void finish() {
        finish(status);
    }

    @Override
    public void finish(@NonNull SpanStatus status) {
        finishAt(status, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Finishes the span at a time taken earlier on the SystemClock.elapsedRealtimeNanos() clock.
     */
    void finishAt(@NonNull SpanStatus status, long endNanos) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        this.status = status;
        this.endNanos = endNanos;
        onFinished.run(this);
    }
}
