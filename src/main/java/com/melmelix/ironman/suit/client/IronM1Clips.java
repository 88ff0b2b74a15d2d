/*
 * Holds one suit's attack animations as fixed keyframe tables and maps each attack move to one of
 * them. Each clip is built once, when the class is initialised, through a chain on the Clip
 * builder: a total length, a blend pair, then keyframes placed with at() and filled with p(). Each
 * clip's last keyframe falls exactly on its declared length (for example, 12 for PUNCH and 18 for
 * BEAM), and each has a single SNAP keyframe at the strike. The lookup method at the end is the
 * only logic; everything else is data.
 */
package com.melmelix.ironman.suit.client;

import com.melmelix.client.anim.Ease;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.anim.client.Clip;

/**
 * All Mark 1 melee and beam clips, authored as data.
 *
 * <p>Poses are keyframed at the beats of each move only; {@link Clip}
 * tweens between them.
 */
public final class IronM1Clips {

    /**
     * The class is never instantiated: callers read the static clips directly or go through the
     * lookup method.
     */
    private IronM1Clips() {
    }

    /**
     * These aliases only shorten the keyframe tables below. They must stay declared above the
     * clips: static initialisers run in textual order, and naming them by simple name from an
     * earlier initialiser would be an illegal forward reference.
     */
    private static final Clip.Part HEAD = Clip.Part.HEAD;
    /**
     * Like the other limb and head parts, BODY is always keyed with three numbers. ROOT, FP and
     * FP_OTHER are always keyed with six.
     */
    private static final Clip.Part BODY = Clip.Part.BODY;
    /**
     * Most clips start and end with the arms in a fixed rest pose. The IRON_M1 group, KICK and
     * BEAM, rests at -50 and -55 like PUNCH. The MARK1 group, M1_RIGHT, M1_LEFT, HOOK and FLAME,
     * rests at -40 and -46.
     */
    private static final Clip.Part RIGHT_ARM = Clip.Part.RIGHT_ARM;
    private static final Clip.Part LEFT_ARM = Clip.Part.LEFT_ARM;
    private static final Clip.Part RIGHT_LEG = Clip.Part.RIGHT_LEG;
    private static final Clip.Part LEFT_LEG = Clip.Part.LEFT_LEG;
    /**
     * ROOT is keyed in every keyframe of every clip, so its path is fully described at each beat.
     * Other parts are often left out of intermediate keyframes; for example, PUNCH at tick 4 sets
     * only ROOT, RIGHT_ARM and FP, and how unset parts behave there is decided by Clip.
     */
    private static final Clip.Part ROOT = Clip.Part.ROOT;
    /**
     * FP is keyed at zeros in the first and last frames of every clip. Its six numbers change only
     * between those frames, around the strike.
     */
    private static final Clip.Part FP = Clip.Part.FP;
    /**
     * Only BLAST, BEAM, M1_LEFT and FLAME key FP_OTHER. BEAM starts and ends it at zeros. BLAST,
     * M1_LEFT and FLAME start and end it at (-30, 0, 0, 0, -6, 3). The other four clips leave it
     * to whatever Clip does for unkeyed parts.
     */
    private static final Clip.Part FP_OTHER = Clip.Part.FP_OTHER;

