package com.jalvibex.library.contracts.capture.logging;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Single abstract method, so a lambda can implement it; data may be null, but category and message
 * may not.
 */
@Keep
@FunctionalInterface
public interface BreadcrumbLogger {
    /**
     * Just logs breadcrumb.
     * @param category Breadcrumb category.
     * @param message  Breadcrumb message.
     * @param data     Breadcrumb data.
     */
    void logBreadcrumb(@NonNull String category, @NonNull String message, @Nullable Map<String, Object> data);
}
