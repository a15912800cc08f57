/*
 * Service started by intent that either pauses capture or begins the capture permission flow. A
 * pause intent from createPauseIntent only calls the controller's pause. Any other start shows the
 * foreground notification and opens the permission request activity over the current activity
 * without a transition. Destroying the service stops capture. START_NOT_STICKY keeps the system
 * from recreating the service after it is killed, and binding is not offered.
 */
package com.jalvibex.library.screencapture.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.NotificationHelper;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.screencapture.ScreenCaptureController;
import com.jalvibex.library.util.Logger;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class MediaProjectionService extends Service {
    private static final String TAG = MediaProjectionService.class.getSimpleName();

    private static final String KEY_PAUSE = "JalvibexMediaProjectionService:pause";

    public static Intent createIntent(Context context) {
        return new Intent(context, MediaProjectionService.class);
    }

    public static Intent createPauseIntent(Context context) {
        return new Intent(context, MediaProjectionService.class).putExtra(KEY_PAUSE, true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper notificationHelper = JalvibexCore.getInstance().getNotificationHelper();
        // The intent is dereferenced directly; with START_NOT_STICKY the system does not restart
        // the service with a null intent.
        if (intent.getBooleanExtra(KEY_PAUSE, false)) {
            ScreenCaptureController.getInstance().pause();
        } else {
            notificationHelper.showForeground(this);

            Activity topActivity = JalvibexCore.getInstance().getLifecycleInfo().getCurrentActivity();
            // Without a current activity no permission screen is opened, but the foreground
            // notification shown above stays up.
            if (topActivity == null) {
                Logger.warn(TAG, "topActivity is null in onStartCommand() method.");
            } else {
                topActivity.startActivity(RequestPermissionsActivity.getIntent(topActivity, true));
                // Zero for both animations launches the permission screen without a visible
                // transition.
                topActivity.overridePendingTransition(0,0);
            }
        }
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        ScreenCaptureController.getInstance().stopCapture();
    }
}
