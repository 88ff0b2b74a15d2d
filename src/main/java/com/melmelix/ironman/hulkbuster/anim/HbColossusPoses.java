/*
 * Supplies pose functions for twenty Colossus, Siege and WB actions and registers each one with
 * HbPoses, along with two constants per action. Each function writes into the HbPose it is given,
 * then calls carryArms(1f) and returns false. It sets rotations and offsets for parts indexed 0 to
 * 9, whole-body offsets and tilts (x, y, z, rx, rz), and light levels such as reactor, back,
 * boots, palms and arms. Strike poses sample keyframe arrays whose times run from 0 to 1. The rest
 * use no key arrays and ramp or cycle on their second argument. The helpers stance, stagger and
 * tremor build shared footings and shakes.
 */
package com.melmelix.ironman.hulkbuster.anim;

import com.melmelix.ironman.hulkbuster.HulkbusterAction;

/**
 * Poses for the Colossus, Siege and WB actions.
 */
public final class HbColossusPoses {

    /**
     * The class holds only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private HbColossusPoses() {}

    /** The moment the slam lands. */
    public static final float SLAM_HIT = 0.55f;
    /** The moment the airborne punch lands. */
    public static final float AIR_HIT_PUNCH = 0.36f;
    /** The palm light fires at this point of the pose. */
    public static final float PALMS_FIRE = 0.50f;
    /**
     * Matches key time at[2] in hook, where the arm's x rotation reaches its keyed extreme of -1.5
     * and the arms spike peaks; change both together or they drift apart.
     */
    public static final float HOOK_HIT = 0.45f;
    /**
     * Matches key time at[2] in uppercut, where arm part 4 reaches -2.35 and the arms spike is
     * centred.
     */
    public static final float UPPERCUT_HIT = 0.45f;
    /**
     * Equals key time at[2] in doublePunch. It is also the point where the cocked arms glow is cut
     * to zero and replaced by the strike spike.
     */
    public static final float DOUBLE_HIT = 0.50f;
    /**
     * Equals key time at[2] in launchStrike, so the crouch release, the downward body spike, the
     * boots flash and the arms spike are all centred on the same progress value.
     */
    public static final float LAUNCH_HIT = 0.42f;
    /**
     * Length of one launch cycle in the units of launch's second argument; each whole cycle fires
     * one kick on the alternating side.
     */
    public static final float LAUNCH_PERIOD = 0.15f;
    /**
     * Length of one hammer cycle; each cycle extends one arm, and the lead arm swaps on the next
     * cycle.
     */
    public static final float HAMMER_PERIOD = 0.15f;

    /**
     * A full turn in radians (2π). charge multiplies by it so that the stride term counts whole
     * cycles.
     */
    private static final float TAU = (float) (Math.PI * 2.0);

    /**
     * Registers every pose function in this class, one per action. The two floats passed with each
     * action are per-action constants whose use lies inside HbPoses.register, so they are only
     * listed here. Adding an action means adding both its function and a line here.
     */
    static void register() {
        HbPoses.register(HulkbusterAction.COLOSSUS_IGNITE, 0.20f, 0.30f, HbColossusPoses::ignite);
        HbPoses.register(HulkbusterAction.COLOSSUS_CHARGE, 0.15f, 0.35f, HbColossusPoses::charge);
        HbPoses.register(HulkbusterAction.COLOSSUS_SLAM, 0.12f, 0.55f, HbColossusPoses::slam);
        HbPoses.register(HulkbusterAction.COLOSSUS_AIR, 0.20f, 0.40f, HbColossusPoses::air);
        HbPoses.register(HulkbusterAction.COLOSSUS_AIR_HIT, 0.08f, 0.50f, HbColossusPoses::airHit);
        HbPoses.register(HulkbusterAction.SIEGE_BRACE, 0.30f, 0.40f, HbColossusPoses::brace);
        HbPoses.register(HulkbusterAction.SIEGE_LAUNCH, 0.15f, 0.30f, HbColossusPoses::launch);
        HbPoses.register(HulkbusterAction.SIEGE_PALMS, 0.25f, 0.60f, HbColossusPoses::palms);
        HbPoses.register(HulkbusterAction.WB_DIVERT, 0.35f, 0.30f, HbColossusPoses::divert);
        HbPoses.register(HulkbusterAction.WB_HOOK, 0.12f, 0.20f, HbColossusPoses::hook);
        HbPoses.register(HulkbusterAction.WB_UPPERCUT, 0.10f, 0.20f, HbColossusPoses::uppercut);
        HbPoses.register(HulkbusterAction.WB_DOUBLE, 0.10f, 0.25f, HbColossusPoses::doublePunch);
        HbPoses.register(HulkbusterAction.WB_HAMMER, 0.10f, 0.20f, HbColossusPoses::hammer);
        HbPoses.register(HulkbusterAction.WB_LAUNCH, 0.08f, 0.30f, HbColossusPoses::launchStrike);
        HbPoses.register(HulkbusterAction.WB_RISE, 0.15f, 0.30f, HbColossusPoses::rise);
        HbPoses.register(HulkbusterAction.WB_DRIVE, 0.20f, 0.15f, HbColossusPoses::drive);
        HbPoses.register(HulkbusterAction.WB_LAND, 0.06f, 0.50f, HbColossusPoses::land);
        HbPoses.register(HulkbusterAction.WB_OVERLOAD, 0.30f, 0.20f, HbColossusPoses::overload);
        HbPoses.register(HulkbusterAction.WB_BEAM, 0.08f, 0.40f, HbColossusPoses::beam);
        HbPoses.register(HulkbusterAction.WB_AFTERMATH, 0.25f, 0.90f, HbColossusPoses::aftermath);
    }

    /* ==========================================================
     * shared silhouettes
     * ========================================================== */

    /**
     * The wide stance, weighted by {@code k}: legs spread by
     * {@code splay}, knees bent, the body lowered.
     */
    private static void stance(HbPose p, float k, float splay) {
        // Every term scales linearly with k, so k above 1 deepens the crouch past the full stance.
        // Only the z splay of parts 6 and 8 depends on splay, and it has opposite signs to spread
        // them apart. Example with k = 0.75 and splay = 1.6 (as in brace): part 6 gets x -0.3375
        // and z 0.24, part 7 gets x 0.6375, and y rises by 3.15.
        p.rot(6, -0.45f * k, 0f, 0.2f * splay * k);
        p.rot(8, -0.45f * k, 0f, -0.2f * splay * k);
        p.rot(7, 0.85f * k, 0f, 0f);
        p.rot(9, 0.85f * k, 0f, 0f);
        p.y += 4.2f * k;
    }

    /** A staggered, braced footing weighted by {@code k}. */
    private static void stagger(HbPose p, float k) {
        // Unlike stance, the two legs get different values: part 8 pitches -0.60 while part 6
        // pitches +0.22. This gives the uneven footing, and y rises by 3.2 per unit of k.
        p.rot(8, -0.60f * k, 0f, -0.06f * k);
        p.rot(9, 0.70f * k, 0f, 0f);
        p.rot(6, 0.22f * k, 0f, 0.08f * k);
        p.rot(7, 0.60f * k, 0f, 0f);
        p.y += 3.2f * k;
    }

    /** A fast shake of amplitude {@code k} from two mixed sine waves. */
    private static float tremor(HbPoses.In in, float k) {
        // The weights 0.6 and 0.4 add to 1, so the result always stays within ±k. The two
        // frequencies, 71 and 113, have no short common period, so the shake does not visibly
        // repeat. It reads in.t rather than the pose's own arguments.
        return k * (0.6f * (float) Math.sin(in.t * 71f)
                + 0.4f * (float) Math.sin(in.t * 113f));
    }

