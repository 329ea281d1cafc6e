/*
 * Routes callbacks from native code to Java listeners, keyed by the long handle of a native
 * session or flow. The register and deregister methods fill static maps, and each session or flow
 * also gets its own XString that is refilled with the destination on every message. onMessage and
 * onFlowMessage look up the listener by handle, decode the topic and pass the raw native addresses
 * and lengths straight through. Acks and nacks go to the publish handler registered for the
 * session, and reconnect and failure events go to the session listener. Listener failures are
 * caught so they never propagate back into the native caller. onLog decodes native log text into a
 * per-thread string and logs it on the factory's tracer.
 */
package com.prilavia.solxf.impl.jni;

import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XLongLinkedHashMap;
import com.prilavia.lang.XString;
import com.prilavia.root.RootConfig;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.SmaConfig;
import com.prilavia.solxf.ISolMessageListener;
import com.prilavia.solxf.ISolPublishEventHandler;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlTime;

/** Dispatches callbacks from the native library to the registered listeners and handlers */
public final class SolJniListener {

	/**
	 * Keyed by native session handle; register and deregister always update this map and
	 * _sessionTopics together.
	 */
	private final static XLongLinkedHashMap<ISolMessageListener> _sessionListeners = new XLongLinkedHashMap<ISolMessageListener>();
	private final static XLongLinkedHashMap<XString> _sessionTopics = new XLongLinkedHashMap<XString>();

	private final static XLongLinkedHashMap<ISolMessageListener> _flowReceivers = new XLongLinkedHashMap<ISolMessageListener>();
	private final static XLongLinkedHashMap<XString> _flowTopics = new XLongLinkedHashMap<XString>();

	private final static XLongLinkedHashMap<ISolPublishEventHandler> _publishEventHandlers = new XLongLinkedHashMap<ISolPublishEventHandler>()
			.shared();
	private final static Tracer tracer = RootConfig.ObjectConfig.createTracer(SmaConfig.getConfig());

	/**
	 * Read once at class load, so it fixes for the life of the process where postwire timestamps
	 * come from.
	 */
	private final static boolean useNativePostwireTs = UtlTime.isNativeTimeEnabled();

	/** Resolve the postwire ts to use */
	private final static long resolvePostWireTs(long value) {
		// Returns 0 when latency stats are off. Otherwise it returns the native value if native
		// time is enabled, else the Java clock at dispatch. For example, with stats on and native
		// time off, the postWireTs argument is ignored and UtlTime.now() is used.
		return !MessageLatencyManager.captureMsgLatencyStats ? 0 : useNativePostwireTs ? value : UtlTime.now();
	}
	
	/** Register a message listener for a specific session */
	final static void registerSessionListener(long nsession, ISolMessageListener listener) {
		_sessionListeners.put(nsession, listener);
		// One topic string per session, reused for every message on it, so a listener that keeps
		// the reference sees it overwritten by the next message for that session.
		_sessionTopics.put(nsession, XString.create((short) 256, true));
	}

	/** Deregister a message listener for a specific session */
	final static void deregisterSessionListener(long nsession) {
		_sessionListeners.remove(nsession);
		_sessionTopics.remove(nsession);
	}

	/** Register a message listener for a specific flow */
	final static void registerFlowReceiver(long nflow, ISolMessageListener listener) {
		_flowReceivers.put(nflow, listener);
		_flowTopics.put(nflow, XString.create((short) 256, true));
	}

	/** Deregister a message listener for a specific flow */
	final static void deregisterFlowReceiver(long nflow) {
		_flowReceivers.remove(nflow);
		_flowTopics.remove(nflow);
	}

	/** Register a publish event handler for a specific session */
	final static void registerPublishEventHandler(long nsession, ISolPublishEventHandler handler) {
		_publishEventHandlers.put(nsession, handler);
	}

	/** Deregister a publish event handler for a specific session */
	final static void deregisterPublishEventHandler(long nsession) {
		_publishEventHandlers.remove(nsession);
	}

	/**
	 * Per-thread scratch string, so native log callbacks arriving on different threads never write
	 * into the same buffer.
	 */
	private final static ThreadLocal<XString> xstr = new ThreadLocal<XString>() {
		protected final XString initialValue() {
			return XString.create();
		}
	};

	/** Handle a log message from CCSMP */
	public final static void onLog(int tCategory, int tlevel, long tMsg, int tMsgLen) {
		XString str = xstr.get();
		str.setValueFromMemory(tMsg, tMsgLen);
		// Example: category 1 and level 4 log "[CCSMP] [SDK, WARNING] text" at Level.WARNING.
		SolJniFactory.ccsmpTracer()
				.log(String.format("[CCSMP] [%s, %s] %s", SolJniFactory.toCcsmpTraceCategoryStr(tCategory), SolJniFactory.toCcsmpTraceLevelStr(tlevel), str.toString()), SolJniFactory.ccsmpToXTraceLevel(tlevel));
	}

