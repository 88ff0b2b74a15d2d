package com.melmelix.ironman.hulkbuster.anim;

import com.melmelix.ironman.hulkbuster.HulkbusterAction;

/**
 * Pulverizer — a five-step chain of ordered actions:
 *
 * <h3>Tackle (step 1)</h3>
 * The suit drops into a forward lean with the legs pumping.
 *
 * <h3>Slam (step 2)</h3>
 * The suit drops into the pinned pose while the right arm winds up.
 *
 * <h3>Strike (step 3)</h3>
 * One right-arm blow per press while the pin holds; the swing scales with
 * the input strength.
 *
 * <h3>Finish (step 4)</h3>
 * The right arm rises high, drives down to the hit, then the suit rises out
 * of the pin.
 *
 * <h3>Recover (step 5)</h3>
 * The pin releases back to the neutral pose.
 */
public final class HbPulverizerPoses {

    /** Impact time of the slam, in seconds. */
    public static final float SLAM_HIT_S  = 0.20f;
    /** Impact time of one strike, in seconds. */
    public static final float STRIKE_HIT_S = 0.09f;
    /** Impact time of the finish, in seconds. */
    public static final float FINISH_HIT_S = 0.62f;
    /** Time at which the suit begins to rise out of the finish, in seconds. */
    public static final float FINISH_RISE_S = 0.95f;
    public static final float PIN_FORWARD = 1.48f;
    public static final float PIN_RIGHT = -0.49f;
    public static final float HEAD_RIGHT = 1.05f;

    private HbPulverizerPoses() {
    }

    static void register() {
        HbPoses.register(HulkbusterAction.PULV_TACKLE,  0.06f, 0.06f, HbPulverizerPoses::tackle);
        HbPoses.register(HulkbusterAction.PULV_SLAM,    0.04f, 0.20f, HbPulverizerPoses::slam);
        HbPoses.register(HulkbusterAction.PULV_STRIKE,  0.02f, 0.15f, HbPulverizerPoses::strike);
        HbPoses.register(HulkbusterAction.PULV_FINISH,  0.05f, 0.40f, HbPulverizerPoses::finish);
        HbPoses.register(HulkbusterAction.PULV_RECOVER, 0.05f, 0.45f, HbPulverizerPoses::recover);
    }

    /** Converts seconds to game ticks. */
    public static int ticks(float seconds) {
        // 20 ticks per second, rounded to the nearest tick. For example, FINISH_HIT_S of 0.62 s
        // gives 12.4, which rounds to 12 ticks.
        return Math.round(seconds * 20.0f);
    }

    /** Extends or retracts the right or left elbow piston. */
    private static void piston(HbPose pose, boolean right, float extend) {
        // Part 3 is used for the right elbow and part 5 for the left. Only the second offset
        // component moves.
        pose.pos(right ? 3 : 5, 0.0f, extend, 0.0f);
    }

    /** Deterministic tremor driven by the clip time. */
    private static float tremor(HbPoses.In input,
            float amplitude) {
        // Uses the clip time from input, not the elapsed argument, so equal input times give equal
        // tremor. The weights 0.6 and 0.4 sum to 1, so the result never exceeds the amplitude in
        // magnitude.
        return amplitude * (0.6f * (float) Math.sin(
            input.t * 71.0f) + 0.4f
            * (float) Math.sin(input.t * 113.0f));
    }

    /** Impact shake ringing out from the hit time. */
    private static void shudder(HbPose pose,
            float elapsedSeconds, float hitS,
            float strength) {
        // All shake channels share one ring value, so their relative sizes stay fixed. At strength
        // 3.0 the vertical bump is 3.6 times the ring.
        float shk = strength * HbPose.ring(elapsedSeconds,
            hitS, 32.0f, 8.0f);
        pose.rot(1, 0.05f * shk, 0.0f, 0.02f * shk);
        pose.y += 1.2f * shk;
        pose.rot(0, -0.03f * shk, 0.0f, 0.0f);
    }

