/*
 * Declares a single-method callback that receives one CallbackValue per call.
 */
package com.jalvibex.library.leak.internal;

public interface Callback {
   void accept(CallbackValue value);
}
