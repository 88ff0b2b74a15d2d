package com.melmelix.space.factory;

/**
 * Shared rig geometry built from oriented boxes.
 * Works in render-local coordinates; callers supply a sink that places each box.
 */
public final class RigModel {
    public static final int YELLOW = 0;
    public static final int DARK = 1;
    public static final int ROD = 2;
    public static final int SLEEVE = 3;
    public static final int CABLE = 4;
    public static final int HAZARD = 5;
    public static final int COPPER = 6;
    public static final int STEEL = 7;
    public static final int DRILL_BIT = 8;
    public static final int YCAP = 9;
    public static final int JCAP = 10;
    public static final int BASETOP = 11;
    public static final int VENT = 12;
    public static final int LENS = 13;
    public static final int LAMP = 14;
    public static final int HOT = 15;
    public static final int JAW = 16;
    /** Side strips in the atlas: {u, width}. */
    public static final int[][] STRIP = {{0, 8}, {8, 8}, {16, 4}, {20, 8}, {28, 4}, {32, 16}, {48, 8}, {56, 8}, {64, 8}};
    /** 16x16 tiles in the atlas: {u, v}, for materials past the strips. */
    public static final int[][] TILE = {{0, 64}, {16, 64}, {32, 64}, {48, 64}, {64, 64}, {80, 64}, {96, 64}, {112, 64}};
    public static final int ATLAS = 128;

    private RigModel() {}

    /** Emits one box: corner origin + three orthonormal edge vectors, dims, side and cap material, glow. */
    public interface Sink {
        void box(double[] o, double[] x, double[] y, double[] z,
                 double sx, double sy, double sz, int side, int cap, boolean glow);
    }

    /** Receives one quad: four corners, its normal, eight UV values (one pair per corner) and the glow flag. */
    public interface QuadSink {
        void quad(double[] c0, double[] c1, double[] c2, double[] c3, double[] normal, float[] uv, boolean brightUv);
    }

    /**
     * Turns boxes into quads. Each side face is split along z into pieces at most 4 units long,
     * each with its own strip UV.
     */
    public static Sink faces(QuadSink q) {
        return (o, x, y, z, sx, sy, sz, side, cap, glow) -> {
            double[] X = scale(x, sx), Y = scale(y, sy), Z = scale(z, sz);
            // four side faces: {corner, edge, normal}
            double[][][] faces = {
                {add(o, X, 1), Y, x}, {o, Y, neg(x)},
                {add(o, Y, 1), X, y}, {o, X, neg(y)},
            };
            for (double[][] f : faces) {
                // The 1e-4 slack stops a float remainder from emitting a sliver piece; a side of
                // length 9 gives pieces of 4, 4 and 1.
                for (double u = 0; u < sz - 1e-4; ) {
                    // Pieces are capped at 4 units because strip V runs 16 texels per unit, and 4
                    // units spans 64 texels, the strip band above the tiles at v=64.
                    double l = Math.min(4, sz - u);
                    double[] p = add(f[0], z, u);
                    double[] w = f[1];
                    double[] zs = scale(z, l);
                    q.quad(p, add(p, w, 1), add(add(p, w, 1), zs, 1), add(p, zs, 1),
                        f[2], stripUv(side, l), glow);
                    u += l;
                }
            }
            // top and bottom caps share one UV set
            float[] cuv = capUv(cap);
            double[] p1 = add(o, Z, 1);
            q.quad(p1, add(p1, X, 1), add(add(p1, X, 1), Y, 1), add(p1, Y, 1), z, cuv, glow);
            q.quad(o, add(o, X, 1), add(add(o, X, 1), Y, 1), add(o, Y, 1), neg(z), cuv, glow);
        };
    }

    static double[] scale(double[] v, double s) { return new double[]{v[0] * s, v[1] * s, v[2] * s}; }

    static double[] neg(double[] v) { return new double[]{-v[0], -v[1], -v[2]}; }

