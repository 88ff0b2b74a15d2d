package com.melmelix.mischief.nyc.plan;

/** Midtown landmarks with hand-written profiles instead of generic towers: the
 *  Empire State Building, and the Rockefeller Center block with the Channel
 *  Gardens and the sunken rink. Their setbacks are given as tables. */
final class NycMidtown {
    /**
     * Must equal NycPlan.GROUND; the literal heights below (63, 64, 65) assume ground at Y 64.
     */
    static final int G = 64;   // same as NycPlan.GROUND

    // --- Empire State Building --------------------------------------------------------

    static final int ESB_CX = -238;
    /**
     * The half-block centre makes the building symmetric about a block edge, so az runs
     * 0,0,1,1,... on both sides; (int) truncation of |z - 490.5| gives 0 for z 490 and 491.
     */
    static final double ESB_CZ = 490.5;
    /**
     * Equals the top of tier 4, which is where the deck railing is drawn.
     */
    static final int ESB_DECK = 263;                                 // observation deck
    /**
     * Equals the top of the last tier in ESB_T; the main loop stops here and the spire starts at
     * 289.
     */
    static final int ESB_MAST = 288;                                 // top of the highest tier

    private NycMidtown() {}

    /** {topY, halfWidthX, halfWidthZ} per setback tier, bottom to top. */
    static final int[][] ESB_T = {
        {85, 46, 19}, {106, 38, 15}, {232, 26, 14}, {248, 21, 11},
        {263, 15, 9}, {276, 9, 7}, {288, 5, 5},
    };

    // --- Rockefeller Center ------------------------------------------------------------

    static final double ROCK_CZ = -431.5;
    static final int ROCK_EAST = -253;
    static final int ROCK_ROOF = 268;
    static final int ROCK_BASE = 76;
    static final int ROCK_WING = 106;

    /**
     * Whether offset (ax, az) from the centre lies inside tier ti. Callers must pass a valid tier
     * index; ti of -1 or past the table would throw.
     */
    private static boolean esbIn(int ti, int ax, int az) {
        int[] t = ESB_T[ti];
        // Tiers are rectangles in absolute offsets, so each is symmetric about both axes.
        if (ax > t[1] || az > t[2]) return false;
        // tier 2 recesses the middle of each face by two blocks
        if (ti == 2 && ((az > t[2] - 2 && ax <= 8) || ax > t[1] - 2 && az <= 4)) return false;
        return true;
    }

    private static int esbTier(int y) {
        // First tier whose top is at or above y; ESB_T is sorted by topY. For y 86 this gives tier
        // 1. Returns -1 above 288, which the loop in esb never reaches.
        for (int i = 0; i < ESB_T.length; i++) if (y <= ESB_T[i][0]) return i;
        return -1;
    }

