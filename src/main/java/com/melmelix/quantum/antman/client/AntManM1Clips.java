/*
 * Holds four prebuilt keyframed clips for a combo attack and maps a SoldierMove to one of them.
 * Each clip is assembled once, at class initialization, by chaining Clip.of, blend, a series of
 * at() keyframes with per-part p() values, and build. The lookup method of() only selects among
 * these shared constants, so every caller asking for a given move receives the same Clip instance.
 * In each clip the number passed to Clip.of equals the index of its final at() keyframe, for
 * example 8 for SUCKER and 17 for BULLET. The last keyframe of all four clips, and the first
 * keyframe of DISC and UPPER, use identical part values, so a move that starts or ends there lines
 * up with the others.
 */
package com.melmelix.quantum.antman.client;

import com.melmelix.client.anim.Ease;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.anim.client.Clip;

/**
 * Keyframed M1 combo animation clips for Ant-Man.
 * Each clip returns to the same neutral stance at its last keyframe.
 */
public final class AntManM1Clips {

    /**
     * Short aliases for Clip.Part constants that keep the long p() chains below readable; H and B
     * stand for the head and body parts.
     */
    private static final Clip.Part H = Clip.Part.HEAD, B = Clip.Part.BODY;
    /**
     * Arm aliases; the right arm carries most of the strike motion, e.g. RA goes from -70 in the
     * shared end pose to -93 at SUCKER's snap keyframe at index 2.
     */
    private static final Clip.Part RA = Clip.Part.RIGHT_ARM, LA = Clip.Part.LEFT_ARM;
    /**
     * Leg aliases, which like the head, body and arm parts take three values in every p() call
     * here.
     */
    private static final Clip.Part RL = Clip.Part.RIGHT_LEG, LL = Clip.Part.LEFT_LEG;
    /**
     * ROOT and FP are the only parts given six values in every p() call in this class rather than
     * three, so keep that count when editing their entries.
     */
    private static final Clip.Part R = Clip.Part.ROOT, FP = Clip.Part.FP;

    /**
     * Private constructor: the class exposes only static clips and a static lookup, and nothing
     * here creates an instance.
     */
    private AntManM1Clips() {}