    // ══════════════════════════════════════════════════════════════════
    //  ARM CHOREOGRAPHY — shared by the five steps.
    // ══════════════════════════════════════════════════════════════════

    /** Pinned pose, scaled by {@code pinned} (0 = none, 1 = full). */
    private static void pin(HbPose pose, float pinned) {
        // Every term is linear in pinned, so a value of 0 adds nothing and intermediate values
        // blend the pose proportionally.
        pose.y += 20.0f * pinned;
        pose.z -= 15.0f * pinned;
        pose.rx += 0.60f * pinned;
        pose.rot(6, -0.85f * pinned, 0.0f, 0.12f * pinned);
        pose.rot(7, 1.60f * pinned, 0.0f, 0.0f);
        pose.rot(8, -2.45f * pinned, 0.0f, -0.16f * pinned);
        pose.rot(9, 1.95f * pinned, 0.0f, 0.0f);
        pose.rot(1, 0.05f * pinned, -0.08f * pinned, 0.0f);
        // PIN_ARM is declared below this method but is a static final array. It is set up when the
        // class initialises, before any pose call can reach it.
        pose.rot(4, PIN_ARM[0] * pinned, PIN_ARM[1] * pinned, PIN_ARM[2] * pinned);
        pose.rot(5, PIN_ARM[3] * pinned, 0.0f, 0.0f);
        piston(pose, false, 0.8f * pinned);
        pose.rot(0, 0.10f * pinned, -0.30f * pinned, 0.0f);
    }

    /** Left-arm rotations while pinned. */
    private static final float[] PIN_ARM = {-1.45f, 0.85f, 0.0f, -0.10f};
    /** Right-arm rotations at full wind-up. */
    private static final float[] COCK = {-3.00f, -0.25f, 0.32f, -0.85f};
    /** Right-arm rotations at impact. */
    private static final float[] HIT = {-1.45f, -0.50f, 0.0f, -0.12f};

    /**
     * Right arm blended between {@link #COCK} ({@code drive} 0) and
     * {@link #HIT} ({@code drive} 1). {@code windUp} adds extra pull-back
     * on the cocked share; {@code strength} scales the whole pose.
     */
    private static void rightArm(HbPose pose, float drive,
            float windUp, float strength) {
        // Weights for COCK and HIT always sum to 1. For example, drive 0.5 with windUp 1 gives
        // (-3.00*0.5 - 1.45*0.5 - 0.35*0.5) times strength, which is -2.40 times strength on the
        // first axis.
        float cocked = 1.0f - drive;
        pose.rot(2, (COCK[0] * cocked + HIT[0] * drive
                    - 0.35f * windUp * cocked) * strength,
                (COCK[1] * cocked + HIT[1] * drive) * strength,
                (COCK[2] * cocked + HIT[2] * drive
                    + 0.10f * windUp * cocked) * strength);
        pose.rot(3, (COCK[3] * cocked + HIT[3] * drive)
            * strength, 0.0f, 0.0f);
    }

    /** Right arm fully cocked. */
    private static void cocked(HbPose pose, float strength,
            float windUp) {
        rightArm(pose, 0.0f, windUp, strength);
    }

    // ══════════════════════════════════════════════════════════════════
    //  STEP 1 — Tackle
    // ══════════════════════════════════════════════════════════════════

