package com.melmelix.serum.anim.client;

import com.melmelix.client.anim.Ease;
import com.melmelix.serum.anim.SoldierMove;

/**
 * Keyframe clips for every {@link SoldierMove}. Keys drive the shared rig
 * parts (head, body, arms, legs, root and the two first-person hands) in
 * rig degrees and position units.
 */
public final class AgilityClips {

    /**
     * Short aliases for the rig parts so each key line fits on one row; R, FP and FO take six
     * values in .p (three rotation, three position), while the limb and head parts take three.
     */
    private static final Clip.Part H = Clip.Part.HEAD, B = Clip.Part.BODY,
            RA = Clip.Part.RIGHT_ARM, LA = Clip.Part.LEFT_ARM,
            RL = Clip.Part.RIGHT_LEG, LL = Clip.Part.LEFT_LEG,
            R = Clip.Part.ROOT, FP = Clip.Part.FP, FO = Clip.Part.FP_OTHER;

    /**
     * Length and impact tick of VAULT_LEAP, written here as plain numbers; they must match
     * Clip.of(24f) and mark(14f) below by hand, because nothing ties them together.
     */
    public static final int LEAP_LENGTH = 24;
    public static final int LEAP_IMPACT = 14;
    /**
     * Length and impact tick of KINETIC_SLAM; kept equal to Clip.of(22f) and mark(10f) below by
     * hand.
     */
    public static final int KINETIC_LENGTH = 22;
    public static final int KINETIC_IMPACT = 10;

    /**
     * Holds only constants and the lookup, so it is never instantiated.
     */
    private AgilityClips() { }

    /** The clip for a move; moves without a dedicated clip fall back to FOCUS. */
    static Clip of(SoldierMove move) {
        // Each SoldierMove with a dedicated clip maps to the constant of the same name; any other
        // value, including moves added later, falls through to FOCUS instead of returning null. A
        // null move throws NullPointerException at the switch.
        switch (move) {
            case SLIDE: return SLIDE;
            case VAULT: return VAULT;
            case WALL_RUN_LEFT: return WALL_RUN_LEFT;
            case WALL_RUN_RIGHT: return WALL_RUN_RIGHT;
            case WALL_KICK: return WALL_KICK;
            case FOCUS: return FOCUS;
            case VAULT_LEAP: return VAULT_LEAP;
            case KINETIC_SLAM: return KINETIC_SLAM;
            case MANTLE: return MANTLE;
            default: return FOCUS;
        }
    }

