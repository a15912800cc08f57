/*
 * Looks up named View, ViewOverlay, RippleDrawable and other members by reflection and caches each
 * Field or Method in a static once found, after calling setAccessible(true). Each getter returns
 * the cached handle or does the lookup and stores it. Getters that declare a checked exception let
 * it reach the caller, leaving the cache null, so the next call looks again.
 * getExitingRipplesField and getHasFinishedExitField swallow errors and return null instead, and
 * getWrappedDrawableField attempts its lookup only once.
 */
package com.jalvibex.library.screencapture;

import android.graphics.Canvas;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewOverlay;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

abstract class ViewReflection {
    private static final String logTag = "n";

    /**
     * Each of these holds its handle once a lookup succeeds; null means not looked up yet or
     * failed.
     */
    private static Field surfaceField;
    private static Field dependencySortedChildrenField;
    private static Method viewRootImplMethod;
    private static Field privateFlagsField;
    private static Method dispatchDrawMethod;
    private static Method drawBackgroundMethod;
    private static Method overlayIsEmptyMethod;
    private static Method overlayViewMethod;
    private static Field rippleField;
    private static Field rippleBackgroundField;
    private static Field rippleActiveField;
    private static Field backgroundActiveField;
    private static Field exitingRipplesCountField;
    private static Field exitingRipplesField;
    private static Field hasFinishedExitField;
    private static Field wrappedDrawableField;
    /**
     * Set after the first mDrawable attempt whatever its outcome, so a failed lookup is not
     * retried.
     */
    private static boolean wrappedDrawableInitialized;

    /**
     * Looks up the field on the runtime class of the first view passed; later calls return that
     * cached field whatever view they get.
     */
    public static Field getDependencySortedChildrenField(View coordinatorLayout) throws NoSuchFieldException {
        if (dependencySortedChildrenField == null) {
            dependencySortedChildrenField = ReflectionUtils.getFieldOrThrow(coordinatorLayout.getClass(), "mDependencySortedChildren");
            dependencySortedChildrenField.setAccessible(true);
        }
        return dependencySortedChildrenField;
    }

    /**
     * As with the CoordinatorLayout getter, the lookup uses the class of the first object passed,
     * and that field is reused afterwards.
     */
    public static Field getSurfaceField(Object viewRootImpl) throws NoSuchFieldException {
        if (surfaceField == null) {
            surfaceField = ReflectionUtils.getFieldOrThrow(viewRootImpl.getClass(), "mSurface");
            surfaceField.setAccessible(true);
        }
        return surfaceField;
    }

    public static Method getViewRootImplMethod() throws NoSuchMethodException {
        if (viewRootImplMethod == null) {
            // Looked up on View itself with an empty parameter array, so it matches only the
            // no-argument overload.
            viewRootImplMethod = ReflectionUtils.getMethodOrThrow(View.class, "getViewRootImpl", new Class[0]);
            viewRootImplMethod.setAccessible(true);
        }
        return viewRootImplMethod;
    }

    static Field getPrivateFlagsField() throws NoSuchFieldException {
        if (privateFlagsField == null) {
            // Uses lookupField, as the RippleDrawable field getters do, where the
            // CoordinatorLayout, surface and wrapped-drawable getters use getFieldOrThrow.
            privateFlagsField = ReflectionUtils.lookupField(View.class, "mPrivateFlags");
            privateFlagsField.setAccessible(true);
        }
        return privateFlagsField;
    }

    static Method getDispatchDrawMethod() throws NoSuchMethodException {
        if (dispatchDrawMethod == null) {
            // Both draw methods are resolved on View with a single Canvas parameter, so invoking
            // them needs a view and a Canvas.
            dispatchDrawMethod = ReflectionUtils.getMethodOrThrow(View.class, "dispatchDraw", new Class[]{Canvas.class});
            dispatchDrawMethod.setAccessible(true);
        }
        return dispatchDrawMethod;
    }

    static Method getDrawBackgroundMethod() throws NoSuchMethodException {
        if (drawBackgroundMethod == null) {
            drawBackgroundMethod = ReflectionUtils.getMethodOrThrow(View.class, "drawBackground", new Class[]{Canvas.class});
            drawBackgroundMethod.setAccessible(true);
        }
        return drawBackgroundMethod;
    }

