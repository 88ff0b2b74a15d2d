package com.melmelix.flashback.hellfire.story;

/**
 * The apartment chapter's layout: the loft, the street in front of it and the
 * city blocks around it, as block ids by chapter-local position.
 */
public final class AptPlan {
    private AptPlan() {}

    // The loft's footprint; its outer walls stand on the rim.
    static final int X0 = -20, X1 = 20, Z0 = -24, Z1 = 11;
    static final int ROOF_Y = 78;       // floor is y=63
    static final int MEZ_Z = -17;       // front edge of the mezzanine
    static final int MEZ_Y = 69;

    /** The front door, chapter-relative. */
    public static final double DOOR_X = 0.5, DOOR_Z = 9.5;
    /** The chair, chapter-relative. */
    public static final double CHAIR_X = 0.5, CHAIR_Z = 2.5;
    /** The TV's anchor, chapter-relative. */
    public static final double TV_X = 0.5, TV_Y = 65.5, TV_Z = -2.0;

    /** The twelve bikes, {@code {x, z}} chapter-relative, in two rows of six. */
    public static final double[][] BIKES = {
            {-15.5,-13.0},{-15.5,-9.0},{-15.5,-5.0},{-15.5,-1.0},{-15.5,3.0},{-15.5,7.0},
            {-10.5,-13.0},{-10.5,-9.0},{-10.5,-5.0},{-10.5,-1.0},{-10.5,3.0},{-10.5,7.0}};
    /** One more bike, {@code {x, y, z}}. */
    public static final double[] LIFT_BIKE = {12.9, 65.0, 1.5};

    /** Poster frames {x, y, z, yaw°, picture index, and two size values}. */
    public static final double[][] POSTERS = {
            {-18.97, 67.6, -3.6, 270, 0, 1.6, 2.2},
            {-18.97, 67.6, -0.6, 270, 1, 1.6, 2.2},
            {19.97, 72.6, -13.5, 90, 2, 1.6, 2.2},
            {-6.0, 73.6, -22.97, 0, 3, 1.6, 2.2},
            {6.0, 73.6, -22.97, 0, 0, 1.6, 2.2},
            {-14.0, 67.4, 10.97, 180, 2, 1.6, 2.2},
    };

    /** Block position {x, y, z} of the clock. */
    public static final int[] CLOCK = {-19, 71, -13 };

    /** Block positions {x, y, z} of the three page marks. */
    public static final int[][] MARKS = {
            {0, 73, -24}, {20, 75, -24}, {-6, 66, 11}};

    public static final int REACH_X = 80, REACH_Z = 60;

    // The street in front of the loft, by z.
    static final int SIDE_N = 12;    // near pavement starts
    static final int ROAD_Z0 = 14, ROAD_Z1 = 20;
    static final int SIDE_S = 22;    // far pavement ends
    static final int SOUTH_Z0 = 23;  // the far block starts

    public static final double TRUCK_X = 6.0;
    public static final double TRUCK_Z = 17.0;

    /** Block function: which id at chapter-local (dx,dy,dz). The loft in the
     *  middle, the street in front of it, city blocks on both sides of the street. */
    public static int at(int dx, int dy, int dz) {
        // Everything below the floor level 63 is filled: layer 62 gets one id and all deeper
        // layers another.
        if (dy < 63) return dy == 62 ? 73 : 4;
        // The loft test comes first, so its footprint wins over the street and block tests even
        // where the z ranges meet.
        if (dx >= X0 && dx <= X1 && dz >= Z0 && dz <= Z1) return loft(dx, dy, dz);
        // Pavements and road in front of the loft.
        if (dz >= SIDE_N && dz < SOUTH_Z0) return street(dx, dy, dz);
        // The city blocks on the near and far side of the street.
        if (dz < SIDE_N && dz >= -16 && Math.abs(dx) <= 64) return block(dx, dy, dz, false);
        if (dz >= SOUTH_Z0 && dz <= SOUTH_Z0 + 12 && Math.abs(dx) <= 64) return block(dx, dy, dz, true);
        // Outside every area only the ground layer at y=63 is set, and the air above it is empty.
        return dy == 63 ? 96 : 0;
    }

    /** The road and pavements, with trees along the pavements. */
    private static int street(int dx, int dy, int dz) {
        boolean isStreet = dz >= ROAD_Z0 && dz <= ROAD_Z1;
        if (dy == 63) return isStreet
                ? ((dz == 17 && Math.floorMod(dx, 6) < 3) ? 78 : 77)   // road + dashed centre line
                : 79;                                                  // pavements
        // Trees every sixteen blocks, staggered between the two pavements.
        if (!isStreet && (dz == SIDE_N + 1 || dz == SIDE_S - 1)
                && Math.floorMod(dx + (dz > 16 ? 8 : 0), 16) == 4) {
            // A trunk fills y=64 to 68, topped by one block at 69.
            if (dy <= 68) return 80;
            if (dy == 69) return 82;
        }
        return 0;
    }

