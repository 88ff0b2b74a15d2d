package com.melmelix.flashback.sets.hydra.plan;

/**
 * The fortress's searchlight towers: the static tower geometry, drawn by
 * {@link #draw}, and the swinging beam spot given by {@link #spot}.
 */
public final class FortressLights {
    private FortressLights() {}

    /** {x, z} per tower. */
    public static final int[][] TOWERS = {
            {166, 52}, {166, -46},
            {128, 34},  {92, -26}};

    /** Each tower's home bearing (rad). */
    private static final double[] AIM =
            {0.35, -0.35, -1.0, 0.0};

    /** Lamp height. */
    public static final double LAMP_Y = 77.5;
    public static final double SPOT = 4.2;

    public static int count() {
        return TOWERS.length;
    }

    public static double[] spot(int i, double t) {
        int[] m = TOWERS[i];
        // Slow sweeps: the bearing and the reach each oscillate.
        double w = 0.017 + 0.003 * (i % 3);
        // Each tower sweeps its home bearing by plus or minus SWING, with a per-tower phase so the
        // towers never move in step.
        double a = AIM[i] + SWING[i] * Math.sin(t * w + i * 2.1);
        // The reach swings by 40% either way, for example 22.8 to 53.2 for the first two towers.
        double r = REACH[i] + REACH[i] * 0.40 * Math.sin(t * w * 0.71 + i * 1.3);
        // The +0.5 centres the beam on the tower's cell rather than its corner.
        return new double[]{m[0] + 0.5 + Math.cos(a) * r, m[1] + 0.5 + Math.sin(a) * r};
    }

    private static final double[] REACH = {38, 38, 26, 22};
    private static final double[] SWING = {0.9, 0.9, 1.0, 0.8};

    /**
     * The tower in a 3×3 footprint: a pole in the middle with the lamp and
     * its lid on top, arms and side pieces around it. Static geometry only.
     */
    static void draw(Plan plan, int[] col, int x, int z) {
        // The base is SEA + 1 = 63 from the crash site, so the pole spans 64..75.
        int g = 63;
        // Towers are at least 18 cells apart, so no column falls in two footprints.
        for (int[] t : TOWERS) {
            int dx = x - t[0];
            int dz = z - t[1];
            if (Math.abs(dx) > 1 || Math.abs(dz) > 1) {
                continue;
            }
            boolean mid = dx == 0 && dz == 0;
            if (mid) {
                plan.fill(col, g + 1, g + 12, M.c(123, 0));   // pole
                plan.put(col, g + 14, M.c(81, 0, true, 0)); // the lamp
                plan.put(col, g + 15, M.c(66)); // lid
            } else {
                if (Math.abs(dx) + Math.abs(dz) == 1) {
                    plan.put(col, g + 12, M.c(46, Math.abs(dx) == 1 ? 2 : 1));
                }
                plan.put(col, g + 14, M.c(45, dz == 0 ? 1 : 2));
            }
            // All nine cells carry the lamp-level layer at 76, around the lamp at 77.
            plan.put(col, g + 13, M.c(66, 0, true, 0));
        }
    }
}
