/*
 * Registers the repulsor shot, beam and four-step hammer poses with HbPoses, each with its own
 * fade-in and fade-out times. Every pose function adds rotations and offsets onto a cleared
 * HbPose, driven by keyframe and easing curves over s, the seconds since the action began. The
 * hammer functions share the stance, grip and cocked helpers and the timing constants, so the set,
 * strike, finish and recover steps line up. Most of them end with carryArms so the shoulders
 * follow the torso's twist.
 */
package com.melmelix.ironman.hulkbuster.anim;

import com.melmelix.ironman.hulkbuster.HulkbusterAction;

/**
 * Repulsor and hammer poses.
 */
public final class HbRepulsorPoses {
    /**
     * Seconds into the hammer set when the grip shake starts.
     */
    public static final float GRIP_AT = 0.28f;
    /**
     * Seconds into the hammer strike when the hit lands; the jolt, recoil ring and arms spike all
     * centre here.
     */
    public static final float STRIKE_HIT = 0.10f;
    /**
     * Seconds into the hammer finish when the reactor spike peaks and the arms effect starts to
     * fade.
     */
    public static final float FINISH_HIT = 0.55f;
    /** When the hand lets go. */
    public static final float FINISH_RELEASE = 0.53f;
    public static final float SHOT_OUT = 0.08f;

    private static final float GRIP_RY = 0.80f;     // yaw into the haft
    /**
     * Right-arm yaw at full drive in the strike.
     */
    private static final float PUNCH_RY = -0.95f;
    /**
     * Torso yaw of the set pose; the strike starts from this same 0.3.
     */
    private static final float TWIST = 0.30f;

    private HbRepulsorPoses() {}

    /**
     * Called from the HbPoses static initialiser. The first two floats of each call are the
     * fade-in and fade-out times.
     */
    static void register() {
        // ── Repulsors: one hand per action. ──
        HbPoses.register(HulkbusterAction.REPULSOR_R, 0.05f, 0.3f,
                (o, u, s, in) -> shot(o, u, s, in, true));

        HbPoses.register(HulkbusterAction.REPULSOR_L, 0.05f, 0.3f,
                (o, u, s, in) -> shot(o, u, s, in, false));

        // ── Repulsor beam: both arms out, held. ──
        HbPoses.register(HulkbusterAction.REPULSOR_BEAM, 0.12f, 0.3f,
                HbRepulsorPoses::beam);

        // ── Hammer: set → strike → finish → recover. ──
        HbPoses.register(HulkbusterAction.HAMMER_SET, 0.10f, 0.4f, HbRepulsorPoses::hammerSet);

        HbPoses.register(HulkbusterAction.HAMMER_STRIKE, 0.03f, 0.3f,
                HbRepulsorPoses::hammerStrike);

        HbPoses.register(HulkbusterAction.HAMMER_FINISH, 0.06f, 0.5f,
                HbRepulsorPoses::hammerFinish);

        HbPoses.register(HulkbusterAction.HAMMER_RECOVER, 0.08f, 0.45f,
                HbRepulsorPoses::hammerRecover);
    }

    // ══════════════════════════ utilities ══════════════════════════

    /** Arm X rotation that aims at {@code pitchDeg}: −1.57 is level, clamped
     *  to the arm's swing. */
    static float aimRx(float pitchDeg) {
        // For example, 0° gives −1.57 and 30° gives about −1.05. At 90° the sum is about 0.0008,
        // which clamps to −0.45; at −90° it is −3.14, which clamps to −2.75.
        return HbPose.clamp(-1.57f + pitchDeg * HbPose.PI / 180f, -2.75f, -0.45f);
    }

