package com.melmelix.kolkata.plan;

/**
 * Copies of the hunt room, stacked along +z at a fixed pitch. Room 0 is the original;
 * rooms 1 and up are copies, each a deepslate-shelled box holding a {@link HuntPlan}
 * interior plus {@link FacilityPlan}'s cells.
 */
public final class HuntRooms {

    private HuntRooms() {}

    /** Number of room slots, the original included. */
    public static final int MAX = 8;

    /** z pitch between copies. */
    public static final int DZ = 256;

    /**
     * Copy-local box <b>{x0,y0,z0,x1,y1,z1}</b>, shell included.
     */
    public static final int[] BOX = {50, 4, 5, 108, 21, 48};

    /** World z offset of a room. */
    public static int dz(int room) { return room * DZ; }

    /** The room whose band contains world {@code z}, or -1 outside them all. */
    public static int roomOf(double z) {
        // The +128 shifts each band so that room r covers z from r*256-128 to r*256+127. For
        // example, z = 300 gives r = 1.
        int r = (int) Math.floor((z + 128.0) / DZ);
        return r >= 0 && r < MAX ? r : -1;
    }

    /** True when {@code (x,y,z)} is inside the box of room copy {@code >= 1}. */
    public static boolean inCopy(int x, int y, int z) {
        int r = roomOf(z);
        if (r < 1) return false;
        // Copies sit at world x offset 6144, with z offset dz(r).
        int px = x - 6144, pz = z - dz(r);
        return px >= BOX[0] && px <= BOX[3] && y >= BOX[1] && y <= BOX[4] && pz >= BOX[2] && pz <= BOX[5];
    }

    /** True when {@code z} is inside some copy's z band. */
    public static boolean copyBand(int z) {
        int r = roomOf(z);
        if (r < 1) return false;
        int pz = z - dz(r);
        return pz >= BOX[2] && pz <= BOX[5];
    }

    /** Does chunk column (chunkX,chunkZ) hold any part of a copy's box? */
    public static boolean touches(int chunkX, int chunkZ) {
        int x0 = chunkX * 16, x1 = x0 + 15, z0 = chunkZ * 16, z1 = z0 + 15;
        // Cheap x reject, since every copy shares the same x range.
        if (x1 < 6144 + BOX[0] || x0 > 6144 + BOX[3]) return false;
        for (int r = 1; r < MAX; r++) {
            // r starts at 1 because room 0 has no copy box.
            if (z1 >= dz(r) + BOX[2] && z0 <= dz(r) + BOX[5]) return true;
        }
        return false;
    }

    /**
     * What stands at (x,y,z) in a room copy: the shell, the {@link HuntPlan} interior, then
     * {@link FacilityPlan}'s cells, with deepslate filling whatever is left.
     */
    public static int at(int x, int y, int z) {
        if (!inCopy(x, y, z)) return KolkataCodes.NONE;
        int px = x - 6144, pz = z - dz(roomOf(z));
        // The box's faces are a solid shell.
        if (px == BOX[0] || px == BOX[3] || y == BOX[1] || y == BOX[4] || pz == BOX[2] || pz == BOX[5])
            return KolkataCodes.DEEPSLATE;
        // The interior is checked first, and FacilityPlan fills only the cells it leaves empty.
        // Deepslate fills whatever both leave.
        int c = HuntPlan.cell(7, 0L, 0, 0, px, y, pz);
        if (c == KolkataCodes.NONE) c = FacilityPlan.at(6144 + px, y, pz);
        return c == KolkataCodes.NONE ? KolkataCodes.DEEPSLATE : c;
    }
}
