/*
 * Builds procedural body poses for sixteen Hulkbuster combat actions and registers each builder
 * with HbPoses against its HulkbusterAction. Each builder takes a pose p, a value e, a phase ph
 * and an input record. It writes rotations through p.rot by part index and adds offsets to p.x,
 * p.y, p.z, p.rx and p.rz. It then sets the arms, boots, back, palms and reactor levels, calls
 * p.carryArms(1f) last and returns a flag. Timed actions read keyed tracks through HbPose.kfe
 * against one shared time array and layer ring and spike pulses placed next to the public phase
 * marks. The other builders scale a fixed pose by a smoothed ramp and add sine jitter from in.t.
 */
package com.melmelix.ironman.hulkbuster.anim;

import com.melmelix.ironman.hulkbuster.HulkbusterAction;

/** Poses for the Titan, clamp, guard, counter and overdrive actions. */
public final class HbCombatPoses {

    private HbCombatPoses() {}

    /**
     * Phase marks shared by the timed poses. WAVE_HIT, FACE_HIT, SLAM_HIT, THROW_RELEASE,
     * COUNTER_HIT, CATCH_AT and CATCH_SHOVE also sit inside time arrays as keys, so changing one
     * moves that key. Every time array here is listed in rising order, so WAVE_HIT, for example,
     * has to stay between 0.42 and 0.64. Impact rings start 0.01 after a mark, and arm spikes are
     * centred a few hundredths before it.
     */
    public static final float SWEEP_HIT = 0.36f, LAUNCH_HIT = 0.30f, KICK_HIT = 0.72f,
            WAVE_HIT = 0.50f, FACE_HIT = 0.50f, SLAM_HIT = 0.50f,
            THROW_RELEASE = 0.34f, COUNTER_HIT = 0.20f, CATCH_AT = 0.18f, CATCH_SHOVE = 0.58f,
            SWEEP_RECOVER = 0.54f, LAUNCH_RECOVER = 0.90f, WAVE_RECOVER = 0.80f, WAVE_FROM = 0.42f, WAVE_TO = 0.64f;

    /**
     * Package-private binding step. Each call pairs one action with one builder and two per-action
     * numbers, which HbPoses.register receives exactly as written.
     */
    static void register() {
        HbPoses.register(HulkbusterAction.TITAN_SWEEP, 0.08f, 0.40f, HbCombatPoses::sweep);
        HbPoses.register(HulkbusterAction.TITAN_LAUNCH, 0.08f, 0.45f, HbCombatPoses::launch);
        HbPoses.register(HulkbusterAction.TITAN_WAVE, 0.08f, 0.45f, HbCombatPoses::wave);
        HbPoses.register(HulkbusterAction.TITAN_DASH, 0.08f, 0.12f, HbCombatPoses::dash);
        HbPoses.register(HulkbusterAction.TITAN_DRAG, 0.10f, 0.10f, HbCombatPoses::drag);
        HbPoses.register(HulkbusterAction.TITAN_FACE, 0.10f, 0.50f, HbCombatPoses::face);
        HbPoses.register(HulkbusterAction.CLAMP_HOLD, 0.15f, 0.30f, HbCombatPoses::clampHold);
        HbPoses.register(HulkbusterAction.CLAMP_SLAM, 0.08f, 0.45f, HbCombatPoses::clampSlam);
        HbPoses.register(HulkbusterAction.CLAMP_THROW, 0.08f, 0.40f, HbCombatPoses::clampThrow);
        HbPoses.register(HulkbusterAction.CLAMP_CLASH, 0.10f, 0.25f, HbCombatPoses::clampClash);
        HbPoses.register(HulkbusterAction.CLAMP_DIVE, 0.12f, 0.10f, HbCombatPoses::clampDive);
        HbPoses.register(HulkbusterAction.GUARD, 0.10f, 0.22f, HbCombatPoses::guard);
        HbPoses.register(HulkbusterAction.COUNTER, 0.04f, 0.40f, HbCombatPoses::counter);
        HbPoses.register(HulkbusterAction.BRACE_SLIDE, 0.05f, 0.40f, HbCombatPoses::braceSlide);
        HbPoses.register(HulkbusterAction.CATCH_SLAM, 0.06f, 0.45f, HbCombatPoses::catchSlam);
        HbPoses.register(HulkbusterAction.OVERDRIVE_ENGAGE, 0.10f, 0.45f, HbCombatPoses::engage);
    }

    /** A planted stance: {@code m} scales the crouch, {@code drop} widens and lowers it further (shared base). */
    private static void stance(HbPose p, float m, float drop) {
        // Only the plant call reads drop; the four leg rotations scale with m alone. Example: m 1
        // and drop 0.35 give plant(5.2, 0.129) and part 8 x of -0.22, while m 0 with drop 0.3
        // still plants at (0.6, 0.042) with no leg rotation.
        p.plant(4.5f * m + 2.0f * drop, 0.08f * m + 0.14f * drop);
        p.rot(8, -0.22f * m, 0, 0);
        p.rot(9, 0.08f * m, 0, 0);
        p.rot(6, 0.20f * m, 0, 0);
        p.rot(7, 0.12f * m, 0, 0);
    }

    /** Piston nudge on the right or left forearm. */
    private static void piston(HbPose p, boolean right, float e) {
        // Writes a position offset, not a rotation, to part 3 when right is true and to part 5
        // otherwise. y moves by -0.6e and z by 0.55e, so a negative e reverses both: e = -2 gives
        // y +1.2 and z -1.1. Calling it once per side drives both pistons in one pose.
        p.pos(right ? 3 : 5, 0, -0.6f * e, 0.55f * e);
    }

    // ---- Titan moves ----------------------------------------------------------------------------

