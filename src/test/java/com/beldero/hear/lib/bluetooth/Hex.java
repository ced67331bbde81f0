/*
 * Converts space-separated hex text to bytes and bytes back to uppercase spaced hex, so codec
 * tests can write and compare frames as readable strings.
 */
package com.beldero.hear.lib.bluetooth;

/** Hex text, "AA 00 03", to bytes and back, for the codec tests. */
public final class Hex {
    public static byte[] bytes(String hex) {
        // Spaces are only separators. The length is halved with rounding down, so an odd digit
        // count drops the last digit: "ABC" gives one byte, AB.
        String s = hex.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // %02X on a Byte prints negative values unsigned, so -1 becomes FF. trim then removes the
        // leading space.
        for (byte x : b) s.append(String.format(" %02X", x));
        return s.toString().trim();
    }
}
