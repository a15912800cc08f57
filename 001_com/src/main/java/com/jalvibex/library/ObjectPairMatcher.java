/*
 * Two-argument test deciding whether two values of one type match.
 */
package com.jalvibex.library;

public interface ObjectPairMatcher<T> {
  boolean matches(T obj1, T obj2);
}
