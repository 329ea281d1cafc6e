// Stand-in for the host platform's UtlTime: the latency clock (microseconds since the epoch).
package com.prilavia.util;

import java.time.Instant;

public final class UtlTime {
    private UtlTime() {
    }

    public static long now() {
        Instant i = Instant.now();
        return i.getEpochSecond() * 1_000_000L + i.getNano() / 1000;
    }

    /** The stand-in has no native clock, so timestamps always come from {@link #now()}. */
    public static boolean isNativeTimeEnabled() {
        return false;
    }
}
