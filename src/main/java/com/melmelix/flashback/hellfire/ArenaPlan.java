package com.melmelix.flashback.hellfire;

/**
 * The arena's block plan: an oval track with ramps, a kerb wall, stepped stands, a back wall,
 * camera towers and a parking lot with trailers, generated block by block through {@link #at}.
 * Everything beyond the lot is delegated to {@link CityPlan}.
 */
public final class ArenaPlan {
    private ArenaPlan() {}

    public static final int FLOOR = 63;       // track surface y
    public static final int W = 30;           // half-width of the oval
    public static final int L = 62;           // half-length of the straights
    public static final int WALL = 3;         // wall band width in dist units
    public static final int ROWS = 21;        // stepped seat rows
    public static final int BACK = 2;         // back wall band width
    public static final int OUTER = 26;       // outer edge of the back wall
    public static final int RW = 3;           // ramp half-width
    public static final int DECK_Z0 = -89;    // flat deck footprint
    public static final int DECK_Z1 = -84;
    public static final int DECK_H = 14;
    public static final int RUNUP_END = -62;
    public static final int KICK_Z0 = -30;
    public static final int LIP_Z = -12;
    public static final int KICK_H = 9;
    public static final int LAND_Z0 = 24;
    public static final int LAND_Z1 = 46;
    public static final int LAND_H = 8;
    public static final int CUSHION_Z = 84;   // hay cushion at the far end

    public static final double HELI_X = 0.5, HELI_Y = 74, HELI_Z = 6.5, APEX_Y = 84.5;

    public static final double START_X = 0.5, START_Z = -87, STOP_Z = 74;
    public static final int LUC_ROW = 12;
    public static final double LUC_X = 45.5, LUC_Z = 6.5, LUC_Y = 81;
    public static final int TUN_HW = 2;
    public static final int TUN_H = 4;
    public static final int LOT_X0 = -44, LOT_X1 = 44, LOT_Z0 = 112, LOT_Z1 = 178;
    public static final int TR_X0 = -7, TR_X1 = 7, TR_Z0 = 140, TR_Z1 = 146, TR_FLOOR = 64, TR_ROOF = 69;
    public static final double REST_X = -4.5, REST_Z = 143.5;
    public static final int MIN_Y = 58, MAX_Y = 184;
    public static final int TOWER_TOP = 116;
    public static final int GROUND_R = 300;

