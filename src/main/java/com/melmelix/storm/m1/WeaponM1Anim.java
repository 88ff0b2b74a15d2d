package com.melmelix.storm.m1;

import java.util.ArrayList;
import java.util.List;

/**
 * Keyframed weapon swing poses: every combo move of Mjolnir and the Stormbreaker is a timeline of key poses sampled
 * by time. Pure data + math, no rendering or engine state.
 *
 * <p>A pose is {@link #N} floats, indexed by the slot constants below. Each key eases into itself from the previous
 * key and the timeline holds its first and last poses outside the keys. Every move starts from and ends in the ready
 * pose, and {@link #sample} adds an overall intensity that blends in at the start and out before the move's end.
 */
public final class WeaponM1Anim {

    // ===== WEAPONS =====

    public static final int MJOLNIR = 0;
    public static final int STORMBREAKER = 1;

    // ===== POSE SLOT INDICES =====

    public static final int TWIST = 0, LEAN = 1, HEAD = 2, WX = 3, WY = 4, WZ = 5,
            FX = 6, FY = 7, FZ = 8, REAR_X = 9, LEAD_X = 10, REAR_Z = 11, LEAD_Z = 12;
    public static final int CROUCH = 13, AIM = 14;
    public static final int FPY = 15, FPP = 16, FPR = 17, FPX = 18, FPU = 19, FPZ = 20;
    /** Total pose slots. */
    public static final int N = 21;

    // ===== KEY + MOVE =====

    public static final int LINEAR = 0, IN = 1, OUT = 2, INOUT = 3;

    /** Frames over which the intensity blends in at the start of a move. */
    public static final float BLEND_IN = 1.5F;
    /** Frames over which the intensity blends out before the end of a move. */
    public static final float BLEND_OUT = 4.0F;

    /** One key of the timeline. */
    public static final class Key {
        public final float t;
        /** Ease INTO this key (from the previous). */
        public final int ease;
        public final float[] v;

        Key(float t, int ease, float[] v) {
            this.t = t;
            this.ease = ease;
            this.v = v;
        }
    }

    /** One strike: the timeline plus its combat timings. */
    public static final class Step {
        public final int weapon;
        public final int index;
        public final String name;
        public float impact;
        public float chain;
        public float end;
        public float inputOpen = 1;
        public int hitstop;
        /** Release time of a thrown weapon (-1 when not a toss). */
        public float release = -1;
        public float out, back;
        public double range;
        /** Leap time (-1 when the move does not leap). */
        public float leap = -1;
        public float dive = -1;
        public float airMax;
        /** Hop time (-1 = no hop) and its speed. */
        public float hop = -1;
        public double hopSpeed;
        public final List<Key> keys = new ArrayList<>();
        /** Landing timeline, used instead of {@link #keys} once a leap has landed. */
        public final List<Key> land = new ArrayList<>();

        Step(int weapon, int index, String name) {
            this.weapon = weapon;
            this.index = index;
            this.name = name;
        }

        public boolean toss() {
            return release >= 0;
        }

        public boolean leaps() {
            return leap >= 0;
        }

        /** Time the thrown weapon is caught again (-1 when not a toss). */
        public float caught() {
            // e.g. storm toss: release 4, out 5, back 5, caught at 14.
            return toss() ? release + out + back : -1;
        }

        /** Time of the last air key (0 when there are no keys). */
        public float airEnd() {
            // For a leap this is where the air timeline holds while airborne.
            return keys.isEmpty() ? 0 : keys.get(keys.size() - 1).t;
        }
    }

    /** The roster: [weapon][move]. */
    public static final Step[][] STEPS = new Step[2][4];

    private WeaponM1Anim() {}

    /**
     * The pose at (since, landed): the air or landing timeline sampled by time, plus one extra slot (index N)
     * holding the overall intensity.
     */
    public static float[] sample(Step s, float since, float landed) {
        // One slot longer than a pose so the intensity can sit at index N.
        float[] out = new float[N + 1];
        List<Key> keys = s.leaps() && landed >= 0 ? s.land : s.keys;
        // A leap holds the air timeline at airEnd while airborne; once landed, the landing
        // timeline is sampled by time since landing instead of since.
        float at = s.leaps() && landed >= 0 ? landed : Math.min(since, s.leaps() ? s.airEnd() : s.end);
        interpolate(keys, at, out);
        // Blend the intensity in over the first BLEND_IN frames.
        float in = clamp(since / BLEND_IN, 0, 1);
        // Blend it out over the last 4 frames; a leap holds full intensity until it has landed.
        float local = s.leaps() ? (landed >= 0 ? landed : 0) : since;
        // The fade starts 4 frames before end, e.g. end 12 fades from 8 to 12; a leap only fades
        // on its landing clock, never while airborne.
        float fade = s.leaps() && landed < 0 ? 0 : clamp((local - (s.end - 4)) / 4, 0, 1);
        out[N] = in * (1 - fade);
        return out;
    }

