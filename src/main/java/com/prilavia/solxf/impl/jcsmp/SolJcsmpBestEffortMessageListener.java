package com.prilavia.solxf.impl.jcsmp;

import com.prilavia.solxf.ISolMessageListener;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.JCSMPSession;

import java.util.Properties;

/**
 * Listener for the session's consumer: direct messages, passed on without an ack.
 */
final class SolJcsmpBestEffortMessageListener extends SolJcsmpMessageListener {

	SolJcsmpBestEffortMessageListener(JCSMPSession session, ISolMessageListener listener, Properties solxfProperties) {
		super(session, listener, solxfProperties);
	}

	@Override
	public final void onReceive(BytesXMLMessage message) {
		onReceive(message, false);
	}
}
