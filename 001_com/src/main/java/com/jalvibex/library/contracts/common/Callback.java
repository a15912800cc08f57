package com.jalvibex.library.contracts.common;

@FunctionalInterface
public interface Callback<T> {
    /**
     * Shared do-nothing instance; it is wildcard typed, so using it for a concrete T needs an
     * unchecked cast.
     */
    Callback<?> NOOP = data -> { /*noop*/ };

    /**
     * Executes the task with one parameter and without return.
     * @param data Parameter.
     */
    void execute(T data);
}
