// Stand-in for the outside vendor SDK, written from its callers: HCI event ogf classes
// (0x44-0x47 channel 2, 0x48-0x4B channel 0).
package com.airoha.a.a.a.a.a;

public final class c {
    public static boolean a(byte ogf) { // report
        return ogf == 0x46 || ogf == 0x4A;
    }

    public static boolean b(byte ogf) { // indication
        return ogf == 0x47 || ogf == 0x4B;
    }

    public static boolean c(byte ogf) { // response
        return ogf == 0x45 || ogf == 0x49;
    }
}