    static void esb(NycPlan.Col c, NycGrid.Lot l, int x, int z) {
        // ax is exact; az is the truncated distance from the half-block centre, e.g. z 470 gives
        // |−20.5| = 20.
        int ax = Math.abs(x - ESB_CX), az = (int) Math.abs(z - ESB_CZ);
        c.set(63, NycCodes.STONE);
        // base footing
        c.set(64, NycCodes.GRANITE);
        // Runs to ESB_MAST inclusive, so esbTier never returns -1 here.
        for (int y = 65; y <= ESB_MAST; y++) {
            int ti = esbTier(y);
            if (!esbIn(ti, ax, az)) continue;
            int top = ESB_T[ti][0];
            // A column is on the edge when a neighbour one step out or in leaves the tier. The
            // inward checks are skipped at offset 0 so the centre row does not count as an edge.
            boolean edge = !esbIn(ti, ax + 1, az) || !esbIn(ti, Math.max(0, ax - 1), az) && ax > 0
                    || !esbIn(ti, ax, az + 1) || az > 0 && !esbIn(ti, ax, az - 1);
            // Whether the next tier covers this column, i.e. whether this tier's top is a floor
            // inside the tower rather than an exposed roof.
            boolean nextIn = ti + 1 < ESB_T.length && esbIn(ti + 1, ax, az);
            if (y == top) {
                c.set(y, edge ? NycCodes.LIMESTONE_CUT : nextIn ? NycCodes.C_LIGHT : NycCodes.C_LIGHT);
                // Exposed roof edge: a coping block goes above it, and on tier 4 the deck railing
                // is added.
                if (!nextIn && edge) {
                    c.set(y + 1, NycCodes.LIMESTONE_CUT);
                    // Tier 4 has topY 263, so the railing spans Y 265–266 and the slab sits at Y
                    // 267.
                    if (ti == 4) {
                        c.fill(y + 2, y + 3, NycCodes.STEEL_BARS);  // observation deck railing
                        c.set(y + 4, NycCodes.POLE_SLAB);
                    }
                } else if (!nextIn && ti == 4
                        && Math.floorMod(x + z, 9) == 0 && (ax == 13 || az == 8)) {
                    // Exposed tier-4 roof away from the edge: a post and trapdoor every ninth
                    // diagonal, only on the rows at ax 13 or az 8.
                    c.set(y + 1, NycCodes.POLE_WALL);               // deck posts
                    c.set(y + 2, NycCodes.STEEL_TRAPDOOR | (1 << 12));
                }
            } else if (edge) {
                // Faces along x use z as the running coordinate for the pier pattern, and faces
                // along z use x.
                boolean xFace = !esbIn(ti, ax + 1, az) || ax > 0 && !esbIn(ti, ax - 1, az);
                int u = xFace ? z : x;
                c.set(y, esbFace(ti, y, u, ax, az, x, z, xFace));
            } else {
                c.set(y, esbInside(ti, y, ax, az, x, z));
            }
        }
        // mooring-mast lantern
        if (ax <= 5 && az <= 5 && (ax == 5 || az == 5) && Math.floorMod(x + z, 2) == 0)
            c.set(277, NycCodes.LAMP_PEARL);
        // the spire
        if (ax <= 2 && az <= 2) {
            // Spire shell at offset 2, solid core inside; Y 289–300 sit directly above the last
            // tier (top 288).
            boolean e = ax == 2 || az == 2;
            for (int y = 289; y <= 300; y++)
                c.set(y, e ? (Math.floorMod(y, 3) == 0 ? NycCodes.STEEL
                        : (ax == 2 && az == 2 ? NycCodes.STEEL : NycCodes.G_LIGHT)) : NycCodes.C_LIGHT);
            c.set(301, NycCodes.STEEL);
            if (ax <= 1 && az <= 1)
                c.fill(302, 308, ax + az == 0 ? NycCodes.STEEL
                        : ax + az == 1 ? NycCodes.STEEL_BARS : NycCodes.NONE);
            if (ax == 0 && az == 0) {
                c.fill(309, 316, NycCodes.STEEL_BARS);
                c.set(317, NycCodes.END_ROD);
            }
        }
    }

    /**
     * Facade block for an edge column; u is the coordinate along the face, so piers line up along
     * each wall.
     */
    private static int esbFace(int ti, int y, int u, int ax, int az, int x, int z, boolean xFace) {
        boolean corner = !esbIn(ti, ax + 1, az) && !esbIn(ti, ax, az + 1);
        if (ti == 0) {     // podium: entrance openings on the east and north faces
            // The east and north faces are told apart by which side of the centre x or z falls on,
            // since ax and az are absolute.
            boolean east = xFace && x > ESB_CX, north = !xFace && z < ESB_CZ;
            if (y <= 72 && (east && az <= 3 || north && ax <= 4)) {
                if (y <= 70) return NycCodes.NONE;      // the entrance opening
                return NycCodes.GOLD;                   // band over the entrance
            }
            if (y <= 65) return NycCodes.BLACK_GRANITE;
            if (corner || Math.floorMod(u, 4) == 0) return NycCodes.LIMESTONE_CUT;
            if (y < 70) return y == 69 ? NycCodes.STEEL : NycCodes.GLASS;
            // Above the shopfront, every third row from Y 70 is a stone band, matching
            // NycPlan.floorY spacing.
            int r = (y - 70) % 3;
            return r == 0 ? NycCodes.LIMESTONE_CUT : NycCodes.G_GREY;
        }
        if (corner) return NycCodes.LIMESTONE_CUT;
        // Floor rhythm: r == 0 on slab rows Y 70, 73, 76 ...; negative below 70, but only tier 0
        // reaches those rows.
        int r = (y - 70) % 3;
        // tier 1 and the top tiers
        if (ti == 1 || ti >= 5) {
            // The two rows under each top-tier roof form a solid cornice.
            if (ti >= 5 && y >= ESB_T[ti][0] - 2) return NycCodes.LIMESTONE_CUT; // cornice
            return Math.floorMod(u, 3) == 0 ? NycCodes.LIMESTONE_CUT
                    : ti >= 5 ? NycCodes.G_LIGHT : r == 0 ? NycCodes.C_LIGHT : NycCodes.G_GREY;
        }
        // the other tiers: a limestone pier every third block, glass between
        int m = Math.floorMod(u, 3);
        if (m == 0) return NycCodes.LIMESTONE_CUT;          // pier
        return r == 0 ? NycCodes.C_LIGHT : NycCodes.G_GREY; // floor slab, then windows
    }