    /** Flying strike. */
    public static final Clip PUNCH = Clip.of(12)
            .blend(2, 5)
            .at(0)
            .p(ROOT,  2, 0, 0, 0, -0.4F, 0).p(BODY, 2, 8, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -50, -12, 12).p(LEFT_ARM, -55, 14, -12)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .at(3, Ease.OUT)
            .p(ROOT,  -2, -14, 0, 0, -0.9F, -0.8F).p(BODY, 0, 28, 0).p(HEAD, 2, 0, 0)
            .p(RIGHT_ARM, -30, 32, 22).p(LEFT_ARM, -84, 22, -12)
            .p(RIGHT_LEG, 18, 8, 5).p(LEFT_LEG, -18, -6, -5)
            .p(FP, -16, -20, -6, 4, -4, 6)
            .at(4, Ease.SINE)
            .p(ROOT,  -3, -15, 0, 0, -1.0F, -0.9F).p(RIGHT_ARM, -28, 34, 23)
            .p(FP, -18, -22, -6, 4, -5, 7)
            .at(5, Ease.SNAP)
            .p(ROOT,  8, 16, 0, 0, -0.6F, 2.0F).p(BODY, 4, -30, 0).p(HEAD, 3, 0, 0)
            .p(RIGHT_ARM, -94, -8, 2).p(LEFT_ARM, -20, 0, -14)
            .p(RIGHT_LEG, 16, -12, 5).p(LEFT_LEG, -22, -4, -5)
            .p(FP, 6, 14, 0, -4, 2, -11)
            .at(7, Ease.OUT)
            .p(ROOT,  9, 18, 0, 0, -0.6F, 1.8F).p(BODY, 5, -33, 0)
            .p(RIGHT_ARM, -92, -12, 4)
            .p(FP, 6, 15, 0, -4, 2, -9)
            .at(12, Ease.SINE)
            .p(ROOT,  2, 0, 0, 0, -0.4F, 0).p(BODY, 2, 8, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -50, -12, 12).p(LEFT_ARM, -55, 14, -12)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /** Repulsor blast. */
    public static final Clip BLAST = Clip.of(10)
            .blend(1, 4)
            .at(0)
            .p(ROOT, 2, 0, 0, 0, -0.4F, 0).p(BODY, 2, 4, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -50, -12, 12).p(LEFT_ARM, -60, 18, -14)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .p(FP_OTHER, -30, 0, 0, 0, -6, 3)
            .at(2, Ease.OUT)
            .p(ROOT, 1, 6, 0, 0, -0.5F, 0.2F).p(BODY, 1, 12, 0)
            .p(LEFT_ARM, -84, 10, -6).p(RIGHT_ARM, -40, -6, 14)
            .p(FP_OTHER, -6, -6, 0, 1, -1, -2)
            .at(3, Ease.SNAP)
            .p(ROOT, 2, 10, 0, 0, -0.5F, 0.6F).p(BODY, 2, 18, 0).p(HEAD, 2, 0, 0)
            .p(LEFT_ARM, -96, 6, 0).p(RIGHT_ARM, -30, 0, 16)
            .p(FP_OTHER, 4, -10, 0, 2, 3, -7)
            .at(5, Ease.OUT)
            .p(ROOT, -3, 10, 0, 0, -0.5F, -0.4F)
            .p(LEFT_ARM, -112, 6, 0)
            .p(FP_OTHER, 16, -10, 0, 2, 5, -4)
            .at(10, Ease.SINE)
            .p(ROOT, 2, 0, 0, 0, -0.4F, 0).p(BODY, 2, 8, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -50, -12, 12).p(LEFT_ARM, -55, 14, -12)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .p(FP_OTHER, -30, 0, 0, 0, -6, 3)
            .build();

