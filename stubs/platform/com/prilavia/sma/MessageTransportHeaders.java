// Stand-in for the host platform's MessageTransportHeaders: named long or byte values that travel
// beside a message, their encoded values kept together in one native buffer.
package com.prilavia.sma;

import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MessageTransportHeaders implements Iterable<MessageTransportHeaders.Header> {
    /** One header; a long value is encoded as 8 big-endian bytes. */
    public final class Header {
        private final XString name;
        private final boolean isLong;
        private final int offset;
        private final int length;

        private Header(XString name, boolean isLong, int offset, int length) {
            this.name = name;
            this.isLong = isLong;
            this.offset = offset;
            this.length = length;
        }

        public XString getNameUnsafe() {
            return name;
        }

        public String getName() {
            return name.getValue();
        }

        public long getLongValue() {
            return isLong ? data.getBufferUnsafe().getLong(offset) : 0L;
        }

        /** The value's bytes; null for a long header. */
        public byte[] getBytesValue() {
            if (isLong)
                return null;
            byte[] b = new byte[length];
            data.getTo(offset, b, 0, length);
            return b;
        }

        public IOBuffer getEncodedValueBackingBuffer() {
            return data;
        }

        public int getEncodedValueOffset() {
            return offset;
        }

        public int getEncodedValueLength() {
            return length;
        }

        @Override
        public String toString() {
            return getName() + "=" + (isLong ? String.valueOf(getLongValue()) : length + " bytes");
        }
    }

    private final List<Header> headers = new ArrayList<Header>(4);
    private IOBuffer data;
    private int used;

    public static MessageTransportHeaders create() {
        return new MessageTransportHeaders();
    }

    public MessageTransportHeaders addHeader(XString name, long value) {
        int at = reserve(8);
        data.getBufferUnsafe().putLong(at, value);
        headers.add(new Header(name, true, at, 8));
        return this;
    }

    /** Adds a header whose value is {@code len} bytes copied from {@code addr + off}. */
    public MessageTransportHeaders addHeader(XString name, long addr, int off, int len) {
        int at = reserve(len);
        if (len > 0)
            IOBuffer.copy(addr, off, data.getNativeAddress(), at, len);
        headers.add(new Header(name, false, at, len));
        return this;
    }

    @Override
    public Iterator<Header> iterator() {
        return headers.iterator();
    }

    private int reserve(int n) {
        int at = used;
        if (data == null || data.getBufferUnsafe().capacity() < used + n)
            data = IOBuffer.ensureCapacity(data, Math.max(64, 2 * (used + n)), true);
        used += n;
        return at;
    }

    @Override
    public String toString() {
        return headers.toString();
    }
}
