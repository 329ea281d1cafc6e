// Stand-in for the host platform's MessageBusBindingReconnectingEvent: the binding lost its connection
// and is reconnecting.
package com.prilavia.sma.event;

import com.prilavia.sma.MessageBusBinding;

public final class MessageBusBindingReconnectingEvent extends MessageBusBindingEvent {
    private MessageBusBindingReconnectingEvent(MessageBusBinding binding) {
        super(binding);
    }

    public static MessageBusBindingReconnectingEvent create(MessageBusBinding binding) {
        return new MessageBusBindingReconnectingEvent(binding);
    }
}
