package com.melmelix.kolkata.plan;

/**
 * Kolkata's hand-laid places on the master plan: the special buildings and
 * their interiors, and the open grounds (compound, bazaar, banyan court and
 * the passages) with everything standing on them.
 */
public final class CityPlaces {

    private CityPlaces() {}

    /** Ground level the places are built on; the floor course is one below. */
    static final int GROUND = 64;
    /** Marker code; {@link #shopOf} gives it for the clinic. */
    static final int CLEAR = -2;

    /**
     * A special building: its footprint, the facing of its front, its floors,
     * paint, style and kind (one of the {@code K_} constants).
     */
    record Special(int x0, int z0, int x1, int z1, int out,
                   int floors, int plaster, int style, int kind) {

        boolean contains(int x, int z) {
            return x >= x0 && x <= x1 && z >= z0 && z <= z1;
        }

        /** Extent along the front. */
        int width() {
            // Facings 0 and 2 run the front along X, and the other facings run it along Z. For
            // ELECTRICALS (out 2, x 10..17), the width is 17 - 10 + 1 = 8.
            return out == 0 || out == 2 ? x1 - x0 + 1 : z1 - z0 + 1;
        }

        /** Extent back from the front. */
        int depth() {
            // ELECTRICALS spans z -14..-6, so its depth is -6 - -14 + 1 = 9.
            return out == 0 || out == 2 ? z1 - z0 + 1 : x1 - x0 + 1;
        }

        /** Position along the front. */
        int u(int x, int z) {
            return out == 0 || out == 2 ? x - x0 : z - z0;
        }

        /** Depth back from the front; 0 is the front wall. */
        int d(int x, int z) {
            // Depth is measured from whichever edge the front faces: 0 puts the front at z0, 2 at
            // z1, 3 at x0, and any other value at x1.
            return switch (out) {
                case 0 -> z - z0;
                case 2 -> z1 - z;
                case 3 -> x - x0;
                default -> x1 - x;
            };
        }
    }

    public static final int K_ELECTRICALS = 0;
    public static final int K_TEA = 1;
    public static final int K_PHARMACY = 2;
    public static final int K_SWEETS = 3;
    /** A stair tower of flats rather than a shop. */
    public static final int K_TENEMENT = 4;
    public static final int K_CLINIC = 5;

    public static final Special ELECTRICALS = new Special(
            10, -14, 17, -6, 2, 3, KolkataCodes.P_TEAL, 0, K_ELECTRICALS);

    public static final Special TEA_HOUSE = new Special(
            5, 10, 13, 18, 3, 2, KolkataCodes.P_OCHRE, 4, K_TEA);

    public static final Special PHARMACY = new Special(
            24, 6, 30, 13, 0, 3, KolkataCodes.P_WHITE, 0, K_PHARMACY);

    public static final Special SWEETS = new Special(
            -17, -13, -11, -6, 2, 2, KolkataCodes.P_PINK, 1, K_SWEETS);

    /** Four floors of flats above a ground story, reached by a stair. */
    public static final Special TENEMENT = new Special(
            -13, 28, -5, 36, 1, 4, KolkataCodes.P_GREEN, 4, K_TENEMENT);

    public static final Special CLINIC = new Special(
            32, -28, 40, -20, 3, 2, KolkataCodes.P_WHITE, 2, K_CLINIC);

    static final Special[] SPECIALS = {
            ELECTRICALS, TEA_HOUSE, PHARMACY, SWEETS, TENEMENT, CLINIC
    };

    /**
     * Returns the first special in SPECIALS order whose footprint holds the cell, or null if none
     * does. If two footprints ever overlap, the earlier entry wins.
     */
    static Special special(int x, int z) {
        for (Special s : SPECIALS) {
            if (s.contains(x, z)) return s;
        }
        return null;
    }

    /**
     * Which shop row a special uses: {@code -1} for the tenement, which has
     * none, and {@link #CLEAR} for the clinic.
     */
    static int shopOf(Special s) {
        return switch (s.kind()) {
            case K_ELECTRICALS -> 2;
            case K_TEA -> 5;
            case K_PHARMACY -> 6;
            case K_SWEETS -> 1;
            case K_CLINIC -> CLEAR;
            default -> -1;
        };
    }

    // ─── OLD COMPOUND, BAZAAR AND PASSAGES ───────────────────────────────

    /** The walled compound. */
    static final int CX0 = -80, CZ0 = -80, CX1 = -47, CZ1 = -45;
    /** The bazaar. */
    static final int BX0 = -33, BZ0 = 16, BX1 = -15, BZ1 = 29;

    /** Passages as {@code {x0, z0, x1, z1}}. */
    static final int[][] PASSAGES = {
            {-26, 6, -23, 15}, {-14, 21, -5, 24}, {-26, 30, -23, 39},
            {-43, 21, -34, 24},
            {19, -15, 22, -6}, {5, -25, 14, -22}, {25, -41, 28, -32}
    };

    /** Where the compound's warehouse stands, inside the walls. */
    static final int WH_X0 = -77, WH_Z0 = -78, WH_X1 = -54, WH_Z1 = -62;
    static final int WH_TOP = 72;
    /** The compound tile where the yard taxi stands. */
    public static final int YARD_TAXI_X = -56, YARD_TAXI_Z = -50;

    /** Inside the compound, walls included. */
    static boolean compound(int x, int z) {
        return x >= CX0 && x <= CX1 && z >= CZ0 && z <= CZ1;
    }

    static boolean bazaar(int x, int z) {
        return x >= BX0 && x <= BX1 && z >= BZ0 && z <= BZ1;
    }

    static boolean banyan(int x, int z) {
        return x >= YX0 && x <= YX1 && z >= YZ0 && z <= YZ1;
    }

