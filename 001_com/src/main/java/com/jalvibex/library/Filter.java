/*
 * Single-method predicate: accept tells whether the given value passes.
 */
package com.jalvibex.library;

public interface Filter<T> {
    boolean accept(T t);
}
