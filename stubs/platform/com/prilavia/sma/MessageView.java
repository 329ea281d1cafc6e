// Stand-in for the host platform's MessageView: a message as the host fills it for sending, or as a
// channel hands it over on receipt (payload copied, key, headers, metadata fields, channel).
package com.prilavia.sma;

import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Encoding types: 1 custom (the payload, default), 4 protobuf and 6 quark (an
 * {@link com.prilavia.io.IIOBufferBackedEntity} as the message). Starts with one reference.
 */
public class MessageView {
    private final AtomicInteger references = new AtomicInteger(1);
    private String key;
    private XString keyRaw;
    private int encodingType = 1;
    private short vfid;
    private short messageType;
    private int sender;
    private int flow;
    private long sno;
    private long requestId;
    private String requestorId;
    private XString requestorIdRaw;
    private Object message;
    private byte[] payload;
    private IOBuffer serialized;
    private MessageTransportHeaders headers;
    private MessageChannel channel;
    private long originTs, preSerializeTs, postSerializeTs, preWireTs, postWireSendTs, postWireTs, preDeserializeTs;

    public String getMessageKey() { return key; }
    public void setMessageKey(String key) { this.key = key; keyRaw = null; }
    /** The key as an XString; null without a key. */
    public XString getMessageKeyAsRaw() {
        if (keyRaw == null && key != null)
            keyRaw = XString.create(key);
        return keyRaw;
    }

    public int getMessageEncodingType() { return encodingType; }
    public void setMessageEncodingType(int encodingType) { this.encodingType = encodingType; }
    public short getVfid() { return vfid; }
    public void setVfid(short vfid) { this.vfid = vfid; }
    public short getMessageType() { return messageType; }
    public void setMessageType(short messageType) { this.messageType = messageType; }
    public int getMessageSender() { return sender; }
    public void setMessageSender(int sender) { this.sender = sender; }
    public int getMessageFlow() { return flow; }
    public void setMessageFlow(int flow) { this.flow = flow; }
    public long getMessageSequenceNumber() { return sno; }
    public void setMessageSequenceNumber(long sno) { this.sno = sno; }
    public long getRequestId() { return requestId; }
    public void setRequestId(long requestId) { this.requestId = requestId; }
    public String getRequestorId() { return requestorId; }
    public void setRequestorId(String requestorId) { this.requestorId = requestorId; requestorIdRaw = null; }
    public XString getRequestorIdAsRaw() {
        if (requestorIdRaw == null && requestorId != null)
            requestorIdRaw = XString.create(requestorId);
        return requestorIdRaw;
    }

    public Object getMessage() { return message; }
    public void setMessage(Object message) { this.message = message; }
    /** The custom-encoded bytes to send, or the bytes received. */
    public byte[] getPayload() { return payload; }
    public void setPayload(byte[] payload) { this.payload = payload; }
    public MessageTransportHeaders getMessageTransportHeaders() { return headers; }
    public void setMessageTransportHeaders(MessageTransportHeaders headers) { this.headers = headers; }
    /** The channel a received message arrived on. */
    public MessageChannel getMessageChannel() { return channel; }
    public void setMessageChannel(MessageChannel channel) { this.channel = channel; }

    public long getOriginTs() { return originTs; }
    public void setOriginTs(long ts) { originTs = ts; }
    public long getPreSerializeTs() { return preSerializeTs; }
    public void setPreSerializeTs(long ts) { preSerializeTs = ts; }
    public long getPostSerializeTs() { return postSerializeTs; }
    public void setPostSerializeTs(long ts) { postSerializeTs = ts; }
    public void setPreWireTs(long ts) { preWireTs = ts; }
    public long getPostWireSendTs() { return postWireSendTs; }
    public void setPostWireSendTs(long ts) { postWireSendTs = ts; }
    public long getPostWireTs() { return postWireTs; }
    public void setPostWireTs(long ts) { postWireTs = ts; }
    public long getPreDeserializeTs() { return preDeserializeTs; }
    public void setPreDeserializeTs(long ts) { preDeserializeTs = ts; }

    /**
     * The payload in an IOBuffer: a new copy the caller disposes when {@code detached}, else a
     * buffer the view keeps (valid until the next call or the view's release).
     */
    public IOBuffer serializeToIOBuffer(boolean detached) {
        if (payload == null)
            throw new IllegalStateException("message view has no payload to serialize");
        IOBuffer b = detached ? IOBuffer.create(payload.length) : (serialized = IOBuffer.ensureCapacity(serialized, payload.length, false));
        b.putFrom(0, payload, 0, payload.length);
        return b;
    }

    /** Takes one more reference. */
    public void acquire() {
        references.incrementAndGet();
    }

    /** Drops one reference; the last one frees the view's native buffer. */
    public void dispose() {
        int n = references.decrementAndGet();
        if (n < 0)
            throw new IllegalStateException("message view disposed more often than acquired");
        if (n == 0 && serialized != null) {
            serialized.dispose();
            serialized = null;
        }
    }

    @Override
    public String toString() {
        return "MessageView[key=" + key + ", enc=" + encodingType + ", type=" + messageType + ", sno=" + sno
               + ", payload=" + (payload != null ? payload.length + " bytes" : "none") + "]";
    }
}
