// Stand-in for the host platform's MessagingProvider: creates bindings to one kind of message bus.
package com.prilavia.sma;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.impl.MessageChannelKeyNormalizer;

public interface MessagingProvider {
    MessageBusBinding createBinding(String userName, MessageBusDescriptor descriptor, IEventHandler handler) throws SmaException;

    MessageChannelKeyNormalizer getMessageChannelKeyNormalizer(MessageChannelDescriptor descriptor);
}
