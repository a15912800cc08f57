/*
 * Mutable box for one public value; the no-arg constructor leaves it null.
 */
package com.jalvibex.library;

public class ValueHolder<T> {
    public T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public ValueHolder() { }
}
