/*
 * Generic callback that receives one value of type T.
 */
package com.jalvibex.library;

public interface ValueListener<T> {

    void accept(T value);
}