    /**
     * UV for a side face piece of length {@code l}. Strip materials run 16 texels down per unit of
     * length; tile materials use their fixed 16x16 tile.
     */
    static float[] stripUv(int mat, double l) {
        float v0, v1, u0, u1;
        // Materials 0..8 index STRIP; higher ones index TILE at mat-9, so valid materials are
        // 0..16.
        if (mat < STRIP.length) {
            u0 = STRIP[mat][0]; u1 = u0 + STRIP[mat][1];
            // V grows with piece length, so texel density stays constant along the box; a 2.5-unit
            // piece spans v 0..40.
            v0 = 0; v1 = (float) (l * 16);
        } else {
            int[] t = TILE[mat - STRIP.length];
            u0 = t[0]; u1 = u0 + 16; v0 = t[1]; v1 = v0 + 16;
        }
        final float S = 1f / ATLAS;
        // Corner order matches the quad corners p, p+w, p+w+zs, p+zs, with u across the face and v
        // along z.
        return new float[]{u0 * S, v0 * S, u1 * S, v0 * S, u1 * S, v1 * S, u0 * S, v1 * S};
    }

    /** UV for a top/bottom cap face: a square of the strip's width, or the material's tile. */
    static float[] capUv(int mat) {
        float u0, v0, sz;
        // A strip cap samples a square as wide as the strip from the top of the atlas; a tile
        // material reuses its whole tile.
        if (mat < STRIP.length) { u0 = STRIP[mat][0]; v0 = 0; sz = STRIP[mat][1]; }
        else { int[] t = TILE[mat - STRIP.length]; u0 = t[0]; v0 = t[1]; sz = 16; }
        final float S = 1f / ATLAS;
        return new float[]{u0 * S, v0 * S, (u0 + sz) * S, v0 * S, (u0 + sz) * S, (v0 + sz) * S, u0 * S, (v0 + sz) * S};
    }

    /* ---- tiny vector toolkit ---- */

    static final double[] UP = {0, 1, 0}, X = {1, 0, 0}, Z = {0, 0, 1};

    public static double[] add(double[] a, double[] b, double k) { return new double[]{a[0] + b[0] * k, a[1] + b[1] * k, a[2] + b[2] * k}; }

    public static double[] sub(double[] a, double[] b) { return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }

