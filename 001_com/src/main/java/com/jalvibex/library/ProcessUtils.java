package com.jalvibex.library;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The helper which allows to identify if it is a main process or not.
 */
public abstract class ProcessUtils {
    private static final String TAG = "Z1";

    /**
     * Check if it is a main process.
     *
     * @param ctx - a valid application context
     * @return - true if it is a main process, false otherwise
     */
    static public boolean isMainProcess(Context ctx) {
        String manifestProcessName;

        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
            manifestProcessName = info.applicationInfo.processName;
        } catch (Exception e) {
            // let's consider it a main process
            return true;
        }

        // Compare the manifest process name with the running process name from ActivityManager
        String runningProcessName = getCurrentProcessName(ctx);
        if (!StringUtils.isNullOrEmpty(runningProcessName) && !StringUtils.isNullOrEmpty(manifestProcessName)) {
            return manifestProcessName.equals(runningProcessName);
        }

        // Let's consider it a main process
        return true;
    }

    /**
     * Get the name of the current process.
     *
     * @param ctx - a valid application context
     * @return - name of the process, or null
     */
    public static String getCurrentProcessName(Context ctx) {
        // Looks up this pid among the running app processes. Returns null when it is not found or
        // an error occurs.
        try {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        return processInfo.processName;
                    }
                }
            }
        } catch (Throwable t) {
            Logger.logError(TAG, "", t);
        }

        return null;
    }
}