    /** A city block: lots 18 wide, each a hollow building of 2–4 storeys with
     *  windows on its street front. */
    private static int block(int dx, int dy, int dz, boolean south) {
        // Adding 64 makes the lots start at x=-64, so lot 0 covers -64..-47 and floorDiv keeps the
        // index steady across x=0.
        int bn = Math.floorDiv(dx + 64, 18);                   // lot index
        int bh = StoryPlan.hash(bn, south ? 7 : 3);
        // Bits 0 and 3 of the hash each add a storey, giving 2 to 4; with 3 storeys the roof lies
        // at 63+15=78.
        int floors = 2 + (bh & 1) + ((bh >>> 3) & 1);         // 2–4 storeys
        int building = 63 + floors * 5;                        // roof y
        boolean facade = south ? dz == SOUTH_Z0 : dz == SIDE_N - 1;
        boolean party = Math.floorMod(dx + 64, 18) == 0;       // wall between lots
        if (dy == 63) return 96;
        if (dy > building + 1) return 0;
        // Bits 5 and up pick one of five wall materials, and this stays fixed for the whole lot.
        int BM = 120 + new int[]{0, 1, 6, 7, 5}[(bh >>> 5) % 5];
        if (dy == building + 1) return !facade && !party ? 0 : 21;   // parapet on the outer walls
        if (dy == building) return 85;                               // roof
        // Behind the front only the back wall stands; the inside is hollow.
        if (!facade && !party) return south ? (dz == SOUTH_Z0 + 12 ? BM : 0) : (dz == -16 ? BM : 0);
        if (!facade) return BM;
        int lx = Math.floorMod(dx + 64, 18);
        // Each storey is five blocks tall, starting at y=64; sy is the height within the storey
        // and windows fill sy 1 to 3.
        int sy = (dy - 63 - 1) % 5;
        int storey = (dy - 63 - 1) / 5;
        // Windows in groups of three on every storey.
        if (lx >= 3 && lx <= 14 && (lx % 4) != 2 && sy >= 1 && sy <= 3) {
            if (storey == 0 && south && (bh & 4) != 0 && sy <= 3) return 91;
            int fhash = StoryPlan.hash(dx * 3 + storey, dz + dy * 5);
            return switch (fhash & 7) { case 0 -> 88; case 1 -> 90; default -> 86; };
        }
        // A two-wide doorway in the ground storey, only on the near block.
        if (storey == 0 && lx >= 7 && lx <= 8 && sy <= 2 && !south) return 87;
        return BM;
    }

    /** An arched opening in a wall: {@code u} is the offset from its centre line,
     *  {@code v} the height above its sill. Returns -1 outside the arch. */
    static int arch(int u, int v, int half, int height, boolean alongX) {
        int au = Math.abs(u);
        int top = height - 1;
        // Width is half up to two below the top, then shrinks by one per row; e.g. half=3,
        // height=6 gives widths 3,3,3,3,2,1 for v=0..5.
        int w = v <= top - 2 ? half : v == top - 1 ? half - 1 : half - 2;   // narrows toward the top
        if (v < 0 || v > top || au > w) return -1;                          // outside the arch
        // Also marks the centre column and a transom row three below the top as frame.
        boolean frame = au == w || v == 0 || u == 0 || v == top - 3;        // frame and mullions
        return frame ? 246 : alongX ? 247 : 275;
    }

    private static int loft(int dx, int dy, int dz) {
        boolean walls = dx == X0 || dx == X1 || dz == Z0 || dz == Z1;
        if (dy == 63) {
            if (walls) return 203;
            if ((dx == -7 && dz >= -15 && dz <= 9) || (dz == -16 && dx >= -19 && dx <= -7)) return 253;
            return (StoryPlan.hash(dx, dz) & 7) == 0 ? 205 : 204;
        }
        // A parapet sits one above the roof, and only on the outer walls.
        if (dy > ROOF_Y) return dy == ROOF_Y + 1 && walls ? 21 : 0;
        if (dy == ROOF_Y) return 85;
        if (walls) return wallCell(dx, dy, dz, dx == X0 || dx == X1);

        return interior(dx, dy, dz);
    }

