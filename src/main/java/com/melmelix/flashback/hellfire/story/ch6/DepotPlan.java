package com.melmelix.flashback.hellfire.story.ch6;

/**
 * Block layout of the rail depot and the station block.
 * Coordinates written upright, y = 63 + iy.
 */
public final class DepotPlan {

    private DepotPlan() {}

    public static final int BALLAST  = 320;
    public static final int COACH    = 321;
    public static final int CORRUG   = 322;
    public static final int STONE_ST = 323;
    public static final int FLOOR_ST = 324;
    public static final int FLOOR_DK = 325;

    static final int F = 63;
    static final int AIR = 0;

    /** The whole depot: {xMin, xMax, zMin, zMax}. */
    public static final int[] LOT = {-80, -8, -108, -8};
    /** Warehouse inside the lot: {xMin, xMax, zMin, zMax}; outer band is the shell wall. */
    public static final int[] WH = {-70, -30, -64, -8};
    public static final int WH_WALL = 9;
    /** Central aisle between the two track rows (rails lie 10 to 13 blocks either side). */
    public static final int AISLE_X = -50;
    public static final int DOOR_X0 = -53, DOOR_X1 = -47, DOOR_H = 5;
    /** Yard apron in front of the warehouse: {xMin, xMax, zMin, zMax}. */
    public static final int[] APRON = {-78, -10, -102, -65};
    /** Gateway band from the apron to the lot's east edge: z range. */
    public static final int GATE_Z0 = -84, GATE_Z1 = -78;
    /** Arch at the apron's far end: x range and the z of its face. */
    public static final int ARCH_X0 = -53, ARCH_X1 = -47;
    public static final int ARCH_Z = -103;
    /** Rail x positions: the two rails of the boxcar track, then the two of the coach track. */
    public static final int[] RAILS = {AISLE_X - 13, AISLE_X - 10, AISLE_X + 10, AISLE_X + 13};

    public static boolean inDepot(int x, int z) {
        return x >= LOT[0] && x <= LOT[1] && z >= LOT[2] && z <= LOT[3];
    }

    static boolean inWh(int x, int z) {
        return x >= WH[0] && x <= WH[1] && z >= WH[2] && z <= WH[3];
    }

    /** True for the open apron, the gateway band east of it and the recess behind the arch. */
    static boolean depotOpen(int x, int z) {
        if (x >= APRON[0] && x <= APRON[1] && z >= APRON[2] && z <= APRON[3]) return true;
        // Gateway band: only the strip east of the apron up to the lot edge, between GATE_Z0 and
        // GATE_Z1.
        if (x > APRON[1] && x <= LOT[1] && z >= GATE_Z0 && z <= GATE_Z1) return true;
        // Recess behind the arch: the door's x range, from the arch face back 3 blocks; depot()
        // puts the back screen at ARCH_Z - 4.
        return x >= DOOR_X0 && x <= DOOR_X1 && z >= ARCH_Z - 3 && z <= ARCH_Z;
    }

    static int bed(int x) {
        // Each bed covers its two rails plus one block either side: west bed x = -64..-59, east
        // bed x = -41..-36.
        if (x >= RAILS[0] - 1 && x <= RAILS[1] + 1) return 1;
        if (x >= RAILS[2] - 1 && x <= RAILS[3] + 1) return 2;
        return 0;
    }

    static boolean rail(int x) {
        return x == RAILS[0] || x == RAILS[1] || x == RAILS[2] || x == RAILS[3];
    }

    /** Warehouse roof height at x, highest over the aisle. */
    public static int roofY(int x) {
        // Roof height falls one block for every 5 blocks away from the aisle: 14 at the aisle (x =
        // -50), 12 at x = -40, 10 at the side walls 20 blocks out (x = -70 and -30); Java integer
        // division truncates toward zero, so partial steps round down.
        return 10 + (20 - Math.abs(x - AISLE_X)) / 5;
    }

    static int trackFloor(int x, int z) {
        if (rail(x)) return 181;
        // Between rails, ties alternate with ballast on even and odd z; floorMod keeps the pattern
        // regular for negative z.
        return Math.floorMod(z, 2) == 0 ? 221 : BALLAST;
    }

    public static int depot(int x, int y, int z) {
        int iy = y - F;
        // Order matters: the warehouse is tested first, then the open yard, and only then the
        // screens and arch, so those overlays never overwrite an open cell.
        if (inWh(x, z)) return warehouse(x, iy, z);
        if (depotOpen(x, z)) return apron(x, iy, z);
        // screen beside the warehouse side walls, level with its windows
        if ((x == WH[0] - 1 || x == WH[1] + 1) && z > WH[2] && z < WH[3]
                && whWindow(iy, z)) return 306;
        // screen across the back of the recess
        if (x >= DOOR_X0 && x <= DOOR_X1 && z == ARCH_Z - 4 && iy >= 1 && iy <= DOOR_H + 2)
            return 306;
        // stone face of the arch
        if (z == APRON[2] - 1 && iy >= 1 && iy <= DOOR_H + 4 && x >= ARCH_X0 - 1 && x <= ARCH_X1 + 1)
            return STONE_ST;
        return mass(x, iy, z, false);
    }

