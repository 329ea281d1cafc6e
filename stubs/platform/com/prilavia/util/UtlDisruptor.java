// Stand-in for the host platform's UtlDisruptor: helpers over the LMAX disruptor.
package com.prilavia.util;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.BusySpinWaitStrategy;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.concurrent.ThreadFactory;

public final class UtlDisruptor {
    private UtlDisruptor() {
    }

    /**
     * A disruptor, not yet started, with {@code handler} as its single consumer (and as its
     * exception handler when it is one). The ring size is rounded up to a power of two.
     */
    @SuppressWarnings("unchecked")
    public static <T> Disruptor<T> createSingleConsumerDisruptor(EventFactory<T> factory, int ringSize, ThreadFactory threadFactory,
                                                                 ProducerType producerType, WaitStrategy waitStrategy, EventHandler<T> handler) {
        if (ringSize < 1)
            throw new IllegalArgumentException("ring size must be positive: " + ringSize);
        int size = ringSize == 1 ? 1 : Integer.highestOneBit(ringSize - 1) << 1;
        Disruptor<T> disruptor = new Disruptor<T>(factory, size, threadFactory, producerType, waitStrategy);
        disruptor.handleEventsWith(handler);
        if (handler instanceof ExceptionHandler)
            disruptor.handleExceptionsFor(handler).with((ExceptionHandler<? super T>) handler);
        return disruptor;
    }

    /**
     * The wait strategy named Blocking, Sleeping, Yielding or BusySpin (case-insensitive, with or
     * without "WaitStrategy"); Blocking when {@code name} is null. An unknown name throws
     * IllegalArgumentException when {@code strict}, else gives Blocking.
     */
    public static WaitStrategy getWaitStrategy(String name, boolean strict) {
        String n = name == null ? "blocking" : name.trim().toLowerCase().replace("waitstrategy", "");
        switch (n) {
            case "sleeping":
                return new SleepingWaitStrategy();
            case "yielding":
                return new YieldingWaitStrategy();
            case "busyspin":
                return new BusySpinWaitStrategy();
            case "blocking":
                return new BlockingWaitStrategy();
            default:
                if (strict)
                    throw new IllegalArgumentException("unknown wait strategy '" + name + "' (Blocking, Sleeping, Yielding or BusySpin)");
                return new BlockingWaitStrategy();
        }
    }
}
