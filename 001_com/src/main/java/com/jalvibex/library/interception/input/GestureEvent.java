package com.jalvibex.library.interception.input;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Mutable and pooled: obtain, fill the public fields, then recycle once no one holds it.
 */
@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GestureEvent {

    /**
     * Private constructor - use {@link #obtain()} to obtain an instance.
     */
    private GestureEvent() {
    }

    // Pool implementation

    private static final Object poolLock = new Object[0];
    /**
     * Head of a singly linked free list through nextInPool, at most MAX_POOL_SIZE long.
     */
    private static GestureEvent pool;
    private static int poolSize = 0;
    private static final int MAX_POOL_SIZE = 32;
    private GestureEvent nextInPool;

    /**
     * Obtain a gesture event from the pool or create a new one.
     * @return a gesture event instance.
     */
    @NonNull
    public static GestureEvent obtain() {
        synchronized (poolLock) {
            GestureEvent gestureEvent = pool;
            if (gestureEvent != null) {
                pool = gestureEvent.nextInPool;
                gestureEvent.nextInPool = null;
                --poolSize;
                return gestureEvent;
            }
        }

        // Allocated outside the lock, since a new instance needs no shared state.
        return new GestureEvent();
    }

    /**
     * Return a gesture event back to the pool. Only call this once the event is done being used.
     */
    public void recycle() {
        // Cleared before pooling so the next obtain never sees the previous gesture's data.
        timestamp = 0;
        displayId = 0;
        gestureType = null;
        scrollDirection = null;
        viewIdentifier = null;
        viewClassName = null;
        viewTag = null;

        synchronized (poolLock) {
            if (poolSize < MAX_POOL_SIZE) {
                nextInPool = pool;
                pool = this;
                ++poolSize;
            } else {
                // Pool full: the instance stays unlinked and is left to the garbage collector.
                nextInPool = null;
            }
        }
    }

    public long timestamp;

    public int displayId;

    @Nullable
    public String gestureType;

    @Nullable
    public String scrollDirection;

    @Nullable
    public String viewIdentifier;

    @Nullable
    public String viewClassName;

    @Nullable
    public String viewTag;
}
