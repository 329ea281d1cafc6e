// Stand-in for the host platform's MessageChannel: a named channel of a bus binding.
package com.prilavia.sma;

public interface MessageChannel {
    enum Qos {
        BestEffort, Guaranteed
    }

    String getName();

    String getType();

    /** Subscribes to the given filters (null or empty: the channel itself); the channel is then joined. */
    void join(String[] filters, int flags) throws SmaException;

    void leave(int flags) throws SmaException;

    /** Sends the view; for Guaranteed QoS the outcome arrives later as a stability event. */
    boolean send(MessageView view, int flags) throws SmaException;

    void close() throws SmaException;
}
