/*
 * Declares a typed method wrapper that invokes on an instance with arguments and returns a
 * nullable result.
 */
package com.jalvibex.library.shared.reflection;

import androidx.annotation.Nullable;

public interface ReflectionMethod<T> extends ReflectionMember {
    @Nullable
    T invokeFor(@Nullable Object instance, Object... arguments);
}