    static Method getOverlayIsEmptyMethod() throws NoSuchMethodException {
        if (overlayIsEmptyMethod == null) {
            // Both ViewOverlay methods take no arguments and are resolved on ViewOverlay itself.
            overlayIsEmptyMethod = ReflectionUtils.getMethodOrThrow(ViewOverlay.class, "isEmpty", new Class[0]);
            overlayIsEmptyMethod.setAccessible(true);
        }
        return overlayIsEmptyMethod;
    }

    static Method getOverlayViewMethod() throws NoSuchMethodException {
        if (overlayViewMethod == null) {
            overlayViewMethod = ReflectionUtils.getMethodOrThrow(ViewOverlay.class, "getOverlayView", new Class[0]);
            overlayViewMethod.setAccessible(true);
        }
        return overlayViewMethod;
    }

    static Field getRippleField() throws NoSuchFieldException {
        if (rippleField == null) {
            // The five RippleDrawable field getters share one pattern: each names a field on
            // RippleDrawable itself and lets a lookup failure reach the caller.
            rippleField = ReflectionUtils.lookupField(RippleDrawable.class, "mRipple");
            rippleField.setAccessible(true);
        }
        return rippleField;
    }

    static Field getRippleBackgroundField() throws NoSuchFieldException {
        if (rippleBackgroundField == null) {
            rippleBackgroundField = ReflectionUtils.lookupField(RippleDrawable.class, "mBackground");
            rippleBackgroundField.setAccessible(true);
        }
        return rippleBackgroundField;
    }

    static Field getRippleActiveField() throws NoSuchFieldException {
        if (rippleActiveField == null) {
            rippleActiveField = ReflectionUtils.lookupField(RippleDrawable.class, "mRippleActive");
            rippleActiveField.setAccessible(true);
        }
        return rippleActiveField;
    }

    static Field getBackgroundActiveField() throws NoSuchFieldException {
        if (backgroundActiveField == null) {
            backgroundActiveField = ReflectionUtils.lookupField(RippleDrawable.class, "mBackgroundActive");
            backgroundActiveField.setAccessible(true);
        }
        return backgroundActiveField;
    }

    static Field getExitingRipplesCountField() throws NoSuchFieldException {
        if (exitingRipplesCountField == null) {
            exitingRipplesCountField = ReflectionUtils.lookupField(RippleDrawable.class, "mExitingRipplesCount");
            exitingRipplesCountField.setAccessible(true);
        }
        return exitingRipplesCountField;
    }

    /**
     * Unlike the RippleDrawable getters above, any exception is swallowed and null returned, and
     * the lookup is tried again on the next call while the field stays null.
     */
    static Field getExitingRipplesField() {
        if (exitingRipplesField == null) {
            try {
                exitingRipplesField = ReflectionUtils.lookupField(RippleDrawable.class, "mExitingRipples");
                exitingRipplesField.setAccessible(true);
            } catch (Exception ignored) {
            }
        }
        return exitingRipplesField;
    }

    static Field getHasFinishedExitField(Object targetObject) {
        if (hasFinishedExitField == null) {
            try {
                // The class comes from the first object passed; once found, the field is reused
                // for every later object regardless of its class.
                hasFinishedExitField = ReflectionUtils.lookupField(targetObject.getClass(), "mHasFinishedExit");
                hasFinishedExitField.setAccessible(true);
            } catch (Exception ignored) {
            }
        }
        return hasFinishedExitField;
    }

    /**
     * Only the first call's stateClass is used; after that the cached result, possibly null, is
     * returned whatever class is passed.
     */
    public static Field getWrappedDrawableField(Class stateClass) {
        if (!wrappedDrawableInitialized) {
            try {
                initWrappedDrawableField(stateClass);
            } catch (NoSuchFieldException ex) {
                JalvibexLog.logError(logTag, "Failed to initialize sClipDrawableWrappedDrawableField", ex);
            }
            // Reached after success or a logged NoSuchFieldException, so null then becomes the
            // lasting answer; any other exception skips this line and propagates.
            wrappedDrawableInitialized = true;
        }
        return wrappedDrawableField;
    }

    private static void initWrappedDrawableField(Class stateClass) throws NoSuchFieldException {
        if (wrappedDrawableField == null) {
            wrappedDrawableField = ReflectionUtils.getFieldOrThrow(stateClass, "mDrawable");
            wrappedDrawableField.setAccessible(true);
        }
    }
}
