/*
 * Static helpers for views, text and windows, plus reflection into framework internals.
 * hasAppWindowFocus, findActivity and getDecorViewWinFrame read hidden fields and catch failures,
 * returning null or false. The nested WindowReflector looks up and caches the Field objects, and
 * hasAppWindowFocus keeps a shared volatile flag once a reflection error has occurred. getView and
 * getViewOfType walk a view tree depth first and return the first match.
 */
package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.events.window.WindowManagerReflection;
import com.jalvibex.library.util.FileMatcher;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewUtils {
    private static final String sLogTag = ViewUtils.class.getSimpleName();

    public static final int X_LOCATION_INDEX = 0;
    public static final int Y_LOCATION_INDEX = 1;
    /**
     * Once set, hasAppWindowFocus stops trying reflection and returns true for the rest of the
     * process; volatile so the change is seen across threads.
     */
    private static volatile boolean mReflectionFailed = false;
    public static final View.OnClickListener sEmptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    public static void setImageViewAlpha(ImageView imageView, int alpha) {
        // setImageAlpha exists from API 16; older versions use the deprecated setAlpha(int).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setImageAlpha(alpha);
        } else {
            imageView.setAlpha(alpha);
        }
    }

    public static int dipsToPixels(Context context, float dips) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 6 dips at density 2.75 gives 16.5 +
        // 0.5 = 17.
        return (int) (dips * scale + 0.5f);
    }

    public static void setText(TextView v, String text) {
        if (v != null) {
            v.setText(text);
        }
    }

    public static String getText(TextView v) {
        return getText(v, null);
    }

    public static String getText(TextView v, String defaultValue) {
        if (v != null && v.getText() != null) {
            return v.getText().toString();
        }
        return defaultValue;
    }

    public static boolean canBeUsed(Activity activity) {
       // isDestroyed is only checked from API 17, where it exists; on older versions the finishing
       // check alone decides.
       return (activity != null
                && !activity.isFinishing()
                && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()));
    }

    public static boolean isSoftKeyboardShown(DisplayMetrics dm, Rect windowRect) {
        // The keyboard counts as shown when the window is shorter than the screen by over 10%:
        // heightPixels 2000 and a window 1700 high give 300 > 200, so true.
        return (dm.heightPixels - windowRect.height() > dm.heightPixels * 0.1f);
    }

    public static boolean hasAppWindowFocus(Context appContext) {
        if (mReflectionFailed) {
            return true;
        }
        WindowManager winManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        try {
            // Reads, through a field from WindowManagerReflection, an object held by the system
            // WindowManager and then its list of root views.
            Object windowManagerObject = WindowManagerReflection.getWindowManagerGlobalField().get(winManager);
            if (windowManagerObject == null) {
                return false;
            }

            List<?> rootViews = WindowManagerReflection.getRootViews(windowManagerObject);
            if (rootViews == null) {
                return false;
            }
            // Iterates a copy so changes to the framework's list during the loop do not affect the
            // scan.
            List<?> rootViewsCopy = new ArrayList<>(rootViews);
            for (int i = 0; i < rootViewsCopy.size(); i++) {
                // Entries that are not Views are skipped; the first root view holding window focus
                // gives true.
                if (rootViewsCopy.get(i) instanceof View) {
                    View view = (View) rootViewsCopy.get(i);
                    if (view.hasWindowFocus()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            Logger.e(sLogTag, "hasAppWindowFocus() method failed", e);
            // Only reflection errors set the flag; other exceptions return false but let later
            // calls try again.
            if (ReflectionUtils.isReflectionError(e)) {
                mReflectionFailed = true;
            }

            return false;
        }
    }

    public static void drawPath(Path path, ArrayList<PointF> points, Canvas canvas, Paint paint) {
        // A single point is drawn as a dot so a tap still leaves a mark; any other size, including
        // zero, draws the path.
        if (points.size() == 1) {
            canvas.drawPoint(points.get(0).x, points.get(0).y, paint);
        } else {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Same choice as above for a PathInfo, with the point or path taken from it at the given image
     * width.
     */
    public static void drawPath(com.jalvibex.library.view.PathInfo path, int imageWidth, Canvas canvas, Paint paint) {
        if (path.points.size() == 1) {
            PointF pointF = path.getScaledPoint(0, imageWidth);
            canvas.drawPoint(pointF.x, pointF.y, paint);
        } else {
            canvas.drawPath(path.getScaledPath(imageWidth), paint);
        }
    }

    public static boolean isLaidOutSafe(@NonNull View view, boolean defValue) {
        // Before API 19 isLaidOut does not exist, so the caller's default is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? view.isLaidOut() : defValue;
    }

    public static boolean isAttachedToWindowSafe(@NonNull View view) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? view.isAttachedToWindow() : true;
    }

    public static boolean hasSolidBackground(View view, boolean defValue) {
        Drawable background = view.getBackground();
        // Only ColorDrawable backgrounds can be judged; any other drawable, or none, gives the
        // caller's default.
        if (!(background instanceof ColorDrawable)) {
            return defValue;
        }

        return ((ColorDrawable) background).getAlpha() == 255;
    }

    /**
     * Looks for the Activity in order: the view's context, the base of a ContextThemeWrapper, then
     * recursively the first child of a ViewGroup. A ViewGroup with children returns that child's
     * result, so only a childless view reaches the window reflection, which is skipped from API 28
     * on. Any exception there gives null.
     */
    @Nullable
    public static Activity findActivity(View view) {
        Context context = view.getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        }

        if (context instanceof ContextThemeWrapper) {
            Context wrapped = ((ContextThemeWrapper) context).getBaseContext();
            if (wrapped instanceof Activity) {
                return (Activity) wrapped;
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            if (vg.getChildCount() > 0) {
                return findActivity(vg.getChildAt(0));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return null;
        }

        try {
            Field windowField = WindowReflector.getWindowField(view);
            // The cached field is read from this view; if it does not hold a Window, no Activity
            // is found.
            Object windowObject = windowField.get(view);
            if (!(windowObject instanceof Window)) {
                return null;
            }

            Window window = (Window)windowObject;
            Context windowContext = window.getContext();
            return windowContext instanceof Activity ? (Activity)windowContext : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Works only for a view whose parent is a ViewRootImpl, a window's root view; the reflected
     * mWinFrame Rect is returned itself, not a copy, so changing it changes the framework object.
     */
    public static Rect getDecorViewWinFrame(View view) {
        ViewParent parent = view.getParent();
        if (parent == null || !WindowReflector.isViewRootImpl(parent.getClass())) {
            return null;
        }

        try {
            Field winFrameField = WindowReflector.getWinFrameField();
            Object winFrameObject = winFrameField.get(parent);
            if (!(winFrameObject instanceof Rect)) {
                return null;
            }
            return (Rect)winFrameObject;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pre-order depth-first search: the view is tested before its children, children go in index
     * order, and the first match at any depth wins; a null view gives null.
     */
    public static View getView(View view, FileMatcher<View> viewPredicate) {
        if (view == null) {
            return null;
        }

        if (viewPredicate.matches(view)) {
            return view;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                View foundView = getView(viewGroup.getChildAt(i), viewPredicate);
                if (foundView != null) {
                    return foundView;
                }
            }
        }

        return null;
    }

    public static <T extends View> T getViewOfType(View view, Class<T> viewClass) {
        if (view == null) {
            return null;
        }

        if (viewClass.isInstance(view)) {
            // The cast holds because isInstance was just checked; subclasses of viewClass match
            // too.
            return (T)view;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                T foundView = getViewOfType(viewGroup.getChildAt(i), viewClass);
                if (foundView != null) {
                    return foundView;
                }
            }
        }

        return null;
    }

    private ViewUtils() {
    }

    /**
     * Caches reflective lookups: window fields per view class name in fieldCache, and the
     * ViewRootImpl class and its mWinFrame field in single static slots filled on first use.
     */
    public static class WindowReflector {
        private static final HashMap<String, Field> fieldCache = new HashMap<>();
        private static Class viewRootClass= null;
        private static Field winFrameField = null;

        static boolean isViewRootImpl(Class clazz) {
            // Compares by name, so the hidden class never needs loading for this check.
            return "android.view.ViewRootImpl".equals(clazz.getName());
        }

        public static Field getWindowField(View view) throws ClassNotFoundException, NoSuchFieldException {
            String className = view.getClass().getName();
            // A cache hit skips the lookup; the key is the concrete class name, so each view
            // subclass gets its own entry.
            Field cachedField = fieldCache.get(className);
            if (cachedField != null) {
                return cachedField;
            }

            Field field;
            // DecorView keeps its window in mWindow; any other class is searched by
            // ReflectionUtils.findWindowField.
            if ("com.android.internal.policy.DecorView".equals(className)) {
                field = getDecorWindowField(view);
            } else {
                field = ReflectionUtils.findWindowField(view);
            }

            fieldCache.put(className, field);
            return field;
        }

        private static Field getDecorWindowField(
                View view) throws ClassNotFoundException, NoSuchFieldException {
            Field field = ReflectionUtils.findField(view.getClass(), "mWindow");
            field.setAccessible(true);
            return field;
        }

        static Class getViewRootImplClass() throws ClassNotFoundException {
            if (viewRootClass == null) {
                viewRootClass = Class.forName("android.view.ViewRootImpl");
            }
            return viewRootClass;
        }

        static Field getWinFrameField() throws ClassNotFoundException, NoSuchFieldException {
            if (winFrameField == null) {
                // Found and made accessible only on the first call; later calls reuse the cached
                // field.
                winFrameField = ReflectionUtils.findField(getViewRootImplClass(), "mWinFrame");
                winFrameField.setAccessible(true);
            }

            return winFrameField;
        }
    }
}