    static boolean whWindow(int iy, int z) {
        int m = Math.floorMod(z, 10);
        return iy >= 5 && iy <= 7 && m >= 1 && m <= 5;
    }

    private static int warehouse(int x, int iy, int z) {
        int x0 = WH[0], x1 = WH[1], z0 = WH[2], z1 = WH[3];
        int ry = roofY(x);
        // Anything above the roof line is air, so the gable profile from roofY shapes the
        // building.
        if (iy > ry) return AIR;
        boolean wallX = x == x0 || x == x1, wallZ = z == z0 || z == z1;

        if (iy == ry) {
            int a = Math.abs(x - AISLE_X);
            // Skylight patches sit 6 to 8 blocks from the aisle on the roof, four blocks in every
            // ten along z, and never on the end walls.
            boolean ridge = !wallZ && a >= 6 && a <= 8
                    && Math.floorMod(z, 10) >= 3 && Math.floorMod(z, 10) <= 6;
            return ridge ? 255 : 155;
        }
        int b = bed(x);
        if (iy == 0) {
            // The end walls keep a floor course except where a track bed or the door passes
            // through them, leaving the openings flush with the ground.
            if (wallX || (wallZ && b == 0 && !(x >= DOOR_X0 && x <= DOOR_X1)))
                return 204;
            if (b != 0) return trackFloor(x, z);
            if (x == AISLE_X - 5 || x == AISLE_X + 5) return 253; // aisle edges
            int h = Ch6Plan.hash(x * 7 + 1, z * 13 + 3);
            return (h & 31) == 0 ? 308 : (h & 7) == 1 ? 205 : 204;
        }
        // Any cell left on the outer band above the floor is wall; interior code below assumes it
        // is strictly inside.
        if (wallX || wallZ) return whWall(x, iy, z, wallZ, b);

        // interior volume: beams, braces, hanging lamps
        boolean row = Math.floorMod(z, 10) == 8;
        if (row) {
            if (x == AISLE_X - 7 || x == AISLE_X + 7) return 246;
            if (iy == DOOR_H + 4) return 246; // tie beam
            if (iy > DOOR_H + 4 && Math.floorMod(x - AISLE_X, 5) == 0) return 246;
        }
        boolean lampRow = (x == DOOR_X0 || x == DOOR_X1) && Math.floorMod(z, 5) == 0 && !row
                || (x == RAILS[0] + 1 || x == RAILS[2] + 2) && Math.floorMod(z, 10) == 3;
        // Lamps stay clear of the two bays next to each end wall.
        if (lampRow && z < z1 - 1 && z > z0 + 1) {
            if (iy == DOOR_H + 3) return 243;
            if (iy > DOOR_H + 3) return 166;
        }
        // Nothing but trusses and lamps is placed above DOOR_H + 2, keeping vehicles and stock
        // below the tie beam.
        if (iy > DOOR_H + 2) return AIR;
        if (b == 2) {
            int c = coach(x, iy, z, -52);
            // Two coaches in a row on the east track, starting at z = -52 and z = -37; the second
            // is only tried where the first returns air.
            return c != AIR ? c : coach(x, iy, z, -37);
        }
        if (b == 1) {
            int c = boxcar(x, iy, z, AISLE_X, 11);
            // West track: a boxcar from z = -50 (AISLE_X used as a z here) and a flat wagon from z
            // = -37, each 11 long.
            return c != AIR ? c : flat(x, iy, z, -37, 11);
        }
        return whProps(x, iy, z);
    }

