package com.prilavia.solxf;

import com.prilavia.sma.SmaException;

/**
 * Receives the direct messages of a session's topic subscriptions and the session's events.
 */
public interface ISolMessageConsumer {

    /**
     * Starts delivery of messages and session events to the consumer's listener.
     *
     * @throws SmaException If the consumer could not be started.
     */
    void start() throws SmaException;

    /**
     * Closes the consumer.
     */
    void close();
}