    /**
     * SLIDE — drop into a low roll, hold it, then recover.
     */
    public static final Clip SLIDE = Clip.of(20f)
            .blend(3f, 6f).hold(5f, 14f).pivot(0.75f)
            // 0 pre-roll: near-neutral trim
            .at(0)
                .p(R, 14, 0, 0, 0, -0.5f, 0)
                .p(RL, -30, 0, 3).p(LL, 15, 0, -3)
                .p(RA, -45, -10, 8).p(LA, -15, 0, -10)
                .p(B, 0, 0, 0).p(H, 0, 0, 0)
                .p(FP, 0, 6, 2, -2, 1, -1).p(FO, 0, 0, 0, 0, 0, 0)
            // 2 dropping: body leans back, legs scissor
            .at(2, Ease.SINE)
                .p(R, -10, 4, 0, 0, -3.5f, 0.5f)
                .p(RL, -20, 0, 6).p(LL, -30, 0, -4)
                .p(RA, -60, -16, 6).p(LA, 0, 0, -20)
                .p(H, 8, 0, 0)
                .p(FP, -4, 14, 5, -4, 2, -2)
            // 5 the roll: body low, arms wide
            .at(5, Ease.OUT)
                .p(R, -38, 6, 0, 0, -6.5f, 1)
                .p(RL, -22, 0, 9).p(LL, -52, 0, -3)
                .p(RA, -72, -22, 6).p(LA, 28, 0, -34)
                .p(B, 0, -6, 0).p(H, 24, -4, 0)
                .p(FP, -10, 20, 8, -5, 3, -3).p(FO, 6, 0, 0, 0, -2, 1)
            // 10 held low pose
            .at(10, Ease.SINE)
                .p(R, -36, 6, 0, 0, -6.2f, 1)
                .p(RL, -20, 0, 10).p(LL, -54, 0, -3)
                .p(RA, -74, -22, 6).p(LA, 30, 0, -36)
                .p(H, 22, -4, 0)
                .p(FP, -10, 21, 8, -5, 3, -3)
            // 14 end of the hold
            .at(14, Ease.SINE)
                .p(R, -37, 6, 0, 0, -6.4f, 1)
                .p(RL, -22, 0, 9).p(LL, -52, 0, -3)
                .p(RA, -72, -22, 6).p(LA, 28, 0, -34)
                .p(H, 24, -4, 0)
                .p(FP, -10, 20, 8, -5, 3, -3)
            // 17 rising out of the slide
            .at(17, Ease.IN_OUT)
                .p(R, 4, 2, 0, 0, -2.5f, 0.5f)
                .p(RL, -45, 0, 5).p(LL, 5, 0, -4)
                .p(RA, -50, -12, 8).p(LA, -10, 0, -14)
                .p(B, 0, -2, 0).p(H, 4, 0, 0)
                .p(FP, -4, 10, 3, -3, 2, -1).p(FO, 0, 0, 0, 0, 0, 0)
            // 20 recover
            .at(20, Ease.SINE)
                .p(R, 14, 0, 0, 0, -0.5f, 0)
                .p(RL, -25, 0, 3).p(LL, 15, 0, -3)
                .p(RA, -40, -8, 8).p(LA, -15, 0, -10)
                .p(B, 0, 0, 0).p(H, 0, 0, 0)
                .p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /**
     * VAULT — hand plant over an obstacle, legs tucked through, landing.
     * 5 keys over 8 ticks.
     */
    public static final Clip VAULT = Clip.of(8f)
            .blend(2f, 4f).pivot(0.85f)
            .at(0)
                .p(R, 18, 0, 0, 0, 0, 0)
                .p(LA, -55, 0, -8).p(RA, -25, 0, 10)
                .p(RL, -35, 0, 3).p(LL, 20, 0, -3)
                .p(B, 0, 0, 0).p(H, -6, 0, 0)
                .p(FO, 0, 0, 0, 0, 0, 0).p(FP, 0, 0, 0, 0, 0, 0)
            // takeoff: left hand reaches forward, legs lift
            .at(2, Ease.OUT)
                .p(R, 26, 6, -28, 0, 5.5f, 1)
                .p(LA, -100, 6, -14).p(RA, -40, 0, 48)
                .p(RL, -88, 0, 22).p(LL, -72, 0, 10)
                .p(B, 0, 8, 0).p(H, -14, 0, 8)
                .p(FO, 22, 0, 4, 0, -4, -3).p(FP, 8, 0, -12, 2, 2, 0)
            // the plant: body rolled sideways over the hand, legs tucked
            .at(4, Ease.SINE)
                .p(R, 14, 10, -48, 0, 8.5f, 2)
                .p(LA, -70, 6, -28).p(RA, -32, 0, 62)
                .p(RL, -96, 0, 30).p(LL, -90, 0, 18)
                .p(B, 0, 10, 0).p(H, -10, 0, 14)
                .p(FO, 26, 0, 6, 0, -5, -2).p(FP, 6, 0, -16, 3, 3, 0)
            // clearing: body unrolls, legs come down
            .at(6, Ease.SINE)
                .p(R, 10, 4, -16, 0, 3, 1)
                .p(LA, -40, 0, -20).p(RA, -28, 0, 30)
                .p(RL, -50, 0, 10).p(LL, -18, 0, 2)
                .p(B, 0, 4, 0).p(H, -4, 0, 4)
                .p(FO, 6, 0, 0, 0, -1, 0).p(FP, 2, 0, -4, 1, 1, 0)
            // landing
            .at(8, Ease.SINE)
                .p(R, 18, 0, 0, 0, 0, 0)
                .p(LA, -25, 0, -8).p(RA, -22, 0, 10)
                .p(RL, -20, 0, 3).p(LL, 12, 0, -3)
                .p(B, 0, 0, 0).p(H, -4, 0, 0)
                .p(FO, 0, 0, 0, 0, 0, 0).p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /** Right-leg Z angle per wall-run frame (13 frames, first equals last). */
    private static final float[] WALL_LEG_Z =
            {6.0f, 6.0f, 6.0f, 6.9f, 4.3f, 3.7f, 4.2f, 1.8f, 1.0f, 1.9f, 6.0f, 6.0f, 6.0f};
    /** Right-arm rotation (x, y, z) per wall-run frame (13 frames, first equals last). */
    private static final float[][] WALL_ARM = {
            {-55, 12, 38}, {-63.3f, 26, 32}, {-71.7f, 40, 22}, {-80, 56, 10},
            {-71.7f, 52, 16}, {-63.3f, 48, 20}, {-55, 42, 24}, {-46.7f, 38, 28},
            {-38.3f, 32, 28}, {-30, 26, 28}, {-38.3f, 12, 24}, {-46.7f, 8, 26},
            {-55, 12, 38}};
    /**
     * Must stay declared before WALL_RUN_LEFT: static fields initialise in textual order, and
     * WALL_RUN_LEFT mirrors this clip, so moving it below would hand mirrored() a null receiver
     * during class initialisation.
     */
    public static final Clip WALL_RUN_RIGHT = wallRun();

