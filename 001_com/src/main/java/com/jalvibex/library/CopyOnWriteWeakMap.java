package com.jalvibex.library;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Reads go to a volatile snapshot without locking, while writes are synchronized, copy into a new
 * WeakHashMap and publish the result. Keys are weakly held, so entries can vanish once a key is
 * otherwise unreachable.
 */
public final class CopyOnWriteWeakMap implements Map {
    private volatile Map snapshot = Collections.emptyMap();

    @Override // java.util.Map
    public boolean containsKey(Object obj) {
        return this.snapshot.containsKey(obj);
    }

    @Override // java.util.Map
    public boolean containsValue(Object obj) {
        return this.snapshot.containsValue(obj);
    }

    @Override // java.util.Map
    public Set entrySet() {
        // This returns a view of the snapshot current at the time of the call. Later writes
        // replace the snapshot, so they are not reflected in a view taken earlier.
        return this.snapshot.entrySet();
    }

    @Override // java.util.Map
    public Object get(Object obj) {
        return this.snapshot.get(obj);
    }

    @Override // java.util.Map
    public boolean isEmpty() {
        return this.snapshot.isEmpty();
    }

    @Override // java.util.Map
    public Set keySet() {
        return this.snapshot.keySet();
    }

    @Override // java.util.Map
    public int size() {
        return this.snapshot.size();
    }

    @Override // java.util.Map
    public Collection values() {
        return this.snapshot.values();
    }

    @Override // java.util.Map
    public synchronized void clear() {
        this.snapshot = new WeakHashMap();
    }

    @Override // java.util.Map
    public synchronized Object put(Object obj, Object obj2) {
        WeakHashMap weakHashMap;
        // Copying first means a reader holding the old snapshot never sees a half-applied change.
        weakHashMap = new WeakHashMap(this.snapshot);
        Object put = weakHashMap.put(obj, obj2);
        this.snapshot = Collections.unmodifiableMap(weakHashMap);
        return put;
    }

    @Override // java.util.Map
    public synchronized void putAll(Map map) {
        Map weakHashMap;
        weakHashMap = new WeakHashMap(this.snapshot);
        weakHashMap.putAll(map);
        this.snapshot = Collections.unmodifiableMap(weakHashMap);
    }

    @Override // java.util.Map
    public synchronized Object remove(Object obj) {
        WeakHashMap weakHashMap;
        weakHashMap = new WeakHashMap(this.snapshot);
        Object remove = weakHashMap.remove(obj);
        this.snapshot = Collections.unmodifiableMap(weakHashMap);
        return remove;
    }

    @Override // java.util.Map
    public synchronized Object putIfAbsent(Object obj, Object obj2) {
        // The check and the write run under one lock, so no other writer can slip in between them.
        // The lock is reentrant, so the nested put can take it again.
        return !containsKey(obj) ? put(obj, obj2) : get(obj);
    }

    @Override // java.util.Map
    public synchronized boolean remove(Object obj, Object obj2) {
        if (containsKey(obj) && Objects.equals(get(obj), obj2)) {
            remove(obj);
            return true;
        }
        return false;
    }

    @Override // java.util.Map
    public synchronized boolean replace(Object obj, Object obj2, Object obj3) {
        if (containsKey(obj) && Objects.equals(get(obj), obj2)) {
            put(obj, obj3);
            return true;
        }
        return false;
    }

    @Override // java.util.Map
    public synchronized Object replace(Object obj, Object obj2) {
        return containsKey(obj) ? put(obj, obj2) : null;
    }
}
