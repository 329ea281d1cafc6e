// Stand-in for the host platform's UtlProps: typed reads of Properties.
package com.prilavia.util;

import java.util.Properties;

public final class UtlProps {
    private UtlProps() {
    }

    /** The value of exactly {@code key}, or null. */
    public static String getValue(Properties p, String key) {
        return p.getProperty(key);
    }

    public static String getValue(Properties p, String key, String dflt) {
        return p.getProperty(key, dflt);
    }

    /** "true" (any case) is true; unset gives {@code dflt}. */
    public static boolean getValue(Properties p, String key, boolean dflt) {
        String v = p.getProperty(key);
        return v == null ? dflt : Boolean.parseBoolean(v.trim());
    }
}
