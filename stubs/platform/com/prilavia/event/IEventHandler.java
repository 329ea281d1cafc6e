// Stand-in for the host platform's IEventHandler: the application's handler, called synchronously by
// the bindings and channels on the calling thread.
package com.prilavia.event;

import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.event.MessageBusBindingEvent;

public interface IEventHandler {
    /** A message received on a joined channel. */
    void onMessage(MessageChannel channel, MessageView view);

    /** Outcome of a guaranteed send: {@code status} null when stable (acked), else the failure. */
    void onMessageStability(MessageChannel channel, MessageView view, Exception status);

    /** Reconnecting / reconnected. */
    void onEvent(MessageBusBindingEvent event);

    /** A message without the messaging layer's metadata. */
    void onNonXMessage(MessageBusBinding binding, long messageId, String topic, byte[] message);

    void onInboundMessageHandlingFault(MessageBusBinding binding, long messageId, String topic,
                                       byte[] serializedMetadata, byte[] serializedMessage, Exception cause);

    /** The binding has failed and is closed. */
    void onFail(MessageBusBinding binding, Exception cause);
}
