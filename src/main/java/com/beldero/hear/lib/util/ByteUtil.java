/*
 * Converts between ints and single bytes, masking with 0xff so that Java's signed bytes read as
 * 0..255.
 */
package com.beldero.hear.lib.util;

public class ByteUtil {

    public static byte intToByte(int val) {
        return (byte) (val & 0xff);
    }

    public static int toUnsigned(byte b) {
        return b & 0xff;
    }

    /**
     * combineBytes(0x12, (byte) 0xF4) gives 0x12F4. Without the mask, the negative low byte would
     * set all the upper bits.
     */
    public static int combineBytes(byte high, byte low) {
        int hi = ((high & 0xff) << 8);
        int lo = (low & 0xff);
        return hi | lo;
    }

    public static byte lowByte(int val) {
        return (byte) (val & 0xff);
    }

    public static byte highByte(int val) {
        return (byte) ((val >> 8) & 0xff);
    }
}
