// Stand-in for JCSMP's JCSMPReconnectEventHandler: members the binding calls.
package com.solacesystems.jcsmp;

public interface JCSMPReconnectEventHandler {

    /** The connection was lost; false gives up reconnecting. */
    boolean preReconnect() throws JCSMPException;

    void postReconnect() throws JCSMPException;
}
