// Stand-in for the outside vendor SDK, written from its callers: up to 7 RBJ peaking biquads
// as fixed-point shorts.
package com.airoha.lib153xPeq;

import java.util.HashMap;
import java.util.Map;

public final class Ab153xPeq {
    private static final int N = 7;

    private static final class Session {
        double fs;
        int n;
        double[][] pts = new double[N][];
        double[] cofe;
        short[] out;
    }

    private static final Map<Integer, Session> SESSIONS = new HashMap<>();

    public static synchronized void setParam(int id, double fsKhz, int n, int a, int b) {
        Session s = new Session();
        s.fs = fsKhz;
        s.n = n;
        SESSIONS.put(id, s);
    }

    public static synchronized void setPeqPoint(int id, int i, double fcKhz, double gainDb, double bwKhz) {
        Session s = SESSIONS.get(id);
        if (s != null && i >= 0 && i < N)
            s.pts[i] = new double[] {fcKhz, gainDb, bwKhz};
    }

    public static synchronized int generateCofe(int id) {
        Session s = SESSIONS.get(id);
        if (s == null)
            return -1;
        s.cofe = null;
        s.out = null;
        if (s.n < 1 || s.n > N)
            return -1;
        double[] c = new double[5 * s.n];
        for (int i = 0; i < s.n; i++) {
            double[] p = s.pts[i];
            double[] b = p == null ? null : peaking(p[0] / s.fs, p[1], p[0] / p[2]);
            if (b == null)
                return -1;
            System.arraycopy(b, 0, c, 5 * i, 5);
        }
        s.cofe = c;
        return changeRescaleCofe(id, 1.0);
    }

    /** Per filter {b0, b1, b2 in Q(14-e), a1, a2 in Q14, e}; scale multiplies the first filter's b. */
    public static synchronized int changeRescaleCofe(int id, double scale) {
        Session s = SESSIONS.get(id);
        if (s == null || s.cofe == null || !(scale > 0) || Double.isInfinite(scale))
            return -1;
        short[] out = new short[6 * s.n];
        for (int i = 0; i < s.n; i++) {
            double g = i == 0 ? scale : 1;
            double m = 0;
            for (int k = 0; k < 3; k++)
                m = Math.max(m, g * Math.abs(s.cofe[5 * i + k]));
            int e = Math.max(0, (int) Math.ceil(Math.log(m * 16384 / 32767) / Math.log(2)));
            for (int k = 0; k < 5; k++)
                out[6 * i + k] = q(s.cofe[5 * i + k] * (k < 3 ? g * Math.pow(2, 14 - e) : 16384));
            out[6 * i + 5] = (short) e;
        }
        s.out = out;
        return 0;
    }

    public static synchronized int getCofeCount(int id) {
        Session s = SESSIONS.get(id);
        return s == null || s.out == null ? 0 : s.out.length;
    }

    public static synchronized short[] getCofeParam(int id) {
        Session s = SESSIONS.get(id);
        return s == null || s.out == null ? null : s.out.clone();
    }

    private static short q(double v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    /** RBJ peaking EQ, f = fc / fs, q = fc / bandwidth; {b0, b1, b2, a1, a2} over a0, or null. */
    private static double[] peaking(double f, double g, double q) {
        if (!(f > 0 && f < 0.5 && q > 0) || Double.isInfinite(q) || !Double.isFinite(g))
            return null;
        double w = 2 * Math.PI * f, A = Math.pow(10, g / 40), al = Math.sin(w) / (2 * q);
        double cs = -2 * Math.cos(w), a0 = 1 + al / A;
        return new double[] {(1 + al * A) / a0, cs / a0, (1 - al * A) / a0, cs / a0, (1 - al / A) / a0};
    }
}
