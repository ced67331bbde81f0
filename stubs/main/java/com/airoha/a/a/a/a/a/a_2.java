// Stand-in for the outside vendor SDK, written from its callers: HCI vendor commands 01 00 FC len ...
package com.airoha.a.a.a.a.a;

public final class a_2 {
    public static final byte s = (byte) 0xB8; // volume set, data 0..127
    // volume queries, channel 0 / channel 2
    public static final byte[] c = a((byte) 0xE0, (byte) 0x48), d = a((byte) 0xE0, (byte) 0x44);

    public static byte[] a(byte op, byte[] data) {
        byte[] p = new byte[5 + data.length];
        p[0] = 0x01;
        p[2] = (byte) 0xFC;
        p[3] = (byte) (1 + data.length);
        p[4] = op;
        System.arraycopy(data, 0, p, 5, data.length);
        return p;
    }

    public static byte[] a(byte ocf, byte ogf) {
        return a(ocf, new byte[] {ogf});
    }
}