    /** Single-hand shot. {@code right} selects the shooter and its mirror sign. */
    private static boolean shot(HbPose o, float u, float s, HbPoses.In in, boolean right) {
        // m flips the yaw and roll signs, so one set of authored values serves either hand.
        float m = right ? 1f : -1f;
        int arm = right ? HbPose.R_ARM : HbPose.L_ARM;
        int fore = right ? HbPose.R_FORE : HbPose.L_FORE;
        float aim = aimRx(in.pitch);
        // The arm raises to the aim and lowers again; the recoil fires at 0.14s.
        float[] t = HbPose.f(0f, .08f, .14f, .30f, .45f);
        int[] ez = HbPose.e(0, 2, 2, 0, 0);
        // up rises with ease-out to 1 by 0.08 s, holds through 0.30 s, then smoothsteps to 0 at
        // 0.45 s.
        float up = HbPose.kfe(s, t, HbPose.f(0f, 1f, 1f, 1f, 0f), ez);
        // kick ramps from 0.11 s to a peak of 1 at 0.14 s, then decays with a 0.07 s time
        // constant. At 0.21 s it is about 0.37.
        float kick = HbPose.spike(s, .14f, .03f, .07f);
        o.rot(arm, aim * up - 0.22f * kick, 0f, m * (0.12f * up + 0.04f * kick));
        o.rot(fore, -0.12f * up - 0.35f * kick, 0f, 0f);
        o.rot(HbPose.TORSO, -0.06f * kick, m * (-0.24f * up + 0.06f * kick), 0f);
        // A small weight into the fire
        o.rot(HbPose.HEAD, 0f, m * 0.20f * up, 0f);
        // At the kick's peak the body is pushed 0.9 along z.
        o.z += 0.90f * kick;
        o.arms = 0.5f * kick;
        // The one-argument carryArms carries the shoulders with torso yaw and roll only, not its
        // pitch.
        o.carryArms(1f);
        return true;
    }

    /** Beam: both arms raised to the aim, mirrored, with a small hum. */
    private static boolean beam(HbPose o, float u, float s, HbPoses.In in) {
        // smooth clamps its input, so k reaches 1 at 0.18 s and stays there. The pose only pitches
        // the torso, so the arms are not carried.
        float k = HbPose.smooth(s / 0.18f);        // power-up, then held
        float aim = aimRx(in.pitch);
        // A 70 rad/s sine of amplitude 0.015, added to one arm and taken from the other.
        float hum = (float) Math.sin(in.t * 70f) * 0.015f * k;
        o.rot(HbPose.R_ARM, aim * k + hum, -0.10f * k, 0.16f * k);
        o.rot(HbPose.L_ARM, aim * k - hum, 0.10f * k, -0.16f * k);
        o.rot(HbPose.R_FORE, -0.10f * k, 0f, 0f);
        o.rot(HbPose.L_FORE, -0.10f * k, 0f, 0f);
        o.rot(HbPose.TORSO, -0.08f * k + hum, 0f, 0f);
        o.rot(HbPose.HEAD, 0.05f * k, 0f, 0f);
        o.z += 0.80f * k;
        o.arms = 0.75f * k;
        o.reactor = 0.15f * k;
        return true;
    }

    // ══════════════════════════ hammer ══════════════════════════

    /** Wide planted stance, left leg forward. */
    private static void stance(HbPose o, float k) {
        // plant adds the drop to y, so the hips sink. At k = 1 the drop is 5, which bendFor turns
        // into a knee bend of 0.38 + 0.28·0.25 = 0.45. The leg rotations below add to that bend.
        o.plant(5f * k, 0.12f * k);
        o.rot(HbPose.L_LEG, -0.24f * k, 0f, 0f);
        o.rot(HbPose.L_SHIN, 0.08f * k, 0f, 0f);
        o.rot(HbPose.R_LEG, 0.22f * k, 0f, 0f);
        o.rot(HbPose.R_SHIN, 0.14f * k, 0f, 0f);
    }

    /** Left arm reaching out to grip; {@code jolt} shakes it on impact. */
    private static void grip(HbPose o, float k, float jolt) {
        // k can exceed 1: the set's reach peaks at 1.08, so the arm overreaches before settling.
        o.rot(HbPose.L_ARM, -1.42f * k + 0.1f * jolt, GRIP_RY * k, -0.02f * k);
        o.rot(HbPose.L_FORE, -0.32f * k - 0.08f * jolt, 0f, 0f);
    }

    /** Right arm drawn back, forearm folded. */
    private static void cocked(HbPose o, float k) {
        o.rot(HbPose.R_ARM, -0.62f * k, 0f, 0.32f * k);
        o.rot(HbPose.R_FORE, -1.85f * k, 0f, 0f);
    }

