package com.jalvibex.library.contracts.common;

@FunctionalInterface
public interface Callback3<T, T2, T3> {
    /**
     * Shared three-argument no-op; it needs an unchecked cast to concrete type arguments.
     */
    Callback3<?, ?, ?> NOOP = (arg1, arg2, arg3) -> { /*noop*/ };

    /**
     * Executes the task with three parameters and no result.
     *
     * @param data First parameter.
     * @param data2 Second parameter.
     * @param data3 Third parameter.
     */
    void execute(T data, T2 data2, T3 data3);
}
