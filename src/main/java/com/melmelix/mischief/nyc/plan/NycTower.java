/*
 * Builds a tower one column at a time: fill writes a column's ground, forecourt, lobby, glass
 * shaft, flaring upper storeys and two-storey head by absolute height, and overlay adds the
 * cantilevered platform in front of the head. Footprints come from the chamfered-box tests inBox,
 * inShaft, inHead and inFlare. Edge tests compare a cell with its four side neighbours to choose
 * facade blocks over interior ones. Rib columns every six cells are phased from ACC_X and from
 * ACC_Z or ACC_Z - 3. landmarks reports named positions in the same coordinates, and all methods
 * are static, sharing only the constants.
 */
package com.melmelix.mischief.nyc.plan;

import java.util.Map;

/**
 * The tower: a chamfered glass shaft with marble ribs over a marble lobby,
 * flaring out below the soffit into a wider two-storey penthouse head with a
 * roof deck, fins and a mast, plus a cantilevered platform in front of the
 * head's door.
 */
public final class NycTower {
    private NycTower() {}

    static final int G = 64;
    public static final int X0 = 18, X1 = 44, Z0 = 17, Z1 = 49;      // shaft cells 27x33
    /**
     * The head overhangs the shaft by two cells east and west and six at the front (HZ0 = Z0 - 6),
     * but is flush at the back because HZ1 equals Z1; inFlare widens by exactly these amounts.
     */
    public static final int HX0 = 16, HX1 = 46, HZ0 = 11, HZ1 = 49; // head cells 31x39
    static final int CH = 4;                        // 4-wide corner chamfers
    public static final int LOBBY_FLOOR = G;        // 64
    public static final int LOBBY_TOP = G + 16;     // 80
    public static final int SOFFIT = 254;           // underside of the head
    /**
     * SOFFIT to PH1 leaves a three-cell band (255 to 257); PH1 to PH2 and PH2 to ROOF are nine
     * cells each, giving eight open rows per penthouse level.
     */
    public static final int PH1 = 258;              // lower penthouse floor
    public static final int PH2 = 267;              // upper penthouse floor
    public static final int ROOF = 276;             // roof deck
    /**
     * Centred on ACC_X with six cells either side, the platform runs from z = -8 to HZ0 - 1 = 10,
     * wholly in front of the head.
     */
    public static final int PLATFORM_X0 = 25, PLATFORM_X1 = 37;
    public static final int PLATFORM_TIP_Z = -8;
    /**
     * ACC_X and ACC_Z are the origin of the rib, tile and lamp grids and the centre of the roof
     * ring, so moving them shifts all of those patterns together.
     */
    public static final int ACC_X = 31, ACC_Z = 33;
    public static final int ACC_R = CH;

    /**
     * ARENA[4], ROOF + 36 = 312, bounds the mast in roof(): the bars stop at 309 and the lightning
     * rod sits at 310.
     */
    public static final int[] ARENA = {14, SOFFIT, -11, HZ1 - 1, ROOF + 36, 54};

    /**
     * Each entry is x, y, z at a block centre (the +.5) with y one above a floor; "tower" gets x =
     * (18 + 44) / 2 + .5 = 31.5, because the integer division happens before the half is added.
     */
    static void landmarks(Map<String, double[]> l) {
        l.put("tower", new double[]{(X0 + X1) / 2 + .5, G + .5, 8.5});
        l.put("tower_lobby", new double[]{ACC_X + .5, LOBBY_FLOOR + 1.0, Z0 + 6.5});
        l.put("tower_penthouse", new double[]{ACC_X + .5, PH1 + 1.0, Z0 + 11.5});
        l.put("tower_bar", new double[]{37 + .5, PH1 + 1.0, 40 + .5});
        l.put("tower_platform", new double[]{ACC_X + .5, PH1 + 1.0, LAND_Z + .5});
        l.put("tower_roof_accelerator", new double[]{ACC_X + .5, ROOF + 1.0, ACC_Z + .5});
        l.put("tower_penthouse_upper", new double[]{ACC_X + .5, PH2 + 1.0, Z0 + 11.5});
        l.put("tower_balcony", new double[]{ACC_X + .5, PH2 + 1.0, Z1 - 2.5});
    }

    // ---------------------------------------------------------- geometry ---

    /** Rectangle with its four corners chamfered by {@code ch} cells. */
    static boolean inBox(int x, int z, int bx0, int bz0, int bx1, int bz1, int ch) {
        if (x < bx0 || x > bx1 || z < bz0 || z > bz1) return false;
        // A cell is cut when its Manhattan distance to any corner is below ch; with ch = 4 the
        // sums 0 to 3 go, dropping 1 + 2 + 3 + 4 = 10 cells per corner, so shaft cell (21,17) with
        // dw + dn = 3 is out and (22,17) is in.
        int dw = x - bx0, de = bx1 - x, dn = z - bz0, ds = bz1 - z;
        return dw + dn >= ch && dw + ds >= ch && de + dn >= ch && de + ds >= ch;
    }

    public static boolean inShaft(int x, int z) { return inBox(x, z, X0, Z0, X1, Z1, CH); }
    public static boolean inHead(int x, int z) { return inBox(x, z, HX0, HZ0, HX1, HZ1, CH); }

    /**
     * Only side neighbours are tested, so each chamfer diagonal gives a one-cell stepped edge: the
     * cells with corner sum 4 have a sum-3 neighbour outside, while sum-5 cells do not.
     */
    static boolean shaftEdge(int x, int z) {
        return inShaft(x, z) && (!inShaft(x + 1, z) || !inShaft(x - 1, z)
                || !inShaft(x, z + 1) || !inShaft(x, z - 1));
    }

    static boolean headEdge(int x, int z) {
        return inHead(x, z) && (!inHead(x + 1, z) || !inHead(x - 1, z)
                || !inHead(x, z + 1) || !inHead(x, z - 1));
    }

