// Stand-in for JCSMP's session implementation: a JCSMPSession over a client of the in-process
// broker in solstub.
package com.solacesystems.jcsmp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import solstub.Router;
import solstub.RouterException;

/**
 * A session on the router for its host and VPN. Router callbacks arrive on the client's delivery
 * thread and go to the producer's handler, the consumer's listener and reconnect handler, and the
 * flows' listeners.
 */
final class StubSession implements JCSMPSession, Router.Events {

    private static final AtomicInteger CLIENT_NAMES = new AtomicInteger();

    private final Router _router;
    private final Router.Client _client;
    private final String _ackMode;
    private final int _connectRetries;
    private final int _reconnectRetries;
    private final int _retryWaitMillis;
    private final boolean _reapplySubscriptions;
    private final boolean _ignoreDuplicate;
    private final boolean _ignoreNotFound;
    private final List<StubFlow> _flows = new CopyOnWriteArrayList<>();
    private volatile JCSMPStreamingPublishEventHandler _publishHandler;
    private volatile JCSMPReconnectEventHandler _reconnectHandler;
    private volatile XMLMessageListener _listener;

    StubSession(JCSMPProperties properties) throws InvalidPropertiesException {
        String host = properties.get("host");
        if (host == null) {
            throw new InvalidPropertiesException("Property 'host' is required");
        }
        _router = Router.get(host, properties.get("vpn_name"));
        String name = properties.get("client_name");
        _client = _router.newClient(name != null ? name : "client-" + CLIENT_NAMES.incrementAndGet(), this);
        _ackMode = properties.get(JCSMPProperties.MESSAGE_ACK_MODE);
        _connectRetries = properties.getInt("client_channel_properties.connectRetries", 0);
        _reconnectRetries = properties.getInt("client_channel_properties.reconnectRetries", 3);
        _retryWaitMillis = properties.getInt("client_channel_properties.reconnectRetryWaitInMillis", 3000);
        _reapplySubscriptions = properties.getBoolean("reapply_subscriptions", false);
        _ignoreDuplicate = properties.getBoolean("ignore_duplicate_subscription_error", false);
        _ignoreNotFound = properties.getBoolean("ignore_subscription_not_found_error", false);
    }

    /** An error response keeps the router's subcode; other failures are plain JCSMPExceptions. */
    private static JCSMPException error(RouterException e) {
        return e.subcode() > 0 ? new JCSMPErrorResponseException(e.subcode(), e.getMessage())
                : new JCSMPException(e.getMessage(), e);
    }

    private static String topic(Subscription subscription) {
        return ((Topic) subscription).getName();
    }

    /** Closes the router client (from Context.destroy()). */
    void close() {
        _client.close();
    }

    @Override
    public void connect() throws JCSMPException {
        try {
            _client.connect(_connectRetries, _reconnectRetries, _retryWaitMillis, _reapplySubscriptions);
        } catch (RouterException e) {
            throw error(e);
        }
    }

    @Override
    public JCSMPSessionStats getSessionStats() {
        return new JCSMPSessionStats(_client);
    }

    @Override
    public Object getCapability(CapabilityType type) {
        // Every capability other than the peer router name gives Boolean.TRUE in this stub, unlike
        // JCSMP, where many capabilities, such as message-size limits, are Integer values.
        return type == CapabilityType.PEER_ROUTER_NAME ? _router.name() : Boolean.TRUE;
    }

    @Override
    public void provision(Endpoint endpoint, EndpointProperties properties, long flags) throws JCSMPException {
        Integer quota = properties == null ? null : properties.getQuota();
        Integer access = properties == null ? null : properties.getAccessType();
        try {
            // Access type 1 is exclusive.
            _client.provision(endpoint.getName(), quota == null ? -1 : quota, access == null || access == 1, (flags & FLAG_IGNORE_ALREADY_EXISTS) != 0);
        } catch (RouterException e) {
            throw error(e);
        }
    }

    @Override
    public void addSubscription(Subscription subscription) throws JCSMPException {
        try {
            if (!_client.subscribe(topic(subscription)) && !_ignoreDuplicate) {
                throw new JCSMPErrorResponseException(13, "Subscription Already Exists '" + topic(subscription) + "'");
            }
        } catch (RouterException e) {
            throw error(e);
        }
    }

    @Override
    public void addSubscription(Endpoint endpoint, Subscription subscription, int flags) throws JCSMPException {
        // The flags are ignored in this stub, so the queue subscription is always added before
        // this returns, whereas JCSMP waits for the broker's confirmation only when asked to by a
        // flag.
        try {
            if (!_client.addQueueSubscription(endpoint.getName(), topic(subscription)) && !_ignoreDuplicate) {
                throw new JCSMPErrorResponseException(13, "Subscription Already Exists '" + topic(subscription) + "'");
            }
        } catch (RouterException e) {
            throw error(e);
        }
    }

    @Override
    public void removeSubscription(Subscription subscription) throws JCSMPException {
        try {
            if (!_client.unsubscribe(topic(subscription)) && !_ignoreNotFound) {
                throw new JCSMPErrorResponseException(14, "Subscription Not Found '" + topic(subscription) + "'");
            }
        } catch (RouterException e) {
            throw error(e);
        }
    }

    @Override
    public void removeSubscription(Endpoint endpoint, Subscription subscription, int flags) throws JCSMPException {
        try {
            if (!_client.removeQueueSubscription(endpoint.getName(), topic(subscription)) && !_ignoreNotFound) {
                throw new JCSMPErrorResponseException(14, "Subscription Not Found '" + topic(subscription) + "'");
            }
        } catch (RouterException e) {
            throw error(e);
        }
    }

