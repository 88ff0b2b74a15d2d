package com.melmelix.ironman.fab;

/**
 * The whole fabrication sequence as one clock, in ticks. The bench's moving
 * parts read these numbers, so the assembly never drifts out of sync with
 * itself.
 *
 * Movements follow the forge-line principle: a part eases into the machine and
 * CLUNKS into its seat — {@link #clunk} is an ease-in that bites hard and then
 * a short, decaying rebound of curl. Spins are velocity-ramped (no popping).
 */
public final class SuitUpTimeline {
    private SuitUpTimeline() {}

    /** Full sequence length: boots through mask-up, plus the shutdown finale. */
    public static final int LENGTH = 380;

    // -- beat map ----------------------------------------------------------------

    /** Hatch slides open as the boots rise. */
    public static final int HATCH_START = 4, HATCH_OPEN = 14;
    /** Foot pits open. */
    public static final int PITS_START = 4, PITS_OPEN = 12;
    /** Boot lift and walk-in start. */
    public static final int BOOT_RISE = 10, BOOT_UP = 26, WALK_START = 24;
    /** Step cadence — alternating feet — and the look in/out beats. */
    public static final int STEP_R = 35, STEP_L = 46, LOOK_IN = 14, LOOK_OUT = 50;
    /** Boot beats, right then left. */
    public static final int[] BOOT_R = {46, 52, 58}, BOOT_L = {50, 56, 62};
    /** Shell swing and the arms reaching out. */
    public static final int SHELL_SWING = 6, ARMS_OUT_START = 48, ARMS_OUT_END = 62;
    /** Leg and yoke beats. */
    public static final int[] LEGS = {30, 38, 64, 72};
    public static final int[] YOKE = {46, 54, 64, 72};
    /** Drill bursts {arm, face, start, end}. */
    public static final int[][] DRILLS = { {1,0,80,90}, {1,1,94,104}, {0,0,108,118}, {0,1,122,132} };
    /** Back chassis beats. */
    public static final int[] CHASSIS_B = {96, 104, 124, 136, 144};
    /** Arms raise. */
    public static final int ARMS_UP_START = 132, ARMS_UP_END = 152;
    /** Right and left assembly beats. */
    public static final int[] ASSY_R = {136, 143}, ASSY_L = {110, 118};
    /** Assemblies come down. */
    public static final int ASSY_START = 152, ASSY_DOWN = 162;
    /** Sleeve and lower locks. */
    public static final int SLEEVE_LOCK = 174, LOWER_LOCK = 180;
    /** Arc-reactor collar spins on; the flaps shut after. */
    public static final int COLLAR_SPIN_START = 158, COLLAR_SPIN_END = 182;
    public static final int FLAP_START = 180, FLAP_LOCK = 186;
    /** Reactor collar leaves. */
    public static final int COLLAR_OFF_START = 188, COLLAR_OFF_END = 198;
    /** Reactor pit opens at the centreline; the core lift rises within. */
    public static final int FRONT_PIT_START = 150, FRONT_PIT_OPEN = 158;
    public static final int LIFT_UP_START = 158, LIFT_UP_END = 172;
    /** Front chassis seats. */
    public static final int CHASSIS_F_LOCK = 180;
    /** Core seating and spin. */
    public static final int CORE_START = 184, CORE_LOCK = 190, CORE_SPIN_END = 204;
    /** The reactor lights. */
    public static final int CORE_LIT = 210;
    /** The lift descends. */
    public static final int LIFT_DOWN_START = 212, LIFT_DOWN_END = 226;
    /** Cover beats. */
    public static final int[] COVERS = {204, 212, 230, 238};
    public static final int[] COVER_B = {196, 204, 230, 238};
    /** Side screws. */
    public static final int SIDE_SCREWS_START = 244, SIDE_SCREWS_END = 256;
    /** Arms lower. */
    public static final int ARMS_DOWN_START = 262, ARMS_DOWN_END = 286;
    /** Helmet beats. */
    public static final int[] HELMET = {266, 274, 290, 298};
    /** Mask beats. */
    public static final int[] MASK = {254, 262, 290, 300};
    /** Mask lock and HUD boot. */
    public static final int MASK_START = 322, MASK_LOCK = 328, HUD_BOOT = 332;
    public static final int SEG_UNFOLD = 302, SEG_SHUT = 314;
    public static final float SEG_HINGE = 0.3f;
    /** Shutdown finale: the hatch closes. */
    public static final int FINALE_START = 336, HATCH_CLOSE = 340, HATCH_SHUT = 354;