    /** Snap kick. */
    public static final Clip KICK = Clip.of(14)
            .blend(2, 5)
            .at(0)
            .p(ROOT, 2, 0, 0, 0, -0.4F, 0).p(BODY, 2, 8, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -50, -12, 12).p(LEFT_ARM, -55, 14, -12)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .at(4, Ease.OUT)
            .p(ROOT, -6, -4, 0, 0, 0, -0.8F).p(BODY, -6, 0, 0).p(HEAD, 4, 0, 0)
            .p(RIGHT_ARM, -30, 0, 28).p(LEFT_ARM, -40, 0, -28)
            .p(RIGHT_LEG, -66, 6, 4).p(LEFT_LEG, 6, -4, -4)
            .p(FP, -6, 0, 0, 1, -2, 2)
            .at(6, Ease.SNAP)
            .p(ROOT, -14, -6, 0, 0, 0.3F, 1.6F).p(BODY, -8, -4, 0).p(HEAD, 8, 0, 0)
            .p(RIGHT_ARM, 8, 0, 30).p(LEFT_ARM, -46, 0, -34)
            .p(RIGHT_LEG, -94, 0, 4).p(LEFT_LEG, 10, -4, -4)
            .p(FP, -10, 0, 0, 1, -3, 1)
            .at(8, Ease.OUT)
            .p(ROOT, -13, -6, 0, 0, 0.3F, 1.4F)
            .p(RIGHT_LEG, -88, 0, 4)
            .at(11, Ease.IN_OUT)
            .p(ROOT, -2, -2, 0, 0, -0.2F, 0.4F).p(RIGHT_LEG, -26, 4, 5)
            .p(RIGHT_ARM, -30, -6, 20)
            .at(14, Ease.SINE)
            .p(ROOT, 2, 0, 0, 0, -0.4F, 0).p(BODY, 2, 8, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -50, -12, 12).p(LEFT_ARM, -55, 14, -12)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /** Unibeam barrage with both arms raised. */
    public static final Clip BEAM = Clip.of(18)
            .blend(2, 5)
            .at(0)
            .p(ROOT, 2, 0, 0, 0, -0.4F, 0).p(BODY, 2, 8, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -50, -12, 12).p(LEFT_ARM, -55, 14, -12)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .p(FP_OTHER, 0, 0, 0, 0, 0, 0)
            .at(4, Ease.OUT)
            .p(ROOT, -4, 0, 0, 0, -0.8F, -1.0F).p(BODY, -4, 0, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -62, -44, 0).p(LEFT_ARM, -62, 44, 0)
            .p(RIGHT_LEG, 16, 4, 5).p(LEFT_LEG, -22, -4, -5)
            .p(FP, -6, 22, 10, -4, -3, 5)
            .p(FP_OTHER, -6, -22, -10, 4, -3, 5)
            .at(5, Ease.SINE)
            .p(ROOT, -5, 0, 0, 0, -0.9F, -1.1F).p(RIGHT_ARM, -64, -46, 0)
            .p(LEFT_ARM, -64, 46, 0)
            .at(6, Ease.SNAP)
            .p(ROOT, 2, 0, 0, 0, -0.8F, 1.2F).p(BODY, 2, 0, 0).p(HEAD, 2, 0, 0)
            .p(RIGHT_ARM, -92, -22, 0).p(LEFT_ARM, -92, 22, 0)
            .p(RIGHT_LEG, 18, 4, 5).p(LEFT_LEG, -24, -4, -5)
            .p(FP, 4, 18, 6, -5, 2, -8)
            .p(FP_OTHER, 4, -18, -6, 5, 2, -8)
            .at(8, Ease.SINE)
            .p(ROOT, -2, 0, 0, 0, -0.8F, 0.4F).p(RIGHT_ARM, -95, -22, 0)
            .p(LEFT_ARM, -95, 22, 0)
            .p(FP, 7, 18, 6, -5, 3, -7)
            .p(FP_OTHER, 7, -18, -6, 5, 3, -7)
            .at(10, Ease.SINE)
            .p(ROOT, 0, 0, 0, 0, -0.8F, 0.8F).p(RIGHT_ARM, -91, -22, 0)
            .p(LEFT_ARM, -91, 22, 0)
            .p(FP, 3, 18, 6, -5, 2, -8)
            .p(FP_OTHER, 3, -18, -6, 5, 2, -8)
            .at(12, Ease.SINE)
            .p(ROOT, -2, 0, 0, 0, -0.8F, 0.3F).p(RIGHT_ARM, -94, -22, 0)
            .p(LEFT_ARM, -94, 22, 0)
            .p(FP, 6, 18, 6, -5, 3, -7)
            .p(FP_OTHER, 6, -18, -6, 5, 3, -7)
            .at(13, Ease.SINE)
            .p(ROOT, 0, 0, 0, 0, -0.7F, 0.4F).p(RIGHT_ARM, -88, -20, 2)
            .p(LEFT_ARM, -88, 20, -2)
            .p(FP, 2, 16, 5, -4, 1, -6)
            .p(FP_OTHER, 2, -16, -5, 4, 1, -6)
            .at(18, Ease.IN_OUT)
            .p(ROOT, 2, 0, 0, 0, -0.4F, 0).p(BODY, 2, 8, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -50, -12, 12).p(LEFT_ARM, -55, 14, -12)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .p(FP_OTHER, 0, 0, 0, 0, 0, 0)
            .build();

