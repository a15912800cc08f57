package com.jalvibex.library.events;

import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads hidden window-manager fields through reflection. Each field is cached after its first
 * lookup, and lookups throw where a platform lacks the field.
 */
public class TouchesReflectionHelper {
    private static Field sGlobalField;
    private static Field sViewsField;

    public static Field getGlobalField() throws ClassNotFoundException, NoSuchFieldException {
        if (sGlobalField == null) {
            sGlobalField = Class.forName("android.view.WindowManagerImpl").getDeclaredField("mGlobal");
            sGlobalField.setAccessible(true);
        }

        return sGlobalField;
    }

    public static Field getViewsField(Object globalWindowManager) throws NoSuchFieldException {
        if (sViewsField == null) {
            Class<?> globalClass = globalWindowManager.getClass();
            sViewsField = globalClass.getDeclaredField("mViews");
            sViewsField.setAccessible(true);
        }

        return sViewsField;
    }

    /**
     * The views field may be a List or an array, depending on the platform. An array is copied
     * into a new list, and any other type gives null.
     */
    public static List<?> getViews(Object globalWindowManager) throws NoSuchFieldException, IllegalAccessException {
        Object views = getViewsField(globalWindowManager).get(globalWindowManager);

        if (views instanceof List<?>) {
            return (List<?>) views;
        }

        if (views instanceof View[]) {
            return new ArrayList<>(Arrays.asList((View[])views));
        }

        return null;
    }

    private TouchesReflectionHelper() {}
}
