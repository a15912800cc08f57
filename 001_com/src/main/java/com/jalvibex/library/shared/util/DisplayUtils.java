/*
 * Resolves Android displays and their properties (id, orientation, density, pixel size, density
 * name) from contexts, activities, views and windows. One DisplayManager, taken from the
 * application context, and the default Display are cached in static fields under double-checked
 * locking on the class. getDisplayManager and getDefaultDisplay are the lookups most other methods
 * go through. View and activity lookups try several sources in turn, and the "OrDefault" variants
 * fall back to the default display or its id. Size and density methods pick WindowMetrics or
 * DisplayMetrics by API level.
 */
package com.jalvibex.library.shared.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.contracts.internal.Orientation;

public final class DisplayUtils {

    /**
     * Cached default display, filled once by getDefaultDisplay and never cleared here;
     * getDisplayById also reads it without locking as a fast path.
     */
    private static Display defaultDisplay;

    /**
     * Volatile so the unlocked null check in getDisplayManager sees a fully assigned manager
     * published by another thread.
     */
    volatile static DisplayManager displayManager;

    private static DisplayManager getDisplayManager(Context context) {
        // Double-checked locking: the outer check skips the lock once cached, and the inner check
        // stops two racing threads from both assigning.
        if (displayManager == null) {
            synchronized (DisplayUtils.class) {
                if (displayManager == null) {
                    // Use the application context so the cached manager does not hold an activity.
                    if (context.getApplicationContext() != null) {
                        context = context.getApplicationContext();
                    }

                    // May be null if the service is unavailable; a null result is not cached, so
                    // the next call retries.
                    displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                }
            }
        }

        return displayManager;
    }

    public static void registerDisplayListener(@NonNull final Context context, @NonNull final DisplayManager.DisplayListener listener, @Nullable final Handler handler) {

        // When no manager can be obtained the listener is silently not registered.
        final DisplayManager displayManager = getDisplayManager(context);

        if (displayManager != null) {
            displayManager.registerDisplayListener(listener, handler);
        }
    }

    @Nullable
    public static Display getDefaultDisplay(@Nullable Context context) {

        // With a null context and nothing cached this returns null instead of failing.
        if (defaultDisplay == null && context != null) {
            synchronized (DisplayUtils.class) {
                if (defaultDisplay == null) {
                    final DisplayManager displayManager = getDisplayManager(context);

                    if (displayManager != null) {
                        defaultDisplay = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
                    }
                }
            }
        }

        return defaultDisplay;
    }

    @Nullable
    public static Display getDisplayById(@Nullable Context context, int id) {

        // Fast path: a cached default display whose id matches is returned without touching the
        // manager.
        if (defaultDisplay != null && defaultDisplay.getDisplayId() == id) {
            return defaultDisplay;
        }

        // The default id goes through getDefaultDisplay so that the result gets cached.
        if (id == Display.DEFAULT_DISPLAY) {
            return getDefaultDisplay(context);
        }

        final DisplayManager displayManager;
        // Non-default displays are queried on every call and never cached.
        if (context != null && (displayManager = getDisplayManager(context)) != null) {
            return displayManager.getDisplay(id);
        }

        return null;
    }

    public static int getDisplayIdOrDefaultId(@Nullable Display display) {
        return display != null ? display.getDisplayId() : Display.DEFAULT_DISPLAY;
    }

    public static int getDisplayIdOrDefaultId(@Nullable Window window) {
        // A window resolves through its decor view, so a missing display there falls back to the
        // view's activity before ending at the default id.
        return window != null ? getDisplayIdOrDefaultId(UIUtils.getDecorView(window, false)) : Display.DEFAULT_DISPLAY;
    }

    public static int getDisplayIdOrDefaultId(@Nullable View view) {
        return getDisplayIdOrDefaultId(getDisplay(view));
    }

    public static int getDisplayIdOrDefaultId(@Nullable Activity activity) {
        final Display display = getDisplay(activity);

        return display != null ? display.getDisplayId() : Display.DEFAULT_DISPLAY;
    }