    /** Index of the passage holding this cell, or -1. */
    static int passage(int x, int z) {
        // Passages are tested in array order, so if two rectangles overlap, the lower index owns
        // the shared cells.
        for (int i = 0; i < PASSAGES.length; i++) {
            int[] p = PASSAGES[i];
            if (x >= p[0] && x <= p[2] && z >= p[1] && z <= p[3]) return i;
        }
        return -1;
    }

    /** Any hand-laid open ground: compound, bazaar, banyan court or passage. */
    static boolean open(int x, int z) {
        return compound(x, z) || bazaar(x, z) || banyan(x, z)
                || passage(x, z) >= 0;
    }

    /** A cell outside the open ground that borders it. */
    static boolean touchesOpen(int x, int z) {
        return !open(x, z)
                && (open(x + 1, z) || open(x - 1, z)
                    || open(x, z + 1) || open(x, z - 1));
    }

    /** Below the surface: only the pit under the compound has anything. */
    static int under(int x, int y, int z) {
        // This rectangle is the same as inPitTop's. Below y 52 nothing is returned, and pit still
        // gives NONE outside the chamber's walls.
        return x >= -70 && x <= -62 && z >= -77 && z <= -69 && y >= 52
                ? pit(x, y, z) : KolkataCodes.NONE;
    }

    /** Above ground: the block for an open place, or NONE outside them. */
    static int at(int x, int y, int z) {
        // Where places overlap, the compound wins over the bazaar, then the banyan court, then the
        // passages. Reordering these tests changes which builder owns a shared cell.
        if (compound(x, z)) return compoundAt(x, y, z);
        if (bazaar(x, z)) return bazaarAt(x, y, z);
        if (banyan(x, z)) return banyanAt(x, y, z);
        int p = passage(x, z);
        return p >= 0 ? passageAt(p, x, y, z) : KolkataCodes.NONE;
    }

    /** The compound: its floor, walls, warehouse, pit mouth and yard. */
    private static int compoundAt(int x, int y, int z) {
        boolean wall = x == CX1 || z == CZ1 || x == CX0 || z == CZ0;
        if (y == GROUND - 1) {
            // The warehouse has a concrete floor.
            if (x >= WH_X0 && x <= WH_X1 && z >= WH_Z0 && z <= WH_Z1) {
                // The pit mouth is tested before the warehouse floor so that the stair and chamber
                // cut through the concrete.
                if (inPitTop(x, z)) return pit(x, y, z);
                return CityPlan.noise(x, z, 3.0, 201) < 0.3
                        ? KolkataCodes.C_GREY : KolkataCodes.C_LIGHT;
            }
            // Yard ground: noise picks the cover, bricks under the walls.
            double n = CityPlan.noise(x, z, 6.0, 202);
            return wall ? KolkataCodes.STONE_BRICKS
                    : n < 0.35 ? KolkataCodes.GRASS
                    : n < 0.55 ? KolkataCodes.COARSE_DIRT
                    : n < 0.75 ? KolkataCodes.GRAVEL : KolkataCodes.PACKED_MUD;
        }
        // The pit mouth is carved up to one above ground.
        if (inPitTop(x, z) && y <= GROUND + 1) {
            int c = pit(x, y, z);
            return c == KolkataCodes.NONE ? KolkataCodes.AIR : c;
        }
        if (wall) return compoundWall(x, y, z);
        if (x >= WH_X0 && x <= WH_X1 && z >= WH_Z0 && z <= WH_Z1)
            return warehouse(x, y, z);
        if (y == GROUND) {
            if (x == -56 && z == -50) return KolkataCodes.prop(0, 0); // the yard taxi
            // The taxi's ghost cells are asked for before any rubble or plants are placed, so
            // nothing grows through the taxi. yardTaxi keeps the GROUND + 1 rubble off the same
            // cells.
            int g = Props.ghostAt(0, -56, GROUND, -50, 0, x, y, z);
            if (g != KolkataCodes.NONE) return g;
            double h = CityPlan.hash(x, z, 203);
            double n = CityPlan.noise(x, z, 6.0, 202);
            if (h < 0.05) return h < 0.02 ? KolkataCodes.MOSSY_COBBLE : KolkataCodes.COBBLE;
            if (h < 0.07) return KolkataCodes.BARREL;
            // Plants on the soft ground.
            if (n < 0.35) {
                return h < 0.4 ? KolkataCodes.SHORT_GRASS
                        : h < 0.5 ? KolkataCodes.FERN : KolkataCodes.AIR;
            } else if (n < 0.55 && h < 0.12) {
                return KolkataCodes.DEAD_BUSH;
            }
            return KolkataCodes.AIR;
        }
        // A second course on some rubble, never on the taxi's cells.
        if (y == GROUND + 1 && CityPlan.hash(x, z, 203) < 0.02
                && !yardTaxi(x, z))
            return KolkataCodes.MOSSY_COBBLE;
        return KolkataCodes.AIR;
    }

    /** Cells taken by the yard taxi or its ghost. */
    static boolean yardTaxi(int x, int z) {
        return x == YARD_TAXI_X && z == YARD_TAXI_Z
                || Props.ghostAt(0, YARD_TAXI_X, GROUND, YARD_TAXI_Z,
                        0, x, GROUND, z) != KolkataCodes.NONE;
    }