    /** Right-hand strike. */
    public static final Clip M1_RIGHT = Clip.of(12)
            .blend(2, 5)
            .at(0)
            .p(ROOT,  4, 0, 0, 0, -0.4F, 0).p(BODY, 3, 6, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -40, -10, 10).p(LEFT_ARM, -46, 12, -10)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .at(4, Ease.OUT)
            .p(ROOT,  2, -8, 0, 0, -0.7F, -0.6F).p(BODY, 3, 18, 0)
            .p(RIGHT_ARM, -8, 26, 20).p(LEFT_ARM, -70, 18, -12)
            .p(FP, -14, -16, -4, 3, -5, 6)
            .at(5, Ease.SNAP)
            .p(ROOT,  9, 9, 0, 0, -0.6F, 1.6F).p(BODY, 6, -18, 0).p(HEAD, 2, 0, 0)
            .p(RIGHT_ARM, -90, -6, 4).p(LEFT_ARM, -28, 0, -12)
            .p(RIGHT_LEG, 14, -8, 5).p(LEFT_LEG, -18, -4, -5)
            .p(FP, 6, 12, 0, -3, 2, -10)
            .at(7, Ease.OUT)
            .p(ROOT, 10, 10, 0, 0, -0.6F, 1.4F).p(RIGHT_ARM, -88, -8, 5)
            .p(FP, 6, 12, 0, -3, 2, -8)
            .at(12, Ease.SINE)
            .p(ROOT,  4, 0, 0, 0, -0.4F, 0).p(BODY, 3, 6, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -40, -10, 10).p(LEFT_ARM, -46, 12, -10)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /** Left-hand strike, mirroring {@link #M1_RIGHT}. */
    public static final Clip M1_LEFT = Clip.of(12)
            .blend(2, 5)
            .at(0)
            .p(ROOT, 4, 0, 0, 0, -0.4F, 0).p(BODY, 3, 6, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -40, -10, 10).p(LEFT_ARM, -46, 12, -10)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .p(FP_OTHER, -30, 0, 0, 0, -6, 3)
            .at(4, Ease.OUT)
            .p(ROOT, 2, 8, 0, 0, -0.7F, -0.6F).p(BODY, 3, -18, 0)
            .p(LEFT_ARM, -8, -26, -20).p(RIGHT_ARM, -70, -18, 12)
            .p(FP, -6, -6, 0, 2, -3, 3)
            .p(FP_OTHER, -12, 14, 4, -3, -4, 5)
            .at(5, Ease.SNAP)
            .p(ROOT, 9, -9, 0, 0, -0.6F, 1.6F).p(BODY, 6, 18, 0).p(HEAD, 2, 0, 0)
            .p(LEFT_ARM, -90, 6, -4).p(RIGHT_ARM, -28, 0, 12)
            .p(RIGHT_LEG, -18, 4, 5).p(LEFT_LEG, 14, 8, -5)
            .p(FP, -14, -10, 0, 3, -6, 4)
            .p(FP_OTHER, 6, -12, 0, 3, 2, -10)
            .at(7, Ease.OUT)
            .p(ROOT, 10, -10, 0, 0, -0.6F, 1.4F).p(LEFT_ARM, -88, 8, -5)
            .p(FP_OTHER, 6, -12, 0, 3, 2, -8)
            .at(12, Ease.SINE)
            .p(ROOT, 4, 0, 0, 0, -0.4F, 0).p(BODY, 3, 6, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -40, -10, 10).p(LEFT_ARM, -46, 12, -10)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .p(FP_OTHER, -30, 0, 0, 0, -6, 3)
            .build();

    /** Power hook. */
    public static final Clip HOOK = Clip.of(15)
            .blend(2, 5)
            .at(0)
            .p(ROOT,  4, 0, 0, 0, -0.4F, 0).p(BODY, 3, 6, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -40, -10, 10).p(LEFT_ARM, -46, 12, -10)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .at(5, Ease.OUT)
            .p(ROOT,  2, -14, 0, 0, -0.9F, -0.6F).p(BODY, 3, 30, 0).p(HEAD, 2, 0, 0)
            .p(RIGHT_ARM, -84, 54, 18).p(LEFT_ARM, -76, 20, -12)
            .p(RIGHT_LEG, 16, 8, 5).p(LEFT_LEG, -18, -6, -5)
            .p(FP, 12, -40, -26, 6, 1, 3)
            .at(6, Ease.SINE)
            .p(ROOT,  2, -15, 0, 0, -0.9F, -0.7F).p(RIGHT_ARM, -84, 58, 18)
            .p(FP, 12, -42, -28, 6, 1, 3)
            .at(7, Ease.SNAP)
            .p(ROOT,  8, 16, 0, 0, -0.7F, 1.4F).p(BODY, 5, -32, 0).p(HEAD, 3, 0, 0)
            .p(RIGHT_ARM, -92, -72, 4).p(LEFT_ARM, -30, 0, -12)
            .p(RIGHT_LEG, 16, -14, 5).p(LEFT_LEG, -22, -4, -5)
            .p(FP, 14, 52, 30, -7, 1, -5)
            .at(10, Ease.OUT)
            .p(ROOT,  9, 20, 0, 0, -0.7F, 1.2F).p(BODY, 6, -36, 0)
            .p(RIGHT_ARM, -88, -84, 2)
            .p(FP, 12, 60, 34, -8, 0, -4)
            .at(15, Ease.SINE)
            .p(ROOT,  4, 0, 0, 0, -0.4F, 0).p(BODY, 3, 6, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -40, -10, 10).p(LEFT_ARM, -46, 12, -10)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .build();