    /** Wide sweep: planted twist, right power arm arcs across the body, left braces. */
    private static boolean sweep(HbPose p, float e, float ph, HbPoses.In in) {
        // Seven key times. Every kfe track below passes this array with seven values of its own
        // and the same ea, which holds one int per key. Key 3 equals SWEEP_HIT (0.36), where the
        // piston track reaches its extreme of -2.0.
        float[] t = HbPose.f(0, 0.24f, 0.33f, 0.36f, 0.44f, 0.54f, 0.8f);
        int[] ea = HbPose.e(0, 2, 1, 3, 2, 2, 0);
        // Crouch scale handed to stance: 0.30 at the start, 1.0 across keys 0.24 to 0.44, 0.85 at
        // 0.54 and 0 at the last key.
        float base = HbPose.kfe(ph, t, HbPose.f(0.30f, 1.0f, 1.0f, 1.0f, 1.0f, 0.85f, 0.0f), ea);
        // The extra drop of 0.35 is multiplied by one minus a smoothed ramp. The ramp's argument
        // is 0 at ph 0.5 and reaches 1 at ph 0.8, the last key time.
        float drop = 0.35f * (1f - HbPose.smooth((ph - 0.5f) / 0.3f));
        stance(p, base, drop);
        p.rot(2, HbPose.kfe(ph, t, HbPose.f(-0.5f, 0.35f, -1.2f, -1.5f, -1.62f, -1.1f, 0f), ea),
                HbPose.kfe(ph, t, HbPose.f(0, 0.30f, -0.25f, -0.45f, -0.70f, -0.35f, 0f), ea),
                HbPose.kfe(ph, t, HbPose.f(0.20f, 1.38f, 0.9f, 0.55f, 0.30f, 0.22f, 0f), ea));
        p.rot(3, HbPose.kfe(ph, t, HbPose.f(-1.2f, -0.75f, -0.2f, -0.08f, -0.3f, -0.85f, 0f), ea), 0, 0);
        piston(p, true, HbPose.kfe(ph, t, HbPose.f(0, 1.6f, -1.2f, -2.0f, -1.2f, 0f, 0f), ea));
        // turn is computed once and feeds part 1's y rotation directly and part 0's at -0.70 of
        // it, so the two twist in opposite directions. At key 0.36, turn is -0.58, giving part 0 a
        // y of about 0.41.
        float turn = HbPose.kfe(ph, t, HbPose.f(0, 0.62f, -0.30f, -0.58f, -0.78f, -0.40f, 0f), ea);
        p.rot(1, HbPose.kfe(ph, t, HbPose.f(0.08f, -0.06f, 0.16f, 0.20f, 0.18f, 0.10f, 0f), ea), turn,
                HbPose.kfe(ph, t, HbPose.f(0, -0.08f, 0.05f, 0.08f, 0.06f, 0.02f, 0f), ea));
        p.rot(0, 0, -0.70f * turn, 0);
        p.rot(4, HbPose.kfe(ph, t, HbPose.f(-0.70f, -1.0f, -0.20f, 0.10f, 0.25f, -0.30f, 0f), ea), 0,
                HbPose.kfe(ph, t, HbPose.f(-0.16f, -0.2f, -0.5f, -0.62f, -0.6f, -0.3f, 0f), ea));
        p.rot(5, HbPose.kfe(ph, t, HbPose.f(-1.35f, -1.6f, -1.2f, -1.0f, -1.0f, -1.2f, 0f), ea), 0, 0);
        // The root offsets follow the same keys, and each track's final entry is 0.
        p.z += HbPose.kfe(ph, t, HbPose.f(0, 2.2f, -2.6f, -3.2f, -2.8f, -1.4f, 0f), ea);
        p.x += HbPose.kfe(ph, t, HbPose.f(0, -1.6f, 0.8f, 1.8f, 2.4f, 1.2f, 0f), ea);
        p.rz += HbPose.kfe(ph, t, HbPose.f(0, -0.05f, 0.04f, 0.07f, 0.06f, 0.02f, 0f), ea);
        // Impact pulse starting 0.01 after SWEEP_HIT. The second rot calls on parts 2 and 1 apply
        // it after the keyed values.
        float sw = HbPose.ring(ph, SWEEP_HIT + 0.01f, 36f, 9f);
        p.rot(2, 0.1f * sw, 0f, 0.06f * sw);
        p.rot(1, 0.03f * sw, 0.03f * sw, 0);
        // Arm level spike centred at 0.32 (SWEEP_HIT - 0.04) and scaled to at most 0.6 times the
        // spike.
        p.arms = 0.6f * HbPose.spike(ph, SWEEP_HIT - 0.04f, 0.2f, 0.2f);
        p.carryArms(1f);
        return false;
    }

    /** Rising launch: the left arm drives upward, followed by a kick, then the body settles. */
    private static boolean launch(HbPose p, float e, float ph, HbPoses.In in) {
        // Eleven keys, holding both LAUNCH_HIT (0.30, key 3) and KICK_HIT (0.72, key 7) as
        // entries.
        float[] t = HbPose.f(0, 0.20f, 0.27f, 0.30f, 0.42f, 0.60f, 0.69f, 0.72f, 0.80f, 0.90f, 1.10f);
        int[] ea = HbPose.e(0, 2, 1, 3, 2, 0, 1, 3, 2, 2, 0);
        // Drop track peaking at 12 at ph 0.20. It is turned into a knee bend through bendFor and
        // is also added straight to p.y further down.
        float drop = HbPose.kfe(ph, t, HbPose.f(1.0f, 12.0f, 5.0f, 2.0f, 0f, 1.5f, 1.0f, 1.0f, 1.5f, 3.0f, 0f), ea);
        // ul stays 0 through key 0.42 and has its largest value, 1.08, at 0.72, the KICK_HIT key.
        float ul = HbPose.kfe(ph, t, HbPose.f(0, 0, 0, 0, 0, 0.55f, 1.0f, 1.08f, 0.80f, 0.20f, 0f), ea);
        float ground = HbPose.kfe(ph, t, HbPose.f(0, 0, 0, 0, 0.3f, 1.0f, 0.2f, 0f, 0.3f, 0.5f, 0f), ea);
        float bend = HbPose.bendFor(drop);
        p.rot(8, -bend - 0.1f * ul, 0, -0.1f);
        p.rot(9, bend + 0.16f * ul, 0, 0);
        // ul blends this leg from the bent stance into the raised one. With ul 1, the x rotation
        // is -1.38 whatever bend and ground are. With ul 0 and ground 1, it is -bend - 0.5.
        p.rot(6, -bend * (1f - ul) - 1.38f * ul - 0.5f * ground * (1f - ul), 0, 0.1f);
        // Unlike part 6, the ground term here is not damped by ul.
        p.rot(7, bend * (1f - ul) + 1.5f * ground + 0.06f * ul, 0, 0);
        // Added after the leg rotations, using the same drop value that set the bend.
        p.y += drop;
        p.rot(4, HbPose.kfe(ph, t, HbPose.f(-0.70f, 0.55f, -1.3f, -2.2f, -2.45f, -1.4f, -0.5f, -0.30f, -0.4f, -0.6f, 0f), ea), 0,
                HbPose.kfe(ph, t, HbPose.f(-0.16f, -0.30f, -0.12f, -0.06f, -0.1f, -0.5f, -0.85f, -0.95f, -0.8f, -0.4f, 0f), ea));
        p.rot(5, HbPose.kfe(ph, t, HbPose.f(-1.35f, -1.5f, -1.0f, -0.75f, -0.6f, -1.0f, -0.8f, -0.7f, -0.8f, -1.1f, 0f), ea), 0, 0);
        piston(p, false, HbPose.kfe(ph, t, HbPose.f(0, 2.0f, -1.6f, -2.6f, -1.4f, 0f, 0f, 0f, 0f, 0f, 0f), ea));
        p.rot(2, HbPose.kfe(ph, t, HbPose.f(-0.55f, -0.90f, -0.2f, 0.15f, 0.30f, -0.3f, 0.5f, 0.7f, 0.5f, -0.2f, 0f), ea), 0,
                HbPose.kfe(ph, t, HbPose.f(0.18f, 0.2f, 0.35f, 0.4f, 0.4f, 0.4f, 0.75f, 0.85f, 0.7f, 0.35f, 0f), ea));
        p.rot(3, HbPose.kfe(ph, t, HbPose.f(-1.25f, -1.5f, -1.4f, -1.3f, -1.2f, -1.2f, -0.7f, -0.55f, -0.7f, -1.1f, 0f), ea), 0, 0);
        p.rot(1, HbPose.kfe(ph, t, HbPose.f(0.1f, 0.42f, 0f, -0.22f, -0.30f, -0.08f, -0.2f, -0.26f, -0.18f, 0.05f, 0f), ea),
                HbPose.kfe(ph, t, HbPose.f(0, -0.42f, 0.25f, 0.42f, 0.48f, 0.20f, -0.1f, -0.18f, -0.12f, 0f, 0f), ea), 0);
        p.rot(0, HbPose.kfe(ph, t, HbPose.f(0, -0.20f, -0.30f, -0.38f, -0.30f, 0.05f, 0.2f, 0.24f, 0.16f, 0f, 0f), ea), 0, 0);
        p.rx += HbPose.kfe(ph, t, HbPose.f(0, 0.12f, -0.02f, -0.08f, -0.10f, -0.10f, -0.22f, -0.27f, -0.2f, -0.05f, 0f), ea);
        p.z += HbPose.kfe(ph, t, HbPose.f(0, 0.6f, -2.2f, -2.8f, -2.0f, 0.8f, -1.0f, -1.6f, -0.8f, 0f, 0f), ea);
        // Two pulses, one starting after LAUNCH_HIT and one after KICK_HIT. kicked is subtracted
        // on part 1 while fire is added, so the two pulses push the torso in opposite directions.
        float fire = HbPose.ring(ph, LAUNCH_HIT + 0.01f, 34f, 9f);
        float kicked = HbPose.ring(ph, KICK_HIT + 0.01f, 30f, 8f);
        p.rot(4, 0.12f * fire, 0, 0);
        p.rot(1, 0.04f * fire - 0.04f * kicked, 0, 0);
        p.rot(6, 0.10f * kicked, 0, 0);
        p.rx += 0.03f * kicked;
        // Boot spike centred at 0.62, ahead of the KICK_HIT key.
        p.boots = 0.55f * HbPose.spike(ph, 0.62f, 0.08f, 0.14f);
        p.arms = 0.7f * HbPose.spike(ph, LAUNCH_HIT - 0.04f, 0.18f, 0.16f);
        p.carryArms(1f);
        return false;
    }

