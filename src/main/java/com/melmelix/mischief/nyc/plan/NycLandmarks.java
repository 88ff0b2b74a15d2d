/*
 * Generates the fixed landmark sites of the district, one vertical column of block codes at a
 * time. configure gives each landmark lot its envelope: either a single hand-set tier row, or
 * NycBuildings.setup plus material overrides. fill then routes each (x, z) column of the lot
 * either to a dedicated routine or to NycBuildings.fill. overlay separately lays the raised
 * roadway around the terminal, and helmsley uses the same legCentre and legDeck curves, so the
 * ramps meet the roadway where they pass through that building. The routines share the level
 * scheme used throughout: 63 is the ground layer, 64 the street surface, and from 70 up, rows are
 * grouped in threes as floors (floor (y - 70) / 3 + 1, row r = (y - 70) % 3, r 0 being the slab
 * row).
 */
package com.melmelix.mischief.nyc.plan;

/**
 * Landmark sites: the per-lot envelope for each landmark, and the
 * column fill functions that build them block by block.
 */
public final class NycLandmarks {

    /**
     * Landmark ids, matched against Lot.landmark in configure and fill. BRYANT has no case of its
     * own in configure, so it falls to the default all-zero tier.
     */
    public static final int GCT = 0, HELMSLEY = 1, CHRYSLER = 2,
            HYATT = 3, GRAYBAR = 4, LEX_TOWER = 5,
            RESERVED = 6, CHANIN = 7, SOCONY = 8, LINCOLN = 9,
            BRYANT = 10, GRACE = 11, RADIATOR = 12, BOA = 13,
            DINER = 14, ESB = 15, MACYS = 16, ROCK = 17, CHANNEL = 18;

    /** Heights shared with the other sites. */
    public static final int DECK = 70, METLIFE_ROOF = 244,
            CHRYSLER_EAGLES = 250, ESB_DECK = 263, ESB_MAST_BASE = 288,
            ROCK_ROOF = 268;

    /** The skating surface level inside the rink. */
    public static final int RINK_Y = 59;

    static final int G = 64;
    /**
     * Going by the code's own labels, more negative z runs north: the front facade row -20 faces
     * south, and GCT_BODY_N is the terminal's north wall row.
     */
    static final int GCT_FRONT = -20, GCT_BODY_N = -112, GCT_ROOF = 90;
    static final int HALL_S = -21, HALL_N = -38;
    /**
     * The concourse covers z -39 to -67. -67 is the track-gate wall, and its vault, floor joints
     * and booth are all centred on CONC_ZC.
     */
    static final int CONC_S = -39, CONC_N = -66, CONC_ZC = -53;
    /**
     * The concourse ceiling springs at VAULT_SPRING at the walls and rises to VAULT_TOP over
     * CONC_ZC.
     */
    static final int VAULT_SPRING = 86, VAULT_TOP = 94;
    /**
     * MET_ZC is the centre row of the slab tower, whose half-depth is measured from it.
     * MET_BASE_TOP is the top row of the base block walls.
     */
    static final int MET_ZC = -140, MET_BASE_TOP = 97;
    /**
     * HEL_S and HEL_N are the south and north walls of the Helmsley base. HEL_S is also where
     * legCentre switches from its straight run to its eased inward curve.
     */
    static final int HEL_S = -182, HEL_N = -225, HEL_BASE = 13, HEL_TOWER = 34;
    /**
     * Centre of the Chrysler crown rings and needle, and of the solid core in its top tier.
     */
    static final int CHR_CX = 116, CHR_CZ = -33;

    private NycLandmarks() {}

    // -- envelope --------------------------------------------------

    static void configure(NycGrid.Lot l) {
        // Landmarks with a dedicated routine in fill only need a single tier row here. It is
        // shaped like a CHR_TIERS row: first floor, last floor and four zero setbacks. The rest
        // are described through NycBuildings.setup so that NycBuildings.fill can draw them.
        switch (l.landmark) {
            case GCT -> l.tiers = new int[][]{{0, 58, 0, 0, 0, 0}};
            case HYATT -> {
                // From this case on, most sites are generic buildings. Their shape comes from
                // NycBuildings.setup, and the material fields set after it override its defaults.
                NycBuildings.setup(l, 0, 30, 9, 1);
                l.glassMat = NycCodes.G_BLACK; l.wallMat = NycCodes.C_BLACK;
            }
            case HELMSLEY -> l.tiers = new int[][]{{0, 34, 0, 0, 0, 0}};
            case CHRYSLER -> l.tiers = new int[][]{{0, 60, 0, 0, 0, 0}};
            case GRAYBAR -> {
                NycBuildings.setup(l, 2, 30, 3, 0);
                l.wallMat = NycCodes.BRICK_GREY;
                l.trimMat = NycCodes.LIMESTONE_CUT;
            }
            case BOA -> l.tiers = new int[][]{{0, 70, 0, 0, 0, 0}};
            case ESB -> l.tiers = new int[][]{{0, 80, 0, 0, 0, 0}};
            case ROCK -> l.tiers = new int[][]{{0, 80, 0, 0, 0, 0}};
            case LEX_TOWER -> {
                NycBuildings.setup(l, 0, 38, 6, 1);
                l.glassMat = NycCodes.G_GREY;
            }
            case LINCOLN -> {
                NycBuildings.setup(l, 2, 55, 0, 1);
                l.wallMat = NycCodes.BUFF;
                l.trimMat = NycCodes.LIMESTONE_CUT;
                // crown and variant are only stored here, and the generic builder reads them. Each
                // crowned site (LINCOLN, RADIATOR, CHANIN) picks a different variant.
                l.crown = true; l.variant = 0;
            }
            case RADIATOR -> {
                NycBuildings.setup(l, 2, 23, 2, 1);
                l.wallMat = NycCodes.BLACK_BRICKS;
                l.trimMat = NycCodes.GOLD;
                l.glassMat = NycCodes.G_BLACK;
                l.crown = true; l.variant = 1;
            }
            case SOCONY -> {
                NycBuildings.setup(l, 0, 42, 25, 1);
                l.wallMat = NycCodes.STEEL; l.glassMat = NycCodes.G_GREY;
            }
            case MACYS -> {
                NycBuildings.setup(l, 2, 11, 2, 0);
                l.wallMat = NycCodes.BRICK_ORANGE;
                l.trimMat = NycCodes.LIMESTONE_CUT;
            }
            case CHANIN -> {
                NycBuildings.setup(l, 2, 56, 5, 1);
                l.wallMat = NycCodes.BRICK_ORANGE;
                l.trimMat = NycCodes.BRICK_DARK;
                l.crown = true; l.variant = 19;
            }
            case DINER -> {
                NycBuildings.setup(l, 3, 3, 0, 4);
                l.wallMat = NycCodes.BRICK_DARK;
                l.trimMat = NycCodes.DEEPSLATE_POLISHED;
                l.waterTower = true;
            }
            case CHANNEL -> l.tiers = new int[][]{{0, 6, 0, 0, 0, 0}};
            case GRACE -> l.tiers = new int[][]{{0, 48, 0, 0, 0, 0}};
            case RESERVED -> l.tiers = new int[][]{{0, 66, 0, 0, 0, 0}};
            // The default catches BRYANT and any id without a case. It gets an all-zero tier, and
            // bryant draws the whole site itself.
            default -> l.tiers = new int[][]{{0, 0, 0, 0, 0, 0}};
        }
    }

    static void fill(NycPlan.Col c, NycGrid.Lot l, int x, int z) {
        // Columns are drawn independently, so each branch must write everything its column needs
        // from the ground up for that (x, z).
        switch (l.landmark) {
            case GCT -> gct(c, x, z);
            case CHRYSLER -> chrysler(c, x, z);
            case HELMSLEY -> helmsley(c, x, z);
            case BOA -> boa(c, l, x, z);
            case ESB -> NycMidtown.esb(c, l, x, z);
            case ROCK -> NycMidtown.rock(c, l, x, z);
            case CHANNEL -> NycMidtown.channel(c, l, x, z);
            case BRYANT -> bryant(c, x, z);
            case GRACE -> grace(c, l, x, z);
            case MACYS -> {
                // The generic building goes in first, and the red band at 69 then overwrites it on
                // every column along the lot boundary. Steel bars are added only on the z1 edge,
                // where floorMod(x, 12) == 6, for example at x = 6, 18 or -6.
                NycBuildings.fill(c, l, x, z);
                // red band along the storefront edges
                if (x == l.x0 || x == l.x1 || z == l.z0 || z == l.z1) {
                    c.set(69, NycCodes.C_RED);
                    if (z == l.z1 && Math.floorMod(x, 12) == 6)
                        c.fill(NycPlan.floorY(3), NycPlan.floorY(3) + 1,
                                NycCodes.STEEL_BARS | 0x28000);
                }
            }
            case RESERVED -> NycTower.fill(c, l, x, z);
            case DINER -> {
                // The order matters: diner() clears rows 65 to 68 and rewrites the floor and
                // ceiling that NycBuildings.fill just built.
                NycBuildings.fill(c, l, x, z);
                diner(c, l, x, z);
            }
            default -> NycBuildings.fill(c, l, x, z);
        }
    }

    // -- Grand Central ---------------------------------------------