    private static int whWall(int x, int iy, int z, boolean wallZ, int b) {
        int z1 = WH[3];
        // loading door in the z1 wall, framed, with a band above it
        if (wallZ && z == z1) {
            if (x >= DOOR_X0 && x <= DOOR_X1 && iy <= DOOR_H) return AIR;
            if (x >= DOOR_X0 - 1 && x <= DOOR_X1 + 1 && iy <= DOOR_H + 1) return 181;
            if (iy == DOOR_H + 3 && x >= DOOR_X0 - 4 && x <= DOOR_X1 + 4)
                return (Math.floorMod(x, 2) == 0) ? 187 : 260;
            if (iy >= DOOR_H + 2 && iy <= DOOR_H + 4
                    && x >= DOOR_X0 - 5 && x <= DOOR_X1 + 5) return 260;
        }
        // door and track openings in the z0 wall
        if (wallZ && z == WH[2]) {
            // The z0 wall opens for the door and for both track beds, one block higher over the
            // beds.
            if (x >= DOOR_X0 && x <= DOOR_X1 && iy <= DOOR_H || b != 0 && iy <= DOOR_H + 1) return AIR;
            // Frames the openings: posts one block out from each bed and a header at DOOR_H + 2.
            if (x >= DOOR_X0 - 1 && x <= DOOR_X1 + 1 && iy <= DOOR_H + 1
                    || bed(x - 1) != 0 && iy <= DOOR_H + 2 || bed(x + 1) != 0 && iy <= DOOR_H + 2
                    || b != 0 && iy == DOOR_H + 2)
                return 181;
        }
        int u = wallZ ? x : z;
        if (iy <= 2) // plinth
            return (Ch6Plan.hash(x * 3 + iy, z * 5 + iy * 7) & 7) == 0 ? 271 : 153;
        if (!wallZ && whWindow(iy, z)) return 256;
        if (Math.floorMod(u, 10) == 8) return 184; // timber bands
        return CORRUG;
    }

    private static int coach(int x, int iy, int z, int zn) {
        int r = z - zn;
        // A coach is 13 cells long (r = 0..12) and spans the east rails across.
        if (r < 0 || r > 12 || x < RAILS[2] || x > RAILS[3] || iy > 7) return AIR;
        boolean side = x == RAILS[2] || x == RAILS[3];
        boolean end = r == 0 || r == 12;
        switch (iy) {
            case 1: // floor, steps at the doors
                return (r >= 1 && r <= 3) || (r >= 9 && r <= 11) ? 260
                        : (side ? AIR : 184);
            case 2: return COACH; // body
            case 3: case 4: // upper body
                if (end) return side ? COACH : 221;
                // Odd cells along the sides are windows, giving alternating glazing and panel.
                if (side) return (r % 2 == 1) ? 255 : COACH;
                return AIR;
            case 5: return (side || end) ? 150 : AIR;
            case 6: return 184;
            default: return (side || end) ? AIR : 184; // raised roof
        }
    }

    private static int boxcar(int x, int iy, int z, int zn, int len) {
        int r = z - zn;
        // Boxcar occupies len cells, r = 0..len-1; with len 11 the door frame sits at r = 4..6
        // around len / 2 = 5.
        if (r < 0 || r >= len || x < RAILS[0] || x > RAILS[1] || iy > 6) return AIR;
        if (iy == 1)
            return (r >= 1 && r <= 2) || (r >= len - 3 && r <= len - 2) ? 260 : AIR;
        if (iy == 6) return 184;
        boolean side = x == RAILS[0] || x == RAILS[1];
        if (side && Math.abs(r - len / 2) <= 1 && iy >= 3) return 184; // door frame
        return (Ch6Plan.hash(x + iy * 5, z * 3) & 7) == 0 ? 150 : 251;
    }

    private static int flat(int x, int iy, int z, int zn, int len) {
        int r = z - zn;
        if (r < 0 || r >= len || x < RAILS[0] || x > RAILS[1] || iy > 4) return AIR;
        if (iy == 1)
            return (r >= 1 && r <= 2) || (r >= len - 3 && r <= len - 2) ? 260 : AIR;
        if (iy == 2) return 221;
        int h = Ch6Plan.hash(x * 5 + 3, z * 7 + 1);
        if (iy == 3) return (h & 3) == 0 ? AIR : (h & 3) == 1 ? 272 : 213;
        return (h & 7) == 2 ? 213 : AIR;
    }

    /** Stock along the warehouse side walls, plus a desk and a small stack on the open floor. */
    private static int whProps(int x, int iy, int z) {
        int x0 = WH[0], x1 = WH[1];
        if (Math.abs(x - AISLE_X) <= 5) return AIR; // aisle stays open
        boolean westStrip = x >= x0 + 1 && x <= x0 + 4;
        boolean eastStrip = x >= x1 - 4 && x <= x1 - 1;
        if (westStrip || eastStrip) {
            // Stock is decided per 4-block cell along z, so one item kind fills a whole cell of
            // the strip.
            int cell = Math.floorDiv(z, 4);
            int h = Ch6Plan.hash(cell * 11 + (westStrip ? 1 : 7), 311);
            int hh = Ch6Plan.hash(x * 5 + 1, z * 3 + 7);
            int kind = h & 7;
            int depth = westStrip ? x - x0 : x1 - x;
            // Low stacks one to three deep from the wall; the cell hash sets how deep, and the
            // block at depth 1 is stacked one higher.
            if (kind <= 2 && depth <= 2 + ((h >>> 3) & 1)) {
                int tall = 1 + (hh & 1) + (depth == 1 ? 1 : 0);
                if (iy <= tall) return (hh & 4) == 0 ? 213 : 272;
            } else if (kind == 3 && depth == 1 && Math.floorMod(z, 4) <= 1) {
                return iy <= 2 ? ((hh & 2) == 0 ? 251 : 302) : AIR;
            } else if (kind == 4 && depth <= 1 && iy <= 4) {
                if (iy == 2 || iy == 4) return 162;
                return (hh & 3) == 0 ? 272 : AIR;
            }
            return AIR;
        }
        // desk
        if (x >= -35 && x <= -33 && z >= -20 && z <= -18) {
            if (iy == 1) return 253;
            if (z == -20) return iy <= 4 ? 184 : AIR;
            return (iy == 2 && x == -34) ? 260 : AIR;
        }
        // small stack
        if (x >= -58 && x <= -57 && z >= -18 && z <= -16 && iy <= 2
                && Math.floorMod(z, 10) != 8)
            return iy == 1 ? 251 : (z == -17 ? 251 : AIR);
        return AIR;
    }

