package com.melmelix.knowhere.restaurant;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed layout of the Boot of Jemiah: dome and kitchen geometry, crew posts,
 * tables and the seating places built from them.
 */
public final class JemiahSpots {
    private JemiahSpots() {}

    // --- geometry ------------------------------------------------------------

    /** The floor block level. */
    public static final int F = 124;

    /** Feet height for standing crew (the floor block plus one). */
    public static final int FEET = F + 1;

    /** Feet height for seated bodies. */
    public static final double SEAT_Y = F + 1.5;

    /** Dome centre. */
    public static final int CX = -22;
    /**
     * The dome is centred on block -22, -22; r and dome measure distance from this corner of the
     * block, not its centre.
     */
    public static final int CZ = -22;

    /** Inner radius of the dining dome. */
    public static final double R_IN = 11.6;

    /** Outer radius of the dome shell. */
    public static final double R_OUT = 14.0;
    /** Layer above which the dome closes in, and the weight of each layer above it. */
    public static final int DRUM = 4;
    /**
     * Above layer DRUM each layer counts as SQUASH blocks of distance. With R_IN 11.6 at the
     * centre column, 11.6 / 1.647 ≈ 7.04, so the interior reaches up to k = 11.
     */
    public static final double SQUASH = 1.6470588235294117;

    /** The kitchen wing; its walkable cells lie strictly inside these bounds. */
    public static final int KX0 = -36;
    /**
     * Bounds are exclusive, so the walkable cells are x -35..-25 and z -44..-35.
     */
    public static final int KX1 = -24;
    public static final int KZ0 = -45;
    public static final int KZ1 = -34;
    public static final int KTOP = 6;

    /** The pass window and the kitchen-to-dome door columns. */
    public static final int PASS_X0 = -29, PASS_X1 = -27;
    public static final int KDOOR_X0 = -26, KDOOR_X1 = -25;

    /** The expedite alcove. */
    public static final int AX0 = -30, AX1 = -25, AZ0 = -33, AZ1 = -32;

    /** The bar counter line and the back wall with the taps. */
    public static final int BAR_X = -15;
    public static final int BAR_Z0 = -28, BAR_Z1 = -16;
    public static final int BACK_X = -12, BACK_WALL_X = -11;
    public static final int BACK_Z0 = -27, BACK_Z1 = -17;

    // --- the bar -------------------------------------------------------------

    /** Bartender posts behind the bar, facing it. */
    public static final double[][] BARTENDERS = {at(-14, F + 1, -25, 90), at(-14, F + 1, -19, 90)};
    /** Work spots facing the back wall. */
    public static final double[][] BARTENDER_WORK = {at(-13, F + 1, -25, -90), at(-13, F + 1, -19, -90)};
    /** Spots at the taps and at the sink. */
    public static final double[][] BARTENDER_TAP = {at(-13, F + 1, -27, -90), at(-13, F + 1, -17, -90)};
    /**
     * Both bartenders share a single sink spot, so the two entries are the same.
     */
    public static final double[][] BARTENDER_SINK = {at(-13, F + 1, -22, -90), at(-13, F + 1, -22, -90)};
    /** The sink block and the taps, against the back wall. */
    public static final int[] BAR_SINK = {BACK_WALL_X - 1, F + 1, -22};
    public static final int[][] BAR_TAPS = {{BACK_WALL_X - 1, F + 1, -27}, {BACK_WALL_X - 1, F + 1, -17}};

    /** Bar wells sit one in front of each bartender. */
    public static final int[][] BAR_WELLS = {{-15, F + 1, -25}, {-15, F + 1, -19}};

    /** Counter points over each well. */
    public static final double[][] BAR_COUNTER_FRONT = {{BAR_X + 0.5, F + 2, -24.5}, {BAR_X + 0.5, F + 2, -18.5}};

    /** Bar stools (facing the bar) and the counter point in front of each; filled in the static block. */
    public static final double[][] BAR_STOOLS;
    public static final double[][] BAR_COUNTER;

    /** Bar pickup spot. */
    public static final double[] BAR_PICKUP = at(BAR_X, F + 1, -30, 0);

    // --- tables --------------------------------------------------------------

    public record Table(int x, int z, int seats) {}

    /**
     * PLACES is built from these in this order, so a Place.table value indexes this array.
     */
    public static final Table[] TABLES = {
            new Table(-28, -28, 4), new Table(-24, -28, 4), new Table(-20, -28, 4),
            new Table(-30, -23, 4), new Table(-26, -23, 4), new Table(-22, -23, 4),
            new Table(-30, -18, 4), new Table(-26, -18, 4),
            new Table(-28, -14, 2)                       // two-seater
    };

