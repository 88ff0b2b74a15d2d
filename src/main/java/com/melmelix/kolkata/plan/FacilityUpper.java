/*
 * Maps any block position of the facility's upper levels to a block code, or to PASS where the
 * terrain generator keeps the column, through the single entry point at(). at() tries a fixed
 * priority chain: shutter, closet, ladder shaft, door cuts, the atrium and everything below y 46,
 * the version marker, the atrium above that, the stair vestibule, the burst hole, then the ROOMS
 * table in order, and finally FacilityPlan.rock. Each room kind has its own dressing method
 * reached through room() and dress(), and they share the hash, prop-anchor and lamp helpers.
 * Nothing is stored between calls and the static tables are only read, so positions can be
 * evaluated in any order.
 */
package com.melmelix.kolkata.plan;

/**
 * The upper floors of the facility: the rock atrium with its catwalk rings,
 * the stair vestibule, the maintenance closet and shaft, and the rooms of
 * the three upper bands. Pure function of position, no terrain needed.
 */
public final class FacilityUpper {

    /** Returned where this plan leaves the column to the generator. */
    public static final int PASS = -1;

    /**
     * Selects the marker block in at(): 106 % 4 = 2, so the block at MARKER is VERSION_BLOCKS[2],
     * KolkataCodes.TUFF_BRICKS.
     */
    public static final int VERSION = 106;

    private FacilityUpper() {}

    /**
     * {x, y, z} of the single marker block; y 69 is not above ROCK_TOP, so at() reaches the marker
     * test before returning NONE.
     */
    public static final int[] MARKER = {-2, 69, -37};

    /** Marker block per version. Index = version % length. */
    private static final int[] VERSION_BLOCKS = {
            KolkataCodes.SMOOTH_BASALT, KolkataCodes.CALCITE, KolkataCodes.TUFF_BRICKS,
            KolkataCodes.POLISHED_BLACKSTONE};

    // band feet Y
    public static final int B2 = 41;
    /**
     * Each band's floor slab sits at feet - 1, and band() gives a y the highest band whose slab is
     * at or below it: B1 covers 47..53, R 54..60, C 61 and up, B2 everything lower, with the
     * atrium ground slab at 40.
     */
    public static final int B1 = 48;
    public static final int R = 55;
    public static final int C = 62;
    /**
     * Any y above 70 that gets past the earlier checks in at() yields KolkataCodes.NONE.
     */
    public static final int ROCK_TOP = 70;

    // the rock atrium in the middle of the footprint
    public static final int AX0 = 58;
    /**
     * Atrium bounds are inclusive: x 58..78 and z 4..24 are its walls, the interior is x 59..77, z
     * 5..23, and A_TOP 68 is its ceiling row.
     */
    public static final int AX1 = 78;
    public static final int AZ0 = 4;
    public static final int AZ1 = 24;
    public static final int A_TOP = 68;

    /**
     * The shutter stands on x 79 for z -2..2; the shaft is a 3x3 block centred on x 83, z -8,
     * running y 41..60 in at().
     */
    public static final int SHUTTER_X = 79;
    public static final int SHAFT_X = 83;
    public static final int SHAFT_Z = -8;
    public static final int SHAFT_LOW = 41;

    // the maintenance closet
    static final int CL_X0 = 80;
    /**
     * Inclusive closet box; at() also limits it to y 35..40: slab at 35, interior 36..39, ceiling
     * at 40.
     */
    static final int CL_X1 = 86;
    static final int CL_Z0 = -10;
    static final int CL_Z1 = -4;

    // room kinds
    static final int K_CONC = 0;
    /**
     * Kind codes are only compared in room(), floorOf(), wallOf() and dress(); K_MAINT reaches
     * maintenance() through dress's default branch.
     */
    static final int K_CANTEEN = 1;
    static final int K_SERVICE = 2;
    static final int K_SERVERS = 3;
    static final int K_DORMS = 4;
    static final int K_RN = 5;
    static final int K_BIO = 6;
    static final int K_GAMMA = 7;
    static final int K_OFFICES = 8;
    static final int K_RLINK = 9;
    static final int K_MEDBAY = 10;
    static final int K_CONTAIN = 11;
    static final int K_CNW = 12;
    static final int K_SECURITY = 13;
    static final int K_CSERV = 14;
    static final int K_MAINT = 15;

    // the stair vestibule between the mid and upper bands
    static final int SB_X0 = 45;
    /**
     * Inclusive vestibule box; at() bounds it to y 47..59 and tests it before ROOMS, so its cells
     * take precedence over the overlapping edges of the server, research and medbay rows.
     */
    static final int SB_X1 = 52;
    static final int SB_Z0 = -31;
    static final int SB_Z1 = -18;

    /**
     * A row covers y feetY - 1 (floor) to feetY + height (ceiling). at() takes the first row
     * containing the position, so on shared edges the earlier row wins: z 17 at x 30..52 belongs
     * to the concourse, not the canteen.
     */
    public static final int[][] ROOMS = {
            // {x0,z0,x1,z1,feetY,heightFromFeet,kind}
            {30, 12, 58, 17, 48, 4, K_CONC},
            {22, 17, 52, 34, 48, 4, K_CANTEEN},
            {17, -8, 22, 31, 48, 4, K_SERVICE},
            {22,-18, 52, 12, 48, 5, K_SERVERS},   // server room
            {78, 17,100, 35, 48, 4, K_DORMS},
            {12,-35, 58,-31, 55, 4, K_RN},
            {8, -31, 22,-12, 55, 4, K_BIO},
            {22,-31, 44,-12, 55, 4, K_GAMMA},
            {22,-12, 44, 17, 55, 4, K_OFFICES},
            {44, 12, 58, 17, 55, 4, K_RLINK},
            {52,-30, 78,  3, 55, 4, K_MEDBAY},
            {4,  8, 58, 21, 62, 5, K_CONTAIN},
            {4, -27,  9,  8, 62, 4, K_CNW},
            {9, -31, 31,-16, 62, 4, K_SECURITY},
            {31,-27, 88,-22, 62, 4, K_CSERV},
            {78,-22, 92, -3, 62, 4, K_MAINT},
    };

    // door openings are cut as pure air before anything else is placed
    static final int[][] DOORS = {
            // {x0,x1,z0,z1,feetY,heightFromFeet}
            {68, 69,   3,  4, 41, 3},
            {58, 58,  14, 15, 48, 3},
            {78, 78,  18, 19, 48, 3},
            {44, 45,  17, 17, 48, 3},
            {22, 22,  25, 26, 48, 3},
            {22, 22,  -4, -3, 48, 3},
            {48, 49, -18,-18, 48, 3},
            {58, 58,  14, 15, 55, 3},
            {68, 69,   3,  4, 55, 3},
            {15, 16, -31,-31, 55, 3},
            {33, 34, -31,-31, 55, 3},
            {22, 22, -20,-19, 55, 3},
            {40, 41, -12,-12, 55, 3},
            {44, 44,  14, 15, 55, 3},
            {48, 49, -31,-31, 55, 3},
            {58, 58,  14, 15, 62, 3},
            { 5,  8,   8,  8, 62, 3},
            {9,  9,  -24,-23, 62, 3},
            {31, 31,  -25,-24, 62, 3},
            {84, 85, -22,-22, 62, 3},
            {86, 86,  -7, -6, 36, 3},   // maintenance closet door
    };

    // {x, feetY, z, yaw}
    static final double[][] BODIES = {
            {66.5, 48, 5.5, 90},
            {33.5, 48, 22.5, 200},
            {19.5, 48, -5.5, 0},
            {44.5, 48, -2.5, 270},
            {47.5, 48, -29.5, 180},
            {30.5, 55, -16.5, 45},
            {64.5, 55, -20.5, 0},
            {12.5, 62, 14.5, 90},
            {24.5, 62, -24.5, 270},
            {88.5, 62, -6.5, 180},
    };

