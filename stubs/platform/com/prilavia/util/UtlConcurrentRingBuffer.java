// Stand-in for the host platform's UtlConcurrentRingBuffer: a preallocated single-producer,
// single-consumer ring; slots are sequence numbers, published and consumed in order.
package com.prilavia.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

public final class UtlConcurrentRingBuffer<T> {
    public interface ItemFactory<T> {
        T createItem();

        T[] createItemArray(int size);
    }

    private final T[] items;
    private final int mask;
    private final AtomicLong published = new AtomicLong();
    private final AtomicLong consumed = new AtomicLong();
    private long claimed;

    private UtlConcurrentRingBuffer(int capacity, ItemFactory<T> factory) {
        int size = Integer.highestOneBit(Math.max(1, capacity - 1)) << 1;
        items = factory.createItemArray(size);
        for (int i = 0; i < size; i++)
            items[i] = factory.createItem();
        mask = size - 1;
    }

    /** A ring of {@code capacity} items (rounded up to a power of two), made by {@code factory}. */
    public static <T> UtlConcurrentRingBuffer<T> create(int capacity, ItemFactory<T> factory) {
        return new UtlConcurrentRingBuffer<T>(capacity, factory);
    }

    /** Claims the next slot for the writer, waiting while the ring is full. */
    public long nextWrite() {
        long slot = claimed;
        while (slot - consumed.get() > mask)
            LockSupport.parkNanos(1000L);
        claimed = slot + 1;
        return slot;
    }

    /** The item in {@code slot}; null for a negative slot. */
    public T get(long slot) {
        return slot < 0 ? null : items[(int) (slot & mask)];
    }

    /** Publishes a claimed slot to the reader. */
    public void write(long slot) {
        published.set(slot + 1);
    }

    /** The oldest published slot, without consuming it; negative when none. */
    public long nextRead() {
        long slot = consumed.get();
        return slot < published.get() ? slot : -1L;
    }

    /** Consumes the oldest slot, freeing it for the writer. */
    public void read(long slot) {
        if (slot != consumed.get())
            throw new IllegalStateException("ring slot " + slot + " is not the oldest (" + consumed.get() + ")");
        consumed.set(slot + 1);
    }
}
