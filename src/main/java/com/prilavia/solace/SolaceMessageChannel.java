/*
 * Connects a messaging channel to Solace sessions. On send, a message view is serialized according
 * to its encoding type, optionally paired with version 1–3 metadata, routed to a topic derived
 * from its key, and passed to sendSession. On receive, raw native-memory messages are decoded into
 * metadata fields, a message type and optional transport headers, then dispatched through the base
 * class. Join and leave subscribe or unsubscribe each filter on receiveSession, using guaranteed
 * or best-effort calls according to the channel QoS. The filters from the last join are kept so
 * that leave can undo them.
 */
package com.prilavia.solace;

import com.prilavia.io.IIOBufferBackedEntity;
import com.prilavia.io.IOBuffer;
import com.prilavia.io.IONativePacket;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageMetadata;
import com.prilavia.sma.MessageMetadataFactory;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageWaypointListener;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessageChannelBase;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlBuffer;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlTime;

/**
 * Channel carried over Solace sessions: sends go through sendSession and subscriptions through
 * receiveSession. The keyed topic buffer, native packet, requestor id builder and varint scratch
 * holders are single instances reused on every call, so each send or receive overwrites what the
 * previous one left in them.
 */
final class SolaceMessageChannel extends MessageChannelBase
{
    /**
     * Source of configuration (topic prefixing, raw mode, metadata version, inbound headers, key
     * on receipt), acknowledgers for inbound messages, and close notification.
     */
    private final SolaceMessageBusBinding binding;
    /**
     * Used only by doSend; receiving and subscriptions go through receiveSession.
     */
    private final SolaceSession sendSession;
    private final SolaceSession receiveSession;
    /**
     * Computed once from the channel name, so channel "orders" gives the prefix "orders/" for
     * every keyed topic.
     */
    private final XString dynamicTopicPrefix;
    /**
     * Shared buffer for prefixed keys, rewritten in place, so a returned keyed topic holds only
     * until the next resolveTopic call.
     */
    private final XString dynamicTopic;
    /**
     * The channel topic, the channel name.
     */
    private final XString topic;
    /**
     * Reused target for the requestor id read from inbound metadata, so the value handed to a
     * dispatch is overwritten by the next inbound message.
     */
    private final XString requestorIdBuilder;
    /**
     * Re-initialised over the native memory of each inbound message before dispatch; it wraps that
     * memory rather than owning a copy.
     */
    private final IONativePacket ioNativePacket;
    @SuppressWarnings("unused")
    private final boolean isJNI;
    /**
     * Filters from the last successful doJoin, which doLeave unsubscribes from again; null before
     * any join, or after a join made without filters.
     */
    private String[] filters;

    /**
     * Both sessions are supplied by the caller; only the fixed channel topic and the prefix depend
     * on the descriptor's name.
     */
    SolaceMessageChannel(MessageChannelDescriptor descriptor, SolaceMessageBusBinding binding, SolaceSession sendSession, SolaceSession receiveSession, boolean isJNI) throws SmaException {
        super(null, descriptor, binding);
        this.binding = binding;
        this.sendSession = sendSession;
        this.receiveSession = receiveSession;
        this.dynamicTopicPrefix = XString.create(descriptor.getName() + "/");
        this.dynamicTopic = XString.create(256);
        this.topic = XString.create(256);
        // The static topic is the bare channel name, used whenever no key or filter is given.
        this.topic.setValue(descriptor.getName());
        this.requestorIdBuilder = XString.create(256);
        this.ioNativePacket = new IONativePacket();
        this.isJNI = isJNI;
    }

