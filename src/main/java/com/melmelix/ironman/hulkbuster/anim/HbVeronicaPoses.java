package com.melmelix.ironman.hulkbuster.anim;

import com.melmelix.ironman.hulkbuster.HulkbusterAction;

/**
 * Veronica call and recall poses.
 *
 * <h3>Call</h3>
 * The suit braces into a planted stance, raises one arm high with a short
 * ring-out at the mark, then settles back while palms and reactor flare.
 *
 * <h3>Recall</h3>
 * A single upward signal beat: arm swept high, palms out.
 */
public final class HbVeronicaPoses {

    /** Timing mark within the call clip, in seconds. */
    public static final float CALL_UPLINK =
        0.30f;

    /** Timing mark within the call clip, in seconds. */
    public static final float CALL_MARK =
        0.60f;

    /** Timing mark within the recall clip, in seconds. */
    public static final float RECALL_SIGNAL =
        0.30f;

    private HbVeronicaPoses() {
    }

    static void register() {
        HbPoses.register(HulkbusterAction.VERONICA_CALL,
            0.12f, 0.45f, HbVeronicaPoses::callStrike);
        HbPoses.register(HulkbusterAction.VERONICA_RECALL,
            0.12f, 0.40f, HbVeronicaPoses::skyRecall);
    }

    private static boolean callStrike(HbPose pose,
            float bodyYaw, float elapsedSeconds,
            HbPoses.In input) {
        // The six keys in t must stay paired with the six entries of e and of every value list
        // below. Adding a key means extending all of them together.
        float[] t = HbPose.f(0.00f, 0.30f, 0.45f, 0.58f,
            0.72f, 1.10f);
        // Each key's ease code here is shared by every channel in this clip. That keeps the
        // stance, arm, palms and reactor turning at the same moments.
        int[] e = HbPose.e(0, 2, 0, 1, 2, 0);
        // planted stance
        float plant = HbPose.kfe(
            elapsedSeconds, t,
            HbPose.f(0.0f, 0.6f, 0.7f, 1.0f,
                0.9f, 0.0f),
            e);
        // Both plant terms scale with one curve, so the stance depth and its secondary offset
        // always rise and fall in step.
        pose.plant(3.0f * plant, 0.10f * plant);
        // raised arm with a short ring-out at the mark
        float point = HbPose.kfe(
            elapsedSeconds, t,
            HbPose.f(0.0f, -2.95f, -3.0f, -0.7f,
                -0.85f, 0.0f),
            e);
        // The ring is centred on CALL_MARK, so the ring-out stays on the timed mark.
        float beat = 0.06f * HbPose.ring(elapsedSeconds,
            CALL_MARK, 30.0f, 9.0f);
        // The raised-arm value (-3.0 at its peak) plus the ring wobble of at most about 0.06 goes
        // on the first axis. The third axis takes a small outward roll from its own curve.
        pose.rot(2, point + beat, 0.0f,
            HbPose.kfe(elapsedSeconds, t,
                HbPose.f(0.00f, 0.22f, 0.20f,
                    0.05f, 0.05f, 0.00f),
                e));
        pose.rot(3, HbPose.kfe(elapsedSeconds, t,
            HbPose.f(0.0f, -0.10f, -0.05f, -0.15f,
                -0.30f, 0.0f), e), 0.0f, 0.0f);
        pose.rot(4, HbPose.kfe(elapsedSeconds, t,
            HbPose.f(0.00f, 0.25f, 0.30f, 0.10f,
                0.10f, 0.00f), e), 0.0f,
            HbPose.kfe(elapsedSeconds, t,
                HbPose.f(0.0f, -0.30f, -0.32f,
                    -0.20f, -0.20f, 0.0f), e));
        pose.rot(5, HbPose.kfe(elapsedSeconds, t,
            HbPose.f(0.0f, -0.55f, -0.60f, -0.45f,
                -0.45f, 0.0f), e), 0.0f, 0.0f);
        pose.rot(0, HbPose.kfe(elapsedSeconds, t,
            HbPose.f(0.00f, -0.45f, -0.50f, 0.12f,
                0.10f, 0.0f), e), 0.0f, 0.0f);
        pose.rot(1, HbPose.kfe(elapsedSeconds, t,
            HbPose.f(0.00f, -0.12f, -0.15f, 0.22f,
                0.18f, 0.0f), e),
            HbPose.kfe(elapsedSeconds, t,
                HbPose.f(0.0f, 0.12f, 0.14f, -0.10f,
                    -0.08f, 0.0f), e), 0.0f);
        // Palms peak at 1.0 on the 0.45 s key, alongside the reactor's 0.50 peak, then both fade
        // to 0 by 1.10 s.
        pose.palms = HbPose.kfe(elapsedSeconds, t,
            HbPose.f(0.0f, 0.85f, 1.0f, 0.5f, 0.15f,
                0.0f), e);
        pose.reactor = HbPose.kfe(elapsedSeconds,
            t, HbPose.f(0.0f, 0.40f, 0.50f, 0.30f,
                0.10f, 0.0f), e);
        pose.carryArms(1.0f);
        return false;
    }

    private static boolean skyRecall(HbPose pose,
            float bodyYaw, float elapsedSeconds,
            HbPoses.In input) {
        // There are only four keys. Every channel returns to 0 at 0.85 s, so the recall ends on
        // the neutral pose.
        float[] t = HbPose.f(0.00f, 0.30f, 0.50f, 0.85f);
        int[] e = HbPose.e(0, 2, 0, 0);
        // arm sweeps up overhead
        pose.rot(4, HbPose.kfe(elapsedSeconds, t,
            HbPose.f(0.0f, -2.80f, -2.75f, 0.0f),
            e), 0.0f,
            HbPose.kfe(elapsedSeconds, t,
                HbPose.f(0.0f, -0.20f, -0.20f,
                    0.0f), e));
        pose.rot(5, HbPose.kfe(elapsedSeconds, t,
            HbPose.f(0.0f, -0.15f, -0.10f, 0.0f),
            e), 0.0f, 0.0f);
        pose.rot(0, HbPose.kfe(elapsedSeconds, t,
            HbPose.f(0.0f, -0.35f, -0.30f, 0.0f),
            e), 0.0f, 0.0f);
        pose.palms = HbPose.kfe(elapsedSeconds, t,
            HbPose.f(0.0f, 0.80f, 0.60f, 0.0f), e);
        // Returns true, unlike callStrike, which returns false with the same signature.
        return true;
    }
}