    /** The block code at a position, {@link #PASS} where the generator owns the column. */
    public static int at(int px, int y, int z) {
        // the shutter column at the atrium's east side, with a sign band on top
        if (px == SHUTTER_X && Math.abs(z) <= 2 && y >= B2 && y <= B2 + 3) {
            // The top row (y 44) is a stripe by z parity: yellow on even z (-2, 0, 2), black on -1
            // and 1.
            if (y == B2 + 3) {                // sign band
                return (z & 1) == 0 ? KolkataCodes.C_YELLOW : KolkataCodes.C_BLACK;
            }
            // Iron bars with the north (1 << 15) and south (2 << 16) connection bits railCode()
            // uses, i.e. a north-south run.
            return KolkataCodes.IRON_BARS | (2 << 16) | (1 << 15);
        }
        if (px == SHUTTER_X - 1 && (z == -1 || z == 0) && y == B2 + 3) {
            // Two cells at z -1..0 in the stripe's row, one block west of the shutter column;
            // Signs.at gives each cell's code.
            return Signs.at(px, y, z, 76, 2, 1, 3, px, y, -1);
        }
        // the maintenance closet
        if (px >= CL_X0 && px <= CL_X1 && z >= CL_Z0 && z <= CL_Z1
                && y >= 35 && y <= 40) {
            // Door cuts apply inside the closet too, which opens its east wall at x 86, z -7..-6,
            // y 36..38.
            int d = door(px, y, z);
            return d != PASS ? d : closet(px, y, z);
        }
        // the ladder shaft up from the closet
        if (Math.abs(px - SHAFT_X) <= 1 && Math.abs(z - SHAFT_Z) <= 1
                && y > B2 - 1 && y < C - 1) {
            // Only the centre column of the 3x3 shaft is ladder; its eight neighbours form a grey
            // sleeve from y 41 to 60, checked ahead of every later rule.
            return px == SHAFT_X && z == SHAFT_Z
                    ? (y >= B2
                    ? KolkataCodes.f(KolkataCodes.LADDER, 2)
                    : KolkataCodes.AIR)
                    : KolkataCodes.C_GREY;
        }
        // A position inside any DOORS box becomes air here, ahead of the atrium, vestibule and
        // rooms, so doorways pierce walls whichever room owns them.
        int d = door(px, y, z);      // openings are cut first, everywhere
        if (d != PASS) return d;
        // At y 45 and below the plan builds only the atrium (from its slab at 40 upward) besides
        // the boxes above; every other position there goes back to the generator as PASS.
        if (y <= B2 + 4) {
            return px >= AX0 && px <= AX1 && z >= AZ0 && z <= AZ1
                    && y >= B2 - 1 ? atrium(px, y, z) : PASS;
        }
        // Only y 46..47 can reach this test, e.g. (100, 46, 5) returns PASS rather than rock.
        if (px >= 85 && px <= 117 && Math.abs(z) <= 16 && y <= B1 - 1) {
            return PASS;
        }
        if (y > ROCK_TOP) return KolkataCodes.NONE;
        // the version marker
        if (px == MARKER[0] && y == MARKER[1] && z == MARKER[2]) {
            return VERSION_BLOCKS[VERSION % VERSION_BLOCKS.length];
        }
        // The atrium from y 46 to its ceiling; lower atrium cells were handled in the y <= 45
        // branch.
        if (px >= AX0 && px <= AX1 && z >= AZ0 && z <= AZ1
                && y <= A_TOP) return atrium(px, y, z);
        if (px >= SB_X0 && px <= SB_X1 && z >= SB_Z0 && z <= SB_Z1
                && y >= B1 - 1 && y <= B1 + 11) return stairB(px, y, z);
        // Box x 36..38, z 22..25, y 61..65, just south of the containment ward's wall at z 21,
        // which wallOf() opens over the same x range.
        if (px >= 36 && px <= 38 && z >= 22 && z <= 25 && y >= C - 1
                && y <= C + 3) return burstHole(px, y, z);
        // A row matches only if the position is in its inclusive x/z box and in y feetY - 1..feetY
        // + height, e.g. the server row covers y 47..53.
        for (int[] b : ROOMS) {
            if (px < b[0] || px > b[2] || z < b[1] || z > b[3]) continue;
            if (y < b[4] - 1 || y > b[4] + b[5]) continue;
            return room(b, px, y, z);
        }
        // Any position in y 46..70 that nothing above claims comes from FacilityPlan.rock.
        return FacilityPlan.rock(px, y, z);
    }

    // ---- doors ------------------------------------------------------

    private static int door(int px, int y, int z) {
        // Rows are {x0, x1, z0, z1, feetY, height} with inclusive x and z; the y test is
        // half-open, so height 3 cuts feetY, feetY + 1 and feetY + 2. No match returns PASS, not
        // AIR, so callers can tell the cases apart.
        for (int[] d : DOORS) {
            if (px >= d[0] && px <= d[1] && z >= d[2] && z <= d[3]
                    && y >= d[4] && y < d[4] + d[5]) return KolkataCodes.AIR;
        }
        return PASS;
    }

    // ---- shared decoration recipe -----------------------------------

    static double hash(long a, long b, long salt) { return FacilityPlan.hash(a, b, 0x75707065L ^ salt); }

    private static int lampOf(int mode, int facing) {
        return KolkataCodes.lamp(mode, facing);
    }

    /** A standing prop: h0 the prop, h1 its ghost. */
    private static int tall(int kind, int facing, int h) {
        // h 0 gives the prop, h 1 the ghost block Props.GHOST maps the kind to, any other h air;
        // callers pass the height above the room's feet.
        return h == 0 ? KolkataCodes.prop(kind, facing)
                : h == 1 ? KolkataCodes.ghost(Props.GHOST[kind]) : KolkataCodes.AIR;
    }

    // anchors are {kind, x, h, z, facing}; the first anchor claiming a voxel wins
    private static int placed(int[][] anchors, int px, int h, int z) {
        // Anchors are tried in array order: an exact x, h, z match returns the prop with its
        // facing, otherwise Props.ghostAt reports a ghost cell that anchor claims.
        // KolkataCodes.NONE means no anchor covers the voxel and the caller falls through to its
        // own rules.
        for (int[] a : anchors) {
            if (a[1] == px && a[2] == h && a[3] == z) return KolkataCodes.prop(a[0], a[4]);
            int g = Props.ghostAt(a[0], a[1], a[2], a[3], a[4], px, h, z);
            if (g != KolkataCodes.NONE) return g;
        }
        return KolkataCodes.NONE;
    }

    // ---- catwalk rings around the central rock atrium ----------------

    /** Bit mask of the ring sides that are walkable at a catwalk floor: 1 west, 2 north, 4 east, 8 south. */
    private static int ringSides(int floorY) {
        // Floor 47 has all four sides (15), floor 54 west, north and south but no east (1 + 2 + 8
        // = 11), floor 61 only west; any other y gives no ring.
        return floorY == 47 ? 15 : floorY == 54 ? 11 : floorY == 61 ? 1 : 0;
    }

    /** Walkable-area membership per catwalk level. */
    private static boolean walkable(int floorY, int px, int z) {
        // Only the interior x 59..77, z 5..23 can be walkable; each enabled side is a three-cell
        // band along its wall, e.g. west is x 59..61 and north z 5..7.
        if (px <= AX0 || px >= AX1 || z <= AZ0 || z >= AZ1) return false;
        int s = ringSides(floorY);
        boolean on = (s & 1) != 0 && px <= 61
                || (s & 2) != 0 && z <= 7
                || (s & 4) != 0 && px >= 75
                || (s & 8) != 0 && z >= 21;
        // Floor 47 leaves a gap in its north band at x 70..71.
        if (floorY == 47 && z <= 7 && px >= 70 && px <= 71) on = false;
        // landing cells beside the flights
        if ((floorY == 47 || floorY == 61)
                && px >= 62 && px <= 63 && z >= 11 && z <= 12) on = true;
        // Floor 54's landing at z 20 meets the upper flight, whose first tread is at z 19, y 55.
        if (floorY == 54 && px >= 62 && px <= 63 && z == 20) on = true;
        return on;
    }

    /** A railed position: a walkable cell next to a non-walkable cell inside the atrium. */
    private static boolean rail(int floorY, int px, int z) {
        // Only walkable cells can be rails; anything else returns false at once.
        if (!walkable(floorY, px, z)) return false;
        // landings stay open toward their flights
        if (floorY != 40 && px >= 62 && px <= 63 && (z >= 11 && z <= 12 || z == 20)) return false;
        int[][] n = {{1,0},{-1,0},{0,1},{0,-1}};
        for (int[] o : n) {
            int x = px + o[0], zz = z + o[1];
            if (x <= AX0 || x >= AX1 || zz <= AZ0 || zz >= AZ1) continue;
            // Neighbours outside the interior (the walls) are skipped, so wall-side cells get no
            // rail from them; a rail is needed only beside an open drop, and a flight's top tread
            // does not count as one. Example: on floor 47, (61, 15) is a rail because (62, 15) is
            // neither walkable nor a flight cell.
            if (!walkable(floorY, x, zz) && !flightCell(floorY, x, zz)) return true;
        }
        return false;
    }

    /** The top cell of the flight next to a landing; not a drop. */
    private static boolean flightCell(int floorY, int x, int z) {
        // z 13 in x 62..63 holds the top treads of the stacked flights at y 47 and 61, flush with
        // those floors.
        return (floorY == 47 || floorY == 61) && x >= 62 && x <= 63 && z == 13;
    }

    private static int railCode(int floorY, int px, int z) {
        // Each neighbouring rail sets one connection bit: 1 << 15 north, 2 << 16 south, 1 << 16
        // east, 1 << 18 west, so adjacent rail cells join into continuous runs.
        int c = KolkataCodes.IRON_BARS;
        if (rail(floorY, px, z - 1)) c |= 1 << 15;                       // north
        if (rail(floorY, px, z + 1)) c |= 2 << 16;                       // south
        if (rail(floorY, px + 1, z)) c |= 1 << 16;                       // east
        if (rail(floorY, px - 1, z)) c |= 1 << 18;                       // west
        // a lone rail cell gets a north-south run
        return c == KolkataCodes.IRON_BARS ? KolkataCodes.IRON_BARS | (2 << 16) | (1 << 15) : c;
    }

    /** Column -> which band this y lives in. */
    private static int band(int y) {
        // Example: y 54 is at least R - 1 but below C - 1, so it maps to R (55); y 46 falls
        // through to B2.
        return y >= C - 1 ? C : y >= R - 1 ? R
                : y >= B1 - 1 ? B1 : B2;
    }

    // ---- the rock atrium ---------------------------------------------