    /**
     * Interior block for a non-edge column.
     */
    private static int esbInside(int ti, int y, int ax, int az, int x, int z) {
        if (ti == 0 && y <= 71) {      // entrance hall
            // The hall runs west from the east entrance and south from the north entrance,
            // matching the openings in esbFace.
            boolean hall = az <= 3 && x > ESB_CX - 10 || ax <= 4 && z < ESB_CZ;
            if (hall) {
                if (y == 71) return Math.floorMod(x + z, 4) == 0 ? NycCodes.LAMP_WARM : NycCodes.GOLD;
                return NycCodes.NONE;
            }
            if (az == 4 && x > ESB_CX - 10 || ax == 5 && z < ESB_CZ) // hall walls
                return y == 70 ? NycCodes.GOLD : NycCodes.MARBLE;
            if (y == 71) return NycCodes.C_LIGHT;
            // scattered ceiling lamps
            return y == 70 && Math.floorMod(x * 3 + z, 11) == 0 ? NycCodes.LAMP_SEA : NycCodes.NONE;
        }
        // The core is solid below tier 5; in the top tiers only every third row is filled.
        if (ax <= 9 && az <= 5)        // central core
            return ti >= 5 ? y % 3 == 0 ? NycCodes.C_LIGHT : NycCodes.NONE : NycCodes.C_LIGHT;
        int r = (y - 70) % 3;
        if (r == 0) return Math.floorMod(x, 7) == 3 && Math.floorMod(z, 7) == 3
                ? NycCodes.LAMP_SEA : NycCodes.C_LIGHT;     // floor slab with a lamp grid
        return NycCodes.NONE;
    }

    /** {topY, westX, halfWidthZ} per setback tier of the main slab, bottom to top. */
    static final int[][] ROCK_T = {
        {160, -308, 11}, {202, -300, 10}, {238, -292, 9}, {268, -284, 8},
    };

    // --- Channel Gardens and rink ------------------------------------------------------

    static final int RINK_Y = 59;
    static final int CH_BLD_X0 = -226;
    static final int RINK_X0 = -241;
    static final int RINK_X1 = -228;
    static final int RINK_Z0 = -447;
    static final int RINK_Z1 = -416;
    static final double CH_CZ = -431.5;
    static final int CH_TOP = 91;

