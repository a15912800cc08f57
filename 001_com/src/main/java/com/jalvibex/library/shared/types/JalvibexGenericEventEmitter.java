package com.jalvibex.library.shared.types;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;

/**
 * A lightweight event emitter that supports generic listeners and specific listeners.
 * Thread-safe.
 *
 * @param <T> The event type
 */
public class JalvibexGenericEventEmitter<T> {

    /**
     * Guards both listener collections. Every read and write of them happens inside this monitor.
     */
    private final Object lock = new Object();
    /**
     * Created lazily and reset to null once empty, so null means there are no generic listeners.
     */
    private HashSet listeners;
    /**
     * Keyed by event using T's equals and hashCode, so equal events share one listener set.
     */
    private HashMap<T, HashSet<JalvibexGenericEventEmitter.SpecificListener>> specificListeners;

    protected JalvibexGenericEventEmitter() {
    }

    // thread safe
    private void notifyListeners(Object action) {
        // Listeners run while the lock is held. A slow listener therefore blocks emits and
        // add/remove calls from other threads until it returns.
        synchronized (lock) {
            if (listeners != null) {
                // Generic listeners are called before specific ones. HashSet does not define the
                // order within each set.
                for (Object l : new HashSet<Object>(listeners)) {
                    ((Listener) l).onAction(action);
                }
            }
            if (specificListeners != null) {
                HashSet<JalvibexGenericEventEmitter.SpecificListener> set = specificListeners.get(action);
                if (set != null) {
                    for (JalvibexGenericEventEmitter.SpecificListener l: new HashSet<>(set)) {
                        l.onAction();
                    }
                }
            }
        }
    }

    /**
     * Emits an event to all registered listeners
     *
     * @param action The event to emit, may be {@code null}
     */
    public final void emit(@Nullable T action) {
        // Null events are dropped here, so listeners are never called with null.
        if (action != null) notifyListeners(action);
    }

    /**
     * Adds a generic listener that receives all events
     *
     * @param listener The listener to add, may be {@code null}
     * @return This emitter instance for chaining
     */
    public final JalvibexGenericEventEmitter<T> addListener(@Nullable Listener<T> listener) {
        if(listener == null) return this;

        synchronized (lock) {
            // A listener added twice is stored once and is notified once per event.
            if (listeners == null) listeners = new HashSet<>();
            listeners.add(listener);
        }

        return this;
    }

    /**
     * Removes a generic listener
     *
     * @param listener The listener to remove, may be {@code null}
     * @return This emitter instance for chaining
     */
    public final JalvibexGenericEventEmitter<T> removeListener(@Nullable Listener<T> listener) {
        if(listener == null) return this;

        synchronized (lock) {
            if (listeners != null) {
                listeners.remove(listener);
                // Dropping the empty set returns the emitter to its initial state.
                if (listeners.isEmpty()) listeners = null;
            }
        }

        return this;
    }

    /**
     * Adds a listener for a specific event
     *
     * @param action The specific event to listen for, may be {@code null}
     * @param listener The listener to add, may be {@code null}
     * @return This emitter instance for chaining
     */
    public final JalvibexGenericEventEmitter<T> addSpecificListener(@Nullable T action, @Nullable SpecificListener<T> listener) {
        // Null events or listeners are ignored, matching emit(), which never delivers null.
        if (action == null || listener == null) return this;

        synchronized (lock) {
            if (specificListeners == null) specificListeners = new HashMap<>();

            HashSet<SpecificListener> set = specificListeners.get(action);
            if (set == null) {
                set = new HashSet<>();
                specificListeners.put(action, set);
            }
            set.add(listener);
        }

        return this;
    }

    /**
     * Removes a listener for a specific event
     *
     * @param action The specific event to remove the listener from, may be {@code null}
     * @param listener The listener to remove, may be {@code null}
     * @return This emitter instance for chaining
     */
    public final JalvibexGenericEventEmitter<T> removeSpecificListener(@Nullable T action, @Nullable SpecificListener<T> listener) {
        if (action == null || listener == null) return this;

        synchronized (lock) {
            if (specificListeners != null) {
                HashSet<SpecificListener> set = specificListeners.get(action);
                if (set != null) {
                    set.remove(listener);
                    if (set.isEmpty()) {
                        // Removing an empty set keeps the rule that every stored set is non-empty.
                        specificListeners.remove(action);
                    }
                }
                // This runs even when the event had no set, so a map left empty is released too.
                if (specificListeners.isEmpty()) {
                    specificListeners = null;
                }
            }
        }

        return this;
    }

    /**
     * Listener interface for receiving generic events
     *
     * @param <T> The event type
     */
    public interface Listener<T> {
        /**
         * Called when an event occurs
         *
         * @param action The event that occurred
         */
        void onAction(@NonNull T action);
    }

    /**
     * Listener interface for receiving specific event notifications
     */
    public interface SpecificListener<T> {
        /**
         * Called when the specific event occurs
         */
        void onAction();
    }
}
