package com.jalvibex.library.shared.types.collections;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.LockSupport;

/**
 * A <b>bounded</b> multi-producer / single-consumer (MPSC) queue built on an
 * {@link AtomicReferenceArray} ring buffer.
 *
 * <p>Fixed power-of-two capacity and a single consumer thread. Producers coordinate through one
 * {@link AtomicLong} claim counter; the consumer advances a volatile index.
 *
 * <p><b>Backpressure (offer-and-fail).</b> {@link #offer(Object)} returns {@code false} when the
 * queue is full.
 *
 * <p>{@link #take()} parks the consumer thread until a producer unparks it or it is interrupted.
 *
 * @param <E> the element type
 */
public final class MpscArrayQueue<E> {

  /** Callback used by {@link #clear(DrainConsumer)} for each removed element. */
  public interface DrainConsumer<E> {
    void accept(@NonNull E element);
  }

  /** Ring storage; its length is a power of two. */
  private final AtomicReferenceArray buffer;

  /** {@code capacity - 1}; valid because the capacity is a power of two. */
  private final int mask;

  // Monotonic producer sequence, claimed by producers via CAS.
  private final AtomicLong producerIndex = new AtomicLong(0L);

  // Monotonic consumer sequence, advanced only by the single consumer.
  private volatile long consumerIndex;

  // Thread currently blocked in take(), unparked by producers.
  private volatile Thread waiter;

  /**
   * @param requestedCapacity the maximum number of elements; must be {@code > 0} and the effective
   *     capacity is its round-up to the next power of two (e.g. 1 -> 1, 3 -> 4, 8 -> 8)
   */
  public MpscArrayQueue(int requestedCapacity) {
    if (requestedCapacity <= 0) {
      throw new IllegalArgumentException("Capacity must be > 0");
    }

    int effectiveCapacity = roundUpToPowerOfTwo(requestedCapacity);
    buffer = new AtomicReferenceArray<>(effectiveCapacity);
    mask = effectiveCapacity - 1;
  }

  /** Rounds {@code v} up to the next power of two; {@code v <= 1} -> 1. */
  private static int roundUpToPowerOfTwo(int v) {
    if (v <= 1) {
      return 1;
    }

    // The next power of two above 1 << 30 does not fit in an int.
    if (v > (1 << 30)) {
      throw new IllegalArgumentException(
          "Capacity exceeds maximum (" + (1 << 30) + ")");
    }

    // Subtracting 1 keeps exact powers: 8 -> highestOneBit(7) = 4 -> 8; 5 -> highestOneBit(4) = 4
    // -> 8.
    return Integer.highestOneBit(v - 1) << 1;
  }

  /**
   * Claims a slot and stores {@code e}.
   *
   * @return {@code true} on success; {@code false} only when the ring is full (bounded)
   */
  public boolean offer(@NonNull E e) {
    final AtomicLong pIndex = producerIndex;
    final int localMask = mask;
    final int capacity = localMask + 1;

    while (true) {
      long pi = pIndex.get();

      // pi - consumerIndex counts slots claimed but not yet consumed; both values are reread on
      // every retry.
      if (pi - consumerIndex >= capacity) {
        return false; // full
      }

      // Only one producer wins sequence pi; the others loop and retry with a fresh index.
      if (pIndex.compareAndSet(pi, pi + 1)) {
        // We own slot pi; publish the item.
        buffer.set((int) (pi & localMask), e);

        // Wake the blocked taker (if any).
        Thread w = waiter;

        // take() publishes waiter before polling, so a producer that stores after that poll sees
        // the waiter and unparks it.
        if (w != null) {
          LockSupport.unpark(w);
        }

        return true;
      }
    }
  }

  /**
   * Dequeues the next element without blocking.
   *
   * @return the element, or {@code null} if the queue is empty
   */
  @Nullable
  public E poll() {
    // Only the single consumer thread may call poll, take or clear, because consumerIndex is
    // written without a CAS.
    long ci = consumerIndex;
    int idx = (int) (ci & mask);
    E e = (E) buffer.get(idx);

    if (e == null) {
      return null; // empty (or a producer has claimed but not yet published this slot)
    }

    // The slot is cleared before consumerIndex advances; otherwise a producer could refill the
    // slot and then have its element overwritten with null.
    buffer.set(idx, null);

    consumerIndex = ci + 1;
    return e;
  }

  /**
   * Dequeues the next element, parking the consumer thread until one is available.
   *
   * @throws InterruptedException if the thread is interrupted while waiting
   */
  public @NonNull E take() throws InterruptedException {
    waiter = Thread.currentThread();
    try {
      do {
        E e = poll();
        if (e != null) {
          return e;
        }
        // A permit left by an earlier unpark makes park return at once; spurious returns are
        // handled by polling again.
        LockSupport.park(this);
      } while (!Thread.interrupted());
      throw new InterruptedException();
    } finally {
      // Cleared so that producers stop unparking this thread.
      waiter = null;
    }
  }

  /**
   * Removes all currently visible elements, visiting each one if a consumer is given.
   *
   * @return the number of removed elements
   */
  public int clear(@Nullable DrainConsumer<E> drainConsumer) {
    int removed = 0;
    E e;
    // Stops at the first claimed but unpublished slot; elements behind it stay queued.
    while ((e = poll()) != null) {
      if (drainConsumer != null) {
        drainConsumer.accept(e);
      }
      removed++;
    }
    return removed;
  }

  /** Approximate number of elements, clamped to {@code [0, capacity]}. */
  public int size() {
    long gap = 0L;
    gap = producerIndex.get() - consumerIndex;
    // The two indices are read separately, so the consumer may move past the read producer index;
    // clamping keeps the result within [0, capacity].
    gap = Math.max(0, Math.min(gap, mask + 1));
    return (int) gap;
  }

  /** Emptiness check via the two counters; may be stale by the time it returns. */
  public boolean isEmpty() {
    // Claimed but unpublished slots count as non-empty, so this can return false while poll()
    // returns null.
    return producerIndex.get() == consumerIndex;
  }

  /** Fixed ring capacity (a power of two, = {@code mask + 1}). */
  public int capacity() {
    return mask + 1;
  }
}