    /* ==========================================================
     * Colossus
     * ========================================================== */

    /** The plates wake. */
    private static boolean ignite(HbPose p, float u, float t, HbPoses.In in) {
        // The four key times are shared by every keyed channel below. The plates reach their
        // strongest at 0.45, ease back slightly at 0.80, and settle by 1.0.
        float[] at = HbPose.f(0.00f, 0.45f, 0.80f, 1.00f);
        float k = HbPose.kfe(u, at, HbPose.f(0f, 1f, 0.85f, 0.9f), HbPose.e(0, 2, 0, 0));
        stagger(p, k);
        p.y += 1.0f * k;
        p.rx += HbPose.kfe(u, at, HbPose.f(0f, 0.12f, 0.30f, 0.34f), HbPose.e(0, 0, 1, 0));
        p.rot(1, HbPose.kf(u, at, HbPose.f(0f, 0.18f, 0.26f, 0.24f)),
                HbPose.kf(u, at, HbPose.f(0f, 0.22f, 0.34f, 0.32f)), 0f);
        p.rot(0, HbPose.kf(u, at, HbPose.f(0f, -0.20f, -0.42f, -0.42f)),
                HbPose.kf(u, at, HbPose.f(0f, -0.20f, -0.30f, -0.30f)), 0f);
        p.rot(4, HbPose.kf(u, at, HbPose.f(0f, -0.7f, -1.15f, -1.1f)), 0f,
                HbPose.kf(u, at, HbPose.f(0f, -0.25f, -0.10f, -0.10f)));
        p.rot(5, HbPose.kf(u, at, HbPose.f(0f, -1.2f, -1.75f, -1.7f)), 0f, 0f);
        p.rot(2, HbPose.kf(u, at, HbPose.f(0f, 0.3f, 0.65f, 0.6f)), 0f,
                HbPose.kf(u, at, HbPose.f(0f, 0.30f, 0.22f, 0.20f)));
        p.rot(3, HbPose.kf(u, at, HbPose.f(0f, -0.9f, -1.15f, -1.1f)), 0f, 0f);
        // The argument is 0 at u = 0.35 and reaches 1 at u = 0.85, so the back, boots and reactor
        // lights come on in the back half of the pose. The back light is further modulated by a
        // 40-rate flicker that swings between 0.5 and 1.0 of wake.
        float wake = HbPose.smooth((u - 0.35f) / 0.5f);
        float flicker = 0.75f + 0.25f * (float) Math.sin(in.t * 40f);
        p.back = wake * flicker;
        p.boots = 0.25f * wake;
        p.reactor = 0.30f * wake;
        // The ring is keyed against t at 0.36, not against u, and adds a small bounce scaled by
        // 0.25.
        p.y += 0.25f * HbPose.ring(t, 0.36f, 30f, 9f);
        p.carryArms(1f);
        return false;
    }

    /** Open-ended: the legs pump while both arms load. */
    private static boolean charge(HbPose p, float tt, float t, HbPoses.In in) {
        // The ramp's argument reaches 1 when tt = 0.25. Every channel below is multiplied by k, so
        // the charge pose grows in from neutral.
        float k = HbPose.smooth(tt / 0.25f);
        // Gives 2.7 full stride cycles per unit of tt; s and c are the phase's sine and cosine,
        // shared by the leg, arm and roll terms.
        float rise = tt * 2.7f * TAU;
        float s = (float) Math.sin(rise), c = (float) Math.cos(rise);
        p.rx += 0.36f * k;
        p.y += (2.6f + 1.3f * Math.abs(s)) * k;
        p.rz += 0.045f * s * k;
        p.rot(1, 0.26f * k, (0.34f + 0.05f * s) * k, 0f);
        p.rot(0, -0.50f * k, -0.30f * k, 0f);
        // Legs alternate with the stride phase.
        p.rot(6, (-0.35f - 0.75f * s) * k, 0f, 0.06f * k);
        p.rot(8, (-0.35f + 0.75f * s) * k, 0f, -0.06f * k);
        // Clamping c and -c at zero means only one knee bends extra at a time: part 7 on the
        // positive half of the cosine and part 9 on the negative half.
        p.rot(7, (0.50f + 0.55f * Math.max(0f, c)) * k, 0f, 0f);
        p.rot(9, (0.50f + 0.55f * Math.max(0f, -c)) * k, 0f, 0f);
        p.rot(4, (-1.12f + 0.05f * s) * k, 0f, -0.10f * k);
        p.rot(5, -1.72f * k, 0f, 0f);
        p.rot(2, (0.45f + 0.45f * s) * k, 0f, 0.20f * k);
        p.rot(3, (-1.0f - 0.30f * Math.max(0f, s)) * k, 0f, 0f);
        p.back = k * (0.90f + 0.10f * (float) Math.sin(in.t * 47f));
        p.boots = 0.45f * k;
        p.reactor = 0.35f * k;
        p.carryArms(1f);
        return false;
    }

