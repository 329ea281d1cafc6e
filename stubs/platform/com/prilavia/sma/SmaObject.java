// Stand-in for the host platform's SmaObject: base of messaging objects, giving them a tracer.
package com.prilavia.sma;

import com.prilavia.root.RootConfig;
import com.prilavia.trace.Tracer;

public abstract class SmaObject {
    protected final Tracer tracer;

    /** @param config the package whose tracer to use; null for the messaging layer's ("nv.sma") */
    protected SmaObject(RootConfig.ObjectConfig config) {
        tracer = RootConfig.ObjectConfig.createTracer(config != null ? config : SmaConfig.getConfig());
    }
}
