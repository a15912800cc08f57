/*
 * Finishes itself at once and posts to the UI thread a request to show the report dialog, marked
 * as triggered from a notification, so the activity never stays open.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.os.Bundle;

import com.jalvibex.library.contracts.internal.reporting.ReportingSource.ReportingTriggerType;
import com.jalvibex.library.util.ThreadUtils;

public class SendBundleDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();

        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                Jalvibex.showReportDialog(ReportingTriggerType.Notification);
            }
        });
    }
}