    // constructs topic by concatenating channel and filter/key
    private final XString resolveTopic(final XString keyOrFilter, final boolean topicStartsWithChannel) {
        // There are three outcomes. With key "EU" and prefixing on, dynamicTopic becomes
        // "orders/EU". With prefixing off, the caller's own "EU" object is returned unchanged.
        // With a null or empty key, the static "orders" topic is returned whatever the prefix
        // flag.
        if (tracer.debug)
            tracer.log(tracePrefix + "Constructing topic using [keyOrFilter=" + keyOrFilter + ", topicStartsWithChannel=" + topicStartsWithChannel + "]...", Tracer.Level.DEBUG);
        if (keyOrFilter != null && keyOrFilter.length() != 0) {
            if (topicStartsWithChannel) {
                if (tracer.debug)
                    tracer.log(tracePrefix + "...keyOrFilter is not null and topic starts with channel. preparing topic...", Tracer.Level.DEBUG);
                // The buffer still holds the previous keyed topic, so it is cleared first;
                // otherwise successive keys would pile up after each other.
                dynamicTopic.clear(false);
                dynamicTopic.append(dynamicTopicPrefix).append(keyOrFilter);
                return dynamicTopic;
            }
            else {
                if (tracer.debug)
                    tracer.log(tracePrefix + "...keyOrFilter is not null and topic does not starts with channel. using keyOrFilter as topic...", Tracer.Level.DEBUG);
                return keyOrFilter;
            }
        }
        else {
            if (tracer.debug)
                tracer.log(tracePrefix + "...keyOrFilter is null. using static topic", Tracer.Level.DEBUG);
            return topic;
        }
    }

    // subscribes to the given filter/key
    private final void subscribe(final String filter, final boolean topicStartsWithChannel) throws SmaException {
        // Each filter string is wrapped in a new XString, and a null filter stays null so
        // resolveTopic falls back to the channel topic.
        XString topic = resolveTopic(filter == null ? null : XString.create(filter), topicStartsWithChannel);
        // Guaranteed QoS uses a guaranteed subscription and any other QoS a best-effort one;
        // unsubscribe makes the same choice so each subscription is removed through its matching
        // call.
        if (descriptor.getChannelQos() == MessageChannel.Qos.Guaranteed) {
            if (tracer.debug)
                tracer.log(tracePrefix + "Subscribing to (guaranteed) topic '" + topic + "'...", Tracer.Level.DEBUG);
            receiveSession.subscribeGuaranteed(this, topic);
        } else {
            if (tracer.debug)
                tracer.log(tracePrefix + "Subscribing to (best effort) topic '" + topic + "'...", Tracer.Level.DEBUG);
            receiveSession.subscribe(this, topic);
        }
    }

    // unsubscribes from the given filter/key
    private final void unsubscribe(final String filter, final boolean topicStartsWithChannel) throws SmaException {
        // Resolves the topic exactly as subscribe does, so the same filter and prefix flag reach
        // the same topic string that was subscribed.
        XString topic = resolveTopic(filter == null ? null : XString.create(filter), topicStartsWithChannel);
        if (descriptor.getChannelQos() == MessageChannel.Qos.Guaranteed) {
            if (tracer.debug)
                tracer.log(tracePrefix + "Unsubscribing from (guaranteed) topic '" + topic + "'...", Tracer.Level.DEBUG);
            receiveSession.unsubscribeGuaranteed(this, topic);
        } else {
            if (tracer.debug)
                tracer.log(tracePrefix + "Unsubscribing from (best effort) topic '" + topic + "'...", Tracer.Level.DEBUG);
            receiveSession.unsubscribe(this, topic);
        }
    }

    /**
     * Scratch holder for the varint decode on the send path, kept apart from recvDesyncLength so
     * sending and receiving do not share it.
     */
    private final SolaceProtobufUtil.VarintDesyncLength sendDesyncLength = new SolaceProtobufUtil.VarintDesyncLength();

    /**
     * Reads the first varint at offset 0 as a protobuf tag and drops its three wire-type bits to
     * get the field number. A first byte 0x08 gives 8 >>> 3 = 1, so the result is true; 0x12 gives
     * 18 >>> 3 = 2, so it is false. A null buffer is treated as not having the type.
     */
    private final boolean messageViewTypeAlreadySet(final IOBuffer buffer) {
        return buffer != null
               ? (
                 SolaceProtobufUtil.desyncVarint32(buffer, 0, sendDesyncLength) >>> 3) == 1
               : false;
    }

