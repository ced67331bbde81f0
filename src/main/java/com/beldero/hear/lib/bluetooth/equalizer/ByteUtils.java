/*
 * Static helpers for a one-byte checksum and for reading and writing 16-bit values at an index of
 * a byte array, in either byte order when reading and high byte first when writing.
 */
package com.beldero.hear.lib.bluetooth.equalizer;

class ByteUtils {
    static byte checksum(byte[] data) {
        if (data == null || data.length < 1) return (byte) 0;
        
        int val = 0;
        int len = data.length;
        
        for (int i = 0; i < len; i++) {
            // Bytes are summed as signed values, which leaves the low eight bits of the sum the
            // same as with unsigned values.
            val += data[i];
        }
        
        // For bytes 1 and 2 the sum is 3, and (426 - 3) & 255 gives 167, returned as byte -89;
        // null or empty input returns 0.
        return (byte) ((426 - val) & 255);
    }

    static int maskByte(byte value, int mask) {
        return value & mask;
    }

    static int readWord(byte[] data, int index) {
        return readWordBigEndian(data, index);
    }

    static int readShort(byte[] data, int index, boolean bigEndian) {
        if (bigEndian) {
            return (((data[index] & 255) << 8) | (data[index + 1] & 255));
        }
        return (((data[index + 1] & 255) << 8) | (data[index] & 255));
    }

    /**
     * Only the low 16 bits of value are written, high byte first.
     */
    static void writeShort(byte[] data, int index, int value) {
        writeShortEndian(data, index, value, true);
    }

    private static void writeShortEndian(byte[] data, int index, int value, boolean bigEndian) {
        if (bigEndian) {
            data[index] = (byte) ((value >> 8) & 255);
            data[index + 1] = (byte) (value & 255);
            return;
        }
        data[index] = (byte) (value & 255);
        data[index + 1] = (byte) ((value >> 8) & 255);
    }

    static int readWordBigEndian(byte[] data, int index) {
        return readShort(data, index, true);
    }
}
