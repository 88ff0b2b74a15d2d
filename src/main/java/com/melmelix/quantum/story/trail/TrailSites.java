package com.melmelix.quantum.story.trail;

import com.melmelix.quantum.realm.QuantumLayout;

/** The trail's landmarks, derived from {@link QuantumLayout}. */
public final class TrailSites {
    private TrailSites() {}

    // source anchors: [x, z] from QuantumLayout
    private static final int[] LANTERNREST_SOURCE = QuantumLayout.LANTERNREST;
    private static final int[] GLOWMERE_SOURCE = QuantumLayout.GLOWMERE;
    private static final int[] FACETSPIRE_SOURCE = QuantumLayout.FACETSPIRE;
    private static final int[] CINDERHOOK_SOURCE = QuantumLayout.CINDERHOOK;
    private static final int[] WRECK_SOURCE = QuantumLayout.WRECK;

    // the landmarks: {x, y, z, radius}
    public static final int[] LANTERNREST = {LANTERNREST_SOURCE[0], 66, LANTERNREST_SOURCE[1], 24};
    public static final int[] GLOWMERE = {GLOWMERE_SOURCE[0], 63, GLOWMERE_SOURCE[1], 60};
    public static final int[] FACETSPIRE = {FACETSPIRE_SOURCE[0], 68, FACETSPIRE_SOURCE[1], 58};
    public static final int[] CINDERHOOK = {CINDERHOOK_SOURCE[0], 64, CINDERHOOK_SOURCE[1], 22};
    public static final int[] WRECK = {WRECK_SOURCE[0], 48, WRECK_SOURCE[1], 13};

    // the cave scenery around the wreck: the tunnel mouth lies to the north-east
    public static final int[] WRECK_MOUTH = {WRECK_SOURCE[0] + 30, 47, WRECK_SOURCE[1] - 51};
    public static final int[] CRASH_HOLE = {WRECK_SOURCE[0] - 3, WRECK_SOURCE[1] + 4}; // x, z
    public static final int[] LOG = {WRECK_SOURCE[0], 50, WRECK_SOURCE[1] + 2};        // where the Pym Log sits

    // older site lists: {x, z, radius}
    public static final int[][] OLD_162 = {{140, -300, 24}, {588, -572, 60}, {723, -1111, 58}, {802, -1621, 22}, {1115, -2056, 13}};

    public static final int[][] OLD = {{737, -776, 58}, {400, -880, 22}, {585, -1040, 13}};

    /** built footprints: {x, y, z, site radius, footprint radius} */
    public static final int[][] BUILT = {{LANTERNREST[0], LANTERNREST[1], LANTERNREST[2], LANTERNREST[3], 32},
            {CINDERHOOK[0], CINDERHOOK[1], CINDERHOOK[2], CINDERHOOK[3], 30},
            {WRECK[0], WRECK[1], WRECK[2], 60, 60}};

    // one stop per landmark, one block above its floor
    public static final int[][] STOPS = {{LANTERNREST[0], LANTERNREST[1] + 1, LANTERNREST[2]},
            {GLOWMERE[0], GLOWMERE[1] + 1, GLOWMERE[2]}, {FACETSPIRE[0], FACETSPIRE[1] + 1, FACETSPIRE[2]},
            {CINDERHOOK[0], CINDERHOOK[1] + 1, CINDERHOOK[2]}, {WRECK_MOUTH[0], WRECK_MOUTH[1] + 1, WRECK_MOUTH[2]}};

    /** x, z spots of the story's people and set pieces */
    public static final int[] WARDEN = {LANTERNREST_SOURCE[0] + 4, LANTERNREST_SOURCE[1] + 5};
    public static final int[] ARCHIVIST = {GLOWMERE_SOURCE[0], GLOWMERE_SOURCE[1] + 30};
    public static final int[] LOREKEEPER = {FACETSPIRE_SOURCE[0], FACETSPIRE_SOURCE[1] + 30};
    public static final int[] DUEL = {FACETSPIRE_SOURCE[0], FACETSPIRE_SOURCE[1] + 38};
    public static final int[] CAGE = {CINDERHOOK_SOURCE[0] - 7, CINDERHOOK_SOURCE[1] - 5};
    public static final int[] THRONE = {CINDERHOOK_SOURCE[0] + 4, CINDERHOOK_SOURCE[1] - 6};

    // bearings, in radians
    public static final double LR_GAP_ARRIVAL = Math.atan2(300, -140);
    public static final double LR_GAP_ROAD = Math.atan2(-272, 448);
    public static final double LR_GAP_WEST = Math.PI;
    public static final double CH_TURN = Math.PI / 2;
    /**
     * A bearing rotated a quarter turn by CH_TURN; changing CH_TURN shifts the gate with it.
     */
    public static final double CH_GATE = Math.atan2(104, 337) + CH_TURN;

    public static double dist(int[] site, double x, double z) {
        return Math.hypot(x - site[0], z - site[2]);
    }

    public static boolean near(int[] site, double x, double z, double margin) {
        // Strictly less than radius plus margin; a point exactly on the edge is outside.
        return dist(site, x, z) < site[3] + margin;
    }

    public static boolean nearBuilt(double x, double z, double margin) {
        // Uses the footprint radius (index 4), not the site radius, so the wreck's 60-block
        // footprint reaches past its 13-block site.
        for (int[] b : BUILT) if (Math.hypot(x - b[0], z - b[2]) < b[4] + margin) return true;
        return false;
    }

    /** Does any built footprint touch this chunk? */
    public static boolean touches(int cx, int cz) {
        // Tests the chunk centre: block x = cx * 16 + 8, so chunk 3 gives x = 56. The extra 12
        // covers the distance from centre to corner (about 11.3), so a footprint grazing a corner
        // still counts.
        int x = (cx << 4) + 8, z = (cz << 4) + 8;
        for (int[] b : BUILT) if (Math.hypot(x - b[0], z - b[2]) < b[4] + 12) return true;
        return false;
    }

    /** inside the wreck's cave or its tunnel */
    public static boolean inCave(double x, double y, double z) {
        double d = Math.hypot(x - WRECK[0], z - WRECK[2]);
        // Vertical band is open at both ends: WRECK y 48 gives 46 < y < 64. Horizontally, either
        // within the cave radius plus one or on the tunnel line.
        return y > WRECK[1] - 2 && y < WRECK[1] + 16 && (d < WRECK[3] + 1 || tunnelT(x, z) >= 0);
    }

    /** how far along the tunnel from its mouth to the wreck, or -1 when more than 1.6 blocks off it */
    public static double tunnelT(double x, double z) {
        double ax = WRECK_MOUTH[0], az = WRECK_MOUTH[2], bx = WRECK[0], bz = WRECK[2];
        double dx = bx - ax, dz = bz - az, len2 = dx * dx + dz * dz;
        // Projection of the point onto the mouth-to-wreck segment: t = 0 at the mouth, 1 at the
        // wreck.
        double t = ((x - ax) * dx + (z - az) * dz) / len2;
        // A small slack before the mouth (-0.02) lets the opening count; anything past the wreck
        // is left to the cave radius.
        if (t < -0.02 || t > 1) return -1;
        double px = ax + dx * t, pz = az + dz * t;
        // Negative t from the slack is clamped to 0, so callers only ever see -1 or a value in [0,
        // 1].
        return Math.hypot(x - px, z - pz) <= 1.6 ? Math.max(0, t) : -1;
    }
}
