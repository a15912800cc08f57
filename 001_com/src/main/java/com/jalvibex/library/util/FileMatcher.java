package com.jalvibex.library.util;

/**
 * A filter over files, views or other items.
 */
public interface FileMatcher<T> {
    boolean matches(T item);
}