    private static int atrium(int px, int y, int z) {
        // The ceiling row at 68 caps the whole atrium, walls included.
        if (y == A_TOP) return KolkataCodes.C_GREY;
        boolean wall = px == AX0 || px == AX1 || z == AZ0 || z == AZ1;
        if (wall) {
            // Wall cells take the band of their y, so each slab line (feet - 1) shows as a grey
            // stripe round the atrium. Up to 3 above feet FacilityPlan.wall is used; higher rows
            // up to the next slab are P_GREY where the hash is below 0.2, C_LIGHT otherwise.
            int feet = band(y);
            if (y == feet - 1) return KolkataCodes.C_GREY;
            return y - feet > 3 ? (hash(px * 3 + y, z, 40) < 0.2
                    ? KolkataCodes.P_GREY : KolkataCodes.C_LIGHT)
                    : FacilityPlan.wall(px, y, z, feet);
        }
        // Interior cells two above a band's feet go to levelSign first; a NONE result lets them
        // continue to the rules below.
        if (y == band(y) + 2) {
            int sg = levelSign(px, y, z, band(y));
            if (sg != KolkataCodes.NONE) return sg;
        }
        // the atrium floor
        if (y == B2 - 1) {
            // Ground slab at y 40: grey under the planter footprint x 66..71, z 12..17; elsewhere
            // grey where the hash is below 0.12, else a deepslate checkerboard by x + z parity.
            if (px >= 66 && px <= 71 && z >= 12 && z <= 17)
                return KolkataCodes.C_GREY;
            return hash(px, z, 41) < 0.12 ? KolkataCodes.C_GREY
                    : ((px + z) & 1) == 0 ? KolkataCodes.DEEPSLATE_TILES : KolkataCodes.POLISHED_DEEPSLATE;
        }
        // Flights are resolved before the catwalk decks, so their treads and surrounding air
        // override any deck at the same cell.
        int fl = flight(px, y, z);
        if (fl != PASS) return fl;
        // catwalk levels: trapdoor deck, railing above, lamps hung below
        for (int floorY : new int[]{B1 - 1, R - 1, C - 1}) {
            if (y == floorY && walkable(floorY, px, z))
                return KolkataCodes.IRON_TRAPDOOR | (1 << 12);
            if (y == floorY + 1 && rail(floorY, px, z))
                return railCode(floorY, px, z);
            if (y == floorY - 1 && walkable(floorY, px, z) && !rail(floorY, px, z)
                    && (px == 60 || px == 76 || z == 6 || z == 22) && Math.floorMod(px + z, 5) == 0)
                return lampOf(FacilityPlan.lampMode(hash(px, z * 7 + floorY, 42)), (px == 60 || px == 76) ? 0 : 1);
        }
        // Extra deck cells on the top floor only: (74, 9), x 75 at z 8..10, and x 73..74 at z
        // 15..17, outside the west-only ring of floor 61.
        if (y == C - 1) {   // extra deck cells on the top catwalk
            if (px == 74 && z == 9 || px == 75 && z >= 8 && z <= 10)
                return KolkataCodes.IRON_TRAPDOOR | (1 << 12);
            if (px >= 73 && px <= 74 && z >= 15 && z <= 17)
                return KolkataCodes.IRON_TRAPDOOR | (1 << 12);
        }
        // Three chains hang at (66, 9), (71, 19) and (69, 10), each from its own lowest y up to
        // 67, under the ceiling row.
        if ((px == 66 && z == 9 && y >= 50 || px == 71 && z == 19 && y >= 57
                || px == 69 && z == 10 && y >= 60) && y < A_TOP) {
            return KolkataCodes.val(KolkataCodes.CHAIN, 2);
        }
        // Everything on the ground at y 41 comes from atriumFloor.
        if (y == B2) return atriumFloor(px, z);
        // Above the prop that atriumFloor puts at (64, 41, 6), its ghost fills y 42, as tall(kind,
        // facing, 1) returns.
        if (y == B2 + 1 && px == 64 && z == 6) return tall(98, 2, 1);
        // the dead tree in the planter
        if (px == 68 && z == 15 && y <= B1) {
            // The trunk runs y 41..48: y 40 below was returned as planter base, and y 41 also
            // comes from atriumFloor with the same log.
            return KolkataCodes.val(KolkataCodes.SPRUCE_LOG, 2);
        }
        if (y == B2 + 5
                && (px == 67 && z == 15 || px == 68 && z == 14)
            || y == B2 + 6
                && (px == 69 && z == 15 || px == 68 && z == 16)
            || y == B1 + 1 && px == 68 && z == 15) {
            // Bare fence branches, two at y 46, two at y 47 and a stub at y 49; each outer piece
            // carries the connection bit pointing back toward the trunk, e.g. (67, 15) gets the
            // east bit, the stub none.
            return KolkataCodes.SPRUCE_FENCE
                    | (px == 67 ? (1 << 16) : px == 69 ? (4 << 16)
                    : z == 14 ? (1 << 17) : z == 16 ? (1 << 15) : 0);
        }
        return KolkataCodes.AIR;
    }

    /**
     * Chooses the sign call by the band's feet as returned by band(); C uses the final call.
     */
    private static int levelSign(int px, int y, int z, int feet) {
        if (feet == B2)
            return Signs.at(px, y, z, 57, 2, 1, 2, 65, y, 5);
        if (feet == B1)
            return Signs.at(px, y, z, 74, 2, 1, 1, 59, y, 12);
        if (feet == R)
            return Signs.at(px, y, z, 86, 2, 1, 1, 59, y, 12);
        return Signs.at(px, y, z, 88, 3, 1, 1, 59, y, 12);
    }

    /**
     * Inside the planter, a polished deepslate rim on its border and coarse dirt within, with the
     * trunk and a dead bush; outside it, fixed props and trapdoors, then blood props (kind 50)
     * with hash * 4 truncated as facing under bodies, then litter.
     */
    private static int atriumFloor(int px, int z) {
        // the planter: deepslate rim around coarse dirt
        if (px >= 66 && px <= 71 && z >= 12 && z <= 17) {
            if (px == 66 || px == 71 || z == 12 || z == 17) return KolkataCodes.POLISHED_DEEPSLATE;
            return (px == 68 && z == 15)
                    ? KolkataCodes.val(KolkataCodes.SPRUCE_LOG, 2) : (px == 69 && z == 14 ? KolkataCodes.DEAD_BUSH
                    : KolkataCodes.COARSE_DIRT);
        }
        return px == 64 && z == 6 ? KolkataCodes.prop(98, 2) : px == 74 && z == 9 ? KolkataCodes.prop(79, 0) : (px == 75 && z == 13
                || px == 73 && z == 7
                || px == 61 && z == 21
                ? KolkataCodes.IRON_TRAPDOOR : (px == 72 && z == 21 ? KolkataCodes.prop(24, 0)
                : px == 59 && z == 8 ? KolkataCodes.prop(45, 1)
                : FacilityPlan.underBody(px, 41, z) ? KolkataCodes.prop(50, (int) (hash(px, z, 43) * 4))
                : FacilityPlan.litter(px, z, 44)));
    }

    // ---- the atrium flights ---------------------------------------------

    private static final int STAIR_E_X0 = 62, STAIR_E_X1 = 63;

    /** Stair treads and chains of the atrium flights, {@link #PASS} elsewhere. */
    private static int flight(int px, int y, int z) {
        // two flights stacked in one column, rising northward
        if (px >= STAIR_E_X0 && px <= STAIR_E_X1 && z >= 13 && z <= 19) {
            // k = 19 - z, so the lower flight rises from y 41 at z 19 to 47 at z 13 and the upper
            // from 55 to 61. Example: z 16 gives treads at y 44 and 58; every other y in the
            // column is air, clearing the stairwell.
            int k = 19 - z;
            int low = B2 + k, high = R + k;
            return y == low || y == high ? KolkataCodes.f(KolkataCodes.POLISHED_DEEPSLATE_STAIRS, 0) : KolkataCodes.AIR;
        }
        // the east flight rising southward, hung on a chain
        if (px >= 73 && px <= 74 && z >= 12 && z <= 15) {
            // k = z - 9 puts treads at y 51 for z 12 through y 54 for z 15, rising southward.
            int k = z - 9;
            if (y == B1 + k) return KolkataCodes.f(KolkataCodes.POLISHED_DEEPSLATE_STAIRS, 2);
            // The chain hangs above the highest tread, y 55..60, up to the top deck level at 61.
            if (z == 15 && y > B1 + k && y < C - 1) return KolkataCodes.val(KolkataCodes.CHAIN, 2);
            return y < A_TOP && y > B2 - 1 ? KolkataCodes.AIR : PASS;
        }
        return PASS;
    }

    // ---- stair vestibule B ----------------------------------------------

    private static int stairB(int px, int y, int z) {
        // Ceiling at 59, floor slab at 47; wall cells from y 55 up use the R band in
        // FacilityPlan.wall, lower ones B1.
        if (y == 59) return KolkataCodes.C_LIGHT;
        if (y == 47) return FacilityPlan.floorBlock(px, z, false);
        boolean wall = px == 45 || px == 52 || z == -31 || z == -18;
        int feet = y >= R ? R : B1;
        if (wall) return FacilityPlan.wall(px, y, z, feet);
        // the flight, one step up per block northward
        if (px >= 48 && px <= 49 && z <= -20 && z >= -26) {
            // k = -20 - z: the bottom tread at z -20 is at y 48 and the top at z -26 at y 54,
            // level with the landing floor at 54 (R - 1).
            int k = -20 - z;
            return y == B1 + k ? KolkataCodes.f(KolkataCodes.POLISHED_DEEPSLATE_STAIRS, 0)
                    : KolkataCodes.AIR;
        }
        if (z <= -27) {                 // the landing at the top of the flight
            if (y == R - 1) return FacilityPlan.floorBlock(px, z, false);
            // Bars with the east and west bits (5 << 16 is 1 << 16 | 4 << 16) along the landing's
            // edge at z -27, leaving x 48..49 open where the flight arrives.
            if (y == R && z == -27 && (px <= 47 || px >= 50))
                return KolkataCodes.IRON_BARS | (5 << 16);
            if (y == R + 3 && px == 46 && z == -29) return lampOf(1, 0);
            if (y == B1 && px == 51 && z == -30) return KolkataCodes.prop(10, 0);
            // A blood prop at y 48 under the landing wherever FacilityPlan.underBody reports a
            // body.
            if (y == 48 && FacilityPlan.underBody(px, y, z)) return KolkataCodes.prop(50, 1);
            return KolkataCodes.AIR;
        }
        if (y == 51 && px == 46 && z == -21) return lampOf(4, 0);
        if (y == 48 && px == 51 && z == -19) return KolkataCodes.prop(57, 1);
        return KolkataCodes.AIR;
    }

