// Stand-in for JCSMP's ConsumerFlowProperties: members the binding calls, over the in-process broker in solstub.
package com.solacesystems.jcsmp;

public class ConsumerFlowProperties {

    private Endpoint _endpoint;
    private String _ackMode;
    private boolean _startState;

    public ConsumerFlowProperties() {
    }

    public ConsumerFlowProperties setEndpoint(Endpoint endpoint) {
        _endpoint = endpoint;
        return this;
    }

    public Endpoint getEndpoint() {
        return _endpoint;
    }

    /** auto_ack or client_ack; null takes the session's message_ack_mode. */
    public ConsumerFlowProperties setAckMode(String ackMode) {
        _ackMode = ackMode;
        return this;
    }

    public String getAckMode() {
        return _ackMode;
    }

    /** Whether the flow starts as soon as it is created (default false). */
    public ConsumerFlowProperties setStartState(boolean startState) {
        _startState = startState;
        return this;
    }

    public boolean isStartState() {
        return _startState;
    }
}