    /** Flame attack. */
    public static final Clip FLAME = Clip.of(18)
            .blend(2, 5)
            .at(0)
            .p(ROOT, 4, 0, 0, 0, -0.4F, 0).p(BODY, 3, 6, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -40, -10, 10).p(LEFT_ARM, -46, 12, -10)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .p(FP_OTHER, -30, 0, 0, 0, -6, 3)
            .at(4, Ease.OUT)
            .p(ROOT, 0, 6, 0, 0, -0.7F, -0.6F).p(BODY, 0, -8, 0)
            .p(RIGHT_ARM, -84, -8, 2).p(LEFT_ARM, -76, 40, -4)
            .p(RIGHT_LEG, 16, 6, 5).p(LEFT_LEG, -20, -6, -5)
            .p(FP, 2, 6, 0, -1, 1, -4)
            .p(FP_OTHER, -4, -26, -6, 4, -2, -2)
            .at(6, Ease.SNAP)
            .p(ROOT, -2, 8, 0, 0, -0.8F, -0.2F).p(BODY, 0, -10, 0)
            .p(RIGHT_ARM, -92, -2, 0).p(LEFT_ARM, -84, 44, -2)
            .p(FP, 6, 8, 0, -2, 2, -6)
            .p(FP_OTHER, 0, -30, -6, 5, -1, -4)
            .at(9, Ease.SINE)
            .p(ROOT, -3, 8, 0, 0, -0.8F, -0.4F).p(RIGHT_ARM, -95, -2, 0)
            .p(FP, 8, 8, 0, -2, 2, -5)
            .at(13, Ease.SINE)
            .p(ROOT, -2, 8, 0, 0, -0.8F, -0.3F).p(RIGHT_ARM, -92, -2, 0)
            .p(FP, 6, 8, 0, -2, 2, -6)
            .at(18, Ease.IN_OUT)
            .p(ROOT,  4, 0, 0, 0, -0.4F, 0).p(BODY, 3, 6, 0).p(HEAD, 0, 0, 0)
            .p(RIGHT_ARM, -40, -10, 10).p(LEFT_ARM, -46, 12, -10)
            .p(RIGHT_LEG, 10, 6, 5).p(LEFT_LEG, -12, -6, -5)
            .p(FP, 0, 0, 0, 0, 0, 0)
            .p(FP_OTHER, -30, 0, 0, 0, -6, 3)
            .build();

    /** The clip for a move; {@link #PUNCH} for any move without its own clip. */
    public static Clip of(SoldierMove move) {
        // Each case returns a static instance, so every call for the same move hands back the same
        // Clip object. Switching on a null move throws NullPointerException before any case is
        // tested.
        switch (move) {
            // BLAST is the only clip built with blend(1, 4) instead of (2, 5), and its first and
            // last frames differ. It starts with BODY (2, 4, 0) and LEFT_ARM (-60, 18, -14), but
            // ends with BODY (2, 8, 0) and LEFT_ARM (-55, 14, -12), which is PUNCH's rest pose.
            case IRON_M1_BLAST:
                return BLAST;
            // KICK is the longest strike before the recovery: its SNAP at tick 6 is held by a
            // keyframe at 8, then eased back through 11 to rest at 14.
            case IRON_M1_KICK:
                return KICK;
            // BEAM alternates RIGHT_ARM and LEFT_ARM around -91 to -95 between ticks 6 and 12,
            // keeping each pair mirrored in the second and third numbers. After that, it releases
            // at 13 and returns to rest at 18 with IN_OUT easing.
            case IRON_M1_BEAM:
                return BEAM;
            // From here on, the MARK1 cases share a rest pose that differs from the IRON_M1 group.
            // For example, ROOT starts at 4 instead of 2 and BODY at (3, 6, 0) instead of (2, 8,
            // 0), so going from one group's clip to the other's moves between two different idle
            // poses.
            case MARK1_M1_RIGHT:
                return M1_RIGHT;
            // M1_LEFT flips the sign of ROOT's second number against M1_RIGHT at each beat, for
            // example 9 at the SNAP in M1_RIGHT and -9 in M1_LEFT, and swaps which arm leads. Its
            // timing (4, 5, 7, 12) matches M1_RIGHT's.
            case MARK1_M1_LEFT:
                return M1_LEFT;
            // HOOK winds the right arm out to a second number of 54 at tick 5, then 58 at tick 6,
            // before snapping to -72 at tick 7. That gives the widest swing of any clip over 15
            // ticks.
            case MARK1_M1_HOOK:
                return HOOK;
            // FLAME raises both arms by tick 6, then holds RIGHT_ARM between -92 and -95 through
            // ticks 9 and 13. Only ROOT, RIGHT_ARM and FP are rekeyed during that hold.
            case MARK1_M1_FLAME:
                return FLAME;
            // No case names a punch move, so PUNCH is reached only here. Any other value of the
            // enum, including any move added later, also lands here and plays PUNCH until it gets
            // its own case.
            default:
                return PUNCH;
        }
    }
}
