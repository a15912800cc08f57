package com.jalvibex.library;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.performance.Span;
import com.jalvibex.library.contracts.performance.SpanStatus;

import java.util.Map;

/**
 * The shared no-op span, handed out when performance monitoring is not running or no span is
 * active. It records nothing; its children are itself.
 */
public class DefaultSpans implements Span {
    public static final DefaultSpans INSTANCE = new DefaultSpans();
    public static final DefaultSpans NO_OP = INSTANCE;

    DefaultSpans() {
    }

    @NonNull @Override public Span setName(@NonNull String operation) { return this; }
    @NonNull @Override public Span setDescription(@Nullable String description) { return this; }
    @NonNull @Override public Span setAttribute(@NonNull String key, @Nullable Object value) { return this; }
    @NonNull @Override public Span setStatus(@NonNull SpanStatus status) { return this; }
    @NonNull @Override public Span startChildSpan(@NonNull String operation) { return this; }
    @NonNull @Override public Span startChildSpan(@NonNull String operation, @Nullable String description) { return this; }
    @NonNull @Override public String getSpanId() { return ""; }
    @NonNull @Override public String getTraceId() { return ""; }
    @NonNull @Override public SpanStatus getStatus() { return SpanStatus.OK; }
    @NonNull @Override public String getOperation() { return ""; }
    @Nullable @Override public String getDescription() { return null; }
    @Nullable @Override public Map<String, Object> getAttributes() { return null; }
    @Override public boolean isFinished() { return false; }
    @Override public void finish() { }
    @Override public void finish(@NonNull SpanStatus status) { }
}
