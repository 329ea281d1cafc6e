// Stand-in for JCSMP's Consumer: members the binding calls.
package com.solacesystems.jcsmp;

public interface Consumer {

    void start() throws JCSMPException;

    void stop();

    void close();
}