    private static int apron(int x, int iy, int z) {
        // Recess is z at or beyond the arch face; gate is any cell east of the apron.
        boolean recess = z <= ARCH_Z, gate = x > APRON[1];
        int b = bed(x);
        // Track ends at z = -98, one cell in from the buffer stops at z = -99.
        boolean track = b != 0 && z >= -98 && !recess;
        // Driving surface: the door's width from the gateway line onward, plus the full gateway
        // band from the door westward edge east.
        boolean drive = x >= DOOR_X0 - 1 && x <= DOOR_X1 + 1 && z >= GATE_Z0
                || z >= GATE_Z0 && z <= GATE_Z1 && x >= DOOR_X0 - 1;

        if (iy == 0) {
            if (recess) return FLOOR_DK;
            if (track) return trackFloor(x, z);
            int h = Ch6Plan.hash(x * 7 + 5, z * 11 + 1);
            if (!drive && !gate) {
                if ((h & 7) == 0) return 205;
                if ((h & 7) <= 2) return 149;
                return BALLAST;
            }
            return (h & 15) == 0 ? 308 : 204;
        }
        // recess behind the arch: open up to the springing, mass above
        if (recess) {
            // The recess is open to DOOR_H + 2, except the two outer cells of that top row, which
            // give the arch its shoulders.
            if (iy <= DOOR_H + 2 && !(iy == DOOR_H + 2
                    && (x == DOOR_X0 || x == DOOR_X1))) return AIR;
            return z == ARCH_Z ? STONE_ST : mass(x, iy, z, true);
        }
        // gateway: open below a lintel, building mass above
        if (gate) {
            if (iy == DOOR_H + 2) // lintel, sign in its middle
                return z == -81 ? 82 : 181;
            if (iy > DOOR_H + 2) return mass(x, iy, z, true);
            return AIR;
        }
        if (iy > DOOR_H + 3) return AIR;
        // buffer stops at the end of each bed
        if (b != 0 && z == -99 && iy <= 2 && !(x == RAILS[0] - 1 || x == RAILS[1] + 1
                || x == RAILS[2] - 1 || x == RAILS[3] + 1))
            return iy == 2 && !rail(x) ? AIR : (Math.floorMod(x, 2) == 0 ? 229 : 182);
        // stand over the west bed
        if (x >= RAILS[0] && x <= RAILS[1] && z >= -96 && z <= -86) {
            int r = z + 96;
            if (iy == 1) return (r >= 1 && r <= 2) || (r >= 8 && r <= 9) ? 260 : AIR;
            if (iy == 2) return 184;
            if (iy <= 4)
                return r != 0 && r != 10 && (x != RAILS[0] && x != RAILS[1] || iy != 4) ? 181 : AIR;
            return iy == 5 && r == 5 && x == RAILS[0] + 1 ? 184 : AIR;
        }
        // two small huts over the east bed
        if (x >= RAILS[2] && x <= RAILS[3] && (z >= -97 && z <= -92 || z >= -90 && z <= -86)) {
            // Hut one runs z = -97..-92 (6 long), hut two z = -90..-86 (5 long); z = -91 stays
            // open between them.
            int zn = z <= -92 ? -97 : -90;
            int len = z <= -92 ? 6 : 5;
            int r = z - zn;
            if (iy == 1) return r == 1 || r == len - 2 ? 260 : AIR;
            if (iy <= 4) {
                boolean shell = x == RAILS[2] || x == RAILS[3] || r == 0 || r == len - 1 || iy == 2;
                return shell ? 150 : (iy == 3 ? 308 : AIR);
            }
            return AIR;
        }
        // gantry across both beds
        if (z == -94) {
            if (x == RAILS[0] - 2 || x == RAILS[3] + 2)
                return iy <= 7 ? 246 : AIR;
            if (x > RAILS[0] - 2 && x < RAILS[3] + 2) {
                if (iy == 7) return 246;
                if (iy == 6 && (x == RAILS[0] + 1 || x == RAILS[2] + 2)) return 268;
            }
        }
        // two posts near the warehouse door
        if (z == -67 && (x == -56 || x == -44))
            return iy <= DOOR_H ? 80 : (iy == DOOR_H + 1 ? 82 : AIR);
        // litter along the apron's side edges, clear of the gateway
        if (iy <= 2 && (x <= APRON[0] + 2 || x >= APRON[1] - 2) && (z < -85 || z > -77)) {
            // Litter is chosen per 3-block run of z, separately for the west and east edges.
            int h = Ch6Plan.hash(Math.floorDiv(z, 3) * 7 + (x < -40 ? 1 : 2), 91);
            int kind = h & 7;
            if (kind == 0 && iy == 1) return 213;
            if (kind == 1 && (iy != 1) && (Ch6Plan.hash(x, z) & 1) != 0) return AIR;
            if (kind == 1) return 221;
            if (kind == 2 && iy == 1 && (x == APRON[0] || x == APRON[1])) return 251;
        }
        return AIR;
    }

