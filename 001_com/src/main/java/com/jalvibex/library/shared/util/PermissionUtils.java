/*
 * Answers permission questions for the running process. isPermissionGranted checks a single
 * permission against this process's pid and uid. isForegroundServiceAllowed combines such checks,
 * choosing them by the device API level and the app's target SDK.
 */
package com.jalvibex.library.shared.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import androidx.annotation.Nullable;

public final class PermissionUtils {
    /**
     * Returns false for a null context or when StringUtils.isNullOrEmpty reports the permission,
     * so callers need no null checks of their own.
     */
    public static boolean isPermissionGranted(@Nullable Context context, @Nullable String permission) {
        if (context == null || StringUtils.isNullOrEmpty(permission)) {
            return false;
        }

        return context.checkPermission(
                permission,
                Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isForegroundServiceAllowed(@Nullable Context context) {
        if (context == null) {
            return false;
        }

        // Starts as allowed, so no check is made unless both the device and the targetSdkVersion
        // are at API 28 or above. Example: on a device at API 34 with target 33, only
        // FOREGROUND_SERVICE is checked; on a device at API 27 the result is true.
        boolean isForegroundServiceAllowed = true;
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && targetSdkVersion >= Build.VERSION_CODES.P) {
            isForegroundServiceAllowed = PermissionUtils.isPermissionGranted(context, Manifest.permission.FOREGROUND_SERVICE);
        }

        // Android 14 additionally requires the media projection foreground service permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            isForegroundServiceAllowed = isForegroundServiceAllowed && PermissionUtils.isPermissionGranted(context, Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION);
        }

        return isForegroundServiceAllowed;
    }
}