    /**
     * WALL_RUN_RIGHT — a 12-tick looping run cycle, one key per tick. Legs
     * and the left arm swing on a cosine of the cycle phase, the right arm
     * follows the WALL_ARM table, and the root leans into the wall.
     */
    private static Clip wallRun() {
        // The loop flag makes the cycle repeat, and unsided is set so the clip is not flipped by
        // hand side; WALL_RUN_LEFT gets its side only through mirrored().
        Clip.Builder b = Clip.of(12f).loop().blend(4f, 5f).unsided();
        // Runs i from 0 to 12 inclusive, giving 13 keys on a 12-tick loop; key 12 lands at phase
        // 2π, where cos and sin equal their values at i = 0, so the last key matches the first and
        // the loop wraps without a jump.
        for (int i = 0; i <= 12; i++) {
            // Phase in radians, one full turn per 12 ticks: i = 3 gives π/2 and c = 0, i = 6 gives
            // π and c = -1.
            double th = 2.0 * Math.PI * i / 12.0;
            float c = (float) Math.cos(th), s = (float) Math.sin(th);
            // Cosine of twice the phase makes the root bob two times per stride, one per footfall;
            // at i = 0 the bob term is -0.6 - 1.2 = -1.8, at i = 3 it is -0.6 + 1.2 = 0.6.
            float c2 = (float) Math.cos(2 * th);
            // WALL_ARM and WALL_LEG_Z are indexed by i, so both tables must keep exactly 13 rows
            // (0 through 12) or this loop throws ArrayIndexOutOfBoundsException while the class
            // initialises; their last rows repeat the first for the same seamless wrap.
            float[] ar = WALL_ARM[i];
            // Linear easing between the per-tick keys, since the cosine sampling already supplies
            // the curve and any extra easing would flatten the motion at every tick.
            b.at(i, Ease.LINEAR)
                // legs swing in opposition
                .p(RL, -20 - 52 * c, 0, WALL_LEG_Z[i])
                .p(LL, -20 + 52 * c, 0, -3)
                // wall-side arm from the table
                .p(RA, ar[0], ar[1], ar[2])
                .p(LA, -15 - 55 * c, 14 * (1 + c) * 0.5f, -10)
                // body and head sway with the stride
                .p(B, 0, 8 * c, 0)
                .p(H, -12, 4 * c, 22)
                // root leans toward the wall and bobs twice per cycle
                .p(R, 12, 4 * c, -28 + 1.5f * s, -4.5f, -0.6f - 1.2f * c2, 0);
        }
        return b.build();
    }

    /**
     * Left wall run is the right one mirrored rather than authored separately, so any change to
     * wallRun() or the WALL_ARM and WALL_LEG_Z tables carries over to both sides; only this line
     * needs to change if the left side ever needs its own keys.
     */
    public static final Clip WALL_RUN_LEFT = WALL_RUN_RIGHT.mirrored();

