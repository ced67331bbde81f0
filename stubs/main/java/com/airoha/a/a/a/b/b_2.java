// Stand-in for the outside vendor SDK, written from its callers: gain range (dB) for a cutoff in kHz.
package com.airoha.a.a.a.b;

public final class b_2 {
    public static double b(double khz) {
        return -a(khz);
    }

    /** ±6 dB up to 100 Hz (the low-frequency filter's range), ±12 dB above. */
    public static double a(double khz) {
        return khz <= 0.1 ? 6.0 : 12.0;
    }
}
