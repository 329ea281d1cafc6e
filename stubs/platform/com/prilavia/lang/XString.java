// Stand-in for the host platform's XString: a mutable, reusable string whose UTF-8 bytes are always
// mirrored in native memory (an IOBuffer), so callers can pass its address to native code.
package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

import java.nio.charset.StandardCharsets;

public final class XString {
    private IOBuffer bytes;
    private int len;
    /** The decoded value, or null until decoded from the native bytes. */
    private String value = "";

    private XString(int capacity) {
        bytes = IOBuffer.create(Math.max(0, capacity) + 1);
    }

    public static XString create() {
        return new XString(32);
    }

    public static XString create(int capacity) {
        return new XString(capacity);
    }

    public static XString create(String value) {
        return new XString(value.length()).setValue(value);
    }

    /** @param preallocate reserve {@code capacity} bytes now rather than on first use */
    public static XString create(short capacity, boolean preallocate) {
        return new XString(preallocate ? capacity : 0);
    }

    public XString setValue(String value) {
        byte[] b = value.getBytes(StandardCharsets.UTF_8);
        storage(b.length, false);
        bytes.putFrom(0, b, 0, b.length);
        len = b.length;
        this.value = value;
        return this;
    }

    /** Copies the content of {@code other}. */
    public XString setValue(XString other) {
        if (other != this) {
            storage(other.len, false);
            bytes.putFrom(0, other.bytes, 0, other.len);
            len = other.len;
            value = other.value;
        }
        return this;
    }

    /** Sets the value from {@code len} UTF-8 bytes at {@code addr}. */
    public void setValueFromMemory(long addr, int len) {
        storage(len, false);
        IOBuffer.copy(addr, 0, bytes.getNativeAddress(), 0, len);
        this.len = len;
        value = null;
    }

    public String getValue() {
        if (value == null) {
            byte[] b = new byte[len];
            bytes.getTo(0, b, 0, len);
            value = new String(b, StandardCharsets.UTF_8);
        }
        return value;
    }

    /** Empties the string; {@code release} also gives back its native storage. */
    public XString clear(boolean release) {
        len = 0;
        value = "";
        if (release) {
            bytes.dispose();
            bytes = IOBuffer.create(1);
        }
        return this;
    }

    public int length() {
        return getValue().length();
    }

    public XString append(XString other) {
        int n = other.len;
        storage(len + n, true);
        bytes.putFrom(len, other.bytes, 0, n);
        value = value != null && other.value != null ? value + other.value : null;
        len += n;
        return this;
    }

    /** Address of the encoded bytes; it may change when the storage grows. */
    public long nativeAddress() {
        return bytes.getNativeAddress();
    }

    public int serializedLength() {
        return len;
    }

    /** Grows the storage to hold at least {@code capacity} bytes, keeping the content. */
    public void ensureCapacity(short capacity) {
        storage(Math.max(capacity, len), true);
    }

    /** Copies the encoded bytes into {@code dst} at {@code off}. */
    public void getTo(IOBuffer dst, int off) {
        dst.putFrom(off, bytes, 0, len);
    }

    public String toDiagnosticString() {
        return "XString[value='" + getValue() + "', len=" + len + ", addr=0x" + Long.toHexString(nativeAddress()) + "]";
    }

    private void storage(int n, boolean preserve) {
        if (bytes.getBufferUnsafe().capacity() < n + 1)
            bytes = IOBuffer.ensureCapacity(bytes, Math.max(n + 1, 2 * bytes.getBufferUnsafe().capacity()), preserve);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof XString) || ((XString) o).len != len)
            return false;
        long a = nativeAddress(), b = ((XString) o).nativeAddress();
        for (int i = 0; i < len; i++)
            if (IOBuffer.getByte(a, i) != IOBuffer.getByte(b, i))
                return false;
        return true;
    }

    @Override
    public int hashCode() {
        return getValue().hashCode();
    }

    @Override
    public String toString() {
        return getValue();
    }
}