    // Block slots.
    public static final int NONE = -1, AIR = 0, DIRT = 1, DIRT2 = 2, TRACK = 3, STONE = 4,
            GRASS = 5, STEP = 6;
    public static final int SEAT_N = 7, SEAT_E = 8, SEAT_S = 9, SEAT_W = 10; // seat rows by outward face
    public static final int AISLE_N = 11, AISLE_E = 12, AISLE_S = 13, AISLE_W = 14; // aisle treads by outward face
    public static final int WALL_C = 15;
    public static final int AD_RED = 16, AD_YELLOW = 17, AD_WHITE = 18, AD_BLUE = 19, AD_BLACK = 20;
    public static final int WALL_CAP = 21;
    public static final int BACKWALL = 22, RIM_LAMP = 23, TOWER = 24, TOWER_LAMP = 25;
    public static final int RAMP = 26;           // the ramp surface
    public static final int RAMP_SLAB = 27;      // half step on top of the ramp surface
    public static final int CHEVRON_Y = 28, CHEVRON_K = 29; // ramp sides: yellow/black stripes
    public static final int RAMP_FILL = 30;      // solid under the ramp surface
    public static final int SCAFFOLD = 31;
    public static final int DECK = 32;
    public static final int RAIL = 33;
    public static final int LIGHT = 34;
    public static final int HAY = 35;
    public static final int SHADOW = 36;
    public static final int TUN_WALL = 37;
    public static final int TUN_LAMP = 38;
    public static final int ASPHALT = 39;
    public static final int LOT_LINE = 40;
    public static final int FENCE = 41;
    public static final int TR_WALL = 42, TR_STRIPE = 43, TR_WINDOW = 44, TR_ROOF_C = 45,
            TR_FLOOR_C = 46;
    public static final int DOOR_LOW = 47, DOOR_HIGH = 48;
    public static final int COT = 49, BLANKET = 50, COUCH = 51, TABLE = 52, LANTERN = 53,
            HANG_LAMP = 54, TV = 55, TV_STAND = 56, MIRROR = 57, CABINET = 58, CAB_DOOR = 59,
            POSTER_A = 60, POSTER_B = 61, POSTER_C = 62;
    public static final int STEPS_N = 63;
    public static final int TRUCK = 64, TRUCK_CAB = 65, WHEEL = 66;
    public static final int POST = 67, POST_LAMP = 68;
    public static final int SCREEN = 69, SCREEN_FRAME = 70;
    public static final int RUG = 71, HITCH = 72, SKIRT = 73, CREW_WALL = 74;
    public static final int PLAZA = 75, PLAZA2 = 76, ROAD = 77, ROAD_YELLOW = 78,
            SIDEWALK = 79;
    public static final int POLE = 80, ARM = 81, STREET_LAMP = 82, LOT_LAMP = 83,
            CAR_GLASS = 84, ROOF = 85, WIN_DARK = 86;
    public static final int WIN_DARK2 = 87;
    public static final int WIN_WARM = 88, WIN_COOL = 89, WIN_SOFT = 90, WIN_SHOP = 91, TANK = 92;
    public static final int TANK_LEG = 93;
    public static final int TANK_CAP = 94;
    public static final int BEACON = 95;
    public static final int ALLEY = 96;
    public static final int TREE_LOG = 97, TREE_LEAF = 98;
    public static final int SIGN_GREEN = 99, SIGN_ORANGE = 100;
    public static final int BB_BROWN = 101, BB_LBLUE = 102, BB_LIGHT = 103;
    public static final int MARK = 104;          // grid marker every 16 blocks at the bottom layer
    public static final int TRL_ORANGE = 105;
    public static final int PLANTER = 106;

    public static final int CAR = 110, CARS = 8, BLD = 120, BLDS = 10;
    /** The jump arc: from the kicker lip to the landing ramp. */
    public static final double ARC_Z0 = -11.5, ARC_Z1 = 24.5;
    public static final double ARC_Y0 = FLOOR + 10, ARC_Y1 = FLOOR + 9;
    /**
     * Chosen so the arc peaks exactly 11.5 above ARC_Y0. With ARC_Y1 - ARC_Y0 = -1 this gives 24 +
     * sqrt(575), about 47.98, and the peak a + (C + b - a)^2 / (4C) comes to 73 + 11.5 = 84.5,
     * which is APEX_Y.
     */
    public static final double ARC_C = 2 * (11.5 - (ARC_Y1 - ARC_Y0) / 2)
            + Math.sqrt(Math.max(0, 4 * Math.pow(11.5 - (ARC_Y1 - ARC_Y0) / 2, 2)
            - (ARC_Y1 - ARC_Y0) * (ARC_Y1 - ARC_Y0)));

    /** The jump arc's height at z: a parabola from {@link #ARC_Y0} to {@link #ARC_Y1}. */
    public static double arc(double z) {
        // u runs from 0 at the kicker lip to 1 at the landing, so arc(ARC_Z0) = 73 and arc(ARC_Z1)
        // = 72.
        double u = (z - ARC_Z0) / (ARC_Z1 - ARC_Z0);
        return ARC_Y0 * (1 - u) + ARC_Y1 * u + ARC_C * u * (1 - u);
    }

    // --- the query surface -------------------------------------------------