    static void rock(NycPlan.Col c, NycGrid.Lot l, int x, int z) {
        // ROCK_CZ is also a half-block centre, so az pairs rows as for the Empire State Building.
        int az = (int) Math.abs(z - ROCK_CZ);
        c.set(63, NycCodes.STONE);
        c.set(64, NycCodes.GRANITE);
        // West of ROCK_EAST − 58 (x ≤ −311) only the lower wing stands; the slab tiers start at x
        // ≥ −308.
        boolean wing = x <= ROCK_EAST - 58;          // the lower west wing
        // fe and fs are the lot's north and south boundary rows.
        int fe = l.z0, fs = l.z1;
        for (int y = 65; y <= ROCK_ROOF; y++) {
            boolean in, edge, xFace, slabAbove = false;
            // Base and wing are solid to their roofs across the whole lot; the slab tiers are
            // handled below.
            if (y <= ROCK_BASE || (wing && y <= ROCK_WING)) {   // base block, and the wing up to its roof
                int top = wing ? ROCK_WING : ROCK_BASE;
                in = true;
                boolean we = x == l.x0,
                        ee = x == l.x1 && !wing, ne = z == fe, se = z == fs;
                // the slab continues above this part of the base roof
                lio: {
                    // Base roof cells under tier 0 become ordinary floor, because the slab
                    // continues above them.
                    if (!wing && y == ROCK_BASE && slabIn(0, x, az)) { slabAbove = true; break lio; }
                }
                edge = we || ee || ne || se;
                xFace = we || ee;
                if (y == top) {
                    // Skips the coping and roof planting where the slab stands on the roof.
                    if (slabAbove) { c.set(y, NycCodes.C_LIGHT); continue; }  // floor under the slab
                    c.set(y, edge ? NycCodes.LIMESTONE : NycCodes.C_LIGHT);
                    // roof: limestone coping on the edge, pots and a planted roof inside
                    if (edge) c.set(y + 1, NycCodes.LIMESTONE_SLAB);
                    else if (Math.floorMod(x * 5 + z * 3, 17) == 0) c.set(y + 1, NycCodes.FLOWER_POT);
                    else if (!wing) c.set(y + 1, Math.floorMod(x + z, 2) == 0
                            ? NycCodes.GRASS : NycCodes.HEDGE);
                    // The roof row is finished, so the generic face and interior code below is
                    // skipped.
                    continue;
                }
                // no façade on the main block between the wing and the east front above the base
                if (!wing && x > ROCK_EAST - 58 && x < ROCK_EAST && y > ROCK_BASE - 1) edge = false;
                // The wing/main-block seam column gets no wall above the base, leaving the main
                // block's interior open.
                if (!wing && x == ROCK_EAST - 58 && y > ROCK_BASE) edge = false;
            } else {
                // setback tiers of the slab
                if (wing) continue;
                // Same lookup as esbTier, but -1 above the last tier is handled by skipping the
                // row.
                int ti = -1;
                for (int i = 0; i < ROCK_T.length; i++) if (y <= ROCK_T[i][0]) { ti = i; break; }
                // Columns outside the current tier are left empty, producing the setback.
                if (ti < 0 || !slabIn(ti, x, az)) continue;
                int top = ROCK_T[ti][0];
                boolean nextIn = ti + 1 < ROCK_T.length && slabIn(ti + 1, x, az);
                edge = x == ROCK_T[ti][1] || x == ROCK_EAST || az == ROCK_T[ti][2];
                xFace = x == ROCK_T[ti][1] || x == ROCK_EAST;
                // An exposed tier roof; where the next tier continues upward it becomes an
                // interior floor instead.
                if (y == top && !nextIn) {
                    c.set(y, edge ? NycCodes.LIMESTONE : NycCodes.C_LIGHT);
                    if (edge) {
                        c.set(y + 1, ti == ROCK_T.length - 1 ? NycCodes.G_WHITE : NycCodes.LIMESTONE_SLAB);
                        if (ti == ROCK_T.length - 1) c.set(y + 2, NycCodes.G_WHITE);   // top parapet
                    }
                    continue;
                }
                in = true;
            }
            if (!in) continue;
            // r is −1 in the lobby rows below Y 70, then 0 on each slab row Y 70, 73 ...
            int r = y < G + 6 ? -1 : (y - G - 6) % 3;
            if (edge) {
                int u = xFace ? z : x;
                c.set(y, rockFace(y, r, u, x, az, xFace));
            } else {
                // interior: a solid core, floor slabs with a lamp grid elsewhere
                boolean core = x >= ROCK_EAST - 29 && x <= ROCK_EAST - 9 && az <= 3;
                if (y < G + 6) c.set(y, y == G + 5 ? NycCodes.C_LIGHT
                        : core && y > G ? NycCodes.MARBLE : NycCodes.NONE);
                else c.set(y, !core && r != 0 ? NycCodes.NONE
                        : r == 0 && Math.floorMod(x, 7) == 3 && Math.floorMod(z, 5) == 2
                        ? NycCodes.LAMP_SEA : NycCodes.C_LIGHT);
            }
        }
        // rooftop bulkhead
        if (x >= ROCK_EAST - 23 && x <= ROCK_EAST - 13 && az <= 4) {
            boolean e = x == ROCK_EAST - 23 || x == ROCK_EAST - 13 || az == 4;
            c.fill(269, 273, e ? (Math.floorMod(x + z, 3) == 0 ? NycCodes.LIMESTONE : NycCodes.G_WHITE) : NycCodes.NONE);
            c.set(274, NycCodes.LIMESTONE_SLAB);
        }
    }

