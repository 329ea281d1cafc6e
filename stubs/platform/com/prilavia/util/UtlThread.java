// Stand-in for the host platform's UtlThread. Java cannot pin threads to CPUs, so the stand-in keeps
// a registry of the affinity mask each thread asked for.
package com.prilavia.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UtlThread {
    private static final Map<Thread, Long> AFFINITY = new ConcurrentHashMap<Thread, Long>();

    private UtlThread() {
    }

    /** Records the current thread's CPU mask; 0 means not pinned. */
    public static void setCPUAffinityMask(long mask) {
        if (mask == 0)
            AFFINITY.remove(Thread.currentThread());
        else
            AFFINITY.put(Thread.currentThread(), mask);
    }

    /** System property {@code nv.defaultcpuaffinitymask}, else "0" (not pinned). */
    public static String getDefaultCPUAffinityMask() {
        return System.getProperty("nv.defaultcpuaffinitymask", "0");
    }

    /** A decimal or 0x-prefixed hex mask; null or blank is 0. */
    public static long parseAffinityMask(String mask) {
        if (mask == null || mask.trim().isEmpty())
            return 0L;
        String m = mask.trim();
        return m.startsWith("0x") || m.startsWith("0X") ? Long.parseUnsignedLong(m.substring(2), 16) : Long.parseLong(m);
    }

    /** Forgets the thread; idempotent. */
    public static void deregister(Thread t) {
        if (t != null)
            AFFINITY.remove(t);
    }
}