    /** Signed distance from the oval's edge (a capsule of half-length {@link #L} and radius
     *  {@link #W}): negative on the infield, growing outward through wall, stands and back wall. */
    public static double dist(double x, double z) {
        double az = Math.abs(z);
        // On the straights the edge is the line |x| = W, so the centre of the infield at (0,0)
        // gives -30.
        if (az <= L) return Math.abs(x) - W;
        double dz = az - L;
        // Past a straight, this is the distance to the end-cap centre (0, ±L) minus the radius.
        return Math.sqrt(x * x + dz * dz) - W;
    }

    /** Position along the oval's perimeter; the -x half is offset by 1000. */
    static double along(double x, double z) {
        double az = Math.abs(z);
        // On the straights the position is just z. The 1000 offset keeps the two halves from
        // sharing values. Since 1000 mod 15 = 10, the aisles on the -x half are not mirror images
        // of the +x ones.
        if (az <= L) return z + (x < 0 ? 1000 : 0);
        double a = Math.atan2(az - L, Math.abs(x));
        // On the end caps the position is L plus the arc length a * W, so it carries on from the
        // straight without a jump.
        return Math.signum(z) * (L + a * W) + (x < 0 ? 1000 : 0);
    }

    /** The direction pointing away from the track at (x,z): 0 = -z, 1 = +x, 2 = +z, 3 = -x. */
    static int outward(double x, double z) {
        double az = Math.abs(z), nx, nz;
        if (az <= L) { nx = Math.signum(x); nz = 0; }
        else { nx = x; nz = Math.signum(z) * (az - L); }
        // The result is added to SEAT_N and AISLE_N, so those slot groups must stay in N, E, S, W
        // order.
        if (Math.abs(nx) >= Math.abs(nz)) return nx >= 0 ? 1 : 3;
        return nz >= 0 ? 2 : 0;
    }

    /** The seat row under the column holding block (x,z), or -1 outside the stands. */
    public static int seatRow(int x, int z) {
        double d = dist(x + 0.5, z + 0.5);
        // d in [3, 24) gives rows 0 to 20, which matches ROWS = 21. This range must agree with the
        // one at() uses to pick standCell.
        if (d < WALL || d >= OUTER - BACK) return -1;
        return (int) Math.floor(d - WALL);
    }

    /** Aisle columns: two wide, every 15 blocks along the perimeter. */
    public static boolean aisle(int x, int z) {
        double s = along(x + 0.5, z + 0.5);
        return Math.floorMod((int) Math.floor(s), 15) < 2;
    }

    /** The tunnel passage under the stands, x ±{@link #TUN_HW}. */
    public static boolean tunnel(int x, int z) {
        return Math.abs(x) <= TUN_HW && z >= 91 && z <= 119;
    }

    /** The pocket: rows around {@link #LUC_ROW} on the +x side, centred on {@link #LUC_Z}. */
    public static boolean pocket(int x, int z) {
        int row = seatRow(x, z);
        return x > 0 && row >= LUC_ROW - 3 && row <= LUC_ROW + 3
                && Math.abs(z + 0.5 - LUC_Z) <= 4;
    }

    /** Whether a spectator sits at (x,z): a seat row, not an aisle or the tunnel roof, three in four. */
    public static boolean seated(int x, int z) {
        // hash can be negative, and Java's % then gives a negative remainder. Only an exact 0
        // leaves a seat empty.
        return seatRow(x, z) >= 0 && !aisle(x, z) && !tunnelRoof(x, z) && hash(x, z) % 4 != 0;
    }

    /** The front seat row above the tunnel. */
    private static boolean tunnelRoof(int x, int z) {
        // seatRow < 1 means row 0 only, the front row over the tunnel mouth.
        return Math.abs(x) <= TUN_HW + 1 && z >= 91 && seatRow(x, z) >= 0 && seatRow(x, z) < 1;
    }

    /** Tread y of a seat row: one block up per row. */
    public static int stepY(int row) { return FLOOR + 5 + row; }