    /** Building mass around the depot: fronts on the street, avenue and open yard, solid or hollow elsewhere. */
    private static int mass(int x, int iy, int z, boolean solid) {
        if (iy == 0) return 204;
        // Splits the ring of buildings into 14-wide by 20-deep segments counted from the lot's low
        // corner; floorDiv keeps cells west or north of the lot on their own segments instead of
        // folding them onto segment 0.
        int seg = Math.floorDiv(x - LOT[0], 14) + 10 * Math.floorDiv(z - LOT[2], 20);
        // Each segment gets one roof height from its hash, so a whole segment shares the same top
        // and neighbouring segments step up and down.
        int top = 19 + (Ch6Plan.hash(seg, 57) & 7);       // tops range 19..26
        if (iy > top) return AIR;
        if (iy == top) return 85;
        boolean main = z == LOT[3], ave = x == LOT[1];
        // A cell is a front when any of its four neighbours lies in the open depot, so the walls
        // around the apron, gateway and recess get facades rather than blank mass.
        boolean face = depotOpen(x + 1, z) || depotOpen(x - 1, z)
                || depotOpen(x, z + 1) || depotOpen(x, z - 1);
        // Interior cells are solid when asked for or when close to an open area or the warehouse;
        // cells deep inside the mass stay hollow.
        if (!(face || main || ave)) return solid || near(x, z) ? 271 : AIR;
        // Facade pattern runs along x on faces that look north or south (street front, apron ends)
        // and along z on faces that look east or west.
        int u = (main || (!ave && (depotOpen(x, z + 1) || depotOpen(x, z - 1)))) ? x : z;
        // Hashing iy / 4 keeps the choice constant over each four-block storey, so a window or
        // shopfront reads as one unit over its height.
        int h = Ch6Plan.hash(u * 13 + iy / 4, seg * 7 + ((main || ave) ? 3 : 0));
        if ((main || ave) && iy <= 4) {
            // street and avenue ground floor: piers, band and shopfronts
            if (iy == 4) return Math.floorMod(u, 3) == 1 && (h & 1) == 0
                    ? 187 : 260;
            return Math.floorMod(u, 6) == 0 ? 271
                    : (iy == 1 ? 184
                    : ((Ch6Plan.hash(Math.floorDiv(u, 6), seg) & 3) == 0
                    ? 91 : 86));
        }
        // Storeys are 4 blocks tall starting at iy = 1; fy = 1 and 2 are the window rows, fy = 0
        // is the sill band between storeys.
        int fy = Math.floorMod(iy - 1, 4);
        if (iy >= 5 && (fy >= 1 && fy <= 2) && Math.floorMod(u, 4) == 1) {
            // upper floor windows
            if (!(main || ave))
                return (iy > 9 && (h & 31) == 3) ? 90 : 86;
            return (h & 7) < 2 ? 88
                    : ((h & 7) == 2 ? 90 : 86);
        }
        if (iy >= 5 && fy == 0 && Math.floorMod(u, 4) == 1)
            return 205;                              // sill band between window rows
        // plain wall with scattered variation
        int hb = Ch6Plan.hash(x * 3 + iy * 17, z * 5 + iy);
        return (hb & 31) == 0 ? 305 : ((hb & 7) == 0 ? 271 : 153);
    }

