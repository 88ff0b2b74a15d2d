package com.melmelix.world.wakanda.transit;

import com.melmelix.world.wakanda.city.gen.Monorail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A maglev line compiled into something a train can drive: an evenly sampled polyline (travel
 * distance s lies at sample s / STEP) plus a timed kinematic schedule -- accel/coast/decel between
 * stops with dwells timed to the shared transit clock, so every train's position is a pure
 * function of time.
 */
public final class Route {
    public static final double STEP = 2.0;          // sample spacing along the line, metres
    public static final double V_CITY = 2.0;        // full-speed cruise, in transit-sim units
    public static final double V_REGIONAL = 2.4;
    public static final double ACCEL = 0.01;        // acceleration / deceleration
    public static final double A_LAT = 0.015;       // lateral acceleration limit (cornering)
    public static final int DWELL = 120;            // station dwell
    public static final int DWELL_END = 200;        // terminus turnaround
    public static final double CAR_LEN = 10.0;
    public static final double CAR_PITCH = CAR_LEN + 0.6;

    public final String id;
    public final boolean regional;
    public final float[] x, y, z;             // polyline samples (y = line height + 1)
    public final String[] stopIds;
    public final double[] stopAt;             // travel distance of each stop
    public final boolean[] terminal;          // trains turn around here
    public final boolean[] passing;           // stop with a passing loop
    public final int cars;
    public final int trains;                  // 2 on lines with a passing stop, 1 otherwise
    public final double vmax;

    // timing legs between consecutive stops
    private final List<double[]> legs = new ArrayList<>();   // per leg: cumulative time at each sub-sample
    private double ds;
    private final List<Seg> segs = new ArrayList<>();        // the closed timing loop
    public double period;
    private double offset;                    // per-line phase stagger

    record Seg(double t0, double t1, int stop, int leg, int dir) {}

    Route(String id, boolean regional, float[] x, float[] y, float[] z, String[] stopIds,
          double[] stopAt, boolean[] terminal, boolean[] passing) {
        this.id = id; this.regional = regional; this.x = x; this.y = y; this.z = z;
        this.stopIds = stopIds; this.stopAt = stopAt; this.terminal = terminal; this.passing = passing;
        boolean anyPass = false;
        for (boolean p : passing) anyPass |= p;
        this.trains = anyPass ? 2 : 1;
        this.cars = regional ? 4 : 3;
        this.vmax = regional ? V_REGIONAL : V_CITY;
        // Masking to 16 bits keeps the stagger non-negative and bounded: at most 65535 × 7 s.
        this.offset = (id.hashCode() & 0xFFFF) * 7.0;        // deterministic stagger, seconds
        build();
    }

    static Route of(TransitNet.TLine l) {
        // Keep every 4th sample of the line's centreline.
        int n = (l.n() - 1) / 4 + 1;
        float[] x = new float[n], y = new float[n], z = new float[n];
        for (int k = 0; k < n; k++) {
            int i = Math.min(l.n() - 1, k * 4);
            x[k] = (float) l.xs[i]; z[k] = (float) l.zs[i]; y[k] = l.ys[i] + 1;
        }
        int m = l.stops.size();
        String[] ids = new String[m]; double[] at = new double[m];
        boolean[] term = new boolean[m]; boolean[] pass = new boolean[m];
        for (int k = 0; k < m; k++) {
            TransitNet.TStop s = l.stops.get(k);
            // Stop samples are on the full-resolution centreline, counted at half a metre each, so
            // distance is sample × 0.5. This matches STEP = 2 after keeping every 4th sample.
            ids[k] = s.id(); at[k] = s.sample() * 0.5;
            term[k] = s.terminal(); pass[k] = s.passing();
        }
        return new Route(l.id, l.regional, x, y, z, ids, at, term, pass);
    }

    public int n() { return x.length; }
    public double length() { return (n() - 1) * STEP; }

    /** Position at travel distance s (clamped). */
    public double[] at(double s) {
        // Clamping just below n() − 1 keeps i + 1 in range at the far end. Negative s or s past
        // the end returns an end point.
        double f = Math.max(0, Math.min(n() - 1.0001, s / STEP));
        int i = (int) f; double t = f - i;
        return new double[]{x[i] + (x[i + 1] - x[i]) * t, y[i] + (y[i + 1] - y[i]) * t, z[i] + (z[i + 1] - z[i]) * t};
    }

