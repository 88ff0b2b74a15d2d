package com.melmelix.pointbreak.jotun;

/**
 * The layout of the local Jotunheim copies. All bounds are local coordinates,
 * relative to a slot's copy origin.
 */
public final class MockJotunheimPlan {

    private MockJotunheimPlan() {}

    /** How far the view window reaches beyond the areas across the run. */
    static final int SIGHT = 172;

    /** A named area of the copy, as an inclusive local block box. */
    public enum Area {
        LANDING       (-324,  72, -58, -267, 140,  58),
        CREVASSES     (-266,  71, -58, -206, 130,  58),
        CHASM         (-205,   6, -58, -138, 120,  58),
        LAKE          (-137,  64, -58,  -25, 130,  58),
        ICE           ( -24,  72, -58,  213, 150,  58),
        HALLS         ( 214,  72, -74,  318, 150,  74),
        CAVE          ( 319,   6, -74,  404, 150,  74);

        /**
         * Bounds are inclusive block coordinates on all six sides.
         */
        public final int x0, y0, z0, x1, y1, z1;

        Area(int x0, int y0, int z0, int x1, int y1, int z1) {
            this.x0 = x0; this.y0 = y0; this.z0 = z0;
            this.x1 = x1; this.y1 = y1; this.z1 = z1;
        }

        /** Whether the local point lies within the area's blocks. */
        public boolean holds(double lx, double y, double lz) {
            // The +1 upper bound admits fractional positions inside the last block: x1 = -267
            // holds lx up to, but not including, -266.0.
            return lx >= x0 && lx < x1 + 1
                && y >= y0 && y < y1 + 1
                && lz >= z0 && lz < z1 + 1;
        }
    }

    /** The local view window around the copy. */
    public static final int VIEW_X0 = Math.max(-560, -496);
    public static final int VIEW_X1 = Math.min(610, 576);
    /**
     * min(270, 74 + 172) = 246 blocks either side of the origin on Z.
     */
    public static final int VIEW_Z  = Math.min(270, Math.max(58, 74) + SIGHT);

    /** Whether the local column lies in the view window. */
    public static boolean holds(int lx, int lz) {
        return lx >= VIEW_X0 && lx <= VIEW_X1 && Math.abs(lz) <= VIEW_Z;
    }

    /** The first area holding the local point, or null. */
    public static Area areaAt(double lx, double y, double lz) {
        // Areas do not overlap on X, so declaration order only matters at shared boundaries.
        for (Area a : Area.values()) if (a.holds(lx, y, lz)) return a;
        return null;
    }
}
