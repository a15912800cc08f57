package com.jalvibex.library.shared.reflection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;

/**
 * A method with an optional bound instance; errors are handled as in ReflectionFieldWrapper.
 */
final class ReflectionMethodWrapper<T> implements ReflectionMethod<T> {
    private static final ReflectionMethodWrapper EMPTY = new ReflectionMethodWrapper(null, null, true);

    private final Method method;
    private final Object boundObject;
    private final boolean failureResistant;
    private volatile boolean failed;

    private ReflectionMethodWrapper(@Nullable Method method, @Nullable Object boundObject, boolean failureResistant) {
        this.method = method;
        this.boundObject = boundObject;
        this.failureResistant = failureResistant;
    }

    @NonNull
    static <T> ReflectionMethod<T> empty() {
        return EMPTY;
    }

    @Nullable
    static <T> ReflectionMethod<T> wrap(@NonNull Class<?> clazz, @NonNull String name, @Nullable Object boundObject,
                                        boolean failureResistant, Class<?>... argsType) {
        final Method method = JalvibexReflectionProvider.getDeclaredMethodSafe(clazz, name, argsType);
        if (method == null) {
            return null;
        }
        try {
            method.setAccessible(true);
        } catch (Throwable e) {
            return null;
        }
        return new ReflectionMethodWrapper<>(method, boundObject, failureResistant);
    }

    @Nullable
    @Override
    public T invokeFor(@Nullable Object instance, Object... arguments) {
        if (method == null) {
            return null;
        }
        try {
            return (T) method.invoke(instance != null ? instance : boundObject, arguments);
        } catch (Throwable e) {
            failed = true;
            if (!failureResistant) {
                throw new RuntimeException(e);
            }
            return null;
        }
    }

    @Override
    public boolean hasFailed() {
        return failed;
    }

    @Override
    public boolean hasBoundObject() {
        return boundObject != null;
    }

    @Override
    public boolean isFailureResistant() {
        return failureResistant;
    }

    @Override
    public boolean isEmpty() {
        return method == null;
    }
}