    // ---- maintenance closet ---------------------------------------------

    private static int closet(int px, int y, int z) {
        // Closet feet are at 36 and h counts from there: props at h 0 (y 36), the lamp at h 3 (y
        // 39).
        int floor = 36, h = y - floor;
        if (y == floor - 1) return FacilityPlan.floorBlock(px, z, false);
        // The ceiling at 40 keeps the shaft centre open; the ladder column starts at 41 above it.
        if (y == floor + 4) return px == SHAFT_X && z == SHAFT_Z   // shaft slot stays open
                ? KolkataCodes.AIR : KolkataCodes.C_GREY;
        if (px == CL_X0 || px == CL_X1 || z == CL_Z0 || z == CL_Z1) {
            // The east wall at x 86 is plain grey; the door rows still open it at z -7..-6 because
            // at() calls door() first.
            if (px == CL_X1) return KolkataCodes.C_GREY;
            return FacilityPlan.wall(px, y, z, floor);
        }
        // The shaft centre stays air through y 36..39.
        if (px == SHAFT_X && z == SHAFT_Z) return KolkataCodes.AIR;
        if (h == 0) {
            if (px == 81 && (z == -9 || z == -5)) return KolkataCodes.prop(10, 0);
            if (px == 85 && z == -9) return KolkataCodes.prop(68, 0);
            if (px == 84 && z == -8) return KolkataCodes.prop(79, 0);
            if (px == 81 && z == -7) return KolkataCodes.prop(88, 1);
        }
        // Prop 88 at (81, -7) fills h 0 and h 1 with the same prop, not a prop plus ghost.
        if (h == 1 && px == 81 && z == -7) return KolkataCodes.prop(88, 1);
        if (h == 2 && px == 82 && z == -9) return KolkataCodes.prop(80, 2);
        if (h == 3 && px == 84 && z == -6) return lampOf(4, 0);
        return KolkataCodes.AIR;
    }

    // ---- burst hole -----------------------------------------------------

    private static int burstHole(int px, int y, int z) {
        // h counts from the C feet 62, so the box spans h -1 (floor at 61) to 3 (y 65).
        int h = y - C;
        if (y == C - 1)
            return z == 25 ? KolkataCodes.COBBLED_DEEPSLATE : KolkataCodes.GRAVEL;
        // Ragged cells: the face at z 25, the top row y 65, and for x 36 and 38 the upper rows h
        // 2..3 at z 23..24, each cobbled deepslate or cracked bricks by hash; x 37 stays open to h
        // 2.
        if (z == 25 || h == 3 || px != 37 && (h >= 2 && z >= 23))   // ragged edges of the hole
            return hash(px * 5 + y, z, 45) < 0.5
                    ? KolkataCodes.COBBLED_DEEPSLATE : KolkataCodes.CRACKED_DEEPSLATE_BRICKS;
        // Loose rubble props (kind 79) on the floor either side of x 37.
        if (h == 0 && px != 37) return KolkataCodes.prop(79, 0);
        return KolkataCodes.AIR;
    }

    // ---- generic rooms -------------------------------------------------

    private static int room(int[] b, int px, int y, int z) {
        // The floor is at feet - 1 and the ceiling at feet + height, e.g. the server row's ceiling
        // is y 53.
        int feet = b[4], top = b[4] + b[5];
        int kind = b[6];
        if (y == feet - 1) return floorOf(kind, px, z);
        // Ceilings are grey in the server room, service corridor C and maintenance wing, light
        // elsewhere.
        if (y == top) return kind == K_SERVERS || kind == K_CSERV || kind == K_MAINT ? KolkataCodes.C_GREY : KolkataCodes.C_LIGHT;
        int h = y - feet;
        int lx = px - b[0], lz = z - b[1];
        // Box edges are walls built by wallOf before any dressing, so dressers only see interior
        // cells with h from 0 to height - 1.
        boolean edge = px == b[0] || px == b[2] || z == b[1] || z == b[3];
        if (edge) return wallOf(kind, b, px, y, z, h);
        // Dressing runs first; the blood prop only replaces a result that is air or litter, so
        // furniture on a body's cell is kept.
        int c = dress(kind, b, px, y, z, h, lx, lz);
        // blood pools under the bodies
        if (h == 0 && (c == KolkataCodes.AIR || FacilityPlan.litterKind(c))
                && FacilityPlan.underBody(px, y, z))
            return KolkataCodes.prop(50, (int) (hash(px, z, 46) * 4));
        return c;
    }

    private static int floorOf(int kind, int px, int z) {
        return switch (kind) {
            // The canteen floor is a white and grey checker by x + z parity at x 30 and west,
            // FacilityPlan.floorBlock with the true flag further east.
            case K_CANTEEN -> px <= 30
                    ? (px + z & 1) == 0 ? KolkataCodes.C_WHITE : KolkataCodes.C_GREY
                    : FacilityPlan.floorBlock(px, z, true);
            case K_SERVICE, K_CSERV -> hash(px, z, 49) < 0.15 ? KolkataCodes.TUFF : KolkataCodes.C_GREY;
            case K_SERVERS -> hash(px, z, 47) < 0.06 ? KolkataCodes.C_GREY
                : ((px + z) & 1) == 0 ? KolkataCodes.DEEPSLATE_TILES : KolkataCodes.POLISHED_DEEPSLATE;
            case K_BIO, K_GAMMA, K_MEDBAY -> FacilityPlan.floorBlock(px, z, true);
            // On z 13 and 16, px & 3 below 2 gives two yellow blocks then two plain, e.g. x 12..13
            // yellow, 14..15 not.
            case K_CONTAIN -> (z == 13 || z == 16) && (px & 3) < 2 ? KolkataCodes.C_YELLOW   // hazard strips
                    : hash(px, z, 48) < 0.10 ? KolkataCodes.C_LIGHT
                    : ((px + z) & 1) == 0 ? KolkataCodes.DIORITE : KolkataCodes.CALCITE;
            // Maintenance floor takes maintFloor's ladder and hazard ring around the shaft first,
            // then the same tuff and grey mix as the service corridors.
            case K_MAINT -> maintFloor(px, z) != KolkataCodes.NONE ? maintFloor(px, z)
                    : hash(px, z, 49) < 0.15 ? KolkataCodes.TUFF : KolkataCodes.C_GREY;
            default -> FacilityPlan.floorBlock(px, z, false);
        };
    }

    /**
     * z 12 is both the concourse's north edge and the server room's south edge; the concourse row
     * comes first in ROOMS and owns these cells, and the kind test accepts either.
     */
    private static int wallOf(int kind, int[] b, int px, int y, int z, int h) {
        // barred window between the concourse and the server room
        if (z == 12 && px >= 36 && px <= 37 && h >= 0 && h <= 2
                && (kind == K_CONC || kind == K_SERVERS))
            return KolkataCodes.IRON_BARS | (5 << 16);
        // opening from the containment ward onto the burst hole
        if (kind == K_CONTAIN && z == 21 && px >= 36 && px <= 38 && h <= 3) return KolkataCodes.AIR;
        // Containment and security walls: grey base at h 0, red band at h 1, above that white with
        // C_LIGHT wherever (x + z) mod 5 is 0.
        if (kind == K_CONTAIN || kind == K_SECURITY) return h == 1 ? KolkataCodes.C_RED : h == 0 ? KolkataCodes.C_GREY
                : (Math.floorMod(px + z, 5) == 0 ? KolkataCodes.C_LIGHT : KolkataCodes.C_WHITE);
        // Server walls: grey base, black band at h 1, then grey with polished deepslate where the
        // hash is below 0.15.
        if (kind == K_SERVERS)
            return h == 1 ? KolkataCodes.C_BLACK : h == 0 ? KolkataCodes.C_GREY
                    : hash(px * 3 + y, z, 50) < 0.15 ? KolkataCodes.POLISHED_DEEPSLATE : KolkataCodes.C_GREY;
        if (kind == K_SERVICE || kind == K_CSERV || kind == K_MAINT) return h == 0 ? KolkataCodes.C_GREY   // steel base,
                : hash(px * 3 + y, z * 5, 51) < 0.25 ? KolkataCodes.TUFF : KolkataCodes.C_LIGHT;           // pale upper half
        // Any other kind uses FacilityPlan.wall with the row's feet.
        return FacilityPlan.wall(px, y, z, b[4]);
    }

    /** Dresses a room's interior by kind. */
    private static int dress(int kind, int[] b, int px, int y, int z, int h, int lx, int lz) {
        return switch (kind) {
            case K_CONC -> concourse(px, y, z, h);
            case K_CANTEEN -> canteen(px, y, z, h);
            case K_SERVICE -> service(px, y, z, h);
            case K_SERVERS -> servers(px, y, z, h);
            case K_DORMS -> dorms(px, y, z, h);
            case K_RN -> research(px, y, z, h);
            case K_BIO -> bio(px, y, z, h);
            case K_GAMMA -> gamma(px, y, z, h);
            case K_CNW -> cnw(px, y, z, h);
            case K_CONTAIN -> containment(px, y, z, h);
            case K_CSERV -> serviceC(px, y, z, h);
            case K_OFFICES -> offices(px, y, z, h);
            case K_RLINK -> link(px, y, z, h);
            case K_MEDBAY -> medbay(px, y, z, h);
            case K_SECURITY -> security(px, y, z, h);
            default -> maintenance(px, y, z, h);
        };
    }

