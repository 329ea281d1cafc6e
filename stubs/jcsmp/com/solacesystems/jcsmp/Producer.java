// Stand-in for JCSMP's Producer: members the binding calls.
package com.solacesystems.jcsmp;

public interface Producer {

    BytesXMLMessage createBytesXMLMessage() throws JCSMPException;

    BytesMessage createBytesMessage() throws JCSMPException;

    SDTMap createMap();

    void close();
}
