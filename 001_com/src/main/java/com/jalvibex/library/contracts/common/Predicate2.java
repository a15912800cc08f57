package com.jalvibex.library.contracts.common;

import androidx.annotation.Keep;

@Keep
@FunctionalInterface
public interface Predicate2<T, T2> {
    /**
     * Checks predicate.
     * @param data Parameter.
     * @param data2 Parameter.
     * @return Result.
     */
    boolean test(T data, T2 data2);
}
