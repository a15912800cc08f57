/*
 * Checks whether the current process holds a permission, and whether a media-projection foreground
 * service may run given the platform and target SDK levels.
 */
package com.jalvibex.library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public abstract class PermissionUtils {
    /**
     * Returns false for a null context or an empty permission name, without asking the system.
     */
    public static boolean hasPermission(Context context, String perm) {
        if (context != null && !StringUtils.isNullOrEmpty(perm)) {
            int granted = context.checkPermission(perm, Process.myPid(), Process.myUid());
            return granted == PackageManager.PERMISSION_GRANTED;
        }

        return false;
    }

    /**
     * FOREGROUND_SERVICE is required only when both the device and the app's target are at API 28
     * or above. The media-projection permission is required only when both are at API 34 or above,
     * so an app targeting 33 on an API 34 device needs only the first.
     */
    public static boolean canRunForegroundService(Context context) {
        if (context == null) {
            return false;
        }

        int targetSdk = context.getApplicationInfo().targetSdkVersion;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && targetSdk >= Build.VERSION_CODES.P
                && !hasPermission(context, "android.permission.FOREGROUND_SERVICE")) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && targetSdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && !hasPermission(context, "android.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION")) {
            return false;
        }

        return true;
    }
}