    /** Default M1 strike: right-arm wind-up, snap forward, settle back to stance. */
    public static final Clip SUCKER = Clip.of(8)
            .blend(1, 4)
            .at(0).p(R, 6, -6, 0, 0, -1.2f, -0.3f).p(B, 2, 14, 0).p(H, 2, 0, 0)
                  .p(RA, -40, 20, 14).p(LA, -92, 26, -10).p(RL, 16, 10, 5).p(LL, -20, -6, -5)
                  .p(FP, -6, -6, 0, 2, -5, 5)
            .at(1, Ease.OUT).p(R, 7, -8, 0, 0, -1.4f, -0.5f).p(B, 2, 18, 0).p(RA, -30, 24, 16).p(FP, -10, -8, 0, 2, -6, 6)
            .at(2, Ease.SNAP).p(R, 8, 14, 0, 0, -0.9f, 1.8f).p(B, 4, -24, 0).p(H, 3, 0, 0)
                  .p(RA, -93, -8, 2).p(LA, -100, 30, -12).p(RL, 16, -14, 5).p(LL, -24, -4, -5)
                  .p(FP, 8, 12, 0, -4, 2, -11)
            .at(4, Ease.OUT).p(R, 8, 16, 0, 0, -0.9f, 1.5f).p(B, 4, -28, 0).p(RA, -90, -12, 3).p(FP, 8, 13, 0, -4, 2, -8)
            .at(8, Ease.SINE).p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, 8, 0).p(H, 0, 0, 0).p(RA, -70, -20, 10)
                  .p(LA, -80, 22, -10).p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /** Crouch, then a backward flip with both arms out, then recovery into stance. */
    public static final Clip BULLET = Clip.of(17).blend(1, 5)
            .at(0).p(R, 10, 0, 0, 0, -1.8f, 0).p(B, 6, 0, 0).p(H, -4, 0, 0)
                  .p(RA, 10, 0, 16).p(LA, 10, 0, -16).p(RL, -30, 4, 6).p(LL, -26, -4, -6)
                  .p(FP, -14, 0, 0, 0, -4, 3)
            .at(2, Ease.OUT).p(R, 18, 0, 0, 0, -3.2f, -0.4f).p(B, 10, 0, 0).p(H, -10, 0, 0)
                  .p(RA, 34, 0, 20).p(LA, 34, 0, -20).p(RL, -44, 4, 6).p(LL, -40, -4, -6)
                  .p(FP, -24, 0, 0, 0, -7, 4)
            .at(3, Ease.SNAP).p(R, -55, 0, 0, 0, 0, 0.6f).p(B, 0, 0, 0).p(H, 40, 0, 0)
                  .p(RA, 40, 0, 26).p(LA, 40, 0, -26).p(RL, -42, 0, 4).p(LL, 8, 0, -4)
                  .p(FP, -34, 0, 0, 0, -9, 5)
            .at(5, Ease.SINE).p(R, -56, 0, 0, 0, 0.2f, 1.2f).p(RL, -46, 0, 4).p(LL, 12, 0, -4).p(H, 42, 0, 0)
            .at(6, Ease.SNAP).p(R, -60, 0, 0, 0, 0.5f, 2.2f).p(RL, -52, 0, 3).p(LL, 16, 0, -4).p(H, 46, 0, 0)
                  .p(RA, 50, 0, 30).p(LA, 50, 0, -30)
            .at(8, Ease.OUT).p(R, -18, 0, 0, 0, 1.0f, -1.0f).p(H, 12, 0, 0).p(RA, -40, 0, 40).p(LA, -40, 0, -40)
                  .p(RL, -82, 0, 6).p(LL, -72, 0, -6).p(FP, -12, 0, 0, 0, -3, 2)
            .at(10, Ease.OUT).p(R, 14, 0, 0, 0, -2.6f, 0).p(H, -6, 0, 0).p(RA, -62, -10, 20).p(LA, -62, 10, -20)
                  .p(RL, -32, 6, 6).p(LL, -30, -6, -6).p(FP, -4, 0, 0, 0, -1, 1)
            .at(13, Ease.SINE).p(R, 10, 0, 0, 0, -2.0f, 0)
            .at(17, Ease.IN_OUT).p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, 8, 0).p(H, 0, 0, 0)
                  .p(RA, -70, -20, 10).p(LA, -80, 22, -10).p(RL, 14, 8, 5).p(LL, -18, -6, -5)
                  .p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /** Right-arm sweep across the body, wind-up, then a forward strike. */
    public static final Clip DISC = Clip.of(18).blend(1, 5)
            .at(0).p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, 8, 0).p(H, 0, 0, 0)
                  .p(RA, -70, -20, 10).p(LA, -80, 22, -10).p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0)
            .at(2, Ease.OUT).p(R, 2, 10, 0, 0, -1.0f, -0.4f).p(B, 2, -18, 0)
                  .p(RA, -82, -52, -4).p(LA, -60, 10, -14).p(FP, 6, 40, 24, -6, 0, 2)
            .at(3, Ease.SNAP).p(R, 4, -8, 0, 0, -0.9f, 0.6f).p(B, 2, 16, 0).p(RA, -92, 20, 6)
                  .p(LA, -40, 0, -24).p(FP, 4, -24, -12, 5, 1, -6)
            .at(5, Ease.OUT).p(RA, -90, 24, 8).p(FP, 2, -26, -10, 5, 0, -5)
            .at(7, Ease.IN_OUT).p(R, 6, -6, 0, 0, -1.2f, 0.6f).p(B, 2, 18, 0)
                  .p(RA, -30, 22, 16).p(LA, -92, 26, -10).p(RL, 18, 10, 5).p(LL, -26, -6, -5)
                  .p(FP, -10, -10, 0, 2, -5, 6)
            .at(9, Ease.SNAP).p(R, 10, 14, 0, 0, -1.0f, 2.4f).p(B, 4, -26, 0).p(H, 3, 0, 0)
                  .p(RA, -94, -4, 2).p(LA, -100, 30, -12).p(RL, 20, -14, 5).p(LL, -30, -4, -5)
                  .p(FP, 8, 12, 0, -4, 2, -11)
            .at(11, Ease.OUT).p(R, 10, 16, 0, 0, -1.0f, 2.0f).p(B, 4, -30, 0)
                  .p(RA, -91, -10, 3).p(FP, 8, 13, 0, -4, 2, -8)
            .at(18, Ease.SINE).p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, 8, 0).p(H, 0, 0, 0)
                  .p(RA, -70, -20, 10).p(LA, -80, 22, -10).p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /** Low wind-up, then the right arm swings up overhead and returns to stance. */
    public static final Clip UPPER = Clip.of(15).blend(1, 5)
            .at(0).p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, 8, 0).p(H, 0, 0, 0)
                  .p(RA, -70, -20, 10).p(LA, -80, 22, -10).p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0)
            .at(4, Ease.OUT).p(R, 14, -8, 4, 0, -3.2f, 0).p(B, 12, 16, 0).p(H, -8, 0, 0)
                  .p(RA, 24, 10, 18).p(LA, -96, 30, -12).p(RL, -34, 6, 6).p(LL, -30, -6, -6)
                  .p(FP, -36, 6, 0, 1, -9, 3)
            .at(5, Ease.SINE).p(R, 15, -8, 4, 0, -3.4f, 0).p(RA, 28, 10, 18)
            .at(6, Ease.SNAP).p(R, -10, 12, -2, 0, 1.2f, 1.6f).p(B, -8, -22, 0).p(H, -14, 0, 0)
                  .p(RA, -166, -18, 4).p(LA, 10, 0, -16).p(RL, 18, 4, 4).p(LL, -10, -6, -4)
                  .p(FP, 58, 14, 4, -3, 8, -5)
            .at(8, Ease.OUT).p(R, -12, 14, -2, 0, 1.8f, 1.4f).p(RA, -178, -20, 4).p(FP, 66, 16, 4, -3, 10, -4)
            .at(11, Ease.SINE).p(R, -6, 10, -1, 0, 0.8f, 1.0f).p(RA, -168, -18, 6)
            .at(15, Ease.IN_OUT).p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, 8, 0).p(H, 0, 0, 0)
                  .p(RA, -70, -20, 10).p(LA, -80, 22, -10).p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /** Returns the M1 clip for a combo move (defaults to SUCKER). */
    public static Clip of(final SoldierMove move) {
        // Switching on an enum throws NullPointerException when move is null, so callers must pass
        // a non-null move.
        return switch (move) {
            // Each listed M1 move maps to its own clip constant; a new move needs its own case
            // here or it falls through to the default clip.
            case ANT_M1_BULLET -> BULLET;
            case ANT_M1_DISC -> DISC;
            case ANT_M1_UPPER -> UPPER;
            // Every SoldierMove constant not listed above, including moves unrelated to this
            // combo, gets SUCKER, so an unmapped move plays the default strike instead of failing.
            default -> SUCKER;
        };
    }
}
