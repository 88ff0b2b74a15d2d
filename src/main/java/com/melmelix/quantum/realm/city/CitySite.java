package com.melmelix.quantum.realm.city;

/** Fixed layout of the city in the Quantum Realm: centre, radii, deck heights and named spots. */
public final class CitySite {
    private CitySite() {}

    /** Shaft centre in block coordinates. */
    public static final int CX = 4150, CZ = -4900;
    /**
     * D is also a lift stop between DOCK (40) and BAR (210), keeping STOPS in ascending order.
     */
    public static final int D = 96;
    /**
     * SUMP is the shaft floor, 190 blocks below FLOOR.
     */
    public static final int FLOOR = 6, SUMP = -184;
    public static final int R_CITY  = 200,      // outer radius of the city
                            R_SHAFT = 118,      // radius of the central shaft
                            R_RING0 = 186,
                            R_RING1 = 198,
                            R_CONC  = 46;
    /** Deck heights. */
    public static final int LOW2 = SUMP + 74,
                            LOW1 = SUMP + 144,
                            DOCK = SUMP + 224,
                            BAR   = SUMP + 394,
                            BAR_TIER = BAR - 4;
    /** Lift stop heights, lowest first. */
    public static final int[] STOPS = {LOW2, LOW1, DOCK, D, BAR};
    /**
     * inBar widens R_BAR by 12 blocks.
     */
    public static final int R_BAR = 36, R_TIER = 47;
    /** Diagonal platform axis. */
    public static final double TU = Math.sqrt(0.5), TV = -Math.sqrt(0.5);
    public static final int TOP = BAR + 40;

    /** Deck platforms. */
    public static final int[][] PLATFORMS = {{112, 50, 44, 108}, {40, -128, 26, 82}, {-70, 110, 22, 116}};
    /** Hangar basin bounds and height. */
    public static final int HG_U0 = 126, HG_V0 = 28, HG_U1 = 158, HG_V1 = 74,
                            HG_Y = 108, HG_H = 24;
    /**
     * Integer division: (28 + 74) / 2 = 51.
     */
    public static final int MURAL_V = (HG_V0 + HG_V1) / 2;  // centre of the hangar face
    public static final int MURAL_Y = HG_Y + 4;

    /** Market street bounds. */
    public static final int MK_U0 = -178, MK_U1 = -44, MK_HALF = 8, MK_SHOP = 15;

    /** Pier angles and radial extent. */
    public static final double[] PIER_A = {Math.PI / 2, Math.PI / 4, Math.PI * 3 / 4};
    public static final int PIER_R0 = 30, PIER_R1 = 88;

    /** Saucer positions. */
    public static final int[][] SAUCER_HINT =
            {{D + 34, 22}, {D + 62, 18}, {D + 88, 25}};

    /** Elevator placement hints. */
    public static final int[][] RISE_HINT = {
            {72,  160, 8, 150, 0},
            {100, 165, 7, 128, 1},
            {156, 160, 9, 172, 2},
            {200, 162, 8, 140, 0},
            {222, 158, 9, 186, 1},
            {245, 163, 7, 132, 2},
            {266, 160, 8, 160, 0},
            {322, 161, 8, 146, 1},
            {342, 160, 9, 176, 2}};

    /** Horizontal distance from the shaft centre. */
    public static double dist(double x, double z) { return Math.hypot(x - CX, z - CZ); }
    /**
     * Same limit ground uses to skip columns, so anything inside this test has had its sky
     * cleared.
     */
    public static boolean inCity(double x, double z) { return dist(x, z) <= R_CITY + 2; }

    public static boolean inBar(double x, double y, double z) {
        return y >= BAR_TIER && y <= BAR + 16 && dist(x, z) <= R_BAR + 12;
    }

    public static boolean inMarket(double x, double y, double z) {
        double u = x - CX, v = z - CZ;
        // The check runs from the outer ring inward to MK_U1, 8 blocks wider on each side than the
        // street.
        return u >= -R_RING1 && u <= MK_U1 && Math.abs(v) <= MK_HALF + 8
                && y >= D && y <= D + 18;
    }

    /** Inclusive bounding box {minX, minZ, maxX, maxZ}. */
    public static int[] footprint() { return new int[] {CX - 202, CZ - 202,
            CX + 202, CZ + 202}; }

    /** Arrival points {x, y, z}. */
    public static int[][] arrivals() {
        // Index 2 is the bar and index 4 the docks; bar() and docks() rely on this order.
        return new int[][] {{CX + 30, D + 1, CZ + 30}, {CX - 186, D + 1, CZ}, {CX + 14, BAR + 1, CZ - 14}, {CX + 100, D + 13, CZ + 50}, {CX, DOCK + 1, CZ + 34}};
    }

    public static int[] bar() { return arrivals()[2]; }

    public static int[] market() { return new int[] {CX - 110, D + 1, CZ}; }

    public static int[] hangar() { return new int[] {CX + 120, HG_Y + 1, CZ + 52}; }

    public static int[] docks() { return arrivals()[4]; }

    /** Pier berths — {x, y, z, yaw deg}, two per pier, offset to either side. */
    public static double[][] mantaBerths() {
        // Berths sit 10 blocks to either side of the pier line: the inner one at radius 56 on the
        // left, the outer one at 78 on the right.
        final double saddleSide = 10;
        double[][] out = new double[PIER_A.length * 2][];
        for (int i = 0; i < PIER_A.length; i++) {
            double bu = Math.cos(PIER_A[i]), bv = Math.sin(PIER_A[i]);
            for (int k = 0; k < 2; k++) {
                double off = k == 0 ? PIER_R0 + 26 : PIER_R1 - 10,
                        side = k == 0 ? saddleSide : -saddleSide;
                // (bu, bv) is the pier direction and (-bv, bu) its perpendicular, so side shifts
                // the berth off the pier axis.
                double bx = CX + bu * off - bv * side, bz = CZ + bv * off + bu * side;
                // Adds 0.5 to centre on the block; yaw is atan2(-bu, bv) in degrees, cast to float
                // precision.
                out[i * 2 + k] = new double[] {bx + 0.5, DOCK + 2, bz + 0.5,
                        (float) Math.toDegrees(Math.atan2(-bu, bv))};
            }
        }
        return out;
    }
}
