/*
 * Adapts the session's JCSMP consumer to ISolMessageConsumer. The constructor obtains the consumer
 * with one best-effort listener serving both roles. Start and close pass through to the consumer.
 * A JCSMP error response becomes an ESolException carrying its subcode, and any other JCSMP
 * failure becomes an SmaException.
 */
package com.prilavia.solxf.impl.jcsmp;

import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaObject;
import com.prilavia.solxf.ESolException;
import com.prilavia.solxf.ISolMessageConsumer;
import com.prilavia.trace.Tracer;
import com.solacesystems.jcsmp.JCSMPErrorResponseException;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.XMLMessageConsumer;

/**
 * The session's JCSMP consumer. The listener gets the direct messages and, as the consumer's
 * reconnect handler, the session's reconnect events.
 */
final class SolJcsmpMessageConsumer extends SmaObject implements ISolMessageConsumer {

	private final XMLMessageConsumer _consumer;

	SolJcsmpMessageConsumer(JCSMPSession session, SolJcsmpBestEffortMessageListener listener) throws SmaException {
		super(null);
		try {
			// The consumer is obtained at construction, but direct messages are delivered only
			// after start().
			_consumer = session.getMessageConsumer(listener, listener);
		} catch (JCSMPErrorResponseException ex) {
			throw new ESolException(ex.getSubcodeEx(), ex.getMessage());
		} catch (JCSMPException e) {
			throw new SmaException(e);
		}
	}

	@Override
	public final void start() throws SmaException {
		if (tracer.debug) {
			tracer.log("[SolJcsmpMessageConsumer] Starting consumer", Tracer.Level.DEBUG);
		}
		try {
			_consumer.start();
		} catch (JCSMPErrorResponseException ex) {
			throw new ESolException(ex.getSubcodeEx(), ex.getMessage());
		} catch (JCSMPException e) {
			throw new SmaException(e);
		}
	}

	@Override
	public final void close() {
		if (tracer.debug) {
			tracer.log("[SolJcsmpMessageConsumer] Closing consumer", Tracer.Level.DEBUG);
		}
		_consumer.close();
	}
}