    /**
     * Hit at {@link #SLAM_HIT}. A weak slam ({@code strength} below
     * 0.5) only brakes and lowers the arms; a strong one winds up
     * and smashes down.
     */
    private static boolean slam(HbPose p, float u, float t, HbPoses.In in) {
        // The boundary is inclusive, so a strength of exactly 0.5 takes the strong wind-up branch.
        boolean force = in.strength >= 0.5f;
        float[] at = HbPose.f(0.00f, 0.22f, 0.45f, 0.55f, 0.72f, 1.00f);
        // Braking legs, fading out over the pose.
        float fall = HbPose.kfe(u, at, HbPose.f(1f, 1f, 0.6f, 0.3f, 0.2f, 0f),
                HbPose.e(0, 0, 0, 0, 2, 2));
        // Both branches use the fall weight, which runs from 1 down to 0 over the six keys. The
        // braking legs therefore appear whether or not the slam is strong.
        p.rot(8, -0.75f * fall, 0f, -0.08f * fall);
        p.rot(9, 0.35f * fall, 0f, 0f);
        p.rot(6, 0.35f * fall, 0f, 0.10f * fall);
        p.rot(7, 0.75f * fall, 0f, 0f);
        p.rx += -0.16f * fall;
        p.y += 3.0f * fall;
        // This channel is multiplied by both fall and (1 - u), so the back light fades faster than
        // the legs and is zero at u = 1 however fall is keyed.
        p.back = 0.5f * fall * (1f - u);
        p.boots = 0.6f * HbPose.kf(u, at, HbPose.f(0.8f, 0.6f, 0.2f, 0f, 0f, 0f));
        // A weak slam only lowers the arms toward zero and returns early. It skips stance, the
        // shudder and the arms spike, so the arms light stays at whatever the pose started with.
        if (!force) {
            p.rot(4, HbPose.kfe(u, at,
                    HbPose.f(-1.1f, -0.8f, -0.4f, -0.2f, -0.1f, 0f),
                    HbPose.e(0, 2, 0, 0, 0, 0)), 0f, -0.15f);
            p.rot(5, HbPose.kf(u, at,
                    HbPose.f(-1.7f, -1.3f, -0.8f, -0.6f, -0.4f, 0f)), 0f, 0f);
            p.rot(2, HbPose.kf(u, at,
                    HbPose.f(0.5f, -0.3f, -0.4f, -0.2f, -0.1f, 0f)), 0f, 0.25f);
            p.rot(3, HbPose.kf(u, at,
                    HbPose.f(-1.0f, -0.8f, -0.6f, -0.4f, -0.2f, 0f)), 0f, 0f);
            p.rot(1, HbPose.kf(u, at,
                    HbPose.f(0.2f, -0.1f, -0.05f, 0.05f, 0f, 0f))
                    + 0.05f * HbPose.ring(t, 0.25f, 20f, 5f), HbPose.kf(u, at,
                    HbPose.f(0.3f, 0.1f, 0f, 0f, 0f, 0f)), 0f);
            p.rot(0, HbPose.kf(u, at,
                    HbPose.f(-0.4f, 0.05f, 0f, 0f, 0f, 0f)), 0f, 0f);
            p.carryArms(1f);
            return false;
        }
        // One ease array is reused by every kfe channel in the strong branch, so the wind-up and
        // the impact share the same timing shape.
        int[] ease = HbPose.e(0, 0, 2, 1, 2, 0);
        // The weight peaks at 1.0 on the hit key (0.55) and has already risen to 0.4 during the
        // wind-up. It drives both stance and an extra 3.0 × rise on y.
        float rise = HbPose.kfe(u, at, HbPose.f(0f, 0.2f, 0.4f, 1.0f, 0.85f, 0f), ease);
        stance(p, rise, 1.2f);
        // Lean back through the wind-up, then pitch forward into the impact.
        p.rx += HbPose.kfe(u, at, HbPose.f(0f, -0.05f, -0.12f, 0.62f, 0.50f, 0f), ease);
        p.y += 3.0f * rise;
        p.rot(1, HbPose.kfe(u, at, HbPose.f(0.2f, -0.1f, -0.3f, 0.7f, 0.6f, 0f), ease),
                HbPose.kfe(u, at, HbPose.f(0.3f, 0.2f, 0.32f, -0.18f, -0.12f, 0f), ease), 0f);
        p.rot(0, HbPose.kf(u, at, HbPose.f(-0.4f, -0.2f, -0.1f, -0.55f, -0.45f, 0f)), 0f, 0f);
        // Arms raised overhead, then driven down.
        p.rot(2, HbPose.kfe(u, at, HbPose.f(0.5f, -1.5f, -2.85f, -0.55f, -0.7f, 0f), ease),
                0f, HbPose.kf(u, at, HbPose.f(0.2f, 0.3f, 0.15f, 0.12f, 0.15f, 0f)));
        p.rot(3, HbPose.kfe(u, at, HbPose.f(-1.0f, -1.3f, -1.45f, -0.05f, -0.25f, 0f), ease), 0f, 0f);
        p.rot(4, HbPose.kfe(u, at, HbPose.f(-1.1f, -0.9f, -0.85f, -0.95f, -0.8f, 0f), ease),
                0f, HbPose.kf(u, at, HbPose.f(-0.1f, -0.25f, -0.3f, -0.35f, -0.3f, 0f)));
        p.rot(5, HbPose.kf(u, at, HbPose.f(-1.7f, -1.0f, -0.6f, -0.25f, -0.35f, 0f)), 0f, 0f);
        // The impact shudder shortly after the hit.
        float shudder = HbPose.ring(t, SLAM_HIT + 0.055f, 26f, 7f);
        p.rot(2, -0.12f * shudder, 0f, 0f);
        p.rot(1, 0.05f * shudder, 0f, 0f);
        p.y += 0.8f * shudder;
        // The arms light is a spike centred on SLAM_HIT, so it flashes with the impact and is
        // otherwise near zero.
        p.arms = HbPose.spike(u, SLAM_HIT, 0.12f, 0.15f);
        p.carryArms(1f);
        return false;
    }

    /** Airborne: pitched forward, jets lit. */
    private static boolean air(HbPose p, float tt, float t, HbPoses.In in) {
        // The ramp's argument reaches 1 at tt = 0.3. After that the pose holds, and only the bob
        // keeps moving.
        float k = HbPose.smooth(tt / 0.3f);
        // The bob reads in.t rather than tt, so its phase does not restart when the pose starts.
        // It sways the roll and moves the two hips in opposite directions.
        float bob = (float) Math.sin(in.t * 9f);
        p.rx += 0.95f * k;
        p.rz += 0.04f * bob * k;
        p.rot(1, 0.15f * k, 0.42f * k, 0f);
        p.rot(0, -0.85f * k, -0.32f * k, 0f);
        p.rot(4, -0.75f * k, 0f, -0.08f * k);
        p.rot(5, -1.85f * k, 0f, 0f);
        p.rot(2, 0.75f * k, 0f, 0.32f * k);
        p.rot(3, -1.25f * k, 0f, 0f);
        p.rot(6, (0.35f + 0.04f * bob) * k, 0f, 0.08f * k);
        p.rot(8, (0.20f - 0.04f * bob) * k, 0f, -0.08f * k);
        p.rot(7, 0.55f * k, 0f, 0f);
        p.rot(9, 0.75f * k, 0f, 0f);
        p.back = k;
        p.boots = 0.85f * k;
        p.palms = 0.25f * k;
        p.reactor = 0.40f * k;
        p.carryArms(1f);
        return false;
    }

    /** Hit at {@link #AIR_HIT_PUNCH}. */
    private static boolean airHit(HbPose p, float u, float t, HbPoses.In in) {
        // The first key values match the settled values in air (rx 0.95, part 6 0.35, boots 0.85
        // and so on). The punch therefore begins from the airborne pose.
        float[] at = HbPose.f(0.00f, 0.10f, 0.24f, 0.36f, 0.55f, 1.00f);
        int[] e = HbPose.e(0, 2, 0, 1, 2, 0);
        p.rx += HbPose.kfe(u, at, HbPose.f(0.95f, 0.70f, 0.60f, 0.75f, 0.45f, 0.12f), e);
        p.rot(1, HbPose.kfe(u, at, HbPose.f(0.15f, -0.12f, -0.05f, 0.22f, 0.10f, 0f), e),
                HbPose.kfe(u, at, HbPose.f(0.42f, 0.20f, 0.45f, -0.55f, -0.30f, 0f), e), 0f);
        p.rot(0, HbPose.kf(u, at, HbPose.f(-0.85f, -0.60f, -0.55f, -0.70f, -0.45f, -0.10f)),
                HbPose.kf(u, at, HbPose.f(-0.30f, -0.20f, -0.30f, 0.35f, 0.15f, 0f)), 0f);
        // At key 0.36 (AIR_HIT_PUNCH) the arm swings from +0.90 to -1.65, the largest jump in the
        // pose. The torso yaw flips from +0.45 to -0.55 on the same key.
        p.rot(2, HbPose.kfe(u, at, HbPose.f(0.75f, 0.70f, 0.90f, -1.65f, -1.30f, -0.35f), e),
                0f, HbPose.kf(u, at, HbPose.f(0.32f, 0.38f, 0.42f, 0.08f, 0.25f, 0.55f)));
        p.rot(3, HbPose.kfe(u, at, HbPose.f(-1.25f, -1.40f, -1.60f, -0.10f, -0.40f, -0.50f), e), 0f, 0f);
        p.rot(4, HbPose.kf(u, at, HbPose.f(-0.75f, -0.50f, -0.60f, -0.30f, -0.35f, -0.35f)), 0f,
                HbPose.kf(u, at, HbPose.f(-0.08f, -0.20f, -0.25f, -0.35f, -0.45f, -0.55f)));
        p.rot(5, HbPose.kf(u, at, HbPose.f(-1.85f, -1.20f, -1.50f, -1.0f, -0.60f, -0.50f)), 0f, 0f);
        p.rot(6, HbPose.kf(u, at, HbPose.f(0.35f, 0.45f, 0.30f, 0.25f, 0f, -0.15f)), 0f, 0.08f);
        p.rot(8, HbPose.kf(u, at, HbPose.f(0.20f, 0.30f, 0.25f, 0.10f, -0.10f, -0.25f)), 0f, -0.08f);
        p.rot(7, HbPose.kf(u, at, HbPose.f(0.55f, 0.60f, 0.50f, 0.50f, 0.55f, 0.50f)), 0f, 0f);
        p.rot(9, HbPose.kf(u, at, HbPose.f(0.75f, 0.70f, 0.60f, 0.55f, 0.60f, 0.55f)), 0f, 0f);
        // Two forward lunges: one at the start, one on the punch.
        p.z += 3.0f * HbPose.spike(u, 0f, 0.01f, 0.08f) + 2.0f * HbPose.spike(u, AIR_HIT_PUNCH, 0.02f, 0.10f);
        p.back = HbPose.kf(u, at, HbPose.f(1.0f, 0.4f, 0.5f, 0.9f, 0.3f, 0.2f));
        p.boots = HbPose.kf(u, at, HbPose.f(0.85f, 0.6f, 0.6f, 0.7f, 0.7f, 0.6f));
        p.palms = HbPose.kf(u, at, HbPose.f(0.25f, 0.30f, 0.20f, 0.10f, 0.50f, 0.60f));
        p.arms = HbPose.spike(u, AIR_HIT_PUNCH, 0.10f, 0.15f);
        p.carryArms(1f);
        return false;
    }

