package com.melmelix.space.factory;

import java.util.ArrayList;
import java.util.List;

/**
 * The pad's build geometry: maps ShipParts' 16ths onto the pad in world
 * coords, and derives the welding target, the industrial arms' poses and the
 * crane's motion from the build progress.
 */
public final class BuildRig {

    /** the yaw the ship stands at on the pad. */
    public static final float PAD_YAW = -90f;

    /** vertical pivot (blocks) the part 16ths are measured about. */
    static final double PIVOT = 0.75;

    /** deck lift above the origin's height. */
    public static final double LIFT = 0.06;

    /** the arms' shoulders as xz offsets from the pad origin; the shoulder
     *  height is {@link #SHOULDER}. */
    public static final float[][] ARM_BASES = {
            {-3.4f, -4.1f}, {-0.7f, -4.4f}, { 2.0f, -4.4f}, { 4.6f, -4.1f},
            {-3.4f,  4.1f}, {-0.7f,  4.4f}, { 2.0f,  4.4f}, { 4.6f,  4.1f},
    };

    /** the shoulders' height above the origin's height. */
    public static final double SHOULDER = 1.2;

    /** the arm's two link lengths. */
    public static final double L1 = 2.6, L2 = 2.5;

    /** its usable reach: just under L1+L2 so it never locks straight. */
    static final double REACH = L1 + L2 - 0.25;

    // ── the crane's geometry ---------------------------------------------
    /** the crane bridge's height. */
    public static final float BRIDGE_Y = 10.4f;

    /** crate size: the carried part's height above the rack or drop point. */
    public static final double CRATE = 1.1;

    private BuildRig() {}

    /**
     * Ship-local point (16ths) → world coords for a ship at (x, y, z) turned
     * to {@code yaw}: X/Z rotate about the vertical axis, Y passes through.
     */
    public static double[] shipPoint(double x, double y, double z, float yaw,
            double mx, double my, double mz) {
        // The ship grid's x runs opposite to world x, so it is negated before the rotation.
        double vx = -mx / 16.0;                                     // grid axis is mirrored
        // Y is flipped about PIVOT: a part at my = 12 (0.75 blocks) lands exactly on the pivot
        // height.
        double vy = -(my / 16.0 - PIVOT);
        double vz = mz / 16.0;
        // At PAD_YAW = -90 the angle is 270°, so cos = 0 and sin = -1: world x takes -vz and world
        // z takes vx.
        double a = Math.toRadians(180.0 - yaw);
        double c = Math.cos(a), s = Math.sin(a);
        return new double[]{ x + vx * c + vz * s,
                             y + PIVOT + vy,
                             z - vx * s + vz * c };
    }

    /** ship-local → pad world. */
    public static double[] padPoint(double mx, double my, double mz) {
        return shipPoint(0.5, LIFT, 0.5, PAD_YAW, mx, my, mz);
    }

    /** a part's top-centre in pad world. */
    public static double[] partTop(int stage, int box) {
        float[] a = ShipParts.BOXES[stage][box];
        double cx = a[2] + a[5] / 2.0, cz = a[4] + a[7] / 2.0;
        // A part that mirrors about the spine spans both sides, so its centre is taken on x = 0,
        // not on one half.
        if (a[8] != 0) cx = 0;                           // mirrored parts centre on the spine
        return padPoint(cx, a[3], cz);
    }

