/*
 * Single-argument test that accepts or rejects a value of type T.
 */
package com.jalvibex.library;

public interface ObjectPredicate<T> {
  boolean test(T object);
}
