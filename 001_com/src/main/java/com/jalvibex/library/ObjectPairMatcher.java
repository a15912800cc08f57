package com.jalvibex.library;

/**
 * indexOfMatch passes the list element first and the searched object second.
 */
public interface ObjectPairMatcher {
  boolean matches(Object obj1, Object obj2);
}
