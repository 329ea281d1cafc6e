// Stand-in for JCSMP's XMLMessageListener: members the binding calls.
package com.solacesystems.jcsmp;

public interface XMLMessageListener {

    void onReceive(BytesXMLMessage message);

    /** The session failed (gave up reconnecting). */
    void onException(JCSMPException exception);
}
