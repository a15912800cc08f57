package com.jalvibex.library.util;

import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;

public final class ContextChecks {
    private ContextChecks() {
    }

    /**
     * Whether the app runs as an instant app (always false before API 26).
     */
    public static boolean isInstantApp(@Nullable Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        try {
            return context.getPackageManager().isInstantApp();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Whether the context is restricted (file and system access may be refused).
     */
    public static boolean isRestricted(@Nullable Context context) {
        return context == null || context.isRestricted();
    }

    public static boolean isRestrictedContext(@Nullable Context context) {
        return isRestricted(context);
    }
}