    /* ==========================================================
     * Siege
     * ========================================================== */

    /** Settle into the wide stance with the arms brought forward and a scanning sweep. */
    private static boolean brace(HbPose p, float u, float t, HbPoses.In in) {
        // k eases up to 0.6 by u = 0.30 and holds 1.0 from 0.60, and stance receives 0.75 of it.
        // The same hold values (0.75, 1.6, arms -0.55/±0.55) are hard-coded in launch, which keeps
        // the two poses joined.
        float[] at = HbPose.f(0.00f, 0.30f, 0.60f, 1.00f);
        float k = HbPose.kfe(u, at, HbPose.f(0f, 0.6f, 1.0f, 1.0f), HbPose.e(0, 2, 0, 0));
        stance(p, 0.75f * k, 1.6f);
        p.rot(2, -0.55f * k, 0f, 0.55f * k);
        p.rot(4, -0.55f * k, 0f, -0.55f * k);
        // The two arm offsets start at u = 0.25 and u = 0.35, and each finishes 0.4 later. The
        // arms therefore come forward one after the other rather than together.
        p.pos(2, 0f, -1.1f * HbPose.smooth((u - 0.25f) / 0.4f), 0f);
        p.pos(4, 0f, -1.1f * HbPose.smooth((u - 0.35f) / 0.4f), 0f);
        p.rot(3, -1.25f * k, 0f, 0f);
        p.rot(5, -1.25f * k, 0f, 0f);
        p.rot(1, -0.12f * k, 0f, 0f);
        // Sweep to one side, then the other, back to centre.
        float shift = HbPose.kf(u, HbPose.f(0f, 0.3f, 0.55f, 0.8f, 1f),
                HbPose.f(0f, -0.3f, 0.3f, -0.1f, 0f));
        // The sweep goes fully into part 0's y rotation and a quarter of it (0.25 × shift) into
        // part 1. At u = 0.55 that is 0.3 and 0.075.
        p.rot(0, -0.08f * k, shift, 0f);
        p.rot(1, 0f, 0.25f * shift, 0f);
        // The argument reaches 1 at u = 0.8, so the reactor settles at 0.9, which is the base
        // level launch starts from.
        p.reactor = 0.9f * HbPose.smooth(u / 0.8f);
        p.y += 0.4f * HbPose.ring(t, 0.55f, 28f, 8f);
        p.carryArms(1f);
        return false;
    }

    /**
     * Open-ended, one kick per {@link #LAUNCH_PERIOD}, alternating
     * sides.
     */
    private static boolean launch(HbPose p, float t, float dt, HbPoses.In in) {
        // The pose ignores dt. The brace stance and arm angles are fixed rather than ramped, so it
        // relies on brace having already reached them.
        stance(p, 0.75f, 1.6f);
        // Example: t = 0.40 gives cyc ≈ 2.667 and n = 2. The fraction is 0.667, so k = exp(-2.333)
        // ≈ 0.097, and the even n fires on the tk side. At each cycle start k jumps back to 1. At
        // a cycle's end it is exp(-3.5) ≈ 0.03, so it never reaches zero.
        float cyc = t / LAUNCH_PERIOD;
        int n = (int) Math.floor(cyc);
        float k = (float) Math.exp(-(cyc - n) * 3.5f); // each shot's kick, decaying
        boolean left = (n & 1) == 0; // alternate sides
        // Exactly one of tk and tk2 carries the kick in each cycle; the other is zero, so only one
        // arm recoils at a time.
        float tk = left ? k : 0f, tk2 = left ? 0f : k;
        p.rot(2, -0.55f + 0.08f * tk, 0f, 0.55f + 0.05f * tk);
        p.rot(4, -0.55f + 0.08f * tk2, 0f, -0.55f - 0.05f * tk2);
        p.pos(2, 0f, -1.1f + 0.5f * tk, 0.25f * tk);
        p.pos(4, 0f, -1.1f + 0.5f * tk2, 0.25f * tk2);
        p.rot(3, -1.25f, 0f, 0f);
        p.rot(5, -1.25f, 0f, 0f);
        // The yaw term (tk2 - tk) changes sign with the side, so the torso twists toward the arm
        // that kicks. The pitch term uses k and nods on every shot.
        p.rot(1, -0.12f + 0.03f * k, 0.04f * (tk2 - tk), 0f);
        // The head sweep runs on t itself and keeps going across cycles, independent of the kicks.
        p.rot(0, -0.06f, 0.25f * (float) Math.sin(t * 2.4f), 0f);
        p.rz += 0.012f * (tk2 - tk) + tremor(in, 0.003f);
        p.reactor = 0.9f + 0.1f * k;
        p.carryArms(1f);
        return false;
    }

