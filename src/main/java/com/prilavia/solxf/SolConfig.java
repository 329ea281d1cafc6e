package com.prilavia.solxf;

import com.prilavia.root.RootConfig;

/**
 * Base class to access sol-package properties set in sol.properties
 */
public abstract class SolConfig extends RootConfig {

    /**
     * The name of the sol package
     */
    public final static String PACKAGE_NAME = "nv.sol";

    /**
     * Retrieves the sol Package Configuration
     *
     * @return The configuration.
     */
    static public ObjectConfig getConfig() {
        // Keyed by PACKAGE_NAME, the same key flushConfig uses.
        return getObjectConfig(PACKAGE_NAME);
    }

    /**
     * Flushes the sol configuration
     */
    static public void flushConfig() {
        flushObjectConfig(PACKAGE_NAME);
    }
}
