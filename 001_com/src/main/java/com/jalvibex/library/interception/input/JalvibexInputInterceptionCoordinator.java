/*
 * Starts and stops input capture around a single capture delegate. Registering the first delegate
 * creates and starts an InputInterceptor that reports to an internal dispatcher, and unregistering
 * the current delegate stops and drops it. The dispatcher hands each event first to the capture
 * delegate and then to InputEventHub listeners. Register and unregister are synchronized, so the
 * delegate swap and the start or stop happen together.
 */
package com.jalvibex.library.interception.input;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.concurrent.atomic.AtomicReference;

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class JalvibexInputInterceptionCoordinator {

    private static volatile JalvibexInputInterceptionCoordinator instance;

    @NonNull
    public static JalvibexInputInterceptionCoordinator getInstance() {
        if (instance == null) {
            synchronized (JalvibexInputInterceptionCoordinator.class) {
                if (instance == null) {
                    instance = new JalvibexInputInterceptionCoordinator();
                }
            }
        }

        return instance;
    }

    private volatile InputInterceptor interceptor;
    private volatile boolean running;

    private final AtomicReference<InputInterceptionDelegate> captureDelegate = new AtomicReference<>(null);
    private final InputInterceptionDelegate dispatcher = new InputDispatcher();

    private JalvibexInputInterceptionCoordinator() {}

    private void startCapture() {
        interceptor = new InputInterceptor(dispatcher);
        interceptor.start();
        // running is set only after start() returns, so if start throws, the coordinator still
        // reports itself as stopped.
        running = true;
    }

    private void stopCapture() {
        if (interceptor != null) {
            interceptor.stop();
            interceptor = null;
        }
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    InputInterceptor getInterceptor() {
        return interceptor;
    }

    public synchronized void registerCaptureDelegate(@NonNull InputInterceptionDelegate delegate) {
        // A later registration replaces the previous delegate without restarting capture, and from
        // then on only the new delegate receives events.
        InputInterceptionDelegate oldDelegate = captureDelegate.getAndSet(delegate);

        // First registered delegate — start capture if not already running
        if (oldDelegate == null && !running) {
            startCapture();
        }
    }

    public synchronized void unregisterCaptureDelegate(@NonNull InputInterceptionDelegate delegate) {
        // compareAndSet matches by reference, so a delegate that has already been replaced cannot
        // stop capture for the delegate that replaced it.
        if (captureDelegate.compareAndSet(delegate, null) && running) {
            stopCapture();
        }
    }

    private final class InputDispatcher implements InputInterceptionDelegate {

        @Override
        public void onNewInputEvent(InputEvent event) {
            InputInterceptionDelegate cd = captureDelegate.get();
            if (cd != null) {
                cd.onNewInputEvent(event);
            }

            InputEventHub hub = InputEventHub.getInstance();
            if (hub.hasListeners()) {
                hub.post(event);
            }
        }
    }
}
