// Stand-in for JCSMP's CapabilityType: the constants the binding uses.
package com.solacesystems.jcsmp;

public enum CapabilityType {
    PEER_ROUTER_NAME,
    ENDPOINT_MANAGEMENT,
    QUEUE_SUBSCRIPTIONS
}