    /**
     * Fires at {@link #PALMS_FIRE}: arms raise forward while the palm
     * light charges and trembles, then a lunge on the fire frame.
     */
    private static boolean palms(HbPose p, float u, float t, HbPoses.In in) {
        // The ease code 2 sits on key 0.62, just after the fire key 0.50, and is shared by both
        // arm channels and the torso.
        float[] at = HbPose.f(0.00f, 0.32f, 0.50f, 0.62f, 1.00f);
        int[] e = HbPose.e(0, 0, 0, 2, 0);
        // The stance weight starts at brace's 0.75, peaks at 1.0 on the fire key and falls to 0 by
        // the end, so the pose ends standing.
        stance(p, HbPose.kf(u, at, HbPose.f(0.75f, 0.95f, 1.0f, 0.9f, 0f)), 1.5f);
        p.rot(2, HbPose.kfe(u, at, HbPose.f(-0.55f, -1.45f, -1.50f, -1.90f, 0f), e),
                0f, HbPose.kf(u, at, HbPose.f(0.55f, -0.12f, -0.14f, 0.05f, 0f)));
        p.rot(4, HbPose.kfe(u, at, HbPose.f(-0.55f, -1.45f, -1.50f, -1.90f, 0f), e),
                0f, HbPose.kf(u, at, HbPose.f(-0.55f, 0.12f, 0.14f, -0.05f, 0f)));
        p.pos(2, 0f, HbPose.kf(u, at, HbPose.f(-1.1f, -0.6f, -0.5f, 0f, 0f)), 0f);
        p.pos(4, 0f, HbPose.kf(u, at, HbPose.f(-1.1f, -0.6f, -0.5f, 0f, 0f)), 0f);
        p.rot(3, HbPose.kf(u, at, HbPose.f(-1.25f, -0.15f, -0.08f, -0.35f, 0f)), 0f, 0f);
        p.rot(5, HbPose.kf(u, at, HbPose.f(-1.25f, -0.15f, -0.08f, -0.35f, 0f)), 0f, 0f);
        p.rot(1, HbPose.kfe(u, at, HbPose.f(-0.12f, 0.05f, 0.10f, -0.28f, 0f), e), 0f, 0f);
        p.rot(0, HbPose.kf(u, at, HbPose.f(-0.06f, -0.05f, -0.05f, -0.20f, 0f)), 0f, 0f);
        // Charge builds up until the fire frame, then drops to zero.
        float hold = HbPose.smooth((u - 0.20f) / 0.30f) * (u < 0.50f ? 1f : 0f);
        // The arms get opposite-signed tremor, so they quiver against each other. The shake is
        // scaled by hold, so it stops exactly at u = 0.5.
        float strain = tremor(in, 0.02f) * hold;
        p.rot(2, strain, 0f, 0f);
        p.rot(4, -strain, 0f, 0f);
        // This spike and the one for palms share PALMS_FIRE as centre. The z lunge uses a wider
        // second width (0.12 against 0.08), so it lasts longer than the flash.
        p.z += 4.5f * HbPose.spike(u, PALMS_FIRE, 0.02f, 0.12f);
        // The steady charge of 0.45 × hold cuts out at u = 0.50, and the spike takes over on the
        // same frame, so the palm light hands off from charge to flash.
        p.palms = 0.45f * hold + HbPose.spike(u, PALMS_FIRE, 0.02f, 0.08f);
        p.arms = hold;
        p.reactor = HbPose.kf(u, at, HbPose.f(0.9f, 1.0f, 1.2f, 0.6f, 0f));
        p.carryArms(1f);
        return false;
    }

    /* ==========================================================
     * WB
     * ========================================================== */

    /** Deep stance, arms folded up, pulsing as power builds. */
    private static boolean divert(HbPose p, float u, float t, HbPoses.In in) {
        // k ramps to 0.8 by u = 0.25 and holds 1.0 from 0.80, giving stance a splay of 1.9, the
        // widest in the file.
        float[] at = HbPose.f(0.00f, 0.25f, 0.80f, 0.90f, 1.00f);
        float k = HbPose.kfe(u, at, HbPose.f(0f, 0.8f, 1.0f, 1.0f, 1.0f), HbPose.e(0, 2, 0, 0, 0));
        stance(p, k, 1.9f);
        p.y += 1.0f * k;
        // The argument reaches 1 at u = 0.70, so the arms lift by 1.2 over u 0.20 to 0.70 before
        // the flare near 0.86.
        float brace = HbPose.smooth((u - 0.20f) / 0.50f);
        float flare = HbPose.spike(u, 0.86f, 0.04f, 0.08f); // arms throw out briefly near the end
        p.pos(2, 0f, 1.2f * brace, 0f);
        p.pos(4, 0f, 1.2f * brace, 0f);
        p.rot(2, -0.55f * k, 0f, (0.55f + 0.30f * flare) * k);
        p.rot(4, -0.55f * k, 0f, (-0.55f - 0.30f * flare) * k);
        p.rot(3, (-1.95f + 0.40f * flare) * k, 0f, 0f);
        p.rot(5, (-1.95f + 0.40f * flare) * k, 0f, 0f);
        p.rot(1, (-0.18f - 0.08f * flare) * k, 0f, 0f);
        p.rot(0, HbPose.kf(u, at, HbPose.f(0f, 0.20f, 0.15f, -0.20f, -0.15f)), 0f, 0f);
        // Four pulses, each stronger than the last.
        float drum = 0f;
        // The pulses are keyed against t at 0.30, 0.65, 1.00 and 1.35, with weights 0.4, 0.6, 0.8
        // and 1.0. The summed drum then nods part 1 and spreads the two arms in opposite
        // directions.
        for (int i = 0; i < 4; ++i) {
            drum += HbPose.ring(t, 0.30f + i * 0.35f, 34f, 9f) * (0.4f + 0.2f * i);
        }
        p.rot(1, 0.02f * drum, 0f, 0f);
        p.rot(2, 0f, 0f, 0.03f * drum);
        p.rot(4, 0f, 0f, -0.03f * drum);
        // The amplitude is 0.006 × u, so the roll shake starts at zero and reaches its full 0.006
        // at u = 1.
        p.rz += tremor(in, 0.006f * u);
        // The argument reaches 1 at u = 0.90, so the reactor climbs to 2.0, the same level beam
        // holds.
        p.reactor = 2.0f * HbPose.smooth(u / 0.90f);
        p.arms = HbPose.smooth((u - 0.15f) / 0.70f);
        p.boots = 0.2f * HbPose.smooth((u - 0.5f) / 0.4f) * (0.7f + 0.3f * (float) Math.sin(in.t * 31f));
        p.back = 0.3f * HbPose.smooth((u - 0.6f) / 0.3f);
        p.carryArms(1f);
        return false;
    }

    /** Hit at {@link #HOOK_HIT}: the torso coils, then drives the arm through. */
    private static boolean hook(HbPose p, float u, float t, HbPoses.In in) {
        // Only the striking arm (parts 2 and 3) and the torso are keyed. Part 4 and part 5 are
        // held at fixed values, and stagger is held at 0.9.
        float[] at = HbPose.f(0.00f, 0.30f, 0.45f, 0.65f, 1.00f);
        int[] e = HbPose.e(0, 0, 1, 2, 0);
        stagger(p, 0.9f);
        p.rot(2, HbPose.kfe(u, at, HbPose.f(-0.9f, -1.3f, -1.5f, -1.42f, -1.0f), e),
                HbPose.kfe(u, at, HbPose.f(0.2f, 1.0f, -0.42f, -0.55f, -0.2f), e),
                HbPose.kf(u, at, HbPose.f(0.15f, 0.25f, 0.08f, 0.05f, 0.10f)));
        p.rot(3, HbPose.kfe(u, at, HbPose.f(-1.3f, -1.25f, -0.55f, -0.70f, -1.1f), e), 0f, 0f);
        p.rot(1, 0.1f, HbPose.kfe(u, at, HbPose.f(0f, 0.42f, -0.48f, -0.55f, -0.25f), e), 0f);
        p.rot(0, -0.1f, HbPose.kf(u, at, HbPose.f(0f, -0.32f, 0.38f, 0.42f, 0.20f)), 0f);
        p.rot(4, -0.9f, 0f, -0.20f);
        p.rot(5, -1.6f, 0f, 0f);
        // The body shifts back to -0.8 on the coil key and then across to +1.6 on the hit, a swing
        // of 2.4 through the strike.
        p.x += HbPose.kfe(u, at, HbPose.f(0f, -0.8f, 1.6f, 1.8f, 0.6f), e);
        p.rot(2, 0f, 0f, 0.06f * HbPose.ring(t, 0.2475f, 30f, 10f));
        // The arms light sits at 0.6 and peaks at 1.0 on HOOK_HIT. The reactor is a constant 1.2,
        // the same as in uppercut.
        p.arms = 0.6f + 0.4f * HbPose.spike(u, HOOK_HIT, 0.10f, 0.10f);
        p.reactor = 1.2f;
        p.carryArms(1f);
        return false;
    }