	/** Handle a message received from CCSMP */
	public final static void onMessage(
			long session, 
			long serializedMessage, int serializedMessageLength,
			long serializedMetadata, int serializedMetadataLength,
			long serializedUserdata, int serializedUserdataLength,
			long destination, int destinationLen,
			long postWireTs
		) {
		ISolMessageListener listener = _sessionListeners.get(session);
		if (listener != null) {
			// A destination address of 0 gives the listener a null topic; otherwise the session's
			// reused string is filled from tMsg-style native memory of destinationLen bytes.
			XString topic = destination > 0 ? _sessionTopics.get(session) : null;
			if (topic != null) {
				topic.setValueFromMemory(destination, destinationLen);
			}
			try {
				// A null message address is replaced by the address of a zero-length buffer. The
				// id is 0 and the flag is false here, whereas onFlowMessage passes the native
				// message id and true.
				listener.onMessage(0, serializedMessage == 0 ? emptySerializedMessage.getNativeAddress()
						: serializedMessage, serializedMessageLength, serializedMetadata, serializedMetadataLength, serializedUserdata, serializedUserdataLength, topic,
						false, resolvePostWireTs(postWireTs));
			} catch (Throwable t) {
				// Throwables are logged and swallowed so they do not unwind into the native
				// callback thread.
				tracer.log("[SolJniListener] Error in onMessage: " + UtlThrowable.prepareStackTrace(t), Tracer.Level.SEVERE);
			}
		} else {
			// Messages for a session with no listener, for example after deregistration, are
			// dropped with only a warning.
			tracer.log("[SolJniListener] No listener found for received message on session " + session, Tracer.Level.WARNING);
		}
	}

	/**
	 * Shared zero-length buffer whose address stands in for a null message pointer in both message
	 * callbacks.
	 */
	private static final IOBuffer emptySerializedMessage = IOBuffer.create(0);

	/** Handle a message received from CCSMP */
	public final static void onFlowMessage(
			long flow, long messageId,
			long serializedMessage, int serializedMessageLength,
		    long serializedMetadata, int serializedMetadataLength,
		    long serializedUserdata, int serializedUserdataLength,
		    long destination, int destinationLength,
		    long postWireTs
		) {
		ISolMessageListener listener = _flowReceivers.get(flow);
		if (listener != null) {
			// Uses the flow's own topic string, so flows and sessions never overwrite each other's
			// topics.
			XString topic = destination > 0 ? _flowTopics.get(flow) : null;
			if (topic != null) {
				topic.setValueFromMemory(destination, destinationLength);
			}
			try {
				// Passes the native message id and true so the listener can tell flow deliveries
				// from session deliveries.
				listener.onMessage(messageId, serializedMessage == 0 ? emptySerializedMessage.getNativeAddress()
						: serializedMessage, serializedMessageLength, serializedMetadata, serializedMetadataLength, serializedUserdata, serializedUserdataLength, topic,
						true, resolvePostWireTs(postWireTs));
			} catch (Throwable t) {
				tracer.log("[SolJniListener] Error in onFlowMessage: " + UtlThrowable.prepareStackTrace(t), Tracer.Level.SEVERE);
			}
		} else {
			tracer.log("[SolJniListener] No listener found for received message on flow " + flow, Tracer.Level.WARNING);
		}
	}

	/** Handle an ack received from CCSMP */
	public final static void onAck(long session, long correlator) {
		// Acks for a session without a handler are ignored. Handler failures go to standard error
		// through printStackTrace rather than to the tracer.
		ISolPublishEventHandler handler = _publishEventHandlers.get(session);
		if (handler != null) {
			try {
				handler.onAck(correlator);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/** Handle a nack received from CCSMP */
	public final static void onNack(long session, long correlator, Exception cause) {
		ISolPublishEventHandler handler = _publishEventHandlers.get(session);
		if (handler != null) {
			try {
				handler.onNack(correlator, cause);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Handle a session initiating reconnection
	 */
	public final static void onSessionReconnecting(long session) {
		// Session state events are looked up in the session listener map, so only sessions
		// registered through registerSessionListener receive them.
		ISolMessageListener listener = _sessionListeners.get(session);
		if(listener != null) {
			try {
				listener.onSessionReconnecting();
			}
			catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Handle a session completing reconnection
	 */
	public final static void onSessionReconnected(long session) {
		ISolMessageListener listener = _sessionListeners.get(session);
		if(listener != null) {
			try {
				listener.onSessionReconnected();
			}
			catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Handle a session failing
	 */
	public final static void onSessionFailed(long session, Exception cause) {
		ISolMessageListener listener = _sessionListeners.get(session);
		if(listener != null) {
			try {
				listener.onSessionFailed(cause);
			}
			catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