    static void gct(NycPlan.Col c, int x, int z) {
        int ax = Math.abs(x);
        // Columns with z > -20 form the forecourt (z -19 and south). They only get a granite
        // surface, stone piers at ax 10, 22 and 32 on rows -12 and -18, and lanterns at 68 on row
        // -19 where floorMod(x, 6) == 3. The method then returns, so nothing of the terminal is
        // drawn there.
        c.set(63, NycCodes.STONE);
        if (z > GCT_FRONT) {
            // forecourt
            c.set(64, NycCodes.GRANITE);
            if ((ax == 10 || ax == 22 || ax == 32)
                    && (z == -12 || z == -18)) {
                c.fill(65, 68, NycCodes.LIMESTONE_CUT);
            }
            if (z == -19 && Math.floorMod(x, 6) == 3)
                c.set(68, NycCodes.LANTERN | 0x1000);
            return;
        }
        // The MetLife range is tested before the facade and side-wall tests, so columns with ax >=
        // 32 between z -168 and -113 become part of the MetLife base, not the terminal's side
        // walls.
        if (z >= -168 && z <= -113) {
            metlife(c, x, z); // behind Grand Central
            return;
        }
        boolean front = z == -20 || z == -21; // front facade
        boolean side = ax >= 32;             // long side walls
        // The roof rises to 96 only over the concourse block (z -37 to -68, ax <= 33). Elsewhere
        // it is 90. For example, (10, -50) gets 96 and (10, -80) gets 90.
        int roof = z <= -37 && z >= -68 && ax <= 33 ? 96 : 90;
        c.set(64, NycCodes.MARBLE);
        if (front) { facade(c, x, z); return; }
        if (side)  { sideWall(c, x, z, roof); return; }
        // The north wall row is solid limestone up to the roof, with only a doorway at ax <= 1
        // from 65 to 68.
        if (z == GCT_BODY_N) {
            c.fill(64, roof, NycCodes.LIMESTONE);
            if (ax <= 1) c.fill(65, 68, NycCodes.NONE);
            return;
        }
        // The roof block is placed before the room routines, which then build only below it. The
        // remaining rows split by z into hall (-22 to -38), concourse (-39 to -67) and the north
        // block (everything further north that reaches here).
        c.set(roof, NycCodes.C_LIGHT);
        if (z >= -38)      hall(c, x, z);
        else if (z >= -67) concourse(c, x, z);
        else               north(c, x, z);
    }

    private static void facade(NycPlan.Col c, int x, int z) {
        int ax = Math.abs(x);
        // The facade is two rows deep. The outer row (z -20) holds the glazing and its mullions,
        // and the inner row (z -21) is opened to air at the same places, so the windows look
        // through into the hall.
        boolean outer = z == GCT_FRONT;
        c.fill(64, 90, NycCodes.LIMESTONE);
        c.set(65, NycCodes.GRANITE);
        // three arched windows: round heads over tall
        // rectangular bays, with doorways below
        for (int wc = -14; wc <= 14; wc += 14) {
            int dx = Math.abs(x - wc);
            if (dx <= 4) {
                for (int y = 72; y <= 86; y++) {
                    // Worked arch heads: at dx 0, 1.6 * (y - 82)^2 <= 22 allows y up to 85. At dx
                    // 4, 16 + 1.6 * (y - 82)^2 <= 22 stops at y 83. So the arch tops out at 85 in
                    // the middle and drops to 83 at the jambs.
                    boolean in = y <= 82
                            || (dx * dx + ((y - 82) * (y - 82)) * 1.6 <= 22);
                    if (in)
                        c.set(y, outer && ((x - wc) % 3 == 0 && dx < 4
                                        || y % 5 == 0) ? NycCodes.C_GREY
                                : outer ? NycCodes.G_GREY : NycCodes.NONE);
                }
                // The doorways are the middle five columns (dx <= 2) of each window, cut through
                // 65 to 68 under a carved lintel at 69.
                if (dx <= 2) {
                    c.fill(65, 68, NycCodes.NONE);
                    c.set(69, NycCodes.LIMESTONE_CARVED);
                }
            }
        }
        // window bays toward the outer ends
        if (ax >= 25 && ax <= 31 && (ax - 25) % 3 != 2)
            for (int y = 73; y <= 85; y++)
                if ((y - 70 - 3) % 5 < 3)
                    c.set(y, outer ? NycCodes.G_GREY : NycCodes.NONE);
        // entablature under the attic, and the clock
        c.set(87, NycCodes.LIMESTONE_CUT);
        c.set(88, NycCodes.LIMESTONE_CARVED);
        c.set(89, NycCodes.LIMESTONE_CUT);
        // The attic spans only ax <= 23, from 91 up to a cut-limestone cap at 95. The clock and
        // sculpture sit on it.
        if (ax <= 23) {
            c.fill(91, 95, NycCodes.LIMESTONE);
            c.set(95, NycCodes.LIMESTONE_CUT);
        }
        int cy = 93;
        // The clock face is three columns of gold from 92 to 94 on the outer row, with a lamp at
        // its centre column.
        if (ax <= 1 && outer) {
            c.fill(cy - 1, cy + 1, NycCodes.GOLD);
            if (ax == 0) c.set(cy, NycCodes.LAMP_WARM);
        }
        // copper sculpture group on the attic behind the clock
        if (ax <= 8 && !outer) {
            int h = ax <= 1 ? 8 : ax <= 3 ? 6
                    : 8 - ax / 2 - (int) (NycGrid.hash(x, 7, 201) * 2);
            c.fill(96, 95 + Math.max(1, h),
                    (x + h) % 3 == 0 ? NycCodes.COPPER_GREEN_CUT
                            : NycCodes.COPPER_GREEN);
        }
    }

    /** Columns along the front of the raised forecourt. */
    private static void columns(NycPlan.Col c, int x, int z) {
        int ax = Math.abs(x);
        // overlay calls this only on row z -19, so these columns rise from 71, just above the deck
        // at 70. They pair up at ax 6 and 8, and at ax 20 and 22, on both sides.
        boolean col = ax == 6 || ax == 8 || ax == 20 || ax == 22;
        if (col) {
            c.fill(71, 86, NycCodes.MARBLE_PILLAR | 0x100000);
            c.set(87, NycCodes.LIMESTONE_CARVED);
            c.set(88, NycCodes.LIMESTONE_SLAB | 0x1000);
        }
    }

    private static void sideWall(NycPlan.Col c, int x, int z, int roof) {
        // Side walls are two rows deep, like the facade: ax 33 is the glazed outer row and ax 32
        // is opened to air behind it.
        boolean outer = Math.abs(x) == 33;
        c.fill(64, roof, NycCodes.LIMESTONE);
        c.fill(64, 69, NycCodes.GRANITE);
        int[] centres = {-45, -53, -61}; // three tall arched windows
        for (int wc : centres) {
            // Each window spans 3 z either side of its centre. Head check: dz 0 allows y up to 85
            // (2 * (y - 83)^2 <= 12), while dz 3 stops at 84.
            int dz = Math.abs(z - wc);
            if (dz <= 3) {
                for (int y = 72; y <= 86; y++) {
                    boolean in = y <= 83
                            || (dz * dz + ((y - 83) * (y - 83)) * 2 <= 12);
                    if (in)
                        c.set(y, (z - wc) % 2 == 0 && y % 3 == 0
                                        ? NycCodes.DEEPSLATE_POLISHED
                                        : outer ? NycCodes.G_GREY
                                        : NycCodes.NONE);
                }
                // The inner row keeps one glass row at 78, across its opened window.
                if (!outer) c.set(78, NycCodes.GLASS); // mullion
            }
        }
        // This opening sits under the middle window, whose centre is -53, one row either side.
        if (z >= -54 && z <= -52) {
            // side opening above the base
            c.fill(71, 73, NycCodes.NONE);
            c.set(70, NycCodes.MARBLE);
        }
        // small windows outside the arched bays
        if ((z < -66 || z > -40) && Math.floorMod(z, 4) == 0)
            for (int y = 73; y <= 86; y += 4)
                c.fill(y, y + 1, outer ? NycCodes.G_GREY
                        : NycCodes.NONE);
        c.set(87, NycCodes.LIMESTONE_CUT);
        c.set(89, NycCodes.LIMESTONE_CUT);
        c.set(roof + 1, NycCodes.LIMESTONE_SLAB);
    }

    private static void hall(NycPlan.Col c, int x, int z) {
        int ax = Math.abs(x);
        // marble floor with granite joint lines
        c.set(64, ax % 6 == 0 || Math.floorMod(z, 6) == 0
                ? NycCodes.GRANITE : NycCodes.MARBLE);
        // The hall ceiling is a solid band from 82 up to the roof (82 is cut stone), so the room
        // is open only from 65 to 81.
        c.fill(83, 89, NycCodes.LIMESTONE);
        c.set(82, NycCodes.LIMESTONE_CUT);
        // The doorways at ax <= 4 and ax 18 to 22 match the ones concourse() cuts in its own south
        // wall at z -39, so the passages run straight through.
        if (z == -38) { // wall to the concourse, with doorways
            c.fill(65, 81, NycCodes.LIMESTONE);
            if (ax <= 4 || (ax >= 18 && ax <= 22))
                c.fill(65, 70, NycCodes.NONE);
            return;
        }
        // There are three chandeliers on row -30, at x 0 and ±14, each hanging from the ceiling on
        // chain. The else branch hangs lanterns on the four blocks next to each one.
        if ((ax == 14 || x == 0) && z == -30) {
            // chandelier
            c.set(81, NycCodes.CHAIN);
            c.set(80, NycCodes.CHAIN);
            c.set(79, NycCodes.GOLD);
            c.set(78, NycCodes.LAMP_WARM);
        } else if (((Math.abs(ax - 14) == 1 || ax == 1) && z == -30)
                || ((ax == 14 || x == 0) && Math.abs(z + 30) == 1)) {
            c.set(78, NycCodes.LANTERN | 0x1000);
            c.set(79, NycCodes.GOLD);
        }
    }

