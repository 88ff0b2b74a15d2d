package com.melmelix.serum.anim.client;

import com.melmelix.client.anim.Ease;
import com.melmelix.serum.anim.SoldierMove;

/**
 * Melee keyframe library for the soldier and shield M1s. Each clip is a strike
 * built on the aiming pose: windup, the hit frame(s), recover, then a return to rest.
 */
public final class SoldierM1Clips {

    /**
     * Holds constants only and is never instantiated.
     */
    private SoldierM1Clips() {}

    /**
     * Short aliases keep the keyframe tables readable. FP and FO are the only parts given six
     * values, while the other parts take three, except ROOT, which also takes six. So the argument
     * count of a p(...) call depends on the part, and swapping a part alias without adjusting its
     * argument list changes the meaning of every value.
     */
    private static final Clip.Part H = Clip.Part.HEAD, B = Clip.Part.BODY,
            RA = Clip.Part.RIGHT_ARM, LA = Clip.Part.LEFT_ARM,
            RL = Clip.Part.RIGHT_LEG, LL = Clip.Part.LEFT_LEG, R = Clip.Part.ROOT, FP = Clip.Part.FP, FO = Clip.Part.FP_OTHER;

    /** JAB — quick right jab, whole body leans in toward the fist; small head snap. */
    public static final Clip JAB = Clip.of(9)
            .blend(1, 4).at(0)
            .p(R, 2, -8, 0, 0, -0.8f, -0.4f)
            .p(B, 2, 20, 0).p(H, 0, 0, 0).p(RA, -72, 18, 14).p(LA, -96, 28, -10)
            .p(RL, 16, 10, 5).p(LL, -20, -6, -5).p(FP, 4, -8, 0, 2, -3, 5)
            .at(2, Ease.OUT)
            .p(R, 1, -10, 0, 0, -0.9f, -0.6f)
            .p(B, 1, 24, 0).p(RA, -66, 22, 16).p(FP, 2, -12, 0, 3, -4, 6)
            .at(3, Ease.SNAP)                       // contact
            .p(R, 6, 12, 0, 0, -0.8f, 1.6f)
            .p(B, 4, -26, 0).p(H, 2, 0, 0).p(RA, -92, -6, 2).p(LA, -102, 32, -12)
            .p(RL, 14, -14, 5).p(LL, -22, -4, -5).p(FP, 8, 12, 0, -4, 2, -10)
            .at(5, Ease.OUT)
            .p(R, 6, 14, 0, 0, -0.8f, 1.3f).p(B, 4, -30, 0).p(RA, -90, -10, 3).p(FP, 8, 13, 0, -4, 2, -8)
            .at(9, Ease.SINE)
            .p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, 10, 0).p(H, 0, 0, 0).p(RA, -80, -22, 10)
            .p(LA, -88, 26, -10).p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /** KICK — fast front kick with the left leg. */
    public static final Clip KICK = Clip.of(12)
            .blend(1, 4).at(0)
            .p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, 10, 0).p(H, 0, 0, 0).p(RA, -80, -22, 10)
            .p(LA, -88, 26, -10).p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0)
            .at(3, Ease.OUT)
            .p(R, -8, 6, 0, 0, 0.2f, -0.8f).p(B, -6, 14, 0).p(H, 4, 0, 0)
            .p(RA, -92, -30, 14).p(LA, -76, 20, -16).p(RL, 6, 6, 4).p(LL, -70, -10, -4).p(FP, 8, 6, 0, -1, 1, 3)
            .at(5, Ease.SNAP)                        // strike — leg fully extended
            .p(R, -16, 8, 0, 0, 0.4f, 1.4f).p(B, -10, 16, 0).p(H, 8, 0, 0)
            .p(RA, -86, -34, 18).p(LA, -40, 18, -26).p(RL, 10, 6, 4).p(LL, -96, -4, -3).p(FP, 10, 8, 0, -1, 2, 2)
            .at(7, Ease.OUT)                         // hold the extension
            .p(R, -15, 8, 0, 0, 0.3f, 1.2f).p(LL, -90, -4, -3)
            .at(9, Ease.IN_OUT)
            .p(R, -4, 4, 0, 0, -0.2f, 0.4f).p(LL, -40, -8, -4).p(LA, -70, 22, -16)
            .at(12, Ease.SINE)
            .p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, 10, 0).p(H, 0, 0, 0).p(RA, -80, -22, 10)
            .p(LA, -88, 26, -10).p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /** ELBOW — the right arm cocks high out to the side, then whips down and across to the strike while the
     *  body lunges forward; the left arm stays out of the way and the right leg drives the lunge. */
    public static final Clip ELBOW = Clip.of(10)
            .blend(1, 4).at(0)
            .p(R, 2, -10, 0, 0, -0.9f, 0).p(B, 2, 22, 0).p(H, 0, 0, 0)
            .p(RA, -88, 40, 12)     // right arm up off to the side, bent high
            .p(LA, -96, 28, -10)
            .p(RL, 16, 10, 5).p(LL, -20, -6, -5).p(FP, 14, -36, -24, 5, 2, 2)
            .at(2, Ease.OUT)        // windup — cock the arm high
            .p(R, 2, -14, 0, 0, -1.0f, -0.3f).p(B, 2, 28, 0).p(RA, -90, 52, 10).p(FP, 18, -44, -30, 6, 3, 3)
            .at(4, Ease.SNAP)       // strike — whip the arm down/in, torso heaves forward
            .p(R, 6, 18, 0, 0, -0.9f, 1.2f).p(B, 4, -36, 0).p(H, 2, 0, 0)
            .p(RA, -94, -84, 0)     // arm swings down and across
            .p(LA, -100, 34, -12).p(RL, 16, -16, 5).p(LL, -24, -4, -5).p(FP, 20, 58, 40, -7, 2, -4)  // full down-and-in whip
            .at(6, Ease.OUT)        // hold the strike
            .p(R, 7, 22, 0, 0, -0.9f, 1.0f).p(B, 5, -40, 0).p(RA, -92, -92, -2).p(FP, 18, 64, 44, -8, 1, -3)
            .at(10, Ease.SINE)
            .p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, 10, 0).p(H, 0, 0, 0).p(RA, -80, -22, 10)
            .p(LA, -88, 26, -10).p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /** UPPERCUT — crouch low with the left arm drawn back, then drive up and swing the left arm high overhead,
     *  hold, and settle back to guard. */
    public static final Clip UPPERCUT = Clip.of(17)
            .blend(1, 5).at(0)
            .p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, 10, 0).p(H, 0, 0, 0).p(RA, -80, -22, 10).p(LA, -88, 26, -10)
            .p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
            .at(4, Ease.OUT)        // crouch and load the left arm low
            .p(R, 14, 8, -4, 0, -3.4f, 0).p(B, 12, -18, 0).p(H, -8, 0, 0).p(RA, -98, -34, 12)
            .p(LA, 22, -10, -18).p(RL, -30, 8, 6).p(LL, -36, -6, -6).p(FP, 6, 6, 0, -1, 0, 2)
            .p(FO, -36, -6, 0, -1, -9, 3)
            .at(5, Ease.SINE)
            .p(R, 15, 8, -4, 0, -3.6f, 0).p(LA, 26, -10, -18)
            .at(7, Ease.SNAP)       // drive up — left arm swings high
            .p(R, -10, -12, 2, 0, 1.2f, 1.6f).p(B, -8, 22, 0).p(H, -14, 0, 0)
            .p(RA, 10, 0, 16).p(LA, -168, 18, -4).p(RL, 18, 4, 4).p(LL, -10, -6, -4)
            .p(FP, -18, -10, 0, 3, -6, 4)
            .p(FO, 58, -14, -4, 3, 8, -5)
            .at(9, Ease.OUT)
            .p(R, -12, -14, 2, 0, 1.8f, 1.4f).p(B, -10, 24, 0).p(H, -16, 0, 0).p(LA, -178, 20, -4)
            .p(FO, 66, -16, -4, 3, 10, -4)
            .at(12, Ease.SINE)
            .p(R, -8, -10, 1, 0, 1.0f, 1.0f).p(LA, -170, 18, -6)
            .at(17, Ease.IN_OUT)    // back to guard
            .p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, 10, 0).p(H, 0, 0, 0).p(RA, -80, -22, 10).p(LA, -88, 26, -10)
            .p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
            .build();

    /** BASH — shield bash: a short draw back, a snap across to the front with the torso turning into it,
     *  a brief hold, then a fade back to rest. */
    public static final Clip BASH = Clip.of(11)
            .blend(1, 4).at(0)
            .p(R, 2, 10, 0, 0, -0.8f, -0.4f).p(B, 2, -20, 0).p(H, 0, 0, 0).p(RA, -96, -58, -6).p(LA, -40, 10, -14)
            .p(RL, 16, 8, 5).p(LL, -20, -6, -5).p(FP, 10, 42, 28, -6, 1, 2)
            .at(3, Ease.OUT)
            .p(R, 1, 14, 0, 0, -1.0f, -0.6f).p(B, 1, -26, 0).p(RA, -104, -68, -10).p(FP, 14, 50, 32, -7, 2, 3)
            .at(4, Ease.SNAP)       // bash — swing across to the front
            .p(R, 8, -14, 0, 0, -1.0f, 1.6f).p(B, 6, 24, 0).p(H, 3, 0, 0).p(RA, -92, 26, 4).p(LA, 12, 0, -26)
            .p(RL, 12, 8, 5).p(LL, -26, -6, -5).p(FP, -6, -26, -36, 5, -1, -8)
            .at(6, Ease.OUT)        // hold the bash
            .p(R, 9, -16, 0, 0, -1.1f, 1.4f).p(B, 7, 28, 0).p(RA, -86, 38, 6).p(FP, -10, -30, -38, 6, -2, -6)
            .at(11, Ease.SINE)      // back to rest
            .p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, -6, 0).p(H, 0, 0, 0).p(RA, -76, -30, 8).p(LA, -40, 10, -12)
            .p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /** ROUNDHOUSE — gather, sweep the right leg round with the head and torso turning, hold the sweep,
     *  recover to rest. */
    public static final Clip ROUNDHOUSE = Clip.of(14)
            .blend(1, 5).at(0)
            .p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, -6, 0).p(H, 0, 0, 0).p(RA, -76, -30, 8).p(LA, -40, 10, -12)
            .p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0)
            .at(3, Ease.OUT)        // gather and counter-swing
            .p(R, 2, -14, 2, 0, -1.0f, 0).p(B, 0, 14, 0).p(H, 0, 10, 0).p(RA, -60, -10, 16)
            .p(LA, -70, 20, -18).p(RL, 26, 6, 4).p(LL, -12, -6, -4).p(FP, -6, -10, -6, 2, -2, 2)
            .at(6, Ease.SNAP)       // sweep — leg swings round, head and torso follow
            .p(R, -6, 44, -16, 0, 0.2f, 0.8f).p(B, -4, -10, 0).p(H, 0, 40, 0)
            .p(RA, 24, 0, 46).p(LA, -64, 40, -20).p(RL, -84, 0, 66).p(LL, 6, 0, -4)
            .p(FP, -14, -34, -12, 5, -4, 3)
            .at(8, Ease.OUT)        // hold the sweep
            .p(R, -6, 52, -16, 0, 0.2f, 0.6f).p(H, 0, 46, 0).p(RL, -80, -10, 68)
            .at(11, Ease.IN_OUT)    // release
            .p(R, 2, 18, -4, 0, -0.5f, 0.2f).p(H, 0, 16, 0).p(RL, -20, 4, 16).p(RA, -40, -10, 20)
            .at(14, Ease.SINE)      // land back at rest
            .p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, -6, 0).p(H, 0, 0, 0).p(RA, -76, -30, 8).p(LA, -40, 10, -12)
            .p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /** TOSS: arm loaded back over the shoulder, a big hurling fling forward, a second flick, settle. */
    public static final Clip TOSS = Clip.of(18)
            .blend(1, 5).at(0)
            .p(R, 2, -6, 0, 0, -0.6f, 0).p(B, 0, -16, 0).p(H, 0, 0, 0).p(RA, -70, -46, 4)
            .p(LA, -50, 0, -16).p(RL, 10, 6, 6).p(LL, -14, -6, -6).p(FP, 0, 20, 12, -3, -1, 2)
            .at(3, Ease.OUT)        // load back over the shoulder
            .p(R, 4, -20, -3, 0, -1.2f, -0.4f).p(B, 0, -36, 0).p(RA, -66, -84, 10)
            .p(LA, -140, 10, 26).p(RL, -12, 0, 10).p(LL, 14, 0, -10).p(FP, 0, 42, 26, -7, -3, 3)
            .at(4, Ease.SNAP)       // hurl forward
            .p(R, 6, 12, 3, 0, -1.0f, 0.8f).p(B, 0, 26, 0).p(RA, -92, 40, 22)
            .p(LA, -40, 0, -30).p(RL, -8, 0, 9).p(LL, 12, 0, -9).p(FP, 5, -40, -18, 5, 1, -4)
            .at(6, Ease.OUT)        // follow through
            .p(B, 0, 30, 0).p(RA, -88, 52, 20)
            .p(FP, 2, -48, -12, 6, -1, -3)
            .at(12, Ease.SINE)      // ease back
            .p(R, 4, 6, 1, 0, -0.8f, 0.6f).p(B, 0, 10, 0).p(RA, -86, 6, 14).p(LA, -40, 0, -22)
            .p(FP, 4, -6, -4, 1, 1, -4)
            .at(13, Ease.SNAP)      // second flick
            .p(R, -3, 4, 0, 0, -0.9f, -0.8f).p(B, 0, 4, 0).p(RA, -104, -18, 8).p(FP, 12, 10, 4, -1, 2, 3)
            .at(15, Ease.OUT)
            .p(R, 3, 0, 0, 0, -0.8f, 0).p(RA, -80, -28, 8).p(FP, 2, 4, 0, 0, 0, 1)
            .at(18, Ease.SINE)      // back to rest
            .p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, -6, 0).p(H, 0, 0, 0).p(RA, -76, -30, 8).p(LA, -40, 10, -12)
            .p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /** SLAM — two-handed overhead shield slam pivoted at 0.75 of the height: crouch, raise both arms high
     *  overhead, slam down with the body pitching forward, hold the follow-through, return to rest. */
    public static final Clip SLAM = Clip.of(20)
            .blend(1, 6).pivot(0.75f)
            .at(0)
            .p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, -6, 0).p(H, 0, 0, 0).p(RA, -76, -30, 8).p(LA, -40, 10, -12)
            .p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
            .at(2, Ease.OUT)        // crouch
            .p(R, 12, 0, 0, 0, -2.6f, 0).p(B, 8, 0, 0).p(H, -4, 0, 0).p(RA, -40, -20, 14)
            .p(LA, -40, 20, -14).p(RL, -28, 4, 6).p(LL, -28, -4, -6).p(FP, -24, 6, 0, -1, -6, 2)
            .p(FO, -24, -6, 0, 1, -6, 2)
            .at(5, Ease.OUT)        // raise both arms overhead
            .p(R, -10, 0, 0, 0, 0.4f, -0.6f).p(B, -10, 0, 0).p(H, -16, 0, 0).p(RA, -170, -8, 6).p(LA, -166, 22, -6)
            .p(RL, -44, 0, 5).p(LL, 4, 0, -5).p(FP, 60, 8, 0, -2, 10, 2).p(FO, 56, -10, 0, 2, 10, 2)
            .at(8, Ease.SINE)       // peak of the windup
            .p(R, -14, 0, 0, 0, 0.7f, -0.8f).p(B, -14, 0, 0).p(H, -18, 0, 0).p(RA, -184, -8, 4).p(LA, -180, 22, -4)
            .p(RL, -52, 0, 5).p(LL, 8, 0, -5).p(FP, 68, 8, 0, -2, 12, 3).p(FO, 64, -10, 0, 2, 12, 3)
            .at(10, Ease.SNAP)      // slam down
            .p(R, 32, 0, 0, 0, -7.6f, 1.6f).p(B, 8, 0, 0).p(H, -28, 0, 0).p(RA, -44, -10, 4).p(LA, -40, 18, -4)
            .p(RL, 50, 0, 8).p(LL, -94, 0, -6).p(FP, -48, 10, 0, -3, -7, -6).p(FO, -44, -12, 0, 3, -7, -6)
            .at(13, Ease.OUT)       // follow-through
            .p(R, 34, 0, 0, 0, -8.2f, 1.6f).p(RA, -38, -10, 4).p(LA, -34, 18, -4)
            .p(FP, -52, 10, 0, -3, -8, -5).p(FO, -48, -12, 0, 3, -8, -5)
            .at(15, Ease.SINE)      // hold
            .p(R, 32, 0, 0, 0, -7.8f, 1.4f)
            .at(20, Ease.IN_OUT)    // back to rest
            .p(R, 4, 0, 0, 0, -0.8f, 0).p(B, 2, -6, 0).p(H, 0, 0, 0).p(RA, -76, -30, 8)
            .p(LA, -40, 10, -12).p(RL, 14, 8, 5).p(LL, -18, -6, -5).p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
            .build();

    /**
     * Picks the clip for a move. Any move without its own case, including any move added later,
     * falls through to JAB rather than failing, so a new soldier or shield M1 plays the jab until
     * it gets a case here. A null move throws a NullPointerException at the switch, because a Java
     * switch on an enum dereferences its argument.
     */
    public static Clip of(SoldierMove m) {
        switch (m) {
            case SOLDIER_M1_KICK:      return KICK;
            case SOLDIER_M1_ELBOW:     return ELBOW;
            case SOLDIER_M1_UPPERCUT:  return UPPERCUT;
            case SHIELD_M1_BASH:       return BASH;
            case SHIELD_M1_ROUNDHOUSE: return ROUNDHOUSE;
            case SHIELD_M1_TOSS:       return TOSS;
            case SHIELD_M1_SLAM:       return SLAM;
            // JAB is the fallback clip and also the clip for whatever move maps to the jab, so
            // changing JAB changes every unmatched move as well.
            default:                   return JAB;
        }
    }
}