    /**
     * Writes the tag 8, which is field 1 shifted left by 3 with varint wire type 0, then the type
     * as a varint right after it. syncVarint32 returns the number of bytes written, which moves
     * the offset on. Type 5 becomes the bytes 0x08 0x05.
     */
    private final void setMessageViewType(short messageType, IOBuffer buffer, int offset) {
        offset += SolaceProtobufUtil.syncVarint32(8, buffer, offset); // tag: field id 1 (message type), varint wire type
        SolaceProtobufUtil.syncVarint32(messageType, buffer, offset);
    }

    /**
     * After the tag is decoded, its value field gives the offset where the type varint starts,
     * which is what getMessageViewType relies on.
     */
    private final SolaceProtobufUtil.VarintDesyncLength recvDesyncLength = new SolaceProtobufUtil.VarintDesyncLength();

    /**
     * Reverses setMessageViewType. For the payload bytes 08 05 ..., the tag 8 yields field 1, and
     * the type varint read from the next offset yields 5. An empty payload, or a payload whose
     * first field is not 1, is rejected as corrupt.
     */
    private final short getMessageViewType(long buffer, int len) throws SmaException {
        if (len == 0)
            throw new SmaException(tracePrefix + "message is corrupt [no message type in message body]");
        short fieldId = SolaceProtobufUtil.fieldId(SolaceProtobufUtil.desyncVarint32(buffer, 0, len, recvDesyncLength));
        if (fieldId != 1)
            throw new SmaException(tracePrefix + "message is corrupt [first field (id=" + fieldId + ") is not a message type field (id=1)]");
        return (short) SolaceProtobufUtil.desyncVarint32(buffer, recvDesyncLength.value, len, recvDesyncLength);
    }

    /**
     * Returns null when inbound transport headers are disabled. Otherwise it always adds the
     * message id, adds the user data only when its length is above zero, and adds the received
     * channel only for a channel whose id is 32767 and only when metadata is present.
     */
    private final MessageTransportHeaders prepareTransportHeadersForInboundMessage(long messageId, short metadataVersion, long serializedMetadata, int serializedMetadataLength, long serializedUserdata, int serializedUserdataLength) {
        // prepare transport headers if required
        final MessageTransportHeaders transportHeaders;
        if (binding.isEnableInboundTransportHeaders()) {
            if (tracer.debug)
                tracer.log(tracePrefix + "Inbound transport headers is enabled. Setting transport headers from inbound message.", Tracer.Level.DEBUG);
            transportHeaders = MessageTransportHeaders.create();
            if (tracer.debug)
                tracer.log(tracePrefix + "...adding message id.", Tracer.Level.DEBUG);
            transportHeaders.addHeader(SolaceBindingConstants.TRANSPORT_HEADER_MESSAGE_ID, messageId);
            if (getId() == 32767 && serializedMetadataLength > 0) {
                if (tracer.debug)
                    tracer.log(tracePrefix + "...adding received channel.", Tracer.Level.DEBUG);
                // A channel name length of zero means the metadata identifies the channel only by
                // number. In that case the numeric channel id becomes the header; otherwise the
                // name bytes are referenced in place in the metadata.
                int messageChannelNameLength = MessageMetadata.getMessageChannelNameLength(metadataVersion, serializedMetadata, 0);
                if (messageChannelNameLength == 0) {
                    transportHeaders.addHeader(MessageBusBinding.TRANSPORT_HEADER_RECEIVED_CHANNEL, MessageMetadata.getMessageChannelId(metadataVersion, serializedMetadata, 0));
                } else {
                    transportHeaders.addHeader(MessageBusBinding.TRANSPORT_HEADER_RECEIVED_CHANNEL, serializedMetadata, MessageMetadata.getMessageChannelNamePos(metadataVersion, serializedMetadata, 0), messageChannelNameLength);
                }
            } else {
                if (tracer.debug)
                    tracer.log(tracePrefix + "...not adding received channel.", Tracer.Level.DEBUG);
            }
            if (serializedUserdataLength > 0) {
                if (tracer.debug)
                    tracer.log(tracePrefix + "...adding user data.", Tracer.Level.DEBUG);
                transportHeaders.addHeader(SolaceBindingProperties.TRANSPORT_PROPNAME_USERDATA, serializedUserdata, 0, serializedUserdataLength);
            } else {
                if (tracer.debug)
                    tracer.log(tracePrefix + "...not adding user data.", Tracer.Level.DEBUG);
            }
        } else {
            if (tracer.debug)
                tracer.log(tracePrefix + "Inbound transport headers is disabled. Not setting transport headers from inbound message.", Tracer.Level.DEBUG);
            transportHeaders = null;
        }
        return transportHeaders;
    }