    private static void concourse(NycPlan.Col c, int x, int z) {
        int ax = Math.abs(x);
        // marble floor with diorite joint lines
        c.set(64, ax % 8 == 0 || Math.floorMod(z - CONC_ZC, 8) == 0
                ? NycCodes.DIORITE : NycCodes.MARBLE);
        if (z == -67) { // north wall with the track gates
            gates(c, x); return;
        }
        // the vaulted ceiling, a gold-edged band across it and
        // scattered lights
        double dz = Math.abs(z - CONC_ZC) / 13.5;
        int ceil = VAULT_SPRING
                + (int) Math.round((VAULT_TOP - VAULT_SPRING)
                * Math.sqrt(Math.max(0, 1 - dz * dz)));
        for (int y = ceil; y <= VAULT_TOP + 1; y++) {
            // The band is a diagonal stripe 7 blocks wide whose centre shifts 0.18 z per x: at x
            // 20 it is centred on z -49.4. Its outer 0.5 on each side, beyond 3.0, is gold.
            boolean band = Math.abs(z - CONC_ZC - x * 0.18) < 3.5;
            double p = NycGrid.hash(x, z, 211);
            // The hash depends only on x and z, so the lamp test gives the same answer for every
            // y. Only the y == ceil row uses it, lighting about 7% of band cells and 1.2% of the
            // others.
            c.set(y, y == ceil && p < (band ? 0.07 : 0.012)
                    ? NycCodes.LAMP_WARM
                    : (y == ceil && band
                    && Math.abs(z - CONC_ZC - x * 0.18) > 3.0)
                    ? NycCodes.GOLD : NycCodes.COPPER_GREEN_CUT);
        }
        // The south wall fills up to just below the vaulted ceiling, with a carved band at 85 and
        // a lamp at 74 on every eighth x.
        if (z == CONC_S) { // south wall toward the main hall
            c.fill(65, ceil - 1, NycCodes.LIMESTONE);
            c.set(85, NycCodes.LIMESTONE_CARVED);
            if (z == CONC_S && (ax <= 4 || (ax >= 18 && ax <= 22)))
                c.fill(65, 70, NycCodes.NONE);
            if (Math.floorMod(x, 8) == 4) c.set(74, NycCodes.LAMP_WARM);
            return;
        }
        // side walls, with a rail except at the stairs
        if (ax >= 27) {
            c.fill(65, 69, NycCodes.LIMESTONE);
            c.set(70, NycCodes.MARBLE);
            if (ax == 27 && (z > -50 || z < -56))
                c.set(71, NycCodes.LIMESTONE_WALL);
            if (ax == 31 && Math.floorMod(z, 5) == 0)
                c.set(76, NycCodes.LAMP_WARM);
            return;
        }
        // The stair climbs one block per column outward: ax 22 has its step at 65, and ax 26 at
        // 69, just below the gallery floor at 70. The facing index flips with the sign of x, so
        // each flight faces back toward the middle.
        if (ax >= 22 && z <= -50 && z >= -56) {
            // stairs rising toward the side walls
            int y = 64 + (ax - 21);
            c.fill(65, y - 1, NycCodes.MARBLE);
            c.set(y, NycCodes.face(NycCodes.MARBLE_STAIRS,
                    x < 0 ? 3 : 1));
            if (z == -50 || z == -56)
                c.set(y + 1, NycCodes.LIMESTONE_WALL);
            return;
        }
        // the information booth at the centre
        booth(c, x, z);
    }

    /** The round information booth at the centre of the concourse. */
    private static void booth(NycPlan.Col c, int x, int z) {
        // r is measured from the booth centre at (0, CONC_ZC). Within 3.4 there is a canopy at 69.
        // The ring between 2.4 and 3.4 gets the counter (65 to 66), and chains on its diagonals,
        // which are the four (±2, ±2) cells (r 2.83).
        int dz = z - CONC_ZC;
        double r = Math.sqrt(x * x + dz * dz);
        if (r > 3.4) return;
        if (r > 2.4) {
            c.set(65, NycCodes.MARBLE); c.set(66, NycCodes.COPPER);
            if (Math.abs(x) == Math.abs(dz))
                c.fill(67, 68, NycCodes.CHAIN);
        }
        c.set(69, r > 2.4 ? NycCodes.COPPER
                : NycCodes.COPPER_GRATE);
        // Only the exact centre cell has r below 0.5, so just one column carries the lamp, the
        // gold ball and the rod above the canopy.
        if (r < 0.5) {
            c.set(70, NycCodes.COPPER);
            c.set(71, NycCodes.LAMP_PEARL);
            c.set(72, NycCodes.GOLD);
            c.set(73, NycCodes.LIGHTNING_ROD);
        }
    }

    private static void gates(NycPlan.Col c, int x) {
        c.fill(65, 89, NycCodes.LIMESTONE);
        // m <= 2 picks the three columns in each run of 8 where x ≡ 5, 6 or 7 mod 8, for example x
        // 5 to 7 and x -3 to -1. The central passage test runs first, so ax <= 2 is never barred.
        int m = Math.floorMod(x + 3, 8);
        if (Math.abs(x) <= 2) {
            // central passage
            c.fill(65, 68, NycCodes.NONE);
            c.set(69, NycCodes.LIMESTONE_CARVED);
        } else if (m <= 2) {
            c.fill(65, 67, NycCodes.STEEL_BARS | 0x50000);
            c.set(69, NycCodes.LAMP_WARM);
        }
    }

    private static void north(NycPlan.Col c, int x, int z) {
        // north block: central passage and skylights
        c.fill(65, 89, NycCodes.C_LIGHT);
        // The block is solid from 65 to 89. Only a 3-wide passage is carved along x 0 (walls at ax
        // 2), with a ceiling lamp on every sixth z.
        if (Math.abs(x) <= 2) {
            c.fill(65, 68, NycCodes.NONE);
            c.set(64, NycCodes.MARBLE);
            if (Math.abs(x) == 2) c.fill(65, 68, NycCodes.LIMESTONE);
            if (x == 0 && Math.floorMod(z, 6) == 0)
                c.set(69, NycCodes.LAMP_WARM);
            else c.set(69, NycCodes.LIMESTONE);
        }
        // The skylight stripes run diagonally at 91, one block above the roof at 90 that gct
        // already set.
        if (Math.abs(x) <= 31 && Math.floorMod(x + z, 9) == 0)
            c.set(91, NycCodes.GLASS);
    }

    // -- MetLife ---------------------------------------------------

    /** Half-depth of the slab at a given |x|: full in the middle, narrowing toward the ends. */
    static int metHalf(int ax) {
        // Worked values: up to ax 11 the half-depth is 13. At ax 22, round(11 * 5 / 22 = 2.5) = 3
        // gives 10. At ax 33, 13 - 5 gives 8, so the slab narrows to a lens shape toward its ends.
        return ax <= 11 ? 13 : 13 - (int) Math.round((ax - 11) * 5 / 22.0);
    }

    /** The base block with its lobby, and the slab tower above it. */
    static void metlife(NycPlan.Col c, int x, int z) {
        int ax = Math.abs(x);
        int dz = z - MET_ZC;
        c.set(64, NycCodes.MARBLE);
        // The base walls are the rows z -168 and -113 and the columns ax 33. Everything inside is
        // solid with rooms carved out.
        boolean baseEdge = ax == 33 || z == -168 || z == -113;
        if (baseEdge) {
            // outer walls of the base, with the entrance on the
            // north side
            c.fill(64, MET_BASE_TOP, NycCodes.LIMESTONE_CUT);
            for (int y = 65; y <= MET_BASE_TOP; y++) {
                // u is the coordinate running along the wall: x on the north and south rows, z on
                // the east and west sides. The pier spacing therefore follows each face.
                int u = z != -168 && z != -113 ? z : x;
                // Below 70, the north wall's middle 17 columns (ax <= 8) open from 65 to 67 under
                // glass at 68 and a steel beam at 69. The rest of the ground storey is granite
                // piers every 4 with grey glass.
                if (y < 70)
                    if (z == -168 && ax <= 8)
                        c.set(y, y <= 67 ? NycCodes.NONE
                                : y == 69 ? NycCodes.STEEL : NycCodes.GLASS);
                    else
                        c.set(y, y == 69 ? NycCodes.STEEL
                                : Math.floorMod(u, 4) == 0 ? NycCodes.GRANITE
                                : NycCodes.G_GREY);
                else if (y >= MET_BASE_TOP - 6)
                    c.set(y, Math.floorMod(u, 2) == 0 ? NycCodes.STEEL
                            : NycCodes.G_GREY);
                else {
                    // Between, granite frames every third row and every third u, with grey glass
                    // in the gaps.
                    int r = (y - 70) % 3;
                    c.set(y, r == 0 || Math.floorMod(u, 3) == 0
                            ? NycCodes.GRANITE : NycCodes.G_GREY);
                }
            }
            c.set(98, NycCodes.GRANITE_SLAB);
            // The south wall opens at ax <= 1 from 65 to 68, in line with the terminal's
            // north-block passage.
            if (z == -113 && ax <= 1) c.fill(65, 68, NycCodes.NONE);
        } else {
            c.fill(65, MET_BASE_TOP, NycCodes.C_LIGHT);
            // The passage starts past z -160, so it does not cut through the lobby's stair block.
            if (ax <= 2 && z > -160) { // central passage
                c.fill(65, 68, NycCodes.NONE);
                if (ax == 2) c.fill(65, 68, NycCodes.MARBLE);
                c.set(69, x == 0 && Math.floorMod(z, 6) == 0
                        ? NycCodes.LAMP_WARM : NycCodes.MARBLE);
            }
            // The lobby is air from 65 to 71, with a ceiling at 72 carrying lamps on a 6-block
            // grid. Its north side is the base wall, and row -150 closes it off except at the
            // passage (ax <= 2).
            if (z >= -167 && z <= -150 && ax <= 30) {
                // the lobby
                c.fill(65, 71, NycCodes.NONE);
                c.set(72, ax % 6 == 0 && Math.floorMod(z, 6) == 0
                        ? NycCodes.LAMP_SEA : NycCodes.C_WHITE);
                if (z == -150 && ax > 2)
                    c.fill(65, 71, NycCodes.MARBLE);
                // stairs in the lobby
                if (z >= -160 && z <= -156 && ax >= 10 && ax <= 13) {
                    int y = 64 + (-156 - z) + 1;
                    c.fill(65, y - 1, NycCodes.STEEL);
                    c.set(y, NycCodes.face(NycCodes.STONE_BRICK_STAIRS, 0));
                }
            }
            c.set(MET_BASE_TOP, NycCodes.C_LIGHT);
        }
        // The tower covers |dz| <= metHalf(ax), so rows 98 to 243 take a lens-shaped footprint
        // around MET_ZC.
        int hd = metHalf(ax);
        if (Math.abs(dz) <= hd && ax <= 33) {
            // A column is also edge when the next column outward has a smaller half-depth. Where
            // the outline steps in, the exposed end of the wider part gets a wall instead of an
            // open floor.
            boolean edge = Math.abs(dz) == hd || ax == 33
                    || metHalf(Math.min(33, ax + 1)) < Math.abs(dz);
            for (int y = 98; y < METLIFE_ROOF; y++) {
                // Floor numbers continue the base count: y 98 is floor 10. Floors 21 (y 130 to
                // 132) and 46 (y 205 to 207) are mechanical.
                int fl = (y - 70) / 3 + 1;
                int r = (y - 70) % 3;
                boolean mech = fl == 21 || fl == 46; // louvered mech floors
                if (edge) {
                    // On the long faces, piers follow x. At the ends (ax 33) and on the stepped
                    // ends, they follow z.
                    int u = Math.abs(dz) == hd && ax < 33 ? x : z;
                    if (mech)
                        c.set(y, Math.floorMod(u, 4) == 0
                                ? NycCodes.LIMESTONE : NycCodes.NONE);
                    else
                        c.set(y, Math.floorMod(u, 2) == 0
                                ? NycCodes.LIMESTONE
                                : r == 0 ? NycCodes.TAN
                                : NycCodes.G_GREY);
                } else if (mech) {
                    c.set(y, NycCodes.C_BLACK); // opaque central mass
                } else if (r == 0) {
                    // Slab rows inside carry a lamp on every cell where x and z are both 3 mod 7.
                    c.set(y, Math.floorMod(x, 7) == 3
                            && Math.floorMod(z, 7) == 3
                            ? NycCodes.LAMP_SEA : NycCodes.C_LIGHT);
                } else {
                    // solid core near the centre, open floors elsewhere
                    c.set(y, ax <= 6 && Math.abs(dz) <= 4
                            ? NycCodes.C_LIGHT : NycCodes.NONE);
                }
            }
            // The roof at 244 is limestone on the edges, with a two-row parapet above it.
            c.set(METLIFE_ROOF,
                    edge ? NycCodes.LIMESTONE : NycCodes.C_LIGHT);
            if (edge) {
                c.set(METLIFE_ROOF + 1, NycCodes.LIMESTONE);
                c.set(METLIFE_ROOF + 2, NycCodes.LIMESTONE_SLAB);
            } else if (x >= 15 && x <= 29 && Math.abs(dz) <= 7) {
                // rooftop helipad with its H and ring
                int px = x - 22;
                boolean h = Math.abs(px) == 3 && Math.abs(dz) <= 3
                        || dz == 0 && Math.abs(px) <= 3;
                boolean ring = Math.abs(Math.sqrt(px * px + dz * dz) - 6)
                        < 0.6;
                c.set(METLIFE_ROOF,
                        h || ring ? NycCodes.C_WHITE
                                : NycCodes.DEEPSLATE_TILES);
            } else if (x <= -12 && x >= -26 && Math.abs(dz) <= 5) {
                // rooftop penthouse
                boolean e = x == -12 || x == -26 || Math.abs(dz) == 5;
                c.fill(METLIFE_ROOF + 1, METLIFE_ROOF + 6,
                        e ? NycCodes.TAN : NycCodes.NONE);
                c.set(METLIFE_ROOF + 7, NycCodes.C_LIGHT);
            }
            return;
        }
        // These fixtures appear only on the base roof outside the tower footprint, on the diagonal
        // lattice where 3x + z is a multiple of 13.
        if (!baseEdge && Math.floorMod(x * 3 + z, 13) == 0)
            c.set(98, NycCodes.STEEL); // fixtures on the base roof
    }

