package com.melmelix.pointbreak;

/**
 * The searchlight field.
 *
 * <p>Seven masts each run a slow sweep of their own. Pure geometry, no game state:
 * {@link #spot(int, double)} gives where each mast's light falls at a given time.</p>
 */
public final class Searchlights {

    private Searchlights() {}

    /** Mast offset from the centre, in blocks. */
    public static final int MAST = 32;

    /** Mast positions relative to the centre. */
    public static final int[][] MASTS = {
        {-32, -32}, {32, -32}, {-32, 32}, {32, 32}, {0, -32}, {-32, 0}, {32, 0}
    };

    /** Height of the lamps. */
    public static final double LAMP_Y = 12.6D;
    /** Radius of each mast's spot on the ground. */
    public static final double SPOT = 3.6D;

    public static int count() {
        return MASTS.length;
    }

    /**
     * Centre of mast {@code i}'s spot at {@code ticks}, relative to the field centre. Each mast
     * sweeps at its own rate and phase, swinging around and moving in and out.
     */
    public static double[] spot(int i, double ticks) {
        int[] m = MASTS[i];
        double base = Math.atan2(m[1], m[0]);
        // (i*5)%3 cycles through 0, 2, 1, so w is 0.021, 0.029 or 0.025 per tick.
        double w = 0.021D + 0.004D * ((i * 5) % 3);
        // The angle swings up to 1.35 radians on each side of the direction from the centre out to
        // the mast.
        double a = base + 1.35D * Math.sin(ticks * w + i * 1.7D);
        // The reach moves between 5 and 25 blocks, with its own rate and phase so it does not
        // follow the swing.
        double r = 15.0D + 10.0D * Math.sin(ticks * w * 0.63D + i * 2.3D);
        // The result is relative to the field centre, not to the mast; i must be from 0 to
        // count()-1.
        return new double[] {m[0] + Math.cos(a) * r, m[1] + Math.sin(a) * r};
    }
}
