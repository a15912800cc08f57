package com.jalvibex.library.send;

/**
 * Hands the report fields, as a report fields filter changed them, back to the SDK.
 */
public interface OnChangeReportFieldsListener {
    void onChanged(ReportFields reportFields);
}
