package com.jalvibex.library.adapters.internal;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * Ring buffer of startup events. Each event is stored as a
 * (timestamp, eventTypeId, siteId, threadId) tuple in parallel arrays.
 *
 * <p>The siteId is stored by reference. Timestamps are stored as {@code long} nanoseconds.
 *
 * <p>The buffer starts at {@link #INITIAL_CAPACITY} slots and doubles in place once it is
 * 75% full, up to a hard cap of {@link #MAX_CAPACITY}. At the cap the oldest entry is
 * overwritten and the drop is counted in {@link #getDroppedCount()}.
 */
public final class StartupEventBuffer {

    /**
     * All three capacities are powers of two, so indexMask (capacity - 1) can stand in for a
     * modulo when mapping writeCount to a slot.
     */
    public static final int INITIAL_CAPACITY = 2048;
    public static final int MAX_CAPACITY = 8192;
    /** High-water mark: 75% of MAX_CAPACITY. */
    public static final int MAX_HIGH_WATER_MARK = MAX_CAPACITY * 3 / 4;

    private int capacity;
    private int indexMask;

    /**
     * Total writes since the last drain or reset, not slots in use. It keeps growing past
     * capacity, and the held count is min(writeCount, capacity).
     */
    private long writeCount;
    /**
     * Only reset() clears this. drainInto() leaves it unchanged.
     */
    private long droppedCount;

    private long[] timestamps;
    private int[] eventTypeIds;
    private String[] siteIds;
    private long[] threadIds;

    /**
     * Sink for {@link #drainInto(EventSink)}.
     */
    public interface EventSink {
        void onEvent(long timestampNs, int eventTypeId, @NonNull String siteId, long threadId);
    }

    public StartupEventBuffer() {
        capacity = INITIAL_CAPACITY;
        indexMask = INITIAL_CAPACITY - 1;
        timestamps = new long[INITIAL_CAPACITY];
        eventTypeIds = new int[INITIAL_CAPACITY];
        siteIds = new String[INITIAL_CAPACITY];
        threadIds = new long[INITIAL_CAPACITY];
    }

    /**
     * True when the next write should trigger a doubling: the buffer is below the hard cap
     * and at least 75% of its current capacity is in use.
     */
    private boolean shouldGrow() {
        if (capacity >= MAX_CAPACITY) {
            return false;
        }
        // Long arithmetic. At 2048 slots this is true once 1536 events are held (1536 * 4 = 6144 =
        // 2048 * 3).
        return Math.min(writeCount, capacity) * 4L >= capacity * 3L;
    }

    /** Double capacity in place. Caller has already determined growth is warranted; no-op if at hard cap. */
    private void grow() {
        // Doubling from 2048 gives 4096, then 8192. The cap keeps every capacity a power of two.
        int newCapacity = Math.min(capacity * 2, MAX_CAPACITY);
        if (newCapacity == capacity) return;

        long[] newTs = new long[newCapacity];
        int[] newEt = new int[newCapacity];
        String[] newSi = new String[newCapacity];
        long[] newTt = new long[newCapacity];

        long oldWriteCount = writeCount;
        int oldCapacity = capacity;
        int oldMask = oldCapacity - 1;
        // Copies oldest first into slot 0 of the new arrays. With 2500 writes in 2048 slots, start
        // is 452 and all 2048 held events are copied.
        long start = oldWriteCount > oldCapacity ? oldWriteCount - oldCapacity : 0;
        int copyCount = (int) Math.min(oldWriteCount, oldCapacity);
        int srcIdx = (int) (start & oldMask);
        // In that example the copy starts at slot 452. The first chunk is 1596 slots up to the end
        // of the array, and the second chunk is the 452 slots from index 0.
        int firstChunk = Math.min(copyCount, oldCapacity - srcIdx);
        System.arraycopy(timestamps, srcIdx, newTs, 0, firstChunk);
        System.arraycopy(eventTypeIds, srcIdx, newEt, 0, firstChunk);
        System.arraycopy(siteIds, srcIdx, newSi, 0, firstChunk);
        System.arraycopy(threadIds, srcIdx, newTt, 0, firstChunk);
        int secondChunk = copyCount - firstChunk;
        if (secondChunk > 0) {
            System.arraycopy(timestamps, 0, newTs, firstChunk, secondChunk);
            System.arraycopy(eventTypeIds, 0, newEt, firstChunk, secondChunk);
            System.arraycopy(siteIds, 0, newSi, firstChunk, secondChunk);
            System.arraycopy(threadIds, 0, newTt, firstChunk, secondChunk);
        }

        timestamps = newTs;
        eventTypeIds = newEt;
        siteIds = newSi;
        threadIds = newTt;
        capacity = newCapacity;
        indexMask = newCapacity - 1;
        // The copied events now sit at indexes 0..copyCount-1, so writeCount restarts at copyCount
        // to make the next write land right after them.
        writeCount = copyCount;
    }

    /**
     * Drops the String references so drained site ids are not kept alive. The other arrays keep
     * stale values, but writeCount limits every read.
     */
    private void clearSiteIds() {
        // No-op if nothing was ever written.
        if (writeCount == 0) return;
        Arrays.fill(siteIds, null);
    }

    /**
     * Append one event. Grows in place once the buffer is 75% full (doubling, up to
     * {@link #MAX_CAPACITY}). At the hard cap, OVERWRITES the oldest entry and counts the drop.
     *
     * @return {@code true} when the buffer is at {@link #MAX_CAPACITY} and holds at least
     *         {@link #MAX_HIGH_WATER_MARK} events.
     */
    public synchronized boolean write(long timestampNs, int eventTypeId,
                                      @NonNull String siteId, long threadId) {
        // Growth is checked before the write, so the slot index below uses the new mask.
        if (shouldGrow()) {
            grow();
        }
        long idx = writeCount & indexMask;
        // Only at the hard cap does a full buffer overwrite. Below the cap, shouldGrow() has
        // already doubled it before it could fill.
        boolean wrapping = capacity == MAX_CAPACITY && writeCount >= capacity;
        if (wrapping) droppedCount++;
        timestamps[(int) idx] = timestampNs;
        eventTypeIds[(int) idx] = eventTypeId;
        siteIds[(int) idx] = siteId;
        threadIds[(int) idx] = threadId;
        writeCount++;

        // Only at the hard cap: signal once the held count reaches the high-water mark.
        if (capacity == MAX_CAPACITY) {
            long effective = Math.min(writeCount, capacity);
            // With 8192 slots this turns true at 6144 held events and stays true until a drain or
            // reset.
            return effective >= MAX_HIGH_WATER_MARK;
        }
        return false;
    }

    /**
     * Drain every stored event in chronological order through {@code sink} and reset
     * the buffer. Returns the number of events drained. Skips slots where siteId is
     * {@code null}.
     */
    public synchronized int drainInto(@NonNull EventSink sink) {
        long count = writeCount;
        if (count == 0) return 0;

        // Once writes pass capacity, the oldest writeCount - capacity events have been
        // overwritten. The loop starts after them.
        long start = count > capacity ? count - capacity : 0;
        int emitted = 0;
        for (long i = start; i < count; i++) {
            int slot = (int) (i & indexMask);
            String siteId = siteIds[slot];
            // Slots with a null siteId are skipped and not counted in the returned number.
            if (siteId == null) continue;
            sink.onEvent(timestamps[slot], eventTypeIds[slot], siteId, threadIds[slot]);
            emitted++;
        }
        clearSiteIds();
        // Capacity and droppedCount are kept. Only reset() shrinks the arrays and clears the drop
        // count.
        writeCount = 0;
        return emitted;
    }

    public synchronized long getDroppedCount() {
        return droppedCount;
    }

    /** Number of events currently held in the buffer (capped at {@link #getCapacity()}). */
    public synchronized int getSize() {
        return (int) Math.min(writeCount, capacity);
    }

    /** Current capacity (doubles up to {@link #MAX_CAPACITY}). */
    public synchronized int getCapacity() {
        return capacity;
    }

    /** Reset the buffer to its pre-write state. */
    public synchronized void reset() {
        // Shrink back to INITIAL_CAPACITY if the buffer has grown.
        writeCount = 0;
        droppedCount = 0;
        if (capacity != INITIAL_CAPACITY) {
            capacity = INITIAL_CAPACITY;
            indexMask = INITIAL_CAPACITY - 1;
            timestamps = new long[INITIAL_CAPACITY];
            eventTypeIds = new int[INITIAL_CAPACITY];
            siteIds = new String[INITIAL_CAPACITY];
            threadIds = new long[INITIAL_CAPACITY];
        } else {
            // Same capacity, so the arrays are reused. Only the references are cleared, because
            // writeCount already hides the old values.
            Arrays.fill(siteIds, null);
        }
    }
}