    private static boolean tackle(HbPose pose, float la,
            float t, HbPoses.In in) {
        // Drop climbs from 0 and reaches full at t/0.12 = 1, that is 0.12 s into the clip.
        float drop = HbPose.smooth(t / 0.12f);
        // pump cycle for the legs
        float puff = (float) Math.sin(t * 22.0f);
        pose.y += 6.0f * drop;
        pose.z -= 8.0f * drop;
        pose.rx += 0.45f * drop;
        pose.rot(1, 0.32f * drop, 0.34f * drop, -0.05f * drop);
        pose.rot(0, -0.42f * drop, -0.22f * drop, 0.0f);
        // legs pump against each other
        pose.rot(8, (-0.70f + 0.25f * puff) * drop,
            0.0f, -0.08f * drop);
        pose.rot(9, (0.75f + 0.20f * puff) * drop, 0.0f, 0.0f);
        pose.rot(6, (0.15f - 0.25f * puff) * drop,
            0.0f, 0.08f * drop);
        pose.rot(7, (0.90f - 0.20f * puff) * drop, 0.0f, 0.0f);
        // At full drop these left-arm values (-1.35, 0.25, -0.62) and right-arm values (-1.20,
        // -0.20, 0.70) match the first keys that slam starts from.
        pose.rot(4, -1.35f * drop, 0.25f * drop,
            -0.62f * drop);
        pose.rot(5, -0.75f * drop, 0.0f, 0.0f);
        pose.rot(2, -1.20f * drop, -0.20f * drop,
            0.70f * drop);
        pose.rot(3, -0.85f * drop, 0.0f, 0.0f);
        float hum = tremor(in, 0.012f);
        pose.rot(1, hum, 0.0f, hum);
        pose.back = 1.0f * drop;
        pose.boots = 0.50f * drop;
        pose.reactor = 0.60f * drop;
        pose.arms = 0.50f * drop;
        pose.carryArms(1.0f);
        return false;
    }

    // ══════════════════════════════════════════════════════════════════
    //  STEP 2 — Slam
    // ══════════════════════════════════════════════════════════════════

    private static boolean slam(HbPose pose, float la,
            float t, HbPoses.In in) {
        float[] rt = HbPose.f(0.00f, 0.10f, 0.20f,
            0.30f, 0.50f, 0.80f);
        // One ease list drives pinned, pressed, the left-arm keys and rec. Changing a key time
        // moves all of them.
        int[] re = HbPose.e(0, 2, 1, 2, 0, 0);
        float pinned = HbPose.kfe(t, rt,
            HbPose.f(0.0f, 0.15f, 1.0f, 1.0f,
                1.0f, 1.0f), re);
        float pressed = HbPose.kfe(t, rt,
            HbPose.f(0.0f, -0.15f, 0.20f, 0.10f,
                0.0f, 0.0f), re);
        // The tackle lean of 0.45 fades out as pinned rises, so the two stances cross-fade instead
        // of stacking at full weight.
        pose.rx += 0.45f * (1.0f - pinned) + 0.18f * pressed;
        pose.rot(1, 0.32f * (1.0f - pinned) + 0.20f
            * pressed, 0.34f * (1.0f - pinned), 0.0f);
        pin(pose, pinned);
        pose.y += 3.0f * pressed;
        // The first-key values repeat the tackle's end pose, so the left arm carries on smoothly
        // from step 1.
        pose.rot(4, HbPose.kfe(t, rt,
            HbPose.f(-1.35f, -1.60f, 0.0f, 0.0f,
                0.0f, 0.0f), re), HbPose.kfe(
            t, rt, HbPose.f(0.25f, 0.40f, 0.0f, 0.0f,
                0.0f, 0.0f), re), HbPose.kfe(
            t, rt, HbPose.f(-0.62f, -0.30f, 0.0f,
                0.0f, 0.0f, 0.0f), re));
        pose.rot(5, HbPose.kfe(t, rt,
            HbPose.f(-0.75f, -0.90f, 0.0f, 0.0f,
                0.0f, 0.0f), re), 0.0f, 0.0f);
        // right arm winds up after the hit
        float rec = HbPose.kfe(t, rt,
            HbPose.f(0.0f, 0.0f, 0.0f, 0.0f, 0.70f,
                1.0f), re);
        // The tackle right-arm pose fades by 1 - pinned while rightArm is scaled by pinned, so the
        // two swap over together.
        float armR = 1.0f - pinned;
        pose.rot(2, -1.20f * armR, -0.20f * armR,
            0.70f * armR);
        pose.rot(3, -0.85f * armR, 0.0f, 0.0f);
        // Drive is 1 - rec: the arm sits at HIT while rec is 0 and winds back to COCK as rec
        // reaches 1 on the last key at 0.80 s.
        rightArm(pose, 1.0f - rec, 0.0f, pinned);
        piston(pose, true, -1.60f * rec);
        // ── the hit ──
        float hit = HbPose.spike(t, SLAM_HIT_S,
            0.02f, 0.08f);
        pose.y += 2.4f * hit;
        pose.rot(4, 0.12f * hit, 0.0f, 0.0f);
        shudder(pose, t, SLAM_HIT_S, 2.2f);
        // Back is 1 at t = 0 and has faded to 0 by SLAM_HIT_S.
        pose.back = 1.0f - HbPose.smooth(t / SLAM_HIT_S);
        pose.reactor = 0.80f + 0.60f * hit;
        pose.arms = 0.60f + 0.40f * rec;
        pose.carryArms(1.0f);
        return false;
    }