    /** Shockwave: palms charge and flare, sending a broad wave forward. */
    private static boolean wave(HbPose p, float e, float ph, HbPoses.In in) {
        // Key 2 (0.42) and key 4 (0.64) are written as literals equal to WAVE_FROM and WAVE_TO.
        // Changing those constants moves only the palm window below, not these keys.
        float[] t = HbPose.f(0, 0.30f, 0.42f, WAVE_HIT, 0.64f, 0.80f, 1.05f);
        int[] ea = HbPose.e(0, 2, 1, 3, 3, 2, 0);
        // emit overshoots to 1.05 at WAVE_HIT. rise caps the second plant argument at 0.3, while
        // the first uses emit uncapped, giving plant(8.4, 0.3) at that key.
        float emit = HbPose.kfe(ph, t, HbPose.f(0.4f, 1.0f, 1.0f, 1.05f, 1.0f, 0.7f, 0f), ea);
        float rise = Math.min(1f, emit);
        p.plant(8.0f * emit, 0.3f * rise);
        // charge is a rising ramp over ph 0 to 0.30 multiplied by a falling ramp whose argument
        // runs from 0 at ph 0.36 to 1 at ph 0.44.
        float charge = HbPose.smooth(ph / 0.30f) * (1f - HbPose.smooth((ph - 0.36f) / 0.08f));
        // The sine runs on ph rather than in.t, so the jitter repeats identically each time the
        // action plays. Its 0.016 amplitude is scaled by charge plus a second window that opens
        // from 0.42 and closes after 0.64.
        float quiver = (float) Math.sin(ph * 76f) * 0.016f * (charge + HbPose.smooth((ph - 0.42f) / 0.05f) * (1f - HbPose.smooth((ph - 0.64f) / 0.1f)));
        float turn = HbPose.kfe(ph, t, HbPose.f(0, 0.72f, 0.60f, 0f, -0.66f, -0.30f, 0f), ea);
        // Palm aim uses half the input pitch; clampThrow passes the full pitch.
        float palm = HbRepulsorPoses.aimRx(in.pitch * 0.5f);
        // shove and gather act as complementary weights. gather is 1 at key 0.30 and 0 from 0.42
        // on. shove is 0 until 0.30, 1 from 0.42 through 0.64, and 0.35 at 0.80.
        float shove = HbPose.kfe(ph, t, HbPose.f(0f, 0f, 1.0f, 1.0f, 1.0f, 0.35f, 0f), ea);
        float gather = HbPose.kfe(ph, t, HbPose.f(0.30f, 1.0f, 0f, 0f, 0f, 0f, 0f), ea);
        // quiver is added on part 2 and subtracted on part 4, so the two arms shake against each
        // other.
        p.rot(2, -0.75f * gather + palm * shove + quiver, -0.50f * gather - 0.10f * shove, 0.10f * gather + 0.14f * shove);
        p.rot(3, -1.3f * gather - 0.12f * shove, 0, 0);
        p.rot(4, -0.35f * gather + palm * shove - quiver, 0.10f * shove, -0.30f * gather - 0.14f * shove);
        p.rot(5, -1.6f * gather - 0.12f * shove, 0, 0);
        p.rot(1, HbPose.kfe(ph, t, HbPose.f(0.08f, 0.26f, 0.02f, -0.06f, -0.10f, 0.04f, 0f), ea) + quiver, turn,
                HbPose.kfe(ph, t, HbPose.f(0, 0.06f, 0.03f, 0f, -0.04f, 0f, 0f), ea));
        p.rot(0, 0.04f * emit, -0.55f * turn, 0);
        p.z += HbPose.kfe(ph, t, HbPose.f(0, -1.2f, -2.4f, 0.6f, 1.8f, 0.8f, 0f), ea);
        p.x += HbPose.kfe(ph, t, HbPose.f(0, 1.6f, 1.2f, 0f, -1.4f, -0.6f, 0f), ea);
        p.rx += HbPose.kfe(ph, t, HbPose.f(0, 0.06f, 0.02f, -0.06f, -0.08f, -0.02f, 0f), ea);
        // palms is the larger of half of charge and a window. The window's rising argument is 0 at
        // ph 0.39 (WAVE_FROM - 0.03) and 1 at 0.43; its falling argument runs from 0.64 to 0.76.
        p.palms = Math.max(0.5f * charge, HbPose.smooth((ph - WAVE_FROM + 0.03f) / 0.04f) * (1f - HbPose.smooth((ph - 0.64f) / 0.12f)));
        // Both lines read p.palms, so they must stay after the line that sets it.
        p.arms = Math.max(charge, 0.8f * p.palms);
        p.reactor = 0.5f * p.palms;
        p.carryArms(1f);
        return false;
    }

    /** Dash: the suit tucks into a forward-leaning boosted streak. */
    private static boolean dash(HbPose p, float e, float ph, HbPoses.In in) {
        // Ramp whose argument reaches 1 at ph 0.14. After that the streak pose holds, but quiver
        // keeps moving because it is driven by in.t rather than ph.
        float m = HbPose.smooth(ph / 0.14f);
        float quiver = (float) Math.sin(in.t * 58f) * 0.012f * m;
        p.rx += 0.62f * m;
        p.rot(1, 0.10f * m + quiver, 0.34f * m, 0);
        p.rot(0, -0.55f * m, -0.20f * m, 0);
        p.rot(4, (-2.05f + quiver) * m, 0.25f * m, -0.05f * m);
        p.rot(5, -0.18f * m, 0, 0);
        p.rot(2, 0.5f * m, 0, 0.42f * m);
        p.rot(3, -1.6f * m, 0, 0);
        // Only the right piston (part 3) extends, by 1.6 at full ramp.
        piston(p, true, 1.6f * m);
        p.rot(6, 0.5f * m, 0, 0.08f * m);
        p.rot(7, 0.5f * m, 0, 0);
        p.rot(8, 0.22f * m, 0, -0.08f * m);
        p.rot(9, 0.75f * m, 0, 0);
        // Raises the root by 3 at full ramp; boots and back take the ramp value directly.
        p.y += 3f * m;
        p.boots = m;
        p.back = m;
        p.arms = 0.5f * m;
        p.carryArms(1f);
        return false;
    }

