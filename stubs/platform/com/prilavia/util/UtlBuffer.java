// Stand-in for the host platform's UtlBuffer: ByteBuffer helpers with absolute offsets (positions
// are left unchanged).
package com.prilavia.util;

import java.nio.ByteBuffer;

public final class UtlBuffer {
    private UtlBuffer() {
    }

    /** Hex and ASCII dump, 16 bytes a line, each line starting with a newline and {@code prefix}. */
    public static String dump(String prefix, ByteBuffer b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < len; line += 16) {
            StringBuilder ascii = new StringBuilder(16);
            sb.append('\n').append(prefix).append(String.format("%08x ", line));
            for (int i = line; i < line + 16; i++) {
                if (i < len) {
                    int v = b.get(off + i) & 0xFF;
                    sb.append(String.format(" %02x", v));
                    ascii.append(v >= 32 && v < 127 ? (char) v : '.');
                } else
                    sb.append("   ");
            }
            sb.append("  ").append(ascii);
        }
        return sb.toString();
    }

    /** Dumps the buffer from 0 to its limit. */
    public static String dump(ByteBuffer b) {
        return dump("", b, 0, b.limit());
    }

    public static void copy(byte[] src, int srcOff, ByteBuffer dst, int dstOff, int len) {
        dst.put(dstOff, src, srcOff, len);
    }

    public static void copy(ByteBuffer src, int srcOff, byte[] dst, int dstOff, int len) {
        src.get(srcOff, dst, dstOff, len);
    }

    /** Writes {@code v} in 8 bytes at {@code off}; returns the offset after it. */
    public static int writeLong(long v, byte[] dst, int off, boolean bigEndian) {
        for (int i = 0; i < 8; i++)
            dst[off + i] = (byte) (v >>> (bigEndian ? 56 - 8 * i : 8 * i));
        return off + 8;
    }
}