    // -- curve helpers -------------------------------------------------------------

    /** Linear progress of {@code t} across [s, e], clamped to [0,1]. */
    public static float progress(float t, int s, int e) {
        // Times at or before s give 0 and at or after e give 1, so a window with e == s never
        // reaches the division and cannot divide by zero.
        if (t <= s) return 0f;
        if (t >= e) return 1f;
        return (t - s) / (e - s);
    }

    public static float clamp01(float k) { return Math.max(0f, Math.min(1f, k)); }

    public static float lerp(float k, float a, float b) { return a + (b - a) * k; }

    /** Smoothstep ease — the neutral actuator ramp. */
    public static float ease(float k) {
        k = clamp01(k);
        return k * k * (3f - 2f * k);
    }

    /** Quintic smoothstep — zero-velocity AND zero-acceleration at both ends. */
    public static float smoother(float k) {
        k = clamp01(k);
        return k * k * k * (k * (k * 6f - 15f) + 10f);
    }

    /** Cubic ease — slow off the mark, hard at the stop. */
    public static float cubic(float k) {
        k = clamp01(k);
        return k < 0.5f ? 4f * k * k * k : 1f - (float) Math.pow(-2f * k + 2f, 3) / 2f;
    }

    private static final float HIT = 0.7f, REBOUND = 0.08f;

    /** Assembly-line CLUNK: eases in to a seat, hits, and settles with a small
     *  decaying curl back — parts snap, they don't melt into place. */
    public static float clunk(float k) {
        k = clamp01(k);
        if (k < HIT) {
            // Ease to the seat, still moving when it arrives.
            float u = k / HIT;
            // At u = 1 this gives 1 * (2 - 0.6) / 1.4 = 1, so the seat is met exactly at k = HIT,
            // with slope still positive, so the part arrives moving.
            return u * u * (2f - u * 0.6f) / 1.4f;
        }
        // Rebound: a quick decaying sine over the settle window.
        float u = (k - HIT) / (1f - HIT);
        // The sine starts and ends at 0 within the settle window, so the curve is 1 at k = HIT and
        // 1 at k = 1; the deepest dip is under REBOUND, about 0.04 near u = 0.3.
        return 1f - REBOUND * (float) Math.sin(Math.PI * u) * (1f - u);
    }

    /** Frame on which {@link #clunk} reaches its seat. */
    public static int hit(int s, int e) { return s + Math.round((e - s) * HIT); }

    /** Velocity-ramped spin in degrees: accelerate in over the first {@code ramp}
     *  ticks, cruise, decelerate out over the last {@code ramp} — a total of
     *  {@code turns} revolutions. Outside the window it reads 0. */
    public static float spin(float t, int s, int e, float turns, float ramp) {
        float len = e - s, u = t - s;
        // Outside the window the angle reads 0, not the final total, so a finished spin snaps back
        // to 0 degrees; whole turns make this invisible.
        if (u <= 0 || u >= len) return 0f;
        // Cruise speed is chosen so the total angle is turns * 360: each ramp covers half of what
        // full speed would, so the two ramps together cost one ramp length of travel.
        float speed = turns * 360f / (len - ramp); // peak degrees/tick
        // While u stays below ramp the angle grows as the square of u, so speed goes from 0 up to
        // full with no jump.
        if (u < ramp)        return speed * u * u / (2f * ramp);            // ∫ of linear ramp-up
        // Mirrors the ramp-up, so at u = len the angle reaches speed * (len - ramp) = turns * 360.
        // Assumes 2 * ramp <= len.
        if (u > len - ramp)  return speed * (len - ramp)
                - speed * (len - u) * (len - u) / (2f * ramp);              // mirrored ramp-down
        // Matches the ramp-up value at u = ramp: speed * ramp / 2.
        return speed * (u - ramp / 2f);                                     // cruise
    }

