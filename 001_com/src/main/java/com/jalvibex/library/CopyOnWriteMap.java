/*
 * Keeps a map that readers use without locking: every write takes the object's monitor, copies the
 * current contents into a new HashMap, applies the change and publishes an unmodifiable wrapper
 * through the volatile field. Reads go to whichever snapshot is current, so a reader never sees a
 * half-applied write, and views such as keySet or entrySet stay fixed to the snapshot they came
 * from. Compound operations are synchronized and call the single-step methods, relying on the
 * monitor being reentrant, so check and write can't interleave with another writer.
 */
package com.jalvibex.library;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * A copy-on-write map. Every write replaces the backing map with an
 * unmodifiable copy holding the change; reads are not synchronized.
 */
public final class CopyOnWriteMap implements ConcurrentMap {
    /**
     * Never changed in place; writers swap in a new wrapped copy, which is what lets the read
     * methods skip locking.
     */
    private volatile Map map = Collections.emptyMap();
    
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }
    
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }
    
    public Set entrySet() {
        return map.entrySet();
    }
    
    public Object get(Object key) {
        return map.get(key);
    }
    
    public boolean isEmpty() {
        return map.isEmpty();
    }
    
    public Set keySet() {
        return map.keySet();
    }
    
    public int size() {
        return map.size();
    }
    
    public Collection values() {
        return map.values();
    }
    
    public synchronized void clear() {
        map = Collections.emptyMap();
    }
    
    /**
     * Each write copies all entries, costing time proportional to the map size; putAll applies a
     * whole batch with one copy.
     */
    public synchronized Object put(Object key, Object val) {
        Map copy = new HashMap(map);
        Object ret = copy.put(key, val);
        map = Collections.unmodifiableMap(copy);
        return ret;
    }
    
    public synchronized void putAll(Map entrySet) {
        Map copy = new HashMap(map);
        copy.putAll(entrySet);
        map = Collections.unmodifiableMap(copy);
    }
    
    public synchronized Object remove(Object key) {
        Map copy = new HashMap(map);
        Object ret = copy.remove(key);
        map = Collections.unmodifiableMap(copy);
        return ret;
    }

    @Override
    public synchronized Object putIfAbsent(Object key, Object val) {
        Object curVal;
        if (!containsKey(key)) {
            curVal = put(key, val);
        } else {
            curVal = get(key);
        }
        return curVal;
    }

    @Override
    public synchronized boolean remove(Object key, Object val) {
        boolean ret = false;
        if(containsKey(key) && Objects.equals(get(key), val)) {
            remove(key);
            ret = true;
        }
        return ret;
    }

    @Override
    public synchronized boolean replace(Object key, Object oldValue, Object newValue) {
        boolean ret = false;
        if (containsKey(key) && Objects.equals(get(key), oldValue)) {
            put(key, newValue);
            ret = true;
        }
        return ret;
    }

    @Override
    public synchronized Object replace(Object key, Object val) {
        Object toRet;
        if (containsKey(key)) {
            toRet = put(key, val);
        } else {
            toRet = null;
        }
        return toRet;
    }
}
