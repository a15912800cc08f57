/*
 * Keeps a bounded history of values, each with a millisecond timestamp, in a circular buffer
 * ordered by timestamp, so callers can ask which value was in effect at a given time. Adds append
 * at the tail, while a timestamp older than the newest is placed in order by shifting later
 * entries. When the buffer is full, the oldest entry is dropped first. Lookups binary-search the
 * ordered timestamps.
 */
package com.jalvibex.library.shared.types;

import androidx.annotation.Nullable;

import com.jalvibex.library.shared.util.TimeUtils;

public final class ValueWithTimeline<T> {
    /**
     * Parallel arrays indexed by physical slot; logical index i lives at slot (head + i) %
     * capacity.
     */
    private final Object[] values;
    private final long[] timestamps;
    private final int capacity;
    private int size;
    private int head;

    public ValueWithTimeline(@Nullable T initialValue, int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("Capacity must be > 0");
        }
        this.capacity = capacity;
        this.values = new Object[capacity];
        this.timestamps = new long[capacity];
        this.size = 0;
        this.head = 0;
        if (initialValue != null) {
            add(initialValue);
        }
    }

    public ValueWithTimeline(@Nullable T initialValue) {
        this(initialValue, 6);
    }

    /**
     * Finds the first entry with a later timestamp and inserts before it, so equal timestamps go
     * after existing ones. Example: capacity 3 holding 10,20,30; adding 15 first drops 10 in add,
     * then shifts 20 and 30 right and yields 15,20,30.
     */
    private void insertOrdered(Object value, long timestamp) {
        for (int i = 0; i < size; i++) {
            int idx = (head + i) % capacity;
            if (timestamp < timestamps[idx]) {
                makeRoom(i);
                int insertIdx = (head + i) % capacity;
                values[insertIdx] = value;
                timestamps[insertIdx] = timestamp;
                if (size < capacity)
                    size++;
                return;
            }
        }
        add((T) value, timestamp);
    }

    private void makeRoom(int start) {
        if (size == capacity) {
            head = (head + 1) % capacity;
            size--;
        }

        // Shifts entries start..size-1 one slot toward the tail, walking backward so no entry is
        // overwritten before it is copied.
        for (int i = size; i > start; i--) {
            int to = (head + i) % capacity;
            int from = (head + i - 1 + capacity) % capacity;
            values[to] = values[from];
            timestamps[to] = timestamps[from];
        }
    }

    public void add(@Nullable T value) {
        add(value, TimeUtils.monotonicWallTimeMillis());
    }

    public void add(@Nullable T value, long timestamp) {
        // An empty buffer restarts at slot 0 with head reset.
        if (size == 0) {
            values[0] = value;
            timestamps[0] = timestamp;
            size = 1;
            head = 0;
            return;
        }

        // Taken before head moves: when full it equals the old head, the slot of the entry being
        // dropped, which the new value overwrites.
        int newTail = (head + size) % capacity;

        if (size == capacity) {
            head = (head + 1) % capacity;
            size--;
        }

        int lastIdx = (head + size - 1 + capacity) % capacity;
        if (timestamp < timestamps[lastIdx]) {
            insertOrdered(value, timestamp);
            return;
        }

        values[newTail] = value;
        timestamps[newTail] = timestamp;
        size++;
    }

    @Nullable
    public T getValueAt(long timestamp) {
        if (size == 0) return null;

        int low = 0;
        int high = size - 1;
        int answerIdx = -1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            int idx = (head + mid) % capacity;
            // Keeps the last entry whose timestamp is not after the query. Example: stamps
            // 10,20,30 with query 25 return the value at 20, and query 5 returns null.
            if (timestamps[idx] <= timestamp) {
                answerIdx = idx;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }

        if (answerIdx >= 0) {
            //noinspection unchecked
            return (T) values[answerIdx];
        }
        return null;
    }

    public int size() { return size; }
    public int capacity() { return capacity; }
    public boolean isEmpty() { return size == 0; }

    public long getOldestTimestamp() {
        // -1 signals an empty timeline.
        return size > 0 ? timestamps[head] : -1;
    }

    public long getNewestTimestamp() {
        if (size == 0) return -1;
        int newestIdx = (head + size - 1) % capacity;
        return timestamps[newestIdx];
    }

    @Nullable
    public T getValueAtIndex(int logicalIndex) {
        if (logicalIndex < 0 || logicalIndex >= size) return null;
        int physicalIdx = (head + logicalIndex) % capacity;
        //noinspection unchecked
        return (T) values[physicalIdx];
    }

    public long getTimestampAtIndex(int logicalIndex) {
        if (logicalIndex < 0 || logicalIndex >= size) return -1;
        int physicalIdx = (head + logicalIndex) % capacity;
        return timestamps[physicalIdx];
    }

    public void clear() {
        // Only value slots are nulled so held objects can be collected; timestamps are left as
        // they are and ignored once size is zero.
        for (int i = 0; i < size; i++) {
            int idx = (head + i) % capacity;
            values[idx] = null;
        }
        size = 0;
        head = 0;
    }
}