    /**
     * WALL_KICK — crouch, tuck both legs up, kick off with both arms
     * thrown overhead, then settle.
     */
    public static final Clip WALL_KICK = Clip.of(12f)
            .blend(2f, 6f).unsided()
            .at(0)
                .p(R, 12, 0, 0, 0, 0, 0)
                .p(RL, -40, 0, 4).p(LL, -10, 0, -4)
                .p(RA, -30, 0, 20).p(LA, -30, 0, -20)
                .p(H, 0, 0, 0)
            .at(2, Ease.OUT)
                .p(R, 18, 0, 0, 0, 1, 0)
                .p(RL, -92, 0, 8).p(LL, -80, 0, -8)
                .p(RA, -55, 0, 28).p(LA, -55, 0, -28)
                .p(H, -8, 0, 0)
            .at(5, Ease.OUT)
                .p(R, -14, 0, 0, 0, 2, 0)
                .p(RL, 18, 0, 6).p(LL, 6, 0, -6)
                .p(RA, -150, 0, 18).p(LA, -150, 0, -18)
                .p(H, 10, 0, 0)
            .at(8, Ease.SINE)
                .p(R, -6, 0, 0, 0, 1, 0)
                .p(RL, -20, 0, 6).p(LL, 4, 0, -6)
                .p(RA, -95, 0, 30).p(LA, -95, 0, -30)
                .p(H, 4, 0, 0)
            .at(12, Ease.SINE)
                .p(R, 2, 0, 0, 0, 0, 0)
                .p(RL, -18, 0, 4).p(LL, 6, 0, -4)
                .p(RA, -35, 0, 14).p(LA, -35, 0, -14)
                .p(H, 0, 0, 0)
            .build();

    /**
     * FOCUS — raise the arms into a guard, scan the head from one side to
     * the other, then return to neutral. First and last keys match.
     */
    public static final Clip FOCUS = Clip.of(18f)
            .blend(3f, 5f)
            .at(0)
                .p(R, 0, 0, 0, 0, 0, 0)
                .p(RA, -35, -6, 8).p(LA, -20, 0, -8)
                .p(H, 0, 0, 0).p(B, 0, 0, 0)
                .p(RL, -4, 0, 4).p(LL, 4, 0, -4)
                .p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
            // 3 guard up, head and body turned one way
            .at(3, Ease.OUT)
                .p(R, 4, 0, 0, 0, -1.2f, 0)
                .p(RA, -78, -26, 6).p(LA, -55, 20, -10)
                .p(H, -4, 32, 0).p(B, 0, 10, 0)
                .p(RL, -12, 0, 8).p(LL, 10, 0, -8)
                .p(FP, 6, 16, 6, -4, 3, -2).p(FO, 4, 0, 0, 0, 1, 0)
            // 11 head and body turned the other way
            .at(11, Ease.SINE)
                .p(R, 4, 0, 0, 0, -1.2f, 0)
                .p(H, -4, -32, 0).p(B, 0, -10, 0)
                .p(FP, 6, 18, 6, -4, 3, -2)
            // 14 back to centre, guard still up
            .at(14, Ease.SINE)
                .p(H, -2, 0, 0).p(B, 0, 0, 0)
                .p(RA, -76, -24, 6).p(LA, -50, 18, -10)
                .p(R, 3, 0, 0, 0, -1, 0)
                .p(FP, 6, 16, 6, -4, 3, -2)
            // 18 neutral
            .at(18, Ease.SINE)
                .p(R, 0, 0, 0, 0, 0, 0)
                .p(RA, -35, -6, 8).p(LA, -20, 0, -8)
                .p(H, 0, 0, 0).p(B, 0, 0, 0)
                .p(RL, -4, 0, 4).p(LL, 4, 0, -4)
                .p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
            .build();