    /**
     * One seating place: where the body sits ({@code x, y, z, yaw}) on block
     * {@code bx, bz}, where its plate goes ({@code px, py, pz}) and where a
     * waiter stands to serve it ({@code wx, wz, wyaw}). Bar stools are the
     * {@code table < 0} places.
     */
    public record Place(int index, int table, double x, double y, double z, float yaw,
                        int bx, int bz, double px, double py, double pz,
                        double wx, double wz, float wyaw) {
        /**
         * Stools are the places whose table value is -1.
         */
        public boolean stool() { return table < 0; }
    }

    /** All seating places: table seats first, then the bar stools. */
    public static final Place[] PLACES;
    /** Waiter resting posts. */
    public static final double[][] WAITER_HOME = {at(-18, F + 1, -14, 90), at(-25, F + 1, -31, 0), at(-18, F + 1, -20, 90)};

    // --- the pass ------------------------------------------------------------

    /** Where runners stand to take plates. */
    public static final double[] PASS_PICKUP = at(-28, F + 1, AZ0, 180);
    /**
     * Plates sit just below the surface of the pass at y 125.95, in the three columns of the
     * window one row north of the alcove.
     */
    public static final double[][] PASS_PLATES = {{PASS_X0 + 0.5, 125.95, AZ0 - 0.5},
            {PASS_X0 + 1.5, 125.95, AZ0 - 0.5}, {PASS_X0 + 2.5, 125.95, AZ0 - 0.5}};

    // --- the door ------------------------------------------------------------

    /** Entry point inside the door. */
    public static final double[] DOOR_IN = at(-22, F + 1, CZ + 10, 180);
    /** Point outside the door. */
    public static final double[] DOOR_OUT = at(-22, F + 1, CZ + 16, 0);
    /** The host's post. */
    public static final int[] HOST = {-19, -14};

    // --- the kitchen ---------------------------------------------------------

    /** Cook posts in the kitchen. */
    public static final double[][] COOKS = {at(-33, F + 1, KZ0 + 2, 180), at(-30, F + 1, KZ0 + 2, 180), at(-30, F + 1, KZ1 - 4, 180)};
    /** Work flavours for the cooks (stir / flip / chop). */
    public static final String[] COOK_WORK = {"cook_stir", "cook_flip", "chop"};
    /** The expediter's post in the kitchen, behind the pass. */
    public static final double[] EXPEDITER = at(-28, F + 1, AZ0 - 2, 0);

    /** Hot spots along the cooking line. */
    public static final double[][] HOTSPOTS = {{-33.5, F + 2, KZ0 + 1.5}, {-32.5, F + 2, KZ0 + 1.5},
            {-31.5, F + 2, KZ0 + 1.5}, {-30.5, F + 2, KZ0 + 1.5}};

    // --- the provisioner -----------------------------------------------------

    /** Provisioner's post (x, y, z, yaw). */
    public static final double[] PROVISIONER = {-25.5, F + 1, -11.5, 180};
    /** Deli counter cells. */
    public static final int[][] DELI = {{-26, -13}, {-25, -13}};

    // --- the exchange --------------------------------------------------------

    /** Broker's post (x, y, z, yaw). */
    public static final double[] BROKER = {BAR_X - 0.5, F + 1, -13.5, 135};

    // --- the walk (navigation) -----------------------------------------------

    /** Bounds of the site in blocks; TOP is counted in layers above the floor. */
    public static final int X0 = -37;
    public static final int X1 = -6;
    public static final int Z0 = -46;
    public static final int Z1 = -4;
    public static final int TOP = 14;

    /**
     * Distance is measured to the cell's corner, not its centre, matching dome.
     */
    public static double r(int x, int z) {
        return Math.hypot(x - CX, z - CZ);
    }

    /** Distance from the dome centre, with each layer above DRUM weighted by SQUASH. */
    public static double dome(int x, int k, int z) {
        // Layers below DRUM add nothing, so up to there the dome is a straight-sided cylinder.
        double l = Math.max(k - DRUM, 0) * SQUASH;
        double dx = x - CX, dz = z - CZ;
        return Math.sqrt(dx * dx + dz * dz + l * l);
    }

    /** Inside the main dome (usable interior). */
    public static boolean room(int x, int k, int z) {
        // Negative layers are excluded even though dome would count them as the floor layer.
        return k >= 0 && dome(x, k, z) < R_IN;
    }

