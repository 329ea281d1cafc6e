// Stand-in for JCSMP's Requestor: members the binding calls.
package com.solacesystems.jcsmp;

public interface Requestor {

    /** Sends a request and waits up to timeout ms for the reply. */
    BytesXMLMessage request(XMLMessage request, long timeout, Destination destination) throws JCSMPException;
}
