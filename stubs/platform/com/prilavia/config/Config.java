// Stand-in for the host platform's Config: global settings, read from system properties on each call.
package com.prilavia.config;

public final class Config {
    private Config() {
    }

    /** The integer value of system property {@code key}, or {@code dflt} when unset or not a number. */
    public static int getValue(String key, int dflt) {
        String v = System.getProperty(key);
        try {
            return v == null ? dflt : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static boolean getValue(String key, boolean dflt) {
        String v = System.getProperty(key);
        return v == null ? dflt : Boolean.parseBoolean(v.trim());
    }

    /** {@code nv.conservememory}: free per-message buffers after use. */
    public static boolean conserveMemory() {
        return getValue("nv.conservememory", false);
    }

    /** {@code nv.optimizeforlatency}. */
    public static boolean optimizeForLatency() {
        return getValue("nv.optimizeforlatency", false);
    }
}
