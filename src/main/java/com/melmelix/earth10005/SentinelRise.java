package com.melmelix.earth10005;

/**
 * Timing and landmarks of each Sentinel's rise from its wreck, indexed the
 * same way as {@link SentinelLayout}: how long the rise runs, where it ends up
 * standing, its footfalls and slams, its head once standing and the bounds the
 * rise sweeps. The motion itself is the clip {@code earth_10005/sentinel_rise.anim}.
 */
public final class SentinelRise {

    private static final int N = SentinelLayout.count();

    /** Length of each Sentinel's rise, in game ticks. */
    // the rise lengths are not recovered: every rise lasts 1 tick
    public static final int[] TICKS = new int[N];

    /** Ticks each Sentinel takes to walk from its place to its standing spot. */
    // the walk times are not recovered: every walk lasts 1 tick
    public static final int[] STAND_TICK = new int[N];

    /** Where each Sentinel stands once risen, as {x, y, z} in blocks. */
    // the standing spots are not recovered: every spot is left at {0, 0, 0}
    public static final float[][] STAND = new float[N][3];

    /**
     * Each Sentinel's rise events in tick order, as {tick, kind, x, y, z}: tick from the rise's
     * start, kind 2 to 4 footfalls (3 the heaviest), 5 a shower only, any other a slam.
     */
    // the events are not recovered: every rise has none
    public static final float[][][] EVENTS = new float[N][0][];

    /** Each Sentinel's head once standing, as {x, y, z} in blocks. */
    // the standing heads are not recovered: every head is left at {0, 0, 0}
    public static final float[][] HEAD = new float[N][3];

    /**
     * Bounds the whole rise sweeps, as {minX, minY, minZ, maxX, maxY, maxZ} in model units, like
     * {@link SentinelLayout#BOUNDS}.
     */
    // the rise bounds are not recovered: every box is left at zero
    public static final float[][] BOUNDS = new float[N][6];

    static {
        for (int i = 0; i < N; i++) {
            TICKS[i] = 1;
            STAND_TICK[i] = 1;
        }
    }

    private SentinelRise() {
    }

    /** The longest rise, in ticks; 0 when there are no Sentinels. */
    public static int longest() {
        int m = 0;
        for (int t : TICKS) m = Math.max(m, t);
        return m;
    }
}
