/*
 * Static helpers for views, windows and activities: inset padding, status bar height, dp-to-pixel
 * conversion using per-display scales, view tree searches, activity lookup, liveness checks,
 * animator duration and theme flags. findActivity is the most involved. It unwraps the view's
 * context chain, then tries the view's first child, and finally reads the window held by the view
 * through a reflected field. That field is cached per view class in WindowFieldLookup. Many
 * helpers return a default or null on null input instead of throwing.
 */
package com.jalvibex.library;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.Size;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvibex.library.contracts.common.Predicate;
import com.jalvibex.library.shared.types.ActivityThemeInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class StatusBarMetrics {
    /**
     * Caches one Field per view class name. A lookup that throws is not cached, so it is tried
     * again on the next call.
     */
    private static abstract class WindowFieldLookup {
        private static final HashMap<String, Field> fieldCache = new HashMap<>();

        public static Field getWindowField(View decorView) throws NoSuchFieldException {
            String decorViewClassName = decorView.getClass().getName();
            Field source = fieldCache.get(decorViewClassName);
            if (source != null) {
                return source;
            }
            // The platform DecorView keeps its window in mWindow. For other classes the
            // outer-instance field is used, and findActivity checks whether its value really is a
            // Window.
            if ("com.android.internal.policy.DecorView".equals(decorViewClassName)) {
                source = getDecorWindowField(decorView);
            } else {
                source = ReflectionUtils.getOuterInstanceField(decorView);
            }

            fieldCache.put(decorViewClassName, source);
            return source;
        }

        private static Field getDecorWindowField(View decorView) throws  NoSuchFieldException {
            Field source = ReflectionUtils.lookupField(decorView.getClass(), "mWindow");
            source.setAccessible(true);
            return source;
        }
    }

    /**
     * Does nothing for a null view or below Android P. Setting the listener replaces any listener
     * the view already had.
     */
    public static void applyWindowInsetsPadding(View target) {
        if (target == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        // Pad the view by the system bar and display cutout insets
        target.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View protectedView, WindowInsets insets) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets systemBarInsets = insets.getInsets(WindowInsets.Type.systemBars());
                    Insets displayCutoutInsets = insets.getInsets(WindowInsets.Type.displayCutout());

                    // On R and above, each side takes the larger of the system bar and cutout
                    // insets. Example: bar left 0 and cutout left 80 give a left padding of 80.
                    // Top and bottom use the system bars only.
                    int leftInset = Math.max(systemBarInsets.left, displayCutoutInsets.left);
                    int rightInset = Math.max(systemBarInsets.right, displayCutoutInsets.right);

                    protectedView.setPadding(
                            leftInset,
                            systemBarInsets.top,
                            rightInset,
                            systemBarInsets.bottom);
                } else {
                    protectedView.setPadding(
                            insets.getSystemWindowInsetLeft(),
                            insets.getSystemWindowInsetTop(),
                            insets.getSystemWindowInsetRight(),
                            insets.getSystemWindowInsetBottom());
                }
                // Insets are returned unconsumed, so child views still receive them.
                return insets;
            }
        });
    }

    public static int getStatusBarHeight(Context context) {
        return computeStatusBarHeight(context);
    }

    /**
     * Reads the platform dimension status_bar_height. Returns 0 when resources are null or the
     * identifier is not found (id 0).
     */
    public static int computeStatusBarHeight(Context context) {
        Resources resources = context.getResources();

        if (resources == null) {
            return 0;
        }

        int statusBarHeight = 0;

        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }

        return statusBarHeight;
    }

    public static void setImageAlpha(ImageView imageView, int alpha) {
        if (imageView == null) {
            return;
        }

        imageView.setImageAlpha(alpha);
    }

    /**
     * A null context converts at scale 1. An Activity uses its own display, and other contexts on
     * R and above use their display. Otherwise the context density is used. Example: 10 dp at
     * density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
     */
    public static int dpToPx(Context context, float dpValue) {
        if (context == null) {
            return Math.round(dpValue);
        }
        if (context instanceof Activity) {
            return dpToPxForDisplay(DisplayUtils.getActivityDisplayId((Activity) context), dpValue);
        }
        Display display = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = context.getDisplay();
            }
            if (display != null) {
                return dpToPxForDisplay(display.getDisplayId(), dpValue);
            }
        } catch (Throwable ignored) {
            // fall back to the context's own display metrics
        }

        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Uses the scale DisplayTracker holds for the display, or scale 1 when the display is unknown.
     * Example: 3.5 dp at scale 2 gives 7.5 after adding 0.5, which truncates to 7.
     */
    public static int dpToPxForDisplay(int displayId, float dpValue) {
        DisplayTracker displayTracker = DisplayTracker.getInstance();
        DisplayTracker.DisplayState displayState = displayTracker.getDisplayState(displayId);
        if (displayState == null) {
            return Math.round(dpValue);
        }
        return (int) (dpValue * displayState.getScale() + 0.5f);
    }

    /**
     * Returns null, not an empty string, when the view or its text is null.
     */
    public static String getTextOrEmpty(TextView textView) {
        return getTextOrDefault(textView, null);
    }

    public static String getTextOrDefault(TextView textView, String defaultValue) {
        if (textView != null && textView.getText() != null) {
            return textView.getText().toString();
        }
        return defaultValue;
    }

    /**
     * A live activity is one that is neither finishing nor destroyed.
     */
    public static boolean isActivityAlive(Activity activity) {
        if (activity == null) {
            return false;
        }
        boolean activityFinishing = activity.isFinishing();
        if (activityFinishing) {
            return false;
        }

        // check is activity was destroyed
        boolean activityDestroyed = activity.isDestroyed();
        return !activityDestroyed;
    }

    /**
     * Counts the keyboard as shown when the visible frame is shorter than the screen by more than
     * 15%. Example: a screen height of 2000 and a frame of 1600 differ by 400, which is over 300,
     * so true; a frame of 1750 gives 250, so false.
     */
    public static boolean isKeyboardShown(Size screenSize, Rect displayFrame) {
        int heightDiff = screenSize.getHeight() - displayFrame.height();
        return heightDiff > screenSize.getHeight() * 0.15f;
    }

    public static void drawPathOrPoint(Path path, ArrayList<PointF> points, Canvas canvas, Paint paint) {
        // A one-point stroke has no segment for drawPath to draw, so it is drawn as a dot.
        if (points.size() == 1) { // draw only point
            canvas.drawPoint(points.get(0).x, points.get(0).y, paint);
        } else {
            canvas.drawPath(path, paint);
        }
    }

    public static void drawSegmentsOrPoint(GesturePath gesturePath, int pointIndex, Canvas canvas, Paint paint) {
        if (gesturePath.points.size() == 1) { // draw only point
            PointF point = gesturePath.getPoint(0, pointIndex);
            canvas.drawPoint(point.x, point.y, paint);
        } else {
            canvas.drawPath(gesturePath.getPath(pointIndex), paint);
        }
    }


    //
    // Utils to deal with seen and hidden views
    //
    public static boolean isLaidOutOr(View view, boolean defaultValue) {
        // The default applies only to a null view; otherwise the view's own laid-out state is
        // returned.
        if (view == null) {
            return defaultValue;
        }

        return view.isLaidOut();
    }

    public static boolean isAttached(View view) {
        if (view == null) {
            return false;
        }
        return view.isAttachedToWindow();
    }

    /**
     * The view must not be null. A null background, or any drawable other than ColorDrawable,
     * yields defaultValue. Only an alpha of exactly 255 counts as opaque.
     */
    public static boolean hasOpaqueBackground(View view, boolean defaultValue) {
        Drawable backgroundDrawable = view.getBackground();
        if (!(backgroundDrawable instanceof ColorDrawable)) {
            // Only a plain color background can be checked for opacity
            return defaultValue;
        }

        ColorDrawable colorDrawable = (ColorDrawable) backgroundDrawable;
        return colorDrawable.getAlpha() == 255;
    }

    /**
     * Before Android S, or with no effect color, the default is returned; otherwise the color for
     * the drawable's current state is used.
     */
    public static int getRippleColor(RippleDrawable rippleDrawable, int defaultColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ColorStateList effectColorStates = rippleDrawable.getEffectColor();
            if (effectColorStates != null) {
                return effectColorStates.getColorForState(rippleDrawable.getState(), defaultColor);
            }
        }
        return defaultColor;
    }

    public static Activity findActivity(View view) {
        if (view == null) {
            return null;
        }

        final Context context = view.getContext();

        if (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }

            Context currentContext = context;
            // Unwraps nested wrappers until the base is not a wrapper. A null base ends the loop,
            // because null is not an instance of anything.
            while (currentContext instanceof ContextWrapper) {
                Context baseContext = ((ContextWrapper) currentContext).getBaseContext();
                if (baseContext instanceof Activity) {
                    return (Activity) baseContext;
                }
                currentContext = baseContext;
            }
            if (context instanceof ContextThemeWrapper) {
                Context baseContext = ((ContextThemeWrapper)context).getBaseContext();
                if (baseContext instanceof Activity) {
                    return (Activity) baseContext;
                }
            }
        }

        // try the first child
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            Activity childActivity = findActivity(((ViewGroup) view).getChildAt(0));
            if (childActivity != null) {
                return childActivity;
            }
        }

        // fall back to the window held by the view
        try {
            // Every reflection failure is swallowed, and the method returns null.
            Field sourceField = WindowFieldLookup.getWindowField(view);
            Object source = sourceField.get(view);
            if (!(source instanceof Window)) {
               return null;
            }

            Window window = (Window)source;
            Context windowContext = window.getContext();
            if (windowContext instanceof Activity) {
                return (Activity) windowContext;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static View getActivityDecorView(Activity activity, boolean isSafeTime) {
        if (activity == null) {
            return null;
        }

        return getWindowDecorView(activity.getWindow(), isSafeTime);
    }

    /**
     * peekDecorView never creates the decor view. getDecorView may create it, so it is called only
     * when the caller passes isSafeTime, and any throwable it raises yields null.
     */
    public static View getWindowDecorView(Window window, boolean isSafeTime) {
        if (window == null) {
            return null;
        }

        View decorView = window.peekDecorView();
        if (decorView != null) {
            return decorView;
        }

        if (isSafeTime) {
            try {
                return window.getDecorView();
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

    /**
     * Pre-order depth-first search that returns the first view accepted by the matcher, or null.
     */
    public static View findView(View view, Predicate<View> matcher) {
        if (view == null) {
            return null;
        }

        if (matcher.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View subview = findView(viewGroup.getChildAt(i), matcher);
                if (subview != null) {
                    return subview;
                }
            }
        }
        return null;
    }

    /**
     * Same search as findView, but matching by isInstance, so subclasses of viewClass match too.
     */
    public static View findViewOfType(View view, final Class<?> viewClass) {
        if (view == null) {
            return null;
        }

        if (viewClass.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View subview = findViewOfType(viewGroup.getChildAt(i), viewClass);
                if (subview != null) {
                    return subview;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the observer is missing or no longer alive, so callers never register on a
     * dead observer.
     */
    public static ViewTreeObserver getAliveViewTreeObserver(View view) {
        if (view == null) {
            return null;
        }

        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            return observer;
        }
        return null;
    }

    public static long getAnimationDuration(ValueAnimator animator) {
        // From Android N the total duration, which includes start delay and repeats, is used;
        // earlier versions give a single cycle's duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return animator.getTotalDuration();
        } else {
            return animator.getDuration();
        }
    }

    /**
     * An activity counts as hidden when its launching intent or its manifest entry carries the
     * no-history flag. A failed manifest lookup returns false.
     */
    public static boolean isHiddenActivity(Activity activityObj) {
        if (activityObj == null) {
            return false;
        }

        if (activityObj.getIntent() != null &&
                (activityObj.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
            return true;
        }

        ActivityInfo activityInfo;
        try {
            activityInfo = activityObj.getPackageManager().getActivityInfo(activityObj.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (activityInfo == null) {
            return false;
        }

        return (activityInfo.flags & ActivityInfo.FLAG_NO_HISTORY) != 0;
    }

    /**
     * Order matters: readThemeInfo reads index 0 as translucent and index 1 as floating.
     */
    private static final int[] themeAttrs = {android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating};

    /**
     * The TypedArray is recycled in finally, so it is released even if reading throws.
     */
    public static ActivityThemeInfo readThemeInfo(Context context, Resources.Theme theme) {
        TypedArray styledAttributes = theme.obtainStyledAttributes(themeAttrs);
        try {
            Context applicationContext = context.getApplicationContext();
            boolean isTranslucent = readBooleanOr(applicationContext, styledAttributes, 0, false);
            boolean isFloating = readBooleanOr(applicationContext, styledAttributes, 1, false);
            return new ActivityThemeInfo(isTranslucent, isFloating);
        } finally {
            styledAttributes.recycle();
        }
    }

    private static Boolean readBooleanOr(Context applicationContext, TypedArray attributes, int index, boolean defaultValue) {
        Boolean value = readOptionalBoolean(applicationContext, attributes, index);

        if (value != null) {
            return value;
        } else {
            return defaultValue;
        }
    }

    /**
     * A missing attribute gives null, which the caller replaces with its default. An attribute
     * that refers to a resource is resolved through the application context resources; otherwise
     * its inline boolean is read.
     */
    private static Boolean readOptionalBoolean(Context applicationContext, TypedArray attributes, int index) {
        if (!attributes.hasValue(index)) {
            return null;
        }

        int resourceId = attributes.getResourceId(index, 0);
        if (resourceId != 0) {
            return applicationContext.getResources().getBoolean(resourceId);
        }

        return attributes.getBoolean(index, false);
    }
}
