package com.jalvibex.library.adapters;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.OperationObserver;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Operation dispatcher: forwards operation start/end events to all registered
 * OperationObservers.
 *
 * Observer list is concurrent-safe.
 * Observer errors are caught and logged, never propagated.
 */
@Keep
public final class JalvibexOperationDispatcher {

    /**
     * Each observer is read by index. Registration changes take effect on the next dispatch.
     */
    private static final CopyOnWriteArrayList<OperationObserver> observers = new CopyOnWriteArrayList<>();

    /**
     * Register an observer to receive operation events.
     * Idempotent -- registering the same instance twice is a no-op.
     */
    public static void registerObserver(@NonNull OperationObserver observer) {
        // Matches by equals(). Each distinct observer gets one callback per event.
        observers.addIfAbsent(observer);
    }

    /**
     * Remove an observer. No-op if not currently registered.
     */
    public static void unregisterObserver(@NonNull OperationObserver observer) {
        observers.remove(observer);
    }

    // --- Database operations ---

    @Keep
    public static void onDatabaseOperationStart(@NonNull String operation, @Nullable String detail) {
        // Observers receive these category strings verbatim: "db", "file.read", "file.write",
        // "network" and "prefs". Renaming one changes what observers match on.
        dispatch("db", operation, detail, true);
    }

    @Keep
    public static void onDatabaseOperationEnd(@NonNull String operation, @Nullable String detail) {
        dispatch("db", operation, detail, false);
    }

    // --- File read operations ---

    @Keep
    public static void onFileReadOperationStart(@NonNull String operation, @Nullable String detail) {
        dispatch("file.read", operation, detail, true);
    }

    @Keep
    public static void onFileReadOperationEnd(@NonNull String operation, @Nullable String detail) {
        dispatch("file.read", operation, detail, false);
    }

    // --- File write operations ---

    @Keep
    public static void onFileWriteOperationStart(@NonNull String operation, @Nullable String detail) {
        dispatch("file.write", operation, detail, true);
    }

    @Keep
    public static void onFileWriteOperationEnd(@NonNull String operation, @Nullable String detail) {
        dispatch("file.write", operation, detail, false);
    }

    // --- Network operations ---

    @Keep
    public static void onNetworkOperationStart(@NonNull String operation, @Nullable String detail) {
        dispatch("network", operation, detail, true);
    }

    @Keep
    public static void onNetworkOperationEnd(@NonNull String operation, @Nullable String detail) {
        dispatch("network", operation, detail, false);
    }

    // --- SharedPreferences operations ---

    @Keep
    public static void onPrefsOperationStart(@NonNull String operation, @Nullable String detail) {
        dispatch("prefs", operation, detail, true);
    }

    @Keep
    public static void onPrefsOperationEnd(@NonNull String operation, @Nullable String detail) {
        dispatch("prefs", operation, detail, false);
    }

    // --- Dispatch ---

    private static void dispatch(@NonNull String category, @NonNull String operation,
                                 @Nullable String detail, boolean isStart) {
        // Plain index loop over a snapshot of the observers taken up front. Per-observer
        // try/catch: an exception from one observer must not stop dispatch to
        // the others or propagate to the caller.
        OperationObserver[] snapshot = observers.toArray(new OperationObserver[0]);
        int n = snapshot.length;
        // Observers added or removed after the snapshot was taken do not change this event's dispatch.
        for (int i = 0; i < n; i++) {
            OperationObserver observer;
            try {
                observer = snapshot[i];
            } catch (IndexOutOfBoundsException ioob) {
                // Not expected: the snapshot does not change during dispatch.
                return;
            }
            try {
                // The same observer gets both start and end. Which callback runs depends only on
                // isStart.
                if (isStart) {
                    observer.onOperationStart(category, operation, detail);
                } else {
                    observer.onOperationEnd(category, operation, detail);
                }
            } catch (Throwable t) {
                // Keep the Throwable so the stack trace is logged.
                JalvibexLogger.e("JalvibexOperationDispatcher",
                        "Observer dispatch error for " + category + "." + operation, t);
            }
        }
    }
}