    /**
     * VAULT_LEAP — crouch, spring up with the arms overhead, tuck in the
     * air, slam down at the impact mark (tick 14), then recover.
     */
    public static final Clip VAULT_LEAP = Clip.of(24f)
            .blend(2f, 5f).hold(6f, 10f).mark(14f)
            // s0 crouch, arms swung back
            .at(0)
                .p(R, 10, 0, 0, 0, -2.5f, 0)
                .p(RL, -40, 0, 4).p(LL, -18, 0, -4)
                .p(RA, 25, 0, 14).p(LA, 25, 0, -14)
                .p(B, 0, 0, 0).p(H, -6, 0, 0)
                .p(FP, 0, 0, 0, 0, -2, 0).p(FO, 0, 0, 0, 0, 0, 0)
            // s3 spring: arms thrown overhead, body rises
            .at(3, Ease.OUT)
                .p(R, -8, 0, 0, 0, 2, 0)
                .p(RL, 12, 0, 4).p(LL, 22, 0, -4)
                .p(RA, -155, 0, 14).p(LA, -140, 0, -18)
                .p(H, 4, 0, 0)
                .p(FP, 40, 0, -6, -1, 8, 3).p(FO, 20, 0, 0, 0, 3, 0)
            // s6 airborne tuck, knees drawn up
            .at(6, Ease.SINE)
                .p(R, 14, 0, 0, 0, 2.5f, 0)
                .p(RL, -96, 0, 6).p(LL, -86, 0, -6)
                .p(RA, -170, 0, 8).p(LA, -125, 0, -24)
                .p(B, 0, -6, 0).p(H, -10, 0, 0)
                .p(FP, 55, 0, -10, -2, 10, 4).p(FO, 15, 0, 0, 0, 2, 0)
            // s10 end of the held tuck
            .at(10, Ease.SINE)
                .p(R, 22, 0, 0, 0, 2, 0)
                .p(RL, -92, 0, 6).p(LL, -80, 0, -6)
                .p(RA, -172, 0, 8).p(LA, -120, 0, -26)
                .p(H, -14, 0, 0)
                .p(FP, 56, 0, -10, -2, 10, 4)
            // s12 descending, leaning forward
            .at(12, Ease.IN)
                .p(R, 30, 0, 4, 0, 1, 0)
                .p(RL, -60, 0, 6).p(LL, -38, 0, -6)
                .p(RA, -178, -6, 4).p(LA, -60, 0, -40)
                .p(B, 0, -10, 0).p(H, -18, 0, 0)
                .p(FP, 62, 0, -12, -2, 12, 5).p(FO, 25, 0, 0, 1, 4, 2)
            // s14 impact
            .at(14, Ease.SNAP)
                .p(R, 38, 0, 6, 0, -4.5f, 1)
                .p(RL, -82, 0, 8).p(LL, -18, 0, -6)
                .p(RA, -42, -10, 6).p(LA, 25, 0, -38)
                .p(B, 0, -14, 0).p(H, -24, 0, 0)
                .p(FP, -45, 0, 20, -1, -10, -8).p(FO, 25, 0, 0, 2, 3, 2)
            // s17 post-impact settle
            .at(17, Ease.SINE)
                .p(R, 34, 0, 5, 0, -4, 1)
                .p(RA, -44, -10, 6).p(LA, 20, 0, -34)
                .p(FP, -42, 0, 18, -1, -9, -7)
            // s24 recover
            .at(24, Ease.SINE)
                .p(R, 4, 0, 0, 0, -0.5f, 0)
                .p(RL, -12, 0, 4).p(LL, 6, 0, -4)
                .p(RA, -30, 0, 8).p(LA, -15, 0, -8)
                .p(B, 0, 0, 0).p(H, 0, 0, 0)
                .p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
            .build();

    /**
     * KINETIC_SLAM — both arms wound up overhead, held, then slammed down
     * at the impact mark (tick 10), followed by a recover.
     */
    public static final Clip KINETIC_SLAM = Clip.of(22f)
            .blend(3f, 6f).hold(6f, 8f).mark(10f)
            // brace
            .at(0)
                .p(R, 6, 0, 0, 0, -1.5f, 0)
                .p(RA, -30, 0, 10).p(LA, -25, 0, -10)
                .p(RL, -22, 0, 4).p(LL, -8, 0, -4)
                .p(B, 0, 0, 0).p(H, 0, 0, 0)
                .p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
            // wind-up: arms raised overhead
            .at(3, Ease.OUT)
                .p(R, -6, 0, 0, 0, 1.5f, 0)
                .p(RA, -165, 10, -14).p(LA, -160, -10, 14)
                .p(RL, -55, 0, 5).p(LL, -35, 0, -5)
                .p(H, 6, 0, 0)
                .p(FP, 55, 0, 0, -2, 10, 3).p(FO, 50, 0, 0, 2, 9, 3)
            // peak of the wind-up, held
            .at(6, Ease.SINE)
                .p(R, -10, 0, 0, 0, 2, 0)
                .p(RA, -176, 10, -16).p(LA, -172, -10, 16)
                .p(RL, -72, 0, 5).p(LL, -52, 0, -5)
                .p(H, 8, 0, 0)
                .p(FP, 62, 0, 0, -2, 12, 4).p(FO, 58, 0, 0, 2, 11, 4)
            .at(8, Ease.LINEAR)
                .p(R, -4, 0, 0, 0, 1.5f, 0)
                .p(RA, -178, 10, -16).p(LA, -175, -10, 16)
                .p(FP, 64, 0, 0, -2, 12, 4).p(FO, 60, 0, 0, 2, 11, 4)
            // the slam
            .at(10, Ease.SNAP)
                .p(R, 30, 0, 0, 0, -5.5f, 0.5f)
                .p(RA, -48, 10, -10).p(LA, -52, -10, 10)
                .p(RL, -80, 0, 6).p(LL, 30, 0, -4)
                .p(B, 0, 0, 0).p(H, -26, 0, 0)
                .p(FP, -48, 0, 0, -1, -11, -8).p(FO, -44, 0, 0, 1, -10, -7)
            // post-impact settle
            .at(15, Ease.SINE)
                .p(R, 28, 0, 0, 0, -5, 0.5f)
                .p(RA, -50, 10, -10).p(LA, -54, -10, 10)
                .p(FP, -46, 0, 0, -1, -10, -8).p(FO, -42, 0, 0, 1, -9, -7)
            .at(22, Ease.SINE)
                .p(R, 2, 0, 0, 0, -0.5f, 0)
                .p(RA, -28, 0, 8).p(LA, -18, 0, -8)
                .p(RL, -8, 0, 4).p(LL, 6, 0, -4)
                .p(B, 0, 0, 0).p(H, 0, 0, 0)
                .p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
            .build();

