package com.melmelix.world.wakanda.city.gen;

/** Compass sectors and the rotated frame of the mat spiral, kept in one place. */
public final class Spiral {
    private Spiral() {}

    /** Compass names, index = sector = ring clock position. */
    static final String[] RING_NAMES = {"NW", "N", "NE", "E", "SE", "S", "SW", "W"};

    /** Outward offsets in RENDER coordinates (+x east, +z south), indexed by compass sector. */
    static final int[][] OUT = {{-1,-1},{0,-1},{1,-1},{1,0},{1,1},{0,1},{-1,1},{-1,0}};

    /** Compass sector (0 = NW, clockwise to 7 = W) of a render-space offset. */
    public static int sector(int cdx, int cdz) {
        double deg = Math.toDegrees(Math.atan2(cdz, cdx));
        // Adding 135° puts NW (-135°) at 0: east (1,0) gives 3 and north (0,-1) gives 1. A zero
        // offset makes atan2 return 0 and so gives E.
        return Math.floorMod((int) Math.round((deg + 135.0) / 45.0), 8);
    }

    /** Cardinal sector (N = 1, E = 3, S = 5, W = 7) of a direction; north wins, then east, then south. */
    public static int cardinal(int dx, int dz) {
        // Any northward component wins, so NE maps to N. (0,0) falls through to W.
        return dz < 0 ? 1 : dx > 0 ? 3 : dz > 0 ? 5 : 7;
    }

    /** Spiral step for sector j on ring h: 0 unless ring h (shifted by phase) falls on j's quarter,
     *  then 1 for even and 2 for odd sectors. */
    public static int step(int j, int h, int phase) {
        if (h < 1) return 0;
        // Each quarter holds two sectors (j / 2). With phase 0, ring 1 steps sectors 0–1 and ring
        // 2 steps sectors 2–3.
        if (Math.floorMod(h - 1 - phase, 4) != j / 2) return 0;
        return (j & 1) == 0 ? 1 : 2;
    }

    /** Quarter-turn rotation for a cardinal sector c (W = 0, N = 1, E = 2, S = 3). */
    public static int rotFor(int c) {
        // W = 7 gives 0 and S = 5 gives 3. Non-cardinal inputs round down to a neighbour.
        return Math.floorMod(c - 7, 8) / 2;
    }

    /** Render→virtual sector (+x east, +z south). */
    public static int virt(int cdx, int cdz, int rot) {
        return Math.floorMod(sector(cdx, cdz) - 2 * rot, 8);
    }

    /** The render sector of a doorway for the given spiral phase and rotation. */
    public static int doorSector(int phase, int rot) {
        int q = 2 * Math.floorMod(-phase, 4);
        // The result is always an odd, cardinal sector: phase 0 with rot 0 gives W (7), and phase
        // 1 gives S (5).
        return Math.floorMod(q - 1 + 2 * rot, 8);
    }
}