    /**
     * True within corner distance 5 but strictly off all four straight sides, so on an envelope it
     * picks the diagonal facet cells while straight-face cells, with a zero side distance, stay
     * false.
     */
    static boolean chamfer(int x, int z, int bx0, int bz0, int bx1, int bz1) {
        int dw = x - bx0, de = bx1 - x, dn = z - bz0, ds = bz1 - z;
        return Math.min(Math.min(dw + dn, dw + ds), Math.min(de + dn, de + ds)) <= 5
                && Math.min(dw, de) > 0 && Math.min(dn, ds) > 0;
    }

    // ----------------------------------------------------------- shell ---

    /** Fills one column: forecourt outside the shaft, then lobby, shaft
     *  envelope and flare up to the soffit, then the head above it. */
    static void fill(NycPlan.Col c, NycGrid.Lot lot, int x, int z) {
        // Written first because forecourt overwrites this cell with walkway for every column
        // outside the shaft.
        c.set(G - 1, NycCodes.STONE);
        boolean shaft = inShaft(x, z), head = inHead(x, z);
        // Head-only overhang columns still get forecourt paving, then start building at FLARE0
        // instead of the lobby floor.
        if (!shaft) forecourt(c, lot, x, z);
        if (!shaft && !head) return;
        int from = shaft ? LOBBY_FLOOR : FLARE0;
        // Below FLARE0 only shaft columns reach this loop; above it, cells outside the current
        // flare footprint are not written.
        for (int y = from; y < SOFFIT; y++) {
            if (y >= FLARE0) {
                if (!inFlare(x, z, y)) continue;
                // lip is true on cells inside the footprint at y but not at y - 1, the underside
                // of each outward flare step, and those get marble.
                boolean re = flareEdge(x, z, y), lip = !inFlare(x, z, y - 1);
                c.set(y, lip ? RIB : (re ? flareFace(x, z, y) : shaftInside(x, z, y)));
            } else {
                c.set(y, shaftEdge(x, z) ? shaftFace(x, z, y) : shaftInside(x, z, y));
            }
        }
        if (head) head(c, x, z);
    }

    static final int GLASS_BODY = NycCodes.G_BLUE, GLASS_DARK = NycCodes.G_DBLUE;
    static final int RIB = NycCodes.MARBLE, SKY_BAND = NycCodes.MARBLE, LOUVRE = NycCodes.SMOOTH_BASALT;
    /** First storey of the flare, where the shaft widens toward the head. */
    static final int FLARE0 = 236;
    public static final int WALL_HALF = 5;
    public static final int LAND_Z = 0;

    /** Footprint at height y: the shaft box, widening over 18 storeys from
     *  {@link #FLARE0} toward the head box. */
    static boolean inFlare(int x, int z, int y) {
        if (y < FLARE0) return inShaft(x, z);           // below the flare: plain shaft
        // t rises by 1/18 per storey and reaches 1 at y = 253, SOFFIT - 1, where the box equals
        // the head box x 16..46, z 11..49; at y = 244, t = 0.5 gives x 17..45, z 14..49, and
        // rounding keeps y = 236 identical to the shaft.
        double t = Math.min(1.0, (y - FLARE0 + 1) / 18.0);
        int x0 = (int) Math.round(X0 - 2.0 * t), x1 = (int) Math.round(X1 + 2.0 * t);
        int z0 = (int) Math.round(Z0 - 6.0 * t), z1 = (int) Math.round(Z1 + 0.0 * t);
        return inBox(x, z, x0, z0, x1, z1, CH);
    }

    /**
     * Unlike shaftEdge this does not check that the cell itself is inside, so callers test inFlare
     * first, as fill does.
     */
    static boolean flareEdge(int x, int z, int y) {
        return !inFlare(x + 1, z, y) || !inFlare(x - 1, z, y)
                || !inFlare(x, z + 1, y) || !inFlare(x, z - 1, y);
    }

    private static int flareFace(int x, int z, int y) {
        if (y >= SOFFIT - 2) return LOUVRE;             // into the soffit
        // ns marks front/back exposure and we side exposure; both are true on the stepped chamfer
        // cells, which become posts.
        boolean ns = !inFlare(x, z - 1, y) || !inFlare(x, z + 1, y);
        boolean we = !inFlare(x - 1, z, y) || !inFlare(x + 1, z, y);
        if (ns && we) return RIB;                       // corner posts
        // Phasing along x on front and back and along z on the sides matches shaftFace, so flare
        // ribs continue the shaft's rib columns.
        int f = ns ? x - ACC_X : z - ACC_Z;
        if (Math.floorMod(f, 6) == 0) return RIB;       // rib columns
        // The dark row every fourth y from LOBBY_TOP follows the shaft storeys; y = 236 gives 156
        // % 4 = 0, so dark.
        return (y - LOBBY_TOP) % 4 == 0 ? GLASS_DARK : GLASS_BODY;
    }

    static void overlay(NycPlan.Col c, int x, int z) {
        // The rectangle ends at z = HZ0 - 1, so the platform never overlaps head cells written by
        // fill.
        if (x >= PLATFORM_X0 && x <= PLATFORM_X1 && z >= PLATFORM_TIP_Z && z < HZ0)
            platform(c, x, z);
    }

    // ------------------------------------------------------- forecourt ---

