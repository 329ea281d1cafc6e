package com.prilavia.solxf;

import com.prilavia.lang.XString;

/**
 * Message listener for SolXF.
 * 
 */
public interface ISolMessageListener {

    /**
     * Receives a message received from Solace.
     * 
     * @param messageId             The Solace message id for the received message.
     * @param serializedMessageAddr Address of the bound buffer containing the serialized message.
     * @param serializedMessageLen  Number of bytes in the bound serialized message.
     * @param serializedMetadataAddr Address of the bound buffer containing the serialized metadata.
     * @param serializedMetadataLen Number of bytes in the bound metadata.
     * @param serializedUserdataAddr Address of the bound buffer containing the serialized userdata.
     * @param serializedUserdataLen Number of bytes in the bound serialized userdata.
     * @param topic                 The topic the message was received on.
     * @param ackRequired           Whether an acknowledgement is required for the message.
     * @param postWireTs            The timestamp when the message was received from Solace 
     *                              (as determined by {@link UtlTime#now()}). If
     *                              {@link MessageLatencyManager#captureMsgLatencyStats} was false when the message was received, then
     *                              this value will be 0.
     */
    void onMessage(long messageId, long serializedMessageAddr, int serializedMessageLen,
		  long serializedMetadataAddr, int serializedMetadataLen, long serializedUserdataAddr, int serializedUserdataLen,
            XString topic, boolean ackRequired, long postWireTs);

    /**
     * Invoked by SolJCSMP when a message that was unmarshalled for the target message bus was corrupt.
     * 
     * @param messageId             The Solace message id for the received message.
     * @param topic                 The topic that the message was received on.
     * @param serializedMessageAddr Address of the bound buffer containing the serialized message.
     * @param serializedMessageLen  Number of bytes in the bound serialized message.
     * @param serializedMetadataAddr Address of the bound buffer containing the serialized metadata.
     * @param serializedMetadataLen Number of bytes in the bound metadata.
     * @param messageUnmarshallException The exception thrown attempting to un-marshall the message against the target message type.
     */
    void onCorruptMessage(long messageId, XString topic, long serializedMessageAddr, int serializedMessageLen,
		  long serializedMetadataAddr, int serializedMetadataLen, Exception messageUnmarshallException);

    /**
     * Invoked by SolJCSMP when the connection to the messaging bus fails.
     * 
     * @param exception A description of the error that occurred.
     */
    void onSessionFailed(final Exception exception);

    /**
     * Invoked by SolJCSMP when the connection to the messaging bus begins to reconnect.
     */
    void onSessionReconnecting();

    /**
     * Invoked by SolJCSMP when the connection to the messaging bus has reconnected.
     * 
     */
    void onSessionReconnected();
}
