/*
 * Adapts a JCSMP flow on one queue to ISolFlowReceiver. The constructor creates the flow stopped
 * and in client ack mode, with the guaranteed listener as its receiver. Start, stop and close pass
 * straight through to the flow. Ack is passed to the listener by message id, because the listener
 * holds the received messages. A JCSMP error response becomes an ESolException carrying its
 * subcode, and any other JCSMP failure becomes an SmaException.
 */
package com.prilavia.solxf.impl.jcsmp;

import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaObject;
import com.prilavia.solxf.ESolException;
import com.prilavia.solxf.ISolFlowReceiver;
import com.prilavia.solxf.ISolQueue;
import com.prilavia.trace.Tracer;
import com.solacesystems.jcsmp.ConsumerFlowProperties;
import com.solacesystems.jcsmp.FlowReceiver;
import com.solacesystems.jcsmp.JCSMPErrorResponseException;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.JCSMPSession;

import java.util.Properties;

/**
 * A JCSMP flow bound to a queue, created stopped and in client ack mode. Messages are acked
 * through the listener, which keeps them until then.
 */
final class SolJcsmpFlowReceiver extends SmaObject implements ISolFlowReceiver {

	private final FlowReceiver _flow;
	private final SolJcsmpGuaranteedMessageListener _listener;
	private final String _queueName;

	/**
	 * The flow properties are those of the JNI binding and are not used here.
	 */
	SolJcsmpFlowReceiver(JCSMPSession session, ISolQueue queue, SolJcsmpGuaranteedMessageListener listener, Properties props) throws SmaException {
		super(null);
		_listener = listener;
		_queueName = queue.getName();
		// The cast requires a SolJcsmpQueue; any other ISolQueue throws ClassCastException. Client
		// ack leaves each message on the queue until it is acked. A stopped start state means
		// nothing reaches the listener before start().
		final ConsumerFlowProperties flowProps = new ConsumerFlowProperties()
				.setEndpoint(((SolJcsmpQueue)queue).getQueue())
				.setAckMode(JCSMPProperties.SUPPORTED_MESSAGE_ACK_CLIENT)
				.setStartState(false);
		try {
			_flow = session.createFlow(listener, flowProps);
		} catch (JCSMPErrorResponseException ex) {
			throw new ESolException(ex.getSubcodeEx(), ex.getMessage());
		} catch (JCSMPException e) {
			throw new SmaException(e);
		}
		if (tracer.debug) {
			tracer.log("[SolJcsmpFlowReceiver] Created flow on queue '" + _queueName + "'", Tracer.Level.DEBUG);
		}
	}

	@Override
	public final void start() throws SmaException {
		if (tracer.debug) {
			tracer.log("[SolJcsmpFlowReceiver] Starting flow on queue '" + _queueName + "'", Tracer.Level.DEBUG);
		}
		try {
			_flow.start();
		} catch (JCSMPErrorResponseException ex) {
			throw new ESolException(ex.getSubcodeEx(), ex.getMessage());
		} catch (JCSMPException e) {
			throw new SmaException(e);
		}
	}

	@Override
	public final void stop() {
		_flow.stop();
	}

	@Override
	public final void ack(long messageId) {
		// The id must be one the listener received on this flow.
		_listener.ackMessage(messageId);
	}

	@Override
	public final void close() {
		if (tracer.debug) {
			tracer.log("[SolJcsmpFlowReceiver] Closing flow on queue '" + _queueName + "'", Tracer.Level.DEBUG);
		}
		_flow.close();
	}
}