    /**
     * The compound wall: a gateway on x=-47 between z=-62 and -59 with
     * stone pillars at -63 and -58, elsewhere brick of uneven height.
     */
    private static int compoundWall(int x, int y, int z) {
        int h = y - GROUND;
        if (h < 0 || h > 5) return KolkataCodes.AIR;
        // Gateway cells z -62 and -61 are barred up to h 3, while -60 and -59 are left open.
        if (x == -47 && z >= -62 && z <= -59) {
            if (h <= 2 && (z <= -61))
                return KolkataCodes.IRON_BARS | 0x28000;
            if (h == 3 && (z <= -61))
                return KolkataCodes.IRON_BARS | 0x28000;
            return KolkataCodes.AIR;
        }
        if (x == -47 && (z == -63 || z == -58)) {
            if (h == 2 && (z == -63))
                return KolkataCodes.sign(49, 1);
            return h <= 4 ? (h == 4 ? KolkataCodes.STONE_BRICK_SLAB : KolkataCodes.STONE_BRICKS) : KolkataCodes.AIR;
        }
        double n = CityPlan.noise(x + z, 0.0, 5.0, 211);
        // The wall's top course falls at 2, 3 or 4 above ground. The noise is sampled on x + z
        // only, so runs of wall share a height.
        int top = n < 0.25 ? 2 : n < 0.6 ? 3 : 4;
        if (h > top) return KolkataCodes.AIR;
        return h == top
                ? (CityPlan.hash(x, z, 212) < 0.3 ? KolkataCodes.BRICK_SLAB : KolkataCodes.P_BRICK)
                : (CityPlan.hash(x * 7 + y, z, 213) < 0.15 ? KolkataCodes.MUD_BRICKS
                        : KolkataCodes.P_BRICK);
    }

    private static boolean inPitTop(int x, int z) {
        return x >= -70 && x <= -62 && z >= -77 && z <= -69;
    }

    /**
     * The warehouse: brick walls with barred openings high up, a broken
     * roof, log pillars, crates and barrels on the floor, cobwebs and chains
     * overhead, and the pit mouth left open.
     */
    private static int warehouse(int x, int y, int z) {
        boolean wall = x == WH_X0 || x == WH_X1 || z == WH_Z0 || z == WH_Z1;
        int h = y - GROUND;
        // The roof sits at WH_TOP (72), eight above ground. Above it the warehouse gives only air.
        if (y > WH_TOP) return KolkataCodes.AIR;
        if (y == WH_TOP) {
            double n = CityPlan.noise(x, z, 5.0, 221);
            if (wall) return KolkataCodes.P_BRICK;
            // Where the noise is below 0.45 the roof is mostly missing, with a slab left on every
            // fourth x. Elsewhere cut copper alternates with oxidised slabs on odd x.
            return n < 0.45
                    ? (x % 4 == 0 ? (KolkataCodes.f(
                        KolkataCodes.SPRUCE_SLAB, 0) | (1 << 12)) : KolkataCodes.AIR)
                    : ((x & 1) == 0 ? KolkataCodes.CUT_COPPER
                            : (KolkataCodes.val(
                                KolkataCodes.OX_COPPER_SLAB, 0) | (1 << 12)));
        }
        if (wall) {
            // Doorway in the z=-62 wall, a lintel over it.
            if (z == WH_Z1 && x >= -68 && x <= -63 && h <= 4)
                return h == 4 ? (x == -68 || x == -63
                    ? KolkataCodes.P_BRICK : KolkataCodes.SPRUCE_LOG) : KolkataCodes.AIR;
            // Barred openings high in the walls.
            if (h >= 5 && h <= 6 && (x + z) % 3 == 0 && x != WH_X0 && x != WH_X1
                    || h >= 5 && h <= 6 && (x == WH_X0 || x == WH_X1) && z % 3 == 0)
                return KolkataCodes.IRON_BARS | (x != WH_X0 && x != WH_X1 ? 5 << 16 : 0x28000);
            double n = CityPlan.noise(x + z, y, 4.0, 222);
            if (h >= 5 && n < 0.2) return KolkataCodes.AIR;
            return n > 0.7 ? KolkataCodes.CRACKED_BRICKS
                : n > 0.55 ? KolkataCodes.MUD_BRICKS : KolkataCodes.P_BRICK;
        }
        // Support pillars on a regular grid, clear of the pit mouth.
        if ((x - WH_X0) % 6 == 3 && (z - WH_Z0) % 8 == 4 && !inPitTop(x, z))
            return KolkataCodes.SPRUCE_LOG;
        // Every warehouse cell over the mouth is air, so crates and chains never fill the opening.
        if (inPitTop(x, z)) return KolkataCodes.AIR; // the pit mouth
        double hh = CityPlan.hash(x, z, 223);
        if (y == GROUND) {
            if (hh < 0.04) return CRATES_CODE;
            if (hh < 0.06) return KolkataCodes.BARREL;
            if (hh < 0.075) return KolkataCodes.f(KolkataCodes.SPRUCE_SLAB, 0);
            if (hh < 0.085) return KolkataCodes.prop(11, 0);
            return CityPlan.hash(x, z, 224) < 0.04
                    ? KolkataCodes.COBBLE : KolkataCodes.AIR;
        }
        if (y == GROUND + 1 && hh < 0.02) return CRATES_CODE;
        // Cobwebs and hanging chains under the roof.
        if (h >= 5 && h <= 7 && CityPlan.hash(x, z * 3 + y, 225) < 0.03)
            return KolkataCodes.COBWEB;
        if (h >= 4 && h <= 7 && x % 7 == 0 && z % 5 == 0)
            return KolkataCodes.val(KolkataCodes.CHAIN, 2);
        return KolkataCodes.AIR;
    }

    /** Crate prop code. */
    private static final int CRATES_CODE = KolkataCodes.prop(10, 0);
    /** The banyan's trunk. */
    static final int TREE_X = 23, TREE_Z = -24;

