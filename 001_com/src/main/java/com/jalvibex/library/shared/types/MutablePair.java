/*
 * Mutable two-value holder with value-based equality over both public fields, either of which may
 * be null.
 */
package com.jalvibex.library.shared.types;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Mutable pair class.
 * Thread-safe: no
 */
public final class MutablePair<T1, T2> {
    @Nullable
    public T1 first;

    @Nullable
    public T2 second;

    @SuppressWarnings("WeakerAccess")
    public MutablePair(@Nullable T1 first, @Nullable T2 second) {
        this.first = first;
        this.second = second;
    }

    @SuppressWarnings("unused")
    public static <T1, T2> MutablePair<T1, T2> of(@Nullable T1 first, @Nullable T2 second) {
        return new MutablePair<>(first, second);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Two pairs are equal when both fields match by Objects.equals; any other object,
        // including null, falls to Object.equals and is unequal.
        return obj instanceof MutablePair
                ? (Objects.equals(this.first, ((MutablePair) obj).first)
                && Objects.equals(this.second, ((MutablePair) obj).second))
                : super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Follows the current fields, so changing a pair used as a hash key changes its hash.
        return Objects.hash(first, second);
    }
}
