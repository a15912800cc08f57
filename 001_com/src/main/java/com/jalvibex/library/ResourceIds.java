package com.jalvibex.library;

import android.view.View;

/**
 * Ids of the confirmation dialog views and of the notification resources.
 */
public final class ResourceIds {
    public static final int dialogTitle = View.generateViewId();
    public static final int dialogMessage = View.generateViewId();
    public static final int dialogPositiveButton = View.generateViewId();
    public static final int dialogNegativeButton = View.generateViewId();

    public static final int notificationSmallIcon = R.drawable.jalvibex_notification_icon;
    public static final int notificationText = R.string.jalvibex_notification_report_text;
    public static final int notificationDefaultTitle = R.string.jalvibex_notification_report_title;

    private ResourceIds() {
    }
}
