/*
 * Callback told whether an issue report was sent or failed; a failure also carries the send bundle
 * info and its cause.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.SendBundleInfo;

public interface IssueReportingCallback {
    void onReportSent(final IssueReportingRequest request);
    void onReportFailed(final IssueReportingRequest request, final SendBundleInfo sendBundleInfo, final Throwable throwable);
}