    private static boolean hammerSet(HbPose o, float u, float s, HbPoses.In in) {
        float[] t = HbPose.f(0f, .12f, .28f, .36f, .5f);
        int[] ez = HbPose.e(0, 2, 1, 2, 0);
        float k = HbPose.smooth(s / 0.3f);
        stance(o, k);
        float reach = HbPose.kfe(s, t, HbPose.f(0f, 0.75f, 1.08f, 1f, 1f), ez);
        grip(o, reach, 0f);
        // An extra forearm fold that vanishes as the reach approaches 1.
        o.rot(HbPose.L_FORE, -0.5f * (1f - reach) * k, 0f, 0f);
        cocked(o, HbPose.smooth(s / 0.35f));
        // shift stays 0 until 0.2 s, eases in to 2.2 at 0.32 s, overshoots back to 1.2 by 0.4 s,
        // then ends at 1.4.
        float shift = HbPose.kfe(s, HbPose.f(0f, .2f, .32f, .4f, .5f), HbPose.f(0f, 0f, 2.2f, 1.2f, 1.4f),
                HbPose.e(0, 0, 1, 4, 0));
        o.pos(HbPose.R_FORE, 0f, -shift, 0f);
        // A 55 rad/s shake that starts at GRIP_AT and decays at rate 14.
        float clamp = HbPose.ring(s, GRIP_AT, 55f, 14f);
        o.rot(HbPose.L_ARM, 0.05f * clamp, 0f, 0f);
        o.rot(HbPose.TORSO, 0.16f * k + 0.02f * clamp, TWIST * k, 0f);
        o.rot(HbPose.HEAD, -0.1f * k, -0.21000001f * k, 0f);
        o.z += -1.4f * reach;
        // The arms effect ramps from 0.2 s to 0.6 at 0.45 s.
        o.arms = 0.6f * HbPose.smooth((s - 0.2f) / 0.25f);
        o.carryArms(1f);
        return false;
    }

    /** Strength picks the side of the recoil and, away from 0.5, a bigger hit. */
    private static boolean hammerStrike(HbPose o, float u, float s, HbPoses.In in) {
        float v = in.strength;
        // A strength of 0.5 gives big = 0.8, 0.75 gives 1.0, and 0 or 1 gives 1.2. Strengths below
        // 0.5 throw the recoil to the +x side.
        float big = 0.8f + 0.4f * Math.abs(v - 0.5f) * 2f;
        float side = v < 0.5f ? 1f : -1f;
        stance(o, 1f);
        float[] t = HbPose.f(0f, .07f, .1f, .13f, .2f);
        int[] ez = HbPose.e(0, 1, 1, 2, 2);
        // drive eases in to 0.55 at 0.07 s and reaches 1 at the hit, then eases out to 0.85 at
        // 0.13 s and back to 0 at 0.2 s.
        float drive = HbPose.kfe(s, t, HbPose.f(0f, 0.55f, 1f, 0.85f, 0f), ez);
        float jolt = HbPose.spike(s, STRIKE_HIT, 0.02f, 0.05f) * big;
        grip(o, 1f, jolt);
        o.rot(HbPose.R_ARM, -0.62f - 0.9f * drive, PUNCH_RY * drive, 0.32f - 0.32f * drive);
        o.rot(HbPose.R_FORE, -1.85f + 1.6f * drive, 0f, 0f);
        // The piston starts at 1.4, the set's final shift, so the forearm picks up where the set
        // left it. It slams to −3 at the hit.
        float piston = HbPose.kfe(s, t, HbPose.f(1.4f, 1.4f, -3f, -2.2f, 1.4f), ez);
        o.pos(HbPose.R_FORE, 0f, -piston * 0.6f, piston * 0.55f);
        // Recoil ring whose frequency is 45 + 12·strength rad/s, scaled by big.
        float rec = HbPose.ring(s, STRIKE_HIT, 45f + 12f * v, 12f) * big;
        o.rot(HbPose.TORSO, 0.16f + 0.04f * drive - 0.05f * rec, 0.3f - 0.12f * drive + 0.05f * rec * side,
                0.02f * rec * side);
        o.rot(HbPose.HEAD, -0.1f + 0.04f * rec, -0.21000001f + 0.3f * drive, 0f);
        o.z += -1.4f - 0.8f * drive + 0.7f * rec;
        o.x += 0.3f * rec * side;
        // The 0.6 base matches the set's final arms level.
        o.arms = 0.6f + 0.4f * HbPose.spike(s, STRIKE_HIT, 0.03f, 0.06f);
        o.carryArms(1f);
        return false;
    }

