/*
 * Hooks called with a report and a terminating flag; each default does nothing but run
 * completionCallback immediately.
 */
package com.jalvibex.library.contracts.reporting;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public interface ReportHandler {
    default void onBeforeReportCreated(@NonNull Report report, boolean isTerminating, @NonNull Runnable completionCallback) { completionCallback.run(); }
    default void onAfterReportCreated(@NonNull Report report, boolean isTerminating, @NonNull Runnable completionCallback) { completionCallback.run(); }
}