    private static void forecourt(NycPlan.Col c, NycGrid.Lot lot, int x, int z) {
        // Paving switches to granite wherever x + z is a multiple of 6, giving diagonal stripes.
        c.set(G - 1, NycCodes.WALK);
        c.set(G, Math.floorMod(x + z, 6) == 0 ? NycCodes.GRANITE_SLAB : NycCodes.DIORITE_SLAB);
        // Entrance canopy over x 26..36, z 12..16: roofed at G + 8, marble trim on the three outer
        // sides, with poles at the two front corners.
        if (x >= X0 + 8 && x <= X1 - 8 && z >= Z0 - 5 && z < Z0) {
            boolean trim = x == X0 + 8 || x == X1 - 8 || z == Z0 - 5;
            c.set(G + 8, trim ? RIB : NycCodes.G_WHITE);
            if (z == Z0 - 5 && (x == X0 + 8 || x == X1 - 8)) c.fill(G + 1, G + 7, NycCodes.POLE_WALL);
        } else if (x <= X0 - 2 && z >= Z0 + 1 && z <= Z1 - 1) {
            // west planting strip: a tree every eight cells, hedges beside it
            int r = (z - (Z0 + 1)) % 8;
            // r is the row within each eight-row block from z = Z0 + 1; rows 0 to 2 at x = X0 - 3
            // get soil, and the trunk is at r = 1, so z = 19, 27, 35 and so on.
            if (x == X0 - 3 && r <= 2) {
                c.set(G, NycCodes.GRANITE); c.set(G - 1, NycCodes.DIRT);
                if (r == 1) {                       // tree
                    c.set(G, NycCodes.GRASS);
                    c.fill(G + 1, G + 4, NycCodes.OAK_LOG | 0x100000);
                    c.fill(G + 5, G + 7, NycCodes.LEAVES_LIGHT);
                } else {                            // hedge under the crown
                    c.set(G + 1, NycCodes.HEDGE);
                    c.fill(G + 5, G + 6, NycCodes.LEAVES_LIGHT);
                }
            } else if (x >= X0 - 4 && x <= X0 - 2 && r <= 2
                    && Math.abs(z - (Z0 + 1 + ((z - (Z0 + 1)) / 8) * 8 + 1)) <= 1) {
                // Leaves over the two neighbouring columns at crown height, widening the crown
                // across the strip.
                c.fill(G + 5, G + 6, NycCodes.LEAVES_LIGHT);
            }
        } else if (z >= Z1 + 2 && x >= X0 && x <= X1) {
            // Back hedge at z = Z1 + 3, with a gap wherever x is a multiple of 5.
            if (z == Z1 + 3 && Math.floorMod(x, 5) != 0) {
                c.set(G, NycCodes.GRANITE); c.set(G + 1, NycCodes.HEDGE);
            }
        } else if (z == Z0 - 4 && (x == X0 + 1 || x == X0 + 2 || x == X1 - 2 || x == X1 - 1)) {
            c.set(G, NycCodes.face(NycCodes.BLACKSTONE_STAIRS, 2)); // door stoops
        }
    }

    // --------------------------------------------------------- the shell ---

    private static int shaftFace(int x, int z, int y) {
        // ch marks diagonal facet cells; ns covers only the straight front and back faces, so the
        // rib phase f runs along x there and along z on the sides and diagonals.
        boolean ch = chamfer(x, z, X0, Z0, X1, Z1);
        boolean ns = !ch && (z == Z0 || z == Z1);
        int f = ns ? x - ACC_X : z - ACC_Z;
        if (y == G) return NycCodes.BLACK_GRANITE;
        if (y < LOBBY_TOP) {
            // Seven cells on the straight front face (x 28..34) open from 64 to 68 with a marble
            // mullion at x = 31, and a lintel at 69.
            if (z == Z0 && !ch && x >= ACC_X - 3 && x <= ACC_X + 3) {
                if (y <= LOBBY_FLOOR + 4) return x == ACC_X ? RIB : NycCodes.NONE;  // door
                if (y == LOBBY_FLOOR + 5) return RIB;                                // lintel
            }
            // Lobby glass between the six-cell ribs, with one white band at y = 72.
            if (!ch && Math.floorMod(f, 6) != 0) {
                if (y == LOBBY_FLOOR + 8) return NycCodes.G_WHITE;    // view band
                return NycCodes.GLASS;                                // lobby glazing
            }
            return RIB;                                               // pilaster / corner
        }
        if (y >= SOFFIT - 2) return LOUVRE;
        // Above the lobby the facade is cut into 4-cell storeys; fl is the storey and in the row
        // within it, so y = 116 gives dy 36, fl 9, in 0 and a sky band, with the next at y = 156.
        int dy = y - LOBBY_TOP, fl = dy / 4, in = dy % 4;
        if (ch) return RIB;                                           // corner posts
        if (fl % 10 == 9 && in == 0) return SKY_BAND;                 // band every tenth floor
        if (Math.floorMod(f, 6) == 0) return RIB;                     // rib columns
        // Spandrel rows are dark only on even storeys: y = 80 is dark, y = 84 is not.
        return in == 0 && fl % 2 == 0 ? GLASS_DARK : GLASS_BODY;
    }

    /**
     * Service core x 26..36, z 39..47: marble with lift doors in the lobby, solid slab above it.
     */
    private static boolean core(int x, int z) { return x >= ACC_X - 5 && x <= ACC_X + 5 && z >= Z0 + 22 && z <= Z0 + 30; }

    private static int shaftInside(int x, int z, int y) {
        if (y < LOBBY_TOP) return lobby(x, z, y);
        if (core(x, z)) return NycCodes.C_LIGHT;                      // solid service core
        int dy = y - LOBBY_TOP;
        // Slabs at every fourth y from LOBBY_TOP line up with the facade spandrels, with open
        // storeys between.
        if (dy % 4 == 0) {
            // Lamp candidates sit on a 6-cell grid offset by 2 and are kept when NycGrid.hash,
            // keyed by storey and 12-cell block, returns below 0.60.
            if (Math.floorMod(x - 2, 6) == 0 && Math.floorMod(z - 2, 6) == 0
                    && NycGrid.hash(dy / 4, x / 12 + z / 12 * 7, 601L) < 0.60)
                return NycCodes.LAMP_SEA;                             // scattered floor lamps
            return NycCodes.C_LIGHT;
        }
        return NycCodes.NONE;
    }

    // ------------------------------------------------------- the lobby ---

