/*
 * Encodes and decodes 32-bit varints in the protobuf base-128 layout, where each byte carries
 * seven value bits, the lowest group comes first, and every byte except the last has its high bit
 * set. syncVarint32 writes a value into an IOBuffer and returns how many bytes it used. The two
 * desyncVarint32 overloads read a value back from an IOBuffer or from a raw address and store the
 * bytes consumed in a caller-supplied VarintDesyncLength, which the caller can add to its offset.
 */
package com.prilavia.solace;

import com.prilavia.io.IOBuffer;
import com.prilavia.sma.SmaException;

/**
 * Internal protobuf-style varint helpers used by the Solace binding's wire format.
 */
final class SolaceProtobufUtil {
    /**
     * Out-parameter for the decoders. Each decode resets it to zero first, so one instance can be
     * reused across calls.
     */
    static final class VarintDesyncLength {
        public int value;
    }

    /**
     * The tag is the field id shifted left three bits, with wire type 0 (varint) in the low bits.
     * For example, field 1 with value 300 gives tag 8 (one byte) plus two bytes for 300, a total
     * of 3.
     */
    static final int primitiveFieldSerializedLength(int fieldId, short fieldVal) {
        return IOBuffer.varint32SerializedLength(fieldId << 3
                | 0)
                + IOBuffer.varint32SerializedLength(fieldVal);
    }

    static final int syncVarint32(int value, IOBuffer buffer, int offset) {
        int len = 0;

        while (true) {
            // For 300 the first pass writes 0xAC (44 with the continuation bit) and leaves 2, and
            // the second pass writes 0x02 and returns 2.
            if ((value & ~0x7F) == 0) {
                buffer.putByte(offset + (len++), (byte) value);
                break;
            } else {
                buffer.putByte(offset + (len++), (byte) ((value & 0x7F) | 0x80));
                // The unsigned shift drains negative values to zero, so they end after five bytes
                // instead of looping forever on sign bits.
                value >>>= 7;
            }
        }

        return len;
    }

    static final int desyncVarint32(IOBuffer buffer, int offset, VarintDesyncLength desyncLength) {
        int value;

        desyncLength.value = 0;
        byte tmp = buffer.getByte(offset + desyncLength.value++);
        // A signed byte that is not negative has its high bit clear, so it is the final byte.
        if (tmp >= 0) {
            return tmp;
        }
        value = tmp & 0x7f;
        if ((tmp = buffer.getByte(offset + desyncLength.value++)) >= 0) {
            value |= tmp << 7;
        } else {
            value |= (tmp & 0x7f) << 7;
            if ((tmp = buffer.getByte(offset + desyncLength.value++)) >= 0) {
                value |= tmp << 14;
            } else {
                value |= (tmp & 0x7f) << 14;
                if ((tmp = buffer.getByte(offset + desyncLength.value++)) >= 0) {
                    value |= tmp << 21;
                } else {
                    value |= (tmp & 0x7f) << 21;
                    value |= (tmp = buffer.getByte(offset + desyncLength.value++)) << 28;
                    // A continuation bit on the fifth byte means a ten-byte, 64-bit encoding. Up
                    // to five more bytes are skipped, and anything longer is rejected.
                    if (tmp < 0) {
                        // Discard upper 32 bits.
                        for (int i = 0; i < 5; i++) {
                            if (buffer.getByte(offset + desyncLength.value++) >= 0) {
                                return value;
                            }
                        }
                        throw new RuntimeException("malformed serialized varint in buffer");
                    }
                }
            }
        }
        return value;
    }

    /**
     * Decodes the same way from raw memory. Before each byte after the first it compares the count
     * with len, so a truncated varint raises SmaException.
     */
    static final int desyncVarint32(long addr, int offset, int len, VarintDesyncLength desyncLength) throws SmaException {
        int value;

        desyncLength.value = 0;
        byte tmp = IOBuffer.getByte(addr, offset + desyncLength.value++);
        if (tmp >= 0) {
            return tmp;
        }
        if (desyncLength.value == len) {
            throw new SmaException("insufficient space");
        }
        value = tmp & 0x7f;
        if ((tmp = IOBuffer.getByte(addr, offset + desyncLength.value++)) >= 0) {
            value |= tmp << 7;
        } else {
            if (desyncLength.value == len) {
                throw new SmaException("insufficient space");
            }
            value |= (tmp & 0x7f) << 7;
            if ((tmp = IOBuffer.getByte(addr, offset + desyncLength.value++)) >= 0) {
                value |= tmp << 14;
            } else {
                if (desyncLength.value == len) {
                    throw new SmaException("insufficient space");
                }
                value |= (tmp & 0x7f) << 14;
                if ((tmp = IOBuffer.getByte(addr, offset + desyncLength.value++)) >= 0) {
                    value |= tmp << 21;
                } else {
                    if (desyncLength.value == len) {
                        throw new SmaException("insufficient space");
                    }
                    value |= (tmp & 0x7f) << 21;
                    value |= (tmp = IOBuffer.getByte(addr, offset + desyncLength.value++)) << 28;
                    if (tmp < 0) {
                        // Discard upper 32 bits.
                        for (int i = 0; i < 5; i++) {
                            if (desyncLength.value == len) {
                                throw new SmaException("insufficient space");
                            }
                            if (IOBuffer.getByte(addr, offset + desyncLength.value++) >= 0) {
                                return value;
                            }
                        }
                        throw new RuntimeException("malformed serialized varint in buffer");
                    }
                }
            }
        }
        return value;
    }

    /**
     * Drops the three wire-type bits, so tag 8 gives field 1.
     */
    static final short fieldId(int tag) {
        return (short) (tag >>> 3);
    }

}
