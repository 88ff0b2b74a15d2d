package com.melmelix.helicarrier;

/**
 * The Helicarrier's geometry: hull extents, rotors, the island, the deck lift, the room boxes
 * and a few anchor spots.
 */
public final class HelicarrierLayout {

    private HelicarrierLayout() { }

    // --- hull extents ---------------------------------------------------------------------
    public static final int HULL_X0 = -140, HULL_X1 = 176, HULL_Z = 36, HULL_BOTTOM = 101;

    // --- rotor centres (x, z) and radius ----------------------------------------------------
    public static final int[][] ROTORS = {{-84, -74}, {-84, 74}, {84, -74}, {84, 74}};
    public static final int ROTOR_R = 22;

    // --- command island bounds ------------------------------------------------------------
    public static final int[] ISLAND = {-34, 160, 29, 32, 196, 45};

    // --- deck lift footprint --------------------------------------------------------------
    public static final int[] DECK_LIFT = {-60, -8, -44, 8};

    /**
     * One enclosed room as an inclusive box, with the zone that owns it.
     */
    public enum Room {
        /**
         * Boxes are inclusive on both ends, so HANGAR spans x -110 to -3, which is 108 blocks
         * wide.
         */
        HANGAR       (-110, 146,  -28, -3, 158,  28, 'A'),
        ENGINES      (-120, 112,  -30, -10, 137, 30, 'A'),

        STAIRWELL    (-2,  112,   -6,  10, 158,   6, 'B'),

        BRIDGE       (96, 138,   -26, 134, 158,  26, 'B'),
        CORRIDOR     (11, 138,    -4,  95, 145,   4, 'B'),
        SCIENCE_LAB  (50, 138,   -30,  90, 145,  -5, 'B'),
        MED_LAB      (12, 138,   -30,  46, 145,  -5, 'B'),
        INTEL_CENTER (12, 138,     5,  46, 145,  30, 'B'),

        CONTAINMENT  (54, 124,     5,  86, 145,  30, 'B'),
        VAULT        (20, 124,   -12,  44, 137,  12, 'B'),
        L1_PASSAGE   (-2, 146,   -13,  94, 151,  -7, 'B'),

        TRAINING     (11, 146,   -30,  48, 158, -14, 'B'),
        RANGE        (51, 146,   -30,  94, 152, -14, 'B'),
        MESS_HALL    (11, 146,    -6,  60, 158,  30, 'B'),
        BRIEFING     (63, 146,   -6,  94, 153,  11, 'B'),
        COMMS        (63, 146,    12,  94, 153,  30, 'B'),

        /**
         * Several boxes touch or overlap; interiorAt returns the first match in declaration order,
         * so moving a constant can change which room a position reports.
         */
        L3_STUB      (-2, 124,   -14,   2, 130,  -7, 'B'),
        L3_PASSAGE   (-2, 124,   -21,  89, 130, -15, 'B'),
        ARMOURY      (14, 124,   -30,  52, 131, -22, 'B'),
        STORES       (55, 124,   -30,  89, 131, -22, 'B'),
        INTERROGATION(47, 124,   -14,  86, 130,   3, 'B'),
        DETENTION    (90, 124,   -20, 118, 137,  20, 'B'),

        L4_PASSAGE   (-2, 112,   -11,  46, 116,  -7, 'B'),
        QUARTERS     (11, 112,    -6,  36, 119,  20, 'B'),
        WASHROOM     (38, 112,    -6,  46, 119,  20, 'B'),
        LAUNDRY      (11, 112,   -20,  46, 119, -12, 'B'),
        /**
         * CRYO_BAY overlaps CONTAINMENT's y range but not its x range (22 to 46 against 54 to 86).
         */
        CRYO_BAY     (22, 124,    13,  46, 132,  30, 'B'),
        BANNER_LAB   (11, 124,   -13,  22, 132,  13, 'B');

        public final int x0, y0, z0, x1, y1, z1;
        public final char owner;

        Room(int x0, int y0, int z0, int x1, int y1, int z1, char owner) {
            this.x0 = x0; this.y0 = y0; this.z0 = z0; this.x1 = x1; this.y1 = y1; this.z1 = z1;
            this.owner = owner;
        }

        public boolean contains(int x, int y, int z) {
            return x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1;
        }
    }

    /** The 'B'-owned room at a world position, or null if there is none. */
    public static Room interiorAt(int x, int y, int z) {
        // 'A' rooms are never returned here, even when the position lies inside them.
        for (Room r : Room.values()) if (r.owner == 'B' && r.contains(x, y, z)) return r;
        return null;
    }

    // --- anchor spots ---------------------------------------------------------------------
    /** First cryo spot. */
    public static final int[] CRYO = {84, 138, -27};
    /** Second cryo spot, inside the CRYO_BAY room. */
    public static final int[] CRYO_2 = {34, 125, 25};
    /** Pedestal spot inside the VAULT room. */
    public static final int[] VAULT_PEDESTAL = {32, 124, 0};
}