    private static int lobby(int x, int z, int y) {
        // Only interior lobby cells get here; envelope cells go through shaftFace.
        int cx = ACC_X, dw = Math.abs(x - cx);
        if (y == G) {                                                 // inlaid floor grid
            // Marble lines every 8 cells, phased from ACC_X and Z0.
            boolean rib = Math.floorMod(x - cx, 8) == 0 || Math.floorMod(z - Z0, 8) == 0;
            return rib ? NycCodes.MARBLE : NycCodes.BLACK_GRANITE;
        }
        // The top lobby row, 79, is open in every interior column, core included, right under the
        // LOBBY_TOP slab from shaftInside.
        if (y == LOBBY_TOP - 1) return NycCodes.NONE;
        if (core(x, z)) {                                             // the service core
            // Three lift doors at x 28, 31 and 34 on the core's front, occupying 65 and 66 since y
            // = G returned above.
            if (z == Z0 + 22 && (x == cx - 3 || x == cx || x == cx + 3) && y <= G + 2)
                return NycCodes.face(NycCodes.STEEL_DOOR, 0) | (y == G + 2 ? 4096 : 0);
            if (z == Z0 + 22 && y == G + 4 && x >= cx - 4 && x <= cx + 4) return NycCodes.LAMP_PEARL;
            return NycCodes.MARBLE;
        }
        // Mezzanine floor at 72 on two side galleries (x up to 21 and from 41, z 19..28), with a
        // glass rail one cell inward at x 22 and 40.
        int mz = LOBBY_TOP - 8;                                       // mezzanine gallery level
        boolean mezz = (x <= cx - 10 || x >= cx + 10) && z >= Z0 + 2 && z <= Z0 + 11;
        if (mezz && y == mz) return NycCodes.MARBLE;
        if (y == mz + 1 && (x == cx - 9 || x == cx + 9) && z >= Z0 + 2 && z <= Z0 + 11)
            return NycCodes.PANE_CLEAR | 0x28000;                     // glass rail at the edge
        if (mezz && y == mz + 1 && (x == cx - 12 || x == cx + 12) && z == Z0 + 7)
            return NycCodes.POTTED_BAMBOO;
        if ((x == cx - 11 || x == cx - 10 || x == cx + 10 || x == cx + 11) && z >= Z0 + 12 && z <= Z0 + 19) {
            // One step per row toward the front: z = 36 gives y = 65 and z = 29 gives 72, the
            // gallery level; this test precedes the seating branch, so at dw 10 and 11 the stair
            // wins for z 29..33.
            int k = Z0 + 19 - z;                                      // stairs up to the mezzanine
            if (y == G + 1 + k) return NycCodes.face(NycCodes.MARBLE_STAIRS, 0);
            return NycCodes.NONE;
        }
        if (y <= G + 2 && z >= Z0 + 8 && z <= Z0 + 10 && dw <= 7) {  // reception desk
            // The desk curves back: front row z = 25 spans dw 0..5, then single cells at dw 6 on z
            // 26 and dw 7 on z 27; row 65 is white, row 66 marble slab with black at dw 2.
            boolean desk = (z == Z0 + 8 && dw <= 5) || (z == Z0 + 9 && dw == 6) || (z == Z0 + 10 && dw == 7);
            if (desk) return y == G + 1 ? NycCodes.C_WHITE
                    : (z == Z0 + 8 && dw % 4 == 2 ? NycCodes.C_BLACK : NycCodes.MARBLE_SLAB);
            if (z == Z0 + 10 && dw <= 5 && dw % 3 == 1 && y == G + 1)
                return NycCodes.face(NycCodes.BLACKSTONE_STAIRS, 2);
            return NycCodes.NONE;
        }
        if (z == Z0 + 13 && dw <= 5 && y <= LOBBY_TOP - 5)            // glass screen behind the desk
            return y == LOBBY_TOP - 5 || dw == 5 ? RIB : NycCodes.G_WHITE;
        if (z == Z0 + 14 && dw < 5 && y <= LOBBY_TOP - 6)             // lamps behind the screen
            return y % 3 == 0 && dw % 3 == 1 ? NycCodes.LAMP_PEARL : NycCodes.NONE;
        if (y == G + 1 && z >= Z0 + 12 && z <= Z0 + 16 && dw >= 9 && dw <= 12) {   // flanking seating
            // The facing codes are swapped between the west and east halves so the two sides
            // mirror each other.
            int side = x < cx ? -1 : 1;
            if (dw == 12) return NycCodes.face(NycCodes.BLACKSTONE_STAIRS, side < 0 ? 3 : 1);
            if (dw == 9) return NycCodes.face(NycCodes.BLACKSTONE_STAIRS, side < 0 ? 1 : 3);
            if (z == Z0 + 14) return NycCodes.BLACKSTONE_SLAB | 1 << 12;
            return NycCodes.GRAY_CARPET;
        }
        if (z == Z0 + 20 && dw <= 8 && y == G + 1 && Math.floorMod(x, 2) == 1)        // post row
            return NycCodes.POLE_WALL;
        if (y == G + 1 && z == Z0 + 1 && (dw == 5 || dw == 9))
            return NycCodes.POTTED_BAMBOO;
        return NycCodes.NONE;
    }

    // ----------------------------------------------------------- head ---

    private static void head(NycPlan.Col c, int x, int z) {
        // f runs along x on front and back and from ACC_Z - 3 = 30 on the sides, the same z origin
        // as the ceiling lamp grid.
        boolean he = headEdge(x, z), ch = chamfer(x, z, HX0, HZ0, HX1, HZ1);
        boolean ns = !ch && (z == HZ0 || z == HZ1);
        int f = ns ? x - ACC_X : z - (ACC_Z - 3);
        // y=SOFFIT: the soffit, stepping out from the shaft walls.
        c.set(SOFFIT, he ? RIB : NycCodes.C_LIGHT);
        // Band rows 255..257: louvres on the outline with a lamp line at 256, solid fill inside.
        for (int y = SOFFIT + 1; y < PH1; y++)
            c.set(y, he ? (y == PH1 - 2 ? NycCodes.LAMP_SEA : LOUVRE) : NycCodes.C_LIGHT);
        c.set(PH1, he ? RIB : ph1Floor(x, z));
        for (int y = PH1 + 1; y < PH2; y++) {
            if (he) {
                // Penthouse door: five cells (x 29..33) on the straight front face, rows 259..261,
                // facing the platform.
                boolean door = z == HZ0 && !ch && x >= ACC_X - 2 && x <= ACC_X + 2 && y <= PH1 + 3;
                c.set(y, door ? NycCodes.NONE
                        : !ch && Math.floorMod(f, 6) != 0 && y != PH2 - 1 ? NycCodes.GLASS : RIB);
            } else c.set(y, ph1(x, z, y));
        }
        c.set(PH2, he ? RIB : ph2Floor(x, z));
        // The deck is z > 43, behind the glass wall that ph2 draws at z = 43.
        boolean deck = z > Z1 - 6;                         // open deck at the back
        for (int y = PH2 + 1; y < ROOF; y++) {
            if (he) {
                // Around the deck the outline is a white parapet at 268 with rib posts every sixth
                // cell and open air above; elsewhere glass with a rib row at 275.
                if (deck && !ch && (z == HZ1 || x == HX0 || x == HX1))
                    c.set(y, y == PH2 + 1 ? NycCodes.G_WHITE : (Math.floorMod(f, 6) == 0 ? RIB : NycCodes.NONE));
                else c.set(y, !ch && Math.floorMod(f, 6) != 0 && y != PH2 + 8 ? NycCodes.GLASS : RIB);
            } else c.set(y, ph2(x, z, y));
        }
        roof(c, x, z, he, ch);
    }

