package com.jalvibex.library.contracts.common;

import androidx.annotation.Keep;

/**
 * Kept from shrinking; it has a single method, so any boolean lambda over T fits.
 */
@Keep
@FunctionalInterface
public interface Predicate<T> {
    /**
     * Checks predicate.
     * @param data Parameter.
     * @return Result.
     */
    boolean test(T data);
}