    /** A run of lamps along {@code lampz}, one every {@code period} blocks. */
    private static int runLamp(int px, int z, int lampz, int period, long salt) {
        // Example: period 4 on lampz 14 puts lamps at x 33, 37, 41 and so on along z 14, each
        // facing 1, with a mode chosen from the hash.
        if (z != lampz || Math.floorMod(px, period) != 1) return KolkataCodes.AIR;
        return lampOf(FacilityPlan.lampMode(hash(px, z, salt)), 1);
    }

    /** A ceiling lamp grid with a 4-block pitch. */
    private static int gridLamp(int px, int z, int x0, int z0, long salt) {
        // Example: the canteen grid (x0 23, z0 18) lights x 25, 29, 33 ... on z 20, 24, 28 ...;
        // floorMod keeps the pitch regular on negative coordinates.
        if (Math.floorMod(px - x0, 4) != 2 || Math.floorMod(z - z0, 4) != 2) return KolkataCodes.AIR;
        return lampOf(FacilityPlan.lampMode(hash(px, z, salt)), 0);
    }

    private static int gougeOn(int px, int y, int z, int feet, int facing) {
        return FacilityPlan.gouge(px, y, z, feet, facing);
    }

    // ---- concourse -------------------------------------------------------

    private static int concourse(int px, int y, int z, int h) {
        // rubble wedge spilling in at the west end
        if (px <= 33) {
            // The wedge fills h 0..34 - px: x 31 is filled to h 3, the full interior height, x 33
            // only to h 1 with a rubble prop on top at h 2.
            int fill = 34 - px;
            if (h <= fill) return hash(px * 3 + y, z, 61) < 0.5
                    ? KolkataCodes.COBBLED_DEEPSLATE : KolkataCodes.GRAVEL;
            return h == fill + 1 && px == 33 ? KolkataCodes.prop(79, 0) : KolkataCodes.AIR;
        }
        // Two signs are tried in turn; NONE from both lets the cell fall through to lamps and
        // props.
        int sg = Signs.at(px, y, z, 78, 2, 1, 0, 45, 51, 16);
        if (sg == KolkataCodes.NONE)
            sg = Signs.at(px, y, z, 80, 2, 1, 2, 36, 51, 13);
        if (sg != KolkataCodes.NONE) return sg;
        if (h == 3) return runLamp(px, z, 14, 4, 60);
        if (h == 0) {
            if (z == 13 && (px == 40 || px == 41 || px == 50 || px == 51)) return KolkataCodes.prop(24, 2);
            if (z == 16 && px == 54) return KolkataCodes.prop(22, 0);
            if (px == 47 && z == 15) return KolkataCodes.prop(49, 3);
            return FacilityPlan.litter(px, z, 62);
        }
        if (h == 1 && px == 46 && z == 13) return KolkataCodes.sign(49, 2);
        // Gouges only at h 1..2, on the rows z 13 and 16 just inside the north and south walls,
        // facing 2 and 0.
        if ((h != 1) && h != 2) return KolkataCodes.AIR;
        if (z == 13 || z == 16) return gougeOn(px, y, z, B1, z == 13 ? 2 : 0);
        return KolkataCodes.AIR;
    }

    // ---- canteen ---------------------------------------------------------

    // {kind, x, h, z, facing}
    private static final int[][] CANTEEN_PROPS = {
            {49, 43, 0, 18, 1}, {27, 46, 0, 18, 0},
            {45, 47, 0, 19, 3},
            {37, 31, 1, 21, 1}, {37, 31, 1, 30, 1},
            {37, 26, 1, 29, 0},
            {30, 24, 2, 18, 2}, {30, 28, 2, 18, 2},
            {40, 29, 0, 33, 0}, {22, 50, 0, 33, 0},
            {39, 24, 0, 33, 0}};

    private static int canteen(int px, int y, int z, int h) {
        // Anchored props come first, so they and their ghosts override the kitchen line, counters
        // and tables.
        int pl = placed(CANTEEN_PROPS, px, h, z);
        if (pl != KolkataCodes.NONE) return pl;
        if (h == 3) return gridLamp(px, z, 23, 18, 63);
        if (h == 2 && px == 40 && z == 33) return KolkataCodes.sign(51, 0);
        // the kitchen line along x23, clear of the door at z25-26
        if (px == 23 && z != 25 && z != 26) {
            if (h == 0) {
                // Appliances cycle by z mod 6: smoker, furnace, cauldron, barrel, kerb, smoker;
                // e.g. z 20 gives 2, a cauldron.
                int i = Math.floorMod(z, 6);
                return i == 0 ? KolkataCodes.f(KolkataCodes.SMOKER, 1)
                        : i == 1 ? KolkataCodes.f(KolkataCodes.FURNACE, 1)
                        : i == 2 ? KolkataCodes.CAULDRON
                        : i == 3 ? KolkataCodes.BARREL
                        : i == 4 ? KolkataCodes.KERB : KolkataCodes.f(KolkataCodes.SMOKER, 1);
            }
            return KolkataCodes.AIR;
        }
        // Two one-high kerb islands at x 26..27, z 20..23 and 28..31.
        if (px >= 26 && px <= 27 && (z >= 20 && z <= 23 || z >= 28 && z <= 31))
            return h == 0 ? KolkataCodes.KERB : KolkataCodes.AIR;
        // serving counter, open at z25-26
        if (px == 31 && z >= 19 && z <= 32 && (z < 25 || z > 26))
            return h == 0 ? KolkataCodes.KERB : KolkataCodes.AIR;
        // two vending machines on the east wall, one still lit
        if (px == 51 && (z == 20 || z == 22)) {
            // The lit machine at z 20 has a sea lantern between red blocks, the dark one at z 22
            // TINTED between blue.
            boolean lit = z == 20;
            return h == 0 ? lit ? KolkataCodes.C_RED : KolkataCodes.C_BLUE
                    : h == 1 ? lit ? KolkataCodes.SEA_LANTERN : KolkataCodes.TINTED
                    : h == 2 ? lit ? KolkataCodes.C_RED : KolkataCodes.C_BLUE : KolkataCodes.AIR;
        }
        // Everything below is floor level only.
        if (h != 0) return KolkataCodes.AIR;
        if (px >= 35 && px <= 48) {          // tables and stools
            int tx = px - 35, tz = z - 20;
            // Tables repeat every 4 blocks from (35, 20): columns with tx mod 4 of 0 or 1 hold a
            // two-wide table; row 0 is the tabletop, rows 1 and 3 seats facing 0 and 2, row 2 an
            // aisle. z 19 gives tz -1, which floorMod turns into row 3.
            int col = Math.floorMod(tx, 4), row = Math.floorMod(tz, 4);
            if (tz >= -1 && z <= 33 && col <= 1) {
                double r = hash(px, z, 64);
                // Below 0.2 the tabletop becomes prop 51 with variant (int)(r * 20), which stays
                // in 0..3.
                if (row == 0) return r < 0.2 ? KolkataCodes.prop(51, (int) (r * 20))
                        : KolkataCodes.prop(27, 0);
                if (row == 1 || row == 3) {
                    int facing = row == 1 ? 0 : 2;
                    // Below 0.30 a seat becomes prop 49 with variant (int)(r * 13), 0..3; from
                    // 0.30 to 0.45 it is missing; otherwise a seat.
                    return r < 0.30 ? KolkataCodes.prop(49, (int) (r * 13))
                            : r < 0.45 ? KolkataCodes.AIR
                            : KolkataCodes.prop(26, facing);
                }
            }
        }
        double s = hash(px, z, 65);
        // A 5% scatter of prop 57 with (int)(s * 80), again 0..3, before the usual litter.
        if (s < 0.05) return KolkataCodes.prop(57, (int) (s * 80));
        return FacilityPlan.litter(px, z, 66);
    }

    // ---- service corridor ------------------------------------------------

    private static int service(int px, int y, int z, int h) {
        // Under the ceiling, a chain run along x 18 and lamps on x 20 wherever z mod 6 is 2.
        if (h == 3) {
            if (px == 18) return KolkataCodes.val(KolkataCodes.CHAIN, 3);
            return px == 20 && Math.floorMod(z, 6) == 2
                    ? lampOf(FacilityPlan.lampMode(hash(px, z, 67)), 0) : KolkataCodes.AIR;
        }
        if (px == 18) {
            // x 18 holds four standing props with ghosts at z 4..7 (kind 63 at z 5, 62 elsewhere),
            // then prop 30 or a barrel where z mod 7 is 3 or 5.
            if (z >= 4 && z <= 7) return tall(z == 5 ? 63 : 62, 1, h);
            if (h == 0 && Math.floorMod(z, 7) == 3) return KolkataCodes.prop(30, 1);
            if (h == 0 && Math.floorMod(z, 7) == 5) return KolkataCodes.BARREL;
        }
        if (px == 21 && z == 14 && h == 0) return KolkataCodes.CAULDRON;
        if (px == 21 && z == 2 && h <= 1) return KolkataCodes.prop(88, 3);
        if (h == 0) return FacilityPlan.litter(px, z, 68);
        if (h == 1 || h == 2) {      // east-wall gouges
            // x 21 is the last interior column before the east wall at 22.
            if (px == 21) return gougeOn(px, y, z, B1, 3);
        }
        return KolkataCodes.AIR;
    }

    // ---- server room -----------------------------------------------------

    /** Rack facing at a position, -1 where there is no rack. Racks stand in pairs every 5 blocks. */
    static int rack(int px, int z) {
        // Racks only in x 26..47, z -15..8, with rows z -4 and -3 kept as a cross aisle.
        if (px < 26 || px > 47 || z < -15 || z > 8) return -1;
        if (z == -4 || z == -3) return -1;   // cross aisle
        int m = Math.floorMod(px - 26, 5);
        // Back-to-back pairs: x 26 faces 3 and x 27 faces 1, then aisle columns 28..30, repeating
        // from 31, 36, 41 and 46.
        return m == 0 ? 3 : m == 1 ? 1 : -1;
    }

