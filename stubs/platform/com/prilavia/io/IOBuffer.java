// Stand-in for the host platform's IOBuffer: a byte buffer in native memory (a direct ByteBuffer,
// read and written through sun.misc.Unsafe at its address), plus static helpers over raw addresses.
package com.prilavia.io;

import com.prilavia.util.UtlBuffer;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

/**
 * Offsets are absolute and lengths explicit. {@link #getLength()} is the number of valid bytes.
 */
public final class IOBuffer {
    private static final Unsafe U;
    private static final long ADDRESS;
    private static final long BYTES = Unsafe.ARRAY_BYTE_BASE_OFFSET;

    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            U = (Unsafe) f.get(null);
            ADDRESS = U.objectFieldOffset(Buffer.class.getDeclaredField("address"));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ByteBuffer buffer;
    private long address;
    private int length;

    private IOBuffer(int size) {
        buffer = ByteBuffer.allocateDirect(size);
        address = U.getLong(buffer, ADDRESS);
        length = size;
    }

    /** A buffer of {@code size} valid bytes (a size of 0 still has a usable address). */
    public static IOBuffer create(int size) {
        return new IOBuffer(size);
    }

    /**
     * Returns {@code buf} (now {@code capacity} bytes long) when it can hold {@code capacity} bytes,
     * else a new buffer, copying the old valid bytes when {@code preserve}, and disposes the old one.
     */
    public static IOBuffer ensureCapacity(IOBuffer buf, int capacity, boolean preserve) {
        if (buf != null && buf.buffer != null && buf.buffer.capacity() >= capacity) {
            buf.setLength(capacity);
            return buf;
        }
        IOBuffer grown = new IOBuffer(capacity);
        if (buf != null) {
            if (preserve && buf.buffer != null)
                grown.putFrom(0, buf, 0, Math.min(buf.length, capacity));
            buf.dispose();
        }
        return grown;
    }

    /** Raw block of at least {@code requiredSize} bytes; reallocated whenever it exceeds {@code currentSize}. */
    public static long ensureMemoryBlockCapacity(long addr, int currentSize, int requiredSize, boolean preserve) {
        if (addr != 0 && requiredSize <= currentSize)
            return addr;
        if (addr != 0 && preserve)
            return U.reallocateMemory(addr, requiredSize);
        if (addr != 0)
            U.freeMemory(addr);
        return U.allocateMemory(Math.max(1, requiredSize));
    }

    /** Frees a raw block whatever its size. */
    public static void freeMemoryBlock(long addr, int size) {
        if (addr != 0)
            U.freeMemory(addr);
    }

    public static void copy(long src, int srcOff, long dst, int dstOff, int len) {
        U.copyMemory(src + srcOff, dst + dstOff, len);
    }

    public static void getTo(long src, int srcOff, byte[] dst, int dstOff, int len) {
        checkArray(dst, dstOff, len);
        U.copyMemory(null, src + srcOff, dst, BYTES + dstOff, len);
    }

    /** Hex dump of native bytes; an address of 0 or a length of 0 gives an empty dump. */
    public static String dump(long addr, int off, int len) {
        byte[] bytes = new byte[addr == 0 ? 0 : Math.max(0, len)];
        getTo(addr, off, bytes, 0, bytes.length);
        return UtlBuffer.dump("", ByteBuffer.wrap(bytes), 0, bytes.length);
    }

    public static byte getByte(long addr, int off) {
        return U.getByte(addr + off);
    }

    public static void putByte(long addr, int off, byte b) {
        U.putByte(addr + off, b);
    }

    /** Bytes of a protobuf varint32: 1 to 5, negative values taking 5. */
    public static int varint32SerializedLength(int v) {
        if ((v & (~0 << 7)) == 0) return 1;
        if ((v & (~0 << 14)) == 0) return 2;
        if ((v & (~0 << 21)) == 0) return 3;
        if ((v & (~0 << 28)) == 0) return 4;
        return 5;
    }

    public long getNativeAddress() {
        check(0, 0);
        return address;
    }

    public int getLength() {
        return length;
    }

    /** The direct buffer over this buffer's memory, limited to the valid bytes. */
    public ByteBuffer getBufferUnsafe() {
        check(0, 0);
        return buffer;
    }

    public IOBuffer getBackingBufferUnsafe() {
        return this;
    }

    public void putFrom(int off, IOBuffer src, int srcOff, int len) {
        check(off, len);
        src.check(srcOff, len);
        U.copyMemory(src.address + srcOff, address + off, len);
    }

    public void putFrom(int off, byte[] src, int srcOff, int len) {
        check(off, len);
        checkArray(src, srcOff, len);
        U.copyMemory(src, BYTES + srcOff, null, address + off, len);
    }

    public void getTo(int off, byte[] dst, int dstOff, int len) {
        check(off, len);
        checkArray(dst, dstOff, len);
        U.copyMemory(null, address + off, dst, BYTES + dstOff, len);
    }

    public byte getByte(int off) {
        check(off, 1);
        return U.getByte(address + off);
    }

    public void putByte(int off, byte b) {
        check(off, 1);
        U.putByte(address + off, b);
    }

    /** Frees the memory at once; the buffer is unusable afterwards. */
    public void dispose() {
        if (buffer != null) {
            ByteBuffer b = buffer;
            buffer = null;
            address = 0;
            length = 0;
            U.invokeCleaner(b);
        }
    }

    private void setLength(int len) {
        length = len;
        buffer.limit(len);
    }

    private void check(int off, int len) {
        if (buffer == null)
            throw new IllegalStateException("IOBuffer disposed");
        if (off < 0 || len < 0 || off + len > buffer.capacity())
            throw new IndexOutOfBoundsException("off=" + off + ", len=" + len + ", capacity=" + buffer.capacity());
    }

    private static void checkArray(byte[] a, int off, int len) {
        if (off < 0 || len < 0 || off + len > a.length)
            throw new IndexOutOfBoundsException("off=" + off + ", len=" + len + ", array length=" + a.length);
    }

    @Override
    public String toString() {
        return buffer == null ? "IOBuffer[disposed]"
                              : "IOBuffer[addr=0x" + Long.toHexString(address) + ", len=" + length + ", capacity=" + buffer.capacity() + "]";
    }
}
