package com.prilavia.solxf.impl.jcsmp;

import com.prilavia.solxf.ISolMessageListener;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.JCSMPSession;

import java.util.Properties;

/**
 * Listener for flows: each message is kept until acked and passed on with ackRequired set.
 */
final class SolJcsmpGuaranteedMessageListener extends SolJcsmpMessageListener {

	SolJcsmpGuaranteedMessageListener(JCSMPSession session, ISolMessageListener listener, Properties solxfProperties) {
		super(session, listener, solxfProperties);
	}

	@Override
	public final void onReceive(BytesXMLMessage message) {
		onReceive(message, true);
	}
}