    /** Keyframe evaluation with the per-key ease; holds the first and last poses outside the keys. */
    static void interpolate(List<Key> keys, float t, float[] out) {
        // An empty list leaves out untouched, all zeros from sample.
        if (keys.isEmpty()) return;
        Key a = keys.get(0);
        if (t <= a.t) {
            System.arraycopy(a.v, 0, out, 0, N);
            return;
        }
        // Keys must be added in ascending time; the scan stops at the first key at or after t.
        for (int i = 1; i < keys.size(); i++) {
            Key b = keys.get(i);
            if (t <= b.t) {
                // Keys under 1e-4 apart snap straight to b instead of dividing by a near-zero
                // span.
                float f = b.t - a.t <= 1.0e-4f ? 1 : (t - a.t) / (b.t - a.t);
                // The ease belongs to b, the key being eased into, not to a.
                f = ease(b.ease, f);
                for (int c = 0; c < N; c++) out[c] = a.v[c] + (b.v[c] - a.v[c]) * f;
                return;
            }
            a = b;
        }
        // Past the last key: hold the final pose.
        System.arraycopy(a.v, 0, out, 0, N);
    }

    public static float ease(int e, float f) {
        // Inputs outside 0 to 1 are clamped so every ease stays within its endpoints.
        f = clamp(f, 0, 1);
        return switch (e) {
            case IN -> f * f * f;
            case OUT -> 1 - (1 - f) * (1 - f) * (1 - f);
            // Smoothstep: zero slope at both ends.
            case INOUT -> f * f * (3 - 2 * f);
            default -> f;
        };
    }

    // ===== BUILDING =====

    private static Step cur;
    private static float[] last;
    private static List<Key> into;

