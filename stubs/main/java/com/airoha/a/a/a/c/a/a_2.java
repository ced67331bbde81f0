// Stand-in for the outside vendor SDK, written from its callers: HCI ACL frame check.
package com.airoha.a.a.a.c.a;

public final class a_2 {
    /** 02, handle word, length word (low byte first) equal to the bytes after it. */
    public static boolean a(byte[] p) {
        return p != null && p.length >= 5 && p[0] == 0x02
                && ((p[3] & 0xFF) | (p[4] & 0xFF) << 8) == p.length - 5;
    }
}
