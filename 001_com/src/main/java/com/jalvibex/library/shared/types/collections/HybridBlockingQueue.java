package com.jalvibex.library.shared.types.collections;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A FIFO blocking queue that stores elements in a fixed ring buffer of {@link #arrayCapacity}
 * slots. Once the ring is full, additional elements are stored in an ordered linked overflow
 * chain, so {@link #offer} never blocks and never drops.
 *
 * The ring holds the <em>oldest</em> entries. The overflow chain holds newer entries in order and
 * is only consumed after every ring element has been drained; while the chain is non-empty new
 * elements keep going to the chain.
 *
 * That invariant makes {@link #poll()} a simple "array first, then oldest overflow node"
 * operation. {@link #take()} blocks until there is at least one element, then dequeues the same
 * way under the take lock.
 *
 * @param <E> element type
 */
public final class HybridBlockingQueue<E> {

    /** Consumes one element during {@link #clear(DrainConsumer)}. */
    public interface DrainConsumer<E> {
        void accept(@NonNull E element);
    }

    /** Ordered overflow node. */
    private static final class Node {
        Object item;
        Node next;

        Node(Object item) {
            this.item = item;
        }
    }

    private final ReentrantLock putLock = new ReentrantLock();
    private final ReentrantLock takeLock = new ReentrantLock();
    private final Condition notEmpty = takeLock.newCondition();

    private final Object[] items;
    private final int capacity;
    private int takeIndex;
    private int putIndex;
    /**
     * Total across ring and chain. It is atomic because producers and takers update it under
     * different locks.
     */
    private final AtomicInteger count = new AtomicInteger(0);
    private final AtomicInteger arrayCount = new AtomicInteger(0);    // elements currently in the array
    private final AtomicInteger overflowCount = new AtomicInteger(0); // elements currently in the chain

    // Overflow chain with a dummy head node. The head is advanced under takeLock,
    // the tail under putLock; clear() holds both.
    private Node head;
    /**
     * Only advanced under putLock; head only under takeLock.
     */
    private Node tail;

    /**
     * Creates a queue with a ring buffer holding {@code arrayCapacity} elements and an
     * unbounded overflow beyond that point.
     * @param arrayCapacity number of elements the ring holds before overflowing
     */
    public HybridBlockingQueue(int arrayCapacity) {
        if (arrayCapacity <= 0) {
            throw new IllegalArgumentException("Array capacity must be > 0");
        }

        this.capacity = arrayCapacity;
        this.items = new Object[arrayCapacity];
        // Dummy node: the oldest overflow element is always head.next, and the chain is empty when
        // head == tail.
        head = tail = new Node(null);
    }

    /** Dequeues the next element. Caller must hold {@link #takeLock}, and the queue must be non-empty. */
    @SuppressWarnings("unchecked")
    private E dequeue() {
        // offer writes to the ring only while the chain is empty, so every ring element is older
        // than every chain element.
        if (arrayCount.get() > 0) {
            // Array elements are always strictly oldest, so they go out first.
            Object element = items[takeIndex];
            // Clearing the slot lets the dequeued element be collected.
            items[takeIndex] = null;
            takeIndex = nextIndex(takeIndex);
            arrayCount.decrementAndGet();
            return (E) element;
        }

        // Array is empty → serve the oldest overflow node.
        Node h = head;
        Node first = h.next;
        @SuppressWarnings("unchecked")
        E element = (E) first.item;
        // The served node becomes the new dummy head; clearing its item releases the element.
        first.item = null;
        head = first;

        overflowCount.decrementAndGet();
        return element;
    }

    /** Signals a waiting taker; takes {@link #takeLock} to do so. */
    private void signalNotEmpty() {
        // Condition.signal requires holding the condition's lock, so takeLock must be acquired
        // here.
        takeLock.lock();

        try {
            notEmpty.signal();
        } finally {
            takeLock.unlock();
        }
    }

    /** Acquires both locks (put first, then take). */
    private void fullyLock() {
        // Always put then take; any other path that holds both locks must use the same order, or
        // it can deadlock with clear().
        putLock.lock();
        takeLock.lock();
    }

    /** Releases both locks in the reverse acquisition order. */
    private void fullyUnlock() {
        takeLock.unlock();
        putLock.unlock();
    }

    /** Returns the ring index following {@code index}, wrapping at the fixed {@link #arrayCapacity}. */
    private int nextIndex(int index) {
        int next = index + 1;
        // With capacity 4, the indices run 0, 1, 2, 3, 0.
        return next == capacity ? 0 : next;
    }

    /**
     * Inserts {@code element}, never blocking and never dropping. Appends to the ring while it
     * still has room and no entry is queued in the overflow (preserving FIFO); otherwise appends
     * to the ordered overflow chain.
     * @param element element to enqueue
     * @return always {@code true}
     */
    public boolean offer(@NonNull E element) {
        boolean signal = false;

        putLock.lock();

        try {
            // Once an element enters the chain, later ones follow it there until takers empty the
            // chain, even if the ring has room again.
            if (overflowCount.get() == 0 && arrayCount.get() < capacity) {
                // Array has room and no overflow pending → append preserves FIFO.
                items[putIndex] = element;
                putIndex = nextIndex(putIndex);
                arrayCount.incrementAndGet();
            } else {
                // Array full or overflow non-empty → append to the tail to keep FIFO.
                Node node = new Node(element);
                tail.next = node;
                tail = node;
                overflowCount.incrementAndGet();
            }

            // getAndIncrement returns the old value, so only the empty-to-one transition wakes a
            // taker; takers pass the wake-up on themselves.
            signal = count.getAndIncrement() == 0;
        } finally {
            putLock.unlock();
        }

        // Signalled after releasing putLock, so producers are not held up while this thread waits
        // for takeLock.
        if (signal) {
            signalNotEmpty();
        }

        return true;
    }

    /** Blocks until an element is available, then returns it. */
    @NonNull
    public E take() throws InterruptedException {
        // An interrupt while waiting for the lock throws InterruptedException.
        takeLock.lockInterruptibly();

        try {
            // Loop rather than if: await can return spuriously, or another taker may have taken
            // the element first.
            while (count.get() == 0) {
                notEmpty.await();
            }

            // count.get() > 0 guarantees at least one element (array or overflow).
            E element = dequeue();
            // The old value > 1 means at least one element remains, so another waiting taker is
            // woken.
            if (count.getAndDecrement() > 1) {
                notEmpty.signal();
            }

            return element;
        } finally {
            takeLock.unlock();
        }
    }

    /** Returns the next element without blocking, or {@code null} if the queue is empty. */
    @Nullable
    public E poll() {
        // Lock-free fast path; rechecked under the lock because another taker may have emptied the
        // queue in between.
        if (count.get() == 0) {
            return null;
        }

        takeLock.lock();

        try {
            if (count.get() == 0) {
                return null;
            }

            E element = dequeue();
            if (count.getAndDecrement() > 1) {
                // An element remains → wake another waiting taker.
                notEmpty.signal();
            }

            return element;
        } finally {
            takeLock.unlock();
        }
    }

    /**
     * Removes all entries atomically. Optionally visits each element, oldest first, before
     * releasing it.
     * @return number of removed entries
     */
    public int clear(@Nullable DrainConsumer<E> consumer) {
        fullyLock();

        try {
            int removed = 0;
            // Both locks are held, so no offer or take can change the ring while it is drained.
            int arrayEntries = arrayCount.get();

            // Array slots are oldest-first → drain starting at takeIndex.
            for (int i = 0; i < arrayEntries; i++) {
                Object element = items[takeIndex];
                items[takeIndex] = null;
                takeIndex = nextIndex(takeIndex);

                @SuppressWarnings("unchecked")
                E item = (E) element;

                if (consumer != null) {
                    // The consumer runs with both locks held, so every producer and taker blocks
                    // until it returns.
                    consumer.accept(item);
                }

                removed++;
            }
            // After draining, takeIndex has caught up with putIndex, so the indices need no reset.
            arrayCount.set(0);

            // Overflow nodes are already ordered.
            Node p = head.next;

            while (p != null) {
                @SuppressWarnings("unchecked")
                E item = (E) p.item;

                if (consumer != null) {
                    consumer.accept(item);
                }

                Node next = p.next;
                // Unlinking each node releases both the element and the chain behind it.
                p.item = null;
                p.next = null;
                p = next;
                removed++;
            }

            head = tail = new Node(null); // empty the overflow chain
            overflowCount.set(0);

            // Reset last, after both structures are empty, while both locks are still held.
            count.set(0);

            return removed;
        } finally {
            fullyUnlock();
        }
    }

    /** Current number of elements; a snapshot that may be stale by the time it is read. */
    public int size() {
        return count.get();
    }

    public boolean isEmpty() {
        return count.get() == 0;
    }

    /** Fixed ring-buffer capacity. */
    public int arrayCapacity() {
        return capacity;
    }

    /** Current number of overflow entries. */
    public int overflowSize() {
        return overflowCount.get();
    }
}
