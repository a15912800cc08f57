/*
 * Looks up private fields of platform window classes by reflection and caches each Field in a
 * static, made accessible, after its first lookup. getViews reads the global window manager's list
 * of root views and returns it as a List whether it is stored as a List or a View array, or null
 * for any other type.
 */
package com.jalvibex.library.events.touches;

import android.view.View;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TouchesReflectionHelper {
    private static Field sGlobalField;
    private static Field sViewsField;

    private static Field sTouchInterceptorField;

    public static Field getGlobalField() throws ClassNotFoundException, NoSuchFieldException {
        if (null == sGlobalField) {
            sGlobalField = Class.forName("android.view.WindowManagerImpl").getDeclaredField("mGlobal");
            sGlobalField.setAccessible(true);
        }
        return sGlobalField;
    }

    public static Field getTouchInterceptorField() throws NoSuchFieldException{
        if (null == sTouchInterceptorField){
            sTouchInterceptorField = PopupWindow.class.getDeclaredField("mTouchInterceptor");
            sTouchInterceptorField.setAccessible(true);
        }
        return sTouchInterceptorField;
    }

    /**
     * The cache is filled from the class of the first object passed; later calls reuse that Field
     * whatever the argument.
     */
    public static Field getViewsField(Object globalWindowManager) throws NoSuchFieldException {
        if (null == sViewsField) {
            // The field is looked up once and cached.
            Class<?> cls = globalWindowManager.getClass();
            sViewsField = cls.getDeclaredField("mViews");
            sViewsField.setAccessible(true);
        }
        return sViewsField;
    }

    public static List<?> getViews(Object globalWindowManager) throws NoSuchFieldException, IllegalAccessException {
        Object windowList = getViewsField(globalWindowManager).get(globalWindowManager);
        if (windowList instanceof List){
            return (List<?>)windowList;
        } else if (windowList instanceof View[]){
            // An array is copied into a new ArrayList, so callers get a List either way.
            return new ArrayList<>(Arrays.asList((View[])windowList));
        }
        // otherwise field type was changed. add new branch.
        return null;
    }

    private TouchesReflectionHelper() {
    }
}