    /** Drag: leaning, crouched pose with a juddering shake. */
    private static boolean drag(HbPose p, float e, float ph, HbPoses.In in) {
        // The two sines are weighted 0.6 and 0.4, so tremble never exceeds m in size.
        float m = HbPose.smooth(ph / 0.15f);
        float tremble = (float) (Math.sin(in.t * 47f) * 0.6f + Math.sin(in.t * 83f) * 0.4f) * m;
        p.rx += (0.52f + 0.015f * tremble) * m;
        // At full ramp the root rises 15 ± 0.5 with the tremble.
        p.y += (15.0f + 0.5f * tremble) * m;
        p.rot(1, 0.20f * m, 0.40f * m + 0.01f * tremble, 0);
        p.rot(0, -0.50f * m, -0.25f * m, 0);
        p.rot(4, (-0.92f + 0.035f * tremble) * m, 0.30f * m, -0.04f * m);
        p.rot(5, (-0.10f - 0.03f * tremble) * m, 0, 0);
        p.rot(2, 0.35f * m, 0, 0.45f * m);
        p.rot(3, -1.75f * m, 0, 0);
        piston(p, true, 1.8f * m);
        p.rot(8, -1.25f * m, 0, -0.14f * m);
        p.rot(9, 1.7f * m, 0, 0);
        p.rot(6, -0.35f * m, 0, 0.14f * m);
        p.rot(7, 1.55f * m, 0, 0);
        p.boots = 0.8f * m;
        p.back = 0.9f * m;
        // At m 1 the arm level ranges from 0.55 to 0.65 as |tremble| varies.
        p.arms = 0.55f * m + 0.1f * Math.abs(tremble);
        p.carryArms(1f);
        return false;
    }

    /** Face strike: the right arm winds up overhead and drives down while the left lets go of its grip. */
    private static boolean face(HbPose p, float e, float ph, HbPoses.In in) {
        // Eight keys ending at 1.20, with FACE_HIT as key 4.
        float[] t = HbPose.f(0, 0.14f, 0.40f, 0.47f, FACE_HIT, 0.60f, 0.82f, 1.20f);
        int[] ea = HbPose.e(0, 2, 0, 1, 3, 2, 2, 0);
        // clip's argument is 0 at ph 0.82 and 1 at 1.20, the last key time. clip scales the plant
        // lean, the leg rotations and the hang term together.
        float clip = 1f - HbPose.smooth((ph - 0.82f) / 0.38f);
        // Wind-up tremble whose rising ramp spans ph 0 to 0.30 and whose falling argument runs
        // from 0 at 0.44 to 1 at 0.49.
        float tremble = (float) Math.sin(ph * 66f) * 0.02f * HbPose.smooth(ph / 0.30f) * (1f - HbPose.smooth((ph - 0.44f) / 0.05f));
        // The first-key values here and below match drag's full-ramp pose without tremble: drop
        // 15, rx 0.52, part 2 (0.35, 0, 0.45), part 3 -1.75, piston 1.8, part 1 x 0.20, part 0 x
        // -0.5.
        float drop = HbPose.kfe(ph, t, HbPose.f(15.0f, 13.0f, 11.0f, 17.0f, 18.5f, 18.0f, 12.0f, 0f), ea);
        p.plant(drop, 0.22f * clip);
        p.rot(8, -0.20f * clip, 0, 0);
        p.rot(6, 0.16f * clip, 0, 0);
        p.rx += HbPose.kfe(ph, t, HbPose.f(0.52f, 0.36f, 0.26f, 0.50f, 0.56f, 0.52f, 0.30f, 0f), ea);
        // grip's argument runs from 0 at ph 0.48 to 1 at 0.58, and hang's from 0 at 0.50 to 1 at
        // 0.64. Part 4 blends from its grip values (-0.92, 0.30, -0.04, the same as drag's) into
        // its hang values.
        float grip = 1f - HbPose.smooth((ph - FACE_HIT + 0.02f) / 0.10f);
        float hang = HbPose.smooth((ph - FACE_HIT) / 0.14f) * clip;
        p.rot(4, -0.92f * grip - 0.5f * hang, 0.30f * grip, -0.04f * grip - 0.5f * hang);
        p.rot(5, -0.10f * grip - 1.0f * hang, 0, 0);
        p.rot(2, HbPose.kfe(ph, t, HbPose.f(0.35f, -1.2f, -2.75f, -1.5f, -0.82f, -0.86f, -0.7f, 0f), ea) + tremble,
                HbPose.kfe(ph, t, HbPose.f(0, 0, 0, -0.25f, -0.40f, -0.38f, -0.20f, 0f), ea),
                HbPose.kfe(ph, t, HbPose.f(0.45f, 0.50f, 0.42f, 0.20f, 0.06f, 0.08f, 0.14f, 0f), ea));
        p.rot(3, HbPose.kfe(ph, t, HbPose.f(-1.75f, -1.9f, -2.0f, -0.6f, -0.05f, -0.2f, -0.7f, 0f), ea), 0, 0);
        piston(p, true, HbPose.kfe(ph, t, HbPose.f(1.8f, 2.2f, 2.6f, -1.6f, -3.4f, -2.6f, -0.4f, 0f), ea));
        float turn = HbPose.kfe(ph, t, HbPose.f(0.4f, 0.5f, 0.62f, -0.2f, -0.42f, -0.45f, -0.2f, 0f), ea);
        p.rot(1, HbPose.kfe(ph, t, HbPose.f(0.20f, 0.02f, -0.16f, 0.30f, 0.42f, 0.40f, 0.22f, 0f), ea) + tremble, turn, 0);
        p.rot(0, HbPose.kfe(ph, t, HbPose.f(-0.5f, -0.2f, -0.05f, -0.30f, -0.36f, -0.34f, -0.2f, 0f), ea), -0.5f * turn, 0);
        p.z += HbPose.kfe(ph, t, HbPose.f(0, 1.0f, 2.2f, -2.0f, -3.2f, -2.8f, -1.2f, 0f), ea);
        // SLAM_HIT equals FACE_HIT (0.50), so this pulse starts just after key 4.
        float slam = HbPose.ring(ph, SLAM_HIT + 0.01f, 27f, 6f);
        p.rot(2, 0.16f * slam, 0, 0);
        p.rot(1, -0.06f * slam, 0, 0.02f * slam);
        p.y += -1.2f * slam;
        // The arm level rises over ph 0 to 0.40 and falls from FACE_HIT over 0.30; Math.max keeps
        // it from going below 0.
        p.arms = Math.max(HbPose.smooth(ph / 0.40f) * (1f - HbPose.smooth((ph - FACE_HIT) / 0.30f)), 0);
        p.reactor = 0.5f * HbPose.spike(ph, SLAM_HIT, 0.3f, 0.2f);
        // The boot level starts at 0.4 and is gone once the argument reaches 1 at ph 0.2.
        p.boots = 0.4f * (1f - HbPose.smooth(ph / 0.2f));
        p.carryArms(1f);
        return false;
    }

    // ---- Clamp, guard and counter ---------------------------------------------------------------