    /** A cell of the loft's outer walls: arched windows, the front door, and a
     *  band at the foot and the head of the wall. */
    private static int wallCell(int dx, int dy, int dz, boolean ew) {
        int py = dy - 63;
        if (dz == Z0 && !ew) {                     // back wall: three high arched windows
            for (int wx : new int[]{-12, 0, 12}) {
                int cell = arch(dx - wx, py - 8, 3, 6, true);
                if (cell != -1) return cell;
            }
        } else if (dz == Z1 && !ew) {              // front wall: the door, a panel, two arches
            // The door is two blocks tall at x=0, with a frame block just above it.
            if (dx == 0 && py <= 2) return py == 1 ? 222 : 223;
            if (dx == 0 && py == 3) return 246;
            if (dx >= -10 && dx <= -3) {
                if (py <= 5) return 269;
                if (py == 6) return 246;
            }
            for (int cx : new int[]{6, 13}) {
                int cell = arch(dx - cx, py - 3, 2, 7, true);
                if (cell != -1) return cell;
            }
        } else if (ew && dz != Z0 && dz != Z1) {   // side walls: two tall arched windows each
            for (int wz : new int[]{-8, 4}) {
                int cell = arch(dz - wz, py - 2, 2, 10, false);
                if (cell != -1) return cell;
            }
            if (dx == X1 && dz >= -3 && dz <= 1 && py >= 3 && py <= 5)
                return 160;
        }
        // Bands at py=1 and right under the roof, ROOF_Y-64=14.
        return (py == 1 || py == ROOF_Y - 63 - 1) ? 271 : 203;
    }

    static final int[][] COLUMNS = {
            {-7, -12}, {-7, -2}, {-7, 8}, {7, -12}, {7, -2}, {7, 8},
            {-12, -17}, {0, -17}, {12, -17}};
    /** Hanging lamps, {@code {x, z}}. */
    static final int[][] PENDANTS = {
            {-12, -6}, {-12, 4}, {0, -7}, {0, 5}, {12, -6}, {12, 4}};

    private static int interior(int dx, int dy, int dz) {
        int py = dy - 63;
        if (py == 14) {                        // beams under the roof
            boolean x = dz == -12 || dz == -2 || dz == 8 || dz == MEZ_Z;
            return x || dx == -7 || dx == 7 ? 246 : 0;
        }
        for (int[] c : COLUMNS) {
            if (dx == c[0] && dz == c[1]) {
                if (c[1] == MEZ_Z && py == 6) return 246;   // column meets the mezzanine
                // Breaking out of the loop leaves the cell to the remaining checks, so above the
                // mezzanine the back columns give way to what the mezzanine decides.
                if (c[1] == MEZ_Z && py > 6) break;         // nothing above the mezzanine
                return py == 13 ? 246 : 225;
            }
            if (py == 13 && c[1] != MEZ_Z
                    && ((Math.abs(dx - c[0]) == 1 && dz == c[1]) || (dx == c[0] && Math.abs(dz - c[1]) == 1))) {
                return 246;           // a ring of beams round the column's head
            }
        }
        for (int[] p : PENDANTS) {                 // chain, fitting, lamp
            if (dx == p[0] && dz == p[1]) {
                if (py >= 10 && py <= 13) return 166;
                if (py == 9) return 243;
                if (py == 8) return p[1] == 5 || p[1] == -7 ? 232 : 231;
            }
        }
        if (dx == 18 && py == 7 && dz >= -3 && dz <= 1 && dz != -1)
            return 165;
        if ((py == 7 && dx == -13 && (dz == MEZ_Z + 9 || dz == MEZ_Z + 19))
                || (py == 5 && dx == 15 && dz == MEZ_Z + 21)) return 232;
        // Only cells at or behind the mezzanine front are tested there; -1 means the mezzanine
        // leaves that cell open.
        if (dz <= MEZ_Z) {
            int mez = mezzanine(dx, dy, dz, py);
            if (mez != -1) return mez;
        }
        int stair = stairs(dx, py, dz);
        if (stair != -1) return stair;
        if (py >= 2) return upper(dx, py, dz);
        return floorItems(dx, dz);
    }

