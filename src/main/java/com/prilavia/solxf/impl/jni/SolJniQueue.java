package com.prilavia.solxf.impl.jni;

import com.prilavia.solxf.ISolQueue;

/** A queue of the native binding, known by name only */
final class SolJniQueue implements ISolQueue {

	private final String _name;

	SolJniQueue(String queueName) {
		_name = queueName;
	}

	@Override
	public final String getName() {
		return _name;
	}
}
