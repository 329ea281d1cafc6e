package com.prilavia.solxf.impl.jni;

import com.prilavia.sma.SmaObject;
import com.prilavia.solxf.ISolMessageConsumer;
import com.prilavia.solxf.ISolMessageListener;
import com.prilavia.trace.Tracer;

/**
 * Consumer for a native session. The native session delivers its direct messages and session
 * events through SolJniListener, which hands them to the listener registered here.
 */
final class SolJniMessageConsumer extends SmaObject implements ISolMessageConsumer {

	private final long _nsession;

	/** Create a consumer for the given native session */
	SolJniMessageConsumer(long nsession, ISolMessageListener listener) {
		super(null);
		_nsession = nsession;
		// Registered at once: the native session delivers as soon as it is subscribed, and the
		// listener itself decides what to do with messages that come before start.
		SolJniListener.registerSessionListener(nsession, listener);
	}

	/** The native session needs no start of its own */
	@Override
	public final void start() {
		if (tracer.debug) {
			tracer.log("[SolJniMessageConsumer] Starting consumer on session " + _nsession, Tracer.Level.DEBUG);
		}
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
