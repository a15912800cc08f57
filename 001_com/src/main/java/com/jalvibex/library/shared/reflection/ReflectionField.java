/*
 * Declares typed field access: reading from a given instance or with no instance, and writing a
 * value, where set reports success as a boolean.
 */
package com.jalvibex.library.shared.reflection;

import androidx.annotation.Nullable;

public interface ReflectionField<T> extends ReflectionMember {
    @Nullable
    T get(@Nullable Object instance);

    @Nullable
    T get();

    boolean set(@Nullable Object instance, @Nullable Object value);
}
