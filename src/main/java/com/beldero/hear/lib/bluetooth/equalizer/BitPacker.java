/*
 * Packs short values into consecutive fixed-width bit fields inside big-endian 16-bit words, and
 * unpacks a fixed number of such fields back out. Fields fill each word from its least significant
 * bit upward and may straddle two words; bit gives the starting bit in the first word, bitCount
 * the field width and fieldCount how many fields unpacking returns.
 */
package com.beldero.hear.lib.bluetooth.equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

class BitPacker {
    private int bit;
    private int bitCount;
    private int fieldCount;
    private int offset;

    BitPacker(int offset, int bit, int bitCount, int fieldCount) {
        this.offset = offset;
        this.bit = bit;
        this.bitCount = bitCount;
        this.fieldCount = fieldCount;
    }

    byte[] packShorts(short[] values) {
        return packShortsAt(values, this.bit);
    }

    byte[] packShortsAt(short[] values, int bitIndex) {
        // The output size rounds the total bit count, bitIndex included, up to whole 16-bit words:
        // 3 values of 5 bits is 15 bits, so 1 word and 2 bytes.
        ByteBuffer buffer = ByteBuffer.allocate((((bitIndex + values.length * this.bitCount) + 15) / 16) * 2);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ShortBuffer words = buffer.asShortBuffer();
        int acc = 0;
        int shift = bitIndex;
        for (int i = 0; i < values.length; i++) {
            // A field that runs past bit 15 leaves its upper bits above bit 16 in acc; after the
            // low word is written, the unsigned shift brings them down to start the next word.
            acc |= values[i] << shift;
            shift += this.bitCount;
            if (shift >= 16) {
                words.put((short) (0xffff & acc));
                acc >>>= 16;
                shift -= 16;
            }
        }
        // Writes the last partial word: for bitCount 5 and values 1, 2, 3 the loop ends with shift
        // 15 and acc 3137, written as bytes 0x0C 0x41.
        if (shift > 0) {
            words.put((short) (acc & 0xffff));
        }
        return buffer.array();
    }

    short[] unpackShorts(byte[] data) {
        return unpackShortsAt(data, this.bit);
    }

    short[] unpackShortsAt(byte[] data, int bitIndex) {
        if (data.length * 8 < this.fieldCount * this.bitCount) {
            throw new IllegalArgumentException("輸入資料不足");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ShortBuffer words = buffer.asShortBuffer();
        // Drops the low bitIndex bits of the first word and shifts the next word in above whatever
        // bits remain when fewer than bitCount are left; the bytes 0x0C 0x41 unpack to 1, 2, 3.
        int acc = (words.get() & 0xffff) >>> bitIndex;
        int bits = 16 - bitIndex;
        short mask = (short) ((1 << this.bitCount) - 1);
        short[] result = new short[this.fieldCount];
        for (int i = 0; i < this.fieldCount; i++) {
            if (bits < this.bitCount) {
                acc |= (words.get() & 0xffff) << bits;
                bits += 16;
            }
            result[i] = (short) (acc & mask);
            acc >>>= this.bitCount;
            bits -= this.bitCount;
        }
        return result;
    }
}