    // ══════════════════════════════════════════════════════════════════
    //  STEP 3 — Strike
    // ══════════════════════════════════════════════════════════════════

    private static boolean strike(HbPose pose, float la,
            float t, HbPoses.In in) {
        float strength = in.strength;
        // stance: still pinned
        pin(pose, 1.0f);
        // ── the right arm lifts slightly, drives down to the
        // hit and eases back to the cocked pose ──
        float[] at = HbPose.f(0.00f, 0.05f, 0.09f,
            0.13f, 0.20f);
        int[] ae = HbPose.e(0, 2, 1, 2, 0);
        // The -0.12 key is a small lift before the blow. It is split below so that negative values
        // feed wind-up and positive values feed the swing, and neither goes below 0.
        float plunge = HbPose.kfe(t, at,
            HbPose.f(0.0f, -0.12f, 1.0f, 0.72f,
                0.0f), ae);
        float loft = Math.max(0.0f, -plunge);
        float swing = Math.max(0.0f, plunge);
        // Strength adds wind-up (0.15 times strength) but does not scale the pose, which keeps its
        // full weight of 1.0.
        rightArm(pose, swing, loft + 0.15f * strength,
            1.0f);
        pose.rot(2, 0.0f, 0.0f, 0.08f * strength
            * (1.0f - swing));
        pose.rot(1, 0.04f * swing, -0.07f * swing,
            -0.04f * swing);
        pose.rx += 0.06f * swing;
        // At swing 0 the piston sits at -1.6, retracted. It opens toward 0 as the swing lands and
        // is pushed out further by the spike at the hit.
        piston(pose, true, -1.6f * (1.0f - swing)
            + 3.2f * HbPose.spike(t, STRIKE_HIT_S,
                0.012f, 0.05f));
        // ── impact ──
        float kick = HbPose.spike(t, STRIKE_HIT_S,
            0.010f, 0.05f);
        pose.y += 1.4f * kick;
        pose.rot(4, 0.07f * kick, 0.0f, 0.0f);
        pose.rot(0, 0.05f * kick, 0.0f, 0.0f);
        shudder(pose, t, STRIKE_HIT_S,
            0.7f + 0.5f * strength);
        float shake = tremor(in, 0.006f);
        pose.rot(1, shake, 0.0f, shake);
        pose.reactor = 0.90f + 0.40f * kick;
        pose.arms = 0.75f + 0.25f * kick;
        pose.carryArms(1.0f);
        return false;
    }

    // ══════════════════════════════════════════════════════════════════
    //  STEP 4 — Finish
    // ══════════════════════════════════════════════════════════════════

