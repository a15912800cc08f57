/*
 * Holds the string tags for lifecycle events, each made of one shared prefix plus the constant's
 * own name, so code can match a tag string against them.
 */
package com.jalvibex.library.contracts.lifecycle;

import androidx.annotation.Keep;

@Keep
public interface LifecycleEvents {
    String Launched = "com.jalvibex.lifecycle.Launched";
    String Stopped = "com.jalvibex.lifecycle.Stopped";
    String BlackoutEnded = "com.jalvibex.lifecycle.BlackoutEnded";
    String BlackoutStarted = "com.jalvibex.lifecycle.BlackoutStarted";
    String RelaunchedAfterCrash = "com.jalvibex.lifecycle.RelaunchedAfterCrash";

    /**
     * The report tags pair a Before and an After for showing, uploading and assembling, plus three
     * failure tags.
     */
    String BeforeReportShown = "com.jalvibex.lifecycle.BeforeReportShown";
    String AfterReportShown = "com.jalvibex.lifecycle.AfterReportShown";
    String BeforeReportUploaded = "com.jalvibex.lifecycle.BeforeReportUploaded";
    String AfterReportUploaded = "com.jalvibex.lifecycle.AfterReportUploaded";
    String BeforeReportAssembled = "com.jalvibex.lifecycle.BeforeReportAssembled";
    String AfterReportAssembled = "com.jalvibex.lifecycle.AfterReportAssembled";
    String ReportAssemblyFailed = "com.jalvibex.lifecycle.ReportAssemblyFailed";
    String ReportUploadFailedWithFutureRetry = "com.jalvibex.lifecycle.ReportUploadFailedWithFutureRetry";
    String ReportUploadFailed = "com.jalvibex.lifecycle.ReportUploadFailed";
}
