// Stand-in for a Solace message broker (none can run here): an in-process router that the JCSMP
// and JNI stand-ins share.
package solstub;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One message VPN on one host; every client connecting with that host and VPN meets here.
 * It holds the clients' topic subscriptions, the queues with their subscriptions and spooled
 * messages, and answers SEMP show-queue requests on {@code #SEMP/<name>/SHOW}. All state is
 * guarded by the router's monitor. Callbacks to a client run on its own delivery thread, in order.
 */
public final class Router {

    /** A client's callbacks, all on its delivery thread. */
    public interface Events {
        /** A direct message matching one of the client's subscriptions (only while started). */
        void onMessage(Message m);

        /** The persistent message published with this key is spooled. */
        void onAck(Object key);

        /** The persistent message published with this key is refused. */
        void onNack(Object key, RouterException cause);

        /** The connection is lost and the client is about to retry; false gives up at once. */
        boolean onReconnecting();

        /** The connection is back: subscriptions (when reapplied) and flows are in force. */
        void onReconnected();

        /** The client gave up reconnecting and is closed. */
        void onFailed(RouterException cause);
    }

    /** A client's counters. */
    public enum Stat {
        MSGS_SENT, BYTES_SENT, PERSISTENT_MSGS_SENT, DIRECT_MSGS_SENT, MSGS_SENT_CONFIRMED,
        MSGS_RECEIVED, BYTES_RECEIVED, PERSISTENT_MSGS_RECEIVED, DIRECT_MSGS_RECEIVED, MSGS_RECEIVED_ACKED
    }

    /** Max bind count of every queue. */
    public static final int MAX_BIND_COUNT = 1000;

    private static final Map<String, Router> ROUTERS = new HashMap<>();
    private static final AtomicLong MESSAGE_IDS = new AtomicLong();
    private static final Logger LOG = Logger.getLogger("solstub");
    private static final Runnable STOP = () -> { };
    private static long vpnIds;

    private final String _name;
    private final String _vpn;
    private final long _vpnId;
    private final Map<String, Client> _clients = new LinkedHashMap<>();
    private final Map<String, Queue> _queues = new LinkedHashMap<>();
    private boolean _down;
    private int _sempReplyLimit = 10000;
    private String _sempVersion = "soltr/7_1_1";

    private Router(String host, String vpn, long vpnId) {
        String name = host.replaceFirst("^[A-Za-z]+://", "").replaceAll("[^A-Za-z0-9_-]", "_");
        _name = name.isEmpty() ? "router" : name;
        _vpn = vpn;
        _vpnId = vpnId;
    }

    /** The router for this host and VPN (a null VPN is "default"), made on first use. */
    public static Router get(String host, String vpn) {
        String v = vpn == null || vpn.isEmpty() ? "default" : vpn;
        synchronized (ROUTERS) {
            return ROUTERS.computeIfAbsent(host + "\n" + v, k -> new Router(host, v, ++vpnIds));
        }
    }

    /** Router name, as a peer's capability and in SEMP topics: the host with other chars as '_'. */
    public String name() {
        return _name;
    }

    public String vpn() {
        return _vpn;
    }

    final long vpnId() {
        return _vpnId;
    }

    /** A new, unconnected client. Its events go to the given handler. */
    public Client newClient(String clientName, Events events) {
        return new Client(clientName, events);
    }

    /**
     * Takes the router down or brings it back. Going down drops every client's connection; each
     * then retries as it was told at connect().
     */
    public synchronized void setDown(boolean down) {
        _down = down;
        if (down) {
            for (Client c : new ArrayList<>(_clients.values())) {
                c.lost();
            }
        }
    }

    /** Most subscriptions one SEMP reply may hold; a larger reply is a limit-error. */
    public synchronized void setSempReplyLimit(int limit) {
        _sempReplyLimit = limit;
    }

    public synchronized int sempReplyLimit() {
        return _sempReplyLimit;
    }

    /** The router's SEMP version; a request in another version gets a parse-error. */
    public synchronized void setSempVersion(String version) {
        _sempVersion = version;
    }

    public synchronized String sempVersion() {
        return _sempVersion;
    }

    /** Names of the connected clients. */
    public synchronized List<String> clientNames() {
        return new ArrayList<>(_clients.keySet());
    }

    /** Names of the queues, in provisioning order. */
    public synchronized List<String> queueNames() {
        return new ArrayList<>(_queues.keySet());
    }

    /** A queue's subscriptions in their stable order, or null when there is no such queue. */
    public synchronized List<String> queueSubscriptions(String queue) {
        Queue q = _queues.get(queue);
        return q == null ? null : new ArrayList<>(q.subscriptions);
    }

    /** Messages spooled on a queue and not yet acked, or -1 when there is no such queue. */
    public synchronized int spooledCount(String queue) {
        Queue q = _queues.get(queue);
        return q == null ? -1 : q.spooled.size();
    }

    /**
     * Solace topic matching: levels split on '/'; a level "*" matches any one level, "ab*" any
     * level starting with "ab"; a last level "&gt;" matches one or more remaining levels.
     */
    static boolean matches(String subscription, String topic) {
        String[] s = subscription.split("/", -1);
        String[] t = topic.split("/", -1);
        for (int i = 0; i < s.length; i++) {
            if (i == s.length - 1 && s[i].equals(">")) {
                return t.length > i;
            }
            if (i >= t.length) {
                return false;
            }
            boolean prefix = s[i].indexOf('*') == s[i].length() - 1;
            if (prefix ? !t[i].startsWith(s[i].substring(0, s[i].length() - 1)) : !s[i].equals(t[i])) {
                return false;
            }
        }
        return s.length == t.length;
    }

    private static void checkTopic(String topic) throws RouterException {
        if (topic == null || topic.isEmpty() || topic.length() > 250) {
            throw new RouterException(RouterException.INVALID_TOPIC_SYNTAX, "Invalid Topic Syntax '" + topic + "'");
        }
    }

    private Queue findQueue(String name) throws RouterException {
        Queue q = _queues.get(name);
        if (q == null) {
            throw new RouterException(RouterException.UNKNOWN_QUEUE_NAME, "Unknown Queue '" + name + "'");
        }
        return q;
    }

    /** Hands each unassigned spooled message to a started flow; holds the monitor. */
    private void dispatch(Queue q) {
        for (Spooled s : q.spooled.values()) {
            if (s.owner == null) {
                Flow f = q.pick();
                if (f == null) {
                    return;
                }
                s.owner = f;
                f.deliver(s.message.copy());
            }
        }
    }

    /** A provisioned queue. */
    static final class Queue {
        final String name;
        final long quotaBytes;
        final boolean exclusive;
        final Set<String> subscriptions = new LinkedHashSet<>();
        final Map<Long, Spooled> spooled = new LinkedHashMap<>();
        final List<Flow> flows = new ArrayList<>();
        long bytes;
        int next;

        Queue(String name, long quotaBytes, boolean exclusive) {
            this.name = name;
            this.quotaBytes = quotaBytes;
            this.exclusive = exclusive;
        }

        /** The next started flow (round robin), or the first bound one when exclusive. */
        Flow pick() {
            if (exclusive) {
                return !flows.isEmpty() && flows.get(0).gate.started ? flows.get(0) : null;
            }
            for (int i = 0; i < flows.size(); i++) {
                Flow f = flows.get(Math.floorMod(next++, flows.size()));
                if (f.gate.started) {
                    return f;
                }
            }
            return null;
        }

        boolean matches(String topic) {
            for (String s : subscriptions) {
                if (Router.matches(s, topic)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final class Spooled {
        final Message message;
        final int size;
        Flow owner;

        Spooled(Message message) {
            this.message = message;
            this.size = Math.max(1, message.size());
        }
    }

    /** One connected session: subscriptions, flows, counters and a daemon delivery thread. */
    public final class Client {
        private final String _clientName;
        private final Events _events;
        private final Set<String> _subscriptions = new LinkedHashSet<>();
        private final List<Flow> _flows = new ArrayList<>();
        private final AtomicLongArray _stats = new AtomicLongArray(Stat.values().length);
        private final LinkedBlockingQueue<Runnable> _tasks = new LinkedBlockingQueue<>();
        private final Gate _direct = new Gate();
        private int _reconnectRetries;
        private long _retryWaitMillis;
        private boolean _reapply;
        private boolean _connected;
        private boolean _closed;
        private Thread _thread;

        private Client(String clientName, Events events) {
            _clientName = clientName;
            _events = events;
        }

        public String name() {
            return _clientName;
        }

        /**
         * Connects, retrying every retryWaitMillis up to connectRetries times while the router is
         * down. A lost connection is retried up to reconnectRetries times (negative: forever);
         * reapplySubscriptions keeps the topic subscriptions over a reconnect. Connecting a
         * connected client does nothing.
         */
        public void connect(int connectRetries, int reconnectRetries, long retryWaitMillis, boolean reapplySubscriptions)
                throws RouterException {
            for (int i = 0; ; i++) {
                synchronized (Router.this) {
                    if (_closed) {
                        throw new RouterException(0, "Client '" + _clientName + "' is closed");
                    }
                    if (_connected) {
                        return;
                    }
                    if (!_down) {
                        _reconnectRetries = reconnectRetries;
                        _retryWaitMillis = retryWaitMillis;
                        _reapply = reapplySubscriptions;
                        join();
                        if (_thread == null) {
                            _thread = new Thread(this::run, "solstub-" + _clientName);
                            _thread.setDaemon(true);
                            _thread.start();
                        }
                        return;
                    }
                }
                if (connectRetries >= 0 && i >= connectRetries) {
                    throw new RouterException(0, "Router '" + _name + "' is down");
                }
                sleep(retryWaitMillis);
            }
        }

        public boolean isConnected() {
            synchronized (Router.this) {
                return _connected;
            }
        }

        /** Adds a topic subscription; false when the client already has it. */
        public boolean subscribe(String topic) throws RouterException {
            checkTopic(topic);
            synchronized (Router.this) {
                checkConnected();
                return _subscriptions.add(topic);
            }
        }

        /** Removes a topic subscription; false when the client does not have it. */
        public boolean unsubscribe(String topic) throws RouterException {
            synchronized (Router.this) {
                checkConnected();
                return _subscriptions.remove(topic);
            }
        }

        /**
         * Creates a durable queue. quotaMb is its spool quota in MB (0: no room, negative: no
         * limit). An existing queue fails with ENDPOINT_ALREADY_EXISTS unless ignoreExisting.
         */
        public void provision(String queue, int quotaMb, boolean exclusive, boolean ignoreExisting) throws RouterException {
            synchronized (Router.this) {
                checkConnected();
                if (_queues.containsKey(queue)) {
                    if (ignoreExisting) {
                        return;
                    }
                    throw new RouterException(RouterException.ENDPOINT_ALREADY_EXISTS, "Endpoint Already Exists '" + queue + "'");
                }
                _queues.put(queue, new Queue(queue, quotaMb < 0 ? -1 : quotaMb * 1048576L, exclusive));
            }
        }

        /** Adds a topic subscription to a queue; false when the queue already has it. */
        public boolean addQueueSubscription(String queue, String topic) throws RouterException {
            checkTopic(topic);
            synchronized (Router.this) {
                checkConnected();
                return findQueue(queue).subscriptions.add(topic);
            }
        }

        /** Removes a topic subscription from a queue; false when the queue does not have it. */
        public boolean removeQueueSubscription(String queue, String topic) throws RouterException {
            synchronized (Router.this) {
                checkConnected();
                return findQueue(queue).subscriptions.remove(topic);
            }
        }

        /**
         * Publishes to m.topic. A persistent message is spooled to every queue with a matching
         * subscription, then acked (or, when a queue is over quota, nacked and spooled nowhere) with
         * ackKey on this client's thread. Accepted messages also reach matching direct subscribers.
         */
        public void publish(Message m, Object ackKey) throws RouterException {
            checkTopic(m.topic);
            synchronized (Router.this) {
                checkConnected();
                Message msg = m.copy();
                msg.id = 0;
                msg.redelivered = false;
                count(msg, true);
                if (msg.persistent) {
                    List<Queue> targets = new ArrayList<>();
                    for (Queue q : _queues.values()) {
                        if (q.matches(msg.topic)) {
                            if (q.quotaBytes >= 0 && q.bytes + Math.max(1, msg.size()) > q.quotaBytes) {
                                RouterException nack = new RouterException(RouterException.SPOOL_OVER_QUOTA,
                                        "Spool Over Quota (queue '" + q.name + "')");
                                post(() -> _events.onNack(ackKey, nack));
                                return;
                            }
                            targets.add(q);
                        }
                    }
                    for (Queue q : targets) {
                        Spooled s = new Spooled(msg.copy());
                        s.message.id = MESSAGE_IDS.incrementAndGet();
                        q.spooled.put(s.message.id, s);
                        q.bytes += s.size;
                        dispatch(q);
                    }
                    post(() -> {
                        _stats.incrementAndGet(Stat.MSGS_SENT_CONFIRMED.ordinal());
                        _events.onAck(ackKey);
                    });
                }
                for (Client c : _clients.values()) {
                    if (c.subscribed(msg.topic)) {
                        Message d = msg.copy();
                        d.persistent = false;
                        c._direct.offer(() -> {
                            c.count(d, false);
                            c._events.onMessage(d);
                        });
                    }
                }
            }
        }

        /**
         * Sends a request and waits for the reply. The router itself answers SEMP requests on
         * {@code #SEMP/<name>/SHOW} (request XML in the attachment, or else the content; reply XML
         * in the attachment). Others go to direct subscribers, and as nobody here replies they time
         * out.
         */
        public Message request(Message m, long timeoutMillis) throws RouterException {
            if (("#SEMP/" + _name + "/SHOW").equals(m.topic)) {
                synchronized (Router.this) {
                    checkConnected();
                    count(m, true);
                    Message reply = new Message();
                    reply.topic = m.topic;
                    reply.attachment = Semp.reply(Router.this, m.attachment != null ? m.attachment : m.content);
                    count(reply, false);
                    return reply;
                }
            }
            Message req = m.copy();
            req.persistent = false;
            publish(req, null);
            sleep(timeoutMillis);
            throw new RouterException(0, "Request on '" + m.topic + "' timed out after " + timeoutMillis + " ms");
        }

        /** Starts direct delivery; messages that arrived while stopped follow in order. */
        public void start() {
            _direct.start();
        }

        /** Stops direct delivery; arriving messages are held until start(). */
        public void stop() {
            _direct.stop();
        }

        /** Binds a stopped flow to a queue; its handler gets the spooled messages, on this client's thread. */
        public Flow bind(String queue, Consumer<Message> handler) throws RouterException {
            synchronized (Router.this) {
                checkConnected();
                Flow f = new Flow(this, queue, handler);
                f.bind();
                _flows.add(f);
                return f;
            }
        }

        public long stat(Stat s) {
            return _stats.get(s.ordinal());
        }

        /**
         * Disconnects for good: flows unbind (their unacked messages go back to the queue) and
         * callbacks not yet run are dropped.
         */
        public void close() {
            synchronized (Router.this) {
                if (_closed) {
                    return;
                }
                _closed = true;
                leave();
                for (Flow f : new ArrayList<>(_flows)) {
                    f.close();
                }
                _tasks.clear();
                _tasks.add(STOP);
            }
        }

        public boolean isClosed() {
            synchronized (Router.this) {
                return _closed;
            }
        }

        private void checkConnected() throws RouterException {
            if (!_connected) {
                throw new RouterException(0, _closed ? "Client '" + _clientName + "' is closed"
                        : _down ? "Router '" + _name + "' is down"
                        : "Client '" + _clientName + "' is not connected to router '" + _name + "'");
            }
        }

        private boolean subscribed(String topic) {
            for (String s : _subscriptions) {
                if (matches(s, topic)) {
                    return true;
                }
            }
            return false;
        }

        private void count(Message m, boolean sent) {
            _stats.incrementAndGet((sent ? Stat.MSGS_SENT : Stat.MSGS_RECEIVED).ordinal());
            _stats.addAndGet((sent ? Stat.BYTES_SENT : Stat.BYTES_RECEIVED).ordinal(), m.size());
            Stat kind = m.persistent ? (sent ? Stat.PERSISTENT_MSGS_SENT : Stat.PERSISTENT_MSGS_RECEIVED)
                    : (sent ? Stat.DIRECT_MSGS_SENT : Stat.DIRECT_MSGS_RECEIVED);
            _stats.incrementAndGet(kind.ordinal());
        }

        /** Joins the router and rebinds the flows; holds the monitor. */
        private void join() throws RouterException {
            if (_clients.containsKey(_clientName)) {
                throw new RouterException(RouterException.CLIENT_NAME_ALREADY_IN_USE,
                        "Client Name Already In Use '" + _clientName + "'");
            }
            _clients.put(_clientName, this);
            _connected = true;
            for (Flow f : _flows) {
                try {
                    f.bind();
                } catch (RouterException e) {
                    LOG.log(Level.WARNING, "Flow of client '" + _clientName + "' not rebound: " + e.getMessage());
                }
            }
        }

        /** Leaves the router and unbinds the flows; holds the monitor. */
        private void leave() {
            if (_connected) {
                _clients.remove(_clientName, this);
                _connected = false;
            }
            for (Flow f : _flows) {
                f.unbind();
            }
        }

        /** The router went down; holds the monitor. */
        private void lost() {
            leave();
            if (!_reapply) {
                _subscriptions.clear();
            }
            post(this::reconnect);
        }

        /** Runs on the delivery thread after a connection loss. */
        private void reconnect() {
            if (isClosed()) {
                return;
            }
            boolean retry = _events.onReconnecting();
            for (int i = 0; retry && (_reconnectRetries < 0 || i < _reconnectRetries); i++) {
                sleep(_retryWaitMillis);
                synchronized (Router.this) {
                    if (_closed) {
                        return;
                    }
                    if (!_down && !_clients.containsKey(_clientName)) {
                        try {
                            join();
                        } catch (RouterException e) {
                            continue;
                        }
                    }
                }
                if (isConnected()) {
                    _events.onReconnected();
                    return;
                }
            }
            close();
            _events.onFailed(new RouterException(0, "Connection to router '" + _name + "' lost; gave up reconnecting"));
        }

        private void post(Runnable task) {
            _tasks.add(task);
        }

        private void run() {
            for (;;) {
                Runnable task;
                try {
                    task = _tasks.take();
                } catch (InterruptedException e) {
                    return;
                }
                if (task == STOP) {
                    return;
                }
                try {
                    task.run();
                } catch (Throwable t) {
                    LOG.log(Level.WARNING, "Callback of client '" + _clientName + "' failed", t);
                }
            }
        }

        /**
         * Starts and stops a delivery stream on the client's thread: while stopped, deliveries are
         * held and later replayed in order.
         */
        final class Gate {
            volatile boolean started;
            private final ArrayDeque<Runnable> _held = new ArrayDeque<>();

            void offer(Runnable delivery) {
                post(() -> {
                    if (started && _held.isEmpty()) {
                        delivery.run();
                    } else {
                        _held.add(delivery);
                    }
                });
            }

            void start() {
                started = true;
                post(() -> {
                    while (started && !_held.isEmpty()) {
                        _held.poll().run();
                    }
                });
            }

            void stop() {
                started = false;
            }
        }
    }

    /** A client's flow bound to a queue: delivers its spooled messages with ids, in order. */
    public final class Flow {
        private final Client _client;
        private final String _queue;
        private final Consumer<Message> _handler;
        final Client.Gate gate;
        private Queue _bound;
        private boolean _closed;
        private volatile int _generation;

        private Flow(Client client, String queue, Consumer<Message> handler) {
            _client = client;
            _queue = queue;
            _handler = handler;
            gate = client.new Gate();
        }

        /** Starts delivery. */
        public void start() throws RouterException {
            synchronized (Router.this) {
                if (_closed) {
                    throw new RouterException(0, "Flow on queue '" + _queue + "' is closed");
                }
                gate.start();
                if (_bound != null) {
                    dispatch(_bound);
                }
            }
        }

        /** Stops delivery; messages already handed to the flow are held until start(). */
        public void stop() {
            synchronized (Router.this) {
                gate.stop();
            }
        }

        /** Acks a delivered message: it leaves the queue. Unknown ids are ignored. */
        public void ack(long id) {
            synchronized (Router.this) {
                Queue q = _queues.get(_queue);
                Spooled s = q == null ? null : q.spooled.remove(id);
                if (s != null) {
                    q.bytes -= s.size;
                    _client._stats.incrementAndGet(Stat.MSGS_RECEIVED_ACKED.ordinal());
                }
            }
        }

        /** Unbinds: unacked messages go back to the queue, to be redelivered. */
        public void close() {
            synchronized (Router.this) {
                if (!_closed) {
                    _closed = true;
                    gate.stop();
                    unbind();
                    _client._flows.remove(this);
                }
            }
        }

        private void bind() throws RouterException {
            Queue q = findQueue(_queue);
            if (q.flows.size() >= MAX_BIND_COUNT) {
                throw new RouterException(RouterException.MAX_CLIENTS_FOR_QUEUE, "Max clients exceeded for queue '" + _queue + "'");
            }
            q.flows.add(this);
            _bound = q;
            dispatch(q);
        }

        private void unbind() {
            Queue q = _bound;
            if (q == null) {
                return;
            }
            _bound = null;
            _generation++;
            q.flows.remove(this);
            for (Spooled s : q.spooled.values()) {
                if (s.owner == this) {
                    s.owner = null;
                    s.message.redelivered = true;
                }
            }
            dispatch(q);
        }

        private void deliver(Message m) {
            int generation = _generation;
            gate.offer(() -> {
                if (generation == _generation) {
                    _client.count(m, false);
                    _handler.accept(m);
                }
            });
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