    static {
        // ── MJOLNIR 1: hammer fall. ──
        step(MJOLNIR, 0, "hammer_fall");
        cur.impact = 5;
        cur.chain = 8;
        cur.end = 12;
        cur.hitstop = 3;
        addKey(3, INOUT, TWIST, .55f, LEAN, -.12f, WX, -2.75f, WY, .55f, WZ, .45f,
                FX, -.9f, FY, -.5f, FZ, -.2f, REAR_X, .25f, LEAD_X, -.3f, REAR_Z, .05f, LEAD_Z, -.05f,
                CROUCH, .12f, AIM, .85f, FPY, 25, FPP, 55, FPR, -20, FPX, .05f, FPU, .12f, FPZ, .05f);
        addKey(5, IN, TWIST, -.5f, LEAN, .32f, WX, -.75f, WY, -.75f, WZ, -.15f,
                FX, .35f, FY, 0, FZ, -.35f, REAR_X, .45f, LEAD_X, -.5f,
                CROUCH, .3f, AIM, .95f, FPY, -30, FPP, -35, FPR, 25, FPX, -.15f, FPU, -.12f, FPZ, -.15f);
        addKey(7, OUT, TWIST, -.58f, LEAN, .36f, WX, -.6f, WY, -.85f, WZ, -.1f,
                CROUCH, .32f, AIM, .9f, FPY, -34, FPP, -40, FPR, 28);
        readyAt(12);

        // ── MJOLNIR 2: storm toss. ──
        step(MJOLNIR, 1, "storm_toss");
        cur.release = 4;
        cur.out = 5;
        cur.back = 5;
        cur.range = 9;
        cur.chain = 15;
        cur.end = 18;
        cur.inputOpen = 2;
        cur.hitstop = 0;
        cur.impact = 4;
        addKey(3, INOUT, TWIST, .6f, LEAN, -.15f, WX, -2.9f, WY, .35f, WZ, .25f,
                FX, -1.3f, FY, -.35f, FZ, 0, REAR_X, .3f, LEAD_X, -.35f,
                CROUCH, .1f, AIM, .6f, FPY, 20, FPP, 60, FPR, -15, FPU, .1f, FPZ, .08f);
        addKey(5, IN, TWIST, -.45f, LEAN, .25f, WX, -1.45f, WY, -.15f, WZ, 0,
                FX, .4f, FY, 0, FZ, -.3f, REAR_X, .5f, LEAD_X, -.5f,
                CROUCH, .2f, AIM, .3f, FPY, -6, FPP, -10, FPR, 10, FPU, 0, FPZ, -.25f);
        addKey(7, OUT, TWIST, -.35f, LEAN, .18f, WX, -1.55f, WY, -.05f,
                FX, .2f, FZ, -.25f, CROUCH, .15f, FPP, -4, FPZ, -.2f);
        addKey(13, INOUT, TWIST, -.1f, LEAN, .1f, WX, -1.6f, WY, 0,
                CROUCH, .1f, FPP, 6, FPZ, -.15f, FPY, 0, FPR, 0);
        addKey(14, LINEAR, TWIST, .12f, LEAN, -.05f, WX, -1.1f, WY, .1f, WZ, .05f,
                AIM, .1f, FPP, 18, FPZ, .06f);
        readyAt(18);

        // ── MJOLNIR 3: rising thunder. ──
        step(MJOLNIR, 2, "rising_thunder");
        cur.impact = 5;
        cur.chain = 9;
        cur.end = 13;
        cur.hitstop = 3;
        cur.hop = 4;
        cur.hopSpeed = .28;
        addKey(3, INOUT, CROUCH, .5f, TWIST, .4f, LEAN, .35f, WX, .75f, WY, .25f, WZ, .3f,
                FX, -.8f, FY, -.3f, FZ, -.15f, REAR_X, .35f, LEAD_X, -.55f,
                AIM, .3f, FPY, 20, FPP, -45, FPR, -10, FPU, -.18f, FPZ, .05f);
        addKey(5, IN, CROUCH, .1f, TWIST, -.25f, LEAN, -.05f, WX, -2, WY, -.15f, WZ, -.05f,
                FX, .45f, FY, 0, FZ, -.3f, REAR_X, .15f, LEAD_X, -.2f,
                AIM, .9f, FPY, -4, FPP, 50, FPR, 8, FPU, .12f, FPZ, -.15f);
        addKey(7, OUT, CROUCH, 0, TWIST, -.3f, LEAN, -.18f, WX, -2.9f, WY, -.1f, WZ, -.1f,
                FX, .5f, FZ, -.4f, AIM, .95f, FPP, 75, FPU, .2f);
        readyAt(13);

        // ── MJOLNIR 4: thunderfall (air timeline + landing timeline). ──
        step(MJOLNIR, 3, "thunderfall");
        cur.leap = 4;
        cur.dive = 10;
        cur.airMax = 24;
        // Impact is counted on the landing clock for a leap, so 1 frame after touching down.
        cur.impact = 1;
        // A chain of 99 is far past end, so this finisher leaves no chain window inside the move.
        cur.chain = 99;
        cur.end = 16;
        cur.hitstop = 4;
        addKey(4, INOUT, CROUCH, .65f, TWIST, .3f, LEAN, .4f, WX, .6f, WY, .2f, WZ, .25f,
                FX, -.6f, FY, -.3f, FZ, -.2f, REAR_X, .4f, LEAD_X, -.5f,
                AIM, .4f, FPP, -35, FPU, -.15f);
        addKey(7, OUT, CROUCH, 0, TWIST, .15f, LEAN, -.2f, WX, -3.3f, WY, .2f, WZ, .15f,
                FX, -.4f, FY, 0, FZ, -1, REAR_X, .5f, LEAD_X, -.7f, REAR_Z, .1f, LEAD_Z, -.1f,
                AIM, 1, FPY, 6, FPP, 80, FPR, -6, FPU, .2f, FPZ, .1f);
        addKey(10, INOUT, WX, -3.45f, LEAN, -.25f, FPP, 85);
        addKey(12, IN, WX, -2.6f, LEAN, .25f, TWIST, 0, FZ, -.8f, REAR_X, .1f, LEAD_X, -.25f, FPP, 50);
        // The landing timeline, used once the leap has landed.
        landing();
        addKey(1, IN, CROUCH, .75f, LEAN, .55f, TWIST, -.1f, WX, -.75f, WY, -.1f, WZ, .05f,
                FX, .2f, FY, 0, FZ, -.6f, REAR_X, .5f, LEAD_X, -.45f, REAR_Z, 0, LEAD_Z, 0,
                AIM, 1, FPY, 0, FPP, -40, FPR, 0, FPU, -.15f, FPZ, -.1f);
        addKey(8, OUT, CROUCH, .7f, LEAN, .5f);
        readyAt(16);

        // ── STORMBREAKER 1: bat chop. ──
        step(STORMBREAKER, 0, "bat_chop");
        cur.impact = 6;
        cur.chain = 10;
        cur.end = 15;
        cur.inputOpen = 2;
        cur.hitstop = 4;
        addKey(4, INOUT, TWIST, .85f, LEAN, -.1f, WX, -2.1f, WY, 1.18f, WZ, 0,
                FX, -2.1f, FY, 1.82f, FZ, 0, REAR_X, .1f, LEAD_X, -.32f, LEAD_Z, -.06f,
                CROUCH, .1f, AIM, 1, FPY, 55, FPP, 35, FPR, 30, FPX, .1f, FPU, .08f, FPZ, .1f);
        addKey(6, IN, TWIST, -.6f, LEAN, .2f, WX, -1.3f, WY, -.92f,
                FX, -1.3f, FY, -.28f, REAR_X, .5f, LEAD_X, -.48f, LEAD_Z, 0,
                CROUCH, .2f, FPY, -25, FPP, 0, FPR, 55, FPX, -.1f, FPU, -.04f, FPZ, -.12f);
        addKey(9, OUT, TWIST, -.95f, LEAN, .15f, WX, -1.9f, WY, -1.55f,
                FX, -1.9f, FY, -1.25f, FPY, -70, FPP, 25, FPR, 60, FPX, -.25f);
        readyAt(15);

        // ── STORMBREAKER 2: tomahawk return. ──
        step(STORMBREAKER, 1, "tomahawk_return");
        cur.release = 5;
        cur.out = 6;
        cur.back = 6;
        cur.range = 10;
        cur.chain = 18;
        cur.end = 22;
        cur.inputOpen = 2;
        cur.hitstop = 0;
        cur.impact = 5;
        addKey(4, INOUT, TWIST, .75f, LEAN, -.1f, WX, -1.6f, WY, 1.35f, WZ, .25f,
                FX, -1.2f, FY, -.3f, FZ, 0, REAR_X, .3f, LEAD_X, -.35f,
                CROUCH, .15f, AIM, .7f, FPY, 60, FPP, 10, FPR, 20, FPX, .15f);
        addKey(6, IN, TWIST, -.55f, LEAN, .2f, WX, -1.5f, WY, -.6f, WZ, 0,
                FX, .35f, FY, 0, FZ, -.3f, REAR_X, .5f, LEAD_X, -.5f,
                CROUCH, .2f, FPY, -20, FPP, -5, FPR, 0, FPX, 0, FPZ, -.2f);
        addKey(8, OUT, TWIST, -.45f, WY, -.45f, CROUCH, .15f, FPY, -14);
        addKey(16, INOUT, TWIST, 0, LEAN, .08f, WX, -1.55f, WY, .15f,
                FX, -.4f, FZ, -.15f, CROUCH, .1f, FPY, 0, FPP, 6, FPZ, -.15f);
        addKey(17, LINEAR, TWIST, .25f, LEAN, -.08f, WX, -1, WY, .35f, WZ, .1f,
                AIM, .2f, FPY, 10, FPP, 15, FPZ, .08f);
        readyAt(22);

        // ── STORMBREAKER 3: skyward cleave. ──
        step(STORMBREAKER, 2, "skyward_cleave");
        cur.impact = 6;
        cur.chain = 10;
        cur.end = 15;
        cur.inputOpen = 2;
        cur.hitstop = 4;
        cur.hop = 5;
        cur.hopSpeed = .25;
        addKey(4, INOUT, CROUCH, .55f, TWIST, .55f, LEAN, .35f, WX, .55f, WY, .55f, WZ, .15f,
                FX, .45f, FY, .85f, FZ, 0, REAR_X, .4f, LEAD_X, -.6f,
                AIM, 1, FPY, 35, FPP, -50, FPR, -15, FPU, -.2f, FPZ, .05f);
        addKey(6, IN, CROUCH, .1f, TWIST, -.2f, LEAN, -.05f, WX, -2.1f, WY, -.2f, WZ, 0,
                FX, -2.1f, FY, .1f, REAR_X, .15f, LEAD_X, -.25f,
                FPY, -5, FPP, 50, FPR, 5, FPU, .12f, FPZ, -.15f);
        addKey(9, OUT, CROUCH, 0, TWIST, -.3f, LEAN, -.2f, WX, -2.95f, WY, -.25f,
                FX, -2.95f, FY, .05f, FPP, 80, FPU, .2f);
        readyAt(15);

        // ── STORMBREAKER 4: thunder verdict. ──
        step(STORMBREAKER, 3, "thunder_verdict");
        cur.impact = 12;
        cur.chain = 99;
        cur.end = 26;
        cur.inputOpen = 2;
        cur.hitstop = 5;
        cur.hop = 4;
        cur.hopSpeed = .32;
        addKey(3, INOUT, CROUCH, .35f, TWIST, .2f, LEAN, .2f, WX, -.4f, WY, .4f,
                FX, -.3f, FY, .7f, AIM, .6f, FPP, -20);
        addKey(7, OUT, CROUCH, 0, TWIST, 0, LEAN, -.28f, WX, -3.3f, WY, 0, WZ, .22f,
                FX, -3.3f, FY, 0, FZ, -.22f, REAR_X, .3f, LEAD_X, -.25f, HEAD, -.3f,
                AIM, 1, FPP, 85, FPU, .22f, FPZ, .12f);
        addKey(10, INOUT, WX, -3.4f, FX, -3.4f, LEAN, -.3f);
        addKey(12, IN, CROUCH, .75f, LEAN, .55f, WX, -.9f, WZ, .12f, FX, -.9f, FZ, -.12f,
                REAR_X, .5f, LEAD_X, -.45f, HEAD, -.2f, FPP, -45, FPU, -.18f, FPZ, -.15f);
        addKey(18, OUT, CROUCH, .7f, LEAN, .5f);
        readyAt(26);
    }