    /**
     * MANTLE — climb onto a ledge: both hands reach up and grip, the body
     * pulls up, one leg steps over, then stand.
     */
    public static final Clip MANTLE = Clip.of(10f)
            .blend(1f, 4f).hold(3f, 4f).pivot(0.9f).unsided()
            // reach: both arms up toward the ledge
            .at(0)
                .p(R, -4, 0, 0, 0, 0, 0)
                .p(RA, -150, 0, 10).p(LA, -150, 0, -10)
                .p(RL, 8, 0, 3).p(LL, -6, 0, -3)
                .p(B, 0, 0, 0).p(H, -20, 0, 0)
                .p(FP, 30, 0, -4, 0, 5, 0).p(FO, 30, 0, 4, 0, 5, 0)
            // hands grip the ledge
            .at(2, Ease.OUT)
                .p(R, 4, 0, 0, 0, 0.5f, 0)
                .p(RA, -172, 0, 14).p(LA, -172, 0, -14)
                .p(RL, 12, 0, 4).p(LL, -14, 0, -4)
                .p(H, -24, 0, 0)
                .p(FP, 48, 0, -6, 0, 9, 1).p(FO, 48, 0, 6, 0, 9, 1)
            // end of the hold, starting the pull
            .at(4, Ease.SINE)
                .p(R, 8, 0, 0, 0, 0.5f, 0.5f)
                .p(RA, -165, 0, 18).p(LA, -165, 0, -18)
                .p(RL, 4, 0, 4).p(LL, -22, 0, -4)
                .p(H, -26, 0, 0)
                .p(FP, 44, 0, -6, 0, 8, 1).p(FO, 44, 0, 6, 0, 8, 1)
            // press: arms push down, right knee comes up
            .at(6, Ease.IN_OUT)
                .p(R, 28, 0, 0, 0, -1, 1.5f)
                .p(RA, -70, 0, 34).p(LA, -70, 0, -34)
                .p(RL, -85, 0, 6).p(LL, 10, 0, -4)
                .p(B, 0, 0, 0).p(H, -30, 0, 0)
                .p(FP, 10, 0, -10, 0, 2, -1).p(FO, 10, 0, 10, 0, 2, -1)
            // over the ledge: arms behind, both legs drawn up
            .at(8, Ease.SINE)
                .p(R, 22, 0, 0, 0, -2.5f, 2)
                .p(RA, -20, 0, 26).p(LA, -20, 0, -26)
                .p(RL, -70, 0, 5).p(LL, -45, 0, -5)
                .p(H, -22, 0, 0)
                .p(FP, -12, 0, -6, 0, -3, 0).p(FO, -12, 0, 6, 0, -3, 0)
            // standing
            .at(10, Ease.SINE)
                .p(R, 4, 0, 0, 0, -0.5f, 0)
                .p(RA, -20, 0, 8).p(LA, -15, 0, -8)
                .p(RL, -12, 0, 4).p(LL, 6, 0, -4)
                .p(B, 0, 0, 0).p(H, 0, 0, 0)
                .p(FP, 0, 0, 0, 0, 0, 0)
                .p(FO, 0, 0, 0, 0, 0, 0)
            .build();
}
