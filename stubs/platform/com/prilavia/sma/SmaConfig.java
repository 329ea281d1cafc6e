// Stand-in for the host platform's SmaConfig: the messaging layer's package configuration ("nv.sma").
package com.prilavia.sma;

import com.prilavia.root.RootConfig;

public abstract class SmaConfig extends RootConfig {
    public final static String PACKAGE_NAME = "nv.sma";

    public static ObjectConfig getConfig() {
        return getObjectConfig(PACKAGE_NAME);
    }
}
