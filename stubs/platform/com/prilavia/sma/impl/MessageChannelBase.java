// Stand-in for the host platform's MessageChannelBase: the host's side of a channel. It normalizes
// filters and keys with the provider's key normalizer, tracks whether the channel is joined, builds
// the MessageView of each received message for the application's IEventHandler and reports send
// stability to it.
package com.prilavia.sma.impl;

import com.prilavia.event.IEventHandler;
import com.prilavia.io.IONativePacket;
import com.prilavia.lang.XString;
import com.prilavia.root.RootConfig;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaObject;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlThrowable;

public abstract class MessageChannelBase extends SmaObject implements MessageChannel {
    /** What goes on the wire for this channel: its id and name. */
    public static final class WireInfo {
        private final short channelId;
        private final XString channelName;

        private WireInfo(short channelId, XString channelName) {
            this.channelId = channelId;
            this.channelName = channelName;
        }

        public short getChannelId() {
            return channelId;
        }

        public XString getChannelNameAsRaw() {
            return channelName;
        }
    }

    protected final String tracePrefix;
    protected final MessageChannelDescriptor descriptor;
    protected final WireInfo wireInfo;
    private final MessageBusBindingBase binding;
    private final MessageChannelKeyNormalizer normalizer;
    private final XString nameRaw;
    private volatile boolean joined;
    private boolean closed;

    protected MessageChannelBase(RootConfig.ObjectConfig config, MessageChannelDescriptor descriptor, MessageBusBindingBase binding) throws SmaException {
        super(config);
        this.descriptor = descriptor;
        this.binding = binding;
        this.tracePrefix = "[" + getClass().getSimpleName() + "," + binding.getName() + "," + descriptor.getName() + "] ";
        this.normalizer = binding.keyNormalizer(descriptor);
        this.nameRaw = XString.create(descriptor.getName());
        this.wireInfo = new WireInfo(descriptor.getId(), nameRaw);
    }

    @Override
    public String getName() {
        return descriptor.getName();
    }

    public XString getNameAsRaw() {
        return nameRaw;
    }

    /** The channel's wire id; 32767 is the catch-all channel. */
    public short getId() {
        return descriptor.getId();
    }

    /** Normalizes the filters, subscribes them (doJoin) and marks the channel joined. */
    @Override
    public final synchronized void join(String[] filters, int flags) throws SmaException {
        check("join");
        if (joined)
            throw new SmaException(tracePrefix + "channel is already joined (leave it first)");
        String[] normalized = null;
        if (filters != null) {
            normalized = new String[filters.length];
            for (int i = 0; i < filters.length; i++)
                normalized[i] = normalizer.normalize(filters[i]);
        }
        doJoin(normalized, flags);
        joined = true;
        binding.onChannelJoined(this, true);
    }

    @Override
    public final synchronized void leave(int flags) throws SmaException {
        check("leave");
        if (!joined)
            throw new SmaException(tracePrefix + "channel is not joined");
        doLeave(flags);
        joined = false;
        binding.onChannelJoined(this, false);
    }

    /** Refuses a key longer than the normalizer allows, normalizes the key, sends (doSend). */
    @Override
    public final boolean send(MessageView view, int flags) throws SmaException {
        check("send");
        String key = view.getMessageKey();
        if (key != null) {
            if (key.length() > normalizer.getMaxKeyLength())
                throw new SmaException(tracePrefix + "message key is " + key.length() + " long, longer than the maximum of " + normalizer.getMaxKeyLength());
            String normalized = normalizer.normalize(key);
            if (!normalized.equals(key))
                view.setMessageKey(normalized);
        }
        return doSend(view, flags);
    }

    /**
     * Leaves a joined best-effort channel (unless the binding has failed), then closes it;
     * idempotent. A guaranteed channel is not left: its subscriptions stay on the durable queue.
     */
    @Override
    public final synchronized void close() throws SmaException {
        if (closed)
            return;
        if (joined && !binding.isFailed() && descriptor.getChannelQos() != Qos.Guaranteed)
            leave(0);
        closed = true;
        joined = false;
        try {
            doClose();
        } finally {
            binding.onChannelClosed(this);
        }
    }

    private void check(String operation) throws SmaException {
        if (closed)
            throw new SmaException(tracePrefix + "cannot " + operation + ": channel is closed");
        if (binding.isFailed())
            throw new SmaException(tracePrefix + "cannot " + operation + ": binding has failed");
    }

    /**
     * Builds the view of a received message, hands it to the handler and then acknowledges it
     * (when {@code ack} is given). A handler exception propagates and the message is not acked.
     */
    protected final void onMessage(IONativePacket packet, MessageTransportHeaders headers, short viewFactoryId, short messageType, int encodingType,
                                   int sender, int flow, long sno, long requestId, XString requestorId, XString key,
                                   MessageBusBindingBase.Acknowledger<?> ack, long originTs, long preWireTs, long postWireTs, long preDeserializeTs) {
        MessageView view = new MessageView();
        byte[] payload = new byte[packet.getLength()];
        packet.getTo(payload, 0);
        view.setPayload(payload);
        view.setMessageKey(key != null ? key.getValue() : null);
        view.setMessageTransportHeaders(headers);
        view.setVfid(viewFactoryId);
        view.setMessageType(messageType);
        view.setMessageEncodingType(encodingType);
        view.setMessageSender(sender);
        view.setMessageFlow(flow);
        view.setMessageSequenceNumber(sno);
        view.setRequestId(requestId);
        view.setRequestorId(requestorId != null ? requestorId.getValue() : null);
        view.setMessageChannel(this);
        view.setOriginTs(originTs);
        view.setPreWireTs(preWireTs);
        view.setPostWireTs(postWireTs);
        view.setPreDeserializeTs(preDeserializeTs);
        IEventHandler handler = binding.handler();
        if (handler != null)
            handler.onMessage(this, view);
        if (ack != null)
            ack.ack();
    }

    /** Reports the outcome of a guaranteed send: {@code status} null when stable, else the failure. */
    protected final void onMessageStability(MessageView view, Exception status) {
        IEventHandler handler = binding.handler();
        try {
            if (handler != null)
                handler.onMessageStability(this, view, status);
        } catch (RuntimeException e) {
            tracer.log(tracePrefix + "Event handler failed on message stability: " + UtlThrowable.prepareStackTrace(e), Tracer.Level.SEVERE);
        }
    }

    protected abstract boolean doSend(MessageView view, int flags) throws SmaException;

    protected abstract void doJoin(String[] filters, int flags) throws SmaException;

    protected abstract void doLeave(int flags) throws SmaException;

    protected abstract void doClose() throws SmaException;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + ", " + descriptor.getChannelQos() + (joined ? ", joined" : "") + (closed ? ", closed" : "") + "]";
    }
}
