package com.melmelix.mischief.nyc.plan;

/**
 * The NYC build as one deterministic function of {@code (x, y, z)}: each column is
 * computed on demand from the grid, and streets, lots and landmarks are filled in,
 * then the overlays are applied in order.
 *
 * <p>Ground level is Y 64; the plan covers Y 44 to Y 318.
 */
public final class NycPlan {
    private NycPlan() {}

    /**
     * Bump this whenever the output of column changes, so anything derived from the plan can tell
     * versions apart.
     */
    public static final int VERSION = 2;

    // --- vertical datum ---
    public static final int GROUND = 64;            // street level
    public static final int MIN_Y = GROUND - 20;    // 44
    public static final int MAX_Y = GROUND + 254;   // 318

    /** Y of floor k's slab; floor 1 is at Y 70. */
    public static int floorY(int k) { return GROUND + 6 + 3 * (k - 1); }

    public static final class Col {
        final int x, z;
        /**
         * One code per Y from MIN_Y to MAX_Y inclusive, 275 entries.
         */
        final int[] c = new int[MAX_Y - MIN_Y + 1];
        Col(int x, int z) { this.x = x; this.z = z; }

        public int get(int y) { return y < MIN_Y || y > MAX_Y ? NycCodes.NONE : c[y - MIN_Y]; }
        /**
         * Writes outside the Y range are silently dropped, so builders may overshoot freely.
         */
        public void set(int y, int code) { if (y >= MIN_Y && y <= MAX_Y) c[y - MIN_Y] = code; }
        public void fill(int y0, int y1, int code) {
            for (int y = Math.max(MIN_Y, y0); y <= Math.min(MAX_Y, y1); y++) c[y - MIN_Y] = code;
        }
    }

    // one column cached per thread: consecutive lookups in the same column reuse it
    private static final ThreadLocal<Col> LAST = new ThreadLocal<>();

    /**
     * Returns the code at a block; anything outside the Y range is NONE.
     */
    public static int at(int x, int y, int z) {
        if (y < MIN_Y || y > MAX_Y) return NycCodes.NONE;
        Col cc = LAST.get();
        // The cached column is replaced on every change of (x, z), so scans that step through y
        // for a fixed column avoid rebuilding it.
        if (cc == null || cc.x != x || cc.z != z) { cc = column(x, z); LAST.set(cc); }
        return cc.c[y - MIN_Y];
    }

    /** Builds the column at (x, z); outside the map it stays empty. */
    public static Col column(int x, int z) {
        Col c = new Col(x, z);
        // Map bounds in block coordinates; columns outside stay all NONE.
        if (!(x >= -676 && x <= 319 && z >= -490 && z <= 546)) return c;
        c.fill(MIN_Y, GROUND - 6, NycCodes.STONE);     // foundations
        c.fill(GROUND - 5, GROUND - 1, NycCodes.DIRT); // subsoil

        if (NycGrid.isStreet(x, z)) NycStreets.fill(c, x, z);
        else {
            NycGrid.Lot l = NycGrid.lotAt(x, z);
            if (l != null) {
                // Landmark lots use their own builders and generic lots use NycBuildings; a null
                // lot leaves just the foundations.
                if (l.landmark >= 0) NycLandmarks.fill(c, l, x, z);
                else NycBuildings.fill(c, l, x, z);
            }
        }
        // overlays, applied in this order
        NycLandmarks.overlay(c, x, z);
        NycTower.overlay(c, x, z);
        NycSubway.overlay(c, x, z);
        return c;
    }
}