    /** The mezzanine along the back wall and what stands on and under it;
     *  -1 where the rest of the interior decides. */
    private static int mezzanine(int dx, int dy, int dz, int py) {
        if (py == 6) return dz == MEZ_Z ? 246 : 170;   // its front beam; its floor
        if (py == 7 && dz == MEZ_Z) return dx >= 16 ? 0 : 276;   // railing, open where the stair arrives
        if (py == 7) {
            if (dx >= 8 && dx <= 11 && dz >= -22 && dz <= -21) return 206;
            if (dx == 12 && dz == -22) return 213;
            if (dx >= 4 && dx <= 6 && dz >= -21 && dz <= -19) return 219;
            if (dx <= -14 && dx >= -16 && dz == -23 || dx == -18 && dz >= -22 && dz <= -21) return 272;
            return 0;
        }
        if (py == 8) {
            if (dx >= 8 && dx <= 11 && dz >= -22 && dz <= -21) return dx == 8 ? 208 : 207;
            if (dx == 12 && dz == -22) return 241;
            if (dx == -15 && dz == -23) return 272;
            return 0;
        }
        if (py == 11 && dx == 10 && dz == -21) return 231;
        if (py >= 9) return 0;
        // Under the mezzanine, along the back wall.
        if (py <= 5 && dz == -23) {
            if (dx >= -19 && dx <= -15) return py == 1 ? (dx == -17 ? 218 : 217)
                    : (py == 2 && dx == -15 ? 241 : 0);
            if (dx == -14) return py <= 2 ? 216 : 0;
            if (dx >= 13 && dx <= 16) return py <= 3 ? 164 : (py == 4 ? 276 : 0);
            if (dx >= 17 && dx <= 18 && py == 1) return dx == 17 ? 163 : 251;
        }
        if (py == 1 && dz == -22 && (dx == -5 || dx == -4)) return 272;
        if (py == 4 && dz == -21 && (dx == -16 || dx == 15)) return 231;
        return -1;
    }

    /** The stair up to the mezzanine at x=17..18, one step per block from
     *  z=-12 to z=-16, with a rail beside it at x=16. */
    private static int stairs(int dx, int py, int dz) {
        // For example, at dz=-13 this gives k=2, so the step is at py=2; z=-12 to -16 climbs py 1
        // to 5, which reaches the mezzanine floor at py 6.
        int k = -Z1 - dz;                          // -dz - 11
        if (k < 1 || k > 5) return -1;
        if ((dx == 17 || dx == 18) && py == k) return 171;       // the step
        if ((dx == 17 || dx == 18) && py == k - 1) return 246;   // under the step
        if (dx == 16 && py == k + 1) return 277;                  // the rail
        return -1;
    }

    /** Interior blocks two or more above the floor, outside the mezzanine. */
    private static int upper(int dx, int py, int dz) {
        // The TV anchor z=-2.0 floors to -2, so the cell here is z=-3.
        if (dx == 0 && dz == (int) Math.floor(TV_Z) - 1)
            return py == 2 ? 212 : 0;   // beneath the TV
        if (dx == 2 && dz == 3 && py == 2) return 241;
        if (dx == 19 && dz >= -3 && dz <= 1 && py == 2)
            return dz == -1 ? 158 : dz == 1 ? 159 : dz == -3 ? 161 : 0;
        if (dx == 19 && (dz == -2 || dz == 0) && py == 4) return 161;
        if (dx == 19 && dz >= 7 && dz <= 9 && py == 2)
            return dz == 9 ? 249 : 248;
        if (dx == 19 && dz == 8 && py == 3) return 161;
        if (dx == -19 && dz >= 9 && dz <= 10 && py == 2)
            return 251;
        return 0;
    }

    /** Ground-floor furniture. */
    private static int floorItems(int dx, int dz) {
        // CHAIR_Z 2.5 floors to row 2.
        if (dz == (int) Math.floor(CHAIR_Z)) {      // the chair row
            if (dx == 0) return 209;
            if (dx == 1) return 210;
            if (dx == -1) return 211;
        }
        if (dx == 0 && dz == (int) Math.floor(TV_Z) - 1) return 213;   // beneath the TV
        if (dx == 2 && dz == 3) return 272;
        // This rectangle is checked after the chair and TV cells, so those keep their own ids
        // inside it.
        if (dx >= -2 && dx <= 2 && dz >= -1 && dz <= 5) return 219;
        if (dx == 19 && dz >= -3 && dz <= 1) return 157;
        if (dx == 19 && dz >= 7 && dz <= 9) return dz == 9 ? 249 : 248;
        if (dx == 19 && dz == 5 || dx == -19 && dz == -15) return 252;
        if (dx == 15 && dz == 7) return 250;
        if (dx == 16 && dz == 7) return 251;
        if (dx >= 11 && dx <= 14 && dz >= 1 && dz <= 2) return 246;
        if (dx == 17 && dz == -1) return 240;
        if (dx == -19 && dz >= 9 && dz <= 10) return 163;
        // Scattered across the bike area.
        if (dx <= -9 && dx >= -18 && dz >= -14 && dz <= 8
                && (StoryPlan.hash(dx * 7, dz * 3) & 0xF) == 3) return 167;
        return 0;
    }
}