    /** Hit at {@link #UPPERCUT_HIT}: dip, then rise with the arm sweeping up. */
    private static boolean uppercut(HbPose p, float u, float t, HbPoses.In in) {
        // The rising arm in this pose is part 4/5, while hook strikes with part 2/3.
        float[] at = HbPose.f(0.00f, 0.30f, 0.45f, 0.70f, 1.00f);
        int[] e = HbPose.e(0, 2, 1, 2, 0);
        // The wind-up key pushes stagger to 1.35, deeper than the full footing, and then drops it
        // to 0.6 on the hit, so the legs extend with the strike.
        float load = HbPose.kfe(u, at, HbPose.f(0.9f, 1.35f, 0.6f, 0.7f, 0.9f), e);
        stagger(p, load);
        p.rot(4, HbPose.kfe(u, at, HbPose.f(-0.9f, 0.35f, -2.35f, -2.1f, -0.9f), e),
                0f, HbPose.kf(u, at, HbPose.f(-0.2f, -0.3f, -0.05f, -0.1f, -0.2f)));
        p.rot(5, HbPose.kfe(u, at, HbPose.f(-1.6f, -1.7f, -1.15f, -1.3f, -1.6f), e), 0f, 0f);
        p.rot(1, HbPose.kfe(u, at, HbPose.f(0.1f, 0.32f, -0.28f, -0.2f, 0.05f), e),
                HbPose.kfe(u, at, HbPose.f(-0.25f, -0.4f, 0.3f, 0.25f, 0f), e), 0f);
        p.rot(0, HbPose.kf(u, at, HbPose.f(-0.1f, 0.1f, -0.35f, -0.3f, -0.1f)), 0f, 0f);
        p.rot(2, HbPose.kf(u, at, HbPose.f(-0.9f, -0.6f, -0.7f, -0.8f, -0.9f)), 0f, 0.2f);
        p.rot(3, -1.6f, 0f, 0f);
        // Drop on the wind-up, lift on the strike.
        p.y += 2.0f * HbPose.kfe(u, at, HbPose.f(0f, 1.0f, -0.6f, -0.3f, 0f), e);
        p.arms = 0.6f + 0.4f * HbPose.spike(u, UPPERCUT_HIT, 0.10f, 0.10f);
        p.reactor = 1.2f;
        p.carryArms(1f);
        return false;
    }

    /** Hit at {@link #DOUBLE_HIT}: both arms cock together, then drive together. */
    private static boolean doublePunch(HbPose p, float u, float t, HbPoses.In in) {
        // Both arms share the same keyed values, with the z values mirrored by negation, so the
        // punch stays symmetric.
        float[] at = HbPose.f(0.00f, 0.35f, 0.50f, 0.70f, 1.00f);
        int[] e = HbPose.e(0, 2, 1, 2, 0);
        stance(p, HbPose.kf(u, at, HbPose.f(0.8f, 1.0f, 0.9f, 0.9f, 0.8f)), 1.1f);
        // The arms swing back to +0.45 at u = 0.35, then snap to -1.62 on the hit key at 0.50.
        float cock = HbPose.kfe(u, at, HbPose.f(-0.9f, 0.45f, -1.62f, -1.50f, -1.0f), e);
        p.rot(2, cock, 0f, HbPose.kf(u, at, HbPose.f(0.2f, 0.35f, -0.05f, 0f, 0.10f)));
        p.rot(4, cock, 0f, -HbPose.kf(u, at, HbPose.f(0.2f, 0.35f, -0.05f, 0f, 0.10f)));
        p.rot(3, HbPose.kfe(u, at, HbPose.f(-1.6f, -1.9f, -0.08f, -0.25f, -0.8f), e), 0f, 0f);
        p.rot(5, HbPose.kfe(u, at, HbPose.f(-1.6f, -1.9f, -0.08f, -0.25f, -0.8f), e), 0f, 0f);
        // The forearm offset pulls in by 2.0 while cocked and pushes out to 3.2 on the hit. It is
        // applied equally to parts 3 and 5.
        float punch = HbPose.kfe(u, at, HbPose.f(0f, -2.0f, 3.2f, 1.2f, 0f), e);
        p.pos(3, 0f, punch, 0f);
        p.pos(5, 0f, punch, 0f);
        p.rot(1, HbPose.kfe(u, at, HbPose.f(0.1f, -0.15f, 0.32f, 0.25f, 0.1f), e), 0f, 0f);
        p.rot(0, HbPose.kf(u, at, HbPose.f(-0.1f, 0.05f, -0.25f, -0.2f, -0.1f)), 0f, 0f);
        // z moves +2 during the wind-up and then -5 on the hit, so the body lunges the same way as
        // the forearm offsets.
        p.z += HbPose.kfe(u, at, HbPose.f(0f, 2f, -5f, -3.5f, 0f), e);
        p.rx += HbPose.kfe(u, at, HbPose.f(0f, -0.05f, 0.14f, 0.10f, 0f), e);
        // The arms light builds from 0 to 1 by u = 0.35 and holds until it is cut at u = 0.5. The
        // spike on DOUBLE_HIT then flashes it.
        p.arms = HbPose.smooth(u / 0.35f) * (u < 0.5f ? 1f : 0f) + HbPose.spike(u, DOUBLE_HIT, 0.02f, 0.12f);
        p.reactor = 1.3f;
        p.carryArms(1f);
        return false;
    }

    /**
     * Open-ended: one punch per {@link #HAMMER_PERIOD}, alternating
     * arms.
     */
    private static boolean hammer(HbPose p, float t, float dt, HbPoses.In in) {
        // The ramp argument reaches 1 at t = 0.05, a third of a hammer cycle. The first punch is
        // therefore partly damped by k.
        float tt = t / 0.05f;
        float k = HbPose.smooth(tt);
        stagger(p, 0.95f * k);
        // Example: t = 0.20 gives cyc ≈ 1.333, n = 1 and a fraction of 0.333. That is below 0.35,
        // so out is still on the quick easeIn leg. The odd n puts out on tk3, which drives parts 4
        // and 5.
        float cyc = t / HAMMER_PERIOD;
        int n = (int) Math.floor(cyc);
        float tk = cyc - n;
        // Quick extension over the first 35% of each cycle, then a slower return.
        float out = tk < 0.35f ? HbPose.easeIn(tk / 0.35f) : 1f - HbPose.smooth((tk - 0.35f) / 0.65f);
        boolean lead = (n & 1) == 0; // alternate arms each cycle
        // Exactly one of tk2 and tk3 is non-zero in each cycle. tk2 drives parts 2 and 3, and tk3
        // drives parts 4 and 5.
        float tk2 = lead ? out : 0f, tk3 = lead ? 0f : out;
        p.rot(2, (-1.0f - 0.55f * tk2) * k, 0f, 0.10f * k);
        p.rot(4, (-1.0f - 0.55f * tk3) * k, 0f, -0.10f * k);
        p.rot(3, (-1.5f + 1.35f * tk2) * k, 0f, 0f);
        p.rot(5, (-1.5f + 1.35f * tk3) * k, 0f, 0f);
        // The forearm sits 1.0 back when idle and 3.2 forward at full extension, so out = 0 gives
        // -1.0 and out = 1 gives +3.2, both times k.
        p.pos(3, 0f, 3.2f * tk2 * k - 1.0f * (1f - tk2) * k, 0f);
        p.pos(5, 0f, 3.2f * tk3 * k - 1.0f * (1f - tk3) * k, 0f);
        p.rot(1, 0.16f * k, 0.16f * (tk3 - tk2) * k, 0f);
        p.rot(0, -0.12f * k, -0.08f * (tk3 - tk2) * k, 0f);
        // z is largest when out is 0, so the body eases back between punches and comes forward as
        // each arm extends.
        p.z += (1f - out) * 0.6f * k;
        p.x += 0.4f * (tk3 - tk2) * k;
        p.arms = 0.8f + 0.2f * out;
        p.reactor = 1.3f;
        p.carryArms(1f);
        return false;
    }