    /** Both arms holding the clamped target; a weak hold switches to the two-armed haul. */
    private static boolean clampHold(HbPose p, float e, float ph, HbPoses.In in) {
        float m = HbPose.smooth(ph / 0.2f);
        // 1 while in.flying, else 0. It shifts the left arm's x and removes the y twists.
        float flyStill = in.flying ? 1f : 0f;
        // A slow 2.4 sway plus a small 31 flutter, both driven by in.t.
        float breathe = (float) Math.sin(in.t * 2.4f) * 0.03f + (float) Math.sin(in.t * 31f) * 0.006f;
        // A strength below 0.5 hands off to the haul, passing the m and flyStill already computed;
        // breathe is not passed on. The haul's return value is returned as is.
        if (in.strength < 0.5f) return clampHaul(p, m, flyStill, in);
        // left arm out across the body, right braced in at the ribs
        p.rot(4, (-1.45f + 0.75f * flyStill + breathe) * m, 0.42f * m * (1f - flyStill), -0.04f * m);
        p.rot(5, (-0.28f + 0.16f * flyStill) * m, 0, 0);
        p.rot(2, -0.50f * m, 0, 0.26f * m);
        p.rot(3, -1.50f * m, 0, 0);
        p.rot(1, 0.06f * m, 0.20f * m * (1f - flyStill), 0);
        p.rot(0, 0, -0.12f * m * (1f - flyStill), 0);
        p.arms = 0.35f * m;
        p.carryArms(1f);
        // Returns true, as clampHaul, guard and engage do; every other builder here returns false.
        return true;
    }

    /** Two-armed straining haul with a slow heave, used while the hold is weak. */
    private static boolean clampHaul(HbPose p, float m, float flyStill, HbPoses.In in) {
        // Two fast sines make the strain and a 3.1 sine makes the heave. heave is added on parts 4
        // and 2 and subtracted on parts 5 and 3.
        float strain = (float) Math.sin(in.t * 37f) * 0.014f + (float) Math.sin(in.t * 23f) * 0.01f;
        float heave = (float) Math.sin(in.t * 3.1f) * 0.04f;
        p.rot(4, (-0.80f + 0.25f * flyStill + strain + heave) * m, 0.24f * m, 0.04f * m);
        p.rot(5, (-0.18f - heave) * m, 0, 0);
        p.rot(2, (-0.86f + 0.25f * flyStill - strain + heave) * m, -0.72f * m, -0.06f * m);
        p.rot(3, (-0.30f - heave) * m, 0, 0);
        // Both pistons extend equally, by 0.6 at full ramp.
        piston(p, false, 0.6f * m);
        piston(p, true, 0.6f * m);
        p.rot(1, (-0.16f - 0.5f * heave) * m, 0.26f * m, 0.03f * m);
        p.rot(0, 0.14f * m, -0.20f * m, 0);
        // At m 1 the arm level pulses between 0.5 and 0.9.
        p.arms = (0.7f + 0.2f * (float) Math.sin(in.t * 9f)) * m;
        p.carryArms(1f);
        return true;
    }

    /** Overhead grip lifts the clamped target, then drops it in a planted landing. */
    private static boolean clampSlam(HbPose p, float e, float ph, HbPoses.In in) {
        // Seven keys with SLAM_HIT as key 3. The first-key values below match clampHold's full
        // grounded pose: part 4 (-1.45, 0.42), part 5 -0.28, part 2 (-0.5, 0, 0.26), part 3 -1.5,
        // part 1 (0.06, 0.2).
        float[] t = HbPose.f(0, 0.30f, 0.44f, SLAM_HIT, 0.62f, 0.80f, 1.0f);
        int[] ea = HbPose.e(0, 2, 1, 3, 2, 2, 0);
        // Drop peaks at 17 on the SLAM_HIT key, after rising from 0 at 0.30.
        float drop = HbPose.kfe(ph, t, HbPose.f(2.0f, 0.0f, 12.0f, 17.0f, 16.5f, 9.0f, 0f), ea);
        p.plant(drop, HbPose.kfe(ph, t, HbPose.f(0.1f, 0.16f, 0.26f, 0.28f, 0.28f, 0.20f, 0f), ea));
        // Only this builder and clampThrow read e. The leg rotations shrink as e grows: -0.18 at e
        // 0 and none at e 1.
        p.rot(8, -0.18f * (1f - e), 0, 0);
        p.rot(6, 0.14f * (1f - e), 0, 0);
        p.rot(4, HbPose.kfe(ph, t, HbPose.f(-1.45f, -2.9f, -1.6f, -0.78f, -0.82f, -0.60f, 0f), ea),
                HbPose.kfe(ph, t, HbPose.f(0.42f, 0.1f, 0.2f, 0.28f, 0.28f, 0.14f, 0f), ea), -0.05f);
        p.rot(5, HbPose.kfe(ph, t, HbPose.f(-0.28f, -0.5f, -0.15f, -0.04f, -0.14f, -0.6f, 0f), ea), 0, 0);
        p.rot(2, HbPose.kfe(ph, t, HbPose.f(-0.5f, -1.5f, 0.2f, 0.6f, 0.5f, -0.1f, 0f), ea), 0,
                HbPose.kfe(ph, t, HbPose.f(0.26f, 0.30f, 0.5f, 0.6f, 0.55f, 0.3f, 0f), ea));
        p.rot(3, HbPose.kfe(ph, t, HbPose.f(-1.5f, -0.9f, -1.0f, -0.8f, -0.9f, -1.2f, 0f), ea), 0, 0);
        p.rot(1, HbPose.kfe(ph, t, HbPose.f(0.06f, -0.3f, 0.3f, 0.5f, 0.46f, 0.22f, 0f), ea),
                HbPose.kfe(ph, t, HbPose.f(0.2f, -0.1f, 0.3f, 0.42f, 0.4f, 0.2f, 0f), ea), 0);
        p.rot(0, HbPose.kfe(ph, t, HbPose.f(0, 0.35f, -0.2f, -0.35f, -0.32f, -0.15f, 0f), ea), 0, 0);
        p.rx += HbPose.kfe(ph, t, HbPose.f(0, -0.1f, 0.26f, 0.44f, 0.42f, 0.2f, 0f), ea);
        p.z += HbPose.kfe(ph, t, HbPose.f(0, 1.6f, -2.0f, -3.0f, -2.6f, -1.0f, 0f), ea);
        // Smash pulse starting just after SLAM_HIT; it pushes part 4 and lowers the root by up to
        // 1.4 times the ring.
        float smash = HbPose.ring(ph, SLAM_HIT + 0.01f, 28f, 7f);
        p.rot(4, 0.14f * smash, 0, 0);
        p.y += -1.4f * smash;
        // Arm level spike centred at 0.45 (SLAM_HIT - 0.05).
        p.arms = 0.7f * HbPose.spike(ph, SLAM_HIT - 0.05f, 0.25f, 0.2f);
        p.carryArms(1f);
        return false;
    }