    private static boolean near(int x, int z) {
        // The two outer lot edges (east and south) always count as near, so the street and avenue
        // sides keep a solid backing behind their facades.
        if (x >= LOT[1] - 2 || z >= LOT[3] - 2) return true; // lot edges
        // A 5 by 5 search around the cell: mass within two blocks of any open area or the
        // warehouse is filled, giving walls about two blocks thick.
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                if (depotOpen(x + dx, z + dz) || inWh(x + dx, z + dz)) return true;
        return false;
    }

    // ===== Station block: passenger hall, engine shed in the yard and the
    //       buildings around them. Same frame: y = 63 + iy.

    /** Station block: {xMin, xMax, zMin, zMax}. */
    public static final int[] STN_LOT = {24, 76, -84, -8};
    /** Passenger hall: {xMin, xMax, zMin, zMax}. */
    public static final int[] HALL = {44, 56, -35, -9};
    public static final int HALL_H = 10;
    /** Archway x range in the street front and in the wall behind the hall. */
    public static final int ARCHW_X0 = 47, ARCHW_X1 = 53;
    /** Rail x positions of the two shed tracks. */
    public static final int[] SHED_RAILS = {40, 43, 57, 60};

    static boolean inYard(int x, int z) {
        int[] y = Ch6Plan.YARD;
        return x >= y[0] && x <= y[1] && z >= y[2] && z <= y[3];
    }

    static boolean inHall(int x, int z) {
        return x >= HALL[0] && x <= HALL[1] && z >= HALL[2] && z <= HALL[3];
    }

    /** Archway cells in the street wall and in the wall behind the hall. */
    static boolean inArch(int x, int z) {
        return x >= ARCHW_X0 && x <= ARCHW_X1
                && (z == STN_LOT[3] || z == HALL[2] - 1);
    }

    public static boolean stationOpen(int x, int z) {
        return inYard(x, z) || inHall(x, z) || inArch(x, z);
    }

    static int shedBed(int x) {
        if (x >= SHED_RAILS[0] - 1 && x <= SHED_RAILS[1] + 1) return 1;
        if (x >= SHED_RAILS[2] - 1 && x <= SHED_RAILS[3] + 1) return 2;
        return 0;
    }

    public static int station(int x, int y, int z) {
        int iy = y - F;
        if (inYard(x, z)) return shed(x, iy, z);
        if (inHall(x, z)) return hall(x, iy, z);
        // The arch cuts through the street wall and the wall behind the hall; cells above the
        // opening fall back to the surrounding mass.
        if (inArch(x, z)) {
            if (iy == 0) return FLOOR_DK;
            // Opening profile: full width to DOOR_H + 1, one narrower at DOOR_H + 2, three cells
            // wide at DOOR_H + 3, forming a stepped arch.
            boolean open = iy <= DOOR_H + 1
                    || iy == DOOR_H + 2 && x > ARCHW_X0 && x < ARCHW_X1
                    || iy == DOOR_H + 3 && Math.abs(x - 50) <= 1;
            return open ? AIR : stationMass(x, iy, z);
        }
        return stationMass(x, iy, z);
    }

    /** Engine shed inside the yard. */
    private static int shed(int x, int iy, int z) {
        int[] yd = Ch6Plan.YARD;
        int x0 = yd[0], x1 = yd[1], z0 = yd[2], z1 = yd[3];
        int b = shedBed(x);
        if (iy == 0) {
            if (x == 50 && z == -55) return 304; // centre marker
            if (b != 0) return (x == SHED_RAILS[0] || x == SHED_RAILS[1]
                    || x == SHED_RAILS[2] || x == SHED_RAILS[3])
                    ? 181 : (Math.floorMod(z, 2) == 0 ? 221 : BALLAST);
            int h = Ch6Plan.hash(x * 7 + 3, z * 11 + 5);
            if (x == 45 || x == 55) return 253; // centre strip edges
            if (x > 45 && x < 55)      // centre strip floor
                return (h & 15) == 0 ? 308
                        : ((x + z & 1) == 0 ? FLOOR_ST : ((h & 7) == 1 ? FLOOR_DK : FLOOR_ST));
            return (h & 15) == 0 ? 308 : ((h & 7) == 1 ? 205 : 96);
        }
        if (iy >= HALL_H + 4) {
            // arched roof ribs every 7 blocks and a ridge line along the middle
            int rib = HALL_H + 4 + (int) Math.floor(4.0
                    * Math.sin(Math.PI * (x - x0 + 0.5) / (x1 - x0 + 1.0)));
            // Ribs stand every 7 blocks from z0, at offset 3.
            if (Math.floorMod(z - z0, 7) == 3 && iy == rib
                    || x == 50 && iy == HALL_H + 8) return 246;
            return AIR;
        }
        // buffer at the end of each shed track
        if (z == z0 && b != 0 && iy <= 2 && (iy == 1 || x == SHED_RAILS[0] || x == SHED_RAILS[1]
                || x == SHED_RAILS[2] || x == SHED_RAILS[3]))
            return (Math.floorMod(x, 2) == 0) ? 229 : 182;
        // stack in the first corner
        if (iy <= 2 && x >= x0 + 1 && x <= x0 + 3 && z >= z0 + 1 && z <= z0 + 2)
            return iy == 2 ? ((x & 1) == 0 ? 272 : AIR) : 213;
        // stack in the opposite corner
        if (iy <= 2 && x >= x1 - 3 && x <= x1 - 1 && z >= z1 - 2 && z <= z1 - 1)
            return iy == 2 ? (x == x1 - 2 ? 213 : AIR) : 248;
        // post and beam near the far corner
        if (z == z1 - 3 && x <= x0 + 1) {
            if (iy == DOOR_H + 1) return 246;
            if (x == x0 + 1 && iy >= 2 && iy <= DOOR_H) return 166;
        }
        return AIR;
    }

