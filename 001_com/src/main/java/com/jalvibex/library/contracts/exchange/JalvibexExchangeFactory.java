/*
 * Declares factory methods for network events and breadcrumbs; all four methods are marked
 * nullable, so callers must check the result before using it.
 */
package com.jalvibex.library.contracts.exchange;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.options.LogLevel;

import java.util.Map;

@Keep
public interface JalvibexExchangeFactory {
    /**
     * Full form carrying request and response details; nullable arguments may be omitted, and
     * timings map names to double values.
     */
    @Nullable
    NetworkEvent createNetworkEvent(long timestamp,
                                    @NonNull NetworkEvent.NetworkEventStage stage,
                                    @Nullable String identifier,
                                    @Nullable String method,
                                    @Nullable String url,
                                    @Nullable String requestBody,
                                    @Nullable Map<String, String> requestHeaders,
                                    @Nullable String responseContentType,
                                    long responseContentLength,
                                    int responseStatusCode,
                                    @Nullable NetworkEvent.NetworkBodyAbsenceReason responseBodyAbsenceReason,
                                    int responseErrorCode,
                                    @Nullable String responseErrorDescription,
                                    @Nullable String responseBody,
                                    @Nullable String tag,
                                    @Nullable Map<String, Double> timings);

    /**
     * Short form taking only timestamp, stage, identifier, method and URL, with no request or
     * response details.
     */
    @Nullable
    NetworkEvent createNetworkEvent(long timestamp,
                                    @NonNull NetworkEvent.NetworkEventStage stage,
                                    @Nullable String identifier,
                                    @Nullable String method,
                                    @Nullable String url);

    /**
     * Creates a breadcrumb without any supplied fields.
     */
    @Nullable
    Breadcrumb createBreadcrumb();

    /**
     * Type, category and message must not be null, while level and data may be null.
     */
    @Nullable
    Breadcrumb createBreadcrumb(long timestamp,
                                @NonNull String type,
                                @NonNull String category,
                                @Nullable LogLevel level,
                                @NonNull String message,
                                @Nullable Map<String, Object> data);
}