    /**
     * With no metadata the type defaults to 1. Version 1 metadata with encoding 4 is serialized on
     * send without a message type, so the type is read from field 1 of the payload, where doSend
     * places it. Every other case reads the type from the metadata.
     */
    private final short resolveMessageTypeForInboundMessage(long serializedMessage, int serializedMessageLength, short metadataVersion, long serializedMetadata, int serializedMetadataLength) throws SmaException {
        final short messageType;
        if (serializedMetadataLength > 0) {
            if (metadataVersion == 1 && MessageMetadata.getMessageEncodingType(metadataVersion, serializedMetadata, 0) == 4)
                messageType = getMessageViewType(serializedMessage, serializedMessageLength);
            else
                messageType = MessageMetadata.getMessageViewType(metadataVersion, serializedMetadata, 0);
        } else
            messageType = 1;
        return messageType;
    }

    // resolves the topic to send to, requiring a key unless the topic is prefixed with the channel
    private final XString prepareSendTopic(MessageView view) throws SmaException {
        // Example: with a null key and prefixing on, the message goes to the plain channel topic;
        // with a null key and prefixing off, no topic can be formed and SmaException is thrown.
        XString key = view.getMessageKeyAsRaw();
        boolean topicStartsWithChannel = binding.topicStartsWithChannel();
        if ((key != null && key.length() != 0) || topicStartsWithChannel) {
            return resolveTopic(key, topicStartsWithChannel);
        } else {
            throw new SmaException("send performed with null key on channel '" + getName() + "' but binding '" + binding.getName() + "' configured to not prepend topic with channel");
        }
    }

    /**
     * All buffer arguments are native addresses paired with lengths. The metadata version is read
     * first, because every later metadata accessor needs it. The transport headers are built, the
     * native packet is wrapped over the payload, and the type is resolved, in that order, before
     * the base-class dispatch.
     */
    final void onMessage(long messageId, long serializedMessage, int serializedMessageLength, long serializedMetadata, int serializedMetadataLength, long serializedUserdata, int serializedUserdataLength, XString topic, boolean ackRequired, long postWireTs) throws Exception {
        // dispatch waypoint for inbound message
        MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.d1, MessageWaypointListener.MessagingDirection.Inbound, serializedMessage);

        // capture timestamp of when we start de-serializing
        final long preDeserializeTs = (MessageLatencyManager.captureMsgLatencyStats ? UtlTime.now() : 0);

        // extract metadata version
        final short metadataVersion;
        // A zero metadata address stands for version 0. The accessors further down are guarded by
        // serializedMetadataLength instead.
        if (serializedMetadata != 0) {
            metadataVersion = MessageMetadata.getVersion(serializedMetadata, 0);
        } else
            metadataVersion = 0;

        // These dumps of the payload and user data happen only under debug tracing, and only then
        // is the native memory walked twice.
        if (tracer.debug) {
            tracer.log(tracePrefix + "Received message (id='" + messageId + "', metadata=" + (serializedMetadata != 0 ? MessageMetadata.toString(serializedMetadata, 0) : "null") + ").", Tracer.Level.DEBUG);
            tracer.log(tracePrefix + "...serializedMessage=" + serializedMessage + " (len=" + serializedMessageLength + ")", Tracer.Level.DEBUG);
            tracer.log(tracePrefix + "--------------------------------------------------", Tracer.Level.DEBUG);
            tracer.log(tracePrefix + IOBuffer.dump(serializedMessage, 0, serializedMessageLength), Tracer.Level.DEBUG);
            tracer.log(tracePrefix + "--------------------------------------------------", Tracer.Level.DEBUG);
            tracer.log(tracePrefix + "...serializedUserdata=" + serializedUserdata + " (len=" + serializedUserdataLength + ")", Tracer.Level.DEBUG);
            tracer.log(tracePrefix + " --------------------------------------------------", Tracer.Level.DEBUG);
            tracer.log(tracePrefix + IOBuffer.dump(serializedUserdata, 0, serializedUserdataLength), Tracer.Level.DEBUG);
            tracer.log(tracePrefix + " --------------------------------------------------", Tracer.Level.DEBUG);
        }

