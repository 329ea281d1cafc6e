// Stands in for the native library nvsoljni (the maker's, over Solace's C API; neither can be had):
// the Java half of a small working replacement over the in-process broker solstub.Router.
// nvsoljni.c forwards each native method of com.prilavia.solxf.impl.jni to a method here.
package solstub.jni;

import com.prilavia.io.IOBuffer;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.SmaException;
import com.prilavia.solxf.ESolException;
import com.prilavia.solxf.impl.jni.SolJniListener;
import com.prilavia.util.UtlTime;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import solstub.Message;
import solstub.Router;
import solstub.RouterException;

/**
 * Sessions and flows by handle. A session is a router client; its messages, acks and connection
 * events reach SolJniListener under its handle (flow messages under the flow's handle), on the
 * client's delivery thread, with the parts copied to native memory valid during the call.
 */
final class NativeBridge {

    private static final String METADATA = "x-sma-metadata";
    private static final String[] LEVELS = { null, null, "critical", "error", "warn", "notice", "info", "debug" };
    private static final int ERROR = 3, WARNING = 4, NOTICE = 5, INFO = 6, DEBUG = 7;

    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<Long, Flow> FLOWS = new ConcurrentHashMap<>();
    private static volatile int logLevel = ERROR;

    private NativeBridge() {
    }

    /** SolJniFactory.initialize and updateLogLevel: lines at or above this level go to onLog. */
    static void setLogLevel(String level) {
        for (int i = ERROR; i < LEVELS.length; i++) {
            if (LEVELS[i].equalsIgnoreCase(level)) {
                logLevel = i;
                return;
            }
        }
        throw new IllegalArgumentException("unknown log level '" + level + "'");
    }

    private static void log(int level, String line) {
        if (level > logLevel) {
            return;
        }
        byte[] b = line.getBytes(StandardCharsets.UTF_8);
        IOBuffer buf = IOBuffer.create(b.length);
        try {
            buf.putFrom(0, b, 0, b.length);
            SolJniListener.onLog(1, level, buf.getNativeAddress(), b.length);
        } finally {
            buf.dispose();
        }
    }

    private static SmaException error(RouterException e) {
        return e.subcode() > 0 ? new ESolException(e.subcode(), e.getMessage()) : new SmaException(e.getMessage(), e);
    }

    private static Session session(long handle) throws SmaException {
        Session s = SESSIONS.get(handle);
        if (s == null) {
            throw new SmaException("Session " + handle + " does not exist");
        }
        return s;
    }

