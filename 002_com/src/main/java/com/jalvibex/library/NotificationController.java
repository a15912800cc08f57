/*
 * Posts and later removes one ongoing notification whose tap opens SendBundleActivity for a
 * report. show posts it through NotificationManager, showForeground attaches it to a service with
 * startForeground, and hide cancels it. All three use the same fixed id, so they act on the same
 * notification. A notificationShown flag makes repeat show calls do nothing until hide clears it.
 * The builder, the manager and the Android 8 channel are created lazily and cached in this
 * instance.
 */
package com.jalvibex.library;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.ReportType;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.util.ContextChecks;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

public class NotificationController {

    private final static String logTag = NotificationController.class.getSimpleName();
    /**
     * Shared by notify, startForeground and cancel; changing it in one place only would leave hide
     * unable to remove the notification.
     */
    private static final int NOTIFICATION_ID = 798952150;
    /**
     * Must match the id passed to setChannelId, so the notification lands in the channel that
     * createChannel registers.
     */
    private static final String CHANNEL_ID = "JalvibexChannel_12345";

    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    /**
     * Set after a successful post and cleared by hide; createNotification checks it so the
     * notification is not posted twice.
     */
    private boolean notificationShown;
    private String lastTitle;
    private boolean titleErrorLogged;
    private Object notificationChannel;

    @SuppressLint("NewApi")
    public void show(Context context) {
        Notification notification = createNotification(context);
        if (notification == null) {
            return;
        }

        getNotificationManager(context).notify(NOTIFICATION_ID, notification);
        notificationShown = true;
    }

    @SuppressWarnings("WeakerAccess")
    public void showForeground(Service service) {
        Notification notification = createNotification(service);
        if (notification == null) {
            return;
        }

        service.startForeground(NOTIFICATION_ID, notification);
        notificationShown = true;
    }

    @SuppressLint("NewApi")
    private Notification createNotification(Context context) {
        // Returning null makes show and showForeground return early without touching the manager
        // or the service.
        if (notificationShown) {
            return null;
        }

        if (ContextChecks.isRestricted(context)) {
            return null;
        }

        // On API 26 and later the builder attaches CHANNEL_ID, so the channel must be registered
        // before the notification is posted.
        if (Build.VERSION.SDK_INT >= 26) {
            createChannel(context);
        }

        Notification notif;
        Notification.Builder builder = getNotificationBuilder(context);
        // getNotification finishes the builder before API 16; build takes its place from API 16
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notif = builder.build();
        }else{
            notif = builder.getNotification();
        }

        return notif;
    }

    public void hide(Context context) {
        if (ContextChecks.isRestricted(context)) {
            return;
        }

        // The cancel and the flag reset happen only for a context that is not restricted, so a
        // restricted context leaves the notification marked as shown.
        getNotificationManager(context).cancel(NOTIFICATION_ID);
        notificationShown = false;
    }

    private Notification.Builder getNotificationBuilder(Context context) {
        String title = resolveTitle(context);
        // The builder is reused until the resolved title changes. For example, a new
        // NotificationTitle in the appearance makes the next show rebuild it with that title and a
        // fresh content intent.
        if (notificationBuilder == null || !ObjectUtils.equals(title, lastTitle)) {
            notificationBuilder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.jalvibex_anteater_icon_white)
                    .setContentTitle(title)
                    .setContentText(context.getString(R.string.jalvibex_notification_report_text))
                    .setOngoing(true);

            if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                //Huawei devices on API 21-23 also get the large icon
                notificationBuilder.setLargeIcon(((BitmapDrawable)context.getResources().getDrawable(R.drawable.jalvibex_anteater_red_icon_big)).getBitmap());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                //exists on devices 4.2+ only
                notificationBuilder.setShowWhen(false);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(CHANNEL_ID);
            }

            Intent intent = SendBundleActivity.getIntent(context, null, new CreateIssueRequest.Source(ReportType.Notification.toString()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
            // replaces its extras with this intent's.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(pIntent);

            lastTitle = title;
        }

        return notificationBuilder;
    }

    private String resolveTitle(Context context) {
        // Precedence: a non-empty appearance title first, then a non-zero title resource id, then
        // this default string. The default also stays in use when the resource id is not found.
        String title = context.getString(R.string.jalvibex_notification_report_title);

        JalvibexCore core = JalvibexCore.getInstance();
        JalvibexAppearance appearance = core.getAppearance();

        if (appearance != null) {
            if (!StringUtils.isNullOrEmpty(appearance.NotificationTitle)) {
                title = appearance.NotificationTitle;
            } else if (appearance.NotificationTitleResId != null && appearance.NotificationTitleResId != 0) {
                try {
                    title = context.getString(appearance.NotificationTitleResId);
                } catch (Resources.NotFoundException ex) {
                    // The missing resource is logged only once per controller, because
                    // resolveTitle runs each time the builder is checked.
                    if (!titleErrorLogged) {
                        Logger.error(logTag, "Failed to find notification with id " + appearance.NotificationTitleResId, ex);
                        titleErrorLogged = true;
                    }
                }
            }
        }

        return title;
    }

    private NotificationManager getNotificationManager(Context context) {
        if (notificationManager == null) {
            // Cached from the first context passed in and reused for later calls, even when they
            // pass other contexts.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel(Context context) {
        // Registered once per controller instance, with low importance and lights and vibration
        // off.
        if (notificationChannel == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.jalvibex_lib_name), NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            getNotificationManager(context).createNotificationChannel(channel);
            notificationChannel = channel;
        }
    }
}