    /**
     * Tier ti spans from its west x to ROCK_EAST, so every tier shares the east front.
     */
    private static boolean slabIn(int ti, int x, int az) {
        int[] t = ROCK_T[ti];
        return x >= t[1] && x <= ROCK_EAST && az <= t[2];
    }

    private static int rockFace(int y, int r, int u, int x, int az, boolean xFace) {
        // Entrance: open through Y 68, a steel lintel at 69, and gold over it to Y 72.
        if (xFace && x >= ROCK_EAST - 2 && az <= 3) {  // entrance on the east front
            if (y <= G + 4) return NycCodes.NONE;
            if (y <= G + 8) return y == G + 5 ? NycCodes.STEEL : NycCodes.GOLD;
        }
        if (y < G + 6)
            return y <= G + 1 ? NycCodes.BLACK_GRANITE
                    : Math.floorMod(u, 4) == 0 ? NycCodes.LIMESTONE
                    : y == G + 5 ? NycCodes.LIMESTONE : NycCodes.GLASS;
        // Above the lobby, piers fall on every second block.
        int m = Math.floorMod(u, 2);
        if (m == 0) return NycCodes.LIMESTONE;              // vertical limestone piers
        return r == 0 ? NycCodes.DEEPSLATE_POLISHED : NycCodes.G_GREY;
    }

    /**
     * The Channel Gardens lot: buildings where az ≥ 6 east of CH_BLD_X0, the gardens between them,
     * then the rink, and plaza walk elsewhere.
     */
    static void channel(NycPlan.Col c, NycGrid.Lot l, int x, int z) {
        int az = (int) Math.abs(z - ROCK_CZ);
        c.set(63, NycCodes.STONE);
        if (x >= CH_BLD_X0 && az >= 6) channelBuilding(c, l, x, z, az);
        else if (x >= CH_BLD_X0) gardens(c, x, z, az);
        else if (x >= RINK_X0 && x <= RINK_X1 && z >= RINK_Z0 && z <= RINK_Z1) rink(c, x, z, az);
        else {
            // the plaza walk between the gardens and the rink
            c.set(63, NycCodes.WALK);
            // Plain %, so negative x + z also land on 0 only at exact multiples of 5.
            c.set(64, (x + z) % 5 == 0 ? NycCodes.GRANITE_SLAB : NycCodes.DIORITE_SLAB);
            // the rink's railing, one block out from its walls, with a 5-block gap on the
            // east side; a flag post every third block
            boolean railSide = x == RINK_X1 + 1 && z >= RINK_Z0 && z <= RINK_Z1
                    || (z == RINK_Z0 - 1 || z == RINK_Z1 + 1) && x >= RINK_X0 && x <= RINK_X1 + 1;
            if (railSide) {
                // The 5-block gap covers az 0–2 on the east rail, which lines up with the rink
                // stair.
                boolean gap = x == RINK_X1 + 1 && az <= 2;
                if (!gap) {
                    c.set(64, NycCodes.GRANITE);
                    // The constant high bits set connection state on the bars; the east rail uses
                    // a different value than the north and south rails.
                    c.set(65, NycCodes.STEEL_BARS | (x == RINK_X1 + 1 && z >= RINK_Z0 && z <= RINK_Z1
                            ? 163840 : 327680));
                    if (Math.floorMod(x + z, 3) == 0) {
                        c.fill(65, 71, NycCodes.STEEL_BARS);
                        c.set(72, NycCodes.GOLD);           // finial
                        // the flag: one colour per post, picked by hash
                        int[] flags = {NycCodes.W_RED, NycCodes.W_BLUE, NycCodes.W_WHITE,
                                NycCodes.W_GREEN, NycCodes.W_YELLOW, NycCodes.W_ORANGE, NycCodes.W_LBLUE};
                        // hash is taken as lying in [0, 1), so the index stays within the seven
                        // colours.
                        int f = flags[(int) (NycGrid.hash(x, z, 501) * flags.length)];
                        c.fill(69, 71, f);
                    }
                }
            }
        }
    }

