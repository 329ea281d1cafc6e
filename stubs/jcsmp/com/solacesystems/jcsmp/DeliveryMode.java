// Stand-in for JCSMP's DeliveryMode: the constants the binding uses.
package com.solacesystems.jcsmp;

public enum DeliveryMode {
    PERSISTENT,
    DIRECT
}
