package com.jalvibex.library.contracts.common;

/**
 * Note the order: T is the result type and R is the argument type.
 */
@FunctionalInterface
public interface Function1<T, R> {
    /**
     * Executes the task with one parameter and with return.
     * @param data Parameter.
     * @return Result.
     */
    T execute(R data);
}