    // --------------------------------------------- penthouse floors ---

    private static boolean pit(int x, int z) { return x >= ACC_X - 7 && x <= ACC_X + 7 && z >= HZ0 + 4 && z <= HZ0 + 14; }
    /**
     * Core at the back of PH1: x 28..34 from z 44 to the head's back.
     */
    private static boolean ph1Core(int x, int z) { return x >= ACC_X - 3 && x <= ACC_X + 3 && z >= Z1 - 5; }

    private static int ph1Floor(int x, int z) {
        if (pit(x, z)) {                                              // sunken lounge
            boolean rim = x == ACC_X - 7 || x == ACC_X + 7 || z == HZ0 + 4 || z == HZ0 + 14;
            // The front rim's middle cells x 30..32 are flat slabs as the way in; other rim cells
            // are steps facing inward, corners taking the front or back facing.
            if (rim && z == HZ0 + 4 && x >= ACC_X - 1 && x <= ACC_X + 1) return NycCodes.MARBLE_SLAB;
            if (rim) { int dir = z == HZ0 + 4 ? 0 : z == HZ0 + 14 ? 2 : (x == ACC_X - 7 ? 3 : 1);
                return NycCodes.face(NycCodes.MARBLE_STAIRS, dir); } // steps down, all faces
            if (x >= ACC_X - 2 && x <= ACC_X + 2 && z >= HZ0 + 8 && z <= HZ0 + 10)
                return NycCodes.BLACKSTONE_SLAB | 1 << 12;            // low table
            // A grey carpet ring one cell inside the rim frames white carpet.
            return (x == ACC_X - 6 || x == ACC_X + 6 || z == HZ0 + 5 || z == HZ0 + 13)
                    ? NycCodes.GRAY_CARPET : NycCodes.WHITE_CARPET;
        }
        if (x >= X0 && x <= X0 + 2 && z >= Z0 + 13 && z <= Z0 + 20) return NycCodes.NONE; // stairwell to PH2
        // Black lines every 6 cells from ACC_X in x and where z - Z0 + 11 is a multiple of 6,
        // which is z = 12, 18, 24 and so on.
        boolean tile = Math.floorMod(x - ACC_X, 6) == 0 || Math.floorMod(z - Z0 + 11, 6) == 0;
        return tile ? NycCodes.BLACK_GRANITE : NycCodes.DEEPSLATE_POLISHED;
    }

    private static int ceiling(int x, int z) {
        // A lamp where both offsets from (ACC_X, ACC_Z - 3) are 2 mod 5, for example at (33, 32).
        return Math.floorMod(x - ACC_X, 5) == 2 && Math.floorMod(z - (ACC_Z - 3), 5) == 2
                ? NycCodes.LAMP_PEARL : NycCodes.C_WHITE;
    }