    private static void step(int weapon, int index, String name) {
        cur = new Step(weapon, index, name);
        // STEPS is sized [2][4], so weapon must be 0 or 1 and index 0 to 3.
        STEPS[weapon][index] = cur;
        into = cur.keys;
        // Each step restarts from a fresh ready pose, so overrides never leak between moves.
        last = ready();
        // Every air timeline opens with the ready pose at time 0; the clone keeps later edits to
        // last from reaching this key.
        into.add(new Key(0, LINEAR, last.clone()));
    }

    /** Switches the key list being built to the current step's landing timeline. */
    private static void landing() {
        into = cur.land;
        // The landing timeline starts at time 0 from the last air pose, so the landing continues
        // from where the air keys left off.
        into.add(new Key(0, LINEAR, last.clone()));
    }

    /** A key copying the last one with the given (slot, value) overrides. */
    private static void addKey(float t, int ease, float... slotVals) {
        // Cloning the previous pose means slots a key does not name keep their last value rather
        // than resetting to the ready pose.
        float[] v = last.clone();
        // Overrides come as (slot, value) pairs, the slot cast back from float; an odd trailing
        // value is ignored.
        for (int i = 0; i + 1 < slotVals.length; i += 2) v[(int) slotVals[i]] = slotVals[i + 1];
        into.add(new Key(t, ease, v));
        last = v;
    }

