package com.jalvibex.library.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.ThreadUtils;
import com.jalvibex.library.contracts.internal.reporting.ReportingSource.ReportingTriggerType;

/**
 * Finishes at once and opens the report dialog on the main thread, as a report from the notification.
 */
public final class NotificationBugReportProxyActivity extends JalvibexBaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();

        ThreadUtils.runOnMainThread(() -> JalvibexInternalAdapter.showReportDialog(ReportingTriggerType.Notification));
    }

    /**
     * The base's onConfigurationChanged (which calls super) recreates on a day/night change; this
     * activity never recreates, so it does not open the report dialog again.
     */
    @Override
    public void recreate() {
        // Do nothing
    }
}