    /* PH1 = y 259..266: sunken lounge, stair up to PH2, service core with
     * doors, the bar along the east side and a seating nook. */
    private static int ph1(int x, int z, int y) {
        // head() calls this for dy 1..8; dy 8 (266) is the ceiling, left open over the stairwell
        // and the core.
        int dy = y - PH1;
        if (dy == 8 && (x < X0 || x > X0 + 2 || z < Z0 + 13 || z > Z0 + 20) && !ph1Core(x, z))
            return ceiling(x, z);
        if (ph1Core(x, z)) {
            // Two steel doors at x 30 and 32 on the core's front, dy 1 and 2.
            if (z == Z1 - 5 && (x == ACC_X - 1 || x == ACC_X + 1) && dy <= 2)
                return NycCodes.face(NycCodes.STEEL_DOOR, 0) | (dy == 2 ? 4096 : 0);
            if (z == Z1 - 5 && dy == 4 && x >= ACC_X - 2 && x <= ACC_X + 2)
                return NycCodes.LAMP_PEARL;                            // lamps over the doors
            return NycCodes.MARBLE;
        }
        if (x >= X0 && x <= X0 + 2 && z >= Z0 + 13 && z <= Z0 + 20) {
            // Step at dy = d + 1, so z = 30 is at 259 and z = 37 at 266; ph2Floor leaves z 33..37
            // open above these steps.
            int d = z - (Z0 + 13);
            if (dy == d + 1) return NycCodes.face(NycCodes.MARBLE_STAIRS, 2);
            return NycCodes.NONE;
        }
        // Rail one cell east of the stair, one above each step.
        if (x == X0 + 3 && z >= Z0 + 13 && z <= Z0 + 20 && dy == z - (Z0 + 13) + 2)
            return NycCodes.PANE_CLEAR | 0x28000;                     // stair rail
        if (pit(x, z)) {
            boolean rim = x == ACC_X - 7 || x == ACC_X + 7 || z == HZ0 + 4 || z == HZ0 + 14;
            if (rim) return NycCodes.NONE;
            // Pit columns stay open except a flower pot on the table centre (31, 20), one above
            // the floor.
            if (dy == 1) return x >= ACC_X - 2 && x <= ACC_X + 2 && z >= HZ0 + 8 && z <= HZ0 + 10
                    ? (x == ACC_X && z == HZ0 + 9 ? NycCodes.FLOWER_POT : NycCodes.NONE) : NycCodes.NONE;
            return NycCodes.NONE;
        }
        // Bar zone: z 34..46, from x 40 east to the head edge.
        if (z >= Z0 + 17 && z <= Z0 + 29 && x >= ACC_X + 9) return bar(x, z, dy);      // bar
        // Nook x 21..25, z 39..43: table on x 22..24, chairs at x 21 and 25 on odd z, and candle
        // and lantern over (23, 41).
        if (x >= X0 + 3 && x <= X0 + 7 && z >= Z0 + 22 && z <= Z0 + 26) {              // seating nook
            if (x >= X0 + 4 && x <= X0 + 6 && dy == 1) return NycCodes.DARK_OAK_SLAB | 1 << 12;
            if ((x == X0 + 3 || x == X0 + 7) && dy == 1 && z % 2 == 1)
                return NycCodes.face(NycCodes.DARK_OAK_STAIRS, x == X0 + 3 ? 3 : 1);
            if (x == X0 + 5 && z == Z0 + 24) {
                if (dy == 2) return NycCodes.CANDLE;                  // table dressing
                if (dy == 7) return NycCodes.LANTERN | 1 << 12;
            }
            return NycCodes.NONE;
        }
        if (z == HZ0 + 2 && dy == 1 && (x == X0 + 1 || x == X0 + 3 || x == X1 - 3 || x == X1 - 1))
            return NycCodes.face(NycCodes.QUARTZ_STAIRS, 2);           // benches by the door
        if (z == HZ0 + 2 && dy == 1 && (x == X0 + 2 || x == X1 - 2))
            return NycCodes.BLACKSTONE_SLAB | 1 << 12;
        // Desk: black base on x 34..36, z 28..29, blackstone top on x 34..35, and a seat slab at
        // (35, 30).
        if (dy <= 2 && x >= ACC_X + 3 && x <= ACC_X + 6 && z >= Z0 + 11 && z <= Z0 + 13) { // desk
            if (z <= Z0 + 12 && x <= ACC_X + 5)
                return dy == 1 ? NycCodes.C_BLACK
                        : (x <= ACC_X + 4 ? NycCodes.BLACKSTONE_SLAB : NycCodes.NONE);
            if (z == Z0 + 13 && x == ACC_X + 4 && dy == 1)
                return NycCodes.BLACKSTONE_SLAB | 1 << 12;
            return NycCodes.NONE;
        }
        if (dy == 7 && (x == ACC_X - 3 || x == ACC_X + 3) && z == HZ0 + 9
                || (dy == 7 && x == ACC_X && (z == Z0 || z == Z0 + 6)))
            return NycCodes.LANTERN | 1 << 12;
        if (dy == 1 && (x == X0 - 1 || x == X1 + 1) && (z == HZ0 + 3 || z == Z1 - 2))
            return NycCodes.POTTED_BAMBOO;                             // corner greenery
        if (dy == 1 && x == ACC_X + 8 && (z == HZ0 + 4 || z == HZ0 + 14))
            return NycCodes.POTTED_FERN;
        return NycCodes.NONE;
    }

    private static int bar(int x, int z, int dy) {
        // Absolute x: the back bar stands at X1 + 1 = 45, one in from the head's east edge at 46.
        if (x == X1 + 1) {                                            // bottle wall
            if (dy == 1) return NycCodes.DARK_OAK;
            if (dy == 2 || dy == 4) {
                // Shelf items cycle through five kinds by (3z + dy) mod 5, so the shelves at dy 2
                // and 4 are offset by two steps.
                int b = Math.floorMod(z * 3 + dy, 5);
                return b == 0 ? NycCodes.BREWING_STAND : b == 1 ? NycCodes.GREEN_CANDLE
                        : b == 2 ? NycCodes.BROWN_CANDLE : b == 3 ? NycCodes.DECORATED_POT : NycCodes.RED_CANDLE;
            }
            if (dy == 3 || dy == 5) return NycCodes.DARK_OAK_SLAB | 1 << 12;
            if (dy == 6) return NycCodes.LAMP_WARM;
            return NycCodes.DARK_OAK;
        }
        if (x == X1 && z == Z0 + 23 && dy == 1) return NycCodes.CAULDRON;   // mixing station
        // L-shaped counter: x = 41 over z 35..45, returning along z = 34 to x 44.
        if ((x == X1 - 3 && z >= Z0 + 18 && z <= Z0 + 28) || (z == Z0 + 17 && x >= X1 - 3 && x <= X1)) {
            if (dy == 1) return NycCodes.BLACK_GRANITE;                     // counter base
            if (dy == 2) return NycCodes.MARBLE_SLAB;                       // continuous top
            if (dy == 7 && x == X1 - 3 && z % 3 == 0) return NycCodes.LANTERN | 1 << 12;
            return NycCodes.NONE;
        }
        if (x == X1 - 4 && z >= Z0 + 18 && z <= Z0 + 28 && z % 2 == 1)  // barstools facing the counter
            return dy == 1 ? NycCodes.DARK_OAK_FENCE : (dy == 2 ? NycCodes.BLACK_CARPET : NycCodes.NONE);
        return NycCodes.NONE;
    }

    // ----------------------------------------------------- upper floor ---

    private static boolean stairHole(int x, int z) { return x >= X0 && x <= X0 + 2 && z >= Z0 + 16 && z <= Z0 + 20; }
    /**
     * Hatch x 42..44, z 23..27, inside roofStair's z 22..30; it is left open in the PH2 ceiling
     * and the roof deck.
     */
    private static boolean hatch(int x, int z) { return x >= X1 - 2 && x <= X1 && z >= Z0 + 6 && z <= Z0 + 10; }
    private static boolean roofStair(int x, int z) { return x >= X1 - 2 && x <= X1 && z >= Z0 + 5 && z <= Z0 + 13; }