    /**
     * {x, z} of fallen racks; servers() checks them before rack(), so they replace the standing
     * rack there and add ghost(12) at x - 1.
     */
    static final int[][] FALLEN_RACKS = {{31, -9}, {41, 5}};
    /**
     * (47, -9) lies on a rack column: 47 - 26 = 21, 21 mod 5 = 1, facing 1.
     */
    public static final int[] SCARE_RACK = {47, -9};

    private static int servers(int px, int y, int z, int h) {
        if (h == 4) {   // ceiling lamps over the rack rows
            // Lamps at h 4 on x where (x - 24) mod 5 is 0, i.e. 24, 29, ..., 49, between rack
            // pairs, on every fourth z; by hash 55% mode 0, 20% mode 3, 15% mode 1, 10% mode 2.
            int ax = Math.floorMod(px - 24, 5) == 0 ? px : Integer.MIN_VALUE;
            if (ax != Integer.MIN_VALUE && px <= 49 && Math.floorMod(z, 4) == 0) {
                double r = hash(px, z, 69);
                return lampOf(r < 0.55 ? 0 : r < 0.75 ? 3 : r < 0.90 ? 1 : 2, 0);
            }
            return KolkataCodes.AIR;
        }
        // A desk corner in x 35..38, z 10..11 returns before the rack test, so nothing else
        // appears there.
        if (z >= 10 && z <= 11 && px >= 35 && px <= 38) {
            if (px == 36 && z == 11) return tall(63, 0, h);
            if (h == 0) return px == 37 && z == 11 ? KolkataCodes.prop(45, 1)
                    : px == 35 && z == 11 ? KolkataCodes.prop(56, 0)
                    : px == 38 && z == 10 ? KolkataCodes.prop(49, 2) : KolkataCodes.AIR;
            return KolkataCodes.AIR;
        }
        for (int[] fr : FALLEN_RACKS) {
            if (px == fr[0] && z == fr[1]) return h == 0 ? KolkataCodes.prop(48, 3) : KolkataCodes.AIR;
            if (px == fr[0] - 1 && z == fr[1] && h == 0) return KolkataCodes.ghost(12);
        }
        int r = rack(px, z);
        if (r >= 0) {
            // A standing rack is a prop and its ghost at h 0..1, air at h 2, and a north-south bar
            // run at h 3.
            if (h <= 1) return tall(47, r, h);
            return h == 3 ? KolkataCodes.IRON_BARS | (2 << 16) | (1 << 15) : KolkataCodes.AIR;
        }
        if (h == 0 && px == 23 && z >= 6 && z <= 8)
            return z == 7 ? KolkataCodes.prop(46, 1) : KolkataCodes.prop(27, 1);
        if (h == 0 && px == 24 && z == 7) return KolkataCodes.prop(49, 3);
        if (h == 0) {
            // Prop 85 on columns x 34 and 49 wherever z mod 5 is 1.
            if ((px == 49 || px == 34) && Math.floorMod(z, 5) == 1) return KolkataCodes.prop(85, 0);
            return FacilityPlan.litter(px, z, 70);
        }
        return KolkataCodes.AIR;
    }

    // ---- dorms -----------------------------------------------------------

    private static int dorms(int px, int y, int z, int h) {
        // Lamp grid from (79, 18): x 81, 85, ... on z 20, 24, ...
        if (h == 3) return gridLamp(px, z, 79, 18, 71);
        // bed rows along the north and south walls
        if (z == 18 && h == 0) {
            // North row z 18: beds (prop 77, facing 2) at x 82, 86, ..., 98, each with its ghost
            // at x - 1 (i = 3), e.g. 81 for the bed at 82.
            int i = Math.floorMod(px - 82, 4);
            if (px >= 81 && px <= 98) return i == 0
                    ? KolkataCodes.prop(77, 2)
                    : i == 3 ? KolkataCodes.ghost(8) : KolkataCodes.AIR;
        }
        if (z == 34 && h == 0) {
            // South row z 34: beds facing 0 at x 80, 84, ..., 96 with the ghost at x + 1 (i = 1).
            int i = Math.floorMod(px - 80, 4);
            if (px >= 80 && px <= 97) return i == 0
                    ? KolkataCodes.prop(77, 0)
                    : i == 1 ? KolkataCodes.ghost(8) : KolkataCodes.AIR;
        }
        // Back-to-back standing props on even x 84..94 at z 26 and 27, facing 0 and 2, kind 63
        // where the hash is below 0.25.
        if (px >= 84 && px <= 94
                && (z == 26 || z == 27) && (px & 1) == 0)
            return tall(hash(px, z, 72) < 0.25 ? 63 : 62,
                    z == 26 ? 0 : 2, h);
        if (px == 99 && (z == 21 || z == 24 || z == 30)
                && h == 0) return KolkataCodes.prop(69, 3);
        if (h == 0) return FacilityPlan.litter(px, z, 73);
        return KolkataCodes.AIR;
    }

    // ---- research deck ---------------------------------------------------

    private static int research(int px, int y, int z, int h) {
        // rubble at the east end
        if (px >= 50) {
            // Rubble fills h 0..min(3, px - 50): x 50 only at h 0, where a non-cobbled hash gives
            // a rubble prop instead of gravel; from x 53 east it fills every interior row.
            int fill = Math.min(3, px - 50);
            if (h <= fill) return hash(px * 3 + y, z, 74) < 0.5
                    ? KolkataCodes.COBBLED_DEEPSLATE
                    : px == 50 ? KolkataCodes.prop(79, 0) : KolkataCodes.GRAVEL;
            return KolkataCodes.AIR;
        }
        // Lamps along the middle row z -33.
        if (h == 3) return runLamp(px, z, -33, 4, 75);
        int sg = Signs.at(px, y, z, 86, 2, 1, 2, 48, 57, -34);
        if (sg != KolkataCodes.NONE) return sg;
        if (h == 0) {
            if (px == 13) return KolkataCodes.prop(56, 1);
            if (px == 25 && z == -34) return KolkataCodes.prop(44, 2);
            return FacilityPlan.litter(px, z, 76);
        }
        // h 0 has already returned, so gouges land at h 1..2 on the rows beside the north and
        // south walls.
        if ((h <= 2) && (z == -34 || z == -32))
            return gougeOn(px, y, z, R, z == -34 ? 2 : 0);   // north & south walls
        return KolkataCodes.AIR;
    }

    // ---- bio lab ---------------------------------------------------------

    private static int bio(int px, int y, int z, int h) {
        // Lamp grid from (9, -30) lights x 11, 15, 19 on z -28, -24, -20, -16; the x 9 partition
        // below leaves a gap wherever z mod 3 is 0, e.g. z -27 and -24.
        if (h == 3) return gridLamp(px, z, 9, -30, 77);
        // bench rows
        if ((z == -26 || z == -21 || z == -16)
                && px >= 11 && px <= 19 && h == 0)
            return hash(px, z, 78) < 0.2
                    ? KolkataCodes.prop(43, z == -16 ? 0 : 2)
                    : KolkataCodes.prop(42, z == -16 ? 0 : 2);
        // windowed west partition
        if (px == 9 && z >= -28 && z <= -14 && Math.floorMod(z, 3) != 0)
            return h == 0 ? KolkataCodes.C_WHITE
                    : h == 1 ? KolkataCodes.GLASS_PANE | (2 << 16) | (1 << 15)
                    : h == 2 ? KolkataCodes.C_WHITE : KolkataCodes.AIR;
        if (h == 0 && px == 21 && z == -29)
            return KolkataCodes.prop(69, 3);
        if (h == 0 && px == 21 && (z == -14 || z == -13))
            return KolkataCodes.prop(68, 3);
        if (h == 0 && px == 14 && z == -18)
            return KolkataCodes.prop(45, 1);
        // Benches face 0 on the z -16 row and 2 on the others; remaining floor cells get litter.
        return h == 0 ? FacilityPlan.litter(px, z, 79) : KolkataCodes.AIR;
    }

    // ---- gamma lab -------------------------------------------------------

    private static final int[][] GAMMA_PROPS = {
            {83, 43, 0, -28, 3}, {83, 43, 0, -25, 3}, {83, 43, 0, -16, 3},
            {84, 43, 0, -22, 3}, {84, 43, 0, -19, 3},
            {46, 37, 0, -30, 2}, {46, 38, 0, -30, 2}};
    public static final int BURST_CELL = 5;

