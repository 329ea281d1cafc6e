// Stand-in for JCSMP's BytesMessage: members the binding calls.
package com.solacesystems.jcsmp;

public interface BytesMessage extends Message {

    /** Sets the binary attachment. */
    void setData(byte[] data);

    /** The binary attachment, or null when there is none. */
    byte[] getData();
}
