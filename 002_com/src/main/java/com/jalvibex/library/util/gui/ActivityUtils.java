/*
 * Answers two questions about activities: whether one was started or declared with the no-history
 * flag, and whether a theme is translucent or floating. getThemeInfo reads the two attributes in
 * themeAttrs and passes the TypedArray to readThemeInfo, which resolves them by index into an
 * ActivityThemeInfo.
 */
package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.shared.types.ActivityThemeInfo;

public class ActivityUtils {
    /**
     * Order matters: readThemeInfo reads index 0 as translucency and index 1 as floating.
     */
    private static final int[] themeAttrs = new int[]{
            android.R.attr.windowIsTranslucent,
            android.R.attr.windowIsFloating,
    };

    public static boolean isTransparentActivity(Activity activity) {
        if (activity == null) {
            return false;
        }

        // The intent flag is checked first; only when it is absent is the manifest entry looked
        // up.
        if (activity.getIntent() != null && (activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
            return true;
        }

        try {
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            return activityInfo != null && (activityInfo.flags & ActivityInfo.FLAG_NO_HISTORY) != 0;
        }
        catch (PackageManager.NameNotFoundException ignored) {
        }

        return false;
    }

    public static ActivityThemeInfo getThemeInfo(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(themeAttrs);
        try {
            return readThemeInfo(a, JalvibexCore.getInstance().getApplication());
        }
        finally {
            // Recycled in finally so the array is given back even if reading throws.
            a.recycle();
        }
    }

    private static ActivityThemeInfo readThemeInfo(TypedArray a, Context context) {
        boolean isTranslucent = AttributeUtils.getBooleanOrDefault(context, a, 0, false);
        boolean isFloating = AttributeUtils.getBooleanOrDefault(context, a, 1, false);

        return new ActivityThemeInfo(isTranslucent, isFloating);
    }
}
