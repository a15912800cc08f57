package com.jalvibex.library.ui;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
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
     * Overrides the base so a day/night change never calls recreate() on this activity.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Do nothing
    }
}
