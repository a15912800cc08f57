/*
 * Starts spans and transactions by operation: startSpan takes a nullable description and an
 * optional nullable attribute map, while both transaction starters take a name and operation, one
 * of them producing a detached transaction.
 */
package com.jalvibex.library.contracts.performance;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

@Keep
public interface SpanFactory {
    @NonNull Span startSpan(@NonNull String operation, @Nullable String description);
    @NonNull Span startSpan(@NonNull String operation, @Nullable String description, @Nullable Map<String, Object> attributes);
    @NonNull Transaction startTransaction(@NonNull String name, @NonNull String operation);
    @NonNull Transaction startDetachedTransaction(@NonNull String name, @NonNull String operation);
}