    private static int ph2Floor(int x, int z) {
        if (stairHole(x, z)) return NycCodes.NONE;                    // through to PH1's stairwell
        if (x >= X0 && x <= X0 + 2 && z >= Z0 + 13 && z <= Z0 + 15) return NycCodes.BIRCH;  // stair landing
        if (z > Z1 - 6) return NycCodes.SPRUCE;                       // deck
        return NycCodes.BIRCH;
    }

    private static int ph2(int x, int z, int y) {
        // dy 1..8 as in ph1; the ceiling at dy 8 covers only the room in front of the deck wall
        // and skips the hatch.
        int dy = y - PH2;
        if (dy == 8 && z < Z1 - 6 && !hatch(x, z)) return ceiling(x, z);
        if (z == Z1 - 6) {                                            // wall between room and deck
            // Glass with ribs every six cells and a rib row at dy 8, except a door x 30..32 up to
            // dy 3.
            if (!(x >= ACC_X - 1 && x <= ACC_X + 1 && dy <= 3))
                return Math.floorMod(x - ACC_X, 6) == 0 || dy == 8 ? RIB : NycCodes.GLASS;
            return NycCodes.NONE;                                     // door
        }
        if (z > Z1 - 6) {                                             // deck
            // Along z = 46: bamboo at x 18 and 44, and a stair seat beside white carpet at x
            // 24..25 and 37..38.
            if (dy == 1 && (x == X0 || x == X1) && z == HZ1 - 3) return NycCodes.POTTED_BAMBOO;
            if (dy == 1 && (z == HZ1 - 3 && (x == X0 + 6 || x == X0 + 7 || x == X1 - 7 || x == X1 - 6)))
                return x == X0 + 6 || x == X1 - 7 ? NycCodes.face(NycCodes.SPRUCE_STAIRS, 3) : NycCodes.WHITE_CARPET;
            return NycCodes.NONE;
        }
        // Panes along x = 21 and across z = 32 fence the stair opening.
        if (dy == 1 && x == X0 + 3 && z >= Z0 + 15 && z <= Z0 + 20) return NycCodes.PANE_CLEAR | 0x28000;
        if (dy == 1 && z == Z0 + 15 && x >= X0 && x <= X0 + 2) return NycCodes.PANE_CLEAR | 0x50000;  // stairwell rail
        if (dy == 1 && z == Z0 + 21 && x >= X0 && x <= X0 + 2) return NycCodes.NONE;
        if (roofStair(x, z)) {                                        // up to the roof
            // The stair climbs toward the front: d = 30 - z, from z = 30 at 268 to z = 23 at 275
            // under the hatch; z = 22 has no step.
            int d = (Z0 + 13) - z;
            if (dy == d + 1 && d <= 7) return NycCodes.face(NycCodes.MARBLE_STAIRS, 0);
            return NycCodes.NONE;
        }
        // Rail at x = 41, one above each step, capped at dy 8.
        if (x == HX1 - 5 && z >= Z0 + 5 && z <= Z0 + 13 && dy == (Z0 + 13) - z + 2 && dy <= 8)
            return NycCodes.PANE_CLEAR | 0x28000;                     // roof stair rail
        if (x >= X0 && x <= X0 + 9 && z >= Z0 - 4 && z <= Z0 + 7) {  // west room
            // Counter on z = 16, x 19..26: basalt, then tile slab with a lamp where x % 3 == 0,
            // and a pane above each lamp.
            if (z == Z0 - 1 && x >= X0 + 1 && x <= X0 + 8)
                return dy == 1 ? NycCodes.SMOOTH_BASALT
                        : dy == 2 ? (x % 3 == 0 ? NycCodes.LAMP_SEA : NycCodes.DEEPSLATE_TILE_SLAB)
                        : dy == 3 ? (x % 3 == 0 ? NycCodes.PANE_LBLUE | 0x50000 : NycCodes.NONE)
                        : NycCodes.NONE;
            if (z == Z0 + 1 && (x == X0 + 3 || x == X0 + 6) && dy == 1)
                return NycCodes.face(NycCodes.BLACKSTONE_STAIRS, 2);
            // Table x 21..24, z 21..22, white top, one pane at (22, 21).
            if (x >= X0 + 3 && x <= X0 + 6 && z >= Z0 + 4 && z <= Z0 + 5)
                return dy == 1 ? NycCodes.SMOOTH_BASALT
                        : dy == 2 ? (NycCodes.G_WHITE)
                        : dy == 3 && x == X0 + 4 && z == Z0 + 4 ? NycCodes.PANE_LBLUE | 0x50000 : NycCodes.NONE;
            return NycCodes.NONE;
        }
        if (x >= X0 + 15 && x <= X0 + 22 && z >= Z0 - 4 && z <= Z0 + 3) { // east room
            // Row z = 14, x 34..39: white wool with carpet; then a slab table on z = 17 and two
            // seats on z = 19.
            if (z == Z0 - 3 && x >= X0 + 16 && x <= X0 + 21)
                return dy == 1 ? NycCodes.W_WHITE : dy == 2 ? NycCodes.WHITE_CARPET : NycCodes.NONE;
            if (z == Z0 && x >= X0 + 17 && x <= X0 + 20 && dy == 1) return NycCodes.BLACKSTONE_SLAB | 1 << 12;
            if (z == Z0 + 2 && (x == X0 + 16 || x == X0 + 21) && dy == 1)
                return NycCodes.face(NycCodes.QUARTZ_STAIRS, 2);
            return NycCodes.NONE;
        }
        if (dy == 1 && (x == X0 - 1 || x == X1 + 1) && z == Z0 - 3) return NycCodes.POTTED_FERN;
        return NycCodes.NONE;
    }