    /** The low buildings on either side of the gardens, north and south of the
     *  centre line, with planted roofs. */
    private static void channelBuilding(NycPlan.Col c, NycGrid.Lot l, int x, int z, int az) {
        boolean north = z < ROCK_CZ;
        // The building stops six rows from the centre line on each side, leaving room for the
        // gardens; the south building uses ceil of the half-block centre.
        int bz0 = north ? l.z0 : (int) Math.ceil(ROCK_CZ) + 6;
        int bz1 = north ? (int) Math.floor(ROCK_CZ) - 6 : l.z1;
        boolean edge = x == CH_BLD_X0 || x == l.x1 || z == bz0 || z == bz1;
        boolean xFace = x == CH_BLD_X0 || x == l.x1;
        c.set(64, NycCodes.MARBLE);
        for (int y = G + 1; y < CH_TOP; y++) {
            int r = y < G + 6 ? -1 : (y - G - 6) % 3;
            if (edge) {
                int u = xFace ? z : x;
                if (y < G + 6) {
                    boolean door = x == l.x1 && Math.floorMod(z, 8) == 4 && y <= G + 3;
                    c.set(y, door ? NycCodes.NONE
                            : Math.floorMod(u, 4) != 0 && y != G + 5 ? NycCodes.GLASS : NycCodes.LIMESTONE_CUT);
                } else c.set(y, Math.floorMod(u, 3) == 0 ? NycCodes.LIMESTONE_CUT
                        : r == 0 ? NycCodes.LIMESTONE : NycCodes.G_GREY);
            } else c.set(y, r == 0 || y == G + 5
                    ? (Math.floorMod(x, 5) == 2 && Math.floorMod(z, 5) == 2 ? NycCodes.LAMP_WARM : NycCodes.C_LIGHT)
                    : NycCodes.NONE);
        }
        // CH_TOP is G + 27, so the roof planting goes at G + 28 just above it.
        c.set(CH_TOP, edge ? NycCodes.LIMESTONE_CUT : NycCodes.C_LIGHT);
        // roof: coping on the edge, lawn with hedges inside
        if (edge) c.set(G + 28, NycCodes.LIMESTONE_SLAB);
        else { c.set(G + 28, Math.floorMod(x * 3 + z, 7) == 0 ? NycCodes.HEDGE : NycCodes.GRASS);
            if (Math.floorMod(x * 3 + z, 7) == 0) c.set(G + 29, NycCodes.HEDGE); }
        if (x == l.x1 && Math.abs(z - (bz0 + bz1) / 2) <= 1) c.set(G + 6, NycCodes.GOLD); // gold band over the middle of the east front
    }