    /** Windup, then the clamped target is hurled forward along the aim pitch. */
    private static boolean clampThrow(HbPose p, float e, float ph, HbPoses.In in) {
        // THROW_RELEASE is key 3. The first-key values below match clampHold's grounded pose, as
        // in clampSlam.
        float[] t = HbPose.f(0, 0.20f, 0.30f, THROW_RELEASE, 0.44f, 0.60f, 0.80f);
        int[] ea = HbPose.e(0, 2, 1, 3, 2, 2, 0);
        // Crouch scale is keyed, and extra drop is 0.3(1 - e), so e 0 adds the full 0.3.
        stance(p, HbPose.kfe(ph, t, HbPose.f(0.4f, 1.0f, 1.0f, 1.0f, 0.9f, 0.6f, 0f), ea), 0.3f * (1f - e));
        // aim is added only at keys 3 and 4 of part 4's x track, so only the release frames follow
        // the pitch; the wind-up keys are fixed.
        float aim = HbRepulsorPoses.aimRx(in.pitch) + 1.57f;
        p.rot(4, HbPose.kfe(ph, t, HbPose.f(-1.45f, 0.45f, -1.3f, -1.75f + aim, -2.1f + aim, -1.2f, 0f), ea),
                HbPose.kfe(ph, t, HbPose.f(0.42f, 0, 0.1f, 0.2f, 0.3f, 0.15f, 0f), ea),
                HbPose.kfe(ph, t, HbPose.f(-0.04f, -0.5f, -0.2f, -0.08f, -0.05f, -0.1f, 0f), ea));
        p.rot(5, HbPose.kfe(ph, t, HbPose.f(-0.28f, -0.9f, -0.3f, -0.05f, -0.2f, -0.7f, 0f), ea), 0, 0);
        p.rot(2, HbPose.kfe(ph, t, HbPose.f(-0.5f, -1.2f, -0.2f, 0.2f, 0.4f, -0.1f, 0f), ea), 0,
                HbPose.kfe(ph, t, HbPose.f(0.26f, 0.2f, 0.4f, 0.48f, 0.5f, 0.3f, 0f), ea));
        p.rot(3, HbPose.kfe(ph, t, HbPose.f(-1.5f, -1.5f, -1.2f, -1.0f, -1.0f, -1.2f, 0f), ea), 0, 0);
        // turn swings from -0.62 in the wind-up to 0.72 after release, and part 0 takes -0.65 of
        // it.
        float turn = HbPose.kfe(ph, t, HbPose.f(0.2f, -0.62f, 0.3f, 0.56f, 0.72f, 0.34f, 0f), ea);
        p.rot(1, HbPose.kfe(ph, t, HbPose.f(0.06f, -0.05f, 0.14f, 0.2f, 0.2f, 0.1f, 0f), ea), turn, 0);
        p.rot(0, 0, -0.65f * turn, 0);
        p.z += HbPose.kfe(ph, t, HbPose.f(0, 2.0f, -2.2f, -3.0f, -2.8f, -1.2f, 0f), ea);
        p.x += HbPose.kfe(ph, t, HbPose.f(0, 1.4f, -0.8f, -1.6f, -2.0f, -0.9f, 0f), ea);
        // Release pulse starting 0.01 after THROW_RELEASE; the arm spike is centred at 0.30.
        float release = HbPose.ring(ph, THROW_RELEASE + 0.01f, 30f, 8f);
        p.rot(4, 0.10f * release, 0, 0);
        p.arms = 0.6f * HbPose.spike(ph, THROW_RELEASE - 0.04f, 0.2f, 0.16f);
        p.carryArms(1f);
        return false;
    }

    /** Two-handed clash while clamped; a weaker clamp pushes the arms back and the body rearward. */
    private static boolean clampClash(HbPose p, float e, float ph, HbPoses.In in) {
        float m = HbPose.smooth(ph / 0.15f);
        // Out-of-range strength is clamped, so any strength of 1 or more acts as a full load.
        float load = HbPose.clamp(in.strength, 0f, 1f);                // clamp strength, 0..1
        float strain = (float) (Math.sin(in.t * 61f) * 0.6f + Math.sin(in.t * 97f) * 0.4f) * m;
        float bob = (float) Math.sin(in.t * 9f) * 0.04f * m;
        // Plant depth ranges from 10 at load 1 to 13 at load 0, at full ramp.
        p.plant((10.0f + 3.0f * (1f - load)) * m, 0.3f * m);
        p.rot(8, -0.30f * m * load, 0, 0);
        p.rot(6, 0.34f * m, 0, 0);
        p.rot(7, 0.20f * m, 0, 0);
        // press is -1.42 at load 1 and -0.92 at load 0. Both arms share it, with strain added to
        // one and subtracted from the other.
        float press = -1.42f + 0.5f * (1f - load);
        p.rot(2, (press + 0.02f * strain + bob) * m, -0.22f * m, 0.12f * m);
        p.rot(4, (press - 0.02f * strain + bob) * m, 0.22f * m, -0.12f * m);
        // drive is -0.30 at load 1 and -1.20 at load 0, applied equally to parts 3 and 5.
        float drive = -0.30f - 0.9f * (1f - load);
        p.rot(3, drive * m, 0, 0);
        p.rot(5, drive * m, 0, 0);
        // Piston extension grows as load drops; the strain term has opposite signs on the two
        // sides.
        piston(p, true, 1.2f * (1f - load) + 0.3f * strain);
        piston(p, false, 1.2f * (1f - load) - 0.3f * strain);
        p.rot(1, (0.30f * load - 0.12f * (1f - load) + 0.012f * strain) * m, 0, 0.01f * strain);
        p.rot(0, (-0.22f * load + 0.10f * (1f - load)) * m, 0, 0);
        p.rx += (0.24f * load - 0.10f * (1f - load)) * m;
        // At full ramp, z is -2.6 at load 1 and +3.0 at load 0, plus up to 0.25 of strain.
        p.z += (3.0f * (1f - load) - 2.6f * load + 0.25f * strain) * m;
        p.arms = m * (0.6f + 0.4f * Math.abs(strain));
        // The back level is 0.5 at full ramp and full load, and drops to 0 with no load.
        p.back = 0.5f * m * load;
        p.reactor = 0.4f * m;
        p.carryArms(1f);
        return false;
    }

    /** Clamped dive: the body tips forward into a boosted dive. */
    private static boolean clampDive(HbPose p, float e, float ph, HbPoses.In in) {
        // Ramp argument reaches 1 at ph 0.16. The layout follows dash but with more forward tilt
        // (rx 1.05 against 0.62) and no piston call.
        float m = HbPose.smooth(ph / 0.16f);
        float quiver = (float) Math.sin(in.t * 64f) * 0.012f * m;
        p.rx += 1.05f * m;
        p.rot(1, 0.10f * m + quiver, 0.30f * m, 0);
        p.rot(0, -0.70f * m, -0.20f * m, 0);
        p.rot(4, (-2.30f + quiver) * m, 0.24f * m, -0.04f * m);
        p.rot(5, -0.12f * m, 0, 0);
        p.rot(2, 0.55f * m, 0, 0.40f * m);
        p.rot(3, -1.40f * m, 0, 0);
        p.rot(6, 0.40f * m, 0, 0.10f * m);
        p.rot(7, 0.60f * m, 0, 0);
        p.rot(8, 0.15f * m, 0, -0.10f * m);
        p.rot(9, 0.90f * m, 0, 0);
        p.back = m;
        p.boots = 0.7f * m;
        p.arms = 0.5f * m;
        p.carryArms(1f);
        return false;
    }