    /** a part's box(es) in pad world, as [x0,y0,z0,x1,y1,z1] — one entry, two
     *  when the part mirrors about the spine. */
    public static List<double[]> partBoxes(int stage, int box) {
        float[] a = ShipParts.BOXES[stage][box];
        List<double[]> out = new ArrayList<>(2);
        for (int side = 0; side < (a[8] != 0 ? 2 : 1); side++) {
            // The mirrored half starts at -(x + width), so it covers the same span reflected
            // through the spine.
            double x0 = side == 0 ? a[2] : -a[2] - a[5];
            double[] lo = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
            double[] hi = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
            // All eight corners are transformed and the world box spans them all, so any yaw gives
            // an axis-aligned box that still contains the part.
            for (int c = 0; c < 8; c++) {                // all 8 corners: rotation-safe
                double[] p = padPoint(x0 + (((c & 1) != 0) ? a[5] : 0),
                        a[3] + (((c & 2) != 0) ? a[6] : 0),
                        a[4] + (((c & 4) != 0) ? a[7] : 0));
                for (int k = 0; k < 3; k++) {
                    lo[k] = Math.min(lo[k], p[k]);
                    hi[k] = Math.max(hi[k], p[k]);
                }
            }
            out.add(new double[]{lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]});
        }
        return out;
    }

    /** the part in work and how far through it — null for an unknown stage or
     *  negative progress. */
    static double[] partWindow(int stage, float p) {
        if (stage < 0 || stage >= ShipParts.STAGES || p < 0f) return null;
        int n = ShipParts.count(stage);
        // Unlike BuildPlan.window, p is not clamped at zero here; the p < 0 check above already
        // rejects it.
        float f = Math.min(n - 0.001f, p * n);
        int cur = (int) f;
        return new double[]{ cur, f - cur };
    }

    private static double smooth(double k) {
        k = Math.max(0, Math.min(1, k));
        // Smoothstep: 0 at k = 0, 1 at k = 1, 0.5 at k = 0.5, with zero slope at both ends.
        return k * k * (3 - 2 * k);
    }

    /**
     * Where the weld sparks sit, in pad world: the top of the part in work,
     * with a small wobble.
     */
    public static double[] weldTarget(int stage, float p, double t) {
        double[] w = partWindow(stage, p);
        if (w == null) return null;
        int cur = (int) w[0];
        double local = w[1];
        double[] now = partTop(stage, cur);
        // For the first quarter of each part after the first one, the target slides over from the
        // previous part so the sparks do not jump.
        if (cur > 0 && local < 0.25) {                   // ease over from the previous part
            double[] was = partTop(stage, cur - 1);
            double k = smooth(local / 0.25);
            now = new double[]{ was[0] + (now[0] - was[0]) * k,
                    was[1] + (now[1] - was[1]) * k,
                    was[2] + (now[2] - was[2]) * k };
        }
        return new double[]{
                now[0] + 0.08 * Math.sin(t * 1.3),
                now[1] + 0.04 * Math.sin(t * 2.1 + 1.0),
                now[2] + 0.08 * Math.cos(t * 1.7)
        };
    }

    /** arm i's shoulder attach point, in world coords. */
    public static double[] shoulder(int i) {
        float[] b = ARM_BASES[i];
        return new double[]{0.5 + b[0], SHOULDER, 0.5 + b[1]};
    }

    /** the nearest point on box {@code box} and, for a mirrored part, its twin
     *  in pad world. */
    private static double[] nearest(int stage, int box, double[] q) {
        double best = Double.MAX_VALUE; double[] bestP = null;
        for (double[] b : partBoxes(stage, box)) {
            double[] p = {clamp(q[0], b[0], b[3]), clamp(q[1], b[1], b[4]), clamp(q[2], b[2], b[5])};
            double d = dist2(p, q);
            if (d < best) { best = d; bestP = p; }
        }
        return bestP;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    private static double dist2(double[] a, double[] b) {
        double x = a[0]-b[0], y = a[1]-b[1], z = a[2]-b[2];
        return x*x + y*y + z*z;
    }

    /**
     * The arm's hand target: the point on the part in work nearest its
     * shoulder, slightly above it, as {x, y, z, inReach}. Out of reach, the
     * hand is pulled back and raised, with inReach 0. Null when no part is
     * in work.
     */
    public static double[] armTarget(int i, int stage, float p, double t) {
        double[] w = partWindow(stage, p);
        if (w == null) return null;
        int cur = (int) w[0];
        double[] sh = shoulder(i);
        // Every arm reaches for the point on the part closest to its own shoulder, so arms on
        // opposite sides work on opposite faces.
        double[] at = nearest(stage, cur, sh);
        if (cur > 0 && w[1] < 0.25) {                    // ease over from the previous part
            double[] was = nearest(stage, cur - 1, sh);
            double k = smooth(w[1] / 0.25);
            at = new double[]{was[0] + (at[0] - was[0]) * k,
                    was[1] + (at[1] - was[1]) * k,
                    was[2] + (at[2] - was[2]) * k};
        }
        at = new double[]{
                at[0] + 0.07 * Math.sin(t * 1.1 + i * 1.7),
                at[1] + 0.12 + 0.05 * Math.sin(t * 1.9 + i),
                at[2] + 0.07 * Math.cos(t * 1.4 + i * 2.3)
        };
        double d = Math.sqrt(dist2(at, sh));
        // The fourth value flags reach: 1 when the hand can touch the part, 0 when it is pulled
        // back.
        if (d <= REACH) return new double[]{at[0], at[1], at[2], 1};
        // 3.007 is 0.62 of REACH (4.85), so an out-of-reach hand stops well short of straight
        // along the same horizontal bearing.
        double k = 3.0069999999999997 / d;               // out of reach: pull back to ~62% of reach
        return new double[]{sh[0] + (at[0] - sh[0]) * k,
                sh[1] + 1.3 + 0.08 * Math.sin(t * 0.07 + i),
                sh[2] + (at[2] - sh[2]) * k, 0};
    }

    /**
     * The two links' joint positions: [shoulder, elbow, tip], world coords.
     * Null target = idle: the arm rests raised, drawn back from the pad
     * centre, swaying slowly.
     */
    public static double[][] armPose(int i, double[] target, double t) {
        float[] b = ARM_BASES[i];
        double sx = 0.5 + b[0], sy = SHOULDER, sz = 0.5 + b[1];
        double ax, ay, az;
        if (target == null) {
            // The idle rest point lies 1.5 blocks from the shoulder, toward the pad origin; a base
            // at the origin itself would divide by zero.
            double l = Math.sqrt(b[0] * b[0] + b[1] * b[1]);
            ax = sx - b[0] / l * 1.5;
            ay = sy + L1 + 0.05 * Math.sin(t * 0.05 + i);
            az = sz - b[1] / l * 1.5;
        } else {
            double tx = sx - target[0], tz = sz - target[2];
            double len = Math.sqrt(tx * tx + tz * tz);
            // The wrist point sits 0.35 blocks back from the target toward the shoulder; a target
            // straight over the shoulder gets no offset.
            double k = len > 0.001 ? 0.35 / len : 0;
            ax = target[0] + tx * k;
            ay = target[1] + 0.15;
            az = target[2] + tz * k;
        }
        double dx = ax - sx, dy = ay - sy, dz = az - sz;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        double full = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Distance is clamped between 0.6 and just under L1 + L2, so the triangle below always
        // closes and the arm never folds fully or locks straight.
        double dist = Math.max(0.6, Math.min(L1 + L2 - 0.05, full));
        // law of cosines: the elbow's angle off the reach line, raised above it
        double elev = Math.atan2(dy, Math.max(1e-4, horiz));
        // The cosine is clamped to [-1, 1] so rounding can never push acos into NaN.
        double cosB = Math.max(-1, Math.min(1, (L1 * L1 + dist * dist - L2 * L2) / (2 * L1 * dist)));
        double up = elev + Math.acos(cosB);
        // With no horizontal offset the heading falls back to +x, so the elbow still has a
        // direction to bend in.
        double fx = horiz > 1e-4 ? dx / horiz : 1, fz = horiz > 1e-4 ? dz / horiz : 0;
        double[] elbow = new double[]{sx + fx * L1 * Math.cos(up), sy + L1 * Math.sin(up),
                sz + fz * L1 * Math.cos(up)};
        // The tip lies on the shoulder-to-target line at the clamped distance, so it may stop
        // short of the target.
        double k = full > 1e-6 ? dist / full : 0;
        double[] tip = new double[]{sx + dx * k, sy + dy * k, sz + dz * k};
        return new double[][]{{sx, sy, sz}, elbow, tip};
    }

    // ── crane geometry ────────────────────────────────────────────────────────

    /** the crane rail height below {@code top}. */
    public static double railY(double top) { return top - 1.2; }

    /** the crane bridge height below {@code top}. */
    public static double bridgeY(double top) { return top - 2.6; }

    /** rack k (0 or 1) as {x, z, height}, in world coords; it moves outward
     *  as {@code half} grows. */
    public static double[] rack(int k, int half) {
        // Racks keep at least 6.5 blocks out along x and 4.5 along z, and move outward once half
        // passes 8.7 or 8.0.
        double x = 0.5 - Math.max(6.5, half - 2.2);
        double z = 0.5 + (k == 0 ? -1 : 1) * Math.max(4.5, half - 3.5);
        return new double[]{ x, z, 1.6 };
    }

    /**
     * The crane head as {x, z, y, carrying}: for each part it lifts a crate off
     * one rack, carries it over the part, lowers and holds it, rises empty and
     * returns to the other rack. With no part in work it idles over rack 0.
     */
    public static double[] crane(int stage, float p, double t, int half, double top) {
        // Travel height stays at least 3.4 blocks under top and never goes above 7.5.
        double travel = Math.min(top - 3.4, 7.5);
        double[] w = partWindow(stage, p);
        if (w == null) {
            double[] r = rack(0, half);
            return new double[]{ r[0], r[1], travel + 0.15 * Math.sin(t * 0.03), 0 };
        }
        int cur = (int) w[0];
        double k = w[1];
        // the pick-up rack alternates with the part's position
        double[] r = rack((stage * 7 + cur) % 2, half);
        double rackTop = r[2] + CRATE + 0.05;        // the crate sits ON the rack
        double[] part = partTop(stage, cur);
        double dropY = part[1] + CRATE + 0.1;        // crate held just above the part's top
        double hx, hz, hy; boolean g;
        // The phases split each part's progress: 0–8% lift, 8–30% carry, 30–42% lower, 42–62%
        // hold, 62–72% rise, 72–92% travel, 92–100% set down.
        if (k < 0.08) {                              // lift off the rack
            hx = r[0]; hz = r[1]; g = true;
            hy = rackTop + (travel - rackTop) * smooth(k / 0.08);
        } else if (k < 0.30) {                       // carry over to the part
            double s = smooth((k - 0.08) / 0.22);
            hx = r[0] + (part[0] - r[0]) * s; hz = r[1] + (part[2] - r[1]) * s; hy = travel; g = true;
        } else if (k < 0.42) {                       // lower onto the part
            hx = part[0]; hz = part[2]; g = true;
            hy = travel + (dropY - travel) * smooth((k - 0.30) / 0.12);
        } else if (k < 0.62) {                       // hold while it sets
            hx = part[0]; hz = part[2]; g = true;
            hy = dropY + 0.03 * Math.sin(t * 0.9);
        } else if (k < 0.72) {                       // rise off the part, empty
            hx = part[0]; hz = part[2]; g = false;
            hy = dropY + (travel - dropY) * smooth((k - 0.62) / 0.10);
        } else if (k < 0.92) {                       // travel to the next rack
            double[] nr = rack((stage * 7 + cur + 1) % 2, half);
            double s = smooth((k - 0.72) / 0.2);
            hx = part[0] + (nr[0] - part[0]) * s; hz = part[2] + (nr[1] - part[2]) * s; hy = travel; g = false;
        } else {                                     // lower to the rack
            double[] nr = rack((stage * 7 + cur + 1) % 2, half);
            hx = nr[0]; hz = nr[1]; g = false;
            hy = travel + (rackTop - travel) * smooth((k - 0.92) / 0.08);
        }
        return new double[]{ hx, hz, hy, g ? 1 : 0 };
    }

}
