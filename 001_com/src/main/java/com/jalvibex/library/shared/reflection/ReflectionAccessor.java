package com.jalvibex.library.shared.reflection;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * How JalvibexReflectionProvider reaches declared members; a miss is a checked exception.
 */
interface ReflectionAccessor {
    boolean isAvailable();

    @NonNull
    Field getDeclaredField(@NonNull Class<?> clazz, @NonNull String name) throws NoSuchFieldException;

    @NonNull
    List<Field> getDeclaredFields(@NonNull Class<?> clazz);

    @NonNull
    Method getDeclaredMethod(@NonNull Class<?> clazz, @NonNull String name, Class<?>... parameterTypes) throws NoSuchMethodException;

    @NonNull
    List<Method> getDeclaredMethods(@NonNull Class<?> clazz);
}
