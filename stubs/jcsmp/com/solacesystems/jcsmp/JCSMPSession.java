// Stand-in for JCSMP's JCSMPSession: members the binding calls, over the in-process broker in solstub.
package com.solacesystems.jcsmp;

/** A session to a router (host + VPN). */
public interface JCSMPSession extends Session {

    /** provision flag: an endpoint that already exists is no error. */
    int FLAG_IGNORE_ALREADY_EXISTS = 1;

    /** Subscription flag: return once the router has confirmed. */
    int WAIT_FOR_CONFIRM = 4;

    void connect() throws JCSMPException;

    /** PEER_ROUTER_NAME: String; QUEUE_SUBSCRIPTIONS, ENDPOINT_MANAGEMENT: Boolean. */
    Object getCapability(CapabilityType type) throws JCSMPException;

    /** Creates a durable queue; FLAG_IGNORE_ALREADY_EXISTS makes an existing queue no error. */
    void provision(Endpoint endpoint, EndpointProperties properties, long flags) throws JCSMPException;

    void addSubscription(Subscription subscription) throws JCSMPException;

    void addSubscription(Endpoint endpoint, Subscription subscription, int flags) throws JCSMPException;

    void removeSubscription(Subscription subscription) throws JCSMPException;

    void removeSubscription(Endpoint endpoint, Subscription subscription, int flags) throws JCSMPException;

    /** The session's producer; acks and errors of persistent sends go to the handler. */
    XMLMessageProducer getMessageProducer(JCSMPStreamingPublishEventHandler handler) throws JCSMPException;

    /** The session's consumer of direct messages; reconnect events go to the handler. */
    XMLMessageConsumer getMessageConsumer(JCSMPReconnectEventHandler handler, XMLMessageListener listener)
            throws JCSMPException;

    /** A flow bound to the properties' endpoint. */
    FlowReceiver createFlow(XMLMessageListener listener, ConsumerFlowProperties properties) throws JCSMPException;

    Requestor createRequestor() throws JCSMPException;
}
