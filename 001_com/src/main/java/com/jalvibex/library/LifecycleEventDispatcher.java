/*
 * Process-wide singleton that hands lifecycle events to a single listener on a dedicated looper
 * thread, started when the class initializes. Listener code runs on that thread in posting order.
 * The listener reference is guarded by a lock and copied once for each dispatch.
 */
package com.jalvibex.library;

import android.os.Handler;
import android.os.HandlerThread;

import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;

public class LifecycleEventDispatcher {
    private static final LifecycleEventDispatcher INSTANCE = new LifecycleEventDispatcher();

    public static LifecycleEventDispatcher getInstance() {
        return INSTANCE;
    }

    private final Object lock = new Object();
    private LifecycleEventListener listener;

    private final HandlerThread thread;
    private final Handler handler;

    private LifecycleEventDispatcher() {
        thread = new HandlerThread("JalvibexLifecycleThread");

        thread.start();

        handler = new Handler(thread.getLooper());
    }

    public void dispatchEvent(LifecycleEventTypes type) {
        LifecycleEventListener snapshot;

        synchronized (lock) {
            // Events dispatched while no listener is set are dropped, not queued. A listener
            // replaced after this copy still receives the events already posted to it.
            snapshot = listener;
        }

        if (snapshot != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    snapshot.onEvent(type);
                }
            });
        }
    }

    public void setListener(LifecycleEventListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }
}
