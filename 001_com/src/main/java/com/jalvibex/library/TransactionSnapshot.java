package com.jalvibex.library;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.performance.SpanStatus;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An immutable copy of a transaction and its spans, as handed to the performance data consumer
 * and transaction listeners. Durations of unfinished spans run up to the snapshot time.
 */
public final class TransactionSnapshot {
    @NonNull public final String name;
    @NonNull public final String operation;
    @NonNull public final String traceId;
    @NonNull public final String spanId;
    @NonNull public final SpanStatus status;
    @Nullable public final Map<String, Object> attributes;
    public final long startTimestampMs;
    public final long durationMs;
    public final boolean sampled;
    /** True for a snapshot of a transaction that is still running. */
    public final boolean active;
    @NonNull public final List<SpanData> spans;

    TransactionSnapshot(@NonNull TransactionImpl transaction, boolean active, long nowNanos, @NonNull List<SpanData> spans) {
        this.name = transaction.getName();
        this.operation = transaction.getOperation();
        this.traceId = transaction.getTraceId();
        this.spanId = transaction.getSpanId();
        this.status = transaction.getStatus();
        this.attributes = transaction.getAttributes();
        this.startTimestampMs = transaction.startTimestampMs;
        this.durationMs = durationMs(transaction, nowNanos);
        this.sampled = transaction.isSampled();
        this.active = active;
        this.spans = Collections.unmodifiableList(spans);
    }

    static long durationMs(@NonNull NestedSpan span, long nowNanos) {
        long end = span.isFinished() ? span.endNanos : nowNanos;
        return Math.max(0, (end - span.startNanos) / 1_000_000L);
    }

    /**
     * One span of the transaction; its start is an offset from the transaction's start.
     */
    public static final class SpanData {
        @NonNull public final String spanId;
        @Nullable public final String parentSpanId;
        @NonNull public final String operation;
        @Nullable public final String description;
        @NonNull public final SpanStatus status;
        @Nullable public final Map<String, Object> attributes;
        public final long startOffsetMs;
        public final long durationMs;
        public final boolean finished;

        SpanData(@NonNull NestedSpan span, long transactionStartNanos, long nowNanos) {
            this.spanId = span.getSpanId();
            this.parentSpanId = span.getParentSpan() != null ? span.getParentSpan().getSpanId() : null;
            this.operation = span.getOperation();
            this.description = span.getDescription();
            this.status = span.getStatus();
            this.attributes = span.getAttributes();
            this.startOffsetMs = (span.startNanos - transactionStartNanos) / 1_000_000L;
            this.durationMs = durationMs(span, nowNanos);
            this.finished = span.isFinished();
        }
    }
}