    public static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }

    public static double[] cross(double[] a, double[] b) { return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]}; }

    public static double len(double[] a) { return Math.sqrt(dot(a, a)); }

    public static double[] norm(double[] a, double[] fb) { double l = len(a); return l < 1e-6 ? fb : new double[]{a[0] / l, a[1] / l, a[2] / l}; }

    public static double[] lerp(double[] a, double[] b, double k) { return new double[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k}; }

    /** An oriented beam from a to b, its width axis lying along `across`. */
    public static void seg(Sink k, double[] a, double[] b, double w, double h, double[] across,
                             int side, int cap, boolean glow) {
        // Beams shorter than 1e-4 are skipped, so zero-length segments emit nothing.
        double[] d = sub(b, a); double l = len(d); if (l < 1e-4) return;
        double[] z = new double[]{d[0] / l, d[1] / l, d[2] / l};
        // The width axis is `across` with its component along the beam removed. If that is
        // degenerate, it is built from UP, or from X when the beam is within about 25 degrees of
        // vertical, where cross(UP, z) shrinks.
        double[] x = norm(add(across, z, -dot(across, z)),
            Math.abs(z[1]) < 0.9 ? norm(cross(UP, z), X) : norm(cross(X, z), Z));
        double[] y = cross(z, x);
        // The box origin is offset by half the width and half the height, which centres the
        // cross-section on the a-to-b line.
        double[] o = add(add(a, x, -w / 2), y, -h / 2);
        k.box(o, x, y, z, w, h, l, side, cap, glow);
    }

    /** An oriented block centred on c. */
    static void centred(Sink k, double[] c, double[] x, double[] y, double[] z,
                                 double sx, double sy, double sz, int side, int cap, boolean glow) {
        double[] o = add(add(add(c, x, -sx / 2), y, -sy / 2), z, -sz / 2);
        k.box(o, x, y, z, sx, sy, sz, side, cap, glow);
    }

    /** A piston ram: sleeve from a, rod out to b, and a collar at each end. */
    static void ram(Sink k, double[] a, double[] b, double sleeve, double rod, double[] across) {
        double l = len(sub(b, a));
        // The sleeve share is 0.35*sleeve/0.13 clamped between 45% and 62% of the ram length. With
        // sleeve=0.13 and l=1 this gives 0.45.
        double slide = Math.min(l * 0.62, Math.max(l * 0.45, 0.35 * sleeve / 0.13));
        // Every division by l is guarded by 1e-4 so a zero-length ram does not yield NaN. Each seg
        // then skips itself.
        double[] junction = lerp(a, b, slide / Math.max(1e-4, l));
        seg(k, a, junction, sleeve, sleeve, across, 3, 1, false);
        // The rod starts 0.02 inside the sleeve so the two overlap with no visible gap. It never
        // starts before a.
        seg(k, lerp(a, b, Math.max(0, (slide - 0.02) / Math.max(1e-4, l))), b, rod, rod, across, 2, 2, false);
        // The collars are 0.12 long, centred on each end: the offset is ±0.06 along the unit
        // direction, since sub(b,a)/l is a unit vector.
        seg(k, add(a, sub(b, a), -0.06 / Math.max(1e-4, l)), add(a, sub(b, a), 0.06 / Math.max(1e-4, l)),
            sleeve * 1.25, sleeve * 1.25, across, 1, 10, false);
        seg(k, add(b, sub(b, a), -0.06 / Math.max(1e-4, l)), add(b, sub(b, a), 0.06 / Math.max(1e-4, l)),
            rod * 1.9, rod * 1.9, across, 1, 10, false);
    }

    /** A cable sagging between each pair of consecutive points. */
    static void cable(Sink k, double w, double[] across, double[]... pts) {
        for (int i = 0; i + 1 < pts.length; i++) {
            double[] a = pts[i], b = pts[i + 1];
            double[] mid = lerp(a, b, 0.5);
            // Sag grows with span: 0.05 plus 0.02 per unit. A 2-unit span dips 0.09 at its
            // midpoint.
            mid[1] -= 0.05 + 0.02 * len(sub(b, a));
            seg(k, a, mid, w, w, across, 4, 4, false);
            seg(k, mid, b, w, w, across, 4, 4, false);
        }
    }

    /** Two-bone inverse kinematics — returns {elbow, wrist}, the wrist being the goal clamped to reach. */
    public static double[][] ik(double[] s, double[] g, double l1, double l2, double[] prefer, double[] across0) {
        double[] raw = sub(g, s);
        double d = len(raw);
        // Clamp the reach into what two bones can span: at least |l1-l2|+0.05 and at most
        // l1+l2-0.02. This keeps the law-of-cosines argument defined and stops the arm locking
        // straight. For example, with l1=1.0, l2=0.8 and a goal 3 away, d becomes 1.78.
        d = Math.max(Math.abs(l1 - l2) + 0.05, Math.min(l1 + l2 - 0.02, d));
        double[] dir = norm(raw, new double[]{0, -1, 0});
        // the bend direction: `prefer` made perpendicular to the reach, else `across0`
        double[] p = add(prefer, dir, -dot(prefer, dir));
        // When prefer is nearly parallel to the reach, its perpendicular part vanishes, so the
        // bend falls back to across0 projected off dir, and then to X.
        p = len(p) < 1e-3 ? norm(add(across0, dir, -dot(across0, dir)), X) : norm(p, X);
        // Cosine of the shoulder angle from the law of cosines, clamped to [-1,1] so rounding can
        // never make the sqrt below take a negative.
        double ca = Math.max(-1, Math.min(1, (l1 * l1 + d * d - l2 * l2) / (2 * l1 * d)));
        double sa = Math.sqrt(1 - ca * ca);
        double[] elbow = add(add(s, dir, l1 * ca), p, l1 * sa);
        // The wrist is placed at the clamped distance d along dir, so an out-of-reach goal yields
        // a wrist short of it rather than the goal itself.
        return new double[][]{elbow, add(s, dir, d)};
    }

    /** Working length of each tool. */
    public static double toolLength(int t) {
        return switch (t) {
            case 1 -> 0.45;
            case 2, 4 -> 0.60;
            case 3 -> 0.50;
            default -> 0.55;
        };
    }

    /**
     * The direction the forearm approaches a work point from: mostly from above, leaning
     * horizontally toward the shoulder.
     */
    public static double[] approach(double[] g, double[] shoulder) {
        double[] h = new double[]{shoulder[0] - g[0], 0, shoulder[2] - g[2]};
        double[] hn = norm(h, X);
        // Normalising (0.55,0.85) mixes roughly 33 degrees of lean toward the shoulder. When the
        // tip lies directly under the shoulder, the horizontal falls back to X.
        return norm(new double[]{hn[0] * 0.55, 0.85, hn[2] * 0.55}, UP);
    }

    /** An articulated arm, standing on a plinth or hanging from a mast, reaching `tip` with the given tool. */
    public static void arm(Sink k, double[] base, boolean hang, double top, double[] sh, double[] tip,
                             double l1, double l2, int tool, double swap, double s, double t,
                             boolean active, int phase) {
        double[] U = hang ? new double[]{0, -1, 0} : UP;
        double[] approach = approach(tip, sh);
        // the wrist target sits the tool's length back from the tip along the approach
        double srange = toolLength(tool) * Math.max(0.05, swap) * s;
        double[] wristGoal = add(tip, approach, srange);
        double[] toShoulder = sub(wristGoal, sh);
        double[] flat = new double[]{toShoulder[0], 0, toShoulder[2]};
        // When the wrist is straight under the shoulder, `across` falls back to ±X, with the sign
        // taken from which side of x=0.5 the base stands.
        double[] across = norm(flat, norm(new double[]{-base[0] + 0.5, 0, 0}, X));
        double[][] ik = ik(sh, wristGoal, l1, l2, UP, across);
        double[] elbow = ik[0], wrist = ik[1];
        double[] n = norm(cross(UP, across), Z);

        if (hang) {
            // ceiling collar and plate
            centred(k, new double[]{base[0], top - 0.25 * s, base[2]}, X, Z, UP, 1.0 * s, 1.0 * s, 0.5 * s, 1, 11, false);
            centred(k, new double[]{base[0], top - 0.52 * s, base[2]}, X, Z, UP, 0.8 * s, 0.8 * s, 0.06 * s, 5, 5, false);
            // mast in three tapering sections down to just above the turntable
            double railTop = top - 0.55 * s, railBot = sh[1] + 0.9 * s, railLen = Math.max(0, railTop - railBot);
            double[] plates = {0.5, 0.4, 0.3};
            for (int r = 0; r < 3; r++) {
                // Each upper section extends 0.1*s below its share so that consecutive sections
                // overlap. The last one ends exactly at railBot.
                double topY = railTop - railLen * r / 3.0, botY = railTop - railLen * (r + 1) / 3.0 - (r == 2 ? 0 : 0.1 * s);
                // Sections thinner than 0.02 are skipped, which happens when the mast has
                // collapsed because railTop ≤ railBot.
                if (topY - botY > 0.02) {
                    k.box(new double[]{base[0] - plates[r] * s / 2, botY, base[2] - plates[r] * s / 2},
                        X, Z, UP, plates[r] * s, plates[r] * s, topY - botY, r == 0 ? 1 : r == 1 ? 7 : 2, 1, false);
                }
            }
        } else {
            k.box(new double[]{base[0] - 0.55 * s, 0, base[2] - 0.55 * s}, X, Z, UP, 1.1 * s, 1.1 * s, 0.3 * s, 5, 11, false);
        }

        // turntable body and top ring, a vent at the back and a status lamp at the front
        double[] tb = hang ? new double[]{base[0], sh[1] + 0.9 * s, base[2]} : add(base, UP, 0.3 * s);
        double[] tc = add(tb, U, 0.31 * s);
        centred(k, tc, across, n, UP, 0.76 * s, 0.76 * s, 0.62 * s, YELLOW, YCAP, false);
        centred(k, add(tb, U, 0.66 * s), across, n, UP, 0.86 * s, 0.86 * s, 0.1 * s, DARK, BASETOP, false);
        centred(k, add(tc, across, -0.39 * s), n, UP, across, 0.44 * s, 0.34 * s, 0.03 * s, DARK, VENT, false);
        centred(k, add(add(tc, across, 0.385 * s), U, 0.18 * s), n, UP, across, 0.1 * s, 0.1 * s, 0.03 * s, DARK, active ? LAMP : DARK, active);
        // side plates from the turntable up to the shoulder
        for (int t2 : new int[]{-1, 1}) {
            double[] o0 = add(add(tb, U, 0.68 * s), n, t2 * 0.31 * s);
            double[] o1 = add(add(sh, n, t2 * 0.31 * s), U, 0.22 * s);
            seg(k, o0, o1, 0.5 * s, 0.09 * s, across, YELLOW, YCAP, false);
        }
        // shoulder axle with wider end caps
        seg(k, add(sh, n, -0.36 * s), add(sh, n, 0.36 * s), 0.36 * s, 0.36 * s, across, DARK, JCAP, false);
        seg(k, add(sh, n, 0.36 * s), add(sh, n, 0.5 * s), 0.5 * s, 0.5 * s, across, DARK, JCAP, false);
        seg(k, add(sh, n, -0.5 * s), add(sh, n, -0.36 * s), 0.5 * s, 0.5 * s, across, DARK, JCAP, false);
        // upper arm; n1 is the arm's side facing away from the mount
        double[] u1 = norm(sub(elbow, sh), UP);
        double[] n1 = norm(cross(u1, n), UP);
        // n1 is flipped so it points away from U, keeping the side details on the same face
        // whether the arm stands or hangs.
        if (dot(n1, U) > 0) n1 = new double[]{-n1[0], -n1[1], -n1[2]};
        seg(k, add(sh, u1, 0.18 * s), add(elbow, u1, -0.17 * s), 0.34 * s, 0.4 * s, n, YELLOW, YCAP, false);
        seg(k, add(add(sh, u1, 0.45 * s), n1, -0.21 * s), add(add(sh, u1, l1 * 0.62), n1, -0.21 * s), 0.26 * s, 0.05 * s, n, DARK, DARK, false);
        for (int t2 : new int[]{-1, 1}) { // piston rams either side of the upper arm
            double[] r0 = add(add(add(tb, U, 0.55 * s), across, 0.3 * s), n, t2 * 0.23 * s);
            double[] r1 = add(add(add(sh, u1, l1 * 0.42), n1, 0.2 * s), n, t2 * 0.23 * s);
            ram(k, r0, r1, 0.13 * s, 0.07 * s, n);
        }
        // elbow axle, forearm and its ram; n2 is kept on the same side as n1
        seg(k, add(elbow, n, -0.3 * s), add(elbow, n, 0.3 * s), 0.3 * s, 0.3 * s, u1, DARK, JCAP, false);
        double[] u2 = norm(sub(wrist, elbow), u1);
        double[] n2 = norm(cross(u2, n), UP);
        // n2 follows n1's side so the forearm ram and cable do not jump sides as the elbow angle
        // changes.
        if (dot(n2, n1) < 0) n2 = new double[]{-n2[0], -n2[1], -n2[2]};
        seg(k, add(elbow, u2, 0.14 * s), add(wrist, u2, -0.10 * s), 0.26 * s, 0.3 * s, n, YELLOW, YCAP, false);
        ram(k, add(add(elbow, u1, -l1 * 0.32), n1, -0.20 * s), add(add(elbow, u2, l2 * 0.30), n2, -0.17 * s), 0.10 * s, 0.055 * s, n);
        // cable from the turntable along the arm to the wrist
        double co = 0.20 * s;
        cable(k, 0.07 * s, n,
            add(add(add(tb, U, 0.40 * s), across, -0.38 * s), n, co),
            add(add(sh, n, 0.52 * s), n1, -0.12 * s),
            add(add(lerp(sh, elbow, 0.55), n, co), n1, -0.24 * s),
            add(add(elbow, n, 0.36 * s), n1, -0.10 * s),
            add(add(lerp(elbow, wrist, 0.60), n, 0.16 * s), n2, -0.18 * s),
            add(add(wrist, n, 0.13 * s), n2, -0.06 * s));

        // wrist block, collar and the tool itself; `active` animates and lights the tool
        double[] dr = norm(sub(tip, wrist), new double[]{0, -1, 0});
        double[] sx = norm(add(n, dr, -dot(n, dr)), X);
        double[] sy = cross(dr, sx);
        centred(k, wrist, sx, sy, dr, 0.22 * s, 0.22 * s, 0.22 * s, DARK, JCAP, false);
        seg(k, add(wrist, dr, 0.10 * s), add(wrist, dr, 0.16 * s), 0.30 * s, 0.30 * s, sx, YELLOW, JCAP, false);
        // swap is clamped to [0,1] here, while the wrist offset above uses it unclamped.
        tool(k, add(wrist, dr, 0.16 * s), dr, sx, tool, Math.max(0, Math.min(1, swap)), s, t, active, phase);
    }

    /** The tools, scaled down by the swap amount, animated while active. */
    public static void tool(Sink sk, double[] w, double[] dr, double[] sx, int tool, double swap,
                              double s, double t, boolean active, int phase) {
        // A swap under 0.04 draws no tool, which avoids degenerate tiny boxes mid-swap.
        double k = swap < 0.04 ? 0 : swap;
        if (k <= 0) return;
        k *= s;
        double[] sy = cross(dr, sx);
        switch (tool) {
            case 1 -> { // gripper: two fingers that open and close while active
                seg(sk, w, add(w, dr, 0.14 * k), 0.34 * k, 0.16 * k, sx, DARK, JCAP, false);
                // Active fingers oscillate between 0.07 and 0.12 offsets. When idle they rest open
                // at 0.13.
                double grip = active ? 0.07 + 0.05 * (0.5 + 0.5 * Math.sin(t * 0.21 + phase)) : 0.13;
                for (int sd : new int[]{-1, 1}) {
                    double[] a0 = add(add(w, dr, 0.12 * k), sx, sd * grip * k);
                    seg(sk, a0, add(a0, dr, 0.27 * k), 0.06 * k, 0.14 * k, sx, STEEL, DARK, false);
                    double[] tip = add(add(a0, dr, 0.27 * k), sx, -sd * 0.03 * k);
                    seg(sk, tip, add(tip, dr, 0.06 * k), 0.12 * k, 0.15 * k, sx, YELLOW, YCAP, false);
                }
            }
            case 2 -> { // body, collar and a bit that spins while active
                seg(sk, w, add(w, dr, 0.24 * k), 0.24 * k, 0.24 * k, sx, YELLOW, YCAP, false);
                seg(sk, add(w, dr, 0.24 * k), add(w, dr, 0.33 * k), 0.13 * k, 0.13 * k, sx, DARK, JCAP, false);
                double tk = active ? t * 1.7 : 0;
                // The bit's width axis rotates about dr with time, so the square bit visibly
                // spins. It falls back to sx if the rotation is degenerate.
                double[] rs = norm(add(add(new double[3], sx, Math.cos(tk)), sy, Math.sin(tk)), sx);
                seg(sk, add(w, dr, 0.33 * k), add(w, dr, 0.60 * k), 0.055 * k, 0.055 * k, rs, DRILL_BIT, 2, false);
            }
            case 3 -> { // body with a side block and a head that kicks back periodically while active
                seg(sk, w, add(w, dr, 0.30 * k), 0.22 * k, 0.26 * k, sx, STEEL, JCAP, false);
                seg(sk, add(add(w, dr, 0.05 * k), sy, 0.18 * k), add(add(w, dr, 0.22 * k), sy, 0.18 * k), 0.10 * k, 0.10 * k, sx, COPPER, COPPER, false);
                // The kick happens for 2 of every 8 whole ticks of t. Phase shifts the cycle by 3
                // per step so neighbouring arms kick out of step.
                double kick = active && ((int) t + phase * 3) % 8 < 2 ? -0.04 : 0;
                seg(sk, add(w, dr, (0.30 + kick) * k), add(w, dr, (0.50 + kick) * k), 0.08 * k, 0.08 * k, sx, DARK, JCAP, false);
            }
            case 4 -> { // probe with a lens tip that glows while active
                seg(sk, w, add(w, dr, 0.08 * k), 0.18 * k, 0.18 * k, sx, DARK, JCAP, false);
                seg(sk, add(w, dr, 0.08 * k), add(w, dr, 0.50 * k), 0.05 * k, 0.05 * k, sx, STEEL, DARK, false);
                seg(sk, add(w, dr, 0.30 * k), add(w, dr, 0.34 * k), 0.12 * k, 0.12 * k, sx, DARK, JCAP, false);
                seg(sk, add(w, dr, 0.50 * k), add(w, dr, 0.60 * k), 0.11 * k, 0.11 * k, sx, LENS, LENS, active);
            }
            default -> { // body, collar and a copper tip that glows hot while active
                seg(sk, w, add(w, dr, 0.22 * k), 0.20 * k, 0.20 * k, sx, STEEL, JCAP, false);
                seg(sk, add(w, dr, 0.04 * k), add(w, dr, 0.14 * k), 0.24 * k, 0.24 * k, sx, DARK, JCAP, false);
                seg(sk, add(w, dr, 0.22 * k), add(w, dr, 0.47 * k), 0.09 * k, 0.09 * k, sx, COPPER, COPPER, false);
                seg(sk, add(w, dr, 0.47 * k), add(w, dr, 0.55 * k), 0.12 * k, 0.12 * k, sx, COPPER, active ? HOT : COPPER, active);
            }
        }
    }

    public static void clamp(Sink k, double[] h, double drive) {
        // mount
        centred(k, add(h, UP, 0.34), X, Z, UP, 0.80, 0.80, 0.28, YELLOW, YCAP, false);
        centred(k, add(h, UP, 0.16), X, Z, UP, 0.90, 0.50, 0.08, DARK, BASETOP, false);
        // two jaws closing in by the drive amount
        double off = 0.95 - 0.27 * Math.max(0, Math.min(1, drive));
        for (int sd : new int[]{-1, 1}) {
            double[] jt = add(h, X, sd * off);
            // link rod from the mount out to the jaw
            seg(k, add(add(h, UP, 0.24), X, sd * 0.30), add(add(h, UP, 0.24), X, sd * (off + 0.06)), 0.14, 0.40, Z, DARK, JCAP, false);
            // jaw body
            k.box(new double[]{jt[0] - 0.06, jt[1] - 0.75, jt[2] - 0.50}, Z, UP, X, 1.0, 0.76, 0.12, DARK, JAW, false);
            // inner plate on the jaw's inside face
            centred(k, add(add(jt, UP, -0.68), X, -sd * 0.05), X, Z, UP, 0.05, 0.60, 0.12, YELLOW, YCAP, false);
        }
        // status light on top: lamp when closed past half, lens otherwise
        centred(k, add(h, UP, 0.50), X, Z, UP, 0.14, 0.14, 0.04, DARK, drive > 0.5 ? LAMP : LENS, true);
    }

}
