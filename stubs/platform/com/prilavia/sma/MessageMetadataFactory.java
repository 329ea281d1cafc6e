// Stand-in for the host platform's MessageMetadataFactory.
package com.prilavia.sma;

public final class MessageMetadataFactory {
    private static final MessageMetadataFactory INSTANCE = new MessageMetadataFactory();

    private MessageMetadataFactory() {
    }

    public static MessageMetadataFactory getInstance() {
        return INSTANCE;
    }

    /** A new, empty metadata; dispose it after use. */
    public MessageMetadata createMessageMetadata() {
        return new MessageMetadata();
    }
}
