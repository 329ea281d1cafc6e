// Stand-in for JCSMP's JCSMPStreamingPublishEventHandler: members the binding calls.
package com.solacesystems.jcsmp;

public interface JCSMPStreamingPublishEventHandler {

    void handleError(String messageId, JCSMPException cause, long timestamp);

    void responseReceived(String messageId);
}
