// Stand-in for JCSMP's FlowReceiver: a flow bound to a queue.
package com.solacesystems.jcsmp;

public interface FlowReceiver extends Consumer {
}
