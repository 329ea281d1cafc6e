// Stand-in for JCSMP's Subscription (a marker interface).
package com.solacesystems.jcsmp;

public interface Subscription {
}