    private static void readyAt(float t) {
        float[] v = ready();
        // Always returns to the ready pose, dropping any overrides carried by earlier keys.
        into.add(new Key(t, INOUT, v));
        last = v;
    }

    /** The ready pose every step starts from and returns to. */
    private static float[] ready() {
        float[] v = new float[N];
        v[LEAN] = 0.02f;
        v[WX] = -0.42f;
        v[WY] = -0.08f;
        v[WZ] = 0.06f;
        v[FX] = -0.08f;
        v[FZ] = -0.06f;
        v[AIM] = 0.1f;
        return v;
    }

    public static float clamp(float v, float lo, float hi) {
        // Assumes lo <= hi; a NaN v falls through both tests and is returned as is.
        return v < lo ? lo : v > hi ? hi : v;
    }

    /**
     * The toss curve: 0 at release, easing out to 1 at the end of the out-flight, then easing in from 1 to 2 over
     * the way back, with a tiny extra offset once the weapon is caught.
     */
    public static float tossPhase(Step s, float t) {
        // t is time since release; before it the weapon stays at phase 0.
        if (t <= 0) return 0;
        if (t < s.out) {
            float u = t / s.out;
            // Ease-out over the out-flight: e.g. out 5, t 2.5 gives u .5 and phase .75.
            return 1 - (1 - u) * (1 - u);
        }
        // The return eases in; u is capped at 1 so the phase never passes 2 plus the offset.
        float u = Math.min(1, (t - s.out) / s.back);
        // The 1e-3 offset makes the caught state strictly above 2, telling it apart from the
        // instant before the catch.
        return 1 + u * u + (t >= s.out + s.back ? 1e-3f : 0);
    }
}