    private static int gamma(int px, int y, int z, int h) {
        // Anchored props take precedence over lamps, signs and the test cells.
        int pl = placed(GAMMA_PROPS, px, h, z);
        if (pl != KolkataCodes.NONE) return pl;
        if (h == 3) return gridLamp(px, z, 23, -30, 80);
        int sg = Signs.at(px, y, z, 59, 2, 1, 2,
                28, 57, -30);
        if (sg != KolkataCodes.NONE) return sg;
        // three glass test cells along the west wall; the southmost one burst
        if (px >= 23 && px <= 27) {
            // Cell 0 for z up to -25, 1 for -24..-19, 2 from -18; the dividers on z -24 and -18
            // are returned before the cell matters.
            int cell = z <= -25 ? 0 : z <= -19 ? 1 : 2;
            boolean divider = px <= 26 && (z == -24 || z == -18);
            boolean burst = cell == 2;
            if (divider) return h <= 2 ? KolkataCodes.GLASS : KolkataCodes.AIR;
            if (px == 27) {                   // cell front
                int mid = cell == 0 ? -27 : cell == 1 ? -21 : -15;
                // The burst cell's front at x 27 has no glass: prop 58 with hashed facing at h 0
                // except its door position z -15, air above.
                if (burst) return h == 0 && z != mid
                        ? KolkataCodes.prop(58, (int) (hash(px, z, 81) * 4)) : KolkataCodes.AIR;
                // Intact cells get an iron door at their middle z, the upper half flagged by bit
                // 12 at h 1, with glass to h 2 around it.
                if (z == mid) return h == 0 ? KolkataCodes.f(KolkataCodes.IRON_DOOR, 1)
                        : h == 1 ? KolkataCodes.f(KolkataCodes.IRON_DOOR, 1) | (1 << 12)   // upper door half
                        : KolkataCodes.AIR;
                return h <= 2 ? KolkataCodes.GLASS : KolkataCodes.AIR;
            }
            if (h == 0) {
                // At x 25 on each cell's middle z: prop 78 in intact cells, prop 89 in the burst
                // one.
                if (px == 25 && (z == -27 || z == -21 || z == -15))
                    return burst ? KolkataCodes.prop(89, 0)
                            : KolkataCodes.prop(78, 1);
                return burst ? KolkataCodes.prop(58, (int) (hash(px, z, 82) * 4)) : KolkataCodes.AIR;
            }
            return KolkataCodes.AIR;
        }
        if (h == 0) {
            // debris thrown out of the burst cell
            if (px >= 28 && px <= 31 && z >= -17 && z <= -13 && hash(px, z, 83) < 0.45)
                return KolkataCodes.prop(hash(px, z, 84) < 0.5 ? 89 : 58, (int) (hash(px, z, 85) * 4));
            // Benches along z -24 and -20 across x 32..38, prop 43 where the hash is below 0.3,
            // facing 0 and 2.
            if (px >= 32 && px <= 38 && (z == -24 || z == -20))
                return hash(px, z, 86) < 0.3 ? KolkataCodes.prop(43, z == -24 ? 0 : 2)
                        : KolkataCodes.prop(42, z == -24 ? 0 : 2);
            if (px == 40 && (z == -27 || z == -26)) return KolkataCodes.prop(85, 0);
            return FacilityPlan.litter(px, z, 87);
        }
        return KolkataCodes.AIR;
    }

    // ---- offices ---------------------------------------------------------

    private static int offices(int px, int y, int z, int h) {
        // Lamp grid from (23, -11): x 25, 29, ... on z -9, -5, -1, ...
        if (h == 3) return gridLamp(px, z, 23, -11, 88);
        if (h == 1 && px == 30 && z == -11) return KolkataCodes.sign(71, 2);
        int bx = px - 23, bz = z + 9;
        // cubicles: low partitions with a desk and a chair each
        if (px >= 24 && px <= 38 && z >= -9 && z <= 13) {
            // Cubicles repeat every 4 in x and 6 in z from (23, -9): partitions at x 27, 31, 35
            // with a gap where mz is 5 (z -4, 2, 8), a desk at mx 2, mz 1 and a seat one z beyond,
            // e.g. desk (25, -8), seat (25, -7).
            int mx = Math.floorMod(bx, 4), mz = Math.floorMod(bz, 6);
            // The partition's h 1 row loses a block where the hash is below 0.3.
            if (mx == 0 && mz != 5 && h <= 1)
                return h == 0 ? KolkataCodes.C_LIGHT : hash(px, z, 89) < 0.3 ? KolkataCodes.AIR : KolkataCodes.C_LIGHT;
            if (h == 0 && mx == 2 && mz == 1) return KolkataCodes.prop(81, 2);
            if (h == 0 && mx == 2 && mz == 2)
                return hash(px, z, 90) < 0.35 ? KolkataCodes.prop(49, 1) : KolkataCodes.prop(26, 0);
        }
        // Props facing 3 at x 43 on z -9, -6, ..., 6, with air above.
        if (h <= 1 && px == 43 && z >= -10 && z <= 6 && Math.floorMod(z, 3) == 0)
            return h == 0 ? KolkataCodes.prop(55, 3) : KolkataCodes.AIR;
        if (h == 0) {
            double r = hash(px, z, 91);
            // Below 0.18 a floor cell gets prop 51 with variant (int)(r * 22), 0..3; otherwise
            // litter.
            return r < 0.18 ? KolkataCodes.prop(51, (int) (r * 22)) : FacilityPlan.litter(px, z, 92);
        }
        return KolkataCodes.AIR;
    }

    // ---- link corridor ---------------------------------------------------

    private static int link(int px, int y, int z, int h) {
        if (h == 3) return runLamp(px, z, 14, 4, 93);
        // Prop 59 at (50, 16) with ghost(12) beside it at x 49.
        if (h == 0) return px == 50 && z == 16 ? KolkataCodes.prop(59, 3)
                : px == 49 && z == 16 ? KolkataCodes.ghost(12) : FacilityPlan.litter(px, z, 94);
        return KolkataCodes.AIR;
    }

    // ---- medbay ----------------------------------------------------------

    private static int medbay(int px, int y, int z, int h) {
        // Lamp grid from (53, -29): x 55, 59, ... on z -27, -23, ...
        if (h == 3) return gridLamp(px, z, 53, -29, 95);
        boolean north = z <= -26;
        boolean south = z >= -1;
        // Bays cover z -29..-26 (north) and -1..2 (south) across x 54..76, skipping x 67..70 on
        // the south side in front of the door at x 68..69 on z 3. m = (x - 53) mod 4: screens at m
        // 0 (x 57, 61, ...), prop 34 at m 1, prop 59 at m 2.
        int m = Math.floorMod(px - 53, 4);
        // bed bays along the north and south walls, screened every 4 blocks
        if ((north || south) && px >= 54 && px <= 76 && (!south || px < 67 || px > 70)) {
            if (m == 0 && h <= 1) return KolkataCodes.W_WHITE;
            // Prop 59 at z -28 facing 2 or z 0 facing 0, with ghost(12) one row further in at -27
            // or -1.
            if (h == 0 && m == 2 && (z == -28 || z == 0)) return KolkataCodes.prop(59, z == -28 ? 2 : 0);
            if (h == 0 && m == 2 && (z == -27 || z == -1)) return KolkataCodes.ghost(12);
            if (h == 0 && m == 1 && (z == -29 || z == 2)) return KolkataCodes.prop(34, z == -29 ? 2 : 0);
        }
        if (h == 0 && px == 77 && (z == -14 || z == -12)) return KolkataCodes.prop(68, 3);
        if (h == 0) return FacilityPlan.litter(px, z, 96);
        return KolkataCodes.AIR;
    }

    // ---- containment ward ------------------------------------------------

    /** The containment cell (1-8) an x sits in, 0 for the entry space west of the cells. */
    static int cellOf(int px) {
        // Cell k covers x 4 + 6k..9 + 6k with its partition at 4 + 6k, so x 10..15 is cell 1 and
        // 52..57 cell 8; min keeps x 58 at 8. Example: x 37 gives (37 - 4) / 6 = 5.
        return px < 10 ? 0
                : Math.min(8, (px - 4) / 6);
    }

    /** The x of cell {@code k}'s door. */
    public static int cellDoorX(int k) { return 7 + 6 * k; }

    private static int containment(int px, int y, int z, int h) {
        int k = cellOf(px);
        // Rows are z 9..12 (north) and 17..20 (south); z 12 and 17 are the fronts, z 13..16 the
        // corridor between.
        boolean row = z <= 12 || z >= 17;   // the two cell rows either side of the corridor
        // x 5..9, west of the first partition, holds only lamps and litter.
        if (k == 0) {
            if (h == 4) return runLamp(px, z, 14, 4, 97);
            return h == 0
                    ? FacilityPlan.litter(px, z, 101)
                    : KolkataCodes.AIR;
        }
        boolean partition = Math.floorMod(px - 4, 6) == 0;
        boolean north = z <= 12;
        // Only the south cell 5 is burst.
        boolean burst = !north && k == 5;
        // The door is the middle of the cell's five interior columns, e.g. cell 5 spans 35..39
        // with its door at 37.
        int door = cellDoorX(k);
        if (row) {
            if (partition) return KolkataCodes.C_WHITE;
            // Fronts: a light row at h 4; the burst cell's front is debris at h 0 and air above;
            // others have the iron door at the door x (upper half flagged at h 1, glass at h 2..3)
            // and elsewhere a grey kerb with glass above.
            if (z != 12 && z != 17) return cellInside(px, y, z, h, k, north, burst);
            // the cell front: glass with a door, torn out of the burst cell
            return h == 4
                    ? KolkataCodes.C_LIGHT
                    : burst ? (h == 0 ? KolkataCodes.prop(58, (int) (hash(px, z, 98) * 4)) : KolkataCodes.AIR) :
                    px == door ? (h == 0 ? KolkataCodes.f(KolkataCodes.IRON_DOOR, north ? 2 : 0)
                            : h == 1 ? KolkataCodes.f(KolkataCodes.IRON_DOOR, north ? 2 : 0) | (1 << 12)
                            : KolkataCodes.GLASS)
                            : h == 0 ? KolkataCodes.C_GREY : KolkataCodes.GLASS;
        }
        // At h 4 on the corridor rows beside each front: a prop over the door and a sign one west
        // of it, each only where FacilityPlan.wallBehind confirms a wall for that facing; the
        // burst cell's side gets neither.
        if (h == 4) {
            // a prop and a sign over each cell door, none on the burst cell
            if ((z == 13 || z == 16) && !(z == 16 && k == 5)) {
                int facing = z == 13 ? 2 : 0;
                if (px == door && FacilityPlan.wallBehind(px, y, z, facing))
                    return KolkataCodes.prop(65, facing);
                if (px == door - 1 && FacilityPlan.wallBehind(px, y, z, facing))
                    return KolkataCodes.sign(42, facing);
            }
            return runLamp(px, z, 14, 4, 97);
        }
        if (h == 0) {
            // debris in front of the burst cell
            if (k == 5 && z >= 14) {
                // Covers x 34..39 on z 14..16: prop 53 at (38, 14) and its ghost cells come before
                // the 60% debris scatter.
                if (px == 38 && z == 14) return KolkataCodes.prop(53, 3);
                int g = Props.ghostAt(53, 38, 0, 14, 3,
                        px, 0, z);
                if (g != KolkataCodes.NONE) return g;
                return hash(px, z, 99) < 0.6
                        ? KolkataCodes.prop(58, (int) (hash(px, z, 100) * 4))
                        : KolkataCodes.AIR;
            }
            // Prop 59 at (22, 14) with ghost(12) beside it at x 23.
            if (z == 14 && px == 22)
                return KolkataCodes.prop(59, 1);
            if (z == 14 && px == 23)
                return KolkataCodes.ghost(12);
            return FacilityPlan.litter(px, z, 101);
        }
        return KolkataCodes.AIR;
    }

