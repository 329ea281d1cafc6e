// Stand-in for the host platform's IIOBufferBackedEntity: a message already serialized in an IOBuffer.
package com.prilavia.io;

/**
 * The serialized form starts at offset 0 of {@link #getSerializedBuffer()}.
 */
public interface IIOBufferBackedEntity {
    IOBuffer getSerializedBuffer();

    int getSerializedBufferLength();
}