    /** Passenger hall interior. */
    private static int hall(int x, int iy, int z) {
        if (iy == 0) return (x + z & 1) == 0 ? FLOOR_ST : FLOOR_DK;
        if (iy > HALL_H) return stationMass(x, iy, z);
        if (iy == HALL_H) // ceiling with a skylight strip along the middle
            return Math.abs(x - 50) <= 1 && Math.floorMod(z, 6) != 0
                    ? 255 : 184;
        // hanging lamps along the middle
        if (x == 50 && (z == -14 || z == -22 || z == -30)) {
            if (iy == DOOR_H + 2) return 243;
            if (iy > DOOR_H + 2) return 166;
        }
        if (iy == 1 && (x == HALL[0] || x == HALL[1])
                && ((z >= -26 && z <= -23) || (z >= -15 && z <= -12)))
            return 265;
        return AIR;
    }

    /** Building mass of the station block: street front, walls facing the yard and the hall, solid elsewhere. */
    private static int stationMass(int x, int iy, int z) {
        if (iy == 0) return 204;
        int seg = Math.floorDiv(x - STN_LOT[0], 13) + 10 * Math.floorDiv(z - STN_LOT[2], 19);
        int top = 20 + (Ch6Plan.hash(seg, 91) & 7);
        boolean frontBlock = z >= HALL[2] - 1;
        // The front block, from just behind the hall to the street, has top DOOR_H + 16 = 21, so
        // its cornice is level.
        if (frontBlock) top = DOOR_H + 16; // the front block has one fixed height
        if (iy > top + 3) return AIR;
        // Up to three rows above the top hold roof details; higher is always air.
        if (iy > top) { // roof details: chimneys behind, stepped gable on the street front
            if (!frontBlock) {
                int h = Ch6Plan.hash(Math.floorDiv(x, 5), Math.floorDiv(z, 5) + seg);
                return ((h & 7) == 0 && Math.floorMod(x, 5) >= 1 && Math.floorMod(x, 5) <= 3
                        && Math.floorMod(z, 5) >= 1 && Math.floorMod(z, 5) <= 3)
                        ? (iy - top <= 2 ? 92 : 94) : AIR;
            }
            boolean edge = z == STN_LOT[3] || x == STN_LOT[0] || x == STN_LOT[1];
            // The stepped gable narrows by two each row: half-width 4, 2, then 0 around x = 50.
            return (z == STN_LOT[3] && Math.abs(x - 50) <= 4 - (iy - top - 1) * 2
                    && iy - top <= 3) ? STONE_ST
                    : (edge && iy == top + 1 ? STONE_ST : AIR);
        }
        if (iy == top) return 85;
        boolean street = z == STN_LOT[3];
        // Street front wins over yard walls, yard walls over hall walls, for cells touching more
        // than one.
        return street ? front(x, iy, top)
                : inYard(x + 1, z) || inYard(x - 1, z) || inYard(x, z + 1) || inYard(x, z - 1)
                ? shedWall(x, iy, z)
                : (inHall(x + 1, z) || inHall(x - 1, z) || inHall(x, z + 1) || inHall(x, z - 1)
                ? hallWall(x, iy, z) : 271);
    }