    /** Wind up, drive through, release the grip and settle back to rest. */
    private static boolean hammerFinish(HbPose o, float u, float s, HbPoses.In in) {
        // Key times: wind-up at 0.42 s, hit at 0.55 s, follow-through at 0.62 s, easing until 0.85
        // s and rest at 1.3 s. Every curve below ends its keys at 0 or plant's neutral value, so
        // the pose finishes at rest.
        float[] t = HbPose.f(0f, .42f, .55f, .62f, .85f, 1.3f);
        int[] ez = HbPose.e(0, 2, 1, 2, 2, 0);
        // A 64 rad/s sine ramped in over 0.4 s and cut off between 0.45 s and 0.51 s, just before
        // the hit.
        float tremble = (float) Math.sin(s * 64f) * 0.02f * HbPose.smooth(s / 0.4f)
                * (1f - HbPose.smooth((s - 0.45f) / 0.06f));
        // settle is 1 until 0.85 s and falls to 0 by 1.3 s.
        float settle = 1f - HbPose.smooth((s - 0.85f) / 0.45f);
        stance(o, HbPose.kfe(s, t, HbPose.f(1f, 1.25f, 1.25f, 1.15f, 0.9f, 0f), ez));
        // The grip fully opens between 0.53 s and 0.61 s.
        float hold = 1f - HbPose.smooth((s - FINISH_RELEASE) / 0.08f);
        grip(o, hold, 0f);
        float fling = HbPose.smooth((s - FINISH_RELEASE) / 0.12f) * settle;
        o.rot(HbPose.L_ARM, -0.55f * fling, 0f, -0.45f * fling);
        o.rot(HbPose.L_FORE, -0.9f * fling, 0f, 0f);
        // drive goes negative in the wind-up. The max(0, drive) terms act only on the forward
        // drive, and the max(0, −drive) terms only on the draw-back.
        float drive = HbPose.kfe(s, t, HbPose.f(0f, -0.9f, 1f, 1.05f, 0.7f, 0f), ez);
        o.rot(HbPose.R_ARM, -0.62f - 0.9f * drive + tremble, -0.95f * Math.max(0f, drive),
                0.32f - 0.32f * Math.max(0f, drive) + 0.15f * Math.max(0f, -drive));
        o.rot(HbPose.R_FORE, -1.85f + 1.6f * Math.max(0f, drive) - 0.2f * Math.max(0f, -drive), 0f, 0f);
        float piston = HbPose.kfe(s, t, HbPose.f(1.4f, 2.4f, -3.4f, -3.2f, -0.6f, 0f), ez);
        o.pos(HbPose.R_FORE, 0f, -piston * 0.6f, piston * 0.55f);
        float ry = HbPose.kfe(s, t, HbPose.f(0.3f, 0.70000005f, -0.19999999f, -0.25f, -0.1f, 0f), ez);
        o.rot(HbPose.TORSO, HbPose.kfe(s, t, HbPose.f(0.16f, 0f, 0.32f, 0.34f, 0.22f, 0f), ez) + tremble, ry, 0f);
        o.rot(HbPose.HEAD, -0.1f * settle, -0.6f * ry, 0f);
        o.z += HbPose.kfe(s, t, HbPose.f(-1.4f, 1.6f, -4.6f, -5f, -3f, 0f), ez);
        o.x += HbPose.kfe(s, t, HbPose.f(0f, -0.8f, 1.6f, 1.8f, 1f, 0f), ez);
        // A 28 rad/s shudder starting just after the hit, decaying at rate 6.5.
        float r = HbPose.ring(s, 0.56f, 28f, 6.5f);
        o.rot(HbPose.TORSO, 0.05f * r, 0f, 0.02f * r);
        o.rot(HbPose.R_ARM, 0.16f * r, 0f, 0f);
        o.arms = Math.max(HbPose.smooth(s / 0.42f) * (1f - HbPose.smooth((s - FINISH_HIT) / 0.25f)), 0f);
        // The reactor spike rises from 0.25 s to its peak at FINISH_HIT.
        o.reactor = 0.35f * HbPose.spike(s, FINISH_HIT, 0.3f, 0.2f);
        o.carryArms(1f);
        return false;
    }

    /** Eases the set pose back to rest while the grip opens. */
    private static boolean hammerRecover(HbPose o, float u, float s, HbPoses.In in) {
        // k falls from 1 to 0 over 0.75 s. It scales most of the values the set pose ends on, so
        // the body eases back from that pose.
        float k = 1f - HbPose.smooth(s / 0.75f);
        stance(o, k);
        float open = HbPose.smooth(s / 0.2f);
        // The reach shrinks by a quarter over the first 0.2 s as the hand opens.
        grip(o, k * (1f - 0.25f * open), 0f);
        o.rot(HbPose.L_ARM, 0f, 0f, -0.2f * open * k);
        cocked(o, k);
        o.rot(HbPose.TORSO, 0.16f * k, TWIST * k, 0f);
        o.rot(HbPose.HEAD, -0.1f * k, -0.21000001f * k, 0f);
        o.z += -1.4f * k;
        o.carryArms(1f);
        return false;
    }
}
