/*
 * Map that keeps its entries in an android.util.ArrayMap while small and copies them into a
 * HashMap once it grows past a size threshold of 24. put and putAll check the size before writing
 * and call upgradeToHashMap, which swaps the delegate under the instance lock. Every other
 * operation forwards straight to whichever delegate is current. clear resets the map to a fresh
 * ArrayMap, so a cleared map starts compact again.
 */
package com.jalvibex.library.shared.types.collections;

import android.os.Build;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public class HybridMap<K, V> extends AbstractMap<K, V> {
    /**
     * Raw Map so it can hold either ArrayMap or HashMap; it starts as an ArrayMap, is replaced
     * once by upgradeToHashMap, and is reset to an ArrayMap by clear.
     */
    private Map delegate;

    public HybridMap() {
        delegate = new ArrayMap();
    }

    private void upgradeToHashMap() {
        // The condition is tested again inside the lock, so a second caller that waited here finds
        // a HashMap and skips the copy.
        synchronized (this) {
            // If we have more than some amount of items, upgrade to HashMap
            if (delegate instanceof ArrayMap && delegate.size() >= 24) {
                // Initial capacity is 1.5 times the current size, e.g. 24 entries gives a HashMap
                // created with capacity 36.
                Map upgraded = new HashMap<K, V>(delegate.size() * 3 / 2); // sized with headroom to avoid resizing

                upgraded.putAll(delegate);
                delegate = upgraded;
            }

        }
    }

    @Override
    public V put(K key, V value) {
        // The check runs before the write and ignores whether the key already exists, so with 24
        // entries even a value replacement upgrades first, and a 25th key lands in the HashMap.
        if (delegate instanceof ArrayMap && delegate.size() >= 24) {
            upgradeToHashMap();
        }

        return (V) delegate.put(key, value);
    }

    @Override
    public void putAll(@NonNull Map<? extends K, ? extends V> map) {
        if (delegate instanceof ArrayMap) {
            if (delegate.size() + map.size() >= 24) {
                upgradeToHashMap();
            }
        }

        delegate.putAll(map);
    }

    @Override
    public V get(Object key) {
        return (V) delegate.get(key);
    }


    @NonNull
    @Override
    public Set<Entry<K, V>> entrySet() {
        return delegate.entrySet();
    }

    @NonNull
    @Override
    public Collection<V> values() {
        return delegate.values();
    }

    @NonNull
    @Override
    public Set<K> keySet() {
        return delegate.keySet();
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean containsValue(@Nullable Object value) {
        return delegate.containsValue(value);
    }

    @Override
    public boolean containsKey(@Nullable Object key) {
        return delegate.containsKey(key);
    }

    @Nullable
    @Override
    public V remove(@Nullable Object key) {
        return (V) delegate.remove(key);
    }

    @Override
    public void clear() {
        // The old delegate is emptied before being dropped.
        delegate.clear();

        // A fresh ArrayMap replaces any HashMap, so an upgraded map returns to compact storage.
        delegate = new ArrayMap();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public V getOrDefault(@Nullable Object key, @Nullable V defaultValue) {
        return (V) delegate.getOrDefault(key, defaultValue);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void forEach(@NonNull BiConsumer<? super K, ? super V> action) {
        delegate.forEach(action);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void replaceAll(@NonNull BiFunction<? super K, ? super V, ? extends V> function) {
        delegate.replaceAll(function);
    }

    /**
     * Inserts through these forwarded default methods skip the size check, so the delegate stays
     * an ArrayMap until a later put or putAll triggers the upgrade.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Nullable
    @Override
    public V putIfAbsent(K key, V value) {
        return (V) delegate.putIfAbsent(key, value);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public boolean remove(@Nullable Object key, @Nullable Object value) {
        return delegate.remove(key, value);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public boolean replace(K key, @Nullable V oldValue, V newValue) {
        return delegate.replace(key, oldValue, newValue);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Nullable
    @Override
    public V replace(K key, V value) {
        return (V) delegate.replace(key, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(@Nullable Object o) {
        // Against any other object the delegate decides equality, so by the Map contract a
        // HybridMap equals a plain Map holding the same entries.
        if (!(o instanceof HybridMap)) return delegate.equals(o);

        HybridMap<K, V> hybridMap = (HybridMap<K, V>) o;

        // ArrayMap and HashMap both compare by entries, so two HybridMaps in different storage
        // states still compare equal when their contents match.
        return delegate.equals(hybridMap.delegate);
    }

    @Override
    public int hashCode() {
        // Delegating to the same map as equals keeps equal maps hashing alike.
        return delegate.hashCode();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Nullable
    @Override
    public V computeIfAbsent(K key, @NonNull Function<? super K, ? extends V> mappingFunction) {
        return (V) delegate.computeIfAbsent(key, mappingFunction);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Nullable
    @Override
    public V computeIfPresent(K key, @NonNull BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        return (V) delegate.computeIfPresent(key, remappingFunction);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Nullable
    @Override
    public V compute(K key, @NonNull BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        return (V) delegate.compute(key, remappingFunction);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Nullable
    @Override
    public V merge(K key, @NonNull V value, @NonNull BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
        return (V) delegate.merge(key, value, remappingFunction);
    }
}