    /** Unit tangent (x,z) at s. */
    public double[] tangent(double s) {
        double[] a = at(s - STEP), b = at(s + STEP);
        double dx = b[0] - a[0], dz = b[2] - a[2], l = Math.max(1e-9, Math.hypot(dx, dz));
        return new double[]{dx / l, dz / l};
    }

    /** Lateral offset at distance s inside a passing stop's loop, or 0. */
    public double loopOffset(double s) {
        for (int k = 0; k < stopAt.length; k++) {
            if (!passing[k]) continue;
            double o = Monorail.passOffset(s - stopAt[k]);
            if (o > 0) return o;
        }
        return 0;
    }

    /** Track position at s with the loop offset applied to the side given by dir. */
    public double[] place(double s, int dir) {
        double[] p = at(s);
        double o = loopOffset(s);
        if (o > 0) {
            double[] t = tangent(s);
            // Rotating the tangent by 90° and scaling by dir puts opposite-direction trains on
            // opposite sides of the loop.
            p[0] += -t[1] * o * dir; p[2] += t[0] * o * dir;   // perpendicular to the tangent
        }
        return p;
    }

    /** Corner radius (m) at s: huge on straights, drives the kinematic cornering cap. */
    double radius(double s) {
        double[] a = tangent(s - STEP * 4), b = tangent(s + STEP * 4);
        double dot = Math.max(-1, Math.min(1, a[0] * b[0] + a[1] * b[1]));
        double ang = Math.acos(dot);                     // turning angle between tangents 16 m apart
        // The arc length between tangents taken 16 m apart divided by the turning angle gives the
        // radius. A 0.1 rad turn gives 160 m, capping speed at sqrt(0.015 × 160) ≈ 1.55.
        return ang < 1e-6 ? 1e9 : (STEP * 4 * 2) / ang;
    }

    // --- timing loop --------------------------------------------------------------------------

    private void build() {
        ds = 0.5;
        int m = stopAt.length;
        double[] legDur = new double[Math.max(0, m - 1)];
        for (int k = 0; k + 1 < m; k++) {
            double s0 = stopAt[k], s1 = stopAt[k + 1];
            // At least two sub-steps per leg keep both rest samples distinct even for very close
            // stops. A 10 m leg at ds 0.5 gives 20 sub-steps of 0.5.
            int cnt = Math.max(2, (int) Math.ceil((s1 - s0) / ds));
            double step = (s1 - s0) / cnt;
            double[] v = new double[cnt + 1];
            for (int i = 0; i <= cnt; i++) {
                double s = s0 + i * step;
                double lim = Math.min(vmax, Math.sqrt(A_LAT * radius(s)));   // cornering cap
                if (loopOffset(s) > 0) lim = Math.min(lim, 1.0);   // slow through the loop
                v[i] = lim;
            }
            v[0] = 0; v[cnt] = 0;                                  // stops are at rest
            // Forward pass limits speed to what ACCEL can reach from the previous sample (v² = v0²
            // + 2·a·step), and the backward pass to what can still brake to zero at the next stop.
            // Together they give the accel/coast/decel profile.
            for (int i = 1; i <= cnt; i++) v[i] = Math.min(v[i], Math.sqrt(v[i - 1] * v[i - 1] + 2 * ACCEL * step));
            for (int i = cnt - 1; i >= 0; i--) v[i] = Math.min(v[i], Math.sqrt(v[i + 1] * v[i + 1] + 2 * ACCEL * step));
            double[] t = new double[cnt + 1];
            for (int i = 1; i <= cnt; i++) {
                // Average speed is floored so the first and last samples, where v is 0, still take
                // finite time. With step 0.5 and speeds 0 and 0.02 the interval takes 0.5 / 0.01 =
                // 50 s.
                double va = Math.max(0.004, (v[i] + v[i - 1]) * 0.5);
                t[i] = t[i - 1] + step / va;
            }
            legs.add(t);
            legDur[k] = t[cnt];
        }
        // terminus layovers; lengthened on one side to balance the run time either side of the passing stop
        double ts = DWELL_END, te = DWELL_END;
        int pk = -1;
        for (int k = 0; k < m; k++) if (passing[k]) pk = k;
        // Balancing applies only when the last passing stop is strictly inside the line. Extra
        // layover goes to the terminus whose side runs shorter, doubled because the train covers
        // that side twice per loop, so the two trains meet at the loop.
        if (pk > 0 && pk < m - 1) {
            double a = 0, b = 0;
            // Run time from terminal 0 up to the passing stop includes dwells at the intermediate
            // stops but not at either end.
            for (int k = 0; k < pk; k++) a += legDur[k] + (k > 0 ? DWELL : 0);
            for (int k = pk; k + 1 < m; k++) b += legDur[k] + (k + 1 < m - 1 ? DWELL : 0);
            ts += Math.max(0, 2 * (b - a)); te += Math.max(0, 2 * (a - b));
        }
        double t = 0;
        // The timing loop is: layover at stop 0, outbound legs and dwells, layover at the last
        // stop, then inbound in reverse. Its total is the period.
        segs.add(new Seg(t, t += ts, 0, -1, 1));                         // turnaround at terminal 0
        for (int k = 0; k + 1 < m; k++) {
            segs.add(new Seg(t, t += legDur[k], -1, k, 1));
            if (k + 1 < m - 1) segs.add(new Seg(t, t += DWELL, k + 1, -1, 1));   // dwell at intermediate stops
        }
        segs.add(new Seg(t, t += te, m - 1, -1, -1));                   // turnaround at terminal m-1
        for (int k = m - 2; k >= 0; k--) {
            segs.add(new Seg(t, t += legDur[k], -1, k, -1));
            if (k > 0) segs.add(new Seg(t, t += DWELL, k, -1, -1));
        }
        // The period is at least 1 so the modulo in state() never divides by zero when there are
        // no legs.
        period = Math.max(1, t);
    }

