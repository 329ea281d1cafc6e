// Stand-in for the host platform's MessageMetadata: the messaging layer's per-message header, in this
// stand-in's own big-endian layout, written by serializeV1/V2/V3 and read back by the static readers.
package com.prilavia.sma;

import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;

import java.nio.ByteBuffer;

/**
 * Layout: version(1) encoding(1) vfid(2) [V2, V3: messageType(2)] sender(4) flow(4) sno(8)
 * channelId(2) channelNameLength(2) channelName [V3: requestId(8) requestorIdLength(2) requestorId].
 * Names are UTF-8, lengths unsigned.
 */
public final class MessageMetadata {
    private IOBuffer buffer;

    MessageMetadata() {
    }

    public MessageMetadata serializeV1(byte enc, short vfid, int sender, int flow, long sno, short chanId, XString chanName) {
        return serialize(1, enc, vfid, (short) 0, sender, flow, sno, chanId, chanName, 0L, null);
    }

    public MessageMetadata serializeV2(byte enc, short vfid, short msgType, int sender, int flow, long sno, short chanId, XString chanName) {
        return serialize(2, enc, vfid, msgType, sender, flow, sno, chanId, chanName, 0L, null);
    }

    public MessageMetadata serializeV3(byte enc, short vfid, short msgType, int sender, int flow, long sno, short chanId, XString chanName, long requestId, XString requestorId) {
        return serialize(3, enc, vfid, msgType, sender, flow, sno, chanId, chanName, requestId, requestorId);
    }

    private MessageMetadata serialize(int ver, byte enc, short vfid, short msgType, int sender, int flow, long sno, short chanId, XString chanName, long requestId, XString requestorId) {
        int s = shift((short) ver);
        int nameLen = chanName != null ? chanName.serializedLength() : 0;
        int reqLen = requestorId != null ? requestorId.serializedLength() : 0;
        int namePos = 24 + s;
        int size = namePos + nameLen + (ver == 3 ? 10 + reqLen : 0);
        if (nameLen > 0xFFFF || reqLen > 0xFFFF)
            throw new IllegalArgumentException("channel name or requestor id too long for metadata");
        buffer = IOBuffer.ensureCapacity(buffer, size, false);
        ByteBuffer b = buffer.getBufferUnsafe();
        b.put(0, (byte) ver).put(1, enc).putShort(2, vfid);
        if (ver > 1)
            b.putShort(4, msgType);
        b.putInt(4 + s, sender).putInt(8 + s, flow).putLong(12 + s, sno).putShort(20 + s, chanId).putShort(22 + s, (short) nameLen);
        if (nameLen > 0)
            chanName.getTo(buffer, namePos);
        if (ver == 3) {
            int at = namePos + nameLen;
            b.putLong(at, requestId).putShort(at + 8, (short) reqLen);
            if (reqLen > 0)
                requestorId.getTo(buffer, at + 10);
        }
        return this;
    }

    /** The serialized metadata, from offset 0 for {@code getLength()} bytes; invalid after {@link #dispose()}. */
    public IOBuffer getBuffer() {
        return buffer;
    }

    public void dispose() {
        if (buffer != null) {
            buffer.dispose();
            buffer = null;
        }
    }

    @Override
    public String toString() {
        return buffer == null ? "MessageMetadata[]" : toString(buffer.getNativeAddress(), 0);
    }

    /** Throws IllegalArgumentException unless {@code len} bytes at {@code addr} hold whole metadata. */
    public static void tryWrap(long addr, int len) {
        if (addr == 0 || len < 1)
            throw new IllegalArgumentException("no metadata");
        short ver = getVersion(addr, 0);
        if (ver < 1 || ver > 3)
            throw new IllegalArgumentException("unsupported metadata version " + ver);
        int end = need(len, 24 + shift(ver));
        end = need(len, end + getMessageChannelNameLength(ver, addr, 0));
        if (ver == 3)
            need(len, need(len, end + 10) + u16(addr, end + 8));
    }

    private static int need(int len, int end) {
        if (len < end)
            throw new IllegalArgumentException("metadata is truncated (length " + len + ", needs at least " + end + ")");
        return end;
    }

