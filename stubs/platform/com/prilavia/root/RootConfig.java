// Stand-in for the host platform's RootConfig: per-package configuration, read from system properties.
package com.prilavia.root;

import com.prilavia.trace.Tracer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class RootConfig {
    private static final Map<String, ObjectConfig> CONFIGS = new ConcurrentHashMap<String, ObjectConfig>();

    /** One package's configuration (e.g. "nv.sma"), with the package's single shared tracer. */
    public static class ObjectConfig {
        private final String pkg;
        private Tracer tracer;

        private ObjectConfig(String pkg) {
            this.pkg = pkg;
        }

        /** The config's shared tracer; its level starts from system property {@code <pkg>.trace}, else INFO. */
        public static Tracer createTracer(ObjectConfig cfg) {
            synchronized (cfg) {
                if (cfg.tracer == null)
                    cfg.tracer = new Tracer(cfg.traceLevel());
                return cfg.tracer;
            }
        }

        private Tracer.Level traceLevel() {
            String name = System.getProperty(pkg + ".trace");
            if (name != null) {
                for (Tracer.Level l : Tracer.Level.values())
                    if (l.name().equalsIgnoreCase(name.trim()))
                        return l;
                System.err.println("Unknown trace level '" + name + "' for " + pkg + ", using INFO");
            }
            return Tracer.Level.INFO;
        }

        @Override
        public String toString() {
            return "ObjectConfig[" + pkg + "]";
        }
    }

    public static ObjectConfig getObjectConfig(String pkg) {
        return CONFIGS.computeIfAbsent(pkg, ObjectConfig::new);
    }

    /** Re-reads a package's settings: its tracer takes the level now configured. */
    public static void flushObjectConfig(String pkg) {
        ObjectConfig cfg = CONFIGS.get(pkg);
        if (cfg != null) {
            synchronized (cfg) {
                if (cfg.tracer != null)
                    cfg.tracer.setLevel(cfg.traceLevel());
            }
        }
    }
}
