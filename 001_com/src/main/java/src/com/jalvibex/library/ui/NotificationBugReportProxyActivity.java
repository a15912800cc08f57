package com.jalvibex.library.ui;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexInternal;
import com.jalvibex.library.ThreadUtils;

/**
 * Finishes at once and opens the report dialog on the main thread.
 */
public final class NotificationBugReportProxyActivity extends JalvibexBaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();

        ThreadUtils.runOnMainThread(JalvibexInternal::showReportDialog);
    }

    /**
     * Overrides the base so a day/night change never calls recreate() on this activity.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Do nothing
    }
}