    @NonNull
    public static Display getDisplayOrDefault(@NonNull Context context, @Nullable Display display) {
        // Only reached with a null display; the default comes from the shared cache.
        return display != null ? display : getDefaultDisplay(context);
    }

    @Nullable
    public static Display getDisplayOrDefault(@Nullable Activity activity) {
        final Display display = getDisplay(activity);

        // A null activity yields null; otherwise a failed activity lookup falls back to the
        // default display, using the activity as context.
        return display != null || activity == null ? display : getDefaultDisplay(activity);
    }

    public static int getDefaultDisplayId() {
        return Display.DEFAULT_DISPLAY;
    }

    public static boolean isDefaultDisplay(@Nullable Display display) {
        return display != null && isDefaultDisplay(display.getDisplayId());
    }

    public static boolean isDefaultDisplay(int display) {
        return display == Display.DEFAULT_DISPLAY;
    }

    @NonNull
    public static DisplayMetrics getDisplayMetrics(@NonNull Display display) {
        final DisplayMetrics metrics = new DisplayMetrics();

        // Real metrics cover the whole display, not just the area left to the app.
        display.getRealMetrics(metrics);

        return metrics;
    }

    @NonNull
    @RequiresApi(Build.VERSION_CODES.R)
    public static WindowMetrics getWindowMetrics(@NonNull Context context, @Nullable Display display) {

        // A null display means the default display.
        final Display targetDisplay = getDisplayOrDefault(context, display);
        final Context displayContext = context.createDisplayContext(targetDisplay);

        // A window context of type TYPE_APPLICATION_OVERLAY is created on the target display
        // to query the maximum window metrics for that display.
        final Context windowContext = displayContext.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null /* options */);
        final WindowManager windowManager = windowContext.getSystemService(WindowManager.class);

