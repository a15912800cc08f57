/*
 * Declares the receiver of reporting requests, flagged as deferred or not, and of notice that a
 * Java crash was handled.
 */
package com.jalvibex.library.contracts.detection;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;

@Keep
public interface JalvibexDetectionDataHandler {

    void handleReportingRequest(boolean isDeferred, @NonNull ReportingRequest request);

    void notifyJavaCrashHandled();

}
