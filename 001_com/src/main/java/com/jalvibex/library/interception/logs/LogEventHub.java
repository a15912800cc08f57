/*
 * Process-wide hub that delivers each LogEvent, with its filtered flag, to every registered
 * LogEventListener in registration order. The single lazily created instance keeps the listeners
 * in a copy-on-write list without duplicates. A listener that throws is logged, so the other
 * listeners still receive the event.
 */
package com.jalvibex.library.interception.logs;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.contracts.exchange.LogEvent;
import com.jalvibex.library.contracts.logs.LogEventListener;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.util.concurrent.CopyOnWriteArrayList;

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class LogEventHub {

    private static volatile LogEventHub instance;

    @NonNull
    public static LogEventHub getInstance() {
        if (instance == null) {
            synchronized (LogEventHub.class) {
                if (instance == null) {
                    instance = new LogEventHub();
                }
            }
        }

        return instance;
    }

    /**
     * Copy-on-write, so addListener and removeListener can run on any thread while a post iterates
     * over its own array copy.
     */
    private final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    private LogEventHub() { }

    public void addListener(@NonNull LogEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(@NonNull LogEventListener listener) {
        listeners.remove(listener);
    }

    public boolean hasListeners() {
        // LogDispatcher checks this before obtaining a pooled event, and skips that work when no
        // listener is registered.
        return !listeners.isEmpty();
    }

    public void post(@NonNull LogEvent event, boolean isFiltered) {
        // Listeners are read from a snapshot: additions and removals during a post take effect
        // from the next event.
        Object[] snapshot = listeners.toArray();
        int length = snapshot.length;
        for (int i = 0; i < length; i++) {
            LogEventListener listener;

            try {
                listener = (LogEventListener) snapshot[i];
            } catch (IndexOutOfBoundsException ignored) {
                return;
            }

            try {
                listener.onLogEvent(event, isFiltered);
            } catch (Throwable e) {
                JalvibexLogger.e("LogEventHub", "Listener failed", e);
            }
        }
    }
}
