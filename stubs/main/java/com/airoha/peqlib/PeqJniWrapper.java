// Stand-in for the outside vendor SDK, written from its callers: up to 5 RBJ peaking biquads per id.
package com.airoha.peqlib;

import java.util.HashMap;
import java.util.Map;

public final class PeqJniWrapper {
    private static final int N = 5;
    private static final double LIMIT = Math.pow(10.0, 0.6); // +12 dB; the caller takes 10^-0.6 off

    private static final class Session {
        double fs, scale;
        double[][] pts = new double[N][];
        double[] out;
    }

    private static final Map<Integer, Session> SESSIONS = new HashMap<>();

    public static synchronized void setParam(int id, double fsKhz, int a, int b, int c, int d,
            double gainScale) {
        Session s = new Session();
        s.fs = fsKhz;
        s.scale = gainScale;
        SESSIONS.put(id, s);
    }

    public static synchronized void setPeqPoint(int id, int i, double fcKhz, double gainDb, double bwKhz) {
        Session s = SESSIONS.get(id);
        if (s != null && i >= 0 && i < N)
            s.pts[i] = new double[] {fcKhz, gainDb, bwKhz};
    }

    /** Out: fs kHz, per band {fc kHz, gain dB, b0, b1, b2, a1, a2} (unset = unity), gain scale. */
    public static synchronized int exec(int id) {
        Session s = SESSIONS.get(id);
        if (s == null)
            return -1;
        s.out = null;
        double[] out = new double[2 + 7 * N];
        out[0] = s.fs;
        out[out.length - 1] = s.scale;
        int used = 0;
        for (int i = 0; i < N; i++) {
            double[] p = s.pts[i];
            int o = 1 + 7 * i;
            if (p == null) {
                out[o + 2] = 1;
                continue;
            }
            double[] c = peaking(p[0] / s.fs, p[1], p[0] / p[2]);
            if (c == null)
                return -1;
            out[o] = p[0];
            out[o + 1] = p[1];
            System.arraycopy(c, 0, out, o + 2, 5);
            used++;
        }
        if (used == 0 || !(s.scale > 0) || Double.isInfinite(s.scale))
            return -1;
        s.out = out;
        return 0;
    }

    /** Scale that brings the peak of the cascade down to +12 dB; 0 when it is already within. */
    public static synchronized double getFgainCheckGscalValue(int id) {
        Session s = SESSIONS.get(id);
        if (s == null || s.out == null)
            return 0;
        double peak = 0;
        for (int k = 0; k <= 4096; k++) {
            double w = Math.PI * k / 4096, m = 1;
            for (int i = 0; i < N; i++)
                m *= mag(s.out, 3 + 7 * i, w);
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

    /** RBJ peaking EQ, f = fc / fs, q = fc / bandwidth; {b0, b1, b2, a1, a2} over a0, or null. */
    private static double[] peaking(double f, double g, double q) {
        if (!(f > 0 && f < 0.5 && q > 0) || Double.isInfinite(q) || !Double.isFinite(g))
            return null;
        double w = 2 * Math.PI * f, A = Math.pow(10, g / 40), al = Math.sin(w) / (2 * q);
        double cs = -2 * Math.cos(w), a0 = 1 + al / A;
        return new double[] {(1 + al * A) / a0, cs / a0, (1 - al * A) / a0, cs / a0, (1 - al / A) / a0};
    }

    private static double mag(double[] c, int o, double w) {
        double c1 = Math.cos(w), s1 = Math.sin(w), c2 = Math.cos(2 * w), s2 = Math.sin(2 * w);
        return Math.hypot(c[o] + c[o + 1] * c1 + c[o + 2] * c2, c[o + 1] * s1 + c[o + 2] * s2)
                / Math.hypot(1 + c[o + 3] * c1 + c[o + 4] * c2, c[o + 3] * s1 + c[o + 4] * s2);
    }
}