    // -- elevated roadway ------------------------------------------
    // Two ramps run along the sides of the terminal and the slab,
    // curving inward north of the slab and descending there.

    /** Ramp centre |x| at a given z. */
    static double legCentre(int z) {
        // Worked values: 37.5 south of -168, 30 at HEL_S (-182), and a smoothstep over the next 44
        // rows. At -204, t = 0.5 gives s = 0.5 and 18.75. At -226 and beyond, it gives 7.5.
        if (z >= -168) return 37.5;
        if (z >= HEL_S)
            return 37.5 - 7.5 * (-168 - z) / 14.0;
        // eased curve inward past the north end
        double t = Math.min(1.0, (HEL_S - z) / 44.0);
        double s = t * t * (3 - 2 * t);
        return 30.0 - 22.5 * s;
    }

    /** Deck height along the ramp, dropping by up to 7 past z -184. */
    static int legDeck(int z) {
        // At -204, t = 0.5 gives 70 - round(3.5) = 66. From -224 northward it stays at 63.
        if (z >= -184) return DECK;
        double t = Math.min(1.0, (-184 - z) / 40.0);
        return DECK - (int) Math.round(7.0 * t);
    }

    /**
     * Writes the raised roadway into a column: the forecourt deck (z -19 to -11), the two side
     * ramps from -20 to -181 along legCentre, and the south roadway with its descent (ax <= 6, z
     * -10 to 112). Other columns are left untouched.
     */
    static void overlay(NycPlan.Col c, int x, int z) {
        int ax = Math.abs(x);
        if (z >= -19 && z <= -11 && ax <= 41) { // forecourt, with rails
            deck(c, DECK);
            // The south rail stops at ax <= 6, where the deck continues into the south roadway.
            if ((z == -11 && ax > 6) || ax == 41)
                c.set(71, NycCodes.LIMESTONE_WALL);
            if (z == -19) columns(c, x, z);
            // The statue stands on the deck at x 0, z -17: a plinth at 71 and bronze from 72 to
            // 74.
            if (x == 0 && z == -17) {
                c.set(71, NycCodes.LIMESTONE_CUT);
                c.fill(72, 74, NycCodes.COPPER_BRONZE);
            }
            // These piers are at ax 34 and 41, on the rows where gct places its own forecourt
            // piers (-12 and -18).
            if ((ax == 34 || ax == 41) && (z == -12 || z == -18))
                c.fill(64, 68, NycCodes.LIMESTONE_CUT);
            return;
        }
        if (z <= -20 && z >= -181) {
            double lc = legCentre(z);
            // The ramp is about 7 wide around lc. At lc 37.5, edge = round(41.0) = 41 and the
            // inner limit is round(34.0) = 34. ax 41 counts as outer even where the rounding
            // shifts.
            if (Math.abs(ax - lc) <= 3.6) {
                // outer side of the ramp
                int edge = (int) Math.round(lc + 3.5);
                boolean outer = ax >= edge || ax >= 41;
                // inner side; it only gets a rail from z -169 on
                boolean inner = ax <= (int) Math.round(lc - 3.5);
                deck(c, DECK);
                if (outer || (inner && z <= -169)) {
                    c.set(71, NycCodes.LIMESTONE_WALL);
                    // Every 12 z, south of -168, a rail column gets a lantern at 72. The outer
                    // side also gets a pier down to 64, while the inner side is cleared to air
                    // there.
                    if (Math.floorMod(z, 12) == 0 && z > -168) {
                        c.fill(64, 68, outer
                                ? NycCodes.LIMESTONE_CUT : NycCodes.NONE);
                        c.set(72, NycCodes.LANTERN);
                    }
                }
                // North of the slab, both ramp sides sit on one 13-row arch (half 6, centred at
                // -175).
                if (z <= -169 && z >= -181 && (outer || inner))
                    arch(c, z, -181, -169);
            }
            return;
        }
        if (ax <= 6 && z >= -10 && z <= 112) {
            if (z <= 66) {
                // the roadway south of the forecourt, on walls
                deck(c, DECK);
                if (ax == 6) {
                    c.set(71, NycCodes.STONE_BRICK_WALL);
                    // The walls at ax 6 are arched at both ends of the south roadway. The stretch
                    // z 11 to 54 between the arches holds the cafe.
                    if (z <= 10)      arch(c, z, -10, 10);
                    else if (z >= 55) arch(c, z, 55, 66);
                }
                if (z >= 11 && z <= 54) cafe(c, x, z);
                // After cafe() runs, the cafe's two end corners are closed with solid stone brick
                // from 64 to 68.
                if ((z == 11 && ax == 6) || (z == 54 && ax == 6))
                    c.fill(64, 68, NycCodes.STONE_BRICKS);
                return;
            }
            // ramp, descending from the deck to grade
            double s = 63 + (112 - z) * 7.0 / 45;
            int top = (int) Math.floor(s);
            boolean half = s - top >= 0.5;
            if (ax == 6) {
                // side wall of the ramp with its rail
                c.fill(64, top + 1, NycCodes.STONE_BRICKS);
                c.set(top + 2, NycCodes.STONE_BRICK_WALL);
            } else {
                c.fill(64, top, NycCodes.STONE_BRICKS);
                c.set(top, NycCodes.ASPHALT);
                if (half) c.set(top + 1, NycCodes.POLE_SLAB);
                if (x == 0 && Math.floorMod(z, 6) == 0)
                    c.set(top, NycCodes.LINE_YELLOW);
            }
        }
    }

    private static void deck(NycPlan.Col c, int y) {
        // roadway surface, then clear the space above it,
        // keeping any rails
        c.set(y - 1, NycCodes.DEEPSLATE_POLISHED);
        c.set(y, NycCodes.ASPHALT);
        for (int k = 1; k <= 4; k++) {
            int v = c.get(y + k);
            if (v != NycCodes.NONE && v != NycCodes.LIMESTONE_WALL)
                c.set(y + k, NycCodes.NONE);
        }
    }

    /** Arched underside of the roadway between z0 and z1, with solid piers at the ends. */
    private static void arch(NycPlan.Col c, int z, int z0, int z1) {
        // low falls from 68 at the middle toward 64 at the ends along a quarter-ellipse. For z0
        // -10, z1 10: z 8 gives t 0.762 and low 67, z 9 gives t 0.857 and low 66, and z 10 becomes
        // a full pier, since |z - zc| >= 9.5.
        double half = (z1 - z0) / 2.0, zc = (z0 + z1) / 2.0;
        double t = Math.min(1.0, Math.abs(z - zc) / (half + 0.5));
        int low = 68 - (int) Math.round(4 * (1 - Math.sqrt(1 - t * t)));
        c.fill(Math.max(64, low), 68, NycCodes.DEEPSLATE_POLISHED);
        if (Math.abs(z - zc) >= half - 0.5)
            c.fill(64, 68, NycCodes.STONE_BRICKS);
    }

