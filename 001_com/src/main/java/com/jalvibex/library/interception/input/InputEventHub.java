/*
 * Process-wide hub that passes each InputEvent or GestureEvent to every registered
 * InputEventListener. A single lazily created instance keeps the listeners in a copy-on-write
 * list, so they can be added or removed on any thread while posts run. A listener that throws is
 * logged, and the remaining listeners are still called.
 */
package com.jalvibex.library.interception.input;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.contracts.input.InputEventListener;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.util.concurrent.CopyOnWriteArrayList;

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class InputEventHub {

    private static volatile InputEventHub instance;

    @NonNull
    public static InputEventHub getInstance() {
        // Double-checked locking: because the field is volatile, an instance created inside the
        // lock is visible to threads that skip the lock.
        if (instance == null) {
            synchronized (InputEventHub.class) {
                if (instance == null) {
                    instance = new InputEventHub();
                }
            }
        }

        return instance;
    }

    private final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    private InputEventHub() { }

    public void addListener(@NonNull InputEventListener listener) {
        // addIfAbsent compares listeners with equals, so registering the same listener twice still
        // gives only one call per post.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(@NonNull InputEventListener listener) {
        listeners.remove(listener);
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public void post(@NonNull InputEvent pointerData) {
        // Iterates a snapshot: listeners added or removed during a post take effect from the
        // next post, and every listener in the snapshot is called.
        for (Object entry : listeners) {
            InputEventListener listener = (InputEventListener) entry;

            try {
                listener.onNewInputEvent(pointerData);
            } catch (Throwable e) {
                JalvibexLogger.e("InputEventHub", "Listener failed", e);
            }
        }
    }

    public void post(@NonNull GestureEvent gestureEvent) {
        // Uses the same snapshot iteration as the input post, so a failing gesture listener does
        // not stop delivery to the rest.
        for (Object entry : listeners) {
            InputEventListener listener = (InputEventListener) entry;

            try {
                listener.onNewGestureEvent(gestureEvent);
            } catch (Throwable e) {
                JalvibexLogger.e("InputEventHub", "Gesture listener failed", e);
            }
        }
    }
}
