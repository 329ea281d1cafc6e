// Stand-in for the host platform's MessageBusBindingEvent: an event of a bus binding for the application.
package com.prilavia.sma.event;

import com.prilavia.sma.MessageBusBinding;

public abstract class MessageBusBindingEvent {
    private final MessageBusBinding binding;

    protected MessageBusBindingEvent(MessageBusBinding binding) {
        this.binding = binding;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[binding=" + (binding != null ? binding.getName() : null) + "]";
    }
}
