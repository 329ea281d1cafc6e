// Stand-in for JCSMP's BytesXMLMessage: members the binding calls.
package com.solacesystems.jcsmp;

public interface BytesXMLMessage extends XMLMessage {

    /** Sets the XML content part. */
    void writeBytes(byte[] data);
}