    public static short getVersion(long addr, int off) {
        return IOBuffer.getByte(addr, off);
    }

    public static String toString(long addr, int off) {
        short v = getVersion(addr, off);
        if (v < 1 || v > 3)
            return "MessageMetadata[version=" + v + "]";
        XString name = getMessageChannelNameToRaw(addr, off, XString.create());
        XString requestor = getRequestorIdToRaw(v, addr, off, XString.create());
        return "MessageMetadata[version=" + v + ", enc=" + getMessageEncodingType(v, addr, off) + ", vfid=" + getMessageViewFactory(v, addr, off)
               + ", type=" + getMessageViewType(v, addr, off) + ", sender=" + getMessageSender(v, addr, off) + ", flow=" + getMessageFlow(v, addr, off)
               + ", sno=" + getMessageSno(v, addr, off) + ", channel=" + name + "/" + getMessageChannelId(v, addr, off)
               + (v == 3 ? ", requestId=" + getRequestId(v, addr, off) + ", requestorId=" + requestor : "") + "]";
    }

    /** Writes the channel name into {@code out} (empty when only an id was sent). */
    public static XString getMessageChannelNameToRaw(long addr, int off, XString out) {
        short v = getVersion(addr, off);
        out.setValueFromMemory(addr + off + getMessageChannelNamePos(v, addr, off), getMessageChannelNameLength(v, addr, off));
        return out;
    }

    public static short getMessageChannelId(long addr, int off) {
        return getMessageChannelId(getVersion(addr, off), addr, off);
    }

    public static short getMessageChannelId(short ver, long addr, int off) {
        return (short) read(addr, off + 20 + shift(ver), 2);
    }

    public static int getMessageChannelNameLength(short ver, long addr, int off) {
        return u16(addr, off + 22 + shift(ver));
    }

    /** Offset of the channel name within the metadata. */
    public static int getMessageChannelNamePos(short ver, long addr, int off) {
        return 24 + shift(ver);
    }

    public static byte getMessageEncodingType(short ver, long addr, int off) {
        return IOBuffer.getByte(addr, off + 1);
    }

    /** The message type; V1 carries none and gives 0. */
    public static short getMessageViewType(short ver, long addr, int off) {
        return ver == 1 ? 0 : (short) read(addr, off + 4, 2);
    }

    public static short getMessageViewFactory(short ver, long addr, int off) {
        return (short) read(addr, off + 2, 2);
    }

    public static int getMessageSender(short ver, long addr, int off) {
        return (int) read(addr, off + 4 + shift(ver), 4);
    }

    public static int getMessageFlow(short ver, long addr, int off) {
        return (int) read(addr, off + 8 + shift(ver), 4);
    }

    public static long getMessageSno(short ver, long addr, int off) {
        return read(addr, off + 12 + shift(ver), 8);
    }

    /** The request id; 0 before V3. */
    public static long getRequestId(short ver, long addr, int off) {
        return ver < 3 ? 0L : read(addr, requestPos(ver, addr, off), 8);
    }

    /** Writes the requestor id into {@code out} and returns it; null when there is none (or before V3). */
    public static XString getRequestorIdToRaw(short ver, long addr, int off, XString out) {
        int at = ver < 3 ? 0 : requestPos(ver, addr, off);
        int len = ver < 3 ? 0 : u16(addr, at + 8);
        if (len == 0)
            return null;
        out.setValueFromMemory(addr + at + 10, len);
        return out;
    }

    private static int requestPos(short ver, long addr, int off) {
        return off + getMessageChannelNamePos(ver, addr, off) + getMessageChannelNameLength(ver, addr, off);
    }

    private static int shift(short ver) {
        return ver == 1 ? 0 : 2;
    }

    private static int u16(long addr, int at) {
        return (int) read(addr, at, 2) & 0xFFFF;
    }

    private static long read(long addr, int at, int n) {
        long v = IOBuffer.getByte(addr, at);
        for (int i = 1; i < n; i++)
            v = (v << 8) | (IOBuffer.getByte(addr, at + i) & 0xFF);
        return v;
    }
}