    static int hash(int x, int z) {
        // Integer overflow here is intended and wraps. The result feeds only modulo tests.
        int h = x * 73856093 ^ z * 19349663;
        h ^= h >>> 13; h *= 1540483477; return h ^ h >>> 15;
    }

    // --- the ramp profile --------------------------------------------------

    /** The ramp's height above the track surface at z; zero outside the ramps. */
    public static double height(double z) {
        // The deck is a flat 14 from z -89 through -83. The upper bound includes the first block
        // past DECK_Z1.
        if (z >= DECK_Z0 && z <= DECK_Z1 + 1) return DECK_H;
        if (z > DECK_Z1 + 1 && z < RUNUP_END) {
            // t runs 0 to 1 over -83 to -62, so the run-up eases from 14 down to 0 with no kink at
            // either end.
            double t = (z - (DECK_Z1 + 1)) / (double) (RUNUP_END - (DECK_Z1 + 1));
            double s = t * t * (3 - 2 * t); // smoothstep
            return DECK_H * (1 - s);
        }
        if (z >= KICK_Z0 && z <= LIP_Z + 1) {
            // t is clamped because z may reach LIP_Z + 1. The lip block stays at full KICK_H = 9
            // rather than overshooting.
            double t = Math.min(1, (z - KICK_Z0) / (double) (LIP_Z - KICK_Z0));
            return KICK_H * Math.pow(t, 1.7);
        }
        if (z >= LAND_Z0 && z <= LAND_Z1) {
            double t = (z - LAND_Z0) / (double) (LAND_Z1 - LAND_Z0);
            // The landing starts at 8 at z 24 and falls quadratically to 0 at z 46. Its slope is
            // zero at the far end.
            return LAND_H * (1 - t) * (1 - t);
        }
        return 0;
    }

    /** The standing y on the track at world z, sampled at the block centre, in half-block steps. */
    public static double surface(double z) {
        // The + 1 puts the player on top of the FLOOR block. The height is floored to half blocks
        // the same way floorCell builds the slabs, so the standing y matches the blocks.
        double h = height(Math.floor(z) + 0.5);
        return FLOOR + 1 + Math.floor(h * 2) / 2.0;
    }

    /** The block slot at (x,y,z), or {@link #NONE} outside the generated volume. */
    public static int at(int x, int y, int z) {
        if (Math.abs(x) > GROUND_R || Math.abs(z) > GROUND_R || y < MIN_Y || y > MAX_Y) return NONE;
        // This check must come before the y < FLOOR test or the markers would be swallowed by
        // stone. FLOOR - 5 is MIN_Y, the lowest layer.
        if (y == FLOOR - 5 && (x & 0xF) == 0 && (z & 0xF) == 0) return MARK;
        if (y < FLOOR) return y == FLOOR - 1 ? SKIRT : STONE;
        double d = dist(x + 0.5, z + 0.5);
        // The order of these checks defines the layout. The tunnel is tested before the wall and
        // stands so that it cuts through them along z 91 to 119.
        if (d < 0) return floorCell(x, y, z);
        if (tunnel(x, z) && y <= FLOOR + TUN_H + 1) return tunnelCell(x, y, z, d);
        if (d < WALL) return wallCell(x, y, z, d);
        if (d < OUTER - BACK) return standCell(x, y, z, d);
        if (d < OUTER) return backCell(x, y, z);
        return outside(x, y, z);
    }

