/*
 * Caches reflective handles to hidden members of Android views, view overlays and ripple
 * drawables. Each getter looks its member up on the first call, makes it accessible and stores it
 * in a static field, so later calls return the same object without another lookup. A lookup that
 * throws leaves its cache null, so the next call tries again. getDrawableField differs: it
 * attempts the lookup once, logs a failure, and from then on returns whatever was cached, possibly
 * null.
 */
package com.jalvibex.library.screencapture;

import android.graphics.Canvas;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import androidx.annotation.RequiresApi;
import android.view.View;
import android.view.ViewOverlay;

import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Helper class for {@link View} reflection-related stuff.
 */
class ViewReflector {
    private static final String TAG = ViewReflector.class.getSimpleName();

    private static Method dispatchDrawMethod;
    private static Method drawBackgroundMethod;

    private static Field privateFlagsField;

    private static Field dependencySortedChildrenFieldCache;

    private static Method viewRootImplMethod;

    private static Field drawableField;
    private static boolean initialized;
    private static Field surfaceField;

    /**
     * Unlike the other getters, this uses getDeclaredField on the runtime class of the first view
     * passed, so the field must be declared on that exact class; later calls return the cached
     * field whatever view they pass.
     */
    public static Field getDependencySortedChildrenField(View view) throws NoSuchFieldException {
        if (dependencySortedChildrenFieldCache == null) {
            //noinspection JavaReflectionMemberAccess
            dependencySortedChildrenFieldCache = view.getClass().getDeclaredField("mDependencySortedChildren");
            dependencySortedChildrenFieldCache.setAccessible(true);
        }

        return dependencySortedChildrenFieldCache;
    }

    /**
     * The field is found from the first object's class and cached; later objects of other classes
     * receive the same Field.
     */
    public static Field getSurfaceField(Object surfaceView) throws NoSuchFieldException {
        if (surfaceField == null) {
            surfaceField = ReflectionUtils.findField(surfaceView.getClass(), "mSurface");
            surfaceField.setAccessible(true);
        }

        return surfaceField;
    }

    /**
     * Cached Method for View's hidden getViewRootImpl; invoke it with the view as receiver.
     */
    public static Method getViewRootImplMethod() throws NoSuchMethodException {
        if (viewRootImplMethod == null) {
            viewRootImplMethod = ReflectionUtils.findMethod(View.class, "getViewRootImpl");
            viewRootImplMethod.setAccessible(true);
        }

        return viewRootImplMethod;
    }

    /**
     * Callers read or write View's internal flag bits through this Field on a view instance.
     */
    static Field getPrivateFlagsField() throws NoSuchFieldException {
        if (privateFlagsField == null) {
            privateFlagsField = ReflectionUtils.findField(View.class, "mPrivateFlags");
            privateFlagsField.setAccessible(true);
        }

        return privateFlagsField;
    }

    /**
     * Looked up on View, but Method.invoke dispatches virtually, so a subclass override of
     * dispatchDraw runs when invoked on that subclass.
     */
    static Method getDispatchDrawMethod() throws NoSuchMethodException {
        if (dispatchDrawMethod == null) {
            dispatchDrawMethod = ReflectionUtils.findMethod(View.class, "dispatchDraw", Canvas.class);
            dispatchDrawMethod.setAccessible(true);
        }

        return dispatchDrawMethod;
    }

    /**
     * Same caching and virtual dispatch as getDispatchDrawMethod, for drawBackground(Canvas).
     */
    static Method getDrawBackgroundMethod() throws NoSuchMethodException {
        if (drawBackgroundMethod == null) {
            drawBackgroundMethod = ReflectionUtils.findMethod(View.class, "drawBackground", Canvas.class);
            drawBackgroundMethod.setAccessible(true);
        }

        return drawBackgroundMethod;
    }

    /**
     * ViewOverlay only exists from API 18, hence the annotation on both overlay getters.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    static Method getIsEmptyMethod() throws NoSuchMethodException {
        if (isEmptyMethod == null) {
            isEmptyMethod = ReflectionUtils.findMethod(ViewOverlay.class, "isEmpty");
            isEmptyMethod.setAccessible(true);
        }

        return isEmptyMethod;
    }

    /**
     * Cache for getIsEmptyMethod; declaring it after the getter has no effect on behaviour.
     */
    private static Method isEmptyMethod;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    static Method getOverlayViewMethod() throws NoSuchMethodException {
        if (overlayViewMethod == null) {
            overlayViewMethod = ReflectionUtils.findMethod(ViewOverlay.class, "getOverlayView");
            overlayViewMethod.setAccessible(true);
        }

        return overlayViewMethod;
    }

    private static Method overlayViewMethod;

    /**
     * This and the four getters below all read hidden RippleDrawable fields, available from API
     * 21, and share the same lazy caching.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    static Field getRippleField() throws NoSuchFieldException {
        if (rippleField == null) {
            rippleField = ReflectionUtils.findField(RippleDrawable.class, "mRipple");
            rippleField.setAccessible(true);
        }

        return rippleField;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    static Field getBackgroundField() throws NoSuchFieldException {
        if (backgroundField == null) {
            backgroundField = ReflectionUtils.findField(RippleDrawable.class, "mBackground");
            backgroundField.setAccessible(true);
        }

        return backgroundField;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    static Field getRippleActiveField() throws NoSuchFieldException {
        if (rippleActiveField == null) {
            rippleActiveField = ReflectionUtils.findField(RippleDrawable.class, "mRippleActive");
            rippleActiveField.setAccessible(true);
        }

        return rippleActiveField;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    static Field getBackgroundActiveField() throws NoSuchFieldException {
        if (backgroundActiveField == null) {
            backgroundActiveField = ReflectionUtils.findField(RippleDrawable.class, "mBackgroundActive");
            backgroundActiveField.setAccessible(true);
        }

        return backgroundActiveField;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    static Field getExitingRipplesCountField() throws NoSuchFieldException {
        if (exitingRipplesCountField == null) {
            exitingRipplesCountField = ReflectionUtils.findField(RippleDrawable.class, "mExitingRipplesCount");
            exitingRipplesCountField.setAccessible(true);
        }

        return exitingRipplesCountField;
    }

    private static Field rippleField;
    private static Field backgroundField;
    private static Field rippleActiveField;
    private static Field backgroundActiveField;
    private static Field exitingRipplesCountField;

    /**
     * initialized is set even after a failed lookup, so a missing field is logged once and null is
     * returned on every later call, whatever class is passed.
     */
    public static Field getDrawableField(Class clipDrawableWrapper) {
        if (!initialized) {
            try {
                initDrawableField(clipDrawableWrapper);
            } catch (NoSuchFieldException ex) {
                Logger.error(TAG, "Failed to initialize sClipDrawableWrappedDrawableField", ex);
            }

            initialized = true;
        }

        return drawableField;
    }

    /**
     * Throws instead of logging and ignores initialized, so a direct call retries while
     * drawableField is null; a later success is also what getDrawableField returns afterwards.
     */
    public static Field initDrawableField(Class clipDrawableWrapper) throws NoSuchFieldException {
        if (drawableField == null) {
            drawableField = ReflectionUtils.findFieldInPackage(clipDrawableWrapper.getPackage(), clipDrawableWrapper, "mDrawable");
            drawableField.setAccessible(true);
        }

        return drawableField;
    }
}
