/*
 * Shows and removes one ongoing notification that opens BugReportingActivity when tapped. Both
 * public methods go through lazily cached getters, so the builder and the NotificationManager are
 * created on the first call and then reused. As a result, the notification's text and intent come
 * from the context passed that first time. Show and hide share REPORT_NOTIFICATION_ID, so a
 * repeated show replaces the existing entry rather than adding a second one.
 */
package com.jalvibex.library;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalvibex.library.ui.BugReportingActivity;

public class NotificationsHelper {
    private Notification.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;

    /**
     * The same id is passed to notify and cancel; changing it in only one place would leave a
     * shown notification that hideReportNotification cannot remove.
     */
    private static final int REPORT_NOTIFICATION_ID = 798952150;

    @SuppressLint("NewApi")
    public void showReportNotification(Context context) {
        Notification.Builder builder = getNotificationBuilder(context);
        // build() is only available from Jelly Bean on, and older platforms offer only
        // getNotification(). This is why the version check and the NewApi suppression are needed.
        Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                ? builder.build() : builder.getNotification();
        NotificationManager manager = getNotificationManager(context);

        manager.notify(REPORT_NOTIFICATION_ID, notification);
    }

    public void hideReportNotification(Context context) {
        NotificationManager manager = getNotificationManager(context);
        manager.cancel(REPORT_NOTIFICATION_ID);
    }

    private Notification.Builder getNotificationBuilder(Context context) {
        if(mNotificationBuilder == null) {
            // Ongoing stops the user from swiping the entry away, so hideReportNotification is how
            // it gets removed.
            mNotificationBuilder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.jalvibex_notification_icon)
                    .setContentTitle(context.getString(R.string.jalvibex_notification_report_title))
                    .setContentText(context.getString(R.string.jalvibex_notification_report_text))
                    .setOngoing(true);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mNotificationBuilder.setShowWhen(false);
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mNotificationBuilder.setCategory("service");
            }

            Intent resultIntent = new Intent(context, BugReportingActivity.class);

            // The activity is launched through a PendingIntent rather than from another activity,
            // so it is given its own task.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent the system
            // already holds and updates it with this intent's extras.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                    resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mNotificationBuilder.setContentIntent(resultPendingIntent);
        }

        return mNotificationBuilder;
    }

    private NotificationManager getNotificationManager(Context context) {
        if(mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return mNotificationManager;
    }
}