    public static boolean inKitchen(int x, int z) {
        return x > KX0 && x < KX1 && z > KZ0 && z < KZ1;
    }

    /** The expedite alcove. */
    public static boolean inAlcove(int x, int z) {
        return x >= AX0 && x <= AX1 && z >= AZ0 && z <= AZ1;
    }

    /**
     * X1 and Z1 get +1 because they are block coordinates and the cell's far edge is one further
     * out. Below, only a fixed two blocks of slack is allowed, whatever the margin.
     */
    public static boolean near(double x, double y, double z, double margin) {
        return x >= X0 - margin && x <= X1 + 1 + margin &&
                z >= Z0 - margin && z <= Z1 + 1 + margin &&
                y >= F - 2 && y <= F + TOP + margin;
    }

    public static boolean inside(double x, double y, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Counts only the first six layers above the floor, and tests the dome by plain distance,
        // ignoring the dome's closing.
        return y >= FEET - 0.5 && y < F + 7 &&
                (r(bx, bz) < R_IN || inKitchen(bx, bz) || inAlcove(bx, bz));
    }

    /** [x, y, z, yaw] at the centre of block (bx, bz). */
    static double[] at(int bx, double y, int bz, double yaw) {
        return new double[]{bx + 0.5, y, bz + 0.5, yaw};
    }

    /** Yaw that faces (tx, tz) from (x, z). */
    static float yawToward(double x, double z, double tx, double tz) {
        // atan2 gives degrees east of +x, and subtracting 90 turns that into a yaw. A chair at (x,
        // z+1) facing its table gets atan2(-1, 0) = -90°, so yaw -180, facing north.
        return (float) (Math.toDegrees(Math.atan2(tz - z, tx - x)) - 90.0);
    }

    static {
        List<double[]> list = new ArrayList<>();
        List<double[]> counter = new ArrayList<>();
        // Stools go on every second block from z -28 to -16, giving seven stools at -28, -26, ...
        // -16.
        for (int z = BAR_Z0; z <= BAR_Z1; z += 2) {
            list.add(at(-16, SEAT_Y, z, -90));     // west of the bar, facing it
            // The counter point lies over the bar line, in the same row as its stool.
            counter.add(new double[]{BAR_X + 0.5, F + 2, z + 0.5});
        }
        BAR_STOOLS = list.toArray(new double[0][]);
        BAR_COUNTER = counter.toArray(new double[0][]);

        var places = new ArrayList<Place>();
        for (int i = 0; i < TABLES.length; i++) {
            Table t = TABLES[i];
            // Per seat: chair offset from the table (dx, dz), then the waiter's offset.
            int[][] seats = t.seats() == 4
                    ? new int[][]{{0, -1, 1, -1}, {1, 0, 1, 1}, {0, 1, -1, 1}, {-1, 0, -1, -1}}
                    : new int[][]{{1, 0, 0, -1}, {-1, 0, 0, -1}};
            for (int[] seat : seats) {
                int bx = t.x() + seat[0], bz = t.z() + seat[1];
                float yaw = yawToward(bx + 0.5, bz + 0.5, t.x() + 0.5, t.z() + 0.5);
                // The plate sits on the table, nudged toward its chair.
                double px = t.x() + 0.5 + seat[0] * 0.22, pz = t.z() + 0.5 + seat[1] * 0.22;
                double wx = t.x() + seat[2] + 0.5, wz = t.z() + seat[3] + 0.5;
                places.add(new Place(places.size(), i, bx + 0.5, F + 1.5, bz + 0.5, yaw,
                        bx, bz, px, 125.82, pz, wx, wz, yawToward(wx, wz, bx + 0.5, bz + 0.5)));
            }
        }
        for (int i = 0; i < BAR_STOOLS.length; i++) {
            double[] stool = BAR_STOOLS[i];
            // Plate on the counter; the waiter serves from one block west of the stool.
            double[] well = BAR_COUNTER[i];
            // Floor is used instead of a cast so negative coordinates round down to the right
            // block.
            int bx = (int) Math.floor(stool[0]), bz = (int) Math.floor(stool[2]);
            places.add(new Place(places.size(), -1, stool[0], stool[1], stool[2], (float) stool[3],
                    bx, bz, well[0] - 0.12, well[1] + 0.02, well[2], stool[0] - 1.0, stool[2], -90f));
        }
        PLACES = places.toArray(new Place[0]);
    }
}
