// Stand-in for the host platform's MessageBusBinding: the connection of an application to one bus.
package com.prilavia.sma;

import com.prilavia.lang.XString;

public interface MessageBusBinding {
    /** Name of the inbound transport header holding the channel a catch-all channel received on. */
    XString TRANSPORT_HEADER_RECEIVED_CHANNEL = XString.create("receivedchannel");

    String getName();

    void open() throws SmaException;

    /** The binding's channel for the descriptor's name, created on first request. */
    MessageChannel getMessageChannel(MessageChannelDescriptor descriptor) throws SmaException;

    void start() throws SmaException;

    /** Closes the binding's channels, then the binding. */
    void close() throws SmaException;

    boolean isFailed();
}
