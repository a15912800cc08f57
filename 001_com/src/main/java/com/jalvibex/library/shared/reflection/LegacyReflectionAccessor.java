package com.jalvibex.library.shared.reflection;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plain java.lang.reflect on the declaring class; always available.
 */
final class LegacyReflectionAccessor implements ReflectionAccessor {
    @Override
    public boolean isAvailable() {
        return true;
    }

    @NonNull
    @Override
    public Field getDeclaredField(@NonNull Class<?> clazz, @NonNull String name) throws NoSuchFieldException {
        return clazz.getDeclaredField(name);
    }

    /** Any failure gives an empty list. */
    @NonNull
    @Override
    public List<Field> getDeclaredFields(@NonNull Class<?> clazz) {
        try {
            return Arrays.asList(clazz.getDeclaredFields());
        } catch (Throwable ignored) {
        }
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public Method getDeclaredMethod(@NonNull Class<?> clazz, @NonNull String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        return clazz.getDeclaredMethod(name, parameterTypes);
    }

    @NonNull
    @Override
    public List<Method> getDeclaredMethods(@NonNull Class<?> clazz) {
        try {
            return Arrays.asList(clazz.getDeclaredMethods());
        } catch (Throwable ignored) {
        }
        return Collections.emptyList();
    }
}
