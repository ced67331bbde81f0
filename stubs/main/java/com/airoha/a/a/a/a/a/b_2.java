// Stand-in for the outside vendor SDK, written from its callers: key codes {kc1, kc2}.
package com.airoha.a.a.a.a.a;

public final class b_2 {
    public static final byte[] a = {0x00, 0x2F}, b = {0x00, 0x2E}; // audio transparency, role switch
}
