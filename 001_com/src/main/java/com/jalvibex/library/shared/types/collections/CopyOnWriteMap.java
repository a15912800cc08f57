package com.jalvibex.library.shared.types.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * A minimal copy-on-write {@link ConcurrentMap} for read-mostly maps.
 *
 * <p>Reads are served from an immutable snapshot through a plain volatile read and take no lock.
 * Writers serialize with synchronized methods, copy the current snapshot, modify the copy and
 * publish it as the new unmodifiable snapshot.
 *
 * <p>The conditional {@link ConcurrentMap} operations ({@code putIfAbsent}, {@code remove(k, v)},
 * the {@code replace} variants) are implemented against the current snapshot under the writer
 * lock, so they are atomic with respect to other writers.
 */
public final class CopyOnWriteMap<K, V> implements ConcurrentMap<K, V> {

    /**
     * Always an unmodifiable map that is never changed after publication; volatile so readers see
     * a fully built copy without locking.
     */
    private volatile Map snapshot;

    public CopyOnWriteMap() {
        snapshot = Collections.emptyMap();
    }

    public CopyOnWriteMap(Map<? extends K, ? extends V> initial) {
        // The constructor copies the argument, so later changes to the caller's map do not reach
        // this map.
        snapshot = Collections.unmodifiableMap(new HashMap<>(initial));
    }

    @Override
    public boolean containsKey(Object key) {
        return snapshot.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return snapshot.containsValue(value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(Object key) {
        return (V) snapshot.get(key);
    }

    @Override
    public boolean isEmpty() {
        return snapshot.isEmpty();
    }

    @Override
    public int size() {
        return snapshot.size();
    }

    @Override
    public Set<K> keySet() {
        // The views belong to the snapshot current at call time: later writes are not reflected,
        // and the views reject modification.
        return snapshot.keySet();
    }

    @Override
    public Collection<V> values() {
        return snapshot.values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return snapshot.entrySet();
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized V put(K key, V value) {
        // The copy is taken under the lock, so no other writer can publish between this read and
        // the replacement below.
        Map copy = new HashMap(snapshot);
        V previous = (V) copy.put(key, value);
        snapshot = Collections.unmodifiableMap(copy);
        return previous;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public synchronized void putAll(Map<? extends K, ? extends V> other) {
        // An empty argument returns without copying or publishing.
        if (other.isEmpty()) {
            return;
        }
        Map copy = new HashMap(snapshot);
        copy.putAll(other);
        snapshot = Collections.unmodifiableMap(copy);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized V remove(Object key) {
        if (!snapshot.containsKey(key)) {
            return null; // Do not create unnecessary copies
        }

        Map copy = new HashMap(snapshot);
        V removed = (V) copy.remove(key);
        snapshot = Collections.unmodifiableMap(copy);
        return removed;
    }

    @Override
    public synchronized void clear() {
        snapshot = Collections.emptyMap();
    }

    /** Inserts only when the key has no non-null value in the current snapshot. */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized V putIfAbsent(K key, V value) {
        // put is synchronized on the same monitor and the lock is reentrant, so the check and the
        // write form one atomic step.
        V current = (V) snapshot.get(key);
        if (current == null) {
            return put(key, value);
        }
        return current;
    }

    /** Atomic conditional remove. */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized boolean remove(Object key, Object value) {
        V current = (V) snapshot.get(key);
        // Objects.equals treats two nulls as equal, so a null value matches both an absent key and
        // a key mapped to null.
        if (!java.util.Objects.equals(current, value)) {
            return false;
        }
        remove(key);
        return true;
    }

    /** Atomic conditional replace. */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized boolean replace(K key, V oldValue, V newValue) {
        V current = (V) snapshot.get(key);
        if (!java.util.Objects.equals(current, oldValue)) {
            return false;
        }
        put(key, newValue);
        return true;
    }

    /** Atomic replace-if-present. */
    @Override
    public synchronized V replace(K key, V value) {
        // Uses containsKey rather than get, so a key mapped to null is still replaced.
        if (!snapshot.containsKey(key)) {
            return null;
        }
        return put(key, value);
    }
}
