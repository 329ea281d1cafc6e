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
     * @param serializedMessage Bound buffer containing message bytes.
     * @param serializedMessageOffset
     * @param serializedMessageLength
     * @param serializedMetadata Bound buffer containing metadata bytes, or null for none.
     * @param serializedMetadataOffset
     * @param serializedMetadataLength
     * @param serializedUserdata Bound buffer containing userdata bytes, or null for none.
     * @param serializedUserdataOffset
     * @param serializedUserdataLength
     * @param destination
     * @param originTs
     * @param ackCorrelator
     *
     * @return The pre-wire timestamp of the send.
     */
    long send(IOBuffer serializedMessage, int serializedMessageOffset, int serializedMessageLength, IOBuffer serializedMetadata,
		  int serializedMetadataOffset, int serializedMetadataLength, IOBuffer serializedUserdata, int serializedUserdataOffset, int serializedUserdataLength,
            XString destination, final long originTs, final long ackCorrelator)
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
