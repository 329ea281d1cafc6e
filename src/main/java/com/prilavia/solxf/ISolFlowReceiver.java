package com.prilavia.solxf;

import com.prilavia.sma.SmaException;

/**
 * A flow receiving guaranteed messages from a queue. The flow is created stopped.
 */
public interface ISolFlowReceiver {

    /**
     * Starts delivery of the queue's messages to the flow's listener.
     *
     * @throws SmaException If the flow could not be started.
     */
    void start() throws SmaException;

    /**
     * Stops delivery of messages to the flow's listener.
     */
    void stop();

    /**
     * Acknowledges a message received on this flow, removing it from the queue.
     *
     * @param messageId The Solace message id passed to the listener with the message.
     */
    void ack(long messageId);

    /**
     * Closes the flow.
     */
    void close();
}
