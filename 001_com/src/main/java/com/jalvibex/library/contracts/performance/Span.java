/*
 * Contract for a timed operation in a trace: each setter returns a Span so calls chain, child
 * spans are started from it by operation name with an optional description, it exposes span and
 * trace ids, status, operation, description and attributes, and finish ends it either as is or
 * with a given status.
 */
package com.jalvibex.library.contracts.performance;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

@Keep
public interface Span {
    @NonNull Span setName(@NonNull String operation);
    @NonNull Span setDescription(@Nullable String description);
    @NonNull Span setAttribute(@NonNull String key, @Nullable Object value);
    @NonNull Span setStatus(@NonNull SpanStatus status);
    @NonNull Span startChildSpan(@NonNull String operation);
    @NonNull Span startChildSpan(@NonNull String operation, @Nullable String description);

    @NonNull String getSpanId();
    @NonNull String getTraceId();
    @NonNull SpanStatus getStatus();
    @NonNull String getOperation();
    @Nullable String getDescription();
    @Nullable Map<String, Object> getAttributes();

    boolean isFinished();
    void finish();
    void finish(@NonNull SpanStatus status);
}