    /** Instantaneous state of a train (train index 0..trains-1) at simulated second `time`. */
    public static final class State {
        public double s;
        public double v;       // signed
        public int dir = 1;    // 1 = toward higher stop index
        public int stop = -1;  // -1 => moving
        public int next;       // next stop to report for
        public double doors;   // 0 closed .. 1 open
        public double eta;     // seconds until the current segment ends
    }

    public State state(double time, int train) {
        State st = new State();
        // Phase folds time into [0, period) even for negative time: the double modulo keeps it
        // non-negative. Trains are spread evenly, so with two trains the second runs half a period
        // behind the first.
        double ph = ((time + offset + train * period / trains) % period + period) % period;
        Seg g = segs.get(segs.size() - 1);
        for (Seg sg : segs) if (ph < sg.t1) { g = sg; break; }
        double into = ph - g.t0, dur = g.t1 - g.t0;
        st.dir = g.dir;
        if (g.stop >= 0) {
            st.stop = g.stop; st.s = stopAt[g.stop]; st.v = 0; st.eta = dur - into;
            // Doors open over 20 s after a 10 s delay, and close over 20 s ending 10 s before
            // departure. Dwells shorter than 40 s never open fully.
            double open = Math.min(1, Math.max(0, (into - 10) / 20));
            double shut = Math.min(1, Math.max(0, (dur - into - 10) / 20));
            st.doors = Math.min(open, shut);
            // At either end the next stop is reversed, so a terminus always reports the stop it
            // will head to.
            st.next = g.stop + (g.dir > 0 ? (g.stop + 1 < stopAt.length ? 1 : -1) : (g.stop > 0 ? -1 : 1));
            if (terminal[g.stop] && g.stop == stopAt.length - 1) st.dir = -1;
            if (terminal[g.stop] && g.stop == 0) st.dir = 1;
            return st;
        }
        double[] t = legs.get(g.leg);
        double s0 = stopAt[g.leg], s1 = stopAt[g.leg + 1];
        int cnt = t.length - 1;
        double step = (s1 - s0) / cnt;
        // On the return run the leg's forward time table is read backwards, because legs are timed
        // only in the forward direction.
        double local = g.dir > 0 ? into : dur - into;
        int lo = 0, hi = cnt;
        // A binary search finds the sub-sample interval holding the local time. t is
        // non-decreasing, and t[0] = 0.
        while (hi - lo > 1) { int mid = (lo + hi) >>> 1; if (t[mid] <= local) lo = mid; else hi = mid; }
        double f = t[hi] > t[lo] ? (local - t[lo]) / (t[hi] - t[lo]) : 0;
        st.s = s0 + (lo + f) * step;
        // Speed is taken as constant across the bracketing sub-step, and its sign follows the
        // direction of travel.
        st.v = step / Math.max(1e-6, (t[hi] - t[lo])) * g.dir;
        st.next = g.dir > 0 ? g.leg + 1 : g.leg;           // stop at the end of the leg in the direction of travel
        st.eta = dur - into;
        return st;
    }