    private static int floorCell(int x, int y, int z) {
        boolean run = Math.abs(x) <= RW, side = Math.abs(x) == RW + 1;
        // The ramp height is quantized to half blocks; a half step adds a slab on top.
        double h = height(z + 0.5);
        // hq is always a whole or half number, so the 0.25 test below just separates the two.
        double hq = Math.floor(h * 2) / 2;
        int top = FLOOR + (int) Math.floor(hq);
        boolean half = hq - Math.floor(hq) > 0.25;
        if (y == FLOOR) {
            // A block counts as TRACK only on the flat run outside the gap between the lip and the
            // landing. The jump gap and the ramp footprints get dirt instead.
            if (run && (z < LIP_Z || z > LAND_Z0) && h == 0) return TRACK;
            return Math.floorMod(hash(x, z), 8) == 0 ? DIRT2 : DIRT;
        }
        // The start deck: a platform on scaffolding with a rail.
        boolean sc = z >= DECK_Z0 && z <= DECK_Z1;
        if (sc || z == DECK_Z1 + 1) {
            // y 77 is FLOOR + DECK_H, the deck top.
            if (run && y == 77) return DECK;
            if (run && y < 77) {
                boolean post = Math.abs(x) == RW && (z == DECK_Z0 || z == DECK_Z1);
                // The scaffold side posts carry a brace every four blocks above the floor.
                boolean brace = Math.abs(x) == RW && ((y - FLOOR) % 4 == 0);
                return post || brace ? SCAFFOLD : AIR;
            }
            if (y == 78 && (side && sc
                    || run && z == DECK_Z0))
                return RAIL;
            if (side && y <= 77 && sc && (z == DECK_Z0 || z == DECK_Z1))
                return SCAFFOLD;
        }
        if (h > 0 && !sc && (run || side)) {
            // The side columns show chevrons up to the ramp top, one block higher where a half
            // slab sits on it, and alternate colour with z.
            if (side) return y <= top + (half ? 1 : 0)
                    ? Math.floorMod(z, 2) == 0 ? CHEVRON_Y : CHEVRON_K
                    : airOrLight(x, y, z);
            if (y < top) return RAMP_FILL;
            if (y == top) return RAMP;
            if (y == top + 1 && half) return RAMP_SLAB;
            return airOrLight(x, y, z);
        }
        // Hay cushion past the landing.
        if (z >= CUSHION_Z && z <= CUSHION_Z + 1 && Math.abs(x) <= RW + 2 && y <= FLOOR + 2) return HAY;
        return airOrLight(x, y, z);
    }

    private static int airOrLight(int x, int y, int z) {
        if (y == FLOOR + 4 && Math.floorMod(x, 4) == 2 && Math.floorMod(z, 4) == 2) return LIGHT;
        return AIR;
    }

    private static int wallCell(int x, int y, int z, double d) {
        int wallTop = FLOOR + WALL + 1;
        // Only the outer third of the band, where d is at least 2, gets a step on top. This lines
        // up with the row 0 tread at y 68.
        if (y > wallTop) return y == wallTop + 1 && d >= WALL - 1 ? STEP : AIR;
        if (y == wallTop) return WALL_CAP;
        // d in [1, 3) is plain wall. Only the innermost unit, facing the track, carries panels.
        if (d >= WALL - 2) return WALL_C;
        // The inner face carries advertising panels, nine blocks each, five designs in turn.
        double s = along(x + 0.5, z + 0.5);
        // One panel cycle spans 45 blocks of perimeter. u is the column within the panel, from 0
        // to 8, and v is the height above the floor, from 0 to 2.
        int panel = Math.floorMod((int) Math.floor(s / 9), 5);
        int u = Math.floorMod((int) Math.floor(s), 9);
        int v = y - FLOOR - 1;
        int block;
        switch (panel) {
            case 0 -> block = u == 0 || u == 8 ? AD_BLACK : v == 1 ? AD_WHITE : AD_RED;
            case 1 -> block = (u + v) % 3 == 0 ? AD_BLACK : AD_YELLOW; // diagonal stripes
            case 2 -> block = u == 0 || u == 8 ? AD_BLACK : v == 1 && u >= 2 && u <= 6 ? AD_RED : AD_WHITE;
            case 3 -> block = v == 0 ? AD_BLACK : AD_BLUE;
            default -> block = u % 2 == 0 ? AD_RED : AD_BLACK;
        }
        return block;
    }