    private static boolean finish(HbPose pose, float la,
            float t, HbPoses.In in) {
        float[] ft = HbPose.f(0.00f, 0.30f, 0.50f,
            0.62f, 0.75f, 0.95f, 1.25f, 1.45f);
        // Key 3 (0.62) equals FINISH_HIT_S and key 5 (0.95) equals FINISH_RISE_S. Keep these in
        // step with the constants.
        int[] fe = HbPose.e(0, 2, 0, 1, 2, 0, 2, 0);
        // pinned: held at 1 until FINISH_RISE_S, then
        // released through 0.25 down to 0
        float pinned = HbPose.kfe(t, ft,
            HbPose.f(1.0f, 1.0f, 1.0f, 1.0f,
                1.0f, 1.0f, 0.25f, 0.0f), fe);
        pin(pose, pinned);
        // 0-1: right arm rising
        float raise = HbPose.kfe(t, ft,
            HbPose.f(0.0f, 0.85f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.0f), fe);
        // 0-1: drive down to the hit
        float slamming = HbPose.kfe(t, ft,
            HbPose.f(0.0f, 0.0f, 0.0f, 1.0f,
                1.0f, 0.55f, 0.0f, 0.0f), fe);
        // Right arm strength follows pinned, so the arm fades with the rise out of the pin.
        rightArm(pose, slamming, 1.00f * raise, pinned);
        pose.rot(2, -0.25f * raise * pinned, 0.0f, 0.0f);
        pose.rot(1, -0.32f * raise + 0.26f * slamming,
            0.20f * raise - 0.10f * slamming, 0.0f);
        pose.rx += -0.12f * raise + 0.14f * slamming;
        pose.rot(0, 0.18f * raise, 0.0f, 0.0f);
        piston(pose, true, -2.20f * raise
            + 3.80f * HbPose.spike(t, FINISH_HIT_S,
                0.015f, 0.12f));
        // left arm opens out after the hit
        float backArm = HbPose.kfe(t, ft,
            HbPose.f(0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f,
                1.0f), fe) * pinned;
        pose.rot(4, 0.45f * backArm, 0.0f, -0.35f
            * backArm);
        pose.rot(5, -0.50f * backArm, 0.0f, 0.0f);
        float impact = HbPose.spike(t, FINISH_HIT_S,
            0.015f, 0.12f);
        pose.y += 3.2f * impact;
        shudder(pose, t, FINISH_HIT_S, 3.0f);
        // The tremor grows from 0.004 to 0.016 as the arm reaches full raise.
        float shake = tremor(in, 0.004f + 0.012f
            * raise);
        pose.rot(1, shake, 0.0f, shake);
        // reactor builds with the raise and peaks on the hit
        pose.reactor = 0.90f + 0.90f * raise
            + 1.00f * impact;
        pose.arms = 0.70f + 0.30f * Math.max(raise,
            impact);
        pose.carryArms(1.0f);
        return false;
    }

    // ══════════════════════════════════════════════════════════════════
    //  STEP 5 — Recover
    // ══════════════════════════════════════════════════════════════════

    private static boolean recover(HbPose pose, float la,
            float t, HbPoses.In in) {
        float[] dt = HbPose.f(0.00f, 0.15f, 0.45f,
            0.70f);
        int[] de = HbPose.e(0, 2, 0, 2);
        // The pin releases from full at t = 0 to 0 at 0.70 s. The cocked right arm is held at half
        // that weight.
        float k = HbPose.kfe(t, dt,
            HbPose.f(1.0f, 0.85f, 0.25f, 0.0f),
            de);
        pin(pose, k);
        cocked(pose, 0.5f * k, 0.0f);
        // short piston pulse early in the release
        piston(pose, true, 0.6f * HbPose.spike(t,
            0.10f, 0.05f, 0.20f));
        // This curve starts and ends at 0, so the torso dip only exists during the release.
        pose.rot(1, -0.12f * HbPose.kf(t, dt,
            HbPose.f(0.0f, 0.6f, 1.0f, 0.0f)), 0.0f
            , 0.0f);
        pose.arms = 0.40f * k;
        pose.carryArms(1.0f);
        return false;
    }
}
