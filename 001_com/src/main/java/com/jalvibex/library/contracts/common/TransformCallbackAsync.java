package com.jalvibex.library.contracts.common;

import androidx.annotation.Keep;

/**
 * The result comes through the callback rather than a return value, so the transform may finish
 * after this method returns.
 */
@Keep
@FunctionalInterface
public interface TransformCallbackAsync<T> {
    /**
     * Transforms data.
     * Result should be returned as a callback action.
     * @param data Original data.
     * @param callback Result of transformation.
     */
    void transform(T data, Callback<T> callback);
}
