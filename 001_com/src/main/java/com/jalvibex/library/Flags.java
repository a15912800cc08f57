/*
 * Detects optional AndroidX and Material classes once, when the class loads, and recognizes views
 * and layout params of those types by exact class name, so callers can handle them without a
 * compile-time dependency. Two readers pull flag values out of such layout params through
 * reflection and fall back to a default supplied by the caller.
 */
package com.jalvibex.library;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

public abstract class Flags {
    private static final String TAG = "K2";

    /**
     * Resolved from the first getScrollFlags call and reused for every later call, whatever the
     * class of the layout params passed.
     */
    private static Method scrollFlagsMethod;
    private static Class scrollFlagsClass;
    /**
     * Set by the first failure and never reset, so reflection is not attempted again.
     */
    private static boolean scrollFlagsUnavailable = false;
    public static boolean hasNestedScrollView;
    public static boolean hasAppBarLayout;
    public static boolean hasOffsetChangedListener;
    public static boolean hasTabLayout;
    /**
     * Field initializers and the static block run in textual order when the class loads.
     */
    public static boolean hasNavigationView = classExists("com.google.android.material.navigation.NavigationView");

    static {
        hasTabLayout = classExists("com.google.android.material.tabs.TabLayout");
        hasAppBarLayout = classExists("com.google.android.material.appbar.AppBarLayout");
        hasOffsetChangedListener = classExists("com.google.android.material.appbar.AppBarLayout$OnOffsetChangedListener");
        hasNestedScrollView = classExists("androidx.core.widget.NestedScrollView");
    }

    /**
     * Compares exact class names, so a subclass of the widget does not match.
     */
    public static boolean isTabLayout(View v) {
        return ("com.google.android.material.tabs.TabLayout".equals(v.getClass().getName()));
    }

    public static boolean isNavigationView(View v) {
        return ("com.google.android.material.navigation.NavigationView".equals(v.getClass().getName()));
    }

    public static boolean isNestedScrollView(View v) {
        return ("androidx.core.widget.NestedScrollView".equals(v.getClass().getName()));
    }

    public static boolean isCoordinatorLayout(View v) {
        return ("androidx.coordinatorlayout.widget.CoordinatorLayout".equals(v.getClass().getName()));
    }

    /**
     * Initialized after the static block, following textual order.
     */
    public static boolean coordinatorLayoutAvailable = classExists("androidx.coordinatorlayout.widget.CoordinatorLayout");

    public static boolean isBehaviorContainer(View v) {
        return isCoordinatorLayout(v);
    }

    public static boolean isCoordinatorLayoutParams(ViewGroup.LayoutParams lp) {
        return lp != null && "androidx.coordinatorlayout.widget.CoordinatorLayout$LayoutParams".equals(lp.getClass().getName());
    }

    /**
     * The insetEdge and dodgeInsetEdges gravity flags of a CoordinatorLayout child, or
     * defaultValue when they cannot be read.
     */
    public static int getInsetFlags(ViewGroup.LayoutParams lp, int defaultValue) {
        try {
            // ORs the two public int fields. Example: insetEdge 0x50 and dodgeInsetEdges 0x03 give
            // 0x53. A missing field, or a null lp raising NullPointerException, returns
            // defaultValue.
            return lp.getClass().getField("insetEdge").getInt(lp) | lp.getClass().getField("dodgeInsetEdges").getInt(lp);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static boolean isAppBarLayout(View v) {
        return ("com.google.android.material.appbar.AppBarLayout".equals(v.getClass().getName()));
    }

    public static boolean isAppBarLayoutParams(ViewGroup.LayoutParams lp) {
        if (lp == null) {
            return false;
        }

        return ("com.google.android.material.appbar.AppBarLayout$LayoutParams".equals(lp.getClass().getName()));
    }

    // Reads the flags via reflection; after the first failure the default is always returned.
    public static int getScrollFlags(ViewGroup.LayoutParams lp, int defaultValue) {
        if (scrollFlagsUnavailable) {
            return defaultValue;
        }

        String name = lp.getClass().getName();
        try {
            // The class is taken from the first lp's name and cached; a later lp of another class
            // still uses it.
            Class clazz = loadScrollFlagsClass(name);
            return (int)getScrollFlagsMethod(clazz).invoke(lp);
        }
        catch (Exception ex) {
            Logger.logError(TAG, "Failed to invoke getScrollFlags() method", ex);
            // Any failure, including a null result failing the unboxing cast, disables the reader
            // for the rest of the process.
            scrollFlagsUnavailable = true;
            return defaultValue;
        }
    }

    private static Class loadScrollFlagsClass(String className) throws ClassNotFoundException {
        if (scrollFlagsClass == null) {
            scrollFlagsClass = Class.forName(className);
        }
        return scrollFlagsClass;
    }

    private static Method getScrollFlagsMethod(Class clazz) throws NoSuchMethodException {
        if (scrollFlagsMethod == null) {
            scrollFlagsMethod = clazz.getMethod("getScrollFlags");
        }
        return scrollFlagsMethod;
    }

    private static boolean classExists(String name) {
        try {
            // Class.forName also runs the class's static initializers, so a failure there reports
            // the class as absent.
            Class.forName(name);
            return true;
        }
        catch (Exception | LinkageError ignored) {
            // A class whose own dependencies are missing (NoClassDefFoundError) is unusable too.
            return false;
        }
    }
}