        // prepare transport headers
        final MessageTransportHeaders transportHeaders = prepareTransportHeadersForInboundMessage(messageId, metadataVersion, serializedMetadata, serializedMetadataLength, serializedUserdata, serializedUserdataLength);

        // init the native packet over the serialized message
        ioNativePacket.init(serializedMessage, 0, serializedMessageLength);

        // resolve message type
        final short messageType = resolveMessageTypeForInboundMessage(serializedMessage, serializedMessageLength, metadataVersion, serializedMetadata, serializedMetadataLength);

        // dispatch
        try {
            // When metadata is absent, defaults are passed instead: view factory 39, encoding 6,
            // zero for sender, flow, sequence number and request id, and no requestor id. The
            // received topic becomes the key only if the binding asks for it. An acknowledger is
            // created only when the session reports that an ack is required. The first two latency
            // snap points are passed as zero.
            onMessage(
                ioNativePacket,
                transportHeaders,
                (serializedMetadataLength > 0 ? MessageMetadata.getMessageViewFactory(metadataVersion, serializedMetadata, 0) : (short) 39),
                messageType,
                (serializedMetadataLength > 0 ? (int) MessageMetadata.getMessageEncodingType(metadataVersion, serializedMetadata, 0) :  6),
                (serializedMetadataLength > 0 ? MessageMetadata.getMessageSender(metadataVersion, serializedMetadata, 0) :  0),
                (serializedMetadataLength > 0 ? MessageMetadata.getMessageFlow(metadataVersion, serializedMetadata, 0) :  0),
                (serializedMetadataLength > 0 ? MessageMetadata.getMessageSno(metadataVersion, serializedMetadata, 0) :  0L),
                (serializedMetadataLength > 0 ? MessageMetadata.getRequestId(metadataVersion, serializedMetadata, 0) : 0L),
                (serializedMetadataLength > 0 ? MessageMetadata.getRequestorIdToRaw(metadataVersion, serializedMetadata, 0, requestorIdBuilder) : null),
                (binding.isSetKeyOnReceipt() ? topic : null),
                (ackRequired ? binding.createAcknowledger(messageId) : null),
                // latency snap points
                0L, 0L, postWireTs, preDeserializeTs
            );
        } catch (RuntimeException e) {
            // Only runtime exceptions get this severe log with the metadata, the payload dump and
            // the resolved type; checked exceptions from dispatch propagate without it.
            final StringBuilder sb = new StringBuilder();
            sb.append(tracePrefix).append("Exception on message dispatch\n")
                    .append("...metadata=").append(serializedMetadata != 0 ? MessageMetadata.toString(serializedMetadata, 0) : "null").append("\n")
                    .append("...message=").append(IOBuffer.dump(serializedMessage, 0, serializedMessageLength)).append("\n")
                    .append("...messageType=").append(messageType).append("\n")
                    .append(UtlThrowable.prepareStackTrace(e));
            tracer.log(sb.toString(), Tracer.Level.SEVERE);
            // The original exception is rethrown, so the caller still sees the dispatch failure
            // after it is logged.
            throw e;
        }
    }

    /**
     * Hands the session's acknowledgement outcome for a previously sent view to the base class
     * stability handling.
     */
    final void onAckNack(MessageView view, Exception status) {
        onMessageStability(view, status);
    }

    /**
     * Runs waypoint s1, then the optional pre-serialize timestamp, the metadata, the payload, the
     * topic, waypoint s2 and the session send, in that order. It returns true once
     * sendSession.send completes; failures surface as exceptions. Buffers created here are
     * disposed on every path by the nested finally blocks.
     */
    @Override
    protected final boolean doSend(MessageView view, int flags) throws SmaException
    {
        if (tracer.debug) {
            tracer.log(tracePrefix + "Received request to send message...", Tracer.Level.DEBUG);
        }
        MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.s1, MessageWaypointListener.MessagingDirection.Outbound, view);
        if (MessageLatencyManager.captureMsgLatencyStats)
            view.setPreSerializeTs(UtlTime.now());

        // The encoding type drives both the metadata checks and the payload handling below, so it
        // is read once.
        final int messageEncodingType = view.getMessageEncodingType();

        // prepare metadata if not in 'raw' mode
        final MessageMetadata metadata;
        final int metadataVersion;
        final IOBuffer serializedMetadata;
        final int serializedMetadataOffset;
        final int serializedMetadataLength;
        // Raw mode sends no metadata at all, so the session gets a null metadata buffer with
        // length 0.
        if (!binding.rawMode()) {
            metadata = MessageMetadataFactory.getInstance().createMessageMetadata();
            metadataVersion = binding.getMetadataVersion();
            // The versions differ in what they carry. Version 1 has no message type and requires
            // encoding 4. Version 2 adds the message type, and version 3 further adds the request
            // id and requestor id. Any other configured version is rejected before anything is
            // serialized.
            switch (metadataVersion) {
                case 1:
                    // V1 metadata requires protobuf encoding
                    if (messageEncodingType != 4) {
                        throw new UnsupportedOperationException("V1 SMA metadata is only supported with Protobuf encoding type");
                    }
                    metadata.serializeV1((byte) messageEncodingType, view.getVfid(), view.getMessageSender(), view.getMessageFlow(), view.getMessageSequenceNumber(), wireInfo.getChannelId(),
                                         wireInfo.getChannelNameAsRaw());
                    break;
                case 2:
                    metadata.serializeV2((byte) messageEncodingType, view.getVfid(), view.getMessageType(), view.getMessageSender(), view.getMessageFlow(), view.getMessageSequenceNumber(), wireInfo.getChannelId(),
                                         wireInfo.getChannelNameAsRaw());
                    break;
                case 3:
                    metadata.serializeV3((byte) messageEncodingType, view.getVfid(), view.getMessageType(), view.getMessageSender(), view.getMessageFlow(), view.getMessageSequenceNumber(), wireInfo.getChannelId(),
                                         wireInfo.getChannelNameAsRaw(), view.getRequestId(), view.getRequestorIdAsRaw());
                    break;
                default:
                    throw new IllegalArgumentException("unsupported metadata version [" + metadataVersion + "]");
            }
            // The backing buffer belongs to the metadata object and remains in use until the outer
            // finally disposes that object after the send.
            serializedMetadata = metadata.getBuffer().getBackingBufferUnsafe();
            serializedMetadataOffset = 0;
            serializedMetadataLength = metadata.getBuffer().getLength();
        } else {
            metadata = null;
            metadataVersion = 0; // suppress not initialized
            serializedMetadata = null;
            serializedMetadataOffset = 0;
            serializedMetadataLength = 0;
        }

        // This outer try exists so the metadata is disposed even when serialization, topic
        // resolution or the send throws.
        try {
            // extract serialized message copying if its not a buffer backed message
            final IOBuffer serializedMessage;
            final int serializedMessageOffset;
            final int serializedMessageLength;
            // Tracks ownership of the payload buffer. Only buffers created in this method are
            // disposed; a message's own serialized buffer is left to the message.
            boolean serializedMessageIsDetached = false;
            // Encoding 1 accepts any message, serializing it into a detached copy when it is not
            // buffer-backed. Encodings 4 and 6 cast the message directly, so their messages must
            // be buffer-backed.
            switch (messageEncodingType) {
                case 1:
                    if (tracer.debug) {
                        tracer.log(tracePrefix + "Encoding type is CUSTOM. Serializing...", Tracer.Level.DEBUG);
                    }
                    if (view.getMessage() instanceof IIOBufferBackedEntity) {
                        IIOBufferBackedEntity ioBufferBackedMessage = (IIOBufferBackedEntity) view.getMessage();
                        serializedMessage = ioBufferBackedMessage.getSerializedBuffer();
                        serializedMessageOffset = 0;
                        serializedMessageLength = ioBufferBackedMessage.getSerializedBufferLength();
                    } else {
                        // serialize into a detached copy
                        serializedMessage = view.serializeToIOBuffer(true);
                        serializedMessageOffset = 0;
                        serializedMessageLength = serializedMessage.getLength();
                        serializedMessageIsDetached = true;
                    }
                    break;
                case 4: {
                    if (tracer.debug) {
                        tracer.log(tracePrefix + "Encoding type is PROTOBUF. Serializing...", Tracer.Level.DEBUG);
                    }
                    IIOBufferBackedEntity ioBufferBackedMessage = (IIOBufferBackedEntity) view.getMessage();

                    /* Set the message type manually in the serialized network buffer if only metadata v1
                     * (or no metadata) is used and the payload does not already carry the message type.
                     */
                    if (metadataVersion <= 1 && !messageViewTypeAlreadySet(ioBufferBackedMessage.getSerializedBuffer())) {
                        // This is the byte length of field 1 holding the type. For example, type 5
                        // takes 2 bytes, so a 10-byte payload yields a 12-byte buffer.
                        int serializedMessageTypeFieldLength = SolaceProtobufUtil.primitiveFieldSerializedLength(1, view.getMessageType());
                        if (tracer.debug)
                            tracer.log(tracePrefix + "...metadata version is V1 and serialized payload does not contain message type. prepending message type (message type len = " + serializedMessageTypeFieldLength + ", serialized message len = " + ioBufferBackedMessage.getSerializedBufferLength() + ")...", Tracer.Level.DEBUG);
                        // The new buffer is sized for the type field plus the payload, and its
                        // length is then read back as the total to send.
                        serializedMessage = IOBuffer.create(serializedMessageTypeFieldLength + ioBufferBackedMessage.getSerializedBufferLength());
                        serializedMessageOffset = 0;
                        serializedMessageLength = serializedMessage.getLength();
                        setMessageViewType(view.getMessageType(), serializedMessage, serializedMessageOffset);
                        // In the 12-byte example, the 10 payload bytes are copied from payload
                        // offset 0 to buffer offset 2, right after the type field. An empty
                        // payload leaves just the type field.
                        if (serializedMessageLength > serializedMessageTypeFieldLength)
                            serializedMessage.putFrom(serializedMessageTypeFieldLength, ioBufferBackedMessage.getSerializedBuffer(), 0, serializedMessageLength - serializedMessageTypeFieldLength);
                        // Marks the buffer as created here, so the inner finally disposes it after
                        // the send.
                        serializedMessageIsDetached = true;
                    } else {
                        if (tracer.debug) {
                            if (metadataVersion > 1)
                                tracer.log(tracePrefix + "...metadata version is V" + metadataVersion + ". not prepending message type to serialized data", Tracer.Level.DEBUG);
                            else
                                tracer.log(tracePrefix + "...serialized data already contains message type. not prepending message type to serialized data.", Tracer.Level.DEBUG);
                        }
                        // The type already travels in version 2 or 3 metadata, or the payload
                        // already starts with field 1, so the message's own buffer is sent without
                        // copying.
                        serializedMessage = ioBufferBackedMessage.getSerializedBuffer();
                        serializedMessageOffset = 0;
                        serializedMessageLength = ioBufferBackedMessage.getSerializedBufferLength();
                    }
                    break;
                }
                case 6: {
                    if (tracer.debug) {
                        tracer.log(tracePrefix + "Encoding type is QUARK. Serializing...", Tracer.Level.DEBUG);
                    }
                    IIOBufferBackedEntity ioBufferBackedMessage = (IIOBufferBackedEntity) view.getMessage();
                    // Encoding 6 payloads are always sent as they are, with no type handling.
                    serializedMessage = ioBufferBackedMessage.getSerializedBuffer();
                    serializedMessageOffset = 0;
                    serializedMessageLength = ioBufferBackedMessage.getSerializedBufferLength();
                    break;
                }
                default:
                    // Any other encoding is rejected before a topic is resolved or anything is
                    // sent.
                    throw new SmaException("unknown encoding type '" + messageEncodingType + "'");
            }

            // prepare the topic to send to
            final XString topic = prepareSendTopic(view);

            // send message off
            boolean sent = false;

            // The inner finally releases a detached payload whether the send succeeds or throws,
            // before the outer finally releases the metadata.
            try {
                // capture metrics if enabled
                if (MessageLatencyManager.captureMsgLatencyStats) {
                    // The post-serialize timestamp is taken after the topic is resolved, just
                    // before the send.
                    view.setPostSerializeTs(UtlTime.now());
                }
                // dispatch waypoint for message that has just been serialized
                MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.s2, MessageWaypointListener.MessagingDirection.Outbound, view);
                if (tracer.debug) {
                    tracer.log(tracePrefix + "Sending through session", Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + "... Message is " + serializedMessage, Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + "... Metadata is " + metadata, Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + "... Topic is " + topic, Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + "... Timestamps {", Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + "... ...preSerialize=" + view.getPreSerializeTs(), Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + "... ...postSerialize=" + view.getPostSerializeTs(), Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + "... }", Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + "--------------------------------------------------", Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + UtlBuffer.dump("", serializedMessage.getBufferUnsafe(), 0, serializedMessageLength), Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + "--------------------------------------------------", Tracer.Level.DEBUG);
                }
                // The topic may be the shared dynamicTopic buffer, which the next keyed send will
                // rewrite. The QoS and caller flags are passed through unchanged.
                sendSession.send(this, view, serializedMessage, serializedMessageOffset, serializedMessageLength, serializedMetadata, serializedMetadataOffset, serializedMetadataLength, topic, descriptor.getChannelQos(), flags);
                sent = true;
            } finally {
                // dispose the buffer if it was created here
                if (serializedMessageIsDetached)
                    serializedMessage.dispose();
            }
            return sent;
        } finally {
            // dispose metadata
            if (metadata != null) {
                metadata.dispose();
            }
        }
    }

    /**
     * With no filters and prefixing on, a single subscription to the channel topic is made; with
     * no filters and prefixing off, the join is rejected. Filters are subscribed one by one, so if
     * one throws, the earlier ones stay subscribed and the stored filters are left as they were.
     */
    @Override
    protected final void doJoin(String[] filters, int flags) throws SmaException {
        boolean topicStartsWithChannel = binding.topicStartsWithChannel();
        if ((filters != null && filters.length != 0) || topicStartsWithChannel) {
            if (filters != null && filters.length != 0) {
                for (String filter : filters)
                    subscribe(filter, topicStartsWithChannel);
            } else
                subscribe(null, topicStartsWithChannel);
            // Stored only after every subscribe succeeds. A join without filters stores null or
            // empty, so doLeave falls back to the channel topic.
            this.filters = filters;
        } else {
            throw new SmaException("join performed with null filter on channel '" + getName() + "' but binding '" + binding.getName() + "' configured to not prepend subscription with channel");
        }
    }

    @Override
    protected final void doLeave(int flags) throws SmaException {
        // Mirrors doJoin using the stored filters, so leave undoes the topics of the last join.
        // The stored filters are not cleared here.
        boolean topicStartsWithChannel = binding.topicStartsWithChannel();
        if ((filters != null && filters.length != 0) || topicStartsWithChannel) {
            if (filters != null && filters.length != 0) {
                for (String filter : filters)
                    unsubscribe(filter, topicStartsWithChannel);
            } else
                unsubscribe(null, topicStartsWithChannel);
        } else {
            throw new SmaException("leave performed with null filter on channel '" + getName() + "' but binding '" + binding.getName() + "'  configured to not prepend subscription with channel");
        }
    }

    @Override
    protected final void doClose() throws SmaException {
        if (tracer.debug)
            tracer.log(tracePrefix + "Closing channel...", Tracer.Level.DEBUG);
        // Closing only notifies the binding; no unsubscribe is made here.
        binding.onChannelClose(this);
    }

    @Override
    public final String getType() {
        // A fixed name for this channel's transport type.
        return "Solace";
    }
}