    /** Squared block: forearms up in front of the head; a strength above 1 adds a hit jolt. */
    private static boolean guard(HbPose p, float e, float ph, HbPoses.In in) {
        // A strength above 1 skips the entry ramp and starts at full pose. Otherwise easeOutBack
        // runs on ph/0.16 clamped to 0..1.
        float m = in.strength > 1f ? 1f : HbPose.easeOutBack(HbPose.clamp(ph / 0.16f, 0, 1));
        float tense = (float) Math.sin(in.t * 44f) * 0.006f * m;
        // The jolt is a ring at phase 0 scaled by the excess strength: 1.5 gives 0.5 times the
        // ring, and any strength of 1 or less gives 0.
        float kick = in.strength > 1f ? HbPose.ring(ph, 0.0f, 42f, 9f) * (in.strength - 1f) : 0f;
        p.rot(2, (-1.18f + tense + 0.16f * kick) * m, -0.62f * m, 0.10f * m);
        p.rot(3, (-1.72f - 0.12f * kick) * m, 0, 0);
        p.rot(4, (-1.30f - tense + 0.16f * kick) * m, 0.62f * m, -0.10f * m);
        p.rot(5, (-1.60f - 0.12f * kick) * m, 0, 0);
        p.rot(1, (0.16f - 0.07f * kick) * m, 0, 0);
        p.rot(0, 0.12f * m, 0, 0);
        // At rest, z is -0.8; each unit of kick adds 1.6.
        p.z += (-0.8f + 1.6f * kick) * m;
        p.y += 1.5f * m;
        // The abs keeps a negative swing of the ring from lowering the arm level.
        p.arms = 0.3f * m + 0.5f * Math.abs(kick);
        p.carryArms(1f);
        // Returns true like clampHold. Its full pose matches the first keys of counter.
        return true;
    }

    /** Counter out of the guard: a twisting right-arm strike. */
    private static boolean counter(HbPose p, float e, float ph, HbPoses.In in) {
        // COUNTER_HIT (0.20) is key 3. The first-key values below equal guard's full pose with no
        // kick: part 2 (-1.18, -0.62, 0.10), part 3 -1.72, part 4 (-1.30, 0.62, -0.10), part 5
        // -1.6, part 1 x 0.16, z -0.8.
        float[] t = HbPose.f(0, 0.10f, 0.17f, COUNTER_HIT, 0.28f, 0.45f, 0.75f);
        int[] ea = HbPose.e(0, 2, 1, 3, 2, 2, 0);
        // Crouch only, with drop fixed at 0.
        stance(p, HbPose.kfe(ph, t, HbPose.f(0.6f, 1.0f, 1.1f, 1.1f, 1.0f, 0.8f, 0f), ea), 0);
        p.rot(2, HbPose.kfe(ph, t, HbPose.f(-1.18f, -0.3f, -1.5f, -1.66f, -1.5f, -1.0f, 0f), ea),
                HbPose.kfe(ph, t, HbPose.f(-0.62f, 0, 0, 0, 0, 0, 0f), ea),
                HbPose.kfe(ph, t, HbPose.f(0.10f, 0.34f, 0.08f, 0.04f, 0.06f, 0.12f, 0f), ea));
        p.rot(3, HbPose.kfe(ph, t, HbPose.f(-1.72f, -2.0f, -0.2f, -0.03f, -0.35f, -0.9f, 0f), ea), 0, 0);
        piston(p, true, HbPose.kfe(ph, t, HbPose.f(0, 2.4f, -2.4f, -3.4f, -2.0f, 0f, 0f), ea));
        p.rot(4, HbPose.kfe(ph, t, HbPose.f(-1.30f, -1.1f, -0.4f, -0.3f, -0.4f, -0.6f, 0f), ea),
                HbPose.kfe(ph, t, HbPose.f(0.62f, 0.4f, 0, 0, 0, 0, 0f), ea),
                HbPose.kfe(ph, t, HbPose.f(-0.10f, -0.14f, -0.3f, -0.34f, -0.3f, -0.2f, 0f), ea));
        p.rot(5, HbPose.kfe(ph, t, HbPose.f(-1.6f, -1.6f, -1.75f, -1.8f, -1.6f, -1.4f, 0f), ea), 0, 0);
        // turn goes from 0.5 in the wind-up to -0.62 after the hit; part 0 takes -0.72 of it.
        float turn = HbPose.kfe(ph, t, HbPose.f(0, 0.5f, -0.46f, -0.6f, -0.62f, -0.3f, 0f), ea);
        p.rot(1, HbPose.kfe(ph, t, HbPose.f(0.16f, 0, 0.24f, 0.28f, 0.22f, 0.12f, 0f), ea), turn, 0);
        p.rot(0, 0, -0.72f * turn, 0);
        p.z += HbPose.kfe(ph, t, HbPose.f(-0.8f, 1.6f, -3.6f, -4.2f, -3.2f, -1.5f, 0f), ea);
        p.x += HbPose.kfe(ph, t, HbPose.f(0, -0.8f, 1.6f, 2.0f, 1.6f, 0.8f, 0f), ea);
        // Snap pulse starting just after COUNTER_HIT. The arm spike is centred at 0.17 and the
        // reactor spike at 0.20.
        float snap = HbPose.ring(ph, COUNTER_HIT + 0.01f, 38f, 9f);
        p.rot(2, 0.14f * snap, 0, 0);
        p.rot(3, -0.20f * snap, 0, 0);
        p.arms = HbPose.spike(ph, COUNTER_HIT - 0.03f, 0.14f, 0.2f);
        p.reactor = 0.3f * HbPose.spike(ph, COUNTER_HIT, 0.1f, 0.2f);
        p.carryArms(1f);
        return false;
    }

    /** Wide braced, planted slide backwards from a hit, scaled by the hit strength. */
    private static boolean braceSlide(HbPose p, float e, float ph, HbPoses.In in) {
        // Five keys; the pose peaks at 0.07 and is gone at 0.80.
        float[] t = HbPose.f(0, 0.07f, 0.40f, 0.62f, 0.80f);
        int[] ea = HbPose.e(0, 2, 0, 2, 0);
        // Keyed envelope times a strength factor: strength 0 gives 0.6, strength 0.5 gives 0.8,
        // and strength 1 or more gives 1.0, so a weak hit still shows most of the brace.
        float m = HbPose.kfe(ph, t, HbPose.f(0f, 1.0f, 0.9f, 0.45f, 0f), ea) * (0.6f + 0.4f * HbPose.clamp(in.strength, 0, 1));
        // Strain jitter whose argument runs from 0 at ph 0.4 to 1 at 0.65.
        float strain = (float) (Math.sin(in.t * 53f) * 0.6f + Math.sin(in.t * 91f) * 0.4f) * m * (1f - HbPose.smooth((ph - 0.4f) / 0.25f));
        // Ring at phase 0 for the first jolt. It eases the lean and the left arm and pushes z by
        // up to 2.2 times the ring.
        float jolt = HbPose.ring(ph, 0.0f, 30f, 8f);
        p.plant(13.0f * m, 0.26f * m);
        p.rot(8, -0.34f * m, 0, 0);
        p.rot(6, 0.40f * m, 0, 0);
        p.rot(7, 0.26f * m, 0, 0);
        p.rx += (0.40f - 0.14f * jolt) * m;
        p.rot(1, (0.14f - 0.10f * jolt + 0.01f * strain) * m, 0.20f * m, 0.012f * strain);
        p.rot(0, -0.42f * m, -0.14f * m, 0);
        p.rot(2, (-0.50f + 0.03f * strain) * m, 0, 0.34f * m);
        p.rot(3, -0.30f * m, 0, 0);
        p.rot(4, (-1.20f + 0.20f * jolt) * m, 0.60f * m, -0.10f * m);
        p.rot(5, -1.60f * m, 0, 0);
        p.z += (2.2f * jolt + 0.3f * strain) * m;
        // The back level stops once its argument reaches 1 at ph 0.65, ahead of the boots and
        // arms, which follow m alone.
        p.back = 0.9f * m * (1f - HbPose.smooth((ph - 0.45f) / 0.20f));
        p.boots = 0.3f * m;
        p.arms = 0.5f * m;
        p.carryArms(1f);
        return false;
    }