    /** Hit at {@link #LAUNCH_HIT}: crouch, then both arms drive up. */
    private static boolean launchStrike(HbPose p, float u, float t, HbPoses.In in) {
        // The crouch at u = 0.28 and the drive on the hit key 0.42 share one ease array, as in
        // uppercut and doublePunch.
        float[] at = HbPose.f(0.00f, 0.28f, 0.42f, 0.62f, 1.00f);
        int[] e = HbPose.e(0, 2, 1, 2, 0);
        // The dig weight reaches 1.5 at u = 0.28, a crouch deeper than the full stance, and falls
        // to 0.3 on the hit.
        float dig = HbPose.kfe(u, at, HbPose.f(0.9f, 1.5f, 0.3f, 0.2f, 0.5f), e);
        stance(p, dig, 1.2f);
        float drive = HbPose.kfe(u, at, HbPose.f(-1.0f, 0.3f, -1.5f, -2.7f, -1.6f), e);
        p.rot(2, drive, 0f, HbPose.kf(u, at, HbPose.f(0.1f, 0.3f, 0.05f, 0.15f, 0.2f)));
        p.rot(4, drive, 0f, -HbPose.kf(u, at, HbPose.f(0.1f, 0.3f, 0.05f, 0.15f, 0.2f)));
        p.rot(3, HbPose.kfe(u, at, HbPose.f(-1.6f, -1.9f, -0.35f, -0.45f, -0.9f), e), 0f, 0f);
        p.rot(5, HbPose.kfe(u, at, HbPose.f(-1.6f, -1.9f, -0.35f, -0.45f, -0.9f), e), 0f, 0f);
        p.rot(1, HbPose.kfe(u, at, HbPose.f(0.1f, 0.38f, -0.32f, -0.36f, -0.15f), e), 0f, 0f);
        p.rot(0, HbPose.kf(u, at, HbPose.f(-0.10f, 0.15f, -0.50f, -0.55f, -0.40f)), 0f, 0f);
        // y drops by up to 3.0 around LAUNCH_HIT. The boots spike uses a wider second width (0.30
        // against 0.25), so it trails slightly longer.
        p.y += -3.0f * HbPose.spike(u, LAUNCH_HIT, 0.05f, 0.25f);
        p.boots = HbPose.spike(u, LAUNCH_HIT, 0.06f, 0.30f);
        p.arms = 0.6f + 0.4f * HbPose.spike(u, LAUNCH_HIT, 0.10f, 0.15f);
        p.reactor = 1.4f;
        p.carryArms(1f);
        return false;
    }

    /** Rising: arms raised overhead, legs dangling, boots lit. */
    private static boolean rise(HbPose p, float t, float dt, HbPoses.In in) {
        // The ramp's argument reaches 1 at t = 0.25. The wobble reads in.t and moves the two hips
        // in opposite directions.
        float k = HbPose.smooth(t / 0.25f);
        float wob = (float) Math.sin(in.t * 7f);
        p.rot(2, -2.55f * k, 0f, 0.18f * k);
        p.rot(4, -2.55f * k, 0f, -0.18f * k);
        p.rot(3, -0.55f * k, 0f, 0f);
        p.rot(5, -0.55f * k, 0f, 0f);
        p.rot(1, -0.15f * k, 0f, 0f);
        p.rot(0, -0.45f * k, 0f, 0f);
        p.rot(6, (0.15f + 0.04f * wob) * k, 0f, 0.12f * k);
        p.rot(8, (0.05f - 0.04f * wob) * k, 0f, -0.12f * k);
        p.rot(7, 0.45f * k, 0f, 0f);
        p.rot(9, 0.60f * k, 0f, 0f);
        p.rx += -0.08f * k;
        p.boots = k;
        p.back = 0.6f * k;
        p.reactor = 1.4f;
        p.arms = 0.7f;
        p.carryArms(1f);
        return false;
    }

    /** Pitched far forward, arms leading. */
    private static boolean drive(HbPose p, float t, float dt, HbPoses.In in) {
        // The ramp's argument reaches 1 at t = 0.2. The roll tremor is also scaled by k, so it
        // fades in with the pose.
        float k = HbPose.smooth(t / 0.2f);
        p.rx += 1.2f * k;
        p.rot(2, -1.75f * k, 0f, 0.12f * k);
        p.rot(4, -1.75f * k, 0f, -0.12f * k);
        p.rot(3, -0.2f * k, 0f, 0f);
        p.rot(5, -0.2f * k, 0f, 0f);
        p.rot(1, 0.15f * k, 0f, 0f);
        p.rot(0, -0.6f * k, 0f, 0f);
        p.rot(6, 0.3f * k, 0f, 0.06f * k);
        p.rot(8, 0.25f * k, 0f, -0.06f * k);
        p.rot(7, 0.25f * k, 0f, 0f);
        p.rot(9, 0.35f * k, 0f, 0f);
        // This tremor reaches at most ±0.01 × k, since tremor never goes above its amplitude.
        p.rz += tremor(in, 0.01f) * k;
        p.boots = k;
        p.back = k;
        p.reactor = 1.5f;
        p.arms = 0.9f;
        p.carryArms(1f);
        return false;
    }

    /** The landing: starts in a very deep crouch and recovers. */
    private static boolean land(HbPose p, float u, float t, HbPoses.In in) {
        float[] at = HbPose.f(0.00f, 0.12f, 0.40f, 1.00f);
        // Keyed at 1.6 at u = 0 and 1.75 at 0.12, so with the 0.85 factor stance gets about 1.36
        // and then 1.49, well past a full crouch, before reaching 0 at u = 1.
        float k = HbPose.kfe(u, at, HbPose.f(1.6f, 1.75f, 1.3f, 0f), HbPose.e(0, 2, 0, 0));
        stance(p, k * 0.85f, 1.4f);
        p.rx += HbPose.kf(u, at, HbPose.f(0.6f, 0.65f, 0.4f, 0f));
        p.rot(2, HbPose.kf(u, at, HbPose.f(-1.05f, -0.85f, -0.8f, 0f)), 0f,
                HbPose.kf(u, at, HbPose.f(0.15f, 0.3f, 0.3f, 0f)));
        p.rot(4, HbPose.kf(u, at, HbPose.f(-1.05f, -0.85f, -0.8f, 0f)), 0f,
                -HbPose.kf(u, at, HbPose.f(0.15f, 0.3f, 0.3f, 0f)));
        p.rot(3, HbPose.kf(u, at, HbPose.f(-0.15f, -0.2f, -0.4f, 0f)), 0f, 0f);
        p.rot(5, HbPose.kf(u, at, HbPose.f(-0.15f, -0.2f, -0.4f, 0f)), 0f, 0f);
        p.rot(1, HbPose.kf(u, at, HbPose.f(0.75f, 0.80f, 0.50f, 0f)), 0f, 0f);
        p.rot(0, HbPose.kf(u, at, HbPose.f(-0.55f, -0.6f, -0.4f, 0f)), 0f, 0f);
        // The landing bounce is keyed against t at 0.02, so it starts almost at once. It adds to y
        // and to part 1's pitch.
        float impact = HbPose.ring(t, 0.02f, 24f, 6f);
        p.y += 1.2f * impact;
        p.rot(1, 0.05f * impact, 0f, 0f);
        p.reactor = 1.4f;
        // The arms light falls linearly from 1 at the start to 0 at u = 1.
        p.arms = 1f - u;
        p.carryArms(1f);
        return false;
    }

