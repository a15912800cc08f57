package com.jalvibex.library.network.data;

import java.util.Iterator;
import java.util.Map;

/**
 * A value with the time it was stored, so that stale entries can be dropped from a map.
 */
public class ObjectWithTimestamp<T> {
    public final long Timestamp;
    public final T Object;

    public ObjectWithTimestamp(long timestamp, T object) {
        Timestamp = timestamp;
        Object = object;
    }

    /**
     * Removes every ObjectWithTimestamp value stored more than maxAgeMs ago.
     */
    public static void removeOldValuesFromMap(Map map, long maxAgeMs) {
        long minTimestamp = System.currentTimeMillis() - maxAgeMs;
        Iterator it = map.values().iterator();
        while (it.hasNext()) {
            Object value = it.next();
            if (value instanceof ObjectWithTimestamp && ((ObjectWithTimestamp) value).Timestamp < minTimestamp) {
                it.remove();
            }
        }
    }
}
