package com.prilavia.solxf;

import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;
import com.prilavia.sma.SmaException;

/**
 * Interface for publishing messages.
 *
 */
public interface ISolMessageProducer {

    /**
     * Makes a request over the given topic.
     *
     * @param topic
     * @param serializedData
     * @param timeout
     *
     * @return The response data.
     */
    byte[] request(final XString topic, final byte[] serializedData, long timeout) throws SmaException;

    /**
     * Sends a message over the given topic.
     *
     * @param messageBufferAddr Bound buffer address containing message bytes.
     * @param messageOffset
     * @param serializedMessageLength
     * @param messageTypeAddr bound buffer address containing serialized message-type identifier.
     * @param serializedMessageTypeOffset
     * @param serializedMessageTypeLength
     * @param metadataBufferAddr Bound buffer address containing metadata bytes.
     * @param metadataOffset
     * @param serializedMetadataLength
     * @param topic
     * @param msgId
     * @param timeToLive
     *
     * @return The discriminator for this message. For request messages this value will match that value set on the expiration field of the
     *         response.
     */
    long send(IOBuffer messageBufferAddr, int messageOffset, int serializedMessageLength, IOBuffer messageTypeAddr,
		  int serializedMessageTypeOffset, int serializedMessageTypeLength, IOBuffer metadataBufferAddr, int metadataOffset, int serializedMetadataLength,
            XString topic, final long msgId, final long timeToLive)
            throws SmaException;

    /**
     *
     * @return true if request send supported, false otherwise.
     */
    boolean supportsRequests();

    /**
     * Closes the producer.
     */
    void close();
}
