// Stand-in for the host platform's IONativePacket: a view over native memory, repointed without copying.
package com.prilavia.io;

public final class IONativePacket {
    private long address;
    private int offset;
    private int length;

    /** Points the packet at {@code len} bytes at {@code addr + off}. */
    public IONativePacket init(long addr, int off, int len) {
        address = addr;
        offset = off;
        length = len;
        return this;
    }

    public int getLength() {
        return length;
    }

    /** Copies the packet's bytes into {@code dst} at {@code dstOff}. */
    public void getTo(byte[] dst, int dstOff) {
        if (length > 0)
            IOBuffer.getTo(address, offset, dst, dstOff, length);
    }
}