    /** Distance of car k for a train whose centre is at s. */
    public double carAt(double s, int k) { return s + (k - (cars - 1) * 0.5) * CAR_PITCH; }

    /**
     * Next arrival at a stop from sim time, restricted to trains heading `toward` (1/-1, 0=any).
     * Returns {train index, wait seconds}. Dwell start = arrival.
     */
    public double[] nextAt(double time, int stop, int toward) {
        double best = Double.MAX_VALUE; int bt = 0;
        for (int tr = 0; tr < trains; tr++) {
            double ph = ((time + offset + tr * period / trains) % period + period) % period;
            for (int pass = 0; pass < 2; pass++) {          // this cycle, then the next, in phase-relative time
                for (Seg g : segs) {
                    if (g.stop != stop) continue;
                    // heading at a stop: terminals always depart away from the end
                    int heading = g.dir;
                    if (terminal[stop]) heading = stop == 0 ? 1 : -1;
                    if (toward != 0 && heading != toward) continue;
                    // Checking each segment again one period later finds the arrival in the next
                    // cycle when this cycle's visits have already passed.
                    double t0 = g.t0 + pass * period, t1 = g.t1 + pass * period;
                    if (t1 <= ph) continue;
                    // A train already dwelling at the stop waits 0. Dwell start counts as arrival.
                    double w = Math.max(0, t0 - ph);
                    if (w < best) { best = w; bt = tr; }
                }
            }
        }
        return new double[]{bt, best};
    }

    /** Travel time from stop a to stop b (sim seconds), including dwells at the stops in between. */
    public double tripTime(int a, int b) {
        double t = 0; int lo = Math.min(a, b), hi = Math.max(a, b);
        for (int k = lo; k < hi; k++) {
            double[] lt = legs.get(k);
            // Dwells are counted only at stops strictly between a and b. For a == b the result is
            // 0.
            t += lt[lt.length - 1] + (k > lo ? DWELL : 0);
        }
        return t;
    }

    public int stopIndex(String stopId) {
        for (int k = 0; k < stopIds.length; k++) if (stopIds[k].equals(stopId)) return k;
        return -1;
    }

    // --- wire codec ---------------------------------------------------------------------------

    public byte[] encode() {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            o.writeUTF(id); o.writeBoolean(regional);
            o.writeInt(n());
            for (int i = 0; i < n(); i++) { o.writeFloat(x[i]); o.writeFloat(y[i]); o.writeFloat(z[i]); }
            o.writeInt(stopIds.length);
            for (int k = 0; k < stopIds.length; k++) {
                o.writeUTF(stopIds[k]); o.writeDouble(stopAt[k]);
                o.writeBoolean(terminal[k]); o.writeBoolean(passing[k]);
            }
            o.flush();
            return bo.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    public static Route decode(byte[] b) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            String id = in.readUTF(); boolean reg = in.readBoolean();
            int n = in.readInt();
            // Bounds keep a malformed payload from allocating huge arrays. At least two samples
            // are needed for at() and for two stops.
            if (n < 2 || n > 200_000) throw new IOException("bad route size " + n);
            float[] x = new float[n], y = new float[n], z = new float[n];
            for (int i = 0; i < n; i++) { x[i] = in.readFloat(); y[i] = in.readFloat(); z[i] = in.readFloat(); }
            int m = in.readInt();
            if (m < 2 || m > 64) throw new IOException("bad stop count " + m);
            String[] ids = new String[m]; double[] at = new double[m];
            boolean[] term = new boolean[m], pass = new boolean[m];
            for (int k = 0; k < m; k++) {
                ids[k] = in.readUTF(); at[k] = in.readDouble();
                // a stop lies on the line: within its length plus the tail dropped by sampling
                if (!(at[k] >= 0 && at[k] <= n * STEP)) throw new IOException("bad stop distance " + at[k]);
                term[k] = in.readBoolean(); pass[k] = in.readBoolean();
            }
            return new Route(id, reg, x, y, z, ids, at, term, pass);
        } catch (IOException e) { throw new IllegalArgumentException("bad maglev route data", e); }
    }
}
