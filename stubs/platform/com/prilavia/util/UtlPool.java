// Stand-in for the host platform's UtlPool: a pool of reusable items, made by a factory on a miss.
package com.prilavia.util;

public final class UtlPool<T> {
    public interface Factory<T> {
        T createItem(Object context);

        T[] createItemArray(int capacity);
    }

    /** An item that goes back to its pool itself: {@link #get} tells it the pool. */
    public interface Item<T> {
        void setPool(UtlPool<T> pool);
    }

    public static final class Params {
        private boolean threaded;

        public static Params create() {
            return new Params();
        }

        /** Items are taken and given back on different threads. */
        public Params setThreaded(boolean threaded) {
            this.threaded = threaded;
            return this;
        }
    }

    private final String kind;
    private final String name;
    private final Factory<T> factory;
    private final boolean threaded;
    private T[] free;
    private int count;
    private boolean closed;

    private UtlPool(String kind, String name, Factory<T> factory, Params params) {
        this.kind = kind;
        this.name = name;
        this.factory = factory;
        this.threaded = params.threaded;
        this.free = factory.createItemArray(16);
    }

    public static <T> UtlPool<T> create(String kind, String name, Factory<T> factory, Params params) {
        return new UtlPool<T>(kind, name, factory, params);
    }

    /** A free item, or a new one made from {@code context}. */
    @SuppressWarnings("unchecked")
    public T get(Object context) {
        T item;
        if (threaded) {
            synchronized (this) {
                item = take();
            }
        } else
            item = take();
        if (item == null)
            item = factory.createItem(context);
        if (item instanceof Item)
            ((Item<T>) item).setPool(this);
        return item;
    }

    /** Gives an item back; after {@link #close()} it is dropped. */
    public void put(T item) {
        if (threaded) {
            synchronized (this) {
                give(item);
            }
        } else
            give(item);
    }

    /** Drops the free items; idempotent. */
    public void close() {
        if (threaded) {
            synchronized (this) {
                drop();
            }
        } else
            drop();
    }

    private T take() {
        if (count == 0)
            return null;
        T item = free[--count];
        free[count] = null;
        return item;
    }

    private void give(T item) {
        if (closed)
            return;
        if (count == free.length) {
            T[] grown = factory.createItemArray(2 * count);
            System.arraycopy(free, 0, grown, 0, count);
            free = grown;
        }
        free[count++] = item;
    }

    private void drop() {
        closed = true;
        while (count > 0)
            free[--count] = null;
    }

    @Override
    public String toString() {
        return "UtlPool[" + kind + ":" + name + ", free=" + count + (closed ? ", closed" : "") + "]";
    }
}
