package com.prilavia.solxf.impl.jcsmp;

import com.prilavia.solxf.ISolQueue;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.Queue;

/**
 * Wraps a JCSMP queue. A JCSMP queue is only a name, so the session is not kept.
 */
final class SolJcsmpQueue implements ISolQueue {

	private final Queue _queue;

	SolJcsmpQueue(SolJcsmpSession session, String queueName) {
		_queue = JCSMPFactory.onlyInstance().createQueue(queueName);
	}

	/**
	 * The JCSMP queue, for provisioning, subscribing and binding flows.
	 */
	final Queue getQueue() {
		return _queue;
	}

	@Override
	public final String getName() {
		return _queue.getName();
	}
}
