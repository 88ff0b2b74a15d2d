package com.melmelix.rider.chain;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The whip's kinematic language — pure math shared by the client rig (for the clone) and the
 * server hit detection (so a strike lands exactly where the chain is drawn).
 *
 * <p>Everything here is in the <b>body frame</b>: origin at the feet, <b>+Y up</b>,
 * <b>+X right</b> arm, <b>+Z forward</b>. Callers rotate that into the world by the
 * body yaw (see {@link #toBody} / {@link #world}).
 *
 * <p>Three tracks move over a windup→strike→recovery envelope:
 * <ul>
 *   <li><b>angle</b> — the hand sweeps the fixed plane (overshoots and settles: the follow-through)</li>
 *   <li><b>extension</b> — coil / strike / recoil</li>
 *   <li><b>lag</b> — the far segments trail the hand and catch up, so the chain <i>unwinds</i>
 *       like a lash instead of translating rigidly</li>
 * </ul>
 */
public final class WhipArc {
    public static final int SWEEP = 0, BACKHAND = 1, OVERHEAD = 2, SPIN = 3;
    public static final int COUNT = 4;

    // Windup / strike / recovery durations, in ticks.
    private static final float[] WIND = { 3, 2, 4, 3 };
    private static final float[] STRIKE = { 5, 5, 5, 9 };
    private static final float[] RECOVER = { 6, 6, 7, 7 };

    // Angle sweep in the arm plane, given in degrees and stored in radians. These describe the
    // lead hand path, not the tail.
    private static final float[] FROM = { rad(115), rad(-120), rad(-25), rad(100) };
    private static final float[] TO = { rad(-125), rad(115), rad(118), rad(-410) };
    private static final float[] ANTIC = { rad(22), rad(-18), rad(-20), rad(18) };   // pull back before striking toward TO
    private static final float[] OVER = { rad(-14), rad(12), rad(8), rad(-12) };     // settle past the stop

    // Per-arc lag, in ticks: how far behind the hand the tail samples the swing.
    private static final float[] LAG = { 1.3f, 1.3f, 1.2f, 1.5f };

    // Shoulder anchor (body frame) and the local reach budget (world units).
    public static final double SHOULDER_R = 0.33;
    public static final double SHOULDER_U = 1.38;
    public static final double REACH = 0.55;
    public static final double LENGTH = 15.0;

    // Indices into the contact warp array (see warp), and the bounds of its reach scale.
    private static final int W_DYAW = 0;
    private static final int W_DELEV = 1;
    private static final int W_SCALE = 2;
    private static final int W_YAW0 = 3;
    private static final int W_FLOOR = 4;
    private static final int W_TC = 5;
    public static final double MIN_SCALE = 0.12;
    public static final double MAX_SCALE = 1.35;

    private WhipArc() {}

    private static float rad(float deg) {
        return deg * Mth.DEG_TO_RAD;
    }

    public static int duration(int arc) {
        // Rounded up so the whole envelope fits in whole ticks, for example the spin at 3 + 9 + 7
        // = 19.
        return Mth.ceil(WIND[arc] + STRIKE[arc] + RECOVER[arc]);
    }

    public static float windup(int arc) {
        return WIND[arc];
    }

    public static float strikeEnd(int arc) {
        return WIND[arc] + STRIKE[arc];
    }

    /** True during the part of the swing that should read as reaching outward (windup into settle). */
    public static boolean active(int arc, float t) {
        // Starts half a tick before the strike and ends 40% into the recovery; chainPoint at 45%
        // therefore lies just after the active window.
        return t >= WIND[arc] - 0.5f && t <= WIND[arc] + STRIKE[arc] + RECOVER[arc] * 0.4f;
    }

    /** Time, in ticks, 45% of the way into the recovery. */
    public static float chainPoint(int arc) {
        return WIND[arc] + STRIKE[arc] + RECOVER[arc] * 0.45f;
    }

    public static float lag(int arc) {
        return LAG[arc];
    }

    /** A smooth 0..1 ease (cubic ease-in-out). */
    private static float inOut(float k) {
        k = Mth.clamp(k, 0f, 1f);
        return k < 0.5f ? 4f * k * k * k : 1f - (float) Math.pow(-2f * k + 2f, 3) / 2f;
    }

    /** Orbital angle at time {@code t}: wind up from FROM, strike to TO, settle past TO. */
    public static float angle(int arc, float t) {
        float w = WIND[arc], s = STRIKE[arc], r = RECOVER[arc];
        float from = FROM[arc], to = TO[arc];
        if (t <= w) {
            float k = Mth.clamp(t / w, 0f, 1f);
            // Over the windup the angle moves from FROM by ANTIC; at k = 0.5 the coil is already
            // 75% done.
            return from + ANTIC[arc] * (1f - (1f - k) * (1f - k));   // ease out-quad: quick coil, readable
        }
        if (t <= w + s) {
            float k = (t - w) / s;
            return Mth.lerp(inOut(k), from + ANTIC[arc], to);
        }
        // Settle past the stop and ease back.
        float k = Mth.clamp((t - w - s) / r, 0f, 1f);
        // The overshoot rises and returns to zero: sin peaks mid-recovery and the (1 - 0.4k)
        // factor damps it, so at k = 1 the angle is exactly TO again.
        float over = Mth.sin(k * Mth.PI) * (1f - 0.4f * k);
        return to + OVER[arc] * over;
    }

    /** Reel length at time {@code t}: coil in, snap out, recoil. ~0.35..1.0. */
    public static float extension(int arc, float t) {
        float w = WIND[arc], end = w + STRIKE[arc], tot = end + RECOVER[arc];
        if (t < w) {
            return 0.35f + 0.4f * smooth(t / w);
        }
        if (t < end) {
            // Extension reaches full length halfway through the strike and then holds at 1; the
            // max with 1 tick avoids a near-zero divisor.
            return 0.75f + 0.25f * smooth((t - w) / Math.max(1f, STRIKE[arc] * 0.5f));
        }
        return 1f - 0.45f * smooth((t - end) / (tot - end));
    }

    /**
     * Strike force envelope, 0..1: builds a little during the windup, peaks early in the strike
     * and fades through the recovery.
     */
    public static float force(int arc, float t) {
        float w = WIND[arc], end = w + STRIKE[arc], tot = end + RECOVER[arc];
        if (t < w) return 0.30f * smooth(t / w);
        // Force peaks 40% into the strike, so contact early in the strike lands hardest.
        if (t < end) return 0.30f + 0.70f * smooth((t - w) / Math.max(1f, STRIKE[arc] * 0.40f));
        return 1f - smooth((t - end) / (tot - end));
    }

    /**
     * Blend weight of the swing pose: eases in over the first ticks and out towards the end of
     * the swing.
     */
    public static float weight(int arc, float t) {
        float tot = WIND[arc] + STRIKE[arc] + RECOVER[arc];
        // The fade-out starts five ticks before one tick past the total, so the pose is still
        // slightly weighted at the final tick rather than dropping to zero.
        return Math.min(smooth(t / 2f), smooth((tot + 1f - t) / 5f));
    }

    /** Extra horizontal body-yaw delta during a spin. */
    public static float bodyTurn(int arc, float t) {
        if (arc != SPIN) {
            return 0f;
        }
        // Ratio of one full turn to the spin's sweep, 360 / 510 degrees, so the body turns exactly
        // once as the hand travels from FROM to TO.
        float turn = Mth.TWO_PI / (FROM[SPIN] - TO[SPIN]);
        // Time is capped at the end of the strike so the body holds its final turn through the
        // recovery overshoot instead of following the settle.
        return -(FROM[SPIN] - angle(SPIN, Math.min(t, WIND[SPIN] + STRIKE[SPIN]))) * turn;
    }

    private static float smooth(float k) {
        k = Mth.clamp(k, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /** Orbital plane direction at angle {@code a}, body frame {@code {r, u, f}}. */
    public static double[] dir(int arc, float a, float pitch) {
        double r, u, f;
        switch (arc) {
            case BACKHAND -> {
                f = Math.cos(a);
                r = Math.sin(a);
                u = 0.06 - 0.2 * Math.sin(a);
            }
            case OVERHEAD -> {
                r = 0.12;
                u = Math.cos(a);
                f = Math.sin(a);
            }
            case SPIN -> {
                f = Math.cos(a);
                r = Math.sin(a);
                u = -0.12;
            }
            default -> {
                f = Math.cos(a);
                r = Math.sin(a);
                u = 0.14 * Math.sin(a) - 0.06;
            }
        }
        // Pitch: look down = more overhead.
        double tilt = -pitch * 0.4;
        double cu = Math.cos(tilt);
        double su = Math.sin(tilt);
        double u2 = u * cu + f * su;
        double f2 = f * cu - u * su;
        // Fixed r and u offsets make the raw vector non-unit, so it is normalised; cos and sin of
        // the same angle keep l above zero.
        double l = Math.sqrt(r * r + u2 * u2 + f2 * f2);
        return new double[] { r / l, u2 / l, f2 / l };
    }

    /** Hand position at time {@code t} (body frame), the chain's root. */
    public static double[] hand(int arc, float t, float pitch) {
        double[] d = dir(arc, angle(arc, t), pitch);
        // Keep the hand at least 0.55 above the feet.
        double up = Math.max(0.55, SHOULDER_U + d[1] * 0.55);
        return new double[] { SHOULDER_R + d[0] * 0.55, up, d[2] * 0.55 };
    }

    /**
     * Node positions along the chain (body frame), hand → tip, written to {@code out}; node
     * {@code i} is {@code {r, u, f}} at {@code out[i * 3 .. i * 3 + 2]}. The tail trails the hand
     * and catches up. The outer nodes droop while the swing is slow and straighten as it speeds up.
     */
    public static void chain(int arc, float t, float pitch, double length, int n, double[] out) {
        chain(arc, t, pitch, length, n, out, null);
    }

    /**
     * Same chain, bent by a contact warp (see {@link #warp}); a null warp gives the plain chain.
     */
    public static void chain(int arc, float t, float pitch, double length, int n, double[] out, double[] warp) {
        double[] q = new double[3];
        double[] h = hand(arc, t, pitch);
        float ext = extension(arc, t);
        float lag = LAG[arc];
        for (int i = 0; i < n; i++) {
            // With n == 1 this divides 0 by 0 and u is NaN, so callers must pass n >= 2; tip uses
            // n = 2 so node 1 is exactly the tip (u = 1).
            float u = i / (float) (n - 1);
            // Outer nodes sample the swing earlier, so the tail trails the hand.
            float tn = t - lag * (float) Math.pow(u, 1.3);
            float a = angle(arc, tn);
            double[] d = dir(arc, a, pitch);
            double reach = u * length * extension(arc, tn) * (0.85 + 0.15 * ext);
            // Droop: nodes hang below the plane, most at the tip, and straighten as the arc's
            // speed rises.
            float speed = Math.abs(angle(arc, tn + 0.5f) - angle(arc, tn - 0.5f));
            float slow = Mth.clamp(1f - speed / 0.45f, 0f, 1f);
            double droop = 1.3 * u * u * slow * (0.5 + 0.5 * reach / Math.max(0.1, length));
            double x = h[0] + d[0] * reach;
            double y = h[1] + d[1] * reach - droop;
            double z = h[2] + d[2] * reach;
            if (y < 0.05) {
                y = 0.05;            // a whip cracks along the ground; it does not dig into it
            }
            if (warp != null) {
                q[0] = x; q[1] = y; q[2] = z;
                // Weight comes from the node's own sampled time tn, so the tail picks up and drops
                // the warp later than the hand, in step with its lag.
                bend(q, warp, warpWeight(arc, tn), true);
                x = q[0]; z = q[2];
                // Keep the bent chain above the warp's floor.
                y = Math.max(q[1], warp[W_FLOOR]);
            }
            out[i * 3] = x;
            out[i * 3 + 1] = y;
            out[i * 3 + 2] = z;
        }
    }

    /** Tip position at time {@code t}, body frame. */
    public static double[] tip(int arc, float t, float pitch, double length) {
        return tip(arc, t, pitch, length, null);
    }

    public static double[] tip(int arc, float t, float pitch, double length, double[] warp) {
        double[] out = new double[6];
        chain(arc, t, pitch, length, 2, out, warp);
        return new double[] { out[3], out[4], out[5] };
    }

    /**
     * Time the tip makes contact: where it crosses the centre line for sweeps and backhands, fixed
     * points in the strike for overhead and spin.
     */
    public static float contactTime(int arc, float pitch, double length) {
        float w = WIND[arc];
        float end = w + STRIKE[arc];
        if (arc == OVERHEAD) {
            return end;
        }
        if (arc == SPIN) {
            return w + STRIKE[arc] * 0.875f;
        }
        // Sweeps and backhands are found by stepping the tip in 0.1 tick steps and watching its
        // right coordinate change sign; the fallback at 60% of the strike applies when no crossing
        // is found.
        double prev = tip(arc, w, pitch, length)[0];
        for (float t = w + 0.1f; t <= end + RECOVER[arc] * 0.3f; t += 0.1f) {
            double r = tip(arc, t, pitch, length)[0];
            // A sweep crosses from right to left and a backhand from left to right, so only the
            // crossing in the swing's own direction counts.
            if ((arc == SWEEP && prev > 0 && r <= 0) || (arc == BACKHAND && prev < 0 && r >= 0)) {
                return t;
            }
            prev = r;
        }
        return w + STRIKE[arc] * 0.6f;
    }

    /**
     * Warp that bends the swing so its tip reaches {@code aim} (body frame) at contact time:
     * yaw delta, elevation delta, reach scale, base yaw, height floor and contact time. Null when
     * there is no aim or either vector is degenerate.
     */
    public static double[] warp(int arc, float pitch, double length, double[] aim) {
        if (aim == null) {
            return null;
        }
        float tc = contactTime(arc, pitch, length);
        double[] t0 = tip(arc, tc, pitch, length);
        double vr = t0[0] - SHOULDER_R;
        double vu = t0[1] - SHOULDER_U;
        double vf = t0[2];
        double ar = aim[0] - SHOULDER_R;
        double au = aim[1] - SHOULDER_U;
        double af = aim[2];
        double l0 = Math.sqrt(vr * vr + vu * vu + vf * vf);
        double l1 = Math.sqrt(ar * ar + au * au + af * af);
        // Written as negated comparisons so a NaN length also falls through to null rather than
        // producing a warp.
        if (!(l0 < 0.001) && !(l1 < 0.001)) {
            double yaw0 = Math.atan2(vr, vf);
            double yaw1 = Math.atan2(ar, af);
            double el0 = Math.atan2(vu, Math.sqrt(vr * vr + vf * vf));
            double el1 = Math.atan2(au, Math.sqrt(ar * ar + af * af));
            // Wrapping through degrees keeps the yaw delta within -180..180, so the bend takes the
            // short way round instead of a near-full turn.
            double dyaw = Mth.wrapDegrees((yaw1 - yaw0) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
            // Clamped so a target very close to or far beyond the natural tip cannot collapse the
            // chain to the shoulder or stretch it past 1.35 times.
            double scale = Mth.clamp(l1 / l0, MIN_SCALE, MAX_SCALE);
            double floor = Math.min(0.05, aim[1]);
            return new double[] { dyaw, el1 - el0, scale, yaw0, floor, tc };
        }
        return null;
    }

    /**
     * Rotates about the shoulder: first yaw about the vertical, then elevation within the vertical
     * plane of the rotated base yaw, keeping the component perpendicular to that plane unchanged;
     * k blends each step from none (0) to full (1).
     */
    private static void bend(double[] q, double[] warp, double k, boolean scale) {
        if (k <= 0.0) {
            return;
        }
        double x = q[0] - SHOULDER_R;
        double y = q[1] - SHOULDER_U;
        double z = q[2];
        double dy = warp[W_DYAW] * k;
        double c = Math.cos(dy), s = Math.sin(dy);
        double x2 = x * c + z * s, z2 = z * c - x * s;
        double h = warp[W_YAW0] + dy;
        double hr = Math.sin(h), hf = Math.cos(h);
        double a = x2 * hr + z2 * hf;
        double pr = x2 - a * hr, pf = z2 - a * hf;
        double de = warp[W_DELEV] * k;
        double ce = Math.cos(de), se = Math.sin(de);
        double a2 = a * ce - y * se;
        double y2 = a * se + y * ce;
        // Direction bends pass scale false so only the angle changes; bendDir renormalises
        // afterwards.
        double m = scale ? Mth.lerp(k, 1.0, warp[W_SCALE]) : 1.0;
        q[0] = SHOULDER_R + (pr + a2 * hr) * m;
        q[1] = SHOULDER_U + y2 * m;
        q[2] = (pf + a2 * hf) * m;
    }

    private static double warpWeight(int arc, float tn) {
        float tot = WIND[arc] + STRIKE[arc] + RECOVER[arc];
        // Ramps in from one tick before t = 0 across the windup and out over the last 60% of the
        // recovery, so the warp is zero outside the swing and never snaps on or off.
        return Math.min(smooth((tn + 1f) / WIND[arc]), smooth((tot - tn) / (RECOVER[arc] * 0.6f)));
    }

    /** Bend a body-frame unit direction by the warp, weighted for time {@code t}. */
    public static double[] bendDir(int arc, float t, double[] d, double[] warp) {
        if (warp == null) {
            return d;
        }
        double[] q = { SHOULDER_R + d[0], SHOULDER_U + d[1], d[2] };
        bend(q, warp, warpWeight(arc, t), false);
        double r = q[0] - SHOULDER_R, u = q[1] - SHOULDER_U, f = q[2];
        double l = Math.sqrt(r * r + u * u + f * f);
        return l < 1e-6 ? d : new double[] { r / l, u / l, f / l };
    }

    /** World → body frame, given the rig origin and yaw. */
    public static double[] toBody(Vec3 feet, float yawDeg, Vec3 point) {
        float yaw = yawDeg * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        double rx = -Mth.cos(yaw);
        double rz = -Mth.sin(yaw);
        double dx = point.x - feet.x;
        double dz = point.z - feet.z;
        // Values are cast to float, so body-frame coordinates lose precision far from the feet;
        // world and worldChain use the same basis vectors, so this is their inverse.
        return new double[] { (float) (dx * rx + dz * rz), (float) (point.y - feet.y), (float) (dx * fx + dz * fz) };
    }

    /** Body → world frame. */
    public static Vec3 world(Vec3 feet, float yawDeg, double r, double u, double f) {
        float yaw = yawDeg * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        double rx = -Mth.cos(yaw);
        double rz = -Mth.sin(yaw);
        return new Vec3(feet.x + rx * r + fx * f, feet.y + u, feet.z + rz * r + fz * f);
    }

    /** {@link #chain}, converted to world positions (hand → tip, 3 doubles per node). */
    public static double[] worldChain(int arc, float t, float yawDeg, float pitch, double length, Vec3 feet, int n) {
        return worldChain(arc, t, yawDeg, pitch, length, feet, n, null);
    }

    public static double[] worldChain(int arc, float t, float yawDeg, float pitch, double length, Vec3 feet, int n, double[] warp) {
        double[] local = new double[n * 3];
        chain(arc, t, pitch, length, n, local, warp);
        float yaw = yawDeg * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        double rx = -Mth.cos(yaw);
        double rz = -Mth.sin(yaw);
        double[] out = new double[n * 3];
        for (int i = 0; i < n; i++) {
            double r = local[i * 3], u = local[i * 3 + 1], f = local[i * 3 + 2];
            out[i * 3] = feet.x + rx * r + fx * f;
            out[i * 3 + 1] = feet.y + u;
            out[i * 3 + 2] = feet.z + rz * r + fz * f;
        }
        return out;
    }
}
