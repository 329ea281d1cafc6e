// Stand-in for the host platform's MessageBusBindingReconnectedEvent: the binding is connected again.
package com.prilavia.sma.event;

import com.prilavia.sma.MessageBusBinding;

public final class MessageBusBindingReconnectedEvent extends MessageBusBindingEvent {
    private MessageBusBindingReconnectedEvent(MessageBusBinding binding) {
        super(binding);
    }

    public static MessageBusBindingReconnectedEvent create(MessageBusBinding binding) {
        return new MessageBusBindingReconnectedEvent(binding);
    }
}
