// Stand-in for the outside vendor SDK, written from its callers: float32 <-> 4 bytes, little-endian.
package com.airoha.a.a.a.b;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class a_2 {
    public static byte[] a(float[] v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : v)
            b.putFloat(f);
        return b.array();
    }

    public static byte[] a(double[] v) {
        float[] f = new float[v.length];
        for (int i = 0; i < v.length; i++)
            f[i] = (float) v[i];
        return a(f);
    }

    public static float a(byte[] b) {
        return ByteBuffer.wrap(b, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }
}