    /** A small cafe under the roadway. */
    private static void cafe(NycPlan.Col c, int x, int z) {
        int ax = Math.abs(x);
        // The cafe walls are the ax 6 sides and the rows z 11 and 54, all under the roadway.
        boolean wall = ax == 6 || z == 11 || z == 54;
        // tiled floor under the tables
        c.set(64, (x + z & 1) == 0 ? NycCodes.C_WHITE
                : NycCodes.BRICK_DARK);
        if (wall) {
            int u = ax == 6 ? z : x; // brick pier every fifth block
            c.set(64, NycCodes.BRICK);
            for (int y = 65; y <= 68; y++)
                c.set(y, Math.floorMod(u, 5) == 0 || y == 68
                        ? NycCodes.BRICK : NycCodes.GLASS);
            // The door is the 3-wide gap at ax <= 1 in the south wall (z 11), 2 rows high.
            if (z == 11 && ax <= 1) c.fill(65, 66, NycCodes.NONE);
            return;
        }
        c.fill(65, 68, NycCodes.NONE);
        // Tables sit where x and z are both 2 mod 4, with a chair one row south of each. A lantern
        // hangs on x 0 every fifth z.
        if (Math.floorMod(x, 4) == 2 && Math.floorMod(z, 4) == 2)
            c.set(65, NycCodes.DARK_OAK_SLAB | 0x1000); // tables
        else if (Math.floorMod(x, 4) == 2 && Math.floorMod(z, 4) == 3)
            c.set(65, NycCodes.face(NycCodes.SPRUCE_STAIRS, 0));
        if (x == 0 && Math.floorMod(z, 5) == 0)
            c.set(68, NycCodes.LANTERN | 0x1000);
    }

    // -- Helmsley Building -----------------------------------------