    /* ROOF = y 276: deck with a ringed centre, the stair hatch, fins along
     * the side edges, a mechanical unit and the mast with its rods. */
    private static void roof(NycPlan.Col c, int x, int z, boolean he, boolean ch) {
        int cx = ACC_X, cz = ACC_Z;
        // r is distance from (31, 33): black to 1.5, basalt to ACC_R + 0.5, copper to 5.5, then
        // tiles with polished lines every 6 cells and a lamp at offset (3, 3) in each square.
        double r = Math.hypot(x - cx, z - cz);
        // The hatch test comes first so the opening stays clear; outline cells are marble.
        c.set(ROOF, hatch(x, z) ? NycCodes.NONE : he ? RIB
                : r <= 1.5 ? NycCodes.C_BLACK
                : r <= ACC_R + 0.5 ? NycCodes.SMOOTH_BASALT
                : r <= ACC_R + 1.5 ? NycCodes.CUT_COPPER
                : Math.floorMod(x - cx, 6) == 3 && Math.floorMod(z - cz, 6) == 3 ? NycCodes.LAMP_PEARL
                : Math.floorMod(x - cx, 6) == 0 || Math.floorMod(z - cz, 6) == 0
                ? NycCodes.DEEPSLATE_POLISHED : NycCodes.DEEPSLATE_TILES);
        if (hatch(x, z)) return;
        if ((x == ACC_X + 10 && z >= Z0 + 6 && z <= Z0 + 10)
                || (z == Z0 + 11 && x >= X1 - 2 && x <= X1)
                || (x == HX1 - 1 && z >= Z0 + 6 && z <= Z0 + 10)) {  // rail around the hatch
            c.set(ROOF + 1, x == ACC_X + 10 || x == HX1 - 1 ? NycCodes.PANE_CLEAR | 0x28000
                    : NycCodes.PANE_CLEAR | 0x50000);
            return;
        }
        if (he) {                                                     // side fins rising toward the back
            // Fins stand on the straight side edges x 16 and 46, from z 15 to 45.
            boolean mast = !ch && (x == HX0 || x == HX1) && z >= HZ0 + 4 && z <= HZ1 - 4;
            if (mast) {
                // Height rises from 4 at z = 15 to 24 at z = 45 with integer division; z = 30
                // gives 4 + 15 * 20 / 30 = 14.
                int top = 4 + ((z - (HZ0 + 4)) * 20) / (HZ1 - 4 - (HZ0 + 4));
                for (int y = ROOF + 1; y <= ROOF + top; y++) {
                    // Marble on the top cell, at both ends and every 10 cells (z 15, 25, 35, 45),
                    // white glass between.
                    boolean cap = y == ROOF + top || z == HZ0 + 4 || z == HZ1 - 4
                            || Math.floorMod(z - (HZ0 + 4), 10) == 0;
                    c.set(y, cap ? RIB : NycCodes.G_WHITE);
                }
            } else c.fill(ROOF + 1, ROOF + 2, NycCodes.GLASS);
            return;
        }
        // Walkways: z = 33 from x 37 to 39, and x = 31 from z 39 to 45.
        if ((z == cz && x > cx + 5 && x <= cx + 8) || (x == cx && z > Z1 - 11 && z <= Z1 - 4)) {
            c.set(ROOF + 1, NycCodes.BLACKSTONE_SLAB);                // slab walkways
            return;
        }
        // Unit x 39..40, z 32..34: two steel cells, then at 279 a bulb on the middle row and
        // trapdoors on the others.
        if (x >= cx + 8 && x <= cx + 9 && z >= Z0 + 15 && z <= Z0 + 17) {
            c.fill(ROOF + 1, ROOF + 2, NycCodes.STEEL);               // mech unit + vents
            c.set(ROOF + 3, z == Z0 + 16 ? NycCodes.COPPER_BULB | 0x80000
                    : NycCodes.STEEL_TRAPDOOR | 1 << 12);
            return;
        }
        if (Math.abs(x - cx) <= 1 && z >= Z1 - 3 && z <= Z1 - 1) {   // mast base
            c.fill(ROOF + 1, ROOF + 3, RIB);
            // At (31, 47): bars from 280 to 309, a rod at 310, and the end rod at 296, which
            // replaces one bar because it is set after the fill.
            if (x == cx && z == Z1 - 2) {
                c.fill(ROOF + 4, ARENA[4] - 3, NycCodes.STEEL_BARS);
                c.set(ARENA[4] - 2, NycCodes.LIGHTNING_ROD);
                c.set(ROOF + 20, NycCodes.END_ROD);
            }
        }
    }

    // ---------------------------------------------------------- platform ---

    private static void platform(NycPlan.Col c, int x, int z) {
        int cx = ACC_X, dw = Math.abs(x - cx);
        // Underside depth shrinks away from the head: z 5..10 gives 4, z -2..4 gives 3, beyond
        // that 2, and columns with dw of at least WALL_HALF lose one more.
        int gap = HZ0 - z, under = gap <= 6 ? 4 : gap <= 13 ? 3 : 2;
        if (dw >= WALL_HALF) under--;
        boolean edge = x == PLATFORM_X0 || x == PLATFORM_X1;
        boolean nose = z == PLATFORM_TIP_Z;
        // Writes under - 1 cells below PH1, the lowest as fascia; under 4 gives 255..257, and
        // under 1, at the tip corners, writes nothing.
        for (int y = PH1 - under + 1; y < PH1; y++) {
            boolean fas = y == PH1 - under + 1;
            c.set(y, fas && (edge || nose) ? NycCodes.LAMP_SEA : fas ? RIB : NycCodes.C_LIGHT);
        }
        double r = Math.hypot(x - cx, z - LAND_Z);
        // Striped nose, edge lamps every third z, a marble ring near radius 4 and a lamp at the
        // centre around (31, LAND_Z), plus pearl lamps at dw 1 on even z above 5.
        c.set(PH1, nose ? (Math.floorMod(x, 2) == 0 ? NycCodes.C_YELLOW : NycCodes.C_BLACK)
                : edge ? (Math.floorMod(z, 3) == 0 ? NycCodes.LAMP_SEA : RIB)
                : Math.abs(r - 4.0) < 0.6 ? NycCodes.MARBLE
                : r < 0.8 ? NycCodes.LAMP_SEA
                : dw == 1 && z > 5 && Math.floorMod(z, 2) == 0 ? NycCodes.LAMP_PEARL
                : NycCodes.DEEPSLATE_TILES);
        if (edge && !nose) c.set(PH1 + 1, NycCodes.PANE_WHITE | 0x28000); // side railing
    }
}
