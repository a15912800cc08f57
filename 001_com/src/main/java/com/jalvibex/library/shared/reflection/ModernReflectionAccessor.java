package com.jalvibex.library.shared.reflection;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * From API 28 on: looks members up through Class's own reflective methods, called reflectively
 * ("meta-reflection"), so the lookup runs with the platform's caller and is not filtered as
 * hidden API. Available when those Class methods can be reached.
 */
final class ModernReflectionAccessor implements ReflectionAccessor {
    private Method getDeclaredField;
    private Method getDeclaredFields;
    private Method getDeclaredMethod;
    private Method getDeclaredMethods;

    ModernReflectionAccessor() {
        try {
            getDeclaredField = Class.class.getDeclaredMethod("getDeclaredField", String.class);
            getDeclaredFields = Class.class.getDeclaredMethod("getDeclaredFields");
            getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            getDeclaredMethods = Class.class.getDeclaredMethod("getDeclaredMethods");
        } catch (Throwable ignored) {
            getDeclaredField = null;
        }
    }

    @Override
    public boolean isAvailable() {
        return getDeclaredField != null;
    }

    @NonNull
    @Override
    public Field getDeclaredField(@NonNull Class<?> clazz, @NonNull String name) throws NoSuchFieldException {
        try {
            return (Field) getDeclaredField.invoke(clazz, name);
        } catch (Throwable e) {
            throw new NoSuchFieldException(name);
        }
    }

    @NonNull
    @Override
    public List<Field> getDeclaredFields(@NonNull Class<?> clazz) {
        try {
            return toList((Field[]) getDeclaredFields.invoke(clazz));
        } catch (Throwable ignored) {
        }
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public Method getDeclaredMethod(@NonNull Class<?> clazz, @NonNull String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        try {
            return (Method) getDeclaredMethod.invoke(clazz, name, parameterTypes);
        } catch (Throwable e) {
            throw new NoSuchMethodException(name);
        }
    }

    @NonNull
    @Override
    public List<Method> getDeclaredMethods(@NonNull Class<?> clazz) {
        try {
            return toList((Method[]) getDeclaredMethods.invoke(clazz));
        } catch (Throwable ignored) {
        }
        return Collections.emptyList();
    }

    private static <T> List<T> toList(T[] members) {
        List<T> list = new ArrayList<>();
        if (members != null) {
            Collections.addAll(list, members);
        }
        return list;
    }
}
