package com.melmelix.gamma.client;

import com.melmelix.gamma.BruteSockets;

/**
 * The Brute's baked animation clips and the per-action table, read by {@link BruteAnimCore}.
 *
 * A clip is a list of tracks: each track drives one channel (0 rotation in degrees, 1 position,
 * 2 scale) of one {@link BruteBone}, keyed as rows of (time, x, y, z, interpolation). Clip times
 * are seconds; the locomotion cycles run on a phase of 0..1.
 *
 * Fixed clip slots, as the core samples them: 0 breathing, 1-3 idle layers, 4 walk, 5 run,
 * 6 crouch idle, 7 crouch walk, 8 fall, 9 jump, 10 land, 11 swim, 12 attack, 13 hurt,
 * 20 transform, 21 revert, 72 bound.
 */
public final class BruteClips {

    private BruteClips() {
    }

    /** Number of clips. */
    public static final int CLIPS = 73;

    /** First clip of the action clips; action {@code a} plays clip {@code ACTION_BASE + a - 1}. */
    private static final int ACTION_BASE = 22;

    /** Per clip, per track: keys of (time, x, y, z, interpolation). */
    public static final double[][][] KEYS = new double[CLIPS][][];
    /** Per clip, per track: the bone ordinal it drives. */
    public static final int[][] TRACK_BONE = new int[CLIPS][];
    /** Per clip, per track: 0 rotation, 1 position, 2 scale. */
    public static final int[][] TRACK_CHANNEL = new int[CLIPS][];
    /** Clip length, seconds (or one cycle of phase). */
    public static final double[] DURATION = new double[CLIPS];
    /** Whether the clip wraps instead of holding its last key. */
    public static final boolean[] LOOP = new boolean[CLIPS];

    /** Idle fidget clips, picked at random while the brute stands calm. */
    public static final int[] FIDGETS = {14, 15, 16, 17, 18, 19};

    /** Per bone: how much an upper-body action takes over from the locomotion pose. */
    // The baked mask is lost: every bone left at 0.
    public static final double[] UPPER_MASK = new double[BruteBone.ALL.length];

    // ---- per action ordinal --------------------------------------------------------------

    private static final int ACTIONS = BruteAction.values().length;

    /** The action's clip; -1 for none. */
    public static final int[] ACTION_CLIP = new int[ACTIONS];
    /** The additive clip layered on by intensity; -1 for none. */
    public static final int[] ACTION_ADD = new int[ACTIONS];
    /** Weight of the additive at zero intensity. */
    public static final double[] ACTION_ADD_MIN = new double[ACTIONS];
    /** With no intensity given, the additive plays at full strength. */
    public static final boolean[] ACTION_ZERO_FULL = new boolean[ACTIONS];
    /** Upper-body actions blend over the locomotion through {@link #UPPER_MASK}. */
    public static final boolean[] ACTION_UPPER = new boolean[ACTIONS];
    /** Cycling actions run on a phase advanced by travel instead of on time. */
    public static final boolean[] ACTION_CYCLE = new boolean[ACTIONS];
    /** Climb cycles run on the distance climbed. */
    public static final boolean[] ACTION_CLIMB = new boolean[ACTIONS];
    /** Travel per cycle of a cycling action at scale 1; 0 for none. */
    public static final double[] ACTION_STRIDE = new double[ACTIONS];
    /** Fade into and out of the action, seconds. */
    public static final double[] ACTION_FADE_IN = new double[ACTIONS];
    public static final double[] ACTION_FADE_OUT = new double[ACTIONS];
    /** How much of the head look the action keeps. */
    public static final double[] ACTION_LOOK = new double[ACTIONS];
    /** Impact events: (time in seconds, strength) pairs. */
    public static final double[][] ACTION_EVENTS = new double[ACTIONS][];

    static {
        for (int c = 0; c < CLIPS; c++) {
            // The hand-keyed clip data is lost: every clip is left with no tracks (the rest pose).
            KEYS[c] = new double[0][];
            TRACK_BONE[c] = new int[0];
            TRACK_CHANNEL[c] = new int[0];
            DURATION[c] = 1;
        }
        // Clips sampled on wall time or on the stride phase wrap; jump, land, attack, hurt,
        // transform, revert and the fidgets play once.
        for (int c : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 72})
            LOOP[c] = true;

        ACTION_CLIP[0] = -1;
        ACTION_ADD[0] = -1;
        ACTION_EVENTS[0] = new double[0];
        for (int a = 1; a < ACTIONS; a++) {
            int c = ACTION_BASE + a - 1;
            ACTION_CLIP[a] = c;
            // Length, looping and impacts follow the baked action tables in BruteSockets (ticks
            // there, seconds here); a zero length marks a cycle run on a phase of 0..1.
            float ticks = BruteSockets.TICKS[a];
            DURATION[c] = ticks > 0 ? ticks / 20.0 : 1;
            LOOP[c] = BruteSockets.LOOP[a];
            ACTION_CYCLE[a] = ticks <= 0;
            float[] im = BruteSockets.IMPACTS[a];
            double[] ev = new double[im.length];
            for (int i = 0; i + 1 < im.length; i += 2) {
                ev[i] = im[i] / 20.0;
                ev[i + 1] = im[i + 1];
            }
            ACTION_EVENTS[a] = ev;
            // The baked blend settings are lost: no additive, no head look, fades of 1 second.
            ACTION_ADD[a] = -1;
            ACTION_FADE_IN[a] = 1;
            ACTION_FADE_OUT[a] = 1;
        }
        ACTION_FADE_IN[0] = 1;
        ACTION_FADE_OUT[0] = 1;

        // The charge cycles on limb travel, the climbs on the distance climbed.
        ACTION_STRIDE[BruteAction.CHARGE.ordinal()] = BruteSockets.CHARGE_STRIDE;
        ACTION_STRIDE[BruteAction.CHARGE_CARRY.ordinal()] = BruteSockets.CHARGE_STRIDE;
        ACTION_CLIMB[BruteAction.CLIMB_WALL.ordinal()] = true;
        ACTION_STRIDE[BruteAction.CLIMB_WALL.ordinal()] = BruteSockets.CLIMB_STRIDE;
        ACTION_CLIMB[BruteAction.CLIMB_WALL_SIDE.ordinal()] = true;
        ACTION_STRIDE[BruteAction.CLIMB_WALL_SIDE.ordinal()] = BruteSockets.CLIMB_SIDE_STRIDE;
        ACTION_CLIMB[BruteAction.CLIMB_CEILING.ordinal()] = true;
        ACTION_STRIDE[BruteAction.CLIMB_CEILING.ordinal()] = BruteSockets.CEILING_STRIDE;
    }
}
