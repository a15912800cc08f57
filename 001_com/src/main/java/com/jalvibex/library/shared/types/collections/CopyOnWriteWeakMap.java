package com.jalvibex.library.shared.types.collections;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A copy-on-write {@link Map} backed by a {@link WeakHashMap}, providing thread-safe access
 * without blocking readers.
 *
 * Reads ({@link #get}, {@link #containsKey}, iteration) are served from the current snapshot via
 * a plain volatile read and take no lock. Mutations are synchronized and replace the snapshot
 * with a modified copy, so readers always observe a consistent view.
 *
 * The backing {@link WeakHashMap} holds its keys weakly: entries may be discarded once their keys
 * are no longer strongly reachable, so the map does not keep its keys alive.
 */
public final class CopyOnWriteWeakMap<K, V> implements Map<K, V> {
    /**
     * Holds either the empty map or an unmodifiable view of a WeakHashMap; volatile so lock-free
     * readers see a fully built copy.
     */
    private volatile Map snapshot;

    public CopyOnWriteWeakMap() {
        snapshot = Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    public CopyOnWriteWeakMap(@NonNull Map<K, V> initial) {
        // Keys copied from the argument are then held only weakly by this map.
        snapshot = Collections.unmodifiableMap(new WeakHashMap(initial));
    }

    @Override
    public boolean containsKey(Object key) {
        return snapshot.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return snapshot.containsValue(value);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    @Override
    public Set<Entry<K, V>> entrySet() {
        return snapshot.entrySet();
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

    @NonNull
    @Override
    public Set<K> keySet() {
        return snapshot.keySet();
    }

    @Override
    public int size() {
        // The size can shrink between calls without any writer, because the garbage collector
        // clears weakly held keys.
        return snapshot.size();
    }

    @NonNull
    @Override
    public Collection<V> values() {
        return snapshot.values();
    }

    @Override
    public synchronized void clear() {
        snapshot = new WeakHashMap<K, V>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized V put(K key, V value) {
        // Keys already cleared from the old snapshot are not carried into the copy.
        WeakHashMap<K, V> updated = new WeakHashMap<K, V>(snapshot);
        V previous = (V) updated.put(key, value);
        snapshot = Collections.unmodifiableMap(updated);
        return previous;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public synchronized void putAll(@NonNull Map<? extends K, ? extends V> other) {
        WeakHashMap<K, V> updated = new WeakHashMap<K, V>(snapshot);
        updated.putAll(other);
        snapshot = Collections.unmodifiableMap(updated);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized V remove(Object key) {
        WeakHashMap<K, V> updated = new WeakHashMap<K, V>(snapshot);
        V removed = (V) updated.remove(key);
        snapshot = Collections.unmodifiableMap(updated);
        return removed;
    }

    @Override
    public synchronized V putIfAbsent(K key, V value) {
        // Reentrant monitor: put runs under the lock this method already holds, so the check and
        // the insert are atomic with respect to other writers.
        if (!containsKey(key)) {
            return put(key, value);
        }

        return get(key);
    }

    @Override
    public synchronized boolean remove(Object key, Object value) {
        // containsKey is checked first so that a null value does not match an absent key.
        if (containsKey(key) && Objects.equals(get(key), value)) {
            remove(key);
            return true;
        }

        return false;
    }

    @Override
    public synchronized boolean replace(K key, V oldValue, V newValue) {
        if (containsKey(key) && Objects.equals(get(key), oldValue)) {
            put(key, newValue);
            return true;
        }

        return false;
    }

    @Override
    public synchronized V replace(K key, V value) {
        if (containsKey(key)) {
            return put(key, value);
        }

        return null;
    }
}
