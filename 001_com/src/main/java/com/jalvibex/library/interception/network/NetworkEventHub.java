/*
 * Registry of NetworkEventListeners, each stored with the interception mode it needs. The hub
 * keeps the aggregate of those modes combined by max and runs one callback whenever that aggregate
 * changes; the coordinator uses this callback. Adding and removing listeners happens under the
 * hub's lock. Reads and posts go without it, through the CopyOnWriteArrayList and volatile fields.
 */
package com.jalvibex.library.interception.network;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.contracts.exchange.NetworkEvent;
import com.jalvibex.library.contracts.network.NetworkEventListener;
import com.jalvibex.library.contracts.network.NetworkInterceptionMode;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.util.concurrent.CopyOnWriteArrayList;

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class NetworkEventHub {
    /**
     * Lazy singleton, same double-checked pattern as the coordinator.
     */
    private static volatile NetworkEventHub instance;
    private final CopyOnWriteArrayList<ListenerEntry> listeners = new CopyOnWriteArrayList<>();
    private volatile NetworkInterceptionMode aggregateMode = NetworkInterceptionMode.NONE;
    /**
     * Single slot; each set replaces the previous callback, and null turns notifications off.
     */
    private volatile Runnable consumersChangedCallback;

    private NetworkEventHub() {
    }

    @NonNull
    public static NetworkEventHub getInstance() {
        if (instance == null) {
            synchronized (NetworkEventHub.class) {
                if (instance == null) {
                    instance = new NetworkEventHub();
                }
            }
        }
        return instance;
    }

    /**
     * Compares by identity, not equals, so two equal but distinct listener objects count as
     * different entries. Callers hold the lock.
     */
    private int indexOfListener(@NonNull NetworkEventListener l) {
        for (int i = 0, n = listeners.size(); i < n; i++) {
            if (listeners.get(i).listener == l) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true only when the recomputed value differs from the stored one. With no listeners
     * the loop leaves NONE, so removing the last listener resets the aggregate.
     */
    private boolean updateAggregateMode() {
        NetworkInterceptionMode max = NetworkInterceptionMode.NONE;
        for (int i = 0, n = listeners.size(); i < n; i++) {
            max = max.max(listeners.get(i).mode);
        }
        if (max != aggregateMode) {
            aggregateMode = max;
            return true;
        }
        return false;
    }

    /**
     * Runs after the lock is released, so the callback, which takes the coordinator's lock, never
     * runs inside the hub's lock and may call back into the hub.
     */
    private void notifyConsumersChanged() {
        Runnable cb = consumersChangedCallback;
        if (cb != null) {
            try {
                cb.run();
            } catch (Throwable t) {
                JalvibexLogger.e("NetworkEventHub", "Consumers-changed callback failed", t);
            }
        }
    }

    /**
     * A listener that is already registered is ignored even if the mode differs; to change its
     * mode, remove it and add it again.
     */
    public void addListener(@NonNull NetworkEventListener listener, @NonNull NetworkInterceptionMode mode) {
        boolean changed;
        synchronized (this) {
            if (indexOfListener(listener) >= 0) {
                return;
            }
            listeners.add(new ListenerEntry(listener, mode));
            changed = updateAggregateMode();
        }
        if (changed) {
            notifyConsumersChanged();
        }
    }

    /**
     * Listeners added without a mode ask for STATUS_ONLY.
     */
    public void addListener(@NonNull NetworkEventListener listener) {
        addListener(listener, NetworkInterceptionMode.STATUS_ONLY);
    }

    /**
     * Removal uses the index found under the same lock, so no concurrent add can shift it.
     */
    public void removeListener(@NonNull NetworkEventListener listener) {
        boolean changed;
        synchronized (this) {
            int idx = indexOfListener(listener);
            if (idx < 0) {
                return;
            }
            listeners.remove(idx);
            changed = updateAggregateMode();
        }
        if (changed) {
            notifyConsumersChanged();
        }
    }

    /**
     * Lets producers skip posting entirely when nobody is listening.
     */
    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    @NonNull
    public NetworkInterceptionMode getAggregateListenerMode() {
        return aggregateMode;
    }

    public void setConsumersChangedCallback(@Nullable Runnable cb) {
        consumersChangedCallback = cb;
    }

    /**
     * Runs without the lock over a snapshot of the listeners, so removals during a post take
     * effect from the next event. A throwing listener is logged and the rest still get the event.
     */
    public void post(@NonNull NetworkEvent networkEvent, boolean isFiltered) {
        for (ListenerEntry entry : listeners) {
            try {
                entry.listener.onNetworkEvent(networkEvent, isFiltered);
            } catch (Throwable t) {
                JalvibexLogger.e("NetworkEventHub", "Listener failed", t);
            }
        }
    }

    private static final class ListenerEntry {
        final NetworkEventListener listener;
        final NetworkInterceptionMode mode;

        ListenerEntry(NetworkEventListener listener, NetworkInterceptionMode mode) {
            this.listener = listener;
            this.mode = mode;
        }
    }
}
