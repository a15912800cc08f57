/*
 * Generic interface mapping a value of T to R, with a readiness check.
 */
package com.jalvibex.library;

public interface Transformer<T, R> {
    R transform(T value);

    boolean isReady();
}
