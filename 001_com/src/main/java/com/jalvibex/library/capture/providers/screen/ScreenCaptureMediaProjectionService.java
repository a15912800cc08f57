/*
 * Service that drives the screen-capture permission flow for the MediaProjectionHandler registered
 * in ScreenCaptureRequestPermissionsActivity. A start intent leads to one of three outcomes. It
 * may open that activity over the current top activity to show the system dialog. It may restore
 * an earlier permission while running in the foreground. Or it may report a result code straight
 * to the handler. The service enters the foreground with the media-projection type when needed.
 * Task removal and destruction release the handler and leave the foreground. The isForeground flag
 * keeps the startForeground and stopForeground calls paired.
 */
package com.jalvibex.library.capture.providers.screen;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.trackers.JalvibexTrackerActivity;
import com.jalvibex.library.shared.util.UIUtils;
import com.jalvibex.library.ui.ForegroundNotificationProvider;

public final class ScreenCaptureMediaProjectionService extends Service
{
    private static final String logTag = "ScreenCaptureMediaProjectionService";

    /**
     * Prevents a second startForeground call, and a stopForeground call when the service was never
     * promoted.
     */
    private boolean isForeground = false;

    public static Intent createStartIntent(Context context)
    {
        // The start extra is the only flag that onStartCommand acts on.
        return new Intent(context, ScreenCaptureMediaProjectionService.class).putExtra("JalvibexMediaProjectionService:start", true);
    }

    public static Intent createIntent(Context context)
    {
        return new Intent(context, ScreenCaptureMediaProjectionService.class);
    }

    public static Intent createPauseIntent(Context context)
    {
        return new Intent(context, ScreenCaptureMediaProjectionService.class).putExtra("JalvibexMediaProjectionService:pause", true);
    }

    /**
     * Returns false when no handler is registered. It returns true when the handler needs a new
     * request. Otherwise, below API 34, it returns true only when no projection is active; from
     * API 34 it returns false.
     */
    private boolean canStartCapture()
    {
        MediaProjectionHandler handler = ScreenCaptureRequestPermissionsActivity.getMediaProjectionHandler();
        if (handler == null)
            return false;

        if (handler.shouldRequestPermission())
            return true;

        if (Build.VERSION.SDK_INT < 34)
        {
            // Side effect: the foreground state is entered here even when this method then returns
            // false.
            startForegroundNotification();
            return !handler.hasActiveProjection();
        }

        return false;
    }

    private void startForegroundNotification()
    {
        if (isForeground)
            return;

        ForegroundNotificationProvider notificationProvider = ForegroundNotificationProvider.getInstance();
        Notification notification = notificationProvider.createNotification();
        // Without a notification the service cannot enter the foreground, so it stops itself
        // instead.
        if (notification == null)
        {
            stopSelf();
            return;
        }

        // The overload that takes a service type exists from API 29. Older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 29)
        {
            int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
            startForeground(notificationProvider.getNotificationId(), notification, serviceType);
        }
        else
        {
            startForeground(notificationProvider.getNotificationId(), notification);
        }

        isForeground = true;
    }

    private void stopForegroundNotification()
    {
        if (!isForeground)
            return;

        try
        {
            // STOP_FOREGROUND_REMOVE exists from API 24. The older boolean form with true also
            // removes the notification.
            if (Build.VERSION.SDK_INT >= 24)
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
            else
                stopForeground(true);
        }
        catch (Throwable e)
        {
            JalvibexLogger.e(logTag, "Failed to stop foreground", e);
        }

        // The flag is cleared even if stopForeground threw, so a later start goes through
        // startForeground again.
        isForeground = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent carries no start flag, so only this start id is stopped.
        if (intent == null)
        {
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }

        boolean isStart = intent.getBooleanExtra("JalvibexMediaProjectionService:start", false);
        intent.getBooleanExtra("JalvibexMediaProjectionService:pause", false);

        MediaProjectionHandler handler = ScreenCaptureRequestPermissionsActivity.getMediaProjectionHandler();
        if (handler != null)
        {
            if (isStart)
            {
                // Without permission, either the dialog is shown or a stored permission is
                // restored. A handler that already has permission gets 1002 directly in the
                // else-if below.
                if (!handler.hasPermission())
                {
                    if (canStartCapture())
                    {
                        Activity topActivity = JalvibexTrackerActivity.getInstance().getTopActivity();
                        // Without a usable top activity, the handler is told that no capture is possible.
                        if (!UIUtils.canBeUsed(topActivity))
                        {
                            stopForegroundNotification();
                            handler.onPermissionResult(/*NO_CAPTURE*/1003, null, /*goingToBackground*/false);
                            return Service.START_NOT_STICKY;
                        }

                        // Passing true for requestVideoRecording makes the activity open the
                        // system capture dialog. The exit transition is then suppressed.
                        topActivity.startActivity(ScreenCaptureRequestPermissionsActivity.getIntent(topActivity, true));
                        topActivity.overridePendingTransition(0, 0);
                    }
                    else
                    {
                        // When no new request is needed, the handler tries to restore an earlier
                        // permission while the service runs in the foreground. Success reports
                        // 1002 and failure reports NO_CAPTURE.
                        boolean isSkippedPermissionRequest;
                        if (handler.hasPermission())
                        {
                            isSkippedPermissionRequest = true;
                        }
                        else
                        {
                            startForegroundNotification();
                            isSkippedPermissionRequest = handler.restorePermission();
                        }

                        if (isSkippedPermissionRequest)
                        {
                            handler.onPermissionResult(1002, null, /*goingToBackground*/false);
                        }
                        else
                        {
                            handler.onPermissionResult(/*NO_CAPTURE*/1003, null, /*goingToBackground*/false);
                        }
                    }
                }
                else if (handler.hasPermission())
                {
                    handler.onPermissionResult(1002, null, /*goingToBackground*/false);
                }
            }
        }

        // Not sticky, so the service is not recreated after being killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // On task removal the projection is released and the service leaves the foreground and
        // stops.
        MediaProjectionHandler handler = ScreenCaptureRequestPermissionsActivity.getMediaProjectionHandler();
        if (handler != null)
            handler.release();

        stopForegroundNotification();
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        // onDestroy also releases the handler, so it is released on both the task-removal path and
        // the destroy path.
        stopForegroundNotification();

        MediaProjectionHandler handler = ScreenCaptureRequestPermissionsActivity.getMediaProjectionHandler();
        if (handler != null)
            handler.release();

        super.onDestroy();
    }
}