        // Maximum metrics give the largest bounds a window may take on that display.
        return windowManager.getMaximumWindowMetrics();
    }

    public static float getDisplayDensity(@NonNull Context context, @NonNull Display display) {
        // API 34 and later read density from window metrics; older levels use the display's real
        // metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return getWindowMetrics(context, display).getDensity();
        }

        return getDisplayMetrics(display).density;
    }

    @Nullable
    public static Display getDisplay(@Nullable View view) {
        Display display = null;

        if (view != null) {
            // View.getDisplay returns null while the view is not attached to a window, which
            // triggers the activity fallback below.
            display = view.getDisplay();
        }

        if (display == null && view != null) {
            display = getDisplay(UIUtils.findActivity(view));
        }

        return display;
    }

    @Nullable
    public static Display getDisplay(@Nullable Activity activity) {
        Display display = null;

        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Activity.getDisplay exists only from API R, so older levels go straight to the
                // decor view and window manager steps.
                try {
                    display = activity.getDisplay();
                } catch (UnsupportedOperationException e) {
                    // The activity's context is not a visual one (as under Robolectric); the
                    // lookups below still apply.
                }
            }

            // If failed to get display using previous step then try to get it from root view.
            if (display == null) {
                final View decorView = UIUtils.getDecorView(activity, true);

                if (decorView != null) {
                    display = decorView.getDisplay();
                }
            }

            // Last resort: the activity's window manager, which may itself be null.
            if (display == null) {
                final WindowManager windowManager = activity.getWindowManager();

                if (windowManager != null) {
                    display = windowManager.getDefaultDisplay();
                }
            }
        }

        return display;
    }

    public static Orientation getDisplayOrientation(@Nullable Display display) {

        try {
            if (display != null) {
                // A rotation outside the four Surface constants falls through to Unknown.
                switch (display.getRotation()) {
                    case Surface.ROTATION_0: {
                        return Orientation.Portrait;
                    }

                    case Surface.ROTATION_180: {
                        return Orientation.PortraitUpsideDown;
                    }

                    case Surface.ROTATION_90: {
                        return Orientation.LandscapeLeft;
                    }

                    case Surface.ROTATION_270: {
                        return Orientation.LandscapeRight;
                    }
                }
            }
        } catch (Exception ignored) {
            // Querying the rotation can fail; the orientation is then reported as unknown.
        }

        return Orientation.Unknown;
    }

    public static Orientation getDisplayOrientation(@NonNull Activity activity) {
        return getDisplayOrientation(getDisplay(activity));
    }

    public static Orientation getDisplayOrientation(@NonNull View view) {
        return getDisplayOrientation(getDisplay(view));
    }

    public static Size getResolutionPixels(@NonNull Context context, @Nullable Display display) {

        final Display targetDisplay = getDisplayOrDefault(context, display);

        // Strictly greater than S, so API 32 and up measure window bounds while API 31 and lower
        // use display metrics.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) { // 31
            return getResolutionFromWindowMetrics(getWindowMetrics(context, targetDisplay));
        } else {
            return getResolutionFromDisplayMetrics(getDisplayMetrics(targetDisplay));
        }
    }

    public static Size getResolutionFromDimensions(int width, int height) {
        return new Size(width, height);
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    public static Size getResolutionFromWindowMetrics(@NonNull WindowMetrics windowMetrics) {

        // Absolute values keep the size positive even if the bounds rectangle is inverted, e.g.
        // left 100 and right 0 give width 100 instead of -100.
        return getResolutionFromDimensions(Math.abs(windowMetrics.getBounds().width()), Math.abs(windowMetrics.getBounds().height()));
    }

    public static Size getResolutionFromDisplayMetrics(@NonNull DisplayMetrics displayMetrics) {

        return getResolutionFromDimensions(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public static String getDpiName(int densityDpi) {
        // Case labels are compile-time constants, so each density maps to exactly one name; the
        // computed ones are the medium or high density times a factor, e.g. 160 × 2.625 = 420
        // gives "420dpi".
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW: // 120
                return "ldpi";
            case DisplayMetrics.DENSITY_MEDIUM: // 160
                return "mdpi";
            case DisplayMetrics.DENSITY_180:
                return "180dpi";
            case DisplayMetrics.DENSITY_HIGH: // 240
                return "hdpi";
            case DisplayMetrics.DENSITY_220:
                return "220dpi";
            case DisplayMetrics.DENSITY_TV: // 213
                return "tvdpi";
            case (int) (DisplayMetrics.DENSITY_MEDIUM * 2.0f): // 320
                return "xhdpi";
            case DisplayMetrics.DENSITY_340:
                return "340dpi";
            case (int) (DisplayMetrics.DENSITY_HIGH * 2.0f): // 480
                return "xxdpi";
            case DisplayMetrics.DENSITY_560:
                return "560dpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxdpi";

            // non-standard
            case DisplayMetrics.DENSITY_140:
                return "140dpi";
            case DisplayMetrics.DENSITY_260:
                return "260dpi";
            case (int) (DisplayMetrics.DENSITY_MEDIUM * 1.75f): // 280
                return "280dpi";
            case (int) (DisplayMetrics.DENSITY_MEDIUM * 1.875f): // 300
                return "300dpi";
            case (int) (DisplayMetrics.DENSITY_MEDIUM * 2.25f): // 360
                return "360dpi";
            case (int) (DisplayMetrics.DENSITY_MEDIUM * 2.5f): // 400
                return "400dpi";
            case (int) (DisplayMetrics.DENSITY_MEDIUM * 2.625f): // 420
                return "420dpi";
            case (int) (DisplayMetrics.DENSITY_MEDIUM * 2.75f): // 440
                return "440dpi";
            case (int) (DisplayMetrics.DENSITY_MEDIUM * 2.8125f): // 450
                return "450dpi";
            case DisplayMetrics.DENSITY_600:
                return "600dpi";
        }

        // Any density not listed, such as 100, yields an empty string instead of null.
        return "";
    }
}