    /** Catch and slam: both arms overhead catch the load, hold it under strain, then shove it down. */
    private static boolean catchSlam(HbPose p, float e, float ph, HbPoses.In in) {
        // CATCH_AT is key 2 and CATCH_SHOVE is key 5; the pose ends at key 1.0.
        float[] t = HbPose.f(0, 0.12f, CATCH_AT, 0.30f, 0.50f, CATCH_SHOVE, 0.70f, 1.0f);
        int[] ea = HbPose.e(0, 2, 3, 2, 0, 1, 2, 0);
        // pop's rising argument goes from 0 at CATCH_AT to 1 at 0.23. Its falling argument goes
        // from 0 at 0.50 to 1 at 0.58, which equals CATCH_SHOVE.
        float pop = HbPose.smooth((ph - CATCH_AT) / 0.05f) * (1f - HbPose.smooth((ph - 0.50f) / 0.08f));
        // Shock shake driven by ph, weighted 0.6/0.4 and gated by pop.
        float shock = (float) (Math.sin(ph * 59f) * 0.6f + Math.sin(ph * 101f) * 0.4f) * pop;
        // Drop peaks at 16 on key 0.30, after the catch.
        float drop = HbPose.kfe(ph, t, HbPose.f(0f, 3.0f, 5.0f, 16.0f, 14.0f, 3.0f, 0f, 0f), ea);
        p.plant(drop + 0.4f * shock, HbPose.kfe(ph, t, HbPose.f(0.06f, 0.20f, 0.26f, 0.32f, 0.32f, 0.28f, 0.2f, 0f), ea));
        // One arm track and one bend track serve both sides. shock is added on part 2 and
        // subtracted on part 4, and the outward z is mirrored.
        float arms = HbPose.kfe(ph, t, HbPose.f(0f, -2.2f, -2.72f, -2.5f, -2.55f, -2.95f, -2.6f, 0f), ea);
        float bend = HbPose.kfe(ph, t, HbPose.f(0f, -0.80f, -0.45f, -1.05f, -0.95f, -0.08f, -0.30f, 0f), ea);
        float out = HbPose.kfe(ph, t, HbPose.f(0f, 0.30f, 0.22f, 0.30f, 0.30f, 0.18f, 0.26f, 0f), ea);
        p.rot(2, arms + 0.02f * shock, 0, out);
        p.rot(4, arms - 0.02f * shock, 0, -out);
        p.rot(3, bend, 0, 0);
        p.rot(5, bend, 0, 0);
        // Both pistons take this track: 2.4 at key 0.30 while holding, then -3.0 on the
        // CATCH_SHOVE key.
        float drive = HbPose.kfe(ph, t, HbPose.f(0f, 0f, 0.6f, 2.4f, 2.2f, -3.0f, -1.4f, 0f), ea);
        piston(p, true, drive);
        piston(p, false, drive);
        p.rot(1, HbPose.kfe(ph, t, HbPose.f(0f, -0.20f, -0.26f, -0.06f, -0.10f, -0.32f, -0.20f, 0f), ea) + 0.012f * shock, 0, 0.01f * shock);
        p.rot(0, HbPose.kfe(ph, t, HbPose.f(0f, 0.40f, 0.50f, 0.30f, 0.34f, 0.52f, 0.3f, 0f), ea), 0, 0);
        p.z += HbPose.kfe(ph, t, HbPose.f(0f, 0.6f, 0.8f, 1.6f, 1.2f, -1.2f, -0.4f, 0f), ea);
        // Impact pulse starting just after CATCH_AT; it lifts the root by up to 1.6 times the
        // ring.
        float impact = HbPose.ring(ph, CATCH_AT + 0.01f, 30f, 8f);
        p.y += 1.6f * impact;
        // The arm level is the larger of pop and a spike at CATCH_SHOVE, so it stays lit from the
        // catch through the shove.
        p.arms = Math.max(pop, HbPose.spike(ph, CATCH_SHOVE, 0.06f, 0.20f));
        p.reactor = 0.5f * pop + 0.5f * HbPose.spike(ph, CATCH_SHOVE, 0.05f, 0.20f);
        p.boots = 0.5f * HbPose.spike(ph, CATCH_SHOVE, 0.05f, 0.15f);
        p.carryArms(1f);
        return false;
    }

    // ---- Overdrive ------------------------------------------------------------------------------

    /** Overdrive engage: arms curl in while the pistons pump, then open out as the reactor flares. */
    private static boolean engage(HbPose p, float e, float ph, HbPoses.In in) {
        // Five keys for the envelope tracks; the piston track further down uses its own keys.
        float[] t = HbPose.f(0, 0.22f, 0.36f, 0.60f, 0.90f);
        int[] ea = HbPose.e(0, 2, 4, 0, 0);
        // Overall weight, peaking at 1.0 at key 0.36.
        float m = HbPose.kfe(ph, t, HbPose.f(0f, 0.7f, 1.0f, 0.9f, 0f), ea);
        float tremble = (float) Math.sin(ph * 72f) * 0.02f * m;
        // Curl weight, peaking at 1.0 at key 0.22, then 0.25 and 0.4. Example at blister 1 and m
        // 0.7: part 2 x is (0.26 - 0.5) × 0.7 = -0.168 and part 3 is -1.19.
        float blister = HbPose.kfe(ph, t, HbPose.f(0f, 1.0f, 0.25f, 0.4f, 0f), ea);
        p.rot(2, (0.26f - 0.5f * blister + tremble) * m, 0, 0.52f * m);
        p.rot(4, (0.26f - 0.5f * blister - tremble) * m, 0, -0.52f * m);
        p.rot(3, (-0.50f - 1.2f * blister) * m, 0, 0);
        p.rot(5, (-0.50f - 1.2f * blister) * m, 0, 0);
        // Separate seven-key track with its own times and ea. It alternates 2.6, -2.8, 2.0, -2.0
        // and 0.8, and both pistons take the same value.
        float delta = HbPose.kfe(ph, HbPose.f(0f, 0.20f, 0.30f, 0.38f, 0.46f, 0.56f, 0.9f),
                HbPose.f(0f, 2.6f, -2.8f, 2.0f, -2.0f, 0.8f, 0f), HbPose.e(0, 0, 1, 2, 1, 2, 0));
        piston(p, true, delta);
        piston(p, false, delta);
        // Torso lean blends from -0.26 with no curl to 0.20 at full curl; part 0 blends the
        // opposite way.
        p.rot(1, (0.20f * blister - 0.26f * (1f - blister) + tremble) * m, 0, 0);
        p.rot(0, (-0.20f * blister + 0.30f * (1f - blister)) * m, 0, 0);
        p.y += 2.0f * blister * m;
        p.arms = m;
        // The reactor window rises with an argument from 0 at ph 0.2 to 1 at 0.4 and falls from
        // 0.6 to 0.9, scaled to 1.2. 0.4m is added on top.
        p.reactor = 1.2f * HbPose.smooth((ph - 0.2f) / 0.2f) * (1f - HbPose.smooth((ph - 0.6f) / 0.3f)) + 0.4f * m;
        // Back level spike centred at 0.32, between the curl peak and the m peak.
        p.back = 0.4f * HbPose.spike(ph, 0.32f, 0.05f, 0.20f);
        p.carryArms(1f);
        // Returns true like clampHold and guard.
        return true;
    }
}
