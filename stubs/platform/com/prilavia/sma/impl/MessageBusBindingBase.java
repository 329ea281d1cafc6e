// Stand-in for the host platform's MessageBusBindingBase: the host's side of a bus binding. It runs
// the lifecycle (open, channels, start, close) through the binding's do* methods, keeps the
// channels and which are joined, reads the host settings from the bus properties, and hands
// events, non-X messages, inbound faults and failure to the application's IEventHandler.
package com.prilavia.sma.impl;

import com.prilavia.event.IEventHandler;
import com.prilavia.lang.XString;
import com.prilavia.root.RootConfig;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaObject;
import com.prilavia.sma.event.MessageBusBindingEvent;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlThrowable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MessageBusBindingBase extends SmaObject implements MessageBusBinding {
    /** The bus properties this base reads itself. */
    public static final Set<String> knownProperties = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        "raw_mode", "metadata_version", "topic_starts_with_channel", "set_key_on_receipt",
        "set_bus_and_channel_on_receipt", "enable_inbound_transport_headers")));

    private static final MessageChannelKeyNormalizer DEFAULT_NORMALIZER = new DefaultMessageChannelKeyNormalizer();

    private enum State { CREATED, OPEN, STARTED, CLOSED }

    /**
     * Acknowledges one received message. {@link #ack()} runs doAck, then doReset, then gives the
     * acknowledger back to the pool it was taken from.
     */
    public abstract static class Acknowledger<T extends Acknowledger<T>> implements UtlPool.Item<T> {
        private UtlPool<T> pool;

        /** @param binding the binding whose messages it acknowledges */
        protected Acknowledger(MessageBusBindingBase binding) {
        }

        @Override
        public final void setPool(UtlPool<T> pool) {
            this.pool = pool;
        }

        @SuppressWarnings("unchecked")
        public final void ack() {
            doAck();
            doReset();
            UtlPool<T> p = pool;
            pool = null;
            if (p != null)
                p.put((T) this);
        }

        protected abstract void doAck();

        protected abstract void doReset();
    }

    protected final String tracePrefix;
    protected final MessageBusDescriptor descriptor;
    protected final String userName;
    protected final boolean topicStartsWithChannel;
    protected final boolean setBusAndChannelOnReceipt;
    protected final boolean setKeyOnReceipt;
    private final boolean rawMode;
    private final int metadataVersion;
    private final boolean enableInboundTransportHeaders;
    private final IEventHandler handler;
    private final Map<String, MessageChannel> channels = new LinkedHashMap<String, MessageChannel>();
    private volatile MessageChannelBase[] joined = new MessageChannelBase[0];
    private final AtomicBoolean failed = new AtomicBoolean();
    private MessagingProviderBase provider;
    private State state = State.CREATED;

    protected MessageBusBindingBase(RootConfig.ObjectConfig config, String userName, MessageBusDescriptor descriptor, IEventHandler handler) throws SmaException {
        super(config);
        this.userName = userName;
        this.descriptor = descriptor;
        this.handler = handler;
        this.tracePrefix = "[" + getClass().getSimpleName() + "," + descriptor.getName() + "] ";
        Properties props = descriptor.getProviderConfig();
        rawMode = setting(props, "raw_mode", false);
        topicStartsWithChannel = setting(props, "topic_starts_with_channel", true);
        setKeyOnReceipt = setting(props, "set_key_on_receipt", false);
        setBusAndChannelOnReceipt = setting(props, "set_bus_and_channel_on_receipt", false);
        enableInboundTransportHeaders = setting(props, "enable_inbound_transport_headers", false);
        String version = props.getProperty("metadata_version", "2");
        try {
            metadataVersion = Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            throw new SmaException(tracePrefix + "invalid 'metadata_version' value '" + version + "'", e);
        }
    }

    private static boolean setting(Properties props, String key, boolean dflt) {
        String v = props.getProperty(key);
        return v == null ? dflt : Boolean.parseBoolean(v.trim());
    }

    final void setProvider(MessagingProviderBase provider) {
        this.provider = provider;
    }

    /** The key normalizer of the provider that created this binding (the default one without). */
    final MessageChannelKeyNormalizer keyNormalizer(MessageChannelDescriptor descriptor) {
        return provider != null ? provider.getMessageChannelKeyNormalizer(descriptor) : DEFAULT_NORMALIZER;
    }

    final IEventHandler handler() {
        return handler;
    }

    @Override
    public String getName() {
        return descriptor.getName();
    }

    public String getUserName() {
        return userName;
    }

    /** No metadata is sent, inbound metadata is ignored and all messages go to the catch-all channel. */
    public boolean rawMode() {
        return rawMode;
    }

    /** Topics and subscriptions start with "channel/". */
    public boolean topicStartsWithChannel() {
        return topicStartsWithChannel;
    }

    /** A received message's topic becomes its key. */
    public boolean isSetKeyOnReceipt() {
        return setKeyOnReceipt;
    }

    public boolean isEnableInboundTransportHeaders() {
        return enableInboundTransportHeaders;
    }

    public int getMetadataVersion() {
        return metadataVersion;
    }

    /** The stand-in keeps no latency statistics: null. */
    public MessageLatencyManager getLatencyManager() {
        return null;
    }

    @Override
    public boolean isFailed() {
        return failed.get();
    }

    @Override
    public final synchronized void open() throws SmaException {
        expect(State.CREATED, "open");
        doOpen();
        state = State.OPEN;
    }

    @Override
    public final synchronized MessageChannel getMessageChannel(MessageChannelDescriptor descriptor) throws SmaException {
        if (state != State.OPEN && state != State.STARTED)
            throw new SmaException(tracePrefix + "cannot get channel '" + descriptor.getName() + "': binding is " + state);
        MessageChannel channel = channels.get(descriptor.getName());
        if (channel == null) {
            channel = doGetMessageChannel(descriptor);
            channels.put(descriptor.getName(), channel);
        }
        return channel;
    }

    @Override
    public final synchronized void start() throws SmaException {
        expect(State.OPEN, "start");
        doStart();
        state = State.STARTED;
    }

    /** Closes the channels, then the binding; a second call does nothing. */
    @Override
    public final void close() throws SmaException {
        List<MessageChannel> open;
        synchronized (this) {
            if (state == State.CLOSED)
                return;
            state = State.CLOSED;
            open = new ArrayList<MessageChannel>(channels.values());
        }
        for (MessageChannel channel : open) {
            try {
                channel.close();
            } catch (SmaException e) {
                tracer.log(tracePrefix + "Error closing channel '" + channel.getName() + "': " + e.getMessage(), Tracer.Level.WARNING);
            }
        }
        doClose();
    }

    private void expect(State expected, String operation) throws SmaException {
        if (state != expected)
            throw new SmaException(tracePrefix + "cannot " + operation + ": binding is " + state);
    }

    final synchronized void onChannelJoined(MessageChannelBase channel, boolean isJoined) {
        List<MessageChannelBase> now = new ArrayList<MessageChannelBase>(Arrays.asList(joined));
        now.remove(channel);
        if (isJoined)
            now.add(channel);
        joined = now.toArray(new MessageChannelBase[0]);
    }

    final synchronized void onChannelClosed(MessageChannelBase channel) {
        onChannelJoined(channel, false);
        channels.remove(channel.getName(), channel);
    }

    /** The joined channel with id 32767, or null. */
    protected final MessageChannel getCatchAllChannel() {
        for (MessageChannelBase channel : joined)
            if (channel.getId() == Short.MAX_VALUE)
                return channel;
        return null;
    }

    /**
     * The joined channel with this name, or with this id when the name is empty; else the joined
     * catch-all channel; else null.
     */
    protected final MessageChannel findMessageChannelForInboundMessageDispatch(XString name, short id) {
        boolean byId = name == null || name.serializedLength() == 0;
        for (MessageChannelBase channel : joined)
            if (byId ? channel.getId() == id : name.equals(channel.getNameAsRaw()))
                return channel;
        return getCatchAllChannel();
    }

    /** Hands a message without metadata to the handler, then acknowledges it. */
    protected void onNonXMessage(long messageId, String topic, MessageTransportHeaders headers, byte[] message, Acknowledger<?> ack) {
        if (handler != null)
            handler.onNonXMessage(this, messageId, topic, message);
        if (ack != null)
            ack.ack();
    }

    /** Hands an inbound message the binding could not handle to the handler, then acknowledges it. */
    protected void onInboundMessageHandlingFault(long messageId, String topic, MessageChannel channel, MessageTransportHeaders headers,
                                                 byte[] serializedMetadata, byte[] serializedMessage, Acknowledger<?> ack, Exception cause) {
        if (handler != null)
            handler.onInboundMessageHandlingFault(this, messageId, topic, serializedMetadata, serializedMessage, cause);
        if (ack != null)
            ack.ack();
    }

    protected void onEvent(MessageBusBindingEvent event) {
        try {
            if (handler != null)
                handler.onEvent(event);
        } catch (RuntimeException e) {
            tracer.log(tracePrefix + "Event handler failed on " + event + ": " + UtlThrowable.prepareStackTrace(e), Tracer.Level.SEVERE);
        }
    }

    /** Marks the binding failed and tells the handler (once). */
    protected void onFail(Exception cause) {
        if (!failed.compareAndSet(false, true)) {
            tracer.log(tracePrefix + "Further failure of failed binding: " + cause, Tracer.Level.WARNING);
            return;
        }
        tracer.log(tracePrefix + "Binding failed: " + UtlThrowable.prepareStackTrace(cause), Tracer.Level.SEVERE);
        try {
            if (handler != null)
                handler.onFail(this, cause);
        } catch (RuntimeException e) {
            tracer.log(tracePrefix + "Event handler failed on binding failure: " + UtlThrowable.prepareStackTrace(e), Tracer.Level.SEVERE);
        }
    }

    protected abstract void doOpen() throws SmaException;

    protected abstract MessageChannel doGetMessageChannel(MessageChannelDescriptor descriptor) throws SmaException;

    protected abstract void doStart() throws SmaException;

    protected abstract void doFlush() throws SmaException;

    protected abstract boolean doCanFail();

    protected abstract boolean doAcksRequireFlush();

    protected abstract void doClose() throws SmaException;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + ", " + state + (failed.get() ? ", failed" : "") + "]";
    }
}
