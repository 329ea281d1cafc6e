// Stand-in for JCSMP's XMLMessage: members the binding calls, over the in-process broker in solstub.
package com.solacesystems.jcsmp;

public interface XMLMessage {

    /** Id of a message received on a flow; 0 otherwise. */
    @Deprecated
    long getMessageIdLong();

    /** Acks a message received on a client-ack flow: it leaves the queue. */
    void ackMessage();

    /** Topic the message was sent to. */
    Destination getDestination();

    /** Length of the XML content part. */
    int getContentLength();

    int readContentBytes(byte[] buffer);

    SDTMap getProperties();

    void setProperties(SDTMap properties);

    boolean hasUserData();

    byte[] getUserData();

    void setUserData(byte[] userData);

    void setDeliveryMode(DeliveryMode mode);

    void setCorrelationKey(Object key);

    /** Sets the binary attachment; returns its length. */
    int writeAttachment(byte[] data);

    int getAttachmentContentLength();

    int readAttachmentBytes(byte[] buffer);
}