    static void helmsley(NycPlan.Col c, int x, int z) {
        int ax = Math.abs(x);
        c.set(63, NycCodes.STONE);
        c.set(64, NycCodes.LIMESTONE);
        // edge is the outline of the base block only. The middle block and the tower have their
        // own outlines, tested below by height.
        boolean edge = ax == 33 || z == HEL_S || z == HEL_N;
        // base, a narrower middle block, and the tower
        int baseTop = NycPlan.floorY(14);
        // The footprints are nested: base (ax <= 33, z -182 to -225), middle (ax <= 24, z -186 to
        // -222), tower (ax <= 14, z -193 to -215). A column's top is that of the highest block
        // covering it.
        boolean mid = ax <= 24 && z <= -186 && z >= -222;
        boolean tower = ax <= 14 && z <= -193 && z >= -215;
        int midTop = NycPlan.floorY(17);
        int towerTop = NycPlan.floorY(35);
        int top = tower ? towerTop : mid ? midTop : baseTop;
        for (int y = 65; y <= top; y++) {
            boolean shell;
            int u;
            // Which outline counts as wall depends on height: below baseTop the base edge, up to
            // midTop the middle edge, above that the tower edge. Each block's walls therefore step
            // back in turn.
            if (y <= baseTop) {
                shell = edge; u = ax == 33 ? z : x;
            } else if (y <= midTop) {
                shell = ax == 24 || z == -186 || z == -222;
                u = ax == 24 ? z : x;
            } else {
                shell = ax == 14 || z == -193 || z == -215;
                u = ax == 14 ? z : x;
            }
            int r = (y - 70) % 3;
            int fl = y < 70 ? 0 : (y - 70) / 3 + 1;
            if (shell) {
                // Floors up to 2 get a denser cut-stone grid. Higher floors get buff piers every
                // third u, with a limestone course on each slab row.
                if (fl <= 2)
                    // lower floors: cut limestone with glass
                    c.set(y, Math.floorMod(u, 3) == 0 || r == 0
                            ? NycCodes.LIMESTONE_CUT : NycCodes.G_GREY);
                else c.set(y, Math.floorMod(u, 3) == 0
                        ? NycCodes.BUFF
                        : r == 0 ? NycCodes.LIMESTONE : NycCodes.G_GREY);
                // carved course at the top of each block
                if (y == baseTop || y == midTop || y == towerTop)
                    c.set(y, NycCodes.LIMESTONE_CARVED);
            } else {
                c.set(y, r == 0 ? NycCodes.C_LIGHT : NycCodes.NONE);
            }
        }
        // flat setback decks on the terraces
        if (!tower) {
            // Edge columns of the base, and of the middle block, get a carved top and a rail
            // above. Inner columns get a plain roof.
            c.set(top, edge || (mid && (ax == 24 || z == -186
                            || z == -222))
                    ? NycCodes.LIMESTONE_CARVED : NycCodes.C_LIGHT);
            if (edge || (mid && (ax == 24 || z == -186 || z == -222)))
                c.set(top + 1, NycCodes.LIMESTONE_WALL);
        } else {
            // pitched copper roof rising to the lantern
            int e = Math.min(14 - ax,
                    Math.min(z + 215, -193 - z));
            int h = (int) Math.round(e * 1.3);
            c.fill(towerTop + 1, towerTop + 1 + h,
                    NycCodes.COPPER_GREEN);
            if (ax <= 2 && Math.abs(z + 204) <= 2) {
                // lt is towerTop + 14 (round(11.7) = 12). The 5 by 5 lantern (ax <= 2, |z + 204|
                // <= 2) replaces the copper from there up to lt + 5: a gold ring around a hollow 3
                // by 3, capped at lt + 6.
                int lt = towerTop + 2 + (int) Math.round(9 * 1.3);
                c.fill(lt, lt + 5, ax != 2 && Math.abs(z + 204) != 2
                        ? NycCodes.NONE : NycCodes.GOLD); // gold lantern
                c.set(lt + 6, NycCodes.GOLD);
                // Only the centre column carries the spire. Its lamp sits at lt + 2, inside the
                // hollow lantern.
                if (ax == 0 && z == -204) {
                    // crowning spire and beacon
                    c.fill(lt + 6, lt + 8, NycCodes.GOLD);
                    c.set(lt + 9, NycCodes.LIGHTNING_ROD);
                    c.set(lt + 2, NycCodes.LAMP_WARM);
                }
            }
        }
        // gold ornament with a lamp over the middle of the north face
        if (z == HEL_N && ax <= 1) {
            c.fill(77, 79, NycCodes.GOLD);
            if (ax == 0) c.set(78, NycCodes.LAMP_PEARL);
        }
        // the roadway ramps passing through the building on both sides
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            double lc = legCentre(z) * sgn;
            if (Math.abs(x - lc) <= 3.6) {
                int d = legDeck(z);
                c.fill(64, d - 1, NycCodes.LIMESTONE);
                c.set(d, NycCodes.ASPHALT);
                c.fill(d + 1, Math.max(d + 6, 72),
                        NycCodes.NONE);
                if (Math.abs(x - lc) > 3.0)
                    c.set(d + 1, NycCodes.LIMESTONE_WALL);
            }
            // open passages beside the ramps
            if (ax >= 18 && ax <= 20 && x * sgn > 0
                    && Math.abs(x - lc) > 4.6) {
                c.set(64, NycCodes.MARBLE);
                c.fill(65, 69, NycCodes.NONE);
                c.set(70, ax == 19 && Math.floorMod(z, 6) == 0
                        ? NycCodes.LAMP_WARM : NycCodes.LIMESTONE_CARVED);
            }
        }
    }

    // -- Chrysler Building ----------------------------------------

    // setback tiers: first floor, last floor, then the per-side setbacks
    static final int[][] CHR_TIERS = {
            {0, 15, 0, 0, 0, 0},
            {16, 17, 3, 3, 3, 3},
            {18, 22, 5, 5, 5, 5},
            {23, 27, 7, 7, 7, 7},
            {28, 30, 9, 8, 8, 8},
            {31, 60, 11, 8, 12, 8},
    };

    /** Half-widths of the stepped crown rings, outermost first. */
    static final int[] CROWN_R = {10, 9, 8, 7, 5, 4, 3};

    /** Footprint and cornice height of the library block. */
    static final int LIB_X0 = -258, LIB_X1 = -198, LIB_Z0 = 18, LIB_Z1 = 104;
    /**
     * The reading-room strip rises above LIB_TOP to 91. Its west wall is glazed between the two
     * heights.
     */
    static final int LIB_TOP = 84;

    static void chrysler(NycPlan.Col c, int x, int z) {
        // The setback tests depend on the lot's bounds, so the lot is looked up from the column
        // position.
        NycGrid.Lot l = NycGrid.lotAt(x, z);
        c.set(63, NycCodes.STONE);
        c.set(64, NycCodes.GRANITE);
        // which tier and which face
        int top = -1;
        // The tier insets never shrink from one row to the next, so each tier's footprint lies
        // inside the one before. top ends as the tallest tier covering this column. top < 0 means
        // the column is outside the building.
        for (int i = 0; i < CHR_TIERS.length; i++)
            if (NycBuildings.inside(l, CHR_TIERS[i], x, z)) top = i;
        if (top < 0) return;
        // The light court is the block x >= 128, z -40 to -25, cut into the lowest tier from floor
        // 5 up.
        boolean court = x >= 128 && z >= -40 && z <= -25;
        int roofY = NycPlan.floorY(CHR_TIERS[top][1] + 1);
        for (int y = 65; y < roofY; y++) {
            int fl = y < 70 ? 0 : (y - 70) / 3 + 1;
            int r = y < 70 ? -1 : (y - 70) % 3;
            int ti = 0;
            // ti is the tier whose walls apply at this floor: the highest tier up to top whose
            // first floor is at or below fl. For example, floor 20 over a column with top 5 uses
            // tier 2 (floors 18 to 22).
            for (int i = 0; i <= top; i++)
                if (fl >= CHR_TIERS[i][0]) ti = i;
            int side = NycBuildings.side(l, CHR_TIERS[ti], x, z);
            // light court on the east side from floor 5 up, with
            // its own walls
            boolean courtEdge = ti == 0 && fl >= 5 && (
                    (x == 128 && z >= -40 && z <= -25)
                            || (x > 128 && (z == -40 || z == -25)));
            if (ti == 0 && fl >= 5 && court && !courtEdge) {
                c.set(y, NycCodes.NONE); // light court, open to the sky
                continue;
            }
            // On the ground floor the second assignment below replaces the first: air from 65 to
            // 68, then a ceiling at 69 with a lamp on every fourth diagonal.
            if (side < 0 && !courtEdge) {
                // interior: floor slabs, and a solid core in the
                // top tier
                c.set(y, r == 0 ? NycCodes.C_LIGHT
                        : ti == 5 && Math.abs(x - CHR_CX) <= 2
                                && Math.abs(z - CHR_CZ) <= 2
                        ? NycCodes.C_LIGHT
                        : fl == 0 && y == 69 ? NycCodes.LAMP_WARM
                        : NycCodes.NONE);
                if (fl == 0) c.set(y, y == 69
                        ? (Math.floorMod(x + z, 4) == 0
                        ? NycCodes.LAMP_WARM : NycCodes.GRANITE)
                        : NycCodes.NONE);
                continue;
            }
            int u = courtEdge ? x == 128 ? z : x
                    : NycBuildings.u(l, CHR_TIERS[ti], side, x, z);
            int n = courtEdge ? 16
                    : NycBuildings.len(l, CHR_TIERS[ti], side);
            boolean corner = NycBuildings.corner(l, CHR_TIERS[ti], x, z);
            c.set(y, chryslerFace(fl, r, u, n, ti, corner, side, y));
        }
        c.set(roofY, NycCodes.C_LIGHT);
        // parapet on each lower setback roof, with steel corner
        // spikes on tier 4
        if (top < 5 && NycBuildings.side(l, CHR_TIERS[top], x, z) >= 0) {
            c.set(roofY + 1, top == 4 ? NycCodes.STEEL
                    : NycCodes.MARBLE_BRICKS);
            if (top == 4 && NycBuildings.corner(l, CHR_TIERS[top], x, z)) {
                c.fill(roofY + 1, roofY + 2, NycCodes.STEEL);
                c.set(roofY + 3, NycCodes.LIGHTNING_ROD);
            }
        }
        // crown is called for every column inside the building and returns early outside its
        // rings, so only columns near the centre get crown blocks.
        crown(c, x, z, NycPlan.floorY(60 + 1));
    }

    private static int chryslerFace(int fl, int r, int u, int n,
                                    int ti, boolean corner, int side, int y) {
        // The entrances are on sides 2 and 3, centred on the face. Their head steps down away from
        // the middle: offsets 0 and 1 are open up to 68, offset 2 up to 67, offset 3 up to 66.
        if (fl == 0) {
            // ground floor: black granite with entrances on two sides
            boolean lex = side == 3, front42 = side == 2;
            int mid = n / 2;
            if ((lex || front42) && Math.abs(u - mid) <= 3
                    && y <= 68 - Math.max(0, Math.abs(u - mid) - 1)) {
                return y == 64 ? NycCodes.GRANITE : NycCodes.NONE;
            }
            if (y == 69) return NycCodes.STEEL;
            return corner || u % 4 == 0 ? NycCodes.BLACK_GRANITE
                    : y >= 66 ? NycCodes.G_BLACK : NycCodes.BLACK_GRANITE;
        }
        // Corners are marble brick all the way up, except the slab rows of the top tier, which are
        // black brick.
        if (corner) return ti == 5 && r == 0
                ? NycCodes.BLACK_BRICKS : NycCodes.MARBLE_BRICKS;
        if (fl <= 3) // lower floors
            return u % 3 == 0 || r == 0 ? NycCodes.MARBLE
                    : NycCodes.G_GREY;
        if (ti == 5) { // top tier: central pier and paired windows
            if (u == n / 2) return NycCodes.MARBLE;
            // Windows come in pairs (u % 4 of 2 or 3), kept out of the first two and last two
            // positions. The middle pier (u == n / 2) is solid marble.
            boolean win = (u % 4 == 2 || u % 4 == 3) && u > 1 && u < n - 2;
            return r == 0 ? ((u + fl) % 2 == 0
                    ? NycCodes.C_LIGHT : NycCodes.MARBLE_BRICKS)
                    : win ? NycCodes.G_GREY : NycCodes.MARBLE_BRICKS;
        }
        // The dark band covers floors 24 to 27, on slab rows only, alternating in runs of two as u
        // + fl shifts, so it forms a diagonal pattern.
        if (fl >= 24 && fl <= 27 && r == 0) // dark banding
            return Math.floorMod(u + fl, 4) < 2
                    ? NycCodes.BLACK_BRICKS : NycCodes.C_LIGHT;
        if (fl == 30 && r != 1)
            // steel band at the top of the fourth tier
            return Math.floorMod(u, 3) == 0
                    ? NycCodes.C_BLACK : NycCodes.STEEL;
        // Everywhere else, ribs fall on every third u with grey glass between. Slab rows are steel
        // from tier 1 up and alternate in the base tier.
        return u % 3 == 0 ? NycCodes.MARBLE_BRICKS // ribs
                : r == 0
                ? (ti >= 1 ? NycCodes.STEEL // belt courses
                : (u % 2 == 0 ? NycCodes.C_LIGHT
                : NycCodes.MARBLE_BRICKS))
                : NycCodes.G_GREY;
    }

    private static void crown(NycPlan.Col c, int x, int z, int roofY) {
        int dx = x - CHR_CX, dz = z - CHR_CZ;
        int adx = Math.abs(dx), adz = Math.abs(dz);
        // Taking the larger of |dx| and |dz| gives square rings. a, the smaller one, is the
        // position along a face from its centreline, and shapes the arched tops.
        int cmax = Math.max(adx, adz);  // ring index by square distance
        int a = Math.min(adx, adz);
        // The four pairs of diagonal cells at offset 11 and 12 carry the corner ornaments at 250
        // and 251, outside the crown's largest ring.
        if (adx == adz && (adx == 11 || adx == 12)) { // corner ornaments
            c.set(CHRYSLER_EAGLES, NycCodes.STEEL);
            c.set(CHRYSLER_EAGLES + 1, adx == 12
                    ? NycCodes.STEEL_TRAPDOOR | 0x1000 : NycCodes.STEEL);
            return;
        }
        if (cmax > CROWN_R[0]) return;
        // tier is the innermost ring the column still falls within. For example, cmax 6 lies
        // within radii 10, 9, 8 and 7 but not 5, so it takes tier 3 as an interior cell. Only cmax
        // equal to a radius is shell.
        int tier = 0;
        for (int i = 0; i < CROWN_R.length; i++)
            if (cmax <= CROWN_R[i]) tier = i;
        int base = roofY + tier * 4;
        double rr = CROWN_R[tier] + 0.5;
        // Each ring starts 4 higher than the one outside it. The top arcs across the face: ring 0
        // at a 0 gives base + 8, and at a 10 gives base + 1 + round(2.13) = base + 3.
        int top = base + 1 + (int) Math.round(7 * Math.sqrt(
                Math.max(0, 1 - (a / rr) * (a / rr))));
        boolean shell = cmax == CROWN_R[tier];
        for (int y = roofY; y <= top; y++) {
            if (!shell) c.set(y, NycCodes.C_LIGHT);
            else {
                // triangular windows that thin toward the ends
                int tri = Math.max(0, 3 - (int) (3 * a / rr));
                boolean window = y >= top - 1 - tri && y <= top - 1
                        && a % 2 == 0 && a < CROWN_R[tier] - 1;
                c.set(y, window ? NycCodes.G_GREY : NycCodes.STEEL);
            }
        }
        if (!shell) c.set(top, NycCodes.STEEL);
        // The needle rises from the innermost cells: 4 above the top at cmax 2, 14 at cmax 1 and
        // 26 at the centre. It is capped at 316, with the end rod on the centre column at most at
        // 317.
        if (cmax <= 2) { // the needle
            int y1 = cmax == 2 ? top + 4
                    : cmax == 1 ? top + 14 : top + 26;
            c.fill(top + 1, Math.min(316, y1), NycCodes.STEEL);
            if (cmax == 0) c.set(Math.min(317, y1 + 1), NycCodes.END_ROD);
        }
    }

    // -- Reserved site ---------------------------------------------

    static void reserved(NycPlan.Col c, NycGrid.Lot l, int x, int z) {
        // the cleared site: gravel and dirt
        c.set(63, NycGrid.hash(x, z, 231) < 0.30
                ? NycCodes.GRAVEL : NycCodes.COARSE_DIRT);
        // Only the boundary columns get anything above the ground, and the east side is skipped.
        boolean n = z == l.z0, s = z == l.z1;
        boolean w = x == l.x0, e = x == l.x1;
        if (!n && !s && !w && !e) return;
        if (e) return; // east side left open
        // painted hoarding along the other sides
        int u = n || s ? x : z;
        // The gate replaces the hoarding for x 28 to 33 on the north side only.
        if (n && x >= 28 && x <= 33) {
            // gate in the north hoarding
            c.fill(64, 67, NycCodes.STEEL_BARS | 0x50000);
            return;
        }
        c.fill(64, 67, NycCodes.C_BLUE);
        // White markings: one at 68 on every eighth u, and a stripe at 66 where floorMod(u, 12) ==
        // 6.
        c.set(68, Math.floorMod(u, 8) == 0 ? NycCodes.C_WHITE
                : NycCodes.NONE);
        if (Math.floorMod(u, 12) == 6) c.set(66, NycCodes.C_WHITE);
    }

    // -- Bryant Park and the library --------------------------------

    static void bryant(NycPlan.Col c, int x, int z) {
        c.set(63, NycCodes.DIRT);
        // The site splits by x: the library block inside its footprint, the terrace east of it (x
        // > LIB_X1), and the park everywhere else, meaning west of the library.
        if (x >= LIB_X0 && x <= LIB_X1 && z >= LIB_Z0 && z <= LIB_Z1) {
            library(c, x, z);
            return;
        }
        if (x > LIB_X1) { terrace(c, x, z); return; }
        park(c, x, z);
    }

    /** The library block: windowed walls, a taller reading room along the west side, an inner hall and its stair. */
    private static void library(NycPlan.Col c, int x, int z) {
        boolean edge = x == LIB_X0 || x == LIB_X1 || z == LIB_Z0 || z == LIB_Z1;
        boolean portico = x == LIB_X1 && z >= 46 && z <= 76;
        // The reading room takes the western 18 columns (x -258 to -241) and z 24 to 98. Its top
        // is 91 instead of 84.
        boolean reading = x >= LIB_X0 && x <= LIB_X0 + 17 && z >= 24 && z <= 98;
        int top = reading ? 91 : LIB_TOP;
        c.set(64, NycCodes.MARBLE);
        if (edge) {
            // u runs along each wall: x on the north and south walls, z on the east and west
            // walls.
            int u = x != LIB_X0 && x != LIB_X1 ? x : z;
            for (int y = 64; y <= top; y++) {
                int v;
                if (y <= 65) v = NycCodes.MARBLE_BRICKS; // base course
                else if (y >= 81 && y <= 83) // entablature
                    v = y == 82 ? NycCodes.MARBLE_CARVED : NycCodes.MARBLE;
                else {
                    // pilasters flank two windows per bay
                    int m = Math.floorMod(u, 6);
                    // Each 6-block bay has two window columns (m 2 and 3) in two storeys, rows 67
                    // to 72 and 75 to 79, with pilasters in between.
                    boolean win = (m == 2 || m == 3) && (y >= 67 && y <= 72
                            || y >= 75 && y <= 79);
                    v = win ? NycCodes.G_GREY : NycCodes.MARBLE;
                }
                c.set(y, v);
            }
            // cornice slab at the top of the wall
            c.set(top, NycCodes.MARBLE_SLAB);
            if (portico) // three entrance arches
                for (int ac : new int[]{55, 61, 67}) {
                    int d = Math.abs(z - ac);
                    for (int y = 65; y <= 73; y++)
                        if (d <= 1 || (d == 2 && y <= 71))
                            c.set(y, y <= 69 ? NycCodes.NONE : NycCodes.G_GREY);
                }
            if (reading && x == LIB_X0) // reading room windows
                for (int y = LIB_TOP; y <= top - 1; y++)
                    c.set(y, Math.floorMod(z, 4) == 0
                            ? NycCodes.MARBLE : NycCodes.G_GREY);
            return;
        }
        // interior fill, with skylights over the reading room
        c.fill(65, top - 1, NycCodes.CALCITE);
        c.set(top, reading ? (Math.floorMod(x, 3) == 0 ? NycCodes.GLASS
                : NycCodes.DEEPSLATE_TILES) : NycCodes.DEEPSLATE_TILES);
        // The hall runs from x -232 to the east wall, z 50 to 72, behind the three arches. It is
        // air from 65 to 75 with a carved ceiling at 76, and a door in its west wall at z 58 to
        // 64.
        if (x >= LIB_X0 + 26 && z >= 50 && z <= 72) { // the entrance hall
            boolean wall = x == LIB_X0 + 26 || z == 50 || z == 72;
            c.fill(65, 75, wall ? NycCodes.MARBLE : NycCodes.NONE);
            c.set(76, NycCodes.MARBLE_CARVED);
            if (!wall && Math.floorMod(x, 6) == 2 && Math.floorMod(z, 6) == 1)
                c.set(75, NycCodes.LAMP_WARM);
            if (x == LIB_X0 + 26 && z >= 58 && z <= 64) c.fill(65, 70, NycCodes.NONE);
        }
        if (x >= LIB_X0 + 18 && x < LIB_X0 + 26 && z >= 56 && z <= 66) {
            // stair rising westward from the hall's back door
            int y = 64 + (LIB_X0 + 26 - x);
            c.fill(65, y - 1, NycCodes.MARBLE);
            c.set(y, NycCodes.face(NycCodes.MARBLE_STAIRS, 3));
            c.fill(y + 1, y + 5, NycCodes.NONE);
        }
    }

    /** The library terrace: a broad marble deck with the stair down to grade and a lion pair. */
    private static void terrace(NycPlan.Col c, int x, int z) {
        c.set(64, NycCodes.MARBLE);
        // The steps cover z 50 to 72, from two columns out (x -196) to the terrace edge at -192.
        // The columns and entablature right against the wall stay in front of them.
        boolean steps = z >= 50 && z <= 72 && x >= LIB_X1 + 2;
        // Along the outer edge, the step rows get a stair and the rest gets a slab, with a
        // baluster on every third z.
        if (x == LIB_X1 + 6) { // terrace edge and steps to grade
            c.set(64, steps ? NycCodes.face(NycCodes.MARBLE_STAIRS, 3)
                    : NycCodes.MARBLE_SLAB);
            if (!steps && Math.floorMod(z, 3) == 0)
                c.set(65, NycCodes.LIMESTONE_WALL);
            return;
        }
        if (steps && x >= LIB_X1 + 3) {
            c.set(64, NycCodes.face(NycCodes.MARBLE_STAIRS, 3));
            return;
        }
        // portico columns in front of the entrance
        if (x == LIB_X1 + 1 && (z == 50 || z == 52 || z == 58 || z == 64
                || z == 70 || z == 72)) {
            c.fill(65, 79, NycCodes.MARBLE_PILLAR | 0x100000);
            c.fill(80, 82, NycCodes.MARBLE);
            c.set(83, NycCodes.MARBLE_CARVED);
            return;
        }
        if (x == LIB_X1 + 1 && z >= 49 && z <= 73) {
            c.fill(80, 82, NycCodes.MARBLE); // entablature over the columns
        }
        // the library lions on either side of the steps
        if (x == LIB_X1 + 4 && (z == 44 || z == 78)) {
            c.fill(65, 65, NycCodes.MARBLE_BRICKS);
            c.set(66, NycCodes.LIMESTONE_CUT);
            c.set(67, NycCodes.LIMESTONE_CARVED);
            return;
        }
        if (x == LIB_X1 + 3 && (z == 44 || z == 78)) {
            c.set(65, NycCodes.MARBLE_BRICKS);
            c.set(66, NycCodes.LIMESTONE_CUT);
            return;
        }
        // flagpoles
        if (x == LIB_X1 + 5 && (z == 30 || z == 92)) {
            c.fill(65, 78, NycCodes.STEEL_BARS);
            c.set(79, NycCodes.GOLD);
            return;
        }
        // planters
        if (x == LIB_X1 + 2 && (z == 36 || z == 86)) {
            c.set(65, NycCodes.MARBLE_BRICKS);
            c.set(66, NycCodes.FLOWER_POT);
        }
    }

    /** Bryant Park: gravel walks inside a low wall, the lawn, a fountain and two tree allees. */
    private static void park(NycPlan.Col c, int x, int z) {
        // The park's own edges are the south, north and west sides. Its east side meets the paved
        // strip behind the library.
        boolean edge = z == 11 || z == 111 || x == -370;
        c.set(64, NycCodes.GRAVEL);
        c.set(63, NycCodes.DIRT);
        if (edge) {
            // low wall, with gaps for the entrances
            boolean gap = edge && (Math.abs(z - 61) <= 3 && x == -370
                    || (z == 11 || z == 111)
                    && (Math.abs(x + 300) <= 3 || Math.abs(x + 362) <= 2));
            c.set(64, NycCodes.LIMESTONE);
            if (!gap) c.set(65, NycCodes.LIMESTONE_WALL);
            return;
        }
        // The paved strip covers x -271 to -259. Its west rail at x -271 leaves a 9-wide opening
        // around z 61.
        if (x > -272) {
            // paved strip behind the library
            c.set(64, (x + z & 1) == 0 ? NycCodes.LIMESTONE
                    : NycCodes.DIORITE);
            if (x == -271 && Math.abs(z - 61) > 4)
                c.set(65, NycCodes.LIMESTONE_WALL);
            // small glass pavilion with a door on its south side
            if (x >= -268 && x <= -262 && z >= 22 && z <= 34) {
                boolean w = x == -268 || x == -262 || z == 22 || z == 34;
                c.fill(65, 67, w ? NycCodes.GLASS : NycCodes.NONE);
                c.set(68, NycCodes.C_GREEN);
                if (w && z == 34 && x == -265)
                    c.fill(65, 66, NycCodes.NONE);
            }
            return;
        }
        // The hedge outlines the lawn at 64, and 65 above it is cleared, except within 2 rows of z
        // 61.
        if (x >= -346 && x <= -276 && z >= 33 && z <= 89) {
            // the lawn with its hedge border
            boolean border = x == -346 || x == -276 || z == 33 || z == 89;
            c.set(63, NycCodes.DIRT);
            c.set(64, border ? NycCodes.HEDGE : NycCodes.GRASS);
            if (border && Math.abs(z - 61) > 2)
                c.set(65, NycCodes.NONE);
            return;
        }
        // the fountain at the west end
        int fx = x + 356;
        int fz = z - 61;
        double fr = Math.sqrt(fx * fx + fz * fz);
        if (fr <= 6.5) {
            if (fr > 5.5) {
                c.set(64, NycCodes.LIMESTONE);
                c.set(65, NycCodes.LIMESTONE_SLAB);
            } else {
                c.set(63, NycCodes.LIMESTONE);
                c.set(64, NycCodes.WATER);
                if (fr < 1.5) {
                    c.fill(64, 66, NycCodes.LIMESTONE_CUT);
                    c.set(67, fr < 0.5 ? NycCodes.LIMESTONE_CARVED
                            : NycCodes.LIMESTONE_SLAB);
                }
            }
            return;
        }
        // tree allees along the north and south sides
        boolean allee = z >= 15 && z <= 29 || z >= 93 && z <= 107;
        if (allee) {
            int tz = z <= 29 ? 22 : 100;
            // Trunks stand where floorMod(x + 2, 8) == 0 (for example x -298) and 4 rows either
            // side of each row centre, which puts them at z 18 and 26, or 96 and 104.
            int tx = Math.floorMod(x + 2, 8);
            int dz2 = z - tz;
            boolean trunkHere = tx == 0 && Math.abs(dz2) == 4;
            if (trunkHere) {
                c.set(63, NycCodes.DIRT);
                c.fill(64, 69, NycCodes.OAK_LOG | 0x100000);
            }
            // distance to the nearest trunk of the two rows
            double best = 9.0;
            for (int sz = -4; sz <= 4; sz += 8) {
                int ddx = tx > 4 ? tx - 8 : tx;
                double d = Math.sqrt(ddx * ddx + (dz2 - sz) * (dz2 - sz));
                best = Math.min(best, d);
            }
            if (best <= 3.6) {
                // Leaves fill 69 to 73 within 2.6 of a trunk, and 70 to 72 out to 3.6. Only empty
                // cells are filled, so trunk logs are kept.
                int lo = 69 + (best > 2.6 ? 1 : 0);
                int hi = 73 - (best > 2.6 ? 1 : 0);
                for (int y = lo; y <= hi; y++)
                    if (c.get(y) == NycCodes.NONE)
                        c.set(y, NycGrid.hash(x, z + y, 241) < 0.15
                                ? NycCodes.LEAVES_LIGHT : NycCodes.LEAVES);
            }
            // scattered chairs and tables
            if (!trunkHere && NycGrid.hash(x, z, 242) < 0.05)
                c.set(65, NycCodes.face(NycCodes.SPRUCE_STAIRS,
                        (int) (NycGrid.hash(z, x, 243) * 4)));
            else if (!trunkHere && NycGrid.hash(x, z, 244) < 0.015)
                c.set(65, NycCodes.DARK_OAK_SLAB | 0x1000);
            return;
        }
        if (NycGrid.hash(x, z, 245) < 0.006)
            c.set(65, NycCodes.face(NycCodes.SPRUCE_STAIRS,
                    (int) (NycGrid.hash(z, x, 246) * 4)));
    }

    // -- W. R. Grace Building ---------------------------------------
    // The north and south faces curve inward from the street as
    // they rise.

    static void grace(NycPlan.Col c, NycGrid.Lot l, int x, int z) {
        c.set(63, NycCodes.STONE);
        c.set(64, NycCodes.DIORITE);
        int roofY = NycPlan.floorY(49);
        // dside is the distance to the nearer of the north and south faces. Only those faces
        // curve, while the east and west faces stay at the lot edge.
        int dn = z - l.z0, ds = l.z1 - z;
        int dw = x - l.x0, de = l.x1 - x;
        int dside = Math.min(dn, ds);
        for (int y = 65; y < roofY; y++) {
            // inset from the street, easing out to 10 at the top
            double t = Math.min(1.0, (y - 64) / 64.0);
            int inset = (int) Math.round(10 * (1 - (1 - t) * (1 - t)));
            // Columns inside the current inset are left empty at this level, which shapes the
            // curve.
            if (dside < inset) continue;
            int r = y < 70 ? -1 : (y - 70) % 3;
            // the facade, including where the curve steps in
            // on the level above
            boolean shell = dside == inset || dw == 0 || de == 0;
            if (!shell && y < roofY) {
                // If the level above is inset further, this cell's top is exposed, so it becomes
                // facade too. Otherwise the curve would leave open holes at each step.
                double tn = Math.min(1.0, (y + 1 - 64) / 64.0);
                int inN = (int) Math.round(10 * (1 - (1 - tn) * (1 - tn)));
                shell = dside < inN;
            }
            if (shell) {
                // glass ground floor with a central entrance, then
                // stone piers between dark windows
                int u = dw != 0 && de != 0 ? x : z;
                // The ground storey has calcite piers every 4 and glass between. The entrance
                // opens rows 65 to 67 within 2 of the lot's middle x.
                if (y < 70)
                    c.set(y, u % 4 == 0 ? NycCodes.CALCITE
                            : y <= 67 && Math.abs(x
                            - (l.x0 + l.x1) / 2) <= 2
                            ? NycCodes.NONE : NycCodes.GLASS);
                else
                    c.set(y, Math.floorMod(u, 2) == 0 ? NycCodes.CALCITE
                            : NycCodes.G_BLACK);
            } else {
                // The interior has slab rows with lamps on the 7-grid, a ceiling at 69 and air
                // between.
                c.set(y, r == 0 ? (Math.floorMod(x, 7) == 3
                                && Math.floorMod(z, 7) == 3
                                ? NycCodes.LAMP_SEA : NycCodes.C_LIGHT)
                        : y < 70 ? (y == 69 ? NycCodes.C_LIGHT
                        : NycCodes.NONE) : NycCodes.NONE);
            }
        }
        // roof
        int inTop = 10;
        // The roof covers only columns at or beyond the final 10-block inset. Penthouse cells are
        // those within 5 of the middle x whose dside is 13 to 19.
        if (dside >= inTop) {
            boolean e = dside == inTop || dw == 0 || de == 0;
            c.set(roofY, e ? NycCodes.CALCITE : NycCodes.C_LIGHT);
            // parapet and a mechanical penthouse
            if (e) c.set(roofY + 1, NycCodes.CALCITE);
            else if (Math.abs(x - (l.x0 + l.x1) / 2) <= 5
                    && Math.abs(dside - 16) <= 3)
                c.fill(roofY + 1, roofY + 6, NycCodes.C_LIGHT);
        }
    }

    // -- Bank of America Tower --------------------------------------
    // A podium, then a faceted tower whose corners are cut back with
    // height under a sloped top, and a spire at one corner.

    static void boa(NycPlan.Col c, NycGrid.Lot l, int x, int z) {
        c.set(63, NycCodes.STONE);
        c.set(64, NycCodes.BLACK_GRANITE);
        // dx and dz are measured from the lot centre. They are half-integers when the lot has an
        // even width.
        double cx = (l.x0 + l.x1) / 2.0;
        double cz = (l.z0 + l.z1) / 2.0;
        double dx = x - cx;
        double dz = z - cz;
        int podTop = NycPlan.floorY(8);
        int max = 317;
        boolean podEdge = x == l.x0 || x == l.x1 || z == l.z0 || z == l.z1;
        for (int y = 65; y <= max; y++) {
            boolean in;
            boolean edge;
            if (y <= podTop) {
                in = true;
                edge = podEdge;
            } else {
                // corner cut growing with height, roof sloping down
                // toward +x/+z
                double cut = 5.0 + (y - podTop) / 11.0;
                // The top slopes down toward +x/+z: 292 at the centre, about 303 at dx = dz = -10,
                // and 281 at dx = dz = 10.
                double roof = 292.0 - (dx + dz) * 0.55;
                in = Math.max(Math.abs(dx), Math.abs(dz)) <= 17.5
                        && Math.abs(dx) + Math.abs(dz) <= 35.0 - cut
                        && y <= roof;
                if (!in) {
                    // the spire
                    if (Math.abs(dx + 9.0) <= 0.6 && Math.abs(dz + 9.0) <= 0.6
                            && y <= max - 1)
                        c.set(y, y >= max - 2 ? NycCodes.END_ROD
                                : NycCodes.STEEL_BARS);
                    continue;
                }
                // A cell is facade if it is near the square bound, near this level's cut, just
                // under the sloped top, or exposed by the wider cut on the next level.
                double cutUp = 5.0 + (y + 1 - podTop) / 11.0;
                edge = Math.max(Math.abs(dx), Math.abs(dz)) > 16.5
                        || Math.abs(dx) + Math.abs(dz) > 34.0 - cut
                        || y + 1 > roof
                        || Math.abs(dx) + Math.abs(dz) > 35.0 - cutUp - 1.0;
            }
            if (in) {
                int r = y < 70 ? -1 : (y - 70) % 3;
                if (edge) {
                    // The podium's ground storey is glass with steel mullions on every fourth
                    // diagonal. The entrances are on edge cells within 3 of the centre z, open up
                    // to 67.
                    if (y < 70)
                        c.set(y, Math.floorMod(x + z, 4) == 0 ? NycCodes.STEEL
                                : y <= 67 && Math.abs(dz) < 3.0
                                ? NycCodes.NONE : NycCodes.GLASS);
                    else
                        c.set(y, r == 0 ? NycCodes.G_LIGHT : NycCodes.GLASS);
                } else {
                    // The interior has slab rows with lamps on the 7-grid, a ceiling at 69 and a 9
                    // by 9 solid core.
                    c.set(y, r == 0
                            ? (Math.floorMod(x, 7) == 3 && Math.floorMod(z, 7) == 3
                            ? NycCodes.LAMP_SEA : NycCodes.C_LIGHT)
                            : y < 70 ? (y == 69 ? NycCodes.C_LIGHT : NycCodes.NONE)
                            : Math.abs(dx) <= 4.0 && Math.abs(dz) <= 4.0
                            ? NycCodes.C_LIGHT : NycCodes.NONE);
                }
            }
        }
    }

    // -- Diner -----------------------------------------------------

    static void diner(NycPlan.Col c, NycGrid.Lot l, int x, int z) {
        int[] t = l.tiers[0];
        // Wall cells keep what NycBuildings.fill gave them. Only the two walls on the x0 and z0
        // sides get a steel base and a light strip at 69, alternating on (x + z) parity.
        if (NycBuildings.side(l, t, x, z) >= 0) {
            // lit trim along the two front walls
            if (x == l.x0 || z == l.z0) {
                c.set(64, NycCodes.STEEL);
                c.set(69, (x + z) % 2 == 0 ? NycCodes.LAMP_SHROOM
                        : NycCodes.REDSTONE_BLOCK);
            }
            return;
        }
        // fx and zz are offsets from the lot's x0 and z0 corner. The ground floor is cleared first
        // so the furniture below replaces whatever the generic fill put there.
        int fx = x - l.x0;
        for (int y = 65; y <= 68; y++)
            c.set(y, NycCodes.NONE);
        // checkered floor
        c.set(64, (x + z & 1) == 0 ? NycCodes.C_WHITE : NycCodes.C_BLACK);
        int zz = z - l.z0;
        if (fx == 1) {
            // booths along the window wall
            int m = Math.floorMod(zz, 4);
            c.set(65, m == 2 ? NycCodes.DARK_OAK_SLAB | 0x1000 : NycCodes.W_RED);
            if (m != 2)
                c.set(66, m == 1 ? NycCodes.face(NycCodes.SPRUCE_STAIRS, 2)
                        : NycCodes.NONE);
        } else if (fx == 5 && zz > 1 && zz < l.depth() - 3) {
            // stools
            c.set(65, NycCodes.NB_FENCE);
            c.set(66, NycCodes.CARPET_RED);
        } else if (fx == 6 && zz > 1 && zz < l.depth() - 3) {
            // counter
            c.set(65, NycCodes.STEEL);
            c.set(66, NycCodes.MARBLE_SLAB);
        } else if (fx == l.width() - 2) {
            // kitchen line along the back wall
            c.set(65, zz % 3 == 0 ? NycCodes.face(NycCodes.SMOKER, 3)
                    : NycCodes.STEEL);
            c.set(67, NycCodes.STEEL_BARS);
        }
        // The ceiling at 69 is white, with a lamp where zz % 4 is 1 and fx % 4 is 2.
        c.set(69, Math.floorMod(zz, 4) == 1 && fx % 4 == 2
                ? NycCodes.LAMP_WARM : NycCodes.C_WHITE);
    }
}
