// Stand-in for JCSMP's XMLMessageProducer: members the binding calls.
package com.solacesystems.jcsmp;

public interface XMLMessageProducer extends Producer {

    void send(XMLMessage message, Destination destination) throws JCSMPException;
}
