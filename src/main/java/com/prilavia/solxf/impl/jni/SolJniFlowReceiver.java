package com.prilavia.solxf.impl.jni;

import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaObject;
import com.prilavia.solxf.ISolFlowReceiver;
import com.prilavia.solxf.ISolMessageListener;
import com.prilavia.solxf.ISolQueue;
import com.prilavia.trace.Tracer;

import java.util.Properties;

/**
 * A native flow bound to a queue, created stopped and in client ack mode. Its messages come
 * through SolJniListener.onFlowMessage under the flow's native handle.
 */
final class SolJniFlowReceiver extends SmaObject implements ISolFlowReceiver {

	private long _nflow;
	private final String _queueName;

	/** Create a flow on the given native session's queue */
	SolJniFlowReceiver(long nsession, ISolQueue queue, ISolMessageListener listener, Properties props) throws SmaException {
		super(null);
		_queueName = queue.getName();
		_nflow = nativeCreate(nsession, _queueName, SolJniSession.props2Array(props));
		// The flow is stopped, so no message arrives before the listener is registered.
		SolJniListener.registerFlowReceiver(_nflow, listener);
		if (tracer.debug) {
			tracer.log("[SolJniFlowReceiver] Created flow " + _nflow + " on queue '" + _queueName + "' with " + props, Tracer.Level.DEBUG);
		}
	}

	private final static native long nativeCreate(long nsession, String queueName, String[] flowProps) throws SmaException;
	private final static native void nativeStart(long nflow) throws SmaException;
	private final static native void nativeStop(long nflow);
	private final static native void nativeAck(long nflow, long messageId);
	private final static native void nativeDestroy(long nflow);

	/** Start delivering the queue's messages */
	@Override
	public final void start() throws SmaException {
		if (tracer.debug) {
			tracer.log("[SolJniFlowReceiver] Starting flow " + _nflow + " on queue '" + _queueName + "'", Tracer.Level.DEBUG);
		}
		nativeStart(_nflow);
	}

	/** Stop delivering messages */
	@Override
	public final void stop() {
		nativeStop(_nflow);
	}

	/** Acknowledge a message received on the flow */
	@Override
	public final void ack(long messageId) {
		nativeAck(_nflow, messageId);
	}

	/** Close the flow: no message reaches the listener afterwards */
	@Override
	public final void close() {
		if (tracer.debug) {
			tracer.log("[SolJniFlowReceiver] Closing flow " + _nflow + " on queue '" + _queueName + "'", Tracer.Level.DEBUG);
		}
		// The handle is 0 once destroyed, so a second close destroys nothing.
		if (_nflow != 0) {
			SolJniListener.deregisterFlowReceiver(_nflow);
			nativeDestroy(_nflow);
			_nflow = 0;
		}
	}
}
