package com.jalvibex.library.contracts.reporting;

import androidx.annotation.Keep;

/**
 * Holds the intent action string used to request a report.
 */
@Keep
public interface ReportTrigger {
    /**
     * The Intent action to trigger a report.
     */
    String ACTION_TRIGGER_REPORT = "com.jalvibex.intent.action.TRIGGER_REPORT";
}