    /** SolJniSession.nativeCreate: props are SESSION_* keys and values, pairwise. */
    static long create(String[] props) throws SmaException {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i + 1 < props.length; i += 2) {
            if (props[i].startsWith("SESSION_") && props[i + 1] != null && !props[i + 1].trim().isEmpty()) {
                p.put(props[i], props[i + 1].trim());
            }
        }
        if (p.get("SESSION_HOST") == null) {
            throw new SmaException("Session property SESSION_HOST is required");
        }
        Session s = new Session(HANDLES.incrementAndGet(), p);
        SESSIONS.put(s.handle, s);
        return s.handle;
    }

    static void connect(long session) throws SmaException {
        Session s = session(session);
        try {
            s.client.connect(s.connectRetries, s.reconnectRetries, s.retryWaitMillis, s.reapply);
        } catch (RouterException e) {
            log(ERROR, "Session '" + s.client.name() + "' failed to connect to '" + s.host + "': " + e.getMessage());
            throw error(e);
        }
        s.client.start();
        log(NOTICE, "Session '" + s.client.name() + "' connected to '" + s.host + "' (router '" + s.router.name()
                + "', VPN '" + s.router.vpn() + "')");
    }

    static boolean isCapable(long session, String capability) {
        return SESSIONS.containsKey(session) && (capability.equals("SESSION_CAPABILITY_ENDPOINT_MANAGEMENT")
                || capability.equals("SESSION_CAPABILITY_QUEUE_SUBSCRIPTIONS"));
    }

    static String routerName(long session) {
        Session s = SESSIONS.get(session);
        return s == null ? null : s.router.name();
    }

    /** Access type 1 is exclusive; an existing queue fails with subcode 33. */
    static void provision(long session, String queue, int permission, int accessType, int quotaMb, boolean respectsTtl)
            throws SmaException {
        Session s = session(session);
        try {
            // The permission and respectsTtl arguments are ignored in this stub, so only the quota
            // and exclusive access reach the router; a Solace endpoint provision also sets the
            // queue's permission and whether it respects message TTL.
            s.client.provision(queue, quotaMb, accessType == 1, false);
        } catch (RouterException e) {
            throw error(e);
        }
        log(INFO, "Session '" + s.client.name() + "' provisioned queue '" + queue + "' (quota " + quotaMb + " MB)");
    }

    /** Adds or removes a topic subscription of the session (queue null) or of a queue. */
    static void subscription(long session, String queue, String topic, boolean add) throws SmaException {
        Session s = session(session);
        boolean done;
        try {
            done = queue == null ? add ? s.client.subscribe(topic) : s.client.unsubscribe(topic)
                    : add ? s.client.addQueueSubscription(queue, topic) : s.client.removeQueueSubscription(queue, topic);
        } catch (RouterException e) {
            throw error(e);
        }
        String what = (queue == null ? "" : "queue '" + queue + "' ") + "subscription '" + topic + "'";
        if (done) {
            log(DEBUG, "Session '" + s.client.name() + "' " + (add ? "added " : "removed ") + what);
        } else if (!s.ignoreSubscriptionErrors) {
            throw add ? new ESolException(13, "Subscription Already Exists: " + what)
                    : new ESolException(14, "Subscription Not Found: " + what);
        }
    }

    /** Counters as name=value, separated by ';'. */
    static String stats(long session) {
        Session s = SESSIONS.get(session);
        if (s == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (Router.Stat stat : Router.Stat.values()) {
            b.append(stat).append('=').append(s.client.stat(stat)).append(';');
        }
        return b.toString();
    }

    static String version(long session) {
        return "solstub-jni-1.0";
    }

    static void destroy(long session) {
        Session s = SESSIONS.remove(session);
        if (s != null) {
            s.client.close();
            FLOWS.values().removeIf(f -> f.session() == s);
            log(NOTICE, "Session '" + s.client.name() + "' closed");
        }
    }

    /**
     * SolJniMessageProducer.nativeSend: persistent with ack key ackCorrelator when it is above 0.
     * Returns the pre-wire timestamp (0 unless latency stats are captured).
     */
    static long send(long session, byte[] payload, byte[] metadata, byte[] userData, byte[] topic, long ackCorrelator)
            throws SmaException {
        Session s = session(session);
        Message m = new Message();
        m.topic = new String(topic, StandardCharsets.UTF_8);
        m.attachment = payload;
        m.userData = userData;
        if (metadata != null) {
            m.properties = new HashMap<>();
            m.properties.put(METADATA, metadata);
        }
        m.persistent = ackCorrelator > 0;
        long ts = MessageLatencyManager.captureMsgLatencyStats ? UtlTime.now() : 0;
        try {
            s.client.publish(m, m.persistent ? Long.valueOf(ackCorrelator) : null);
        } catch (RouterException e) {
            throw error(e);
        }
        return ts;
    }

    /** SolJniMessageProducer.nativeRequest: the request and reply travel as binary attachments. */
    static IOBuffer request(long session, byte[] topic, byte[] content, long timeoutMillis) throws SmaException {
        Session s = session(session);
        Message m = new Message();
        m.topic = new String(topic, StandardCharsets.UTF_8);
        m.attachment = content;
        byte[] reply;
        try {
            reply = s.client.request(m, timeoutMillis).attachment;
        } catch (RouterException e) {
            throw error(e);
        }
        IOBuffer buf = IOBuffer.create(reply == null ? 0 : reply.length);
        if (reply != null) {
            buf.putFrom(0, reply, 0, reply.length);
        }
        return buf;
    }

    /** SolJniFlowReceiver.nativeCreate: binds a stopped, client-ack flow to the queue. */
    static long flowCreate(long session, String queue, String[] flowProps) throws SmaException {
        Session s = session(session);
        long handle = HANDLES.incrementAndGet();
        Router.Flow flow;
        try {
            // flowProps is ignored here, so the flow is always bound stopped with client
            // acknowledgement; a Solace flow takes its start state, acknowledgement mode and other
            // settings from its properties.
            flow = s.client.bind(queue, m -> s.deliver(handle, m));
        } catch (RouterException e) {
            throw error(e);
        }
        FLOWS.put(handle, new Flow(s, flow));
        log(INFO, "Session '" + s.client.name() + "' bound flow " + handle + " to queue '" + queue + "'");
        return handle;
    }

    static void flowStart(long flow) throws SmaException {
        Flow f = FLOWS.get(flow);
        if (f == null) {
            throw new SmaException("Flow " + flow + " does not exist");
        }
        try {
            f.flow().start();
        } catch (RouterException e) {
            throw error(e);
        }
    }

    static void flowStop(long flow) {
        Flow f = FLOWS.get(flow);
        if (f != null) {
            f.flow().stop();
        }
    }

    static void flowAck(long flow, long messageId) {
        Flow f = FLOWS.get(flow);
        if (f != null) {
            f.flow().ack(messageId);
        }
    }

    static void flowDestroy(long flow) {
        Flow f = FLOWS.remove(flow);
        if (f != null) {
            f.flow().close();
            log(INFO, "Session '" + f.session().client.name() + "' closed flow " + flow);
        }
    }

    /** A flow with the session it belongs to. */
    private record Flow(Session session, Router.Flow flow) {
    }

    /** A native session over one router client. */
    private static final class Session implements Router.Events {
        final long handle;
        final String host;
        final Router router;
        final Router.Client client;
        final int connectRetries, reconnectRetries;
        final long retryWaitMillis;
        final boolean reapply, ignoreSubscriptionErrors;
        /** Native copy of a delivered message's parts; used on the delivery thread only. */
        private IOBuffer _parts;

        Session(long handle, Map<String, String> p) throws SmaException {
            this.handle = handle;
            host = p.get("SESSION_HOST");
            router = Router.get(host, p.get("SESSION_VPN_NAME"));
            String name = p.get("SESSION_CLIENT_NAME");
            client = router.newClient(name != null ? name : "jni-client-" + handle, this);
            connectRetries = number(p, "SESSION_CONNECT_RETRIES", 0);
            reconnectRetries = number(p, "SESSION_RECONNECT_RETRIES", 3);
            retryWaitMillis = number(p, "SESSION_RECONNECT_RETRY_WAIT_MS", 3000);
            reapply = "1".equals(p.get("SESSION_REAPPLY_SUBSCRIPTIONS"));
            ignoreSubscriptionErrors = "1".equals(p.get("SESSION_IGNORE_DUP_SUBSCRIPTION_ERROR"));
        }

        private static int number(Map<String, String> p, String key, int defaultValue) throws SmaException {
            String v = p.get(key);
            try {
                return v == null ? defaultValue : Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new SmaException("Session property " + key + " is not a number: '" + v + "'");
            }
        }

        /** Hands a message to SolJniListener: a direct one when flow is 0, else one of that flow. */
        void deliver(long flow, Message m) {
            byte[] meta = m.properties == null ? null : m.properties.get(METADATA);
            byte[] topic = m.topic.getBytes(StandardCharsets.UTF_8);
            int nMsg = length(m.attachment), nMeta = length(meta), nUser = length(m.userData);
            _parts = IOBuffer.ensureCapacity(_parts, nMsg + nMeta + nUser + topic.length, false);
            long msg = put(m.attachment, 0), md = put(meta, nMsg), user = put(m.userData, nMsg + nMeta);
            long dest = put(topic, nMsg + nMeta + nUser);
            long postWireTs = UtlTime.now();
            if (flow == 0) {
                SolJniListener.onMessage(handle, msg, nMsg, md, nMeta, user, nUser, dest, topic.length, postWireTs);
            } else {
                SolJniListener.onFlowMessage(flow, m.id, msg, nMsg, md, nMeta, user, nUser, dest, topic.length, postWireTs);
            }
        }

        /** Copies b into the parts buffer at off; its address, or 0 when b is absent or empty. */
        private long put(byte[] b, int off) {
            if (b == null || b.length == 0) {
                return 0;
            }
            _parts.putFrom(off, b, 0, b.length);
            return _parts.getNativeAddress() + off;
        }

        private static int length(byte[] b) {
            return b == null ? 0 : b.length;
        }

        @Override
        public void onMessage(Message m) {
            deliver(0, m);
        }

        @Override
        public void onAck(Object key) {
            SolJniListener.onAck(handle, (Long) key);
        }

        @Override
        public void onNack(Object key, RouterException cause) {
            log(WARNING, "Session '" + client.name() + "' message " + key + " rejected: " + cause.getMessage());
            SolJniListener.onNack(handle, (Long) key, error(cause));
        }

        @Override
        public boolean onReconnecting() {
            log(WARNING, "Session '" + client.name() + "' lost its connection to '" + host + "', reconnecting");
            SolJniListener.onSessionReconnecting(handle);
            return true;
        }

        @Override
        public void onReconnected() {
            log(NOTICE, "Session '" + client.name() + "' reconnected to '" + host + "'");
            SolJniListener.onSessionReconnected(handle);
        }

        @Override
        public void onFailed(RouterException cause) {
            log(ERROR, "Session '" + client.name() + "' failed: " + cause.getMessage());
            SolJniListener.onSessionFailed(handle, error(cause));
        }
    }
}
