package com.prilavia.solxf.impl.jni;

import com.prilavia.sma.SmaObject;
import com.prilavia.solxf.ISolMessageConsumer;
import com.prilavia.solxf.ISolMessageListener;
import com.prilavia.trace.Tracer;

/**
 * Consumer for a native session. The native session delivers its direct messages and session
 * events through SolJniListener, which hands them to the listener registered here once started.
 */
final class SolJniMessageConsumer extends SmaObject implements ISolMessageConsumer {

	private final long _nsession;
	private final ISolMessageListener _listener;

	/** Create a consumer for the given native session */
	SolJniMessageConsumer(long nsession, ISolMessageListener listener) {
		super(null);
		_nsession = nsession;
		_listener = listener;
	}

	/** Start the consumer: until now the session's messages are dropped */
	@Override
	public final void start() {
		if (tracer.debug) {
			tracer.log("[SolJniMessageConsumer] Starting consumer on session " + _nsession, Tracer.Level.DEBUG);
		}
		SolJniListener.registerSessionListener(_nsession, _listener);
	}

	/** Close the consumer */
	@Override
	public final void close() {
		if (tracer.debug) {
			tracer.log("[SolJniMessageConsumer] Closing consumer on session " + _nsession, Tracer.Level.DEBUG);
		}
		SolJniListener.deregisterSessionListener(_nsession);
	}
}
