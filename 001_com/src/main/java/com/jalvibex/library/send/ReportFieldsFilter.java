package com.jalvibex.library.send;

/**
 * Lets the app change a bug report's fields (summary, description, labels, severity): once before
 * the report screen shows them, once after the user sent them. Each call must end with
 * listener.onChanged, or the report goes no further.
 */
public interface ReportFieldsFilter {
    void addFieldsBeforeReportCreated(ReportFields reportFields, OnChangeReportFieldsListener listener);

    void changeFieldsAfterReportCreated(ReportFields reportFields, OnChangeReportFieldsListener listener);
}
