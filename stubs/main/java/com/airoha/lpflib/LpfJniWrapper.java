// Stand-in for the outside vendor SDK, written from its callers: 1-2 RBJ low-shelf biquads per id.
package com.airoha.lpflib;

import java.util.HashMap;
import java.util.Map;

public final class LpfJniWrapper {
    private static final int N = 2;
    private static final double LIMIT = Math.pow(10.0, 0.3); // +6 dB, the caller's clamp

    private static final class Session {
        double fs, scale;
        int count;
        double[][] pts = new double[N][];
        double[] out;
    }

    private static final Map<Integer, Session> SESSIONS = new HashMap<>();

    public static synchronized void setParam(int id, double fsKhz, int a, int b, int c, int d, double gainScale,
            int count) {
        Session s = new Session();
        s.fs = fsKhz;
        s.scale = gainScale;
        s.count = count;
        SESSIONS.put(id, s);
    }

    public static synchronized void setPeqPoint(int id, int i, double fcKhz, double gainDb, double bwKhz) {
        Session s = SESSIONS.get(id);
        if (s != null && i >= 0 && i < N)
            s.pts[i] = new double[] {fcKhz, gainDb, bwKhz};
    }

    /** Out: per band {fc kHz, gain dB, b0, b1, b2, a1, a2} (past count = unity), gain scale. */
    public static synchronized int exec(int id) {
        Session s = SESSIONS.get(id);
        if (s == null)
            return -1;
        s.out = null;
        if (s.count < 1 || s.count > N || !(s.scale > 0) || Double.isInfinite(s.scale))
            return -1;
        double[] out = new double[1 + 7 * N];
        out[out.length - 1] = s.scale;
        for (int i = 0; i < N; i++) {
            double[] p = s.pts[i];
            if (i >= s.count) {
                out[7 * i + 2] = 1;
                continue;
            }
            double[] c = p == null ? null : lowShelf(p[0] / s.fs, p[1], p[0] / p[2]);
            if (c == null)
                return -1;
            out[7 * i] = p[0];
            out[7 * i + 1] = p[1];
            System.arraycopy(c, 0, out, 7 * i + 2, 5);
        }
        s.out = out;
        return 0;
    }

    /** Scale that brings the peak of the cascade down to +6 dB; 0 when it is already within. */
    public static synchronized double getFgainCheckGscalValue(int id) {
        Session s = SESSIONS.get(id);
        if (s == null || s.out == null)
            return 0;
        double peak = 0;
        for (int k = 0; k <= 4096; k++) {
            double w = Math.PI * k / 4096, m = 1;
            for (int i = 0; i < N; i++)
                m *= mag(s.out, 2 + 7 * i, w);
            peak = Math.max(peak, m);
        }
        return s.scale * peak > LIMIT * (1 + 1e-9) ? LIMIT / peak : 0;
    }

    public static synchronized double[] getFwParam(int id) {
        Session s = SESSIONS.get(id);
        return s == null || s.out == null ? null : s.out.clone();
    }

    public static synchronized void destroy(int id) {
        SESSIONS.remove(id);
    }

    /** RBJ low shelf, f = fc / fs, q = fc / bandwidth; {b0, b1, b2, a1, a2} over a0, or null. */
    private static double[] lowShelf(double f, double g, double q) {
        if (!(f > 0 && f < 0.5 && q > 0) || Double.isInfinite(q) || !Double.isFinite(g))
            return null;
        double w = 2 * Math.PI * f, A = Math.pow(10, g / 40), cs = Math.cos(w);
        double sq = Math.sqrt(A) * Math.sin(w) / q, a0 = (A + 1) + (A - 1) * cs + sq;
        return new double[] {A * ((A + 1) - (A - 1) * cs + sq) / a0, 2 * A * ((A - 1) - (A + 1) * cs) / a0,
                A * ((A + 1) - (A - 1) * cs - sq) / a0, -2 * ((A - 1) + (A + 1) * cs) / a0,
                ((A + 1) + (A - 1) * cs - sq) / a0};
    }

    private static double mag(double[] c, int o, double w) {
        double c1 = Math.cos(w), s1 = Math.sin(w), c2 = Math.cos(2 * w), s2 = Math.sin(2 * w);
        return Math.hypot(c[o] + c[o + 1] * c1 + c[o + 2] * c2, c[o + 1] * s1 + c[o + 2] * s2)
                / Math.hypot(1 + c[o + 3] * c1 + c[o + 4] * c2, c[o + 3] * s1 + c[o + 4] * s2);
    }
}