    /**
     * The pit under the warehouse: a stair down from the mouth into a
     * chamber walled in concrete, with a prop wall at its far (north) end.
     */
    static int pit(int x, int y, int z) {
        // The chamber lies one block inside the pit mouth on x and on the south z edge. This
        // leaves a ring of cells for the walls tested below.
        int fx0 = -69, fx1 = -63, fz0 = -76, fz1 = -69, floor = 58;
        boolean inside = x >= fx0 && x <= fx1 && z >= fz0 && z <= fz1;
        if (!inside) {
            // Walls round the chamber, bars at ground level on the sides.
            if (z == fz0 - 1 || x == fx0 - 1 || x == fx1 + 1) {
                if (y < floor - 1) return KolkataCodes.C_GREY;
                if (y < GROUND) {
                    // Along the north wall, the chamber-high band y 58..62 above the floor is
                    // deepslate instead of concrete, behind the prop wall.
                    return z == fz0 - 1 && y >= floor && y <= floor + 4
                            && x >= fx0 && x <= fx1
                        ? KolkataCodes.POLISHED_DEEPSLATE
                        : y == GROUND - 1 ? KolkataCodes.C_LIGHT : KolkataCodes.C_GREY;
                }
                // Bars stand only at ground level, and only on the side walls (x = fx0 - 1 or fx1
                // + 1). The north wall gets none.
                return y == GROUND && z != fz0 - 1
                        ? KolkataCodes.IRON_BARS
                            | (x == fx0 - 1 || x == fx1 + 1 ? 0x28000 : 5 << 16)
                        : KolkataCodes.NONE;
            }
            return KolkataCodes.NONE;
        }
        // s is the stair step: its tread drops one per block north.
        int s = -69 - z;
        int top = s < 0 ? GROUND - 1 : s <= 5 ? (GROUND - 2) - s : floor - 1;
        if (y < top) return KolkataCodes.C_GREY;
        if (y == top) {
            if (s >= 0 && s <= 5)
                return KolkataCodes.f(
                    KolkataCodes.STONE_BRICK_STAIRS, 2);
            if (s > 5) return z == fz0 + 1
                ? ((x & 1) == 0 ? KolkataCodes.C_YELLOW : KolkataCodes.C_BLACK)
                : KolkataCodes.POLISHED_DEEPSLATE;
            return KolkataCodes.C_LIGHT;
        }
        if (s < 0)
            return y >= GROUND ? KolkataCodes.NONE : KolkataCodes.AIR;
        // The chamber's far wall: the centre prop, a frame round it, a keypad.
        if (z == fz0) {
            // Offsets are taken from the centre prop at x -66, y 59. The 3x3 block around it is
            // the prop and its ghost, and the ring at |dx| 2 and dy 2 is the sign frame.
            int dx = x - -66, dy = y - 59;
            if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1)
                return dx == 0 && dy == 0
                    ? KolkataCodes.prop(66, 2) : Props.ghostAt(66, -66, 59, fz0, 2, x, y, z);
            if (Math.abs(dx) == 2 && dy >= -1 && dy <= 2 || dy == 2 && Math.abs(dx) <= 1)
                return KolkataCodes.sign(73, 2);
            if (x == -63 && y == 59)
                return KolkataCodes.f(KolkataCodes.KEYPAD, 2);
            if (dx == 0 && dy == 3) return KolkataCodes.prop(65, 2);
            if (x == fx0 && dy == 1) return KolkataCodes.sign(65, 2);
        }
        if (y == 62 && x == -66 && z == fz0 + 4) return KolkataCodes.LIGHT;
        return y < GROUND ? KolkataCodes.AIR : KolkataCodes.NONE;
    }

    /**
     * The bazaar: two aisles crossing at {@code x=-26..-23} and
     * {@code z=21..24}, rows of stalls facing them in each quarter.
     */
    private static int bazaarAt(int x, int y, int z) {
        if (y == GROUND - 1)
            return CityPlan.noise(x, z, 3.0, 231) < 0.3
                    ? KolkataCodes.PACKED_MUD : KolkataCodes.PAVING;
        // Both aisles are four wide. Their crossing holds one prop at ground, with strings of
        // lights at y 70 along its centre lines.
        boolean aisleX = x >= -26 && x <= -23, aisleZ = z >= 21 && z <= 24;
        if (aisleX && aisleZ) {
            // the crossing
            if (x == -25 && z == 22 && y == GROUND)
                return KolkataCodes.prop(21, 2);
            if (y == 70 && (x == -24 || z == 23))
                return KolkataCodes.prop(17, x == -24 ? 0 : 1);
            return KolkataCodes.AIR;
        }
        if (aisleX || aisleZ) {
            if (y == 69 && (aisleX ? z % 3 == 0 : x % 3 == 0))
                return KolkataCodes.prop(17, aisleX ? 1 : 0);
            return KolkataCodes.AIR;
        }
        // The crossing aisles split the bazaar into quarters. Each quarter gets one row along X,
        // set back against the Z aisle, and one row along Z against the X aisle.
        boolean north = z < 21;
        boolean west = x < -26;
        // One row along X facing the Z aisle, one along Z facing the X aisle.
        int axis = north ? 20 : 25;
        int door = north ? 2 : 0;
        int run = west ? -27 : -22;
        int side = west ? 1 : 3;
        // The runs stop one short of the X aisle (-27 / -22) and reach the bazaar's outer edge
        // (-33 / -15).
        int runA = west ? -33 : -21, runB = west ? -28 : -15;
        int c = stallRow(x, y, z, axis, door, runA, runB, true);
        if (c != KolkataCodes.NONE) return c;
        c = stallRow(x, y, z, run, side, north ? 16 : 25,
                north ? 19 : 29, false);
        if (c != KolkataCodes.NONE) return c;
        // goods scattered behind the stalls
        if (y == GROUND && CityPlan.hash(x, z, 232) < 0.18) {
            int[] k = {10, 11, 12, 39};
            return KolkataCodes.prop(
                    k[CityPlan.pick(x, z, 233, k.length)], 0);
        }
        return KolkataCodes.AIR;
    }

    /** A row of stalls in bays of three: a tarp over, posts at the front,
     *  a stall prop with its ghost at ground on the back line. */
    /** {@code ew}: the run lies along X and the door faces Z. */
    private static int stallRow(int x, int y, int z, int axis, int door,
                                int a, int b, boolean ew) {
        int along = ew ? x : z, across = ew ? z : x;
        if (along < a || along > b) return KolkataCodes.NONE;
        // The front (shop) line is the axis shifted one step in the door's direction. Only the
        // axis line and this line carry stall blocks.
        int shop = axis + (ew ? KolkataCodes.dz(door) : KolkataCodes.dx(door));
        if (across != axis && across != shop) return KolkataCodes.NONE;
        // With a -33 to b -28, the offsets 0..5 make bays 0 and 1 of three cells each, and col
        // gives the cell within its bay.
        int bay = Math.floorDiv(along - a, 3), col = Math.floorMod(along - a, 3);
        // A trailing bay with fewer than two cells is dropped, because the stall prop and its
        // ghost need two cells.
        if (a + 3 * bay + 1 > b) return KolkataCodes.NONE; // partial bay left over
        int[] walls = {6, 7, 9, 6, 8};
        int wall = walls[CityPlan.pick(bay + axis * 7, a, 241, walls.length)];
        int[] tarps = {KolkataCodes.W_BLUE, KolkataCodes.W_ORANGE,
            KolkataCodes.W_LBLUE, KolkataCodes.W_YELLOW,
            KolkataCodes.W_GREEN, KolkataCodes.W_RED};
        int tarp = tarps[CityPlan.pick(bay, axis, 242, tarps.length)];
        // The tarp covers cols 0 and 1 and leaves col 2 open, so neighbouring bays read as
        // separate stalls.
        if (y == GROUND + 3) return col == 2 ? KolkataCodes.AIR : tarp;
        if (y > GROUND + 3) return KolkataCodes.NONE;
        if (across == shop) {
            if (col == 0) return KolkataCodes.DARK_OAK_FENCE; // the posts
            if (col == 1 && y == GROUND + 2)
                return KolkataCodes.prop(18, door);
            return KolkataCodes.AIR;
        }
        if (y == GROUND) {
            if (col != 2) {
                // The prop goes in whichever of the first two cells lies on its left, so that its
                // ghost falls into the bay's second cell and not into the gap.
                boolean rightIsPlus = KolkataCodes.right(door) == (ew ? 1 : 2);
                return col == (rightIsPlus ? 0 : 1)
                    ? KolkataCodes.prop(wall, door)
                    : KolkataCodes.ghost(Props.GHOST[wall]);
            }
            return KolkataCodes.AIR;
        }
        return KolkataCodes.AIR;
    }

    // ─── THE BANYAN COURT ────────────────────────────────────────────────
    static final int YX0 = 15, YZ0 = -31, YX1 = 31, YZ1 = -16;

    /** The banyan court: a brick ring round the tree, props and lanterns. */
    private static int banyanAt(int x, int y, int z) {
        final int TX = TREE_X, TZ = TREE_Z;
        int dx = x - TX, dz = z - TZ;
        // This is the horizontal distance from the trunk centre. It drives the brick floor (r <
        // 5), the slab ring (2.5..4.6), the root flare and the crown.
        double r = Math.sqrt(dx * dx + dz * dz);
        if (y == GROUND - 1) {
            return r < 5.0 ? KolkataCodes.P_BRICK
                    : CityPlan.noise(x, z, 3.0, 251) < 0.35
                    ? KolkataCodes.COARSE_DIRT : KolkataCodes.PAVING;
        }
        // The tree is asked first, so its roots and trunk take precedence over the ring, plants
        // and props at ground.
        int c = tree(x, y, z, dx, dz, r);
        if (c != KolkataCodes.NONE) return c;
        // A low ring round the trunk, the court's props, and plants where no prop stands.
        if (y == GROUND) {
            if (r >= 2.5 && r < 4.6) return KolkataCodes.BRICK_SLAB;
            if (x == TX - 7 && z == TZ + 6) return KolkataCodes.prop(8, 1);
            if (x == TX - 7 && z == TZ + 7) return KolkataCodes.ghost(16);
            if (x == TX - 5 && (z == TZ + 6 || z == TZ + 7))
                return KolkataCodes.prop(24, 1);
            if (x == TX + 7 && z == TZ + 7) return KolkataCodes.prop(21, 3);
            if ((x == TX - 6 || x == TX + 6) && (z == TZ - 5 || z == TZ - 4))
                return KolkataCodes.prop(24, x == TX - 6 ? 1 : 3);
            if (x == TX + 3 && z == TZ + 7) return KolkataCodes.prop(3, 1);
            if (x == TX - 3 && z == TZ - 6) return KolkataCodes.prop(25, 0);
            if (r < 9.0 && r >= 4.6 && CityPlan.hash(x, z, 252) < 0.25)
                return KolkataCodes.K_GREEN;
        }
        // Lantern posts at the court's corners.
        boolean corner = (x == TX - 7 || x == TX + 7)
                && (z == TZ - 6 || z == TZ + 7);
        if (corner && y >= GROUND && y <= GROUND + 3)
            return y == GROUND + 3
                    ? KolkataCodes.LANTERN : KolkataCodes.DARK_OAK_FENCE;
        return KolkataCodes.AIR;
    }

    /** The banyan itself, or NONE where it has nothing. */
    private static int tree(int x, int y, int z, int dx, int dz, double r) {
        int h = y - GROUND;
        // Trunk: 3x3 up to +10, its foot corners rooted; a root flare round it.
        if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1 && h >= 0 && h <= 10)
            return h == 0 && Math.abs(dx) + Math.abs(dz) == 2
                    ? KolkataCodes.MANGROVE_ROOTS : KolkataCodes.JUNGLE_LOG;
        // The flare fills the ring between the 3x3 trunk and the slab ring that starts at 2.5.
        if (h == 0 && r < 2.5 && r > 1.4)
            return KolkataCodes.MANGROVE_ROOTS;
        // Arms along the axes and diagonals, rising one block every three out.
        if (h >= 8 && h <= 10) {
            int ax = Math.abs(dx), az = Math.abs(dz);
            boolean diag = ax == az && ax <= 6;
            boolean axis = (ax == 0 || az == 0) && Math.max(ax, az) <= 7;
            // Arms rise one level every three blocks out. At 3 out the level is 9, at 6 it is 10,
            // and at 7 the min keeps it at 10, the trunk's top.
            int want = 8 + (int) (Math.max(ax, az) / 3.0);
            // The r > 1.5 test keeps arms out of the trunk's own 3x3 footprint.
            if ((diag || axis) && h == Math.min(10, want) && r > 1.5)
                return KolkataCodes.val(
                        KolkataCodes.JUNGLE_LOG, ax > az ? 1 : 3);
        }
        // Crown: a flattened ellipsoid of leaves with a few holes near its edge.
        double cy = 12.5;
        double ry = 3.5, rr = 9.5;
        // The ellipsoid is centred 12.5 above ground, reaching 9.5 across and 3.5 up and down. At
        // r 9.5 on the centre plane e is exactly 1, so that ring is left out.
        double e = r * r / (rr * rr) + (h - cy) * (h - cy) / (ry * ry);
        if (e < 1.0 && h >= 9) {
            double n = CityPlan.hash(x * 3 + y, z * 5 - y, 261);
            // Holes are cut only where e is over 0.6, in the outer part of the crown, so the
            // crown's core stays solid.
            return n < 0.12 && e > 0.6 ? KolkataCodes.AIR : KolkataCodes.JUNGLE_LEAVES;
        }
        // Aerial roots hanging from under the crown.
        if (r > 3.5 && r < 8.5 && h >= 1 && h <= 9) {
            double hr = CityPlan.hash(x, z, 262);
            if (hr < 0.06) {
                // Hashes below 0.025 give a root that reaches the ground (reach 0). The rest of
                // the range up to 0.06 gives a root that stops at 4 to 6 above ground with a
                // hanging tip.
                int reach = hr < 0.025 ? 0 : 3 + (int) (hr * 60);
                if (h >= reach)
                    return h == reach && reach > 0
                            ? KolkataCodes.HANGING_ROOTS : KolkataCodes.MANGROVE_ROOTS;
            }
        }
        return KolkataCodes.NONE;
    }

    /** A passage: tarps overhead, strung lights, a few goods on the ground. */
    private static int passageAt(int p, int x, int y, int z) {
        if (y == GROUND - 1)
            return CityPlan.noise(x, z, 3.0, 271) < 0.3
                    ? KolkataCodes.PACKED_MUD : KolkataCodes.PAVING_CRACKED;
        int[] r = PASSAGES[p];
        // A passage's run lies along its longer side. Square passages count as running along X.
        boolean ns = r[3] - r[1] > r[2] - r[0];
        int run = ns ? z : x;
        // Every fourth block along the run is left without a tarp. Picking by run >> 2 gives each
        // four-block stretch one colour.
        if (y == 70 && Math.floorMod(run, 4) != 3) {
            int[] tarps = {KolkataCodes.W_BLUE, KolkataCodes.W_ORANGE,
                KolkataCodes.W_LBLUE, KolkataCodes.W_GREY};
            return tarps[CityPlan.pick(run >> 2, p, 272, tarps.length)];
        }
        if (y == 68 && Math.floorMod(run, 5) == 2)
            return KolkataCodes.prop(17, ns ? 0 : 1);
        if (y == GROUND && CityPlan.hash(x, z, 273) < 0.05)
            return KolkataCodes.prop(CityPlan.hash(x, z, 274) < 0.5 ? 10 : 12, 0);
        return KolkataCodes.AIR;
    }

    // ─── SPECIAL INTERIORS ───────────────────────────────────────────────

    /**
     * A special's interior at column {@code u} along its front and {@code d}
     * back from it; the outer ring is left to the walls.
     */
    static int inside(Special s, int u, int d, int x, int y, int z) {
        int w = s.width(), dep = s.depth(), out = s.out();
        // Column 0, column w - 1, and the front and back rows belong to the walls, so only u
        // 1..w-2 and d 1..dep-2 are filled here. ELECTRICALS (width 8), for example, fills u 1..6.
        if (u <= 0 || u >= w - 1 || d <= 0 || d >= dep - 1) return KolkataCodes.NONE;
        // The tenement is handed off before the height limits below, because its floors reach far
        // above GROUND + 3.
        if (s.kind() == K_TENEMENT) return tenement(s, u, d, x, y, z);
        if (y > GROUND + 3 || y < GROUND - 1) return KolkataCodes.NONE;
        if (y == GROUND - 1)
            return s.kind() == K_CLINIC ? KolkataCodes.C_WHITE
                    : (u + d) % 2 == 0 ? KolkataCodes.DIORITE : KolkataCodes.GRANITE;
        if (y == GROUND + 3) return KolkataCodes.C_LIGHT;
        int h = y - GROUND;
        switch (s.kind()) {
            case K_ELECTRICALS -> {
                if (h == 0 && d == 3 && u >= 1 && u <= w - 3)
                    return KolkataCodes.prop(u == 3 ? 35 : 32, out);
                if (d == dep - 2 && h <= 1) return KolkataCodes.prop(31, out);
                if (d >= 5 && d <= dep - 3 && (u == 1 || u == w - 2) && h <= 1)
                    return KolkataCodes.prop(31, sideFacing(s, u == 1));
                if (h == 0 && d == 5 && u == w - 3) return KolkataCodes.prop(10, out);
                if (h == 2 && (u == 3 && d == 2 || u == 4 && d == 5))
                    return KolkataCodes.prop(18, out);
                if (h == 2 && u == 2 && d == 5) return KolkataCodes.prop(29, out);
                if (h == 2 && d == dep - 2)
                    return u == 3 ? KolkataCodes.sign(45, out)
                            : u == 5 ? KolkataCodes.sign(50, out) : KolkataCodes.C_LIGHT;
                return KolkataCodes.AIR;
            }
            case K_TEA -> {
                if (d == dep - 2 && h == 0) {
                    // the back counter; its two-cell prop sits at u 3..4
                    boolean plus = KolkataCodes.right(out) == (out != 0 && out != 2 ? 2 : 1);
                    if (u != 3 && u != 4)
                        return u == 2 ? KolkataCodes.prop(37, out)
                                : u == w - 2 ? KolkataCodes.prop(28, out) : KolkataCodes.prop(32, out);
                    return u == (plus ? 3 : 4) ? KolkataCodes.prop(8, out) : KolkataCodes.ghost(16);
                }
                if (h == 0 && (u == 2 || u == w - 3) && d >= 2 && d <= dep - 4)
                    return d % 2 == 0 ? KolkataCodes.prop(27, out)
                            : KolkataCodes.prop(24, sideFacing(s, u == 2));
                if (h == 2 && u == w / 2 && (d == 2 || d == 5))
                    return KolkataCodes.prop(d == 2 ? 29 : 18, out);
                if (h == 2 && d == dep - 2)
                    return u == 2 ? KolkataCodes.sign(51, out)
                            : u == 4 ? KolkataCodes.sign(46, out) : KolkataCodes.C_LIGHT;
                return KolkataCodes.AIR;
            }
            case K_PHARMACY -> {
                if (h == 0 && d == 2 && u >= 1 && u <= w - 3) return KolkataCodes.prop(32, out);
                if (d == dep - 2 && h <= 2)
                    return h == 2 ? KolkataCodes.sign(52, out) : KolkataCodes.prop(34, out);
                if ((u == 1 || u == w - 2) && d >= 3 && d <= dep - 3 && h <= 1)
                    return KolkataCodes.prop(34, sideFacing(s, u == 1));
                if (h == 2 && u == w / 2 && d == 3) return KolkataCodes.prop(18, out);
                return KolkataCodes.AIR;
            }
            case K_SWEETS -> {
                if (h == 0 && d == 2 && u >= 1 && u <= w - 3) return KolkataCodes.prop(33, out);
                if (d == dep - 2 && h <= 1)
                    return h == 0 ? KolkataCodes.prop(37, out) : KolkataCodes.AIR;
                if (h == 2 && u == w / 2 && d == 3) return KolkataCodes.prop(18, out);
                if (h == 2 && d == dep - 2) return KolkataCodes.sign(54, out);
                return KolkataCodes.AIR;
            }
            case K_CLINIC -> {
                if (h == 0 && d == dep - 2 && u >= 1 && u <= 2) return KolkataCodes.prop(25, out);
                if (h == 0 && u == w - 2 && d >= 2 && d <= 4)
                    return KolkataCodes.prop(24, sideFacing(s, false));
                if (h <= 1 && d == dep - 2 && u == w - 2) return KolkataCodes.prop(34, out);
                if (h == 0 && d == 3 && u == 2) return KolkataCodes.prop(27, out);
                if (h == 0 && d == 4 && u == 2) return KolkataCodes.prop(26, out);
                if (h == 2 && u == w / 2 && d == 3) return KolkataCodes.prop(18, out);
                if (h == 2 && d == dep - 2 && u == 3) return KolkataCodes.sign(50, out);
                if (h == 0 && d == 2 && u == 4) return KolkataCodes.prop(50, out);
                return KolkataCodes.AIR;
            }
            default -> {
                return KolkataCodes.AIR;
            }
        }
    }

    /** Facing of a side wall's fixtures: the left wall's, or its reverse. */
    private static int sideFacing(Special s, boolean left) {
        // Fronts along X (out 0 or 2) take facing 1 as the left wall's, and fronts along Z take 2.
        // The right wall gets the reverse.
        int plus = s.out() != 0 && s.out() != 2 ? 2 : 1;
        return left ? plus : KolkataCodes.back(plus);
    }

    /**
     * The tenement: a ground story of six and floors of four above it, a
     * switchback stair in the columns {@code u >= 4}, flats in {@code u <= 3}.
     */
    private static int tenement(Special s, int u, int d, int x, int y, int z) {
        int dep = s.depth();
        int floors = s.floors();
        int first = 69;
        // With four floors, the roof is at 69 + 16 = 85. The ground story runs from 63 to 68, and
        // each floor above takes four blocks starting at 69.
        int roof = first + 4 * floors;
        if (y < GROUND - 1 || y > roof) return KolkataCodes.NONE;
        if (y == GROUND - 1)
            return (u + d) % 2 == 0 ? KolkataCodes.STONE_BRICKS : KolkataCodes.POLISHED_DEEPSLATE;
        // At y 75, level = 1 + (75 - 69) / 4 = 2 and base = 73, so h is 2. For level 0 the base is
        // the ground floor course.
        int level = y < first ? 0 : 1 + (y - first) / 4;
        int base = level == 0 ? GROUND - 1 : first + 4 * (level - 1);
        int h = y - base;
        int inward = KolkataCodes.back(s.out());
        int outward = s.out();
        // The flight rising from this level: inward on even levels, outward on odd.
        if (level <= floors) {
            int rise = level == 0 ? 6 : 4;
            boolean even = level % 2 == 0;
            // Flights alternate between columns: even levels climb inward in u >= 6 from d 2, and
            // odd levels climb outward in u 4..5 from d 7. The top tread of each flight is one
            // below the next level's floor.
            if (even ? u >= 6 : u == 4 || u == 5) {
                int i = even ? d - 2 : 5 - d;
                if (i >= 0 && i < rise) {
                    // Each tread is one above the last, and the cells beneath a tread, down to the
                    // level's floor, are filled solid.
                    int sy = base + 1 + i;
                    if (y == sy)
                        return KolkataCodes.f(KolkataCodes.STONE_BRICK_STAIRS, even ? inward : outward);
                    if (y > base && y < sy) return KolkataCodes.STONE_BRICKS;
                }
            }
        }
        // Floor course: open over the top of the flight below.
        if (h == 0 && level >= 1) {
            int pl = level - 1;
            int prise = pl == 0 ? 6 : 4;
            boolean peven = pl % 2 == 0;
            if (peven ? u >= 6 : u == 4 || u == 5) {
                int i = peven ? d - 2 : 5 - d;
                // The top tread of the flight below reaches this floor course, and the three cells
                // before it along the flight are opened up for headroom.
                if (i == prise - 1)
                    return KolkataCodes.f(KolkataCodes.STONE_BRICK_STAIRS, peven ? inward : outward);
                if (i >= prise - 4 && i < prise) return KolkataCodes.AIR;
            }
            if (level > floors) return KolkataCodes.NONE;
            // Over the flats (u <= 3, d >= 3) the floor course is left to whatever else builds
            // there, except on level 2, which gets planks.
            return u <= 3 && d >= 3 && level != 2 ? KolkataCodes.NONE : KolkataCodes.SPRUCE_PLANKS;
        }
        if (level > floors) return KolkataCodes.NONE;
        if (u >= 4) {
            if (h == (level == 0 ? 4 : 3) && u == 4 && d == 7)
                return KolkataCodes.prop(18, outward);
            return KolkataCodes.AIR;
        }
        if (level == 0) {
            if (h == 1 && u == 1 && d == 3) return KolkataCodes.prop(3, outward);
            if (h == 2 && u == 1 && d == 5) return KolkataCodes.prop(19, sideFacing(s, true));
            if (h == 1 && u == 2 && d == dep - 2) return KolkataCodes.prop(39, outward);
            return h <= 5 ? KolkataCodes.AIR : KolkataCodes.NONE;
        }
        // The landing in front of each flat.
        if (d <= 2)
            return h == 3 && u == 2 && d == 2 ? KolkataCodes.prop(18, outward) : KolkataCodes.AIR;
        // Only the flat on level 2 is furnished.
        if (level == 2) {
            if (d == 3) return u == 2 && h <= 2 ? KolkataCodes.AIR : s.plaster();
            if (h == 1 && u == 1 && (d == 5 || d == 6))
                return KolkataCodes.prop(25, sideFacing(s, true));
            if (h == 1 && u == 3 && d == dep - 2) return KolkataCodes.prop(28, outward);
            if (h == 1 && u == 3 && d == 4) return KolkataCodes.prop(40, outward);
            if (h == 1 && u == 2 && d == dep - 2) return KolkataCodes.prop(39, outward);
            if (h == 3 && u == 2 && d == 5) return KolkataCodes.prop(29, outward);
            if (h == 2 && u == 1 && d == 4) return KolkataCodes.sign(50, sideFacing(s, true));
            if (h == 3 && u == 1 && d == 6) return KolkataCodes.prop(18, outward);
            return KolkataCodes.AIR;
        }
        // On unfurnished levels, the flat is closed off at d 3 by a plastered wall with a trapdoor
        // at u 2.
        if (d == 3)
            return u == 2 && h >= 1 && h <= 2
                    ? KolkataCodes.f(KolkataCodes.JUNGLE_TRAPDOOR, outward) | 0x2000
                    : s.plaster();
        return KolkataCodes.NONE;
    }

    /** The street front of the tenement or the clinic at column {@code u}. */
    static int front(Special s, int u, int y, int x, int z) {
        int w = s.width();
        if (u <= 0 || u >= w - 1 || y < GROUND || y > GROUND + 3) return KolkataCodes.NONE;
        int h = y - GROUND;
        if (s.kind() == K_TENEMENT) {
            // Columns 4..6 are an open bay, three high, in front of the stair, and the door at u 3
            // faces into the building.
            if (u >= 4 && u <= 6)
                return h <= 2 ? KolkataCodes.AIR : h == 3 ? s.plaster() : KolkataCodes.NONE;
            if (u == 3 && h <= 1)
                return KolkataCodes.f(KolkataCodes.DARK_OAK_DOOR, KolkataCodes.back(s.out()))
                        | (h == 1 ? 1 << 12 : 0) | 0x2000;
            return h <= 2 ? s.plaster() : KolkataCodes.NONE;
        }
        if (s.kind() == K_CLINIC) {
            if (h == 3) {
                // a three-part sign centred over the front
                int i = u - (w - 3) / 2;
                if (i >= 0 && i < 3)
                    return KolkataCodes.sign(39 + (s.out() != 0 && s.out() != 1 ? i : 2 - i), s.out());
                return s.plaster();
            }
            if (h == 2)
                return KolkataCodes.f(KolkataCodes.IRON_TRAPDOOR, KolkataCodes.back(s.out())) | 0x2000;
            return KolkataCodes.AIR;
        }
        return KolkataCodes.NONE;
    }
}
