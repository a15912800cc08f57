package com.jalvibex.library.adapters;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Compose input bridge: forwards touch events from Compose surfaces to every
 * registered {@link ComposeInputObserver}.
 *
 * <p>Each observer is called inside its own {@code try/catch (Throwable)} so a
 * misbehaving observer cannot propagate into the caller. Failures are logged.</p>
 */
@Keep
public final class JalvibexComposeInputAdapter {

    /**
     * Observer contract for receiving Compose touch events.
     */
    public interface ComposeInputObserver {
        /**
         * Receives a Compose touch event. The {@link MotionEvent} is the caller's
         * instance, not a copy; observers should not keep the reference beyond
         * this callback.
         *
         * @param view  the view hosting the Compose content.
         * @param event the motion event.
         */
        void onComposeTouch(@NonNull View view, @NonNull MotionEvent event);
    }

    // Copy-on-write: mutated rarely (register/unregister), iterated on every touch.
    private static final CopyOnWriteArrayList<ComposeInputObserver> observers = new CopyOnWriteArrayList<>();

    /**
     * Registers an observer for Compose touch events. Registering the same
     * instance twice is a no-op.
     */
    public static void registerObserver(@NonNull ComposeInputObserver observer) {
        // Matches by equals(). Each distinct observer gets one call per touch event.
        observers.addIfAbsent(observer);
    }

    /**
     * Removes a previously-registered observer. No-op if not currently registered.
     */
    public static void unregisterObserver(@NonNull ComposeInputObserver observer) {
        observers.remove(observer);
    }

    /**
     * Entry point called with each Compose touch event; forwards it to all
     * registered observers.
     *
     * @param view  the host Compose view.
     * @param event the motion event (forwarded to registered observers).
     */
    @Keep
    public static void onComposeTouch(@NonNull View view, @NonNull MotionEvent event) {
        // Plain index loop over a snapshot of the observers taken up front.
        ComposeInputObserver[] snapshot = observers.toArray(new ComposeInputObserver[0]);
        int n = snapshot.length;
        // Observers added or removed after the snapshot was taken do not change this event's dispatch.
        for (int i = 0; i < n; i++) {
            ComposeInputObserver observer;
            try {
                // The snapshot does not change; stop if the index is gone.
                observer = snapshot[i];
            } catch (IndexOutOfBoundsException ioob) {
                // Ends dispatch of the whole event, not just this index. The remaining observers
                // are skipped for this touch.
                return;
            }
            try {
                // Every observer gets the same MotionEvent instance in list order. Changes one
                // observer makes to it are visible to the next.
                observer.onComposeTouch(view, event);
            } catch (Throwable t) {
                JalvibexLogger.e("JalvibexComposeInputAdapter", "Observer error in onComposeTouch", t);
            }
        }
    }
}
