// Stand-in for the host platform's UtlUnit: durations as text ("1.5s", "250ms", "2h") and back.
package com.prilavia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

public final class UtlUnit {
    private static final String[] NAMES = {"d", "h", "m", "s", "ms", "us", "ns"};
    private static final long[] NANOS = {86_400_000_000_000L, 3_600_000_000_000L, 60_000_000_000L, 1_000_000_000L, 1_000_000L, 1_000L, 1L};

    private UtlUnit() {
    }

    /** In the largest unit the duration reaches, with up to 3 decimals, e.g. "1.5s". */
    public static String formatDuration(long amount, TimeUnit unit) {
        long ns = unit.toNanos(amount);
        if (ns == 0)
            return "0" + NAMES[NAMES.length - 1 - unit.ordinal()]; // TimeUnit runs NANOSECONDS..DAYS
        int i = 0;
        while (i < NANOS.length - 1 && Math.abs(ns) < NANOS[i])
            i++;
        return BigDecimal.valueOf(ns).divide(BigDecimal.valueOf(NANOS[i]), 3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + NAMES[i];
    }

    /**
     * Parses a number with an optional unit (d, h, m, s, ms, us, ns); a bare number is in
     * {@code defaultUnit}. The result is in {@code resultUnit}.
     */
    public static double parseDuration(String text, TimeUnit defaultUnit, TimeUnit resultUnit) {
        String t = text.trim().toLowerCase();
        int end = t.length();
        while (end > 0 && Character.isLetter(t.charAt(end - 1)))
            end--;
        String suffix = t.substring(end);
        double unitNanos = suffix.isEmpty() ? defaultUnit.toNanos(1) : -1;
        for (int i = 0; i < NAMES.length && unitNanos < 0; i++)
            if (NAMES[i].equals(suffix))
                unitNanos = NANOS[i];
        if (unitNanos < 0)
            throw new IllegalArgumentException("unknown duration unit in '" + text + "'");
        return Double.parseDouble(t.substring(0, end).trim()) * unitNanos / resultUnit.toNanos(1);
    }
}