    private static void gardens(NycPlan.Col c, int x, int z, int az) {
        c.set(63, NycCodes.WALK);
        c.set(64, NycCodes.GRANITE_SLAB);
        // Pools repeat every 6 blocks east of CH_BLD_X0: a granite divider at px 5 and a fountain
        // block at px 2 on the centre row.
        int px = Math.floorMod(x - CH_BLD_X0, 6);
        if (az <= 1) {                                    // the pools along the centre line
            if (px == 5) { c.set(64, NycCodes.GRANITE); return; }   // dividers between pools
            c.set(63, NycCodes.LIMESTONE);
            c.set(64, px == 2 && az == 0 ? NycCodes.LIMESTONE_CUT : NycCodes.WATER);
            if (px == 2 && az == 0) c.set(65, NycCodes.LIMESTONE_SLAB);
            return;
        }
        if (az == 2) { c.set(64, NycCodes.GRANITE); return; }   // the kerb
        if (az == 3) {                                    // flower beds
            c.set(63, NycCodes.DIRT);
            c.set(64, NycCodes.GRASS);
            double h = NycGrid.hash(x, z, 511);
            c.set(65, h < 0.4 ? NycCodes.FLOWER_RED : h < 0.65 ? NycCodes.FLOWER_WHITE
                    : h < 0.85 ? NycCodes.FLOWER_PINK : NycCodes.HEDGE);
            return;
        }
        if (az == 4 && px == 0)                          // benches facing the pools
            c.set(65, NycCodes.face(NycCodes.SPRUCE_STAIRS, z < ROCK_CZ ? 2 : 0));
    }

    /** The sunken rink: an ice floor at RINK_Y inside a granite walk and railing,
     *  a stair down from the east and a gilded figure over a pool at the west end. */
    private static void rink(NycPlan.Col c, int x, int z, int az) {
        // Floor under the pit at Y 58; the space from Y 60 up through ground level is cleared,
        // then rebuilt below.
        c.fill(58, 58, NycCodes.STONE);
        for (int y = RINK_Y + 1; y <= G - 1; y++) c.set(y, NycCodes.NONE);
        c.set(64, NycCodes.NONE);
        // outer walls of the pit
        boolean wall = x == RINK_X0 || z == RINK_Z0 || z == RINK_Z1;
        if (wall) { c.fill(RINK_Y, G - 1, NycCodes.GRANITE);
            c.set(64, NycCodes.GRANITE_SLAB); return; }
        // the stair down from the east walk
        if (x >= RINK_X1 - 4 && az <= 2) {
            // One step down per block westward: x at RINK_X1 gives Y 63, and x at RINK_X1 − 4
            // gives Y 59, the ice level.
            int step = RINK_X1 - x;
            int y = G - 1 - step;
            c.fill(RINK_Y, y - 1, NycCodes.GRANITE);
            c.set(y, NycCodes.face(NycCodes.STONE_BRICK_STAIRS, 1));
            return;
        }
        // Columns at x ≥ RINK_X1 − 4 outside the stair fall through to the solid fill at the end.
        if (x < RINK_X1 - 4 && x != RINK_X1) {
            // the gilded figure and its pool at the west end
            if (x <= RINK_X0 + 2 && az <= 3) {
                c.set(RINK_Y, NycCodes.GRANITE);
                if (x == RINK_X0 + 1) {
                    c.fill(RINK_Y + 1, RINK_Y + 2, NycCodes.GRANITE);
                    if (az <= 1) { c.fill(RINK_Y + 3, RINK_Y + 4, NycCodes.GOLD);
                        if (az == 0) c.set(G, NycCodes.GOLD); }
                    else if (az == 2) c.set(RINK_Y + 3, NycCodes.GOLD);
                } else { c.set(RINK_Y, NycCodes.LIMESTONE);
                    c.set(RINK_Y + 1, NycCodes.WATER); }
                return;
            }
            // ice in the middle, a walk around it with a railing on the ice side
            boolean walk = x <= RINK_X0 + 3 || x >= RINK_X1 - 5 || z <= RINK_Z0 + 1 || z >= RINK_Z1 - 1;
            c.set(RINK_Y, walk ? NycCodes.GRANITE : NycCodes.PACKED_ICE);
            // Railing along the ice edge, on the walk row next to the ice; it skips the outer walk
            // rows.
            if (walk && (x == RINK_X0 + 3 || z == RINK_Z0 + 1 || z == RINK_Z1 - 1)
                    && x >= RINK_X0 + 3)
                c.set(RINK_Y + 1, NycCodes.STEEL_BARS
                        | (z != RINK_Z0 + 1 && z != RINK_Z1 - 1 ? 163840 : 327680));
            return;
        }
        // the rest of the east side is filled up to the plaza
        c.fill(RINK_Y, G - 1, NycCodes.GRANITE);
        c.set(64, NycCodes.GRANITE_SLAB);
    }
}
