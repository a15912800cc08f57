/*
 * Routes network events from the interception layers to at most one capture delegate and to the
 * listeners of NetworkEventHub, through one shared consumer object that never changes. It also
 * works out the required interception mode: FULL when a delegate is registered, otherwise NONE,
 * combined by max with the hub's aggregate listener mode. When that mode changes, it pushes the
 * new value to InterceptionModeListeners. launch builds the NetworkContext that request wrappers
 * read and, on API 34 and up, hands the consumer to the HttpEngine adapter. stop clears the
 * delegate, the context and the adapter's consumer. Delegates can only register between launch and
 * stop.
 */
package com.jalvibex.library.interception.network;

import android.net.http.UrlRequest;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.adapters.JalvibexHttpEngineAdapter;
import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer;
import com.jalvibex.library.contracts.exchange.NetworkEvent;
import com.jalvibex.library.contracts.network.InterceptionModeListener;
import com.jalvibex.library.contracts.network.NetworkInterceptionMode;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.net.URLStreamHandlerFactory;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class JalvibexNetworkInterceptionCoordinator {
    /**
     * Lazy singleton with double-checked locking; volatile makes sure no thread sees a half-built
     * instance.
     */
    private static volatile JalvibexNetworkInterceptionCoordinator instance;

    /**
     * Read without the lock on every event, so the hot path in CoordinatorConsumer never blocks on
     * registration.
     */
    private final AtomicReference<NetworkEventConsumer> captureDelegate = new AtomicReference<>(null);
    /**
     * The same object is given to each NetworkContext and to the adapter, so references they hold
     * stay valid across launch and stop.
     */
    private final NetworkEventConsumer eventConsumer = new CoordinatorConsumer();

    private volatile boolean running;
    /**
     * Cached result of computeInterceptionMode; written only in the constructor and under the lock
     * in notifyModeChanged.
     */
    private volatile NetworkInterceptionMode interceptionMode = NetworkInterceptionMode.NONE;
    private final CopyOnWriteArrayList<InterceptionModeListener> modeListeners = new CopyOnWriteArrayList<>();
    /**
     * Null before launch and after stop; wrapHttpEngineCallback then returns null when there is no
     * delegate.
     */
    private volatile NetworkContext networkContext;

    private JalvibexNetworkInterceptionCoordinator() {
        // The hub calls back here when its aggregate mode changes, so hub listener changes also
        // reach the mode listeners.
        NetworkEventHub.getInstance().setConsumersChangedCallback(this::notifyModeChanged);
        // No delegate exists yet, so the starting mode is NONE combined with whatever the hub
        // already aggregates.
        interceptionMode = computeInterceptionMode();
    }

    @NonNull
    public static JalvibexNetworkInterceptionCoordinator getInstance() {
        if (instance == null) {
            synchronized (JalvibexNetworkInterceptionCoordinator.class) {
                if (instance == null) {
                    instance = new JalvibexNetworkInterceptionCoordinator();
                }
            }
        }

        return instance;
    }

    /**
     * Synchronized so that recomputations run one at a time and listeners get changes in order;
     * listeners run while the lock is held. Nothing is sent when the recomputed mode equals the
     * cached one.
     */
    private synchronized void notifyModeChanged() {
        final NetworkInterceptionMode newMode = computeInterceptionMode();
        if (newMode == interceptionMode) {
            return;
        }
        interceptionMode = newMode;
        for (InterceptionModeListener l : modeListeners) {
            notifyModeListener(l, newMode);
        }
    }

    private NetworkInterceptionMode computeInterceptionMode() {
        final NetworkInterceptionMode capture = captureDelegate.get() != null
                ? NetworkInterceptionMode.FULL
                : NetworkInterceptionMode.NONE;
        return capture.max(NetworkEventHub.getInstance().getAggregateListenerMode());
    }

    /**
     * Catching Throwable keeps one failing listener from blocking the rest and from breaking the
     * registration call that triggered it.
     */
    private static void notifyModeListener(@NonNull InterceptionModeListener l, @NonNull NetworkInterceptionMode mode) {
        try {
            l.onInterceptionModeChanged(mode);
        } catch (Throwable t) {
            JalvibexLogger.e("JalvibexNetworkInterceptionCoordinator", "Interception mode listener failed", t);
        }
    }

    /**
     * Calling it again while running does nothing. 1048576 bytes is 1 MiB, the default body cap,
     * and bodies without a content type are captured. The adapter is only touched from API 34, the
     * level the HttpEngine classes need.
     */
    public synchronized void launch() {
        if (running) {
            return;
        }

        networkContext = new NetworkContext(1048576, true, eventConsumer);
        running = true;
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            JalvibexHttpEngineAdapter.setConsumer(eventConsumer);
        }
    }

    /**
     * State is cleared under the lock, but notifyModeChanged is called after the lock is released;
     * it takes the lock itself. With the delegate gone, the mode falls back to the hub's
     * aggregate.
     */
    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            captureDelegate.set(null);
            networkContext = null;
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                JalvibexHttpEngineAdapter.setConsumer(null);
            }
        }
        notifyModeChanged();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Nullable
    public NetworkContext getContext() {
        return networkContext;
    }

    public boolean isRunning() {
        return running;
    }

    @NonNull
    public NetworkInterceptionMode getRequiredInterceptionMode() {
        return interceptionMode;
    }

    /**
     * addIfAbsent drops duplicates. A new listener gets the current mode at once, under the lock,
     * so that call cannot interleave with a change notification.
     */
    public void addInterceptionModeListener(@NonNull InterceptionModeListener listener) {
        synchronized (this) {
            if (!modeListeners.addIfAbsent(listener)) {
                return;
            }
            notifyModeListener(listener, interceptionMode);
        }
    }

    public void removeInterceptionModeListener(@NonNull InterceptionModeListener listener) {
        synchronized (this) {
            modeListeners.remove(listener);
        }
    }

    /**
     * Ignored unless running. A positive hint replaces the context's body cap (65536 sets
     * maxBodySize to 65536); zero or negative keeps the current cap. Any earlier delegate is
     * replaced.
     */
    public void registerCaptureDelegate(@NonNull NetworkEventConsumer delegate, int maxNetworkBodySizeHint) {
        synchronized (this) {
            if (!running) {
                return;
            }
            NetworkContext ctx = networkContext;
            if (ctx != null && maxNetworkBodySizeHint > 0) {
                ctx.maxBodySize = maxNetworkBodySizeHint;
            }
            captureDelegate.set(delegate);
        }
        notifyModeChanged();
    }

    public void unregisterCaptureDelegate(@NonNull NetworkEventConsumer delegate) {
        boolean removed;
        synchronized (this) {
            // compareAndSet clears the slot only if this exact delegate still holds it, so a late
            // unregister after a replacement changes nothing. The cap is then reset to 1 MiB.
            removed = captureDelegate.compareAndSet(delegate, null);
            if (removed) {
                NetworkContext ctx = networkContext;
                if (ctx != null) {
                    ctx.maxBodySize = 1024 * 1024;
                }
            }
        }
        if (removed) {
            notifyModeChanged();
        }
    }

    @NonNull
    public NetworkEventConsumer getNetworkEventConsumer() {
        return eventConsumer;
    }

    private final class CoordinatorConsumer implements NetworkEventConsumer {
        @Override
        public void addNetworkEvent(NetworkEvent networkEvent, boolean shouldBeFilteredOut) {
            if (networkEvent == null) {
                return;
            }
            try {
                NetworkEventConsumer delegate = captureDelegate.get();
                if (delegate != null) {
                    delegate.addNetworkEvent(networkEvent, shouldBeFilteredOut);
                }

                NetworkEventHub hub = NetworkEventHub.getInstance();
                if (hub.hasListeners()) {
                    hub.post(networkEvent, !shouldBeFilteredOut);
                }
            } finally {
                if (networkEvent instanceof PooledNetworkEvent) {
                    ((PooledNetworkEvent) networkEvent).recycle();
                }
            }
        }

        @Override
        public NetworkEvent obtainEvent(long timestamp, NetworkEvent.NetworkEventStage step, String id, String event, String networkMethod) {
            NetworkEventConsumer delegate = captureDelegate.get();
            if (delegate != null) {
                final NetworkEvent e = delegate.obtainEvent(timestamp, step, id, event, networkMethod);
                if (e != null) {
                    return e;
                }
            }
            final String resolvedId = id != null ? id : UUID.randomUUID().toString();
            return PooledNetworkEvent.create(timestamp, step, resolvedId, event, networkMethod);
        }

        @Override
        public boolean setURLStreamHandlerFactory(URLStreamHandlerFactory factory) {
            NetworkEventConsumer delegate = captureDelegate.get();
            if (delegate != null) {
                return delegate.setURLStreamHandlerFactory(factory);
            }
            return false;
        }

        @Override
        public UrlRequest.Callback wrapHttpEngineCallback(UrlRequest.Callback callback, String url) {
            final NetworkEventConsumer delegate = captureDelegate.get();
            if (delegate != null) {
                return delegate.wrapHttpEngineCallback(callback, url);
            }

            NetworkContext ctx = networkContext;
            if (ctx == null) {
                return null;
            }
            return new NetworkHttpEngineCallbackWrapper(callback, url, ctx);
        }
    }
}
