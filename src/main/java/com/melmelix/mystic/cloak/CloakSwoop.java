package com.melmelix.mystic.cloak;

/**
 * The sentry's return swoop: a cubic Bézier from its offset {@code start} back home to the origin, with its length, timing and ease.
 * Every method is pure, so server and client compute the same arc.
 */
public final class CloakSwoop {

    private CloakSwoop() {}

    /**
     * Assumes lo <= hi; a NaN v passes through unchanged.
     */
    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** Shape the swoop into {@code ctrl} (C1 then C2 packed, relative to home). {@code start} is P0; the end point is home itself. */
    public static void shape(double[] start, float bodyYaw, double[] ctrl) {
        // d is the full distance from home and hd the horizontal part; both are measured relative
        // to home at the origin.
        double px = start[0], py = start[1], pz = start[2];
        double d = Math.sqrt(px * px + py * py + pz * pz);
        double hd = Math.sqrt(px * px + pz * pz);
        double yr = Math.toRadians(bodyYaw);
        double fx = Math.sin(yr), fz = -Math.cos(yr);                    // horizontal axis derived from the body yaw
        double ox, oz;
        // Below 0.2 blocks horizontal the direction from home is unstable, so a yaw-derived axis
        // is used instead.
        if (hd > 0.2) { ox = px / hd; oz = pz / hd; } else { ox = Math.cos(yr); oz = Math.sin(yr); }
        double sx = -oz, sz = ox;                                         // a sideways axis of the point
        if (sx * fx + sz * fz < 0) { sx = -sx; sz = -sz; }               // pick the sign that leans toward (fx, fz)
        // Bow scale grows with distance: d = 5 gives 0.9 + 0.6 = 1.5, and any d up to 3.33 hits
        // the 1.3 floor.
        double a = clamp(0.9 + d * 0.12, 1.3, 3.5);
        // near is 1 at home and reaches 0 at d >= 5; in = 0.3 * (1 - near), so far starts pull C1
        // 30% toward home.
        double near = clamp(1.0 - d / 5.0, 0.0, 1.0);                    // how much of the radial bow survives
        // Far starts pull C1 partly in toward home.
        double in = 0.3 * (1.0 - near);
        ctrl[0] = px * (1.0 - in) + ox * a * 0.9 * near + sx * a * 0.45;
        ctrl[1] = py * (1.0 - in) + a * 0.8;
        ctrl[2] = pz * (1.0 - in) + oz * a * 0.9 * near + sz * a * 0.45;
        ctrl[3] = fx * a * 0.75;
        ctrl[4] = a * 1.05;                                              // C2 sits above home, so the arc comes in from above
        ctrl[5] = fz * a * 0.75;
    }

    /** The arc's length, approximated with twelve chords. */
    public static double length(double[] start, double[] ctrl) {
        double l = 0.0;
        double px = start[0], py = start[1], pz = start[2];
        double[] q = new double[3];
        // Twelve chords from s = 1/12 to 1 start at P0 and end at home; this underestimates the
        // true arc length slightly.
        for (int i = 1; i <= 12; i++) {
            at(start, ctrl, i / 12.0, q);
            double dx = q[0] - px, dy = q[1] - py, dz = q[2] - pz;
            l += Math.sqrt(dx * dx + dy * dy + dz * dz);
            px = q[0]; py = q[1]; pz = q[2];
        }
        return l;
    }

    /** The flight's tick count for this arc at {@code recallSpeed} (at least 0.5); {@code urgent} flies faster with a shorter lead
     *  and tighter bounds. */
    public static int ticks(double[] start, double[] ctrl, double recallSpeed, boolean urgent) {
        // Example: recallSpeed 1, not urgent, length 6: v = 0.9 and n = ceil(6 + 6.67) = 13,
        // within [9, 22].
        double v = Math.max(0.5, recallSpeed) * (urgent ? 1.1 : 0.9);
        double n = Math.ceil((urgent ? 5.0 : 6.0) + length(start, ctrl) / v);
        return (int) clamp(n, urgent ? 8 : 9, urgent ? 16 : 22);
    }

    /** Eased progress for {@code u} clamped to [0, 1]: starts slow and reaches 1 at the end. */
    public static double ease(double u) {
        u = clamp(u, 0.0, 1.0);
        // ease(0) = 0, ease(1) = 2.2 - 1.2 = 1 and ease(0.5) = 0.25 * 1.6 = 0.4, so progress lags
        // early and catches up late.
        return u * u * (2.2 - 1.2 * u);
    }

    /** Point on the Bézier at parameter {@code s}; the end point is the origin, so its term drops out. */
    public static void at(double[] start, double[] ctrl, double s, double[] out) {
        double t = s, m = 1.0 - t;
        // Cubic Bernstein weights; the fourth, t^3, multiplies the origin end point and is
        // omitted.
        double b0 = m * m * m, b1 = 3 * m * m * t, b2 = 3 * m * t * t;
        for (int i = 0; i < 3; i++) out[i] = b0 * start[i] + b1 * ctrl[i] + b2 * ctrl[3 + i];
    }

    /** Ticks until a fall starting at vertical speed {@code vy0} drops {@code drop} blocks, or {@code cap} if it does not within it. */
    public static int fallTicks(double vy0, double drop, int cap) {
        // vy0 is negative when falling; y accumulates displacement, so a drop is reached once -y
        // >= drop.
        if (drop <= 0) return 0;
        double v = vy0, y = 0;
        // Capped at 400 iterations regardless of cap, but cap is still what is returned when the
        // drop isn't reached.
        for (int n = 1; n <= Math.min(cap, 400); n++) {
            y += v;
            if (-y >= drop) return n;
            v = (v - 0.08) * 0.98;                   // gravity, then drag
        }
        return cap;
    }
}