    /** A cell's interior: a bed against the back wall, gouges above it. */
    private static int cellInside(int px, int y, int z, int h, int k, boolean north, boolean burst) {
        // x0 is the cell's first interior column (11 for cell 1); back is the row against the back
        // wall, z 9 or 20.
        int x0 = 5 + 6 * k;
        int back = north ? 9 : 20;
        int facing = north ? 2 : 0;
        // The burst cell holds only debris at h 0, kind 79 or 58 by hash, and keeps its back row z
        // 20 clear; wallOf opens the wall behind it at x 36..38.
        if (burst) return h == 0 && z != 20
                ? KolkataCodes.prop(hash(px, z, 102) < 0.5 ? 79 : 58, 0) : KolkataCodes.AIR;
        if (h == 0) {
            // North cells put the bed at x0 + 3 with its ghost to the west, south cells at x0 + 1
            // with the ghost to the east; cell 1 north: bed 14, ghost 13.
            int bedX = north ? x0 + 3 : x0 + 1;
            if (z == back && px == bedX) return KolkataCodes.prop(77, facing);
            if (z == back && px == bedX + (north ? -1 : 1)) return KolkataCodes.ghost(8);
            if (north && k == 4 && px == x0 + 2 && z == 10) return KolkataCodes.prop(78, 2);
            // The hash is keyed by cell and row, so each cell has one 40% roll for prop 67 at x0 +
            // 2 beside its front.
            if (px == x0 + 2 && z == (north ? 11 : 18) && hash(k, north ? 1L : 2L, 103) < 0.4)
                return KolkataCodes.prop(67, (int) (hash(px, z, 104) * 4));
            return KolkataCodes.AIR;
        }
        // A chain at h 3..4 at x0 + 1, one row in from the back wall.
        if (h >= 3 && px == x0 + 1 && z == (north ? 10 : 19)) return KolkataCodes.val(KolkataCodes.CHAIN, 2);
        // Gouges only at h 1..2 on the back row.
        if (h != 1 && h != 2 || z != back) return KolkataCodes.AIR;
        return gougeOn(px, y, z, C, facing);
    }

    // ---- north-west corridor ---------------------------------------------

    private static int cnw(int px, int y, int z, int h) {
        // Lamps down the middle column x 6 wherever z is a multiple of 5.
        if (h == 3) return px == 6 && Math.floorMod(z, 5) == 0
                ? lampOf(FacilityPlan.lampMode(hash(px, z, 105)), 0) : KolkataCodes.AIR;
        if (h == 0) {
            if (px == 8 && z == -10)
                return KolkataCodes.prop(45, 0);
            return FacilityPlan.litter(px, z, 106);
        }
        // gouges on both side walls
        if (h <= 2 && (px == 5 || px == 8))
            return gougeOn(px, y, z, C,
                    px == 5 ? 1 : 3);
        return KolkataCodes.AIR;
    }

    // ---- security hall ---------------------------------------------------

    private static final int[][] SECURITY_PROPS = {
            {76, 20, 1, -30, 2},
            {46, 18, 0, -28, 2},
            {46, 20, 0, -28, 2},
            {46, 22, 0, -28, 2},
            {26, 18, 0, -27, 0},
            {49, 21, 0, -26, 1},
            {81, 27, 0, -20, 3},
            {55, 30, 0, -29, 3},
            {55, 30, 0, -28, 3},
            {84, 13, 0, -30, 2}};

    private static int security(int px, int y, int z, int h) {
        int pl = placed(SECURITY_PROPS, px, h, z);
        if (pl != KolkataCodes.NONE) return pl;
        // Lamp grid from (10, -30): x 12, 16, ... on z -28, -24, ...
        if (h == 3) return gridLamp(px, z, 10, -30, 107);
        // x 10 is the first column inside the west wall; standing props with ghosts at z -22..-18,
        // kind 63 at z -20.
        if (px == 10 && z >= -22 && z <= -18) return tall(z == -20 ? 63 : 62, 1, h);
        int sg = Signs.at(px, y, z, 84, 2, 1, 3,
                30, 64, -28);
        if (sg != KolkataCodes.NONE) return sg;
        if (h == 0) return FacilityPlan.litter(px, z, 108);
        return KolkataCodes.AIR;
    }

    // ---- service corridor C ----------------------------------------------

    private static int serviceC(int px, int y, int z, int h) {
        // The sign is tried before everything else, the lamp row included.
        int sg = Signs.at(px, y, z, 91, 3, 1, 0, 86, 65, -23);
        if (sg != KolkataCodes.NONE) return sg;
        if (h == 3) {
            // h 3: lamps on z -25 wherever x mod 7 is 3 (by hash 20% mode 3, 30% mode 1, 20% mode
            // 4, 30% mode 2) and a chain along z -23 above the pipe.
            if (z == -25 && Math.floorMod(px, 7) == 3) {
                double r = hash(px, z, 109);
                return lampOf(r < 0.2 ? 3 : r < 0.5 ? 1 : r < 0.7 ? 4 : 2, 1);
            }
            return z == -23 ? KolkataCodes.val(KolkataCodes.CHAIN, 1) : KolkataCodes.AIR;
        }
        // a pipe run down the middle, open at the crossing by the east door
        if (z == -23 && (px < 83 || px > 86)) return h == 0 ? KolkataCodes.prop(87, 0) : KolkataCodes.AIR;
        // Fixtures on the north row z -26: prop 88 at h 0..2 where x mod 10 is 3, prop 65 at h 2
        // where x mod 8 is 6, prop 80 at h 1 where x mod 13 is 9.
        if (z == -26) {
            if (Math.floorMod(px, 10) == 3 && h <= 2) return KolkataCodes.prop(88, 2);
            if (h == 2 && Math.floorMod(px, 8) == 6) return KolkataCodes.prop(65, 2);
            if (h == 1 && Math.floorMod(px, 13) == 9) return KolkataCodes.prop(80, 2);
        }
        if (h == 0) return FacilityPlan.litter(px, z, 110);
        return KolkataCodes.AIR;
    }

    // ---- maintenance wing ------------------------------------------------

    private static final int[][] MAINT_PROPS = {
            {83, 91, 0, -18, 3}, {83, 91, 0, -15, 3}, {83, 91, 0, -12, 3},
            {84, 88, 0, -21, 2}, {35, 79, 0, -14, 1}, {10, 79, 0, -5, 0},
            {10, 80, 0, -4, 0}, {40, 79, 0, -19, 0}};

    private static int maintenance(int px, int y, int z, int h) {
        // Anchors first; then a ladder at h 0 on the shaft centre, above maintFloor's ladder at y
        // 61.
        int pl = placed(MAINT_PROPS, px, h, z);
        if (pl != KolkataCodes.NONE) return pl;
        // the top of the ladder shaft
        if (px == SHAFT_X && z == SHAFT_Z)
            return h == 0 ? KolkataCodes.f(KolkataCodes.LADDER, 2) : KolkataCodes.AIR;
        // A grey block two high at (83, 62..63, -9), the cell north of the ladder.
        if (px == SHAFT_X && z == SHAFT_Z - 1 && h <= 1) return KolkataCodes.C_GREY;
        // handrails either side of the ladder
        if (h == 0 && z == SHAFT_Z && (px == SHAFT_X - 1 || px == SHAFT_X + 1))
            return KolkataCodes.IRON_BARS | (2 << 16) | (1 << 15);
        // Lamp grid from (79, -21): x 81, 85, 89 on z -19, -15, -11, -7.
        if (h == 3) return gridLamp(px, z, 79, -21, 111);
        if (h == 0) return FacilityPlan.litter(px, z, 112);
        if (h == 1 && px == 79 && z == -10)
            return KolkataCodes.prop(91, 1);
        return KolkataCodes.AIR;
    }

    /** The maintenance floor around the ladder shaft: the ladder itself and a
     *  hazard-striped ring, {@link KolkataCodes#NONE} elsewhere. */
    static int maintFloor(int px, int z) {
        // With the shaft at y 41..60, this ladder at y 61 and the one maintenance() puts at y 62,
        // the ladder runs unbroken into the wing.
        if (px == SHAFT_X && z == SHAFT_Z) return KolkataCodes.f(KolkataCodes.LADDER, 2);
        // The eight ring cells alternate by x + z parity: (82, -9) gives 73, odd, black; (83, -9)
        // gives 74, even, yellow.
        if (Math.abs(px - SHAFT_X) <= 1 && Math.abs(z - SHAFT_Z) <= 1)
            return (px + z & 1) == 0 ? KolkataCodes.C_YELLOW : KolkataCodes.C_BLACK;
        return KolkataCodes.NONE;
    }
}
