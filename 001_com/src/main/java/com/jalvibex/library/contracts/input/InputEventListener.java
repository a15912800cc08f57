/*
 * Declares a listener for input events; handling gesture events is optional because the default
 * method ignores them.
 */
package com.jalvibex.library.contracts.input;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.interception.input.GestureEvent;
import com.jalvibex.library.interception.input.InputEvent;

@Keep
public interface InputEventListener {
    void onNewInputEvent(@NonNull InputEvent event);
    default void onNewGestureEvent(@NonNull GestureEvent event) {}
}