    /** Mask openness: 1 until MASK_START, clunks to 0 by MASK_LOCK. */
    public static float maskOpen(float t) { return 1f - clunk(progress(t, MASK_START, MASK_LOCK)); }

    /** Visor hinge: 1 until SEG_UNFOLD, eased down to 0 over the first 30% of
     *  the unfold window. */
    public static float segmentedHinge(float t) {
        // Dividing by 0.3 makes the hinge finish at 30% of the unfold window: 302 + 0.3 * 12 =
        // 305.6.
        return 1f - ease(clamp01(progress(t, SEG_UNFOLD, SEG_SHUT) / 0.3f));
    }

    /** Visor extension: rises from 0 to 1 over SEG_UNFOLD → SEG_SHUT, then
     *  falls back to 0 over SEG_SHUT → MASK_LOCK. */
    public static float segmentedOpen(float t) {
        // Falls from 1 at SEG_SHUT to 0 at MASK_LOCK, so SEG_SHUT must stay before MASK_LOCK.
        return t < SEG_SHUT
                ? progress(t, SEG_UNFOLD, SEG_SHUT)
                : 1f - progress(t, SEG_SHUT, MASK_LOCK);
    }

    /** Where the chest hatch stands: 1 = wide open, 0 = shut. */
    public static float hatchOpen(float t) {
        // Before HATCH_CLOSE the opening ramp has long reached 1, so the switch to the closing
        // curve has no jump.
        return t < HATCH_CLOSE
                ? cubic(progress(t, HATCH_START, HATCH_OPEN))
                : 1f - cubic(progress(t, HATCH_CLOSE, HATCH_SHUT));
    }

    /** Both foot pits: open for the boots, then partly close in the finale. */
    public static float pitsOpen(float t) {
        return t < HATCH_CLOSE
                ? cubic(progress(t, PITS_START, PITS_OPEN))
                : 1f - 0.55f * cubic(progress(t, HATCH_CLOSE, HATCH_CLOSE + 8));
    }

    /** The reactor front pit: opens for the core lift, closes after the lift
     *  has come back down. */
    public static float frontPit(float t) {
        // The second factor stays 1 until LIFT_DOWN_END, so the pit holds open through the whole
        // lift.
        return cubic(progress(t, FRONT_PIT_START, FRONT_PIT_OPEN))
                * (1f - cubic(progress(t, LIFT_DOWN_END, LIFT_DOWN_END + 8)));
    }

    /** The core lift stack: up out of the open pit, then back down. */
    public static float liftRise(float t) {
        return cubic(progress(t, LIFT_UP_START, LIFT_UP_END))
                * (1f - cubic(progress(t, LIFT_DOWN_START, LIFT_DOWN_END)));
    }

    /** Spin (degrees) of a drill's tip. Idles when not on the line. */
    public static float drillSpin(int arm, float t) {
        // The first matching burst for the arm wins, and bursts for one arm must not overlap. The
        // face entry is not checked, so both faces of an arm spin during either burst.
        for (int[] d : DRILLS)
            if (d[0] == arm && t >= d[2] && t <= d[3])
                return spin(t, d[2], d[3], 4f, 3f);
        return 0f;
    }

    /** Ride-in distance for a drill's tip: a cubic ease in over [t0, t0+3],
     *  held, then a cubic pull back out over [t1-2, t1+1]. */
    public static float drillIn(float t, int t0, int t1) {
        // Example: t0 = 80, t1 = 90 rides in by 83 and is fully out by 91.
        return cubic(progress(t, t0, t0 + 3)) * (1f - cubic(progress(t, t1 - 2, t1 + 1)));
    }

    /** Reactor collar spin (degrees): ramps around the core, then eases to rest. */
    public static float collarSpin(float t) {
        return spin(t, COLLAR_SPIN_START, COLLAR_SPIN_END, 3f, 3f);
    }
}
