/*
 * Builds one ongoing, low-importance notification that opens NotificationBugReportProxyActivity
 * when tapped. It can be posted directly or attached to a service as its foreground notification.
 * Every path goes through buildNotification, which returns null when the feature flag disables
 * notifications. On API 26 and up, buildNotification also creates the channel the builder refers
 * to. A separate pair of methods keeps at most one periodic polling task per instance, guarded by
 * the instance lock.
 */
package com.jalvibex.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;

import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.ui.NotificationBugReportProxyActivity;

public class NotificationHelper {

    private static final String TAG = "C1";
    /**
     * Holds the handle returned by schedulePeriodic. stopPolling runs this handle to end the
     * schedule, then clears it.
     */
    private Runnable pollTask;
    /**
     * Ensures a missing title resource is logged only once per helper instance, rather than on
     * every rebuild.
     */
    private boolean channelErrorLogged;

    private static final int NOTIFICATION_ID = 798952150;
    private static final String NOTIFICATION_CHANNEL_ID = "JalvibexChannel_12345";

    /**
     * Cached for the whole process. It stays null while no context or application is available, so
     * every caller checks it.
     */
    private static NotificationManager notificationManager;

    private static NotificationManager getNotificationManager(final Context context){
        if (notificationManager != null) {
            return notificationManager;
        }
        // With a null context the code falls back to the application from AppContextProvider. The
        // application context is used so the cache does not hold onto an activity.
        final Context app = context == null ? AppContextProvider.getApplication() : context.getApplicationContext();
        if (app != null){
            notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public static boolean canPostNotifications(final Context context){
        // Before API 33 posting notifications needs no runtime permission, so the check passes
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
            return true;
        }

        return PermissionUtils.hasPermission(context, "android.permission.POST_NOTIFICATIONS");
    }

    public static boolean areNotificationsEnabled(final Context context){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return true;
        }

        // Returns false only when the channel exists and the user set its importance to none.
        // Returns true before API 26, when there is no manager, or when the channel has not yet
        // been created.
        final NotificationManager notificationManager = getNotificationManager(context);
        if (notificationManager != null) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (notificationChannel != null) {
                return notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }
        }

        //Default true
        return true;
    }

    private Notification.Builder createNotificationBuilder(final Context context) {
        if (context == null) {
            return null;
        }

        final String notificationTitle = getNotificationTitle(context);

        final Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(ResourceIds.notificationSmallIcon)
                .setContentTitle(notificationTitle)
                .setContentText(context.getString(ResourceIds.notificationText))
                .setOngoing(true);

        // This block applies only to Huawei devices running API 23 or lower.
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            Bitmap colorBitmap = TintedDrawable.createAsBitmap(0xffff5858, 100, 100);
            builder.setLargeIcon(colorBitmap);
        }

        builder.setShowWhen(false);
        builder.setCategory(Notification.CATEGORY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the channel created in createNotificationChannel, otherwise API
            // 26+ will not show the notification.
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        Intent intent = new Intent(context, NotificationBugReportProxyActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a notification,
        // outside any existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_IMMUTABLE is required when targeting API 31 and up. The intent stays usable for
        // every tap on the ongoing notification.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        builder.setContentIntent(contentIntent);

        return builder;
    }

    /**
     * Picks the title in order of precedence: a non-empty explicit title, then a non-zero string
     * resource id, then the library default. A resource id that cannot be found also falls back to
     * the default.
     */
    private String getNotificationTitle(final Context context){
        if (context == null) {
            return "";
        }

        final String defaultValue = context.getString(ResourceIds.notificationDefaultTitle);

        final JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();
        if (appearance == null) {
            return defaultValue;
        }

        if (!StringUtils.isNullOrEmpty(appearance.NotificationTitle)) {
            return appearance.NotificationTitle;
        }

        if (appearance.NotificationTitleResId != null && appearance.NotificationTitleResId != 0) {
            try {
                return context.getString(appearance.NotificationTitleResId);
            } catch (Resources.NotFoundException ex) {
                if (!channelErrorLogged) {
                    Logger.logError(TAG, "Failed to find notification with id " + appearance.NotificationTitleResId, ex);
                    channelErrorLogged = true;
                }
                return defaultValue;
            }
        }

        return defaultValue;
    }

    /**
     * Called on every build from API 26 up. For an id that already exists, Android keeps the
     * user's importance setting rather than resetting it to IMPORTANCE_LOW.
     */
    private void createNotificationChannel(Context context) {

        if (context == null) {
            return;
        }

        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.jalvibex_lib_name),
                NotificationManager.IMPORTANCE_LOW);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public void showNotification(Context context){
        Notification notification = buildNotification(context);
        if (notification == null) {
            return;
        }

        NotificationManager notificationManager = getNotificationManager(context);
        if (notificationManager != null) {
            // The fixed id makes each call replace the earlier notification instead of adding
            // another.
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public void showForeground(Service service) {
        Notification notification = buildNotification(service);
        if (notification != null) {
            // If no notification can be built, startForeground is never called. The caller then
            // owns the outcome of a service that was not promoted to the foreground.
            service.startForeground(getNotificationId(), notification);
        }
    }

    public int getNotificationId() {
        return NOTIFICATION_ID;
    }

    public void cancelNotification(Context context) {
        // When notifications are disabled nothing was posted, so there is nothing to cancel.
        if (FeatureFlags.isNotificationDisabled()) return;

        if (context == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public Notification buildNotification(Context context) {
        if (context == null) {
            return null;
        }

        if (FeatureFlags.isNotificationDisabled()) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }

        final Notification.Builder builder = createNotificationBuilder(context);
        if (builder == null){
            return null;
        }
        return builder.build();
    }

    public void startPolling(Runnable r) {
        // The first test runs without the lock, and the lock then re-checks the field. If another
        // thread set a task between the two tests, that task is ended and replaced, so at most one
        // schedule stays live.
        if (r != null && pollTask == null) {
            synchronized (this) {
                if (pollTask != null) {
                    pollTask.run();
                    pollTask = null;
                }

                // Schedules r on the aux handler with the arguments 0 and 1000.
                pollTask = ThreadUtils.schedulePeriodic(ThreadHelper.getAuxHandler(), r, 0, 1000);
            }
        }
    }

    public void stopPolling() {
        synchronized (this) {
            // Does nothing when no task is running, so calling it twice is allowed.
            if (pollTask != null) {
                pollTask.run();
                pollTask = null;
            }
        }
    }
}
