/*
 * Base for observable singletons that keep two groups of observers: a copy-on-write list of
 * listeners and a CopyOnWriteWeakMap whose values are delivered to as well. Each is created on
 * first use under a private lock, with a second null check. Subclasses read them through
 * getListeners and getValues, which return empty lists while nothing was added.
 */
package com.jalvibex.library;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ObservableBase<T> {
    private final Object lock = new Object();

    /**
     * Null until the first addListener; adding the same object twice keeps both entries, so it is
     * notified twice.
     */
    protected CopyOnWriteArrayList listeners = null;
    protected CopyOnWriteWeakMap valueMap;
    protected boolean setUpDone = false;

    protected ObservableBase() {
    }

    public synchronized void addListener(Object object) {
        CopyOnWriteArrayList listenerList = listeners;
        if (listenerList == null) {
            synchronized (lock) {
                listenerList = listeners;
                if (listenerList == null) {
                    listenerList = new CopyOnWriteArrayList<>();
                    listeners = listenerList;
                }
            }
        }
        //noinspection unchecked
        listenerList.add(object);
    }

    @SuppressWarnings("unchecked")
    protected List<T> getListeners() {
        CopyOnWriteArrayList copyOnWriteArrayList = listeners;
        // The live list is returned, but CopyOnWriteArrayList iterators work on a snapshot, so a
        // listener added during a dispatch loop is not called by that loop.
        return copyOnWriteArrayList == null ? Collections.emptyList() : copyOnWriteArrayList;
    }

    protected boolean hasListeners() {
        CopyOnWriteArrayList list = listeners;
        return list != null && !list.isEmpty();
    }

    public void putValue(Object listener, Object value) {
        CopyOnWriteWeakMap boundMap = valueMap;
        if (boundMap == null) {
            synchronized (lock) {
                boundMap = valueMap;
                if (boundMap == null) {
                    boundMap = new CopyOnWriteWeakMap();
                    valueMap = boundMap;
                }
            }
        }
        boundMap.put(listener, value);
    }

    @SuppressWarnings("unchecked")
    protected Collection<T> getValues() {
        CopyOnWriteWeakMap boundMap = valueMap;
        if (boundMap == null || boundMap.isEmpty()) {
            // A missing or empty map yields an empty list rather than null, so callers can loop
            // without checks.
            return Collections.emptyList();
        }
        return valueMap.values();
    }

    protected boolean hasValues() {
        CopyOnWriteWeakMap boundMap = valueMap;
        return boundMap != null && !boundMap.isEmpty();
    }

    protected Context getContext() {
        return AppContextProvider.getContext();
    }

    public void setUp() {
        setUpDone = true;
    }
}
