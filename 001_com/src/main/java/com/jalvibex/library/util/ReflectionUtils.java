package com.jalvibex.library.util;

import android.view.View;

import java.lang.reflect.Field;

/**
 * com.jalvibex.library.ReflectionUtils with the lookups of the older capture code.
 */
public abstract class ReflectionUtils extends com.jalvibex.library.ReflectionUtils {
    /**
     * Looks the field up on the class only when the class belongs to the expected package.
     */
    public static Field findFieldInPackage(Package expectedPackage, Class clazz, String name) throws NoSuchFieldException {
        if (expectedPackage != null && clazz.getPackage() != null
                && !expectedPackage.getName().equals(clazz.getPackage().getName())) {
            throw new NoSuchFieldException(name + " (class " + clazz.getName() + " is outside " + expectedPackage.getName() + ")");
        }
        return lookupField(clazz, name);
    }

    /**
     * The mWindow field of a window's decor view (declared on the view class or a superclass).
     */
    public static Field findWindowField(View view) throws NoSuchFieldException {
        for (Class clazz = view.getClass(); clazz != null && clazz != View.class; clazz = clazz.getSuperclass()) {
            final Field field = findField(clazz, "mWindow");
            if (field != null) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new NoSuchFieldException("mWindow in " + view.getClass().getName());
    }

    public static Field getOuterClassInstanceField(Object instance) {
        return getOuterInstanceField(instance);
    }

    public static boolean isReflectionError(Throwable t) {
        return isReflectiveError(t);
    }
}
