package com.jalvibex.library;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Reflection through the SDK's native library, which reaches members that plain reflection may not
 * (API 28+). Available only while that library is loaded; ReflectionUtils falls back to
 * ReflectionAccess otherwise.
 */
final class NativeReflectionProvider implements ReflectionLookup {
    @Override
    public boolean isAvailable() {
        return JalvibexCore.getInstance().isMainLibLoaded();
    }

    @Override
    public Method findMethod(Class clazz, String name, Class... argTypes) throws NoSuchMethodException {
        Method method = nativeFindMethod(clazz, name, argTypes);
        if (method == null) {
            throw new NoSuchMethodException(name);
        }
        return method;
    }

    @Override
    public List listFields(Class root) {
        Field[] fields = nativeListFields(root);
        return fields == null ? Arrays.asList() : Arrays.asList(fields);
    }

    @Override
    public Field findField(Class root, String path) throws NoSuchFieldException {
        Field field = nativeFindField(root, path);
        if (field == null) {
            throw new NoSuchFieldException(path);
        }
        return field;
    }

    private static native Method nativeFindMethod(Class clazz, String name, Class[] argTypes);

    private static native Field[] nativeListFields(Class clazz);

    private static native Field nativeFindField(Class clazz, String name);
}
