// Stand-in for JCSMP's JCSMPStreamingPublishCorrelatingEventHandler: members the binding calls.
package com.solacesystems.jcsmp;

/** Acks and errors of persistent sends, by the messages' correlation keys. */
public interface JCSMPStreamingPublishCorrelatingEventHandler extends JCSMPStreamingPublishEventHandler {

    void responseReceivedEx(Object key);

    void handleErrorEx(Object key, JCSMPException cause, long timestamp);

    @Override
    default void handleError(String messageId, JCSMPException cause, long timestamp) {
    }

    @Override
    default void responseReceived(String messageId) {
    }
}