    private static int standCell(int x, int y, int z, double d) {
        int row = (int) Math.floor(d - WALL);
        int top = stepY(row);
        // Every column is filled solid up to its tread, so the stands have no hollows.
        if (y < top) return STEP; // solid under every tread
        boolean pocket = pocket(x, z);
        if (y == top) {
            if (pocket) return SHADOW;
            int o = outward(x + 0.5, z + 0.5);
            if (aisle(x, z)) return AISLE_N + o;
            return SEAT_N + o;
        }
        // Only the rows at LUC_ROW + 3 and beyond get the raised shadow mass, four blocks high.
        if (pocket && y <= top + 4 && row >= LUC_ROW + 3) return SHADOW;
        if (!pocket && y == top + 4 && Math.floorMod(x, 8) == 4 && Math.floorMod(z, 8) == 4) return LIGHT;
        return AIR;
    }

    private static int backCell(int x, int y, int z) {
        // 92 is the back row's tread plus 4. The rim lamps go at 93, every six blocks of
        // perimeter, and the screen starts at 94.
        int top = stepY(ROWS - 1) + 4;
        if (y > top + 1) return screen(x, y, z);
        if (y == top + 1) {
            double s = along(x + 0.5, z + 0.5);
            return Math.floorMod((int) Math.floor(s), 6) == 0 ? RIM_LAMP : AIR;
        }
        return BACKWALL;
    }

    /** The framed screen on the back wall at the far end, past z = {@link #L}, 27 wide and 12 high. */
    private static int screen(int x, int y, int z) {
        int y0 = stepY(ROWS - 1) + 6, y1 = y0 + 11;
        // The screen spans y 94 to 105 and x -13 to 13, and only at z past L.
        if (z <= L || Math.abs(x) > 13 || y < y0 || y > y1) return AIR;
        boolean edge = Math.abs(x) == 13 || y == y0 || y == y1;
        return edge ? SCREEN_FRAME : SCREEN;
    }

    private static int tunnelCell(int x, int y, int z, double d) {
        if (y == FLOOR) return TRACK;
        // Columns with |x| up to 2 are the open passage under a ceiling at FLOOR + 5. The |x| = 3
        // columns fall through to the side walls.
        if (Math.abs(x) != TUN_HW + 1 && Math.abs(x) <= TUN_HW + 1) {
            if (y == FLOOR + TUN_H + 1) return Math.floorMod(z, 5) == 0 && x == 0 ? TUN_LAMP : TUN_WALL;
            return AIR;
        }
        return y <= FLOOR + TUN_H ? TUN_WALL
                : (d < WALL ? WALL_CAP : STEP);
    }

    private static int outside(int x, int y, int z) {
        // Towers are checked before the lot and the city so that they win wherever they overlap.
        int tw = tower(x, y, z);
        if (tw != NONE) return tw;
        boolean lot = x >= LOT_X0 && x <= LOT_X1 && z >= LOT_Z0 && z <= LOT_Z1;
        if (y == FLOOR && lot) { // the asphalt
            boolean line = Math.floorMod(x, 8) == 0 && z >= 150 && z <= 160 && Math.abs(x) > 12; // parking stalls
            return line ? LOT_LINE : ASPHALT;
        }
        if (lot) {
            // The lot's z = LOT_Z0 side has no fence, so it stays open toward the arena.
            if (x == LOT_X0 || x == LOT_X1 || z == LOT_Z1) return y <= FLOOR + 2 ? FENCE : AIR;
            int t = trailer(x, y, z);
            if (t != NONE) return t;
            // Each builder returns NONE where it has no block, so the checks fall through in
            // priority order.
            int c = crewTrailer(x, y, z, -28);
            if (c == NONE) c = crewTrailer(x, y, z, 26);
            if (c != NONE) return c;
            int k = truck(x, y, z);
            if (k != NONE) return k;
            int lp = lampPost(x, y, z);
            if (lp != NONE) return lp;
            if (y == FLOOR + 4 && Math.floorMod(x, 6) == 3 && Math.floorMod(z, 6) == 3) return LIGHT;
            return AIR;
        }
        return CityPlan.at(x, y, z);
    }

