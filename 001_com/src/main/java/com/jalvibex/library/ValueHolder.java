package com.jalvibex.library;

/**
 * Mutable public box. The no-argument constructor leaves value null.
 */
public class ValueHolder {
    public Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    public ValueHolder() { }
}
