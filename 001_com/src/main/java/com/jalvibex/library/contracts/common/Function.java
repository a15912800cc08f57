package com.jalvibex.library.contracts.common;

/**
 * Zero-argument supplier of T, usable as a lambda.
 */
@FunctionalInterface
public interface Function<T> {
    /**
     * Executes the task without parameters and with return.
     * @return Result.
     */
    T execute();
}
