/*
 * Detects at class load whether Material components and AndroidX classes exist and records each
 * result in a public static flag. Its view and layout-params checks compare class names, so they
 * need none of those classes on the classpath. Scroll flags of app bar layout params are read
 * through reflection, with the loaded class and method cached in static fields. A failure latch
 * makes later calls return the caller's default at once.
 */
package com.jalvibex.library.shared.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.lang.reflect.Method;

/**
 * Checks for optional libraries (Material components, AndroidX) that may be missing at runtime.
 */
public final class SupportLibsHelper {
    private final static String TAG = "SupportLibsHelper";

    // whether the optional classes are present at runtime
    public static boolean IsTabLayoutClassLoaded;
    public static boolean IsAppBarLayoutClassLoaded;
    public static boolean IsNavigationViewClassLoaded;
    public static boolean IsNestedScrollViewClassLoaded;
    public static boolean IsAppBarLayoutOffsetListenerLoaded;
    public static boolean isAndroidXAvailable = false;

    public static boolean isTabLayout(@NonNull View v) {
        // Compares the exact runtime class name, so subclasses of these widgets are not matched
        // and no Material class reference is needed.
        return "com.google.android.material.tabs.TabLayout".equals(v.getClass().getName());
    }

    public static boolean isNavigationView(@NonNull View v) {
        return "com.google.android.material.navigation.NavigationView".equals(v.getClass().getName());
    }

    public static boolean isCoordinatorLayout(@NonNull View v) {
        return "androidx.coordinatorlayout.widget.CoordinatorLayout".equals(v.getClass().getName());
    }

    public static boolean isAppBarLayout(@NonNull View v) {
        return "com.google.android.material.appbar.AppBarLayout".equals(v.getClass().getName());
    }

    public static boolean isAppBarLayoutParams(@Nullable ViewGroup.LayoutParams params) {
        if (params == null) return false;
        return "com.google.android.material.appbar.AppBarLayout$LayoutParams"
                .equals(params.getClass().getName());
    }

    /**
     * Set after the first failure and never reset, so one error disables the reflective lookup for
     * the rest of the process.
     */
    private static boolean scrollFlagsUnavailable;
    /**
     * Holds the class loaded for the first params seen; later calls reuse it whatever class name
     * they pass.
     */
    private static Class layoutParamsClass;
    private static Method getScrollFlagsMethod;

    public static int getScrollFlagsSilent(@NonNull ViewGroup.LayoutParams params, int defaultValue) {
        if (scrollFlagsUnavailable) {
            return defaultValue;
        }
        String pClassName = params.getClass().getName();
        try {
            Class lpClass = loadLayoutParamsClass(pClassName);
            Method m = findGetScrollFlagsMethod(lpClass);
            // The cached Method is invoked on params and its Integer result is unboxed.
            return (Integer) m.invoke(params);
        } catch (Throwable e) {
            JalvibexLogger.e(TAG, "Failed to invoke getScrollFlags() method", e);
            scrollFlagsUnavailable = true;
        }
        return defaultValue;
    }

    private static Class loadLayoutParamsClass(String className) throws ClassNotFoundException {
        if (layoutParamsClass == null) {
            layoutParamsClass = Class.forName(className);
        }
        return layoutParamsClass;
    }

    private static Method findGetScrollFlagsMethod(Class lpClass) throws NoSuchMethodException {
        if (getScrollFlagsMethod == null) {
            getScrollFlagsMethod = lpClass.getMethod("getScrollFlags");
        }
        return getScrollFlagsMethod;
    }

    private static boolean isClassPresent(String className) {
        try {
            // Class.forName also initializes the class when it is found.
            Class.forName(className);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    static {
        // Runs once when SupportLibsHelper is first used, so the flags are set before any caller
        // reads them; GestureDetectorCompat serves as the marker for AndroidX core.
        IsTabLayoutClassLoaded = isClassPresent("com.google.android.material.tabs.TabLayout");
        IsAppBarLayoutClassLoaded = isClassPresent("com.google.android.material.appbar.AppBarLayout");
        IsNavigationViewClassLoaded = isClassPresent("com.google.android.material.navigation.NavigationView");
        IsAppBarLayoutOffsetListenerLoaded = isClassPresent("com.google.android.material.appbar.AppBarLayout$OnOffsetChangedListener");
        IsNestedScrollViewClassLoaded = isClassPresent("androidx.core.widget.NestedScrollView");
        isAndroidXAvailable = isClassPresent("androidx.core.view.GestureDetectorCompat");
    }
}