    @Override
    public XMLMessageProducer getMessageProducer(JCSMPStreamingPublishEventHandler handler) {
        _publishHandler = handler;
        return new XMLMessageProducer() {
            private volatile boolean _closed;

            @Override
            public BytesXMLMessage createBytesXMLMessage() {
                return new StubMessage();
            }

            @Override
            public BytesMessage createBytesMessage() {
                return new StubMessage();
            }

            @Override
            public SDTMap createMap() {
                return new StubMessage.Props();
            }

            @Override
            public void send(XMLMessage message, Destination destination) throws JCSMPException {
                if (_closed) {
                    throw new JCSMPException("Producer is closed");
                }
                StubMessage m = (StubMessage) message;
                try {
                    _client.publish(m.toMessage(destination.getName()), m.correlationKey());
                } catch (RouterException e) {
                    throw error(e);
                }
            }

            @Override
            public void close() {
                _closed = true;
            }
        };
    }

    @Override
    public XMLMessageConsumer getMessageConsumer(JCSMPReconnectEventHandler handler, XMLMessageListener listener) {
        _reconnectHandler = handler;
        _listener = listener;
        return new XMLMessageConsumer() {
            private volatile boolean _closed;

            @Override
            public void start() throws JCSMPException {
                if (_closed || _client.isClosed()) {
                    throw new JCSMPException("Consumer is closed");
                }
                _client.start();
            }

            @Override
            public void stop() {
                _client.stop();
            }

            @Override
            public void close() {
                _closed = true;
                _client.stop();
                _listener = null;
            }
        };
    }

    @Override
    public FlowReceiver createFlow(XMLMessageListener listener, ConsumerFlowProperties properties) throws JCSMPException {
        String ackMode = properties.getAckMode() != null ? properties.getAckMode() : _ackMode;
        // The flow passes every message to this listener, so a null listener fails on the first
        // delivery in this stub, whereas JCSMP takes null to mean a flow read synchronously with
        // receive().
        StubFlow flow = new StubFlow(listener, !JCSMPProperties.SUPPORTED_MESSAGE_ACK_CLIENT.equalsIgnoreCase(ackMode));
        try {
            flow._flow = _client.bind(properties.getEndpoint().getName(), flow::onMessage);
            if (properties.isStartState()) {
                flow._flow.start();
            }
        } catch (RouterException e) {
            throw error(e);
        }
        _flows.add(flow);
        return flow;
    }

    @Override
    public Requestor createRequestor() {
        // This stub makes a Requestor at any time and sends through the router client, whereas
        // JCSMP needs the session's producer and consumer to exist before a Requestor is created.
        return (request, timeout, destination) -> {
            try {
                return new StubMessage(_client.request(((StubMessage) request).toMessage(destination.getName()), timeout), null);
            } catch (RouterException e) {
                throw error(e);
            }
        };
    }

    @Override
    public void onMessage(solstub.Message m) {
        XMLMessageListener listener = _listener;
        if (listener != null) {
            listener.onReceive(new StubMessage(m, null));
        }
    }

    @Override
    public void onAck(Object key) {
        JCSMPStreamingPublishEventHandler handler = _publishHandler;
        if (handler instanceof JCSMPStreamingPublishCorrelatingEventHandler) {
            ((JCSMPStreamingPublishCorrelatingEventHandler) handler).responseReceivedEx(key);
        } else if (handler != null) {
            handler.responseReceived(String.valueOf(key));
        }
    }

    @Override
    public void onNack(Object key, RouterException cause) {
        JCSMPStreamingPublishEventHandler handler = _publishHandler;
        if (handler instanceof JCSMPStreamingPublishCorrelatingEventHandler) {
            ((JCSMPStreamingPublishCorrelatingEventHandler) handler).handleErrorEx(key, error(cause), System.currentTimeMillis());
        } else if (handler != null) {
            handler.handleError(String.valueOf(key), error(cause), System.currentTimeMillis());
        }
    }

    @Override
    public boolean onReconnecting() {
        JCSMPReconnectEventHandler handler = _reconnectHandler;
        try {
            return handler == null || handler.preReconnect();
        } catch (JCSMPException e) {
            return false;
        }
    }

    @Override
    public void onReconnected() {
        JCSMPReconnectEventHandler handler = _reconnectHandler;
        if (handler != null) {
            try {
                handler.postReconnect();
            } catch (JCSMPException e) {
                throw new IllegalStateException("postReconnect failed", e);
            }
        }
    }

    @Override
    public void onFailed(RouterException cause) {
        JCSMPException e = error(cause);
        XMLMessageListener listener = _listener;
        if (listener != null) {
            listener.onException(e);
        }
        for (StubFlow f : _flows) {
            f._flowListener.onException(e);
        }
    }

    /** A flow on a queue; in auto-ack mode each message is acked once its listener returns. */
    private final class StubFlow implements FlowReceiver {
        private final XMLMessageListener _flowListener;
        private final boolean _autoAck;
        private volatile Router.Flow _flow;

        StubFlow(XMLMessageListener listener, boolean autoAck) {
            _flowListener = listener;
            _autoAck = autoAck;
        }

        void onMessage(solstub.Message m) {
            _flowListener.onReceive(new StubMessage(m, _flow));
            if (_autoAck) {
                _flow.ack(m.id);
            }
        }

        @Override
        public void start() throws JCSMPException {
            try {
                _flow.start();
            } catch (RouterException e) {
                throw error(e);
            }
        }

        @Override
        public void stop() {
            _flow.stop();
        }

        @Override
        public void close() {
            _flow.close();
            _flows.remove(this);
        }
    }
}
