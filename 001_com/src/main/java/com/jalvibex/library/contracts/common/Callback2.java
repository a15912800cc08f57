package com.jalvibex.library.contracts.common;

@FunctionalInterface
public interface Callback2<T, T2> {
    /**
     * Shared two-argument no-op that ignores both values and is wildcard typed like Callback.NOOP.
     */
    Callback2<?, ?> NOOP = (data, data2) -> { /*noop*/ };

    /**
     * Executes the task with two parameters and without returns.
     * @param data Parameter.
     * @param data2 Parameter.
     */
    void execute(T data, T2 data2);
}
