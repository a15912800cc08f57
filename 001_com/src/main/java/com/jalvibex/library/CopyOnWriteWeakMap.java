/*
 * Map with weakly held keys whose reads go without locking to a volatile snapshot. Each write
 * copies the snapshot into a new WeakHashMap, changes the copy and publishes it as an unmodifiable
 * view. Writes and the compound check-then-act methods synchronize on the map, so they do not
 * interleave, while readers see either the old or the new snapshot. Views from entrySet, keySet
 * and values belong to the snapshot current at the call and do not show later writes.
 */
package com.jalvibex.library;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

public final class CopyOnWriteWeakMap implements Map {
    /**
     * Starts as the immutable empty map and is replaced as a whole on each write.
     */
    private volatile Map snapshot = Collections.emptyMap();

    @Override // java.util.Map
    public boolean containsKey(Object key) {
        return this.snapshot.containsKey(key);
    }

    @Override // java.util.Map
    public boolean containsValue(Object value) {
        return this.snapshot.containsValue(value);
    }

    @Override // java.util.Map
    public Set entrySet() {
        return this.snapshot.entrySet();
    }

    @Override // java.util.Map
    public Object get(Object key) {
        return this.snapshot.get(key);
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
        // Publishes a fresh empty WeakHashMap instead of copying the old snapshot.
        this.snapshot = new WeakHashMap();
    }

    @Override // java.util.Map
    public synchronized Object put(Object key, Object value) {
        WeakHashMap weakHashMap;
        // Every write copies all current entries, so each put, putAll or remove costs time
        // proportional to the map's size.
        weakHashMap = new WeakHashMap(this.snapshot);
        Object previous = weakHashMap.put(key, value);
        this.snapshot = Collections.unmodifiableMap(weakHashMap);
        return previous;
    }

    @Override // java.util.Map
    public synchronized void putAll(Map map) {
        Map weakHashMap;
        weakHashMap = new WeakHashMap(this.snapshot);
        weakHashMap.putAll(map);
        this.snapshot = Collections.unmodifiableMap(weakHashMap);
    }

    @Override // java.util.Map
    public synchronized Object remove(Object key) {
        WeakHashMap weakHashMap;
        weakHashMap = new WeakHashMap(this.snapshot);
        Object previous = weakHashMap.remove(key);
        this.snapshot = Collections.unmodifiableMap(weakHashMap);
        return previous;
    }

    @Override // java.util.Map
    public synchronized Object putIfAbsent(Object key, Object value) {
        // Runs under the same monitor as put, so no other writer can add the key between the check
        // and the put. It returns put's previous value (null when absent) or the current value.
        return !containsKey(key) ? put(key, value) : get(key);
    }

    @Override // java.util.Map
    public synchronized boolean remove(Object key, Object value) {
        // Example: with {k=v}, remove(k, v) removes k and returns true, while remove(k, w) leaves
        // the map unchanged and returns false.
        if (containsKey(key) && Objects.equals(get(key), value)) {
            remove(key);
            return true;
        }
        return false;
    }

    @Override // java.util.Map
    public synchronized boolean replace(Object key, Object oldValue, Object newValue) {
        // Example: with {k=v}, replace(k, v, w) stores w and returns true; any other old value
        // leaves the map unchanged.
        if (containsKey(key) && Objects.equals(get(key), oldValue)) {
            put(key, newValue);
            return true;
        }
        return false;
    }

    @Override // java.util.Map
    public synchronized Object replace(Object key, Object value) {
        // Replaces only an existing key and returns its old value; an absent key gives null and no
        // change.
        return containsKey(key) ? put(key, value) : null;
    }
}
