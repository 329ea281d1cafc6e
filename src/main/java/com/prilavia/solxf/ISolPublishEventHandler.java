package com.prilavia.solxf;

/**
 * Handler for the outcome of guaranteed sends.
 */
public interface ISolPublishEventHandler {

    /**
     * Invoked when the appliance has acknowledged a guaranteed message.
     *
     * @param key The ack correlator the message was sent with.
     */
    void onAck(long key);

    /**
     * Invoked when the appliance has rejected a guaranteed message.
     *
     * @param key The ack correlator the message was sent with.
     * @param cause A description of the error that occurred.
     */
    void onNack(long key, Exception cause);
}
