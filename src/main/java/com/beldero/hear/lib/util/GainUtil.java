/*
 * Converts parameter values to and from integer codes and clamps each one to its allowed range.
 * Gains from 0 to 124 use a two-byte 8.8 fixed-point code: readGainDb decodes it from a byte array
 * and toGainCode encodes it, losing up to 1/256 to truncation. The remaining methods clamp mode,
 * filter, slope and balance values, scale by a base over 128, and shift a gain field into the high
 * byte.
 */
package com.beldero.hear.lib.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class GainUtil {

    /**
     * Reads an integer byte followed by a 1/256 fraction byte, clamped to 0..124.
     */
    public static double readGainDb(byte[] extra, int offset) {
        if (offset < 0) return 0D;
        if (extra == null) return 0D;
        if (extra.length < offset + 2) return 0D;
        // The integer byte is read signed and the fraction byte unsigned, as toGainCode packs
        // them. 0x0A, 0x40 gives 10.25, and 0x0A, 0x80 gives 10.5.
        int whole = extra[offset];
        int fraction = extra[offset + 1] & 0xFF;
        double value = whole + (fraction / 256.0);

        // The value is clamped to 124 first and then to 0. So a negative integer byte such as 0xFF
        // (-1) reads as 0.0, and 0x7F, 0x00 reads as 124.0.
        double min = value;
        if (min > 124.0) {
            min = 124.0;
        }

        double max = min;
        if (max < 0.0) {
            max = 0.0;
        }

        return max;
    }

    /**
     * Clamps to 0..124 and truncates to three decimals. It then places the integer part in bits
     * 8..15 and the fraction times 256, truncated, in bits 0..7. So 10.25 gives 0x0A40, and 10.3
     * gives 0x0A4C, which readGainDb reads back as 10.296875.
     */
    public static int toGainCode(double value) {
        double max = value;
        if (max < 0.0) max = 0.0;

        double normalized = max;
        if (normalized > 124.0) normalized = 124.0;

        BigDecimal origin = new BigDecimal("" + normalized);
        BigDecimal rounded = origin.setScale(3, RoundingMode.DOWN);
        int integer = rounded.intValue();
        BigDecimal integerPart = new BigDecimal(integer);
        BigDecimal floatPart = rounded.subtract(integerPart);
        BigDecimal scaledFraction = floatPart.multiply(new BigDecimal(256));
        int code = integer << 8;
        code |= scaledFraction.intValue();
        return code;
    }

    /**
     * Returns value * base / 128 rounded half up. For example, 5 with base 100 gives 3.90625 and
     * so 4, and 64 gives 50. Negative results are truncated toward zero instead, because their
     * remainder is never 0.5 or more.
     */
    public static int roundScaled(int value, int base) {
        float percent = value;
        percent *= (base * 1F) / 128F;

        int result = (int) percent;
        result = percent - result < 0.5F ? result : result + 1;
        return result;
    }

    /**
     * Clamps the mode to 0..7.
     */
    public static int clampMode(int mode, boolean encode) {
        int val = mode;
        if (val < 0) return 0;
        if (val > 7) return 7;
        return val;
    }

    /**
     * Types 1 and 3 allow 0..7 and type 2 allows 0..3. Any other type yields 0 whatever the value.
     */
    public static int clampByType(int value, int type) {
        int val = value;
        int max;
        if (type == 1 || type == 3) {
            max = 7;
        } else if (type == 2) {
            max = 3;
        } else {
            return 0;
        }
        if (val > max) val = max;
        if (val < 0) val = 0;
        return val;
    }

    /**
     * Encoding clamps to -16..15 and shifts into the high byte, so 3 gives 768 and -16 gives
     * -4096. Decoding divides by 256, truncating toward zero so 700 gives 2, and then clamps
     * again.
     */
    public static int toGainField(int value, boolean encode) {
        if (encode) {
            int out = value;
            if (out > 15) out = 15;
            if (out < -16) out = -16;
            out = out << 8;
            return out;
        } else {
            int val = value;
            val = val / 256;
            if (val > 15) val = 15;
            if (val < -16) val = -16;
            return val;
        }
    }

    /**
     * Type 2 divides by 0.002, roughly a factor of 500, and the cast truncates the result. Every
     * type is then clamped to the unsigned 16-bit range, so 200 of type 2 ends at 65535.
     */
    public static int toFrequencyCode(int value, int type) {
        int code = value;
        if (type == 2) {
            code = (int) (code / 0.002);
        }
        if (code > 65535) code = 65535;
        if (code < 0) code = 0;

        return code;
    }

    /**
     * Encoding maps -16..15 onto 0..31 by adding 16, so -16 gives 0 and 0 gives 16. Decoding
     * subtracts 16 and clamps, so both 31 and 40 give 15.
     */
    public static int toBalance(int value, boolean encode) {
        int code = value;
        if (encode) {
            if (code > 15) code = 15;
            if (code < -16) code = -16;
            return 16 + code;
        } else {
            code = code - 16;
            if (code > 15) code = 15;
            if (code < -16) code = -16;
            return code;
        }
    }

    /**
     * Clamps to 0..7 in either direction, just as clampSlope does.
     */
    public static int clampFilterMode(int value, boolean encode) {
        int code = value;
        if (code > 7) code = 7;
        if (code < 0) code = 0;
        return code;
    }

    public static int clampSlope(int value, boolean encode) {
        int code = value;
        if (code > 7) code = 7;
        if (code < 0) code = 0;
        return code;
    }
}
