package com.jalvibex.library.shared.reflection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;

/**
 * A field with an optional bound instance. A failure-resistant wrapper turns access errors into
 * null/false (and hasFailed); otherwise they are thrown as RuntimeException.
 */
final class ReflectionFieldWrapper<T> implements ReflectionField<T> {
    private static final ReflectionFieldWrapper EMPTY = new ReflectionFieldWrapper(null, null, true);

    private final Field field;
    private final Object boundObject;
    private final boolean failureResistant;
    private volatile boolean failed;

    private ReflectionFieldWrapper(@Nullable Field field, @Nullable Object boundObject, boolean failureResistant) {
        this.field = field;
        this.boundObject = boundObject;
        this.failureResistant = failureResistant;
    }

    @NonNull
    static <T> ReflectionField<T> empty() {
        return EMPTY;
    }

    @Nullable
    static <T> ReflectionField<T> wrap(@NonNull Class<?> clazz, @NonNull String name, @Nullable Object boundObject, boolean failureResistant) {
        final Field field = JalvibexReflectionProvider.getDeclaredFieldSafe(clazz, name);
        return field != null ? wrap(field, boundObject, failureResistant) : null;
    }

    @Nullable
    static <T> ReflectionField<T> wrap(@NonNull Field field, @Nullable Object boundObject, boolean failureResistant) {
        try {
            field.setAccessible(true);
        } catch (Throwable e) {
            return null;
        }
        return new ReflectionFieldWrapper<>(field, boundObject, failureResistant);
    }

    @Nullable
    @Override
    public T get(@Nullable Object instance) {
        if (field == null) {
            return null;
        }
        try {
            return (T) field.get(instance);
        } catch (Throwable e) {
            failed = true;
            if (!failureResistant) {
                throw new RuntimeException(e);
            }
            return null;
        }
    }

    @Nullable
    @Override
    public T get() {
        return get(boundObject);
    }

    @Override
    public boolean set(@Nullable Object instance, @Nullable Object value) {
        if (field == null) {
            return false;
        }
        try {
            field.set(instance != null ? instance : boundObject, value);
            return true;
        } catch (Throwable e) {
            failed = true;
            if (!failureResistant) {
                throw new RuntimeException(e);
            }
            return false;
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
        return field == null;
    }
}
