/*
 * Foreground service that starts and pauses media projection for the controller registered with
 * ScreenCaptureRequestPermissionsActivity. A start intent either opens the permission activity on
 * top of the topmost live activity, or, when no prompt is needed, enters the foreground with the
 * media projection type and reports 1002 or 1003 to the controller. A pause intent pauses the
 * controller. Destroying the service stops the controller's capture. The three static factories
 * differ only in the extra they set.
 */
package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.NotificationHelper;
import com.jalvibex.library.ViewUtils;

public final class ScreenCaptureMediaProjectionService extends Service {

    private static final String EXTRA_START = "JalvibexMediaProjectionService:start";
    private static final String EXTRA_PAUSE = "JalvibexMediaProjectionService:pause";

    public static Intent createStartIntent(Context context) {
        return new Intent(context, ScreenCaptureMediaProjectionService.class).putExtra(EXTRA_START, true);
    }

    public static Intent createServiceIntent(Context context) {
        return new Intent(context, ScreenCaptureMediaProjectionService.class);
    }

    public static Intent createPauseIntent(Context context) {
        return new Intent(context, ScreenCaptureMediaProjectionService.class).putExtra(EXTRA_PAUSE, true);
    }

    /**
     * Returns false when there is no controller, true once isStarted2 holds, and false on Android
     * 14 and later. On earlier versions it enters the foreground as a side effect and then asks
     * for a prompt unless the controller is stopped.
     */
    private boolean isPermissionRequestNeeded() {
        final ScreenCaptureController screenCapture = ScreenCaptureRequestPermissionsActivity.getMediaProjectionHandler();
        if (screenCapture == null)
            return false;

        if (screenCapture.isStarted2())
            return true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return false;
        }

        startForegroundNotification();
        return !screenCapture.isStopped();
    }

    private void startForegroundNotification() {
        final NotificationHelper notificationHelper = JalvibexCore.getInstance().getNotificationHelper();
        final Notification notification = notificationHelper.buildNotification(this);
        // Without a notification the service cannot enter the foreground, so it stops itself
        // instead.
        if (notification == null) {
            stopSelf();
            return;
        }

        // Android 10 and later need the media projection service type passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationHelper.getNotificationId(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(notificationHelper.getNotificationId(), notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final boolean start = intent.getBooleanExtra(EXTRA_START, false);
        final boolean pause = intent.getBooleanExtra(EXTRA_PAUSE, false);

        final ScreenCaptureController screenCapture = ScreenCaptureRequestPermissionsActivity.getMediaProjectionHandler();
        if (screenCapture != null) {
            if (start) {
                // A controller that has already formed a frame gets 1002 directly when it is not
                // paused, and nothing at all when it is paused.
                if (!screenCapture.isFrameFormed()) {
                    if (isPermissionRequestNeeded()) {
                        final Activity activity = ActivityTracker.getInstance().getTopActivity();
                        if (ViewUtils.isActivityAlive(activity)) {
                            final Intent intermediate = ScreenCaptureRequestPermissionsActivity.getIntent(activity, true);
                            activity.startActivity(intermediate);
                            // Disables the transition animation when the permission activity
                            // opens.
                            activity.overridePendingTransition(0, 0);
                        }
                    } else {
                        final boolean alreadyStopped;
                        // isFrameFormed is read again after isPermissionRequestNeeded. The
                        // controller receives 1002 when a frame is now formed or it is capturing,
                        // and 1003 otherwise.
                        if (screenCapture.isFrameFormed()) {
                            alreadyStopped = true;
                        } else {
                            startForegroundNotification();
                            alreadyStopped = screenCapture.isCapturing();
                        }

                        if (alreadyStopped) {
                            screenCapture.onActivityResult(1002, null, false);
                        } else {
                            screenCapture.onActivityResult(1003, null, false);
                        }
                    }
                } else if (screenCapture.isFrameFormed() && screenCapture.isNotPaused()) {
                    screenCapture.onActivityResult(1002, null, false);
                }
            } else if (pause) {
                screenCapture.pause();
            }
        }

        // Not sticky, so if the process is killed the system does not recreate the service with a
        // null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        final ScreenCaptureController screenCapture = ScreenCaptureRequestPermissionsActivity.getMediaProjectionHandler();
        if (screenCapture != null) {
            screenCapture.stopCapture();
        }
    }
}