    /** The four camera towers: an open shaft with braces every six blocks, topped by a lamp head. */
    private static int tower(int x, int y, int z) {
        int[][] at = {
                {-62, -40}, {62, -40},
                {-62, 40}, {62, 40},
        };
        for (int[] t : at) {
            int dx = x - t[0], dz = z - t[1];
            if (Math.abs(dx) > 3 || Math.abs(dz) > 3) continue;
            int headY = TOWER_TOP - 6;
            // The head occupies y 110 to 114, with lamps under a TOWER block at 114 across the
            // whole 7 by 7 footprint. Above that is air.
            if (y >= headY) return y <= headY + 4 ? (y == headY + 4 ? TOWER : TOWER_LAMP) : AIR;
            boolean corner = Math.abs(dx) == 1 && Math.abs(dz) == 1;
            if (corner && y > FLOOR) return TOWER;
            if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1 && y > FLOOR && (y - FLOOR) % 6 == 0) return TOWER;
            return y == FLOOR ? STONE : AIR;
        }
        return NONE;
    }

    /** Lamp posts in the lot. */
    private static int lampPost(int x, int y, int z) {
        int[][] at = {{-14, 126}, {14, 126}, {-14, 160}, {14, 160}, {0, 172}};
        for (int[] p : at) if (x == p[0] && z == p[1]) {
            if (y <= FLOOR + 4) return POST;
            if (y == FLOOR + 5) return POST_LAMP;
        }
        return NONE;
    }

    /** The furnished trailer in the lot, with its entry steps and hitch. */
    public static int trailer(int x, int y, int z) {
        if (z == TR_Z0 - 1 && x == 0 && y == TR_FLOOR) return STEPS_N; // the entry steps
        // This returns NONE here so the cell falls through to the other lot builders.
        if (z == TR_Z0 - 1 && x == 8 && y == TR_FLOOR) return NONE;
        if (x == 8 && z == 143 && y == TR_FLOOR) return HITCH;
        boolean inX = x >= TR_X0 && x <= TR_X1, inZ = z >= TR_Z0 && z <= TR_Z1;
        if (!inX || !inZ || y < TR_FLOOR || y > TR_ROOF) return NONE;
        boolean wallX = x == TR_X0 || x == TR_X1, wallZ = z == TR_Z0 || z == TR_Z1;
        if (y == TR_ROOF) return TR_ROOF_C;
        // The walls run down to the floor row. Inside, a 5 by 3 rug is centred under the hanging
        // lamp.
        if (y == TR_FLOOR) return wallX || wallZ ? TR_WALL : x >= -2 && x <= 2 && z >= 142 && z <= 144 ? RUG : TR_FLOOR_C;
        if (!wallX && !wallZ) { // the interior: furniture, else air
            int iy = y - TR_FLOOR;
            // The top interior row, y 68, is solid ceiling except for the lamp.
            if (iy == TR_ROOF - TR_FLOOR - 1) return x == 0 && z == 143 ? HANG_LAMP : TR_ROOF_C;
            if (x >= -6 && x <= -5 && z >= 143 && z <= 145) return iy == 1 ? COT : iy == 2 ? BLANKET : AIR;
            if (x == 6 && z >= 142 && z <= 144) return iy == 1 ? COUCH : AIR;
            if (x == 4 && z == 141) return iy == 1 ? TABLE : iy == 2 ? LANTERN : AIR;
            if (x == 0 && z == 145) return iy == 1 ? TV_STAND : iy == 2 ? TV : AIR;
            if (x == -3 && z == 141) return iy == 1 ? CABINET : iy == 2 ? MIRROR : AIR;
            if (x == -2 && z == 141 && iy == 1) return CABINET;
            if (x >= 2 && x <= 3 && z == 145) return iy == 1 ? CABINET : iy == 2 ? CAB_DOOR : AIR;
            return AIR;
        }
        if (wallZ && z == TR_Z0 && x == 0 && (y == TR_FLOOR + 1 || y == TR_FLOOR + 2)) // the door
            return y == TR_FLOOR + 1 ? DOOR_LOW : DOOR_HIGH;
        if (wallZ && (y == TR_FLOOR + 2 || y == TR_FLOOR + 3) && (Math.abs(x) == 4 || Math.abs(x) == 5))
            return TR_WINDOW;
        if (wallX && y == TR_FLOOR + 2 && z == 143 && x == TR_X1)
            return TR_WINDOW;
        if (wallZ && z == TR_Z1 && y == TR_FLOOR + 3 && (x == -3 || x == -2)) return POSTER_A;
        if (wallZ && z == TR_Z0 && y == TR_FLOOR + 3 && (x == 2 || x == 3)) return POSTER_B;
        if (wallX && x == TR_X0 && (y == TR_FLOOR + 2 || y == TR_FLOOR + 3) && z == 142) return POSTER_C;
        return y == TR_FLOOR + 1 ? TR_STRIPE : TR_WALL;
    }

    /** A plain crew trailer centred on x = cx, with windows on its long sides. */
    private static int crewTrailer(int x, int y, int z, int cx) {
        int x0 = cx - 6, x1 = cx + 6, z0 = 128, z1 = 133;
        // The crew trailers occupy z 128 to 133, at x -34 to -22 and 20 to 32.
        if (x < x0 || x > x1 || z < z0 || z > z1 || y < TR_FLOOR || y > TR_FLOOR + 4) return NONE;
        if (y == TR_FLOOR + 4) return TR_ROOF_C;
        if (y == TR_FLOOR + 2 && (z == z0 || z == z1) && Math.floorMod(x - x0, 4) == 2) return TR_WINDOW;
        return y == TR_FLOOR + 1 ? TR_STRIPE : CREW_WALL;
    }

    /** The truck: a cab at the low-z end, then the body, on six wheels. */
    private static int truck(int x, int y, int z) {
        int x0 = 20, x1 = x0 + 4, z0 = 150, z1 = z0 + 14;
        if (x < x0 || x > x1 || z < z0 || z > z1 || y > TR_FLOOR + 4) return NONE;
        // The wheels sit in pairs at z 152, 160 and 162.
        if (y == TR_FLOOR && (x == x0 || x == x1) && (z == z0 + 2 || z == z1 - 2 || z == z0 + 10)) return WHEEL;
        // The cab fills z 150 to 153 up to three blocks high, with a windscreen on its front face.
        if (z <= z0 + 3) return y <= TR_FLOOR + 2 && y >= TR_FLOOR
                ? y == TR_FLOOR + 2 && z == z0 ? TR_WINDOW : TRUCK_CAB : NONE;
        return y >= TR_FLOOR ? TRUCK : NONE;
    }

    /** Is the column at (x,z) in the playable space: the infield, the tunnel or the lot? */
    public static boolean inPlay(int x, int z) {
        // The -0.5 margin keeps the last half block before the wall out of play.
        if (dist(x + 0.5, z + 0.5) < -0.5) return true; // the infield
        if (tunnel(x, z) && Math.abs(x) <= TUN_HW) return true;
        // The strict x bounds exclude the fence columns. The first six rows of the lot are
        // excluded too.
        return x > LOT_X0 && x < LOT_X1 && z >= LOT_Z0 + 6 && z < LOT_Z1; // the lot
    }

    /** Is the position inside the trailer's interior? */
    public static boolean inTrailer(double x, double y, double z){ return x>TR_X0+1&&x<TR_X1&&z>TR_Z0+1&&z<TR_Z1&&y>=TR_FLOOR+1&&y<TR_ROOF; }
}