    /** Arms spread wide while a growing tremor and pulsing reactor build. */
    private static boolean overload(HbPose p, float u, float t, HbPoses.In in) {
        // k ramps to 0.85 by u = 0.30 and reaches 1.0 at 0.85. Both footing helpers take a
        // fraction of it.
        float[] at = HbPose.f(0.00f, 0.30f, 0.85f, 1.00f);
        float k = HbPose.kfe(u, at, HbPose.f(0f, 0.85f, 1.0f, 1.0f), HbPose.e(0, 2, 0, 0));
        // stagger and stance both act on parts 6 to 9 and on y, so each leg part gets two rot
        // calls and y gets 1.92k + 2.1k.
        stagger(p, 0.6f * k);
        stance(p, 0.5f * k, 1.6f);
        p.rot(2, -0.35f * k, 0f, 1.05f * k);
        p.rot(4, -0.35f * k, 0f, -1.05f * k);
        p.rot(3, -0.45f * k, 0f, 0f);
        p.rot(5, -0.45f * k, 0f, 0f);
        p.rot(1, -0.26f * k, 0f, 0f);
        p.rot(0, 0.08f * k, 0f, 0f);
        // The tremor grows with the square of progress.
        float shake = tremor(in, 0.004f + 0.022f * u * u);
        p.rot(1, shake, 0f, 0f);
        p.rot(2, 0f, 0f, shake * 2f);
        p.rot(4, 0f, 0f, -shake * 2f);
        p.rz += shake * 0.5f;
        // Pulsing, faster as it climbs.
        float flare = 0.5f + 0.5f * (float) Math.sin(t * (8f + 30f * u));
        // At u = 0 the reactor is 1.2. At u = 1 it swings between 1.68 and 2.0 with flare, which
        // meets the 2.0 that beam holds.
        p.reactor = 1.2f + 0.8f * u * (0.6f + 0.4f * flare);
        p.arms = HbPose.smooth(u / 0.6f);
        p.boots = 0.15f * k;
        p.carryArms(1f);
        return false;
    }

    /** Held while firing: braced, arms spread, shaking with the recoil. */
    private static boolean beam(HbPose p, float t, float dt, HbPoses.In in) {
        // The footing and arm spread are fixed rather than ramped. Only the small forward lean and
        // push, and the boots and back lights, fade in over the first 0.1 of t.
        float k = HbPose.smooth(t / 0.1f);
        stagger(p, 0.85f);
        stance(p, 0.45f, 1.6f);
        p.rot(6, 0.12f * k, 0f, 0f);
        p.rot(2, 0.05f * k - 0.35f, 0f, 1.15f);
        p.rot(4, 0.05f * k - 0.35f, 0f, -1.15f);
        p.rot(3, -0.60f, 0f, 0f);
        p.rot(5, -0.60f, 0f, 0f);
        // One jolt value drives part 1's pitch, z (×12) and x (×10). The body offsets therefore
        // move within ±0.36 and ±0.3 around their base.
        float jolt = tremor(in, 0.03f);
        p.rot(1, -0.32f + jolt, 0f, 0f);
        p.rot(0, 0.12f, 0f, 0f);
        p.z += 3.5f * k + 12f * jolt;
        p.x += 10f * jolt;
        p.rx += -0.06f * k;
        p.reactor = 2.0f;
        p.arms = 1f;
        p.boots = 0.35f * k;
        p.back = 0.5f * k;
        p.carryArms(1f);
        return false;
    }

    /** Unwinds out of the beam stance; the reactor cools and briefly dims below rest. */
    private static boolean aftermath(HbPose p, float u, float t, HbPoses.In in) {
        // Starts from beam's held values (stagger 0.7 from 0.85, stance 0.4 from 0.45, arms ±1.1)
        // and unwinds them toward neutral.
        float[] at = HbPose.f(0.00f, 0.15f, 0.55f, 1.00f);
        // stand runs from 1 to 0. The arm z and elbow channels blend from the beam spread at stand
        // = 1 to a slight rest offset of ±0.08 and -0.15 at stand = 0.
        float stand = HbPose.kfe(u, at, HbPose.f(1f, 0.8f, 0.3f, 0f), HbPose.e(0, 2, 0, 0));
        stagger(p, 0.7f * stand);
        stance(p, 0.4f * stand, 1.6f);
        p.rot(2, -0.35f * stand, 0f, 1.1f * stand + 0.08f * (1f - stand));
        p.rot(4, -0.35f * stand, 0f, -1.1f * stand - 0.08f * (1f - stand));
        p.rot(3, -0.6f * stand - 0.15f * (1f - stand), 0f, 0f);
        p.rot(5, -0.6f * stand - 0.15f * (1f - stand), 0f, 0f);
        p.rot(1, -0.3f * HbPose.kf(u, at, HbPose.f(1f, 0.2f, 0f, 0f))
                + 0.12f * HbPose.kf(u, at, HbPose.f(0f, 0.6f, 0.5f, 0f)), 0f, 0f);
        p.rot(0, HbPose.kf(u, at, HbPose.f(0.1f, 0.35f, 0.25f, 0f)), 0f, 0f);
        p.z += 3.5f * HbPose.kf(u, at, HbPose.f(1f, 0.3f, 0f, 0f));
        // Two rings keyed against t, at 0.35 and 1.1, the second at 0.6 strength. Together they
        // give two settling bounces while the pose winds down.
        float settle = HbPose.ring(t, 0.35f, 18f, 3.5f) + 0.6f * HbPose.ring(t, 1.1f, 22f, 5f);
        p.y += 0.6f * settle;
        p.rot(1, 0.025f * settle, 0f, 0f);
        p.rot(2, 0f, 0f, 0.03f * settle);
        p.rot(4, 0f, 0f, -0.03f * settle);
        // The first term falls from 2.0 to zero as its ramp argument reaches 1 at u = 0.45. The
        // Gaussian centred on u = 0.65 pulls the value below zero, and Math.max keeps it from
        // going under -0.40.
        p.reactor = Math.max(-0.40f, 2.0f * (1f - HbPose.smooth(u / 0.45f)) - 0.4f * HbPose.gauss(u - 0.65f, 0.20f));
        // The arms light fades from 1 at the start to 0 as the ramp argument reaches 1 at u = 0.5.
        p.arms = 1f - HbPose.smooth(u / 0.5f);
        p.carryArms(1f);
        return false;
    }
}