    /** Street facade of the station block; the centre (d <= 6) is the entrance front. */
    private static int front(int x, int iy, int top) {
        int d = Math.abs(x - 50);
        if (d <= 6) {
            // Entrance block: a band at iy 10 to 11 across the centre, a small panel at 14 to 16,
            // with stone pilasters at d = 4 and 6.
            if (iy >= 10 && iy <= 11 && d <= 6)
                return (iy == 10 && Math.floorMod(x, 2) == 0 && d <= 5) ? 185 : 258;
            if (iy >= 14 && iy <= 16 && d <= 1)
                return (iy == 15 && d == 0) ? 260 : 185;
            return (d == 4 || d == 6) ? STONE_ST : 261;
        }
        if (iy <= 1 || iy == HALL_H - 1 || iy >= top - 1) return STONE_ST; // mouldings
        // Facade repeats every 6 blocks from the lot's west edge: window columns at m = 2..4, a
        // pier at m = 0.
        int m = Math.floorMod(x - STN_LOT[0], 6);
        if (m >= 2 && m <= 4 && iy <= HALL_H - 2) {
            if (iy == HALL_H - 2 && m != 3) return 261;
            int h = Ch6Plan.hash(Math.floorDiv(x - STN_LOT[0], 6), 77);
            return (h & 3) == 0 ? 88 : 86;
        }
        if (m >= 2 && m <= 4 && iy >= HALL_H + 1 && iy <= HALL_H + 3)
            return (Ch6Plan.hash(x, iy) & 7) == 0 ? 90 : 86;
        return m == 0 ? 261 : STONE_ST;    // piers
    }

    /** Walls of the buildings facing the engine shed yard. */
    private static int shedWall(int x, int iy, int z) {
        int[] yd = Ch6Plan.YARD;
        int z0 = yd[2], z1 = yd[3];
        int hb = Ch6Plan.hash(x * 3 + iy * 17, z * 5 + iy);
        int brick = (hb & 31) == 0 ? 305
                : ((hb & 7) == 0 ? 271 : 153);
        // z < z0 means the wall at the yard's low end, which the track portals pass through.
        if (z < z0) { // wall at the yard's z0 end: track portals and a gable centre
            int b = shedBed(x);
            if (b != 0) {
                int r0 = b == 1 ? SHED_RAILS[0] : SHED_RAILS[2], r1 = r0 + 3;
                boolean inner = x >= r0 && x <= r1;
                if (iy <= DOOR_H || iy == DOOR_H + 1 && inner)
                    return iy == 1 ? 229
                            : (iy == 2 && (x == r0 || x == r1) ? 180
                            : ((iy == 4 && inner) ? 255
                            : (iy == DOOR_H + 1 ? 184 : 260)));
                if (iy <= DOOR_H + 2) return STONE_ST;
            }
            // Plain wall away from the portals, and above every portal; cells right beside a bed
            // get stone jambs.
            if (shedBed(x - 1) == 0 && shedBed(x + 1) == 0 || iy > DOOR_H + 2) {
                if (iy == 9 && (x == 47 || x == 53)) return 268;
                if (iy >= 10 && iy <= 12 && Math.abs(x - 50) <= 1)
                    return iy == 11 && x == 50 ? 260 : 185;
                if (iy == 7 && (x == 36 || x == 64)) return 180;
                return (iy != 8 && iy != 13) ? brick : 205;
            }
            return STONE_ST;
        }
        if (z > z1) {
            // gable over the throat on the far side
            if (iy >= 9 && iy <= 10 && Math.abs(x - 50) <= 5)
                return iy == 9 && Math.floorMod(x, 2) == 1 ? 187 : 260;
            if (Math.abs(x - 50) <= 4 && iy <= 8) return STONE_ST;
            if (iy == 7 && (x == 38 || x == 62)) return 180;
            return (iy != 8 && iy != 13) ? brick : 205;
        }
        // long walls: panels between posts, windows above
        int u = Math.floorMod(z - z0, 7);
        if (iy == 7 && (z == -48 || z == -62)) return 180;
        if (u >= 1 && u <= 5) {
            if (iy <= 6 || iy == 7 && u >= 2 && u <= 4)
                return (hb & 15) == 0 ? 153 : 271;
            if (iy >= 10 && iy <= 13 && u >= 2 && u <= 4) {
                // One window colour per bay and side; adding 40 for the east side keeps its bays
                // from matching the west.
                int h = Ch6Plan.hash(Math.floorDiv(z - z0, 7) + (x < 50 ? 0 : 40), 13);
                return ((h & 7) == 0) ? 88
                        : (((h & 7) == 1) ? 90
                        : 86);
            }
            if (iy == 9 && u >= 2 && u <= 4) return 205;
        }
        return iy == 8 ? 205 : brick;
    }

    /** Walls of the buildings facing the passenger hall. */
    private static int hallWall(int x, int iy, int z) {
        if (iy == 1) return FLOOR_DK;
        if (iy == 9) return 261;
        if (Math.floorMod(z, 6) == 3) return 261; // pilasters
        if (x < 50 && iy >= 2 && iy <= 3 && ((z >= -31 && z <= -28) || (z >= -20 && z <= -17)))
            return 88; // windows
        if (x > 50 && iy >= 2 && iy <= 4 && ((z >= -32 && z <= -29) || (z >= -19 && z <= -17)))
            return (Ch6Plan.hash(z, iy) & 3) == 0 ? 260 : 220;
        return STONE_ST;
    }
}
