/*
 * Turns a world cell x,y,z into one packed int naming the block kind, its facing and a
 * kind-specific extra value for the helicarrier interior. at asks HelicarrierLayout.interiorAt
 * which room owns the cell, base routes to that room's builder (a private method here,
 * BannerLabRoom or HubDeckRooms), and at may then turn an empty result into a GLOW accent. Each
 * builder is a pure function of the coordinates: an ordered chain of tests in which the first
 * match wins, so reordering checks changes which block a shared cell gets. The only shared state
 * is static tables, including the spiral stair heights, which are built once at class
 * initialisation and fail loudly if the stair cannot reach its landings.
 */
package com.melmelix.helicarrier.interior;

import com.melmelix.helicarrier.HelicarrierLayout;
import com.melmelix.helicarrier.world.HullShape;

/**
 * Pure, world-free interior geometry, layered over
 * {@link com.melmelix.helicarrier.HelicarrierLayout} (shell) and
 * {@link HubDeckRooms} (deck rooms). Every interior cell is assigned a room by
 * {@link HelicarrierLayout#interiorAt}; this class decides what goes there.
 *
 * <p>{@link #at} answers, for a cell x,y,z, what block kind stands there: it
 * asks the layout which room owns the cell and delegates to that room's builder.
 *
 * <p>Encoding is a compact int: low byte = kind, bits 8-9 = facing
 * (0=N,1=E,2=S,3=W), bits 12+ = kind-defined extra.
 */
public final class HubInteriorLayout {

    /**
     * All members are static, so the class is never instantiated.
     */
    private HubInteriorLayout() {}

    // Block kinds.
    public static final int AIR = 0;
    /**
     * Kind values must fit in the low byte (0-255), because kind masks the code with 0xFF; a
     * larger kind would spill into the facing bits.
     */
    public static final int FILL = 1;
    public static final int WALL = 2;
    public static final int PANEL = 3;
    public static final int TRIM = 4;
    public static final int STEEL = 5;
    public static final int FLOOR = 6;
    public static final int WALK = 7;
    public static final int HAZ_Y = 8;
    public static final int HAZ_K = 9;
    public static final int LAB_WALL = 10;
    public static final int LAB_PANEL = 11;
    public static final int LAB_TRIM = 12;
    public static final int LAB_FLOOR = 13;
    public static final int GLASS = 14;
    public static final int PANE = 15;
    public static final int PANE_BLUE = 16;
    public static final int PANE_WHITE = 17;
    public static final int BARS = 18;
    public static final int CHAIN = 19;
    public static final int LIGHT = 20;
    public static final int STRIP = 21;
    public static final int MONITOR = 22;
    public static final int DISPLAY = 23;
    public static final int HOLOTABLE = 24;
    public static final int CRYO = 25;
    public static final int CASING = 26;
    public static final int PEDESTAL = 27;
    public static final int STAIRS = 28;
    public static final int SLAB_TOP = 29;
    public static final int WOOL = 30;
    public static final int CARPET = 31;
    public static final int CARPET_BLUE = 32;
    public static final int AMETHYST = 33;
    public static final int END_ROD = 34;
    public static final int PACKED_ICE = 35;
    public static final int BLUE_ICE = 36;
    public static final int POST = 37;
    public static final int BOOKSHELF = 38;
    public static final int CHISELED = 39;
    public static final int INLAY = 40;
    public static final int PRISM = 41;
    public static final int MIDPANEL = 42;
    public static final int CRATE = 43;
    public static final int TRAPDOOR = 44;
    public static final int ROD = 45;
    public static final int POT = 46;
    public static final int SLAB_LIGHT = 47;
    public static final int CHAIN_H = 48;
    public static final int BREWING = 49;
    public static final int CAULDRON = 50;
    public static final int SIGN_BLUE = 51;
    public static final int SIGN_RED = 52;
    public static final int SEA = 53;
    public static final int GLOW = 54;       // low accent light
    public static final int GLASS_CYAN = 55;
    public static final int SMOKER = 56;
    public static final int FURNACE = 57;
    public static final int BLAST = 58;
    public static final int TARGET = 59;
    public static final int TINTED = 60;
    public static final int ANVIL = 61;
    public static final int LECTERN = 62;
    public static final int LANTERN = 63;
    /** Placed prop furniture; the extra is one of the P_* catalog values. */
    public static final int PROP = 64;
    /**
     * GAMMA_TANK and IRON_DOOR are kinds like the rest; their extras follow the flags and catalog
     * blocks below.
     */
    public static final int GAMMA_TANK = 65;
    public static final int IRON_DOOR = 66;
    /**
     * One more than the highest kind value, so it counts kinds 0 through 66.
     */
    public static final int KINDS = 67;

    // PROP catalog — extra values of a PROP cell.
    public static final int P_STOVE = 0;
    /**
     * Catalog numbers run 0-22 without gaps and travel in the extra bits of a PROP code; BENCH_ROW
     * and MED_ROW below store these same numbers.
     */
    public static final int P_GRIDDLE = 1;
    public static final int P_COUNTER = 2;
    public static final int P_KSINK = 3;
    public static final int P_FRIDGE_LOW = 4;
    public static final int P_FRIDGE_TOP = 5;
    public static final int P_HOOD = 6;
    public static final int P_TRAYS = 7;
    public static final int P_RACK = 8;
    public static final int P_ISLAND = 9;
    public static final int P_POT_SHELF = 10;
    public static final int P_DUCT = 11;
    public static final int P_BENCH = 12;
    public static final int P_MICROSCOPE = 13;
    public static final int P_CENTRIFUGE = 14;
    public static final int P_SAMPLES = 15;
    public static final int P_WORKSTATION = 16;
    public static final int P_FUME_LOW = 17;
    public static final int P_FUME_TOP = 18;
    public static final int P_LAB_SINK = 19;
    public static final int P_REAGENTS = 20;
    public static final int P_CRYO_CONSOLE = 21;
    public static final int P_TANK = 22;

    // STAIRS extra values.
    public static final int ST_DEEP = 0;
    /**
     * ST_* choose the material of a STAIRS code; TOP is used for the reversed step under each
     * climbing spiral tread and for the corridor cornice brackets.
     */
    public static final int ST_BLACK = 1;
    public static final int ST_QUARTZ = 2;
    public static final int ST_DIORITE = 3;
    public static final int TOP = 4;

    // TRAPDOOR extra values.
    public static final int TD_LOW = 0;
    /**
     * TD_OPEN is the only trapdoor state the builders here produce.
     */
    public static final int TD_HIGH = 1;
    public static final int TD_OPEN = 2;

    // ROD values.
    public static final int ROD_UP = 1;
    public static final int ROD_DOWN = 2;

    // IRON_DOOR extra flags.
    public static final int DOOR_UPPER = 1;
    /**
     * Door values are bit flags and may be combined, for example DOOR_UPPER | DOOR_OPEN = 3.
     */
    public static final int DOOR_OPEN = 2;
    public static final int DOOR_RIGHT = 4;

    public static final int SLAB_LOW = 1;

    // Facings: 0=N 1=E 2=S 3=W.
    public static final int N = 0, E = 1, S = 2, W = 3;

    // DISPLAY extra values.
    public static final int D_TACTICAL = 0;
    /**
     * Each DISPLAY code carries one of these in its extra, with the facing in bits 8-9.
     */
    public static final int D_RADAR = 1;
    public static final int D_GAMMA = 2;
    public static final int D_VITALS = 3;
    public static final int D_MAP = 4;
    public static final int D_FEED = 5;
    public static final int D_BRIEF_WALL = 6;
    public static final int D_OPS_WALL = 7;

    // ── Encoding ────────────────────────────────────────────────────────────
    static int prop(int facing, int k) { return c(PROP, facing, k); }
    /**
     * Worked example: c(STAIRS, E, ST_QUARTZ) = 28 | 1<<8 | 2<<12 = 8476; kind(8476) = 28,
     * facing(8476) = 1, extra(8476) = 2.
     */
    public static int kind(int code) { return code & 0xFF; }
    /**
     * Only two bits are read, so facings above 3 never round-trip; bits 10 and 11 stay unused
     * between facing and extra.
     */
    public static int facing(int code) { return (code >> 8) & 0x3; }
    /**
     * The unsigned shift reads everything from bit 12 up, so extras round-trip when they are
     * non-negative and below 2^20.
     */
    public static int extra(int code) { return code >>> 12; }
    /**
     * No field is masked, so callers must keep kind within 0-255 and facing within 0-3 or the
     * fields overlap.
     */
    static int c(int kind, int facing, int extra) { return kind | (facing << 8) | (extra << 12); }
    /**
     * Same packing with the extra left at zero.
     */
    static int c(int kind, int facing) { return kind | (facing << 8); }

    /** Full collision cube. */
    public static boolean solid(int kind) {
        // Every kind not listed, such as AIR, panes, stairs, monitors, displays, props and doors,
        // falls to false.
        return switch (kind) {
            case FILL, WALL, PANEL, TRIM, STEEL, FLOOR, WALK, HAZ_Y, HAZ_K, LAB_WALL, LAB_PANEL, LAB_TRIM,
                    LAB_FLOOR, GLASS, LIGHT, STRIP, CRYO, PEDESTAL,
                    WOOL, PACKED_ICE, BLUE_ICE, BOOKSHELF, CHISELED, INLAY, PRISM, MIDPANEL, CRATE,
                    SIGN_BLUE, SIGN_RED, SEA, GLASS_CYAN,
                    SMOKER, FURNACE, BLAST, TARGET, TINTED -> true;
            default -> false;
        };
    }

    /** Solid cubes plus panes and bars: kinds that connect to their neighbours. */
    public static boolean joins(int kind) {
        // Adds the pane and bar kinds to the solid set, so every solid kind also joins.
        return solid(kind) || kind == PANE || kind == PANE_BLUE || kind == PANE_WHITE || kind == BARS;
    }

    /** Cells that count as open space. */
    public static boolean open(int kind) {
        // glow treats these kinds as non-ground, so a DISPLAY or carpet never holds up a GLOW
        // accent.
        return kind == AIR || kind == GLOW || kind == DISPLAY
                || kind == CARPET || kind == CARPET_BLUE;
    }

    /**
     * The interior plan: the owning room's builder decides, and empty cells may
     * take a GLOW accent.
     */
    public static int at(int x, int y, int z) {
        // A null room means the cell is outside the interior, which is always AIR and never gets a
        // GLOW accent.
        HelicarrierLayout.Room r = HelicarrierLayout.interiorAt(x, y, z);
        if (r == null) return AIR;
        int code = base(r, x, y, z);
        // Only a plain AIR code (0) can turn into GLOW; any block a builder places always wins.
        if (code == AIR && glow(x, y, z)) return GLOW;
        return code;
    }

    /** Each room's answer, without the GLOW scatter. */
    private static int base(HelicarrierLayout.Room r, int x, int y, int z) {
        // Rooms not named here all fall to HubDeckRooms, so a new Room value reaches that class
        // unless it gets its own case.
        return switch (r) {
            case STAIRWELL -> stairwell(x, y, z);
            case CORRIDOR -> corridor(x, y, z);
            case BRIDGE -> bridge(x, y, z);
            case SCIENCE_LAB -> science(x, y, z);
            case MED_LAB -> med(x, y, z);
            case INTEL_CENTER -> intel(x, y, z);
            case CONTAINMENT -> containment(x, y, z);
            case VAULT -> vault(x, y, z);
            case CRYO_BAY -> cryoBay(x, y, z);
            case BANNER_LAB -> BannerLabRoom.at(x, y, z);
            default -> HubDeckRooms.at(r, x, y, z);
        };
    }

    /** The underlying code at a cell, or -1 outside the interior — for neighbour tests. */
    private static int baseAt(int x, int y, int z) {
        HelicarrierLayout.Room r = HelicarrierLayout.interiorAt(x, y, z);
        // Returns -1 rather than AIR outside the interior, so glow's ground > AIR test rejects
        // cells that no room owns; it calls base, not at, so one glow test never depends on
        // another GLOW result.
        return r == null ? -1 : base(r, x, y, z);
    }

    /**
     * Sparse accent lighting: one GLOW cell every third column, one above an
     * empty cell over solid ground, skipping panes, bars, chains and rods.
     */
    private static boolean glow(int x, int y, int z) {
        // Only columns where both floorMod(x,3) and floorMod(z,3) equal 1 qualify, for example x
        // 4, z -2; floorMod keeps negative coordinates on the same lattice.
        if (Math.floorMod(x, 3) != 1 || Math.floorMod(z, 3) != 1) return false;
        int feet = baseAt(x, y - 1, z);
        int ground = baseAt(x, y - 2, z);
        // A GLOW cell sits two above its ground: y-1 must be plain AIR and y-2 must hold a real
        // block that is not open and not one of the thin kinds listed. With ground at 138 and air
        // at 139, the accent lands at 140.
        return feet == AIR
                && ground > AIR && !open(kind(ground))
                && kind(ground) != BARS && kind(ground) != CHAIN
                && kind(ground) != CHAIN_H && kind(ground) != PANE
                && kind(ground) != AMETHYST && kind(ground) != END_ROD;
    }

    /**
     * Both bounds are inclusive.
     */
    static boolean in(int v, int lo, int hi) { return v >= lo && v <= hi; }

    // ── Shared wall, floor and ceiling patterns ─────────────────────────────

    /** Bulkhead along a run: trim on the rows next to floor and ceiling, a
     *  mid-panel every six blocks and a light halfway between. */
    static int shipWall(int along, int y, int floor, int ceil) {
        // The trim rows are tested first, so mid-panel and light columns still show trim next to
        // the floor and ceiling. With floor 138 and ceil 145: rows 139 and 144 are trim, along 12
        // gives MIDPANEL, and along 9 at y 141 gives LIGHT.
        if (y == floor + 1 || y == ceil - 1) return TRIM;
        // floorMod keeps the six-block rhythm across negative coordinates: along -3 maps to 3, the
        // same as along 3.
        int a = Math.floorMod(along, 6);
        if (a == 0) return MIDPANEL;
        if (a == 3 && y == floor + 3) return LIGHT;
        return WALL;
    }

    /** Deck plating with an inlay grid every six blocks. */
    static int shipFloor(int x, int z) {
        // INLAY wherever x or z is a multiple of six, so (6,5) is inlay and (5,5) is plain floor.
        return (Math.floorMod(x, 6) != 0 && Math.floorMod(z, 6) != 0) ? FLOOR : INLAY;
    }

    /** Ceiling: trim beams every six in x, lights every third row in z. */
    static int shipCeiling(int x, int z) {
        // Beam columns are tested before light rows, so x 0, z 3 is TRIM, not LIGHT.
        if (Math.floorMod(x, 6) == 0) return TRIM;
        if (Math.floorMod(z, 3) == 0) return LIGHT;
        return PANEL;
    }

    // ── Stairwell: a lift core ringed by a spiral stair ─────────────────────

    /** Step height at each ring unit along the spiral stair. */
    private static final int[] SPIRAL = new int[81];

    /**
     * L4 to L1 are each one above the matching LEVEL_FLOORS entry, the height a walker stands at;
     * a spiral tread at height h is placed at h-1, so the L4 tread lands on floor 112.
     */
    public static final int L4 = 113;
    public static final int L3 = 125;
    public static final int L2 = 139;
    public static final int L1 = 147;
    public static final int DECK = 160;

    /**
     * Floor slab heights, bottom to top; 158 is the top slab and gets no inlay, light or sign
     * rows, which the loops below skip with f < 158.
     */
    private static final int[] LEVEL_FLOORS = {112, 124, 138, 146, 158};

    static {
        // Each stop is {first unit, height, last unit}: the stair stays flat at that height from
        // the first to the last unit, then climbs one per unit, except on ring corners, toward the
        // next stop. Trace of the first leg: from 113 at unit 0, units 1-7 and 9-13 climb to 125,
        // and units 14-32 stay flat.
        int[][] stops = {{0, L4, 0}, {32, L3, 32}, {48, L2, 53},
                {64, L1, 64}, {80, 159, 80}};
        SPIRAL[0] = L4;
        for (int i = 1; i < stops.length; i++) {
            int from = stops[i - 1][2], to = stops[i][0];
            int h = stops[i - 1][1], want = stops[i][1];
            // The flat run of the previous stop; for stops whose first and last units match, such
            // as {32, L3, 32}, the loop does nothing.
            for (int u = stops[i - 1][0] + 1; u <= from; u++) SPIRAL[u] = h; // the landing run
            for (int u = from + 1; u <= to; u++) {
                // Corners (u % 32 of 0, 8, 16 or 24) never climb, because a step there would have
                // to turn. The leg from unit 33 to 48 has exactly 14 non-corner units for the 14
                // steps from 125 to 139, so it has no spare units.
                if (h < want && !corner(u % 32)) h++;           // climb, except on ring corners
                SPIRAL[u] = h;
            }
            // Thrown during static initialisation, so the first use of the class fails with
            // ExceptionInInitializerError rather than building a stair that misses a landing.
            if (h != want) throw new IllegalStateException("helicarrier stairwell: no room to climb to " + want);
        }
    }

    /**
     * Each edge is the first x of a lower tier: tierTop(107) is 149 and tierTop(108) is 147;
     * bridge uses bx-1 as the last column of the higher tier.
     */
    private static final int[] TIER_EDGES = {108, 112, 116, 120, 124};
    /**
     * Entries are {x, |z|}, so each pendant light is mirrored on both sides of z 0.
     */
    private static final int[][] PENDANTS = {{111, 8}, {111, 20}, {117, 8}, {117, 20}, {123, 8}, {123, 18}, {129, 8}};
    /**
     * The x of each scanner's first post; a scanner spans sx to sx+2 at z -26.
     */
    private static final int[] SCANNERS = {62, 70};
    /**
     * PROP catalog numbers cycled along the science benches: workstation, microscope, bench,
     * samples, centrifuge.
     */
    private static final int[] BENCH_ROW = {16, 13, 12, 15, 14};
    /**
     * Catalog numbers for the med lab west counter, chosen by floorMod(z, 4): microscope, samples,
     * workstation, bench.
     */
    private static final int[] MED_ROW = {13, 15, 16, 12};
    /**
     * The vault stair is two columns wide, x 42-43, and its top step is at z 10 in the intel
     * floor.
     */
    private static final int VAULT_STAIR_X0 = 42;
    private static final int VAULT_STAIR_X1 = 43;
    private static final int VAULT_STAIR_TOP_Z = 10;
    /**
     * {x, z} of each intel station; both the floor marking and the desk build loop over this
     * table.
     */
    public static final int[][] STATIONS = {{34, 25}, {40, 25}, {19, 25}};
    /**
     * Taken from the first and third entries of VAULT_PEDESTAL; the second entry is not used here.
     */
    private static final int VAULT_CX = HelicarrierLayout.VAULT_PEDESTAL[0];
    private static final int VAULT_CZ = HelicarrierLayout.VAULT_PEDESTAL[2];
    /**
     * Radius of the domed vault chamber, measured from the pedestal column.
     */
    private static final double VAULT_R = 7.0;
    /**
     * The cryo bay's glass wall row; z below it is walkway and z above it is the pod floor.
     */
    private static final int BAY_GLASS_Z = 19;
    private static final int BAY_DOOR_X0 = 41;
    private static final int BAY_DOOR_X1 = 43;
    /**
     * Centre column of the containment cell; the cell, floor rings, upper deck and railings are
     * all measured from it.
     */
    public static final int CELL_X = 70;
    public static final int CELL_Z = 18;
    // x, z, facing of each desk in the containment room
    private static final int[][] CELL_DESKS = {{78, 18, 1}, {62, 18, 3}, {70, 26, 2}, {70, 10, 0}};

    /**
     * Callers pass u % 32, so the same four corners repeat on every turn of the spiral.
     */
    private static boolean corner(int u) { return u == 0 || u == 8 || u == 16 || u == 24; }

    /** The ring unit (0-31) a stairwell column sits at, or -1 off the ring. */
    static int ringUnit(int x, int z) {
        // The ring is a two-cell band around the lift core, numbered round from the north-west
        // corner: 0 NW, 1-7 west side as z rises, 8 SW, 9-15 south side as x rises, 16 SE, 17-23
        // east side as z falls, 24 NE, 25-31 north side as x falls. Example: (0,-1) is unit 3 and
        // (5,4) is unit 13; the corners cover a 2x2 block and the sides a 2x1 strip.
        boolean w = x == -1 || x == 0;
        boolean e = x == 8 || x == 9;
        boolean n = z == -5 || z == -4;
        boolean s = z == 4 || z == 5;
        if (w && n) return 0;
        if (w && in(z, -3, 3)) return 1 + (z + 3);
        if (w && s) return 8;
        if (s && in(x, 1, 7)) return 9 + (x - 1);
        if (e && s) return 16;
        if (e && in(z, -3, 3)) return 17 + (3 - z);
        if (e && n) return 24;
        if (n && in(x, 1, 7)) return 25 + (7 - x);
        return -1;
    }

    /** Direction of travel along a side of the ring, toward higher units. */
    private static int ringDir(int u) {
        // Units 0-7 travel S, 8-15 E, 16-23 N and 24-31 W, so each corner takes the direction of
        // the side it starts.
        return u < 8 ? S : u < 16 ? E : u < 24 ? N : W;
    }

    private static int stairwell(int x, int y, int z) {
        // Cells off the outer wall ring (x -2 or 10, z -6 or 6) are the inside of the stairwell.
        if (x != -2 && x != 10 && z != -6 && z != 6) {
            // The lift core (x 1-7, z -3..3) is tested before the ring, and the two areas never
            // overlap.
            if (in(x, 1, 7) && in(z, -3, 3)) return liftCore(x, y, z);
            int u = ringUnit(x, z);
            if (u >= 0) {
                // the same ring position repeats every 32 units, once per turn
                for (int unit = u; unit <= 80; unit += 32) {
                    // Units u, u+32 and u+64 share one ring position, each a turn higher; for
                    // example u 16 checks units 16, 48 and 80, and the loop stops at 80, the last
                    // SPIRAL entry.
                    int h = SPIRAL[unit];
                    // A unit whose height is above the previous unit's is a climbing step facing
                    // the direction of travel; flat units are walkway, lit at the corners.
                    if (y == h - 1) {
                        boolean climbs = unit > 0 && h > SPIRAL[unit - 1];
                        if (climbs) return c(STAIRS, ringDir(u), ST_DIORITE);
                        return corner(u) ? LIGHT : WALK;
                    }
                    // Under each climbing tread sits a TOP stair facing the opposite way (ringDir
                    // + 2 mod 4), for example N under a southbound tread.
                    if (y == h - 2 && unit > 0 && h > SPIRAL[unit - 1]) {
                        return c(STAIRS, (ringDir(u) + 2) % 4, TOP);
                    }
                }
            }
            // The bottom slab at 112 uses the deck inlay pattern wherever the spiral puts no
            // tread.
            if (y == 112) return shipFloor(x, z);
            if (y == 158) {
                // Units 74-76 (south side x 2-4 on the last turn) have treads at 155-157, so the
                // top slab is left open above them for headroom; unit 77 at x 5 is the tread at
                // 158 itself and returns earlier.
                if ((z == 4 || z == 5) && in(x, 2, 4)) return AIR;
                // LIGHT only on the four 2x2 ring corners (x in -1,0,8,9 with |z| of 4 or 5);
                // every other top-slab cell is PANEL.
                return (x != -1 && x != 0 && x != 8 && x != 9) || (z > -4 && z < 4) ? PANEL : LIGHT;
            }
            return AIR;
        }
        // Doorways through the outer wall at the landings.
        if (x == -2 && (z == -5 || z == -4) && (in(y, 113, 115) || in(y, 125, 127) || in(y, 147, 149))) return AIR;
        // Landing doorways: openings on the west wall and the north wall at the L4, L3 and L1
        // heights, and on the east wall at the L2 and L3 heights, each three cells high.
        if (x == 10 && in(z, -1, 1) && in(y, 139, 141)) return AIR;
        if (x == 10 && in(z, -1, 1) && in(y, 125, 127)) return AIR;
        if (z == -6 && (x == -1 || x == 0) && (in(y, 113, 115) || in(y, 125, 127) || in(y, 147, 149))) return AIR;
        // Floor bands come before the strips, lights and signs, so a band crosses the vertical
        // strip columns without a break.
        for (int f : LEVEL_FLOORS) {
            if (y == f) return TRIM;
            if (y == f + 1 && f < 158) return INLAY;
        }
        // && binds tighter than ||: vertical strips run on the west and east walls at z ±3 and on
        // the north and south walls at x 1 and 7.
        if ((x == -2 || x == 10) && (z == -3 || z == 3) || (z == -6 || z == 6) && (x == 1 || x == 7))
            return STRIP;
        for (int f : LEVEL_FLOORS) {
            // On each level except the top, a light sits four above the floor at the middle of
            // every wall, and blue signs sit three above the floor on the west wall at z ±2.
            if (y == f + 4 && f < 158 && ((z == -6 || z == 6) && x == 4 || (x == -2 || x == 10) && z == 0))
                return LIGHT;
            if (y == f + 3 && f < 158 && x == -2 && (z == -2 || z == 2))
                return SIGN_BLUE;
        }
        // Plain walls get a mid-panel row on every y divisible by four.
        return Math.floorMod(y, 4) == 0 ? MIDPANEL : WALL;
    }

    /** The lift core: glass walls, open through its middle. */
    private static int liftCore(int x, int y, int z) {
        // Edges of the core are x 1 or 7, or z -3 or 3; where both hold, the corner post is solid
        // trim from top to bottom.
        boolean ex = x == 1 || x == 7, ez = z == -3 || z == 3;
        if (ex && ez) return TRIM;
        if (ex || ez) {
            // Glass walls are banded with trim at each floor height, so every level shows a frame
            // around the shaft.
            for (int f : LEVEL_FLOORS) if (y == f) return TRIM;
            return PANE_BLUE;
        }
        // + binds before &, so this tests (x+z)&1: (2,0) gives HAZ_Y and (3,0) gives HAZ_K. The
        // slabs at 138 and 142 close a booth at the L2 height between them, and chains hang from
        // 143 to 157 on both sides of the centre.
        if      (y == 112) return (x + z & 1) == 0 ? HAZ_Y : HAZ_K;
        else if (y == 158) return x == 4 && z == 0 ? LIGHT : STEEL;
        else if (y == 138) return x == 4 && z == 0 ? LIGHT : STEEL;
        else if (y == 142) return x == 4 && z == 0 ? LIGHT : STEEL;
        else if (in(y, 139, 141)) {
            // Inside the L2 booth, the ring at x 2/6 and z ±2 is panes with trim corners, and its
            // middle is open.
            boolean cx = x == 2 || x == 6, cz = z == -2 || z == 2;
            if (cx && cz) return TRIM;                               // the corner posts
            return (!cx && !cz) ? AIR : PANE;
        }
        else if (in(y, 143, 157) && (x == 3 || x == 5) && z == 0) return CHAIN;
        else if (in(y, 113, 115) && (x == 2 || x == 6) && (z == -2 || z == 2))
            return STEEL;
        return AIR;
    }

    // ── Corridor ─────────────────────────────────────────────────────────────

    /** Whether the column one step further out in z is interior. */
    private static boolean roomBeyond(int x, int y, int z) {
        // Probes one cell further from z 0 in the same direction; corridor passes 4 * signum(z),
        // so the probe lands on z ±5, just past the corridor wall.
        return HelicarrierLayout.interiorAt(x, y, z + Integer.signum(z)) != null;
    }

    private static int corridor(int x, int y, int z) {
        // Everything is mirrored across z 0 through az; signs and accents choose a side with z < 0
        // or z > 0.
        int az = Math.abs(z);
        // Ribs fall every four blocks starting at x 11: 11, 15, 19 and so on.
        boolean rib = (x - 11) % 4 == 0;
        // The corridor floor sits one below L2, the height one stands at on that level.
        if (y == L2 - 1) {
            if (az == 4) return TRIM;
            if (az == 3) {
                if (in(x, 28, 30)) return z < 0 ? SIGN_RED : SIGN_BLUE;
                if (z < 0 && in(x, 68, 70)) return PRISM;
                if (z > 0 && in(x, 69, 71)) return HAZ_Y;
                // Light strips run midway between ribs, (x-11) % 4 == 2; inside a bench bay the
                // strip is kept only where the wall opens onto a room, and elsewhere in the bay
                // the floor is inlay.
                return ((x - 11) % 4 == 2) && (!corridorBench(x) || roomBeyond(x, L2, 4 * Integer.signum(z)))
                        ? STRIP : INLAY;
            }
            return z == 0 ? WALK : FLOOR;
        }
        // Ceiling row: trim over the walls and ribs, with light rows at az 2.
        if (y == L2 + 6) {
            return (az == 4 || rib) ? TRIM : (az == 2 ? LIGHT : PANEL);
        }
        // Wall row az 4: ribs stay solid, and a cell with a room beyond is left open, which makes
        // the doorways.
        if (az == 4) {
            if (rib) return TRIM;
            // In an open bench bay the seat sits in the doorway itself, at L2.
            if (roomBeyond(x, y, z)) {
                if (y == L2 && corridorBench(x)) return c(STAIRS, z > 0 ? S : N, ST_DIORITE);
                return AIR;
            }
            // Trim at the bottom and top wall rows, and a light two above the floor midway between
            // ribs.
            return (y == L2 || y == L2 + 5)
                    ? TRIM
                    : (((x - 11) % 4 == 2) && (y == L2 + 2) ? LIGHT : WALL);
        }
        // Each rib ends in a pair of stairs at az 3, at the bottom and top, both facing the wall.
        if (rib && az == 3) {
            int toward = z > 0 ? S : N;
            if (y == L2 + 5) return c(STAIRS, toward, TOP);
            if (y == L2) return c(STAIRS, toward, ST_DEEP);
        }
        // A rod runs along the upper edge of the corridor between ribs.
        if (az == 3 && y == L2 + 5 && !rib) return c(ROD, 1, 0);
        // Fittings along the wall are kept out of the door zones.
        if (az == 3 && y == L2 && !nearDoor(x)) {
            // The corridor repeats in 16-block bays counted from x 11; floorMod keeps the bay
            // index 0-15.
            int bay = Math.floorMod(x - 11, 16);
            if (corridorBench(x) && !roomBeyond(x, y, 4 * Integer.signum(z))) {
                return c(STAIRS, z > 0 ? S : N, ST_DIORITE);
            }
            // x / 16 % 3 picks one of three pot variants as the corridor advances.
            if (bay == 14) return c(POT, N, x / 16 % 3);
        }
        return AIR;
    }

    /** Bench bays along the corridor, away from doorways. */
    private static boolean corridorBench(int x) {
        // Bay positions 5-7 are benches: x 16-18 qualify, while x 32-34 fall inside the door zone
        // 26-34 and get none.
        int bay = Math.floorMod(x - 11, 16);
        return bay >= 5 && bay <= 7 && !nearDoor(x);
    }

    private static boolean nearDoor(int x) {
        // Door zones: x 26-34, 66-73, and both ends of the corridor (x 13 and below, 92 and
        // above).
        return in(x, 26, 34) || in(x, 66, 73) || x >= 92 || x <= 13;
    }

    // ── Bridge: stepped tiers toward a glass nose ───────────────────────────

    /** Floor height of the bridge tier at x. */
    public static int tierTop(int x) {
        // Tiers step down two blocks every four in x: x 110 is at 147, x 114 at 145, and from x
        // 124 on the floor stays at 139.
        if (x <= 107) return 149;
        if (x <= 111) return 147;
        if (x <= 115) return 145;
        if (x <= 119) return 143;
        if (x <= 123) return 141;
        return 139;
    }

    /** Half-width of the bridge at x, narrowing past x 122. */
    public static double noseHalf(int x) {
        // Example: x 130 gives 26 - 8 * 0.5 = 22.0, and x 134 gives 20.0.
        return x <= 122 ? 26.0 : 26.0 - (x - 122) * 0.5;
    }

    private static boolean outsideNose(int x, int az) {
        // Beyond x 134, or past x 122 with |z| above the half-width, nothing is built. Example: x
        // 130, az 23 is outside, since 23 > 22.
        return x > 134 || x > 122 && az > noseHalf(x);
    }

    /** Horizontal distance from the command platform's centre line. */
    private static double platformDist(int x, int z) {
        // Distance to the segment x 114-122 on z 0, which gives a stadium-shaped platform.
        // Example: (110, 3) has dx 4 and distance 5.0, inside the 5.2 limit.
        double dx = x < 114 ? 114 - x : x > 122 ? x - 122 : 0.0;
        return Math.sqrt(dx * dx + (double) z * z);
    }

    private static int bridge(int x, int y, int z) {
        int az = Math.abs(z);
        // Cells past the nose get only a mid-panel row at the ceiling height, 158.
        if (outsideNose(x, az)) return y == 158 ? MIDPANEL : AIR;
        // A nose shell cell is inside the nose but has an outside neighbour at +x or at +|z|, so
        // the glass shell is one cell thick.
        boolean nose = x > 122 && (outsideNose(x + 1, az) || outsideNose(x, az + 1));
        if (nose) {
            // Glass fills from above the tier floor up to 156, with a trim belt at 148; the front
            // face at x 134 uses panes with trim every five in az, and the rest of the nose uses
            // trim every four in x.
            if (y > tierTop(x) && y < 157) {
                if (y == 148) return TRIM;
                if (x == 134 && !outsideNose(x, az + 1)) return az % 5 == 0 ? TRIM : PANE;
                return Math.floorMod(x, 4) == 0 ? TRIM : GLASS;
            }
            return TRIM;
        }
        // The back wall at x 96 has a 5-wide, 3-high opening at y 139-141 for the ramp that rises
        // from it.
        if (x == 96) {
            // Checked before the wall rows, so the ramp opening cuts through the trim at 139 and
            // 140.
            if (az <= 2 && in(y, 139, 141)) return AIR;
            if (y == 150 && az > 3) return STRIP;
            if (y == 157 || y == 139 || y == 140) return TRIM;
            if (az % 6 == 3 && (y == 152 || y == 155)) return LIGHT;
            return az % 6 == 0 ? MIDPANEL : WALL;
        }
        if (az == 26) {
            // Side wall cells where HullShape.window reports true are left open; all other side
            // wall cells are solid.
            if (HullShape.window(x, y, z)) return AIR;
            if (y <= 140 || y == 149 || y == 156 || y == 157) return TRIM;
            if (x % 6 == 3 && y == 144) return LIGHT;
            return x % 6 == 0 ? MIDPANEL : WALL;
        }
        // Ceiling lights every third x, skipping the trim lines at az multiples of six.
        if (y == 158) return Math.floorMod(x, 3) == 0 && az % 6 != 0 ? LIGHT : PANEL;
        if (y == 138) return FILL;
        // bridgeDisplay returns AIR (0) for no match, so any non-zero result is a display or a
        // chain.
        int d = bridgeDisplay(x, y, z);
        if (d != 0) return d;
        // Each pendant is a chain at 156-157 with a light at 155, repeated at +z and -z.
        for (int[] p : PENDANTS) {
            if (x == p[0] && az == p[1]) {
                if (y >= 156) return CHAIN;
                if (y == 155) return LIGHT;
            }
        }
        // Ceiling beams at 157 over the az multiples of six and along x 102, 114 and 126.
        if (y == 157 && (az % 6 == 0 || x == 102 || x == 114 || x == 126)) return TRIM;
        // The entry ramp in the centre lane climbs one per x: sy = 138 + (x - 96), so x 97 is at
        // 139 and x 107 at 149, the first tier's height. Below the ramp is fill and above it is
        // air.
        if (az <= 2 && x <= 107) {
            int sy = 138 + (x - 96);
            if (y == sy) return c(STAIRS, E, ST_DIORITE);
            return y < sy ? FILL : AIR;
        }
        // Strips run one above the ramp steps at az 3, stopping below the tier at 149.
        if (az == 3 && x <= 107 && x >= 97) {
            int sy = 138 + (x - 96);
            if (y == sy + 1 && y < 149) return STRIP;
        }
        // A catwalk (x 108-113, az ≤ 3) runs from the top of the ramp to the round command
        // platform.
        boolean walk = in(x, 108, 113) && az <= 3;
        double pd = platformDist(x, z);
        boolean plat = pd <= 5.2;
        if (y == 149 && (walk || plat)) {
            // A strip ring marks the platform at 3.6 < distance ≤ 4.3.
            if (plat && pd > 3.6 && pd <= 4.3) return STRIP;
            return walk && !plat && az == 3 ? TRIM : WALK;
        }
        // At 150, the platform rim (distance > 4.3) gets bars, except where the catwalk meets it.
        // Example: (109, 0) has distance 5.0 but x ≤ 113 and az ≤ 3, so it stays open.
        if (y == 150) {
            if (x == 120 && z == 0) return HOLOTABLE;
            if (in(x, 119, 121) && az <= 1) return SLAB_TOP;
            if (x == 115 && az == 2) return c(MONITOR, E, 1);
            // Bars also line the catwalk sides at az 3 from x 110.
            if (plat && pd > 4.3 && (x > 113 || az > 3)) return BARS;
            if (walk && !plat && az == 3 && x >= 110) return BARS;
        }
        // Supports under the platform: a trim wall at x 110 across az ≤ 1, and a round pillar
        // around (118, 0) of radius √2; (119, 1) gives 1 + 1 = 2 and is trim.
        if (y < 149 && y > tierTop(x)) {
            if (x == 110 && az <= 1 || (x - 118) * (x - 118) + z * z <= 2) return TRIM;
            if (y == 148 && walk && !plat && x <= 111) return TRIM;
        }
        int top = tierTop(x);
        // The aisles at az 22-23 get a stair at each tier edge. For bx 108: up is tierTop(107) =
        // 149, so x 107 has a step at 149 and x 108 has a step at 148, one above its floor at 147.
        boolean aisle = az == 22 || az == 23;
        if (aisle) {
            for (int bx : TIER_EDGES) {
                int up = tierTop(bx - 1);
                if (x == bx - 1 && y == up) return c(STAIRS, W, ST_DIORITE);
                if (x == bx && y == up - 1) return c(STAIRS, W, ST_DIORITE);
            }
        }
        // Under a tier the bridge is solid fill, with a strip one below the lip of each higher
        // tier (x = bx - 1) across az ≤ 21, except over the catwalk.
        if (y < top) {
            for (int bx : TIER_EDGES) {
                if (x == bx - 1 && y == top - 1 && az <= 21 && (x > 113 || az > 3)) return STRIP;
            }
            return FILL;
        }
        if (y == top) {
            // Tier floors: strips on the first column of each tier at az 2, 6, 10 and so on; from
            // x 124 the centre lane alternates strip and walkway.
            if (x >= 108 && x <= 123 && (x - 108) % 4 == 0 && az % 4 == 2 && az <= 21) return STRIP;
            if (x >= 124 && az <= 2) return x % 2 == 0 ? STRIP : WALK;
            // The last column of each tier, (x - 108) % 4 == 3, and the aisle edge az 24 are
            // always inlay.
            if (az != 24 && (x < 108 || (x - 108) % 4 != 3)) return az % 6 != 0 && x % 6 != 0 ? FLOOR : INLAY;
            return INLAY;
        }
        // The highest tier, x 97-107 at 149, has two console rows at x 102 and 106 with seats at
        // 101 and 105, and a railing at 150 along its front and beside the ramp.
        if (x <= 107) {
            if (y == 150 && (az == 3 && x < 106 || x == 107 && in(az, 4, 21))) return BARS;
            if ((x == 102 || x == 106) && in(az, 6, 20) && az != 12 && az != 18) {
                if (y == 150) return az % 4 == 0 ? STRIP : TRIM;
                if (y == 151) return c(MONITOR, W, (az + x + 2) % 3);
            }
            if ((x == 101 || x == 105) && y == 150 && in(az, 6, 20) && az % 2 == 0 && az != 12 && az != 18) {
                return c(STAIRS, W, ST_BLACK);
            }
            if (x == 97 && in(y, 150, 151) && (in(az, 8, 10) || in(az, 14, 16))) return c(TRAPDOOR, E, TD_OPEN);
            if (x == 97 && y == 150 && az == 24) return c(POT, N, 1);
            return AIR;
        }
        if (x <= 123) {
            // Within each four-wide tier: column 1 holds seats, column 2 the desk at top+1 with a
            // monitor above, and column 3 the front railing. Example: x 114 has off 2, with the
            // desk at 146 and the monitor at 147.
            int off = (x - 108) % 4;
            if (in(az, 4, 21) && az != 12 && az != 18) {
                // The console rows skip az 12 and 18, which leaves walkways between the desk
                // banks.
                if (off == 1 && y == top + 1 && az % 2 == 0) return c(STAIRS, W, ST_BLACK);
                if (off == 2 && y == top + 1) return az % 4 == 0 ? STRIP : TRIM;
                if (off == 2 && y == top + 2) return c(MONITOR, W, (az + x) % 3);
            }
            if (off == 3 && y == top + 1 && in(az, 4, 21)) return BARS;
            // Side consoles at az 25 on even x, with monitors facing into the room.
            if (az == 25 && x % 2 == 0) {
                if (y == top + 1) return TRIM;
                if (y == top + 2) return c(MONITOR, z > 0 ? N : S, x / 2 % 3);
            }
            return AIR;
        }
        // Nose consoles sit on the 139 floor and stay at least 1.5 inside the half-width; at x 131
        // (half 21.5) that allows az up to 20.
        if (in(az, 4, 20) && az <= noseHalf(x) - 1.5) {
            if (x == 131 && y == 140) return az % 4 == 0 ? STRIP : TRIM;
            if (x == 131 && y == 141) return c(MONITOR, W, (az + 1) % 3);
            if (x == 130 && y == 140 && az % 2 == 0) return c(STAIRS, W, ST_BLACK);
            if (x == 126 && az != 12 && in(az, 6, 18)) {
                if (y == 140) return TRIM;
                if (y == 141) return c(MONITOR, W, az % 3);
            }
            if (x == 125 && y == 140 && az % 2 == 0 && az != 12 && in(az, 6, 18)) return c(STAIRS, W, ST_BLACK);
        }
        // A central console at x 128-129 across the middle lane, with monitors only on x 129.
        if (az <= 2 && in(x, 128, 129)) {
            if (y == 140) return TRIM;
            if (y == 141 && x == 129) return c(MONITOR, W, az % 3);
        }
        if (x == 124 && az == 21 && y == 140) return c(POT, N, 2);
        return AIR;
    }

    /** Wall displays on the bridge and the chains that hang them, or 0. */
    private static int bridgeDisplay(int x, int y, int z) {
        // Mirrored screens at x 113 and 125 hang on chains at az 12 and 16 and from the screen
        // column itself; checks overlap, and the first match wins.
        int az = Math.abs(z);
        if (x == 97 && y == 153 && z == 0) return c(DISPLAY, E, D_RADAR);
        if ((x == 113 || x == 125) && az == 14) {
            if (y == 154) return c(DISPLAY, W, x == 113 ? D_TACTICAL : D_MAP);
            if (in(y, 156, 157) && (z == 12 || z == 16 || z == -12 || z == -16)) return CHAIN;
        }
        if ((x == 113 || x == 125) && (az == 12 || az == 16) && in(y, 156, 157)) return CHAIN;
        if ((x == 113 || x == 125) && az == 14 && in(y, 155, 157)) return CHAIN;
        if (x == 127 && az == 0 && y == 153) return c(DISPLAY, W, D_TACTICAL);
        if (x == 127 && az == 2 && in(y, 155, 157)) return CHAIN;
        if (x == 127 && z == 0 && in(y, 154, 157)) return CHAIN;
        if (az == 25 && y == 152 && (x == 102 || x == 114)) return c(DISPLAY, z > 0 ? N : S, D_FEED);
        return AIR;
    }

    // ── Labs: shared wall and ceiling ───────────────────────────────────────

    private static int labWall(int along, int y) {
        // Lab walls have trim at 139, a light at 141, a strip at 143 and lab trim at 144, with a
        // lab panel every six along the wall.
        if (y == 139) return TRIM;
        if (y == 144) return LAB_TRIM;
        if (y == 143) return STRIP;
        if (Math.floorMod(along, 6) == 3 && y == 141) return LIGHT;
        return Math.floorMod(along, 6) == 0 ? LAB_PANEL : LAB_WALL;
    }

    /**
     * Beams every eight in x take precedence over the light rows at floorMod(z, 4) == 2.
     */
    private static int labCeiling(int x, int z) {
        if (Math.floorMod(x, 8) == 0) return LAB_TRIM;
        return Math.floorMod(z, 4) == 2 ? LIGHT : LAB_PANEL;
    }

    // ── Science lab ─────────────────────────────────────────────────────────

    private static int science(int x, int y, int z) {
        // Entries 0-2 of CRYO are taken as the pod column's x, y and z.
        int[] cryo = HelicarrierLayout.CRYO;
        int cx = cryo[0], cy = cryo[1], cz = cryo[2];
        // The pod column: the CRYO block at cy, and CASING above it whose extra counts the height,
        // 1 to 3.
        if (x == cx && z == cz) {
            if (y == cy) return c(CRYO, S);
            if (in(y, cy + 1, cy + 3)) return c(CASING, S, y - cy);
        }
        // The floor is packed ice under the pod, a hazard frame, strips, and a lab floor gridded
        // every six from x 50 and z -30.
        if (y == 138) {
            if (in(x, cx - 1, cx + 1) && in(z, cz - 1, cz + 1)) return PACKED_ICE;
            // The frame is the box x 53-59, z -29..-26 minus its inner x 54-58, z -29..-27; so
            // only x 53, x 59 and the z -26 row are striped.
            boolean phase2 = in(x, 53, 59) && in(z, -29, -26);
            if (phase2 && (!in(x, 54, 58) || !in(z, -29, -27))) return (x + z & 1) == 0 ? HAZ_Y : HAZ_K;
            if ((x == 63 || x == 71) && in(z, -27, -25)) return STRIP;
            if (z == -16 && x % 3 == 0 && in(x, 52, 88)) return STRIP;
            return (x - 50) % 6 != 0 && (z + 30) % 6 != 0 ? LAB_FLOOR : LAB_TRIM;
        }
        if (y == 145) return labCeiling(x, z);
        // The front wall at z -5 has a door at x 68-70 below 142 and window panes at 140-143 on
        // both sides of it.
        if (z == -5) {
            if (in(x, 68, 70) && y <= 141) return AIR;
            if (in(y, 140, 143) && (in(x, 52, 66) || in(x, 72, 88))) return PANE;
            return y != 139 && y != 144 ? LAB_WALL : TRIM;
        }
        // The back wall: blue ice behind the pod, hull windows where HullShape.window reports
        // true, and then panel rows.
        if (z == -30) {
            if (in(x, cx - 1, cx + 1) && in(y, 139, 143)) return BLUE_ICE;
            if (HullShape.window(x, y, z)) return AIR;
            if (in(x, 52, 80) && (y == 140 || y == 143)) return LAB_PANEL;
            return labWall(x, y);
        }
        // Side walls take z as the along coordinate, so their lights and panels step along z.
        if (x == 50 || x == 90) return labWall(z, y);
        if (z == -29 && y == 144 && in(x, 51, 81)) return c(ROD, 1, 0);
        // Steel posts two off the pod on each side, joined by a beam at 143.
        if ((x == cx - 2 || x == cx + 2) && z == cz && in(y, 139, 142)) return STEEL;
        if (in(x, cx - 2, cx + 2) && z == cz && y == 143) return STEEL;
        if ((x == cx - 3 || x == cx + 3) && z == cz + 1) {
            if (y == 139) return LAB_TRIM;
            if (y == 140) return c(MONITOR, S, 2);
        }
        if (x == 51 && z == -18 && y == 142) return c(DISPLAY, E, D_GAMMA);
        // The counter at x 53: odd z gives a workstation and even z a bench, except z -18, which
        // gives samples. Java % keeps the sign, so z -21 % 2 is -1, still odd.
        if (x == 53 && in(z, -21, -15)) {
            if (y == 139) return prop(E, z % 2 != 0 ? P_WORKSTATION : z == -18 ? P_SAMPLES : P_BENCH);
            return AIR;
        }
        if (x == 54 && y == 139 && (z == -20 || z == -18 || z == -16)) return c(STAIRS, E, ST_QUARTZ);
        if (x == 51 && in(z, -14, -8)) {
            if (y == 139) return prop(E, P_FUME_LOW);
            if (y == 140) return prop(E, P_FUME_TOP);
            if (y == 141) return LAB_PANEL;
            if (y == 142) return LAB_TRIM;
            if (y == 143) return z == -11 ? LIGHT : LAB_TRIM;
        }
        // A raised pad on the framed area: trim base, carpet top, and a wool centre with one wool
        // block stacked at (56, -28).
        if (in(x, 54, 58) && in(z, -29, -27)) {
            if (y == 139) return TRIM;
            if (y == 140) return in(x, 55, 57) && z == -28 ? WOOL : CARPET;
            if (y == 141 && x == 56 && z == -28) return WOOL;
        }
        if (x == 60 && z == -28) {
            if (y == 139) return LAB_TRIM;
            if (y == 140) return c(MONITOR, W, 0);
        }
        for (int sx : SCANNERS) {
            if (z == -26 && (x == sx || x == sx + 2) && in(y, 139, 141)) return LAB_TRIM;
            if (z == -26 && in(x, sx, sx + 2) && y == 142) return STRIP;
        }
        boolean bench = (z == -13 || z == -12 || z == -20 || z == -19)
                && in(x, 58, 80) && !in(x, 67, 69);
        if (bench) {
            // Bench tops sit only at 139; above them is air, so nothing stacks on the benches.
            if (y == 139) {
                boolean front = z == -13 || z == -20;
                // The catalog index is floorMod(x + 2 for back rows + 1 for the z < -15 pair, 5).
                // Example: x 60 at z -13 gives 0, a workstation; at z -12 it gives 2, a bench.
                return prop(front ? N : S, BENCH_ROW[Math.floorMod(x + (front ? 0 : 2) + (z < -15 ? 1 : 0), 5)]);
            }
            return AIR;
        }
        // Seats every third x along the outer side of each bench pair, kept clear of the x 66-70
        // aisle.
        if (y == 139 && in(x, 59, 79) && !in(x, 66, 70) && x % 3 == 0) {
            if (z == -14 || z == -21) return c(STAIRS, S, ST_QUARTZ);
            if (z == -11 || z == -18) return c(STAIRS, N, ST_QUARTZ);
        }
        // Chiseled plinths every three x from 74, topped alternately by amethyst and an end rod.
        if (z == -7 && in(x, 74, 86) && (x - 74) % 3 == 0) {
            if (y == 139) return CHISELED;
            if (y == 140) return x / 3 % 2 == 0 ? AMETHYST : END_ROD;
        }
        if (x == 89 && z == -17 && y == 142) return c(DISPLAY, W, D_FEED);
        if (x == 89 && in(z, -14, -9) && in(y, 139, 140)) return prop(W, P_REAGENTS);
        if (z == -29 && in(x, 75, 79) && y == 139) return prop(S, x == 77 ? P_LAB_SINK : x == 75 ? P_SAMPLES : P_BENCH);
        // A crate stack two wide and three deep, with a second layer on x 89 at z -29 and -28.
        if (in(x, 88, 89) && in(z, -29, -27) && (y == 139 || y == 140 && x == 89 && z != -27)) return CRATE;
        if (y == 139 && z == -6 && (x == 66 || x == 72)) return c(POT, N, x == 66 ? 0 : 1);
        return AIR;
    }

    // ── Med lab ─────────────────────────────────────────────────────────────

    private static int med(int x, int y, int z) {
        // The floor has a striped square around the treatment table, a strip row at z -21, and
        // trim marks at z -24.
        if (y == 138) {
            if (in(x, 39, 43) && in(z, -17, -13)) return x != 39 && x != 43 && z != -17 && z != -13 ? LAB_FLOOR : STRIP;
            if (z == -21 && x % 3 == 0 && in(x, 14, 44)) return STRIP;
            // The trim marks fall at x 15, 19, ..., the same columns as the beds, since bx - 12 =
            // 3 + 4i.
            return (x - 12) % 4 == 3 && z == -24 ? LAB_TRIM : LAB_FLOOR;
        }
        if (y == 145) {
            // The ceiling over the treatment square is all light.
            if (in(x, 40, 42) && in(z, -16, -14)) return LIGHT;
            return labCeiling(x, z);
        }
        // The front wall matches the science lab's pattern, with its door at x 28-30.
        if (z == -5) {
            if (in(x, 28, 30) && y <= 141) return AIR;
            if (in(y, 140, 143) && (in(x, 14, 26) || in(x, 32, 44))) return PANE;
            return y != 139 && y != 144 ? LAB_WALL : TRIM;
        }
        if (z == -30) return labWall(x, y);
        if (x == 12 || x == 46) return labWall(z, y);
        // eight beds along the back wall, with partitions between them
        for (int i = 0; i < 8; i++) {
            // Beds at x 15, 19, ..., 43; partitions at bx + 2 are built for the first seven only,
            // so none stands against the side wall at x 46.
            int bx = 15 + 4 * i;
            if (x == bx && (z == -28 || z == -27)) {
                if (y == 139) return LAB_PANEL;
                if (y == 140) return z == -28 ? CARPET_BLUE : CARPET;
            }
            if (x == bx && z == -29 && y == 142) return c(DISPLAY, S, D_VITALS);
            if (x == bx + 1 && z == -28) {
                if (y == 139) return LAB_TRIM;
                if (y == 140) return c(MONITOR, S, 2);
            }
            if (x == bx - 1 && z == -26 && y == 139) return c(POT, N, 1);
            if (x == bx + 2 && i < 7) {
                if (in(z, -29, -27) && in(y, 139, 141)) return PANE_WHITE;
                if (z == -26 && in(y, 139, 141)) return LAB_TRIM;
                if (in(z, -29, -26) && y == 142) return LAB_TRIM;
            }
        }
        // A ring desk at x 22-34, z -18..-14, with a gap at (28, -14) to step inside.
        if (in(x, 22, 34) && in(z, -18, -14)) {
            boolean ring = x == 22 || x == 34 || z == -18 || z == -14;
            boolean gap = x == 28 && z == -14;
            if (ring && !gap) {
                if (y == 139) return (x + z) % 4 == 0 ? STRIP : LAB_PANEL;
                if (y == 140 && (x + z) % 3 == 0) {
                    // f is the side's outward direction, and the monitor faces the opposite way,
                    // into the ring.
                    int f = z == -18 ? N : z == -14 ? S : x == 22 ? W : E;
                    return c(MONITOR, (f + 2) % 4, (x + z) % 3 == 0 ? 2 : 0);
                }
            }
            if (!ring && y == 139 && (x == 25 || x == 31) && z == -16) return c(STAIRS, x == 25 ? E : W, ST_QUARTZ);
            return AIR;
        }
        // A steel table with a carpet top at the centre of the treatment square.
        if (in(x, 40, 42) && z == -15) {
            if (y == 139) return STEEL;
            if (y == 140) return CARPET;
        }
        if (x == 45 && z == -15 && y == 142) return c(DISPLAY, W, D_VITALS);
        if (x == 13 && in(z, -25, -18) && in(y, 139, 140)) return prop(E, P_REAGENTS);
        // Example: z -16 gives floorMod 0, which is catalog 13, a microscope.
        if (x == 13 && in(z, -16, -8) && y == 139) return prop(E, MED_ROW[Math.floorMod(z, 4)]);
        if (x == 45 && in(z, -26, -20) && in(y, 139, 140)) return c(TRAPDOOR, W, TD_OPEN);
        if (z == -6 && in(x, 34, 44)) {
            if (y == 139) return prop(N, x == 39 ? P_LAB_SINK : x == 36 ? P_SAMPLES : x == 42 ? P_CENTRIFUGE : P_BENCH);
            return AIR;
        }
        if (y == 139 && z == -6 && x == 14) return c(POT, N, 0);
        return AIR;
    }

    // ── Intel center ────────────────────────────────────────────────────────

    private static int intel(int x, int y, int z) {
        // The vault stair rises through the intel floor: its top step is at z 10, and the floor
        // above z 7-9 is cut open.
        boolean stairX = in(x, VAULT_STAIR_X0, VAULT_STAIR_X1);
        if (y == 138) {
            // The first stair step replaces the floor cell itself at 138.
            if (stairX && z == VAULT_STAIR_TOP_Z) return c(STAIRS, S, ST_DEEP);
            if (stairX && in(z, 7, 9)) return AIR;
            // Each station is marked by a 3x3 strip pad with a light at its centre.
            for (int[] p : STATIONS) {
                int dx = Math.abs(x - p[0]);
                int dz = Math.abs(z - p[1]);
                if (dx <= 1 && dz <= 1) return dx == 0 && dz == 0 ? LIGHT : STRIP;
            }
            // A walkway border runs round the room edge, x 13/45 and z 6/29.
            if (x == 13 || x == 45 || z == 6 || z == 29) return WALK;
            return shipFloor(x, z);
        }
        if (y == 145) return shipCeiling(x, z);
        // The front wall at z 5 has a door at x 28-30 and panes at 140-143.
        if (z == 5) {
            if (in(x, 28, 30) && y <= 141) return AIR;
            if (in(y, 140, 143) && (in(x, 14, 26) || in(x, 32, 40))) return PANE;
            return y != 139 && y != 144 ? WALL : TRIM;
        }
        // The outer walls use the shared bulkhead pattern, with its 143 row replaced by a strip.
        if (z == 30 || x == 12 || x == 46) {
            if (y == 143) return STRIP;
            return shipWall(z == 30 ? x : z, y, 138, 145);
        }
        // Bars fence the stair opening on x 41 and 44 for z 6-10, and along z 6.
        if (y == 139 && (in(z, 6, 10) && (x == 41 || x == 44) || z == 6 && in(x, 41, 44))) return BARS;
        // A central table at x 20-34, z 17-19 with a strip spine, monitors at its ends, and seats
        // on odd x around it.
        if (in(x, 20, 34) && in(z, 17, 19)) {
            if (y == 139) return z == 18 && in(x, 21, 33) ? STRIP : TRIM;
            if (y == 140 && z == 18 && (x == 22 || x == 32)) return c(MONITOR, x == 22 ? E : W, 0);
            return AIR;
        }
        if (y == 139) {
            if ((z == 16 || z == 20) && in(x, 21, 33) && (x & 1) == 1) return c(STAIRS, z == 16 ? N : S, ST_BLACK);
            if (z == 18 && (x == 19 || x == 35)) return c(STAIRS, x == 19 ? W : E, ST_BLACK);
        }
        if (y == 142) {
            if (x == 27 && z == 29) return c(DISPLAY, N, D_MAP);
            if (x == 13 && z == 17) return c(DISPLAY, E, D_MAP);
            if (x == 45 && z == 22) return c(DISPLAY, W, D_FEED);
        }
        if (x == 13 && (in(z, 7, 13) || in(z, 21, 28)) && in(y, 139, 141)) return BOOKSHELF;
        if (z == 29 && (in(x, 15, 23) || in(x, 31, 37))) {
            if (y == 139) return x % 4 == 0 ? STRIP : TRIM;
            if (y == 140 && x % 2 == 1) return c(MONITOR, N, x / 2 % 3);
        }
        if (z == 28 && y == 139 && (in(x, 15, 23) || in(x, 31, 37)) && x % 2 == 1) return c(STAIRS, S, ST_BLACK);
        if (x == 45 && in(z, 7, 9) && in(y, 139, 140)) return c(TRAPDOOR, W, TD_OPEN);
        if (y == 139 && (x == 14 && z == 29 || x == 44 && z == 29 || x == 14 && z == 15)) return c(POT, N, (x + z) % 3);
        // Each station desk has trim legs two either side of the station, a steel top at 142, and
        // a monitor two cells toward lower z.
        for (int[] p : STATIONS) {
            int dx = x - p[0];
            if (z == p[1] && Math.abs(dx) == 2 && in(y, 139, 141)) return TRIM;
            if (z == p[1] && Math.abs(dx) <= 2 && y == 142) return STEEL;
            if (dx == 0 && z == p[1] - 2) {
                if (y == 139) return TRIM;
                if (y == 140) return c(MONITOR, S, 1);
            }
        }
        return AIR;
    }

    // ── Vault: domed chamber around a pedestal, stair down from the intel center

    private static int vault(int x, int y, int z) {
        // A non-negative result from BannerLabRoom.vaultCut takes the cell; any negative result
        // falls through to the vault's own geometry.
        int lab = BannerLabRoom.vaultCut(x, y, z);
        if (lab >= 0) return lab;
        // The opening toward the cryo bay at x 41-43, three high under a trim lintel at 128.
        if (z == 12 && in(x, 41, 43) && in(y, 125, 128)) return y == 128 ? TRIM : AIR;
        if (in(x, VAULT_STAIR_X0, VAULT_STAIR_X1) && in(z, -3, 9)) {
            // k = 10 - z, and each step is at 138 - k: z 10 is at 138, z 9 at 137, and z -3 at
            // 125, one above the vault floor at 124.
            int k = VAULT_STAIR_TOP_Z - z;
            if (y == 138 - k) return c(STAIRS, S, ST_DEEP);
            // Clears 137 over z 6-8 so the head of the stair stays open below the cut intel floor.
            if (y == 137 && in(z, 6, 8)) return AIR;
        }
        // A trim rail on x 41 beside the stair, at each step's height and one above it.
        if (x == 41 && in(z, 1, 6)) {
            int k = VAULT_STAIR_TOP_Z - z;
            if (y == 139 - k || y == 138 - k) return TRIM;
        }
        // The antechamber is the three-wide passage x 41-43, z -11..11 beside the stair.
        boolean ante = in(x, 41, 43) && in(z, -11, 11);
        int dx = x - VAULT_CX;
        int dz = z - VAULT_CZ;
        // r is the horizontal distance from the pedestal column.
        double r = Math.sqrt(dx * dx + dz * dz);
        boolean chamber = r <= VAULT_R;
        // The vault floor has the pedestal at the centre, then trim inside r 2, a strip ring up to
        // 2.8, and a steel ring at 5.5-6.5.
        if (y == 124) {
            if (x == VAULT_CX && z == VAULT_CZ) return PEDESTAL;
            if (chamber) {
                if (r < 2.0) return TRIM;
                if (r < 2.8) return STRIP;
                return r >= 5.5 && r < 6.5 ? STEEL : PANEL;
            }
            if (ante) return x == 41 && Math.floorMod(z, 4) == 2 ? STRIP : WALK;
            return FILL;
        }
        if (ante) {
            if (y == 137) return x == 41 && Math.floorMod(z, 4) == 0 ? LIGHT : PANEL;
            if (x == 43 && in(z, -8, -6)) {
                if (y == 125) return TRIM;
                if (y == 126) return c(MONITOR, W, Math.floorMod(z, 3));
            }
            return AIR;
        }
        if (chamber) {
            // The dome ceiling height falls with r²: r 0 gives 136, r 3.5 gives 135, and r 7 gives
            // 132. Everything above it is wall.
            int top = 136 - (int) Math.round(4.0 * r * r / 49.0);
            // The first cell above the dome surface carries a light over the centre and a strip
            // ring at r 3-4.
            if (y > top) {
                if (y == top + 1) {
                    if (r < 1.0) return LIGHT;
                    if (r >= 3.0 && r < 4.0) return STRIP;
                }
                return WALL;
            }
            // A post stands on the pedestal at 125.
            if (x == VAULT_CX && z == VAULT_CZ && y == 125) return POST;
            // round doorway in the chamber wall
            int ddx = x - 36;
            // The round doorway is a circle in the x-y plane centred at x 36, y 127.5 with radius
            // 3.2 (3.2² = 10.24).
            double dd = ddx * ddx + (y - 127.5) * (y - 127.5);
            // The outer layer, z -5, is all trim; the inner layer, z -4, has trim cells inside dd
            // 6.5 except along the x 36 and y 127 lines, which are steel together with the outer
            // band.
            if ((z == -4 || z == -5) && dd <= 10.24) {
                if (z == -5) return TRIM;
                return ddx != 0 && y != 127 && !(dd > 6.5) ? TRIM : STEEL;
            }
            return AIR;
        }
        // The tunnel through x 38-40 is circular in the y-z plane around z 0: open within radius
        // 3.2 and lined with steel out to √18.5.
        if (in(x, 38, 40) && in(y, 125, 131)) {
            double dd = z * z + (y - 127.5) * (y - 127.5);
            if (dd <= 10.24) return AIR;
            if (dd <= 18.5) return STEEL;
        }
        if (r <= 9.0 && in(y, 125, 136)) {
            // The shell within r 9 is steel on the axes and diagonals (dx or dz zero, or |dx| =
            // |dz|), and wall elsewhere with a strip at 130. Example: (3,1) is wall and (2,2) is
            // steel.
            if (dx != 0 && dz != 0 && Math.abs(dx) != Math.abs(dz)) return y == 130 ? STRIP : WALL;
            return STEEL;
        }
        // Room boundaries become walls, and every other cell is solid fill.
        if (x == 44 || z == -12 || z == 12 || x == 40) return WALL;
        return FILL;
    }

    // ── Cryo bay ────────────────────────────────────────────────────────────

    private static int cryoBay(int x, int y, int z) {
        // Entries 0-2 of CRYO_2 are taken as the pod's x, y and z.
        int[] pod = HelicarrierLayout.CRYO_2;
        int px = pod[0], py = pod[1], pz = pod[2];
        if (y == 124) {
            int dx = x - px;
            int dz = z - pz;
            double r = Math.sqrt(dx * dx + dz * dz);
            // The pod floor is x 23-45, z 20-29: ice under the pod, blue ice within r 3, a strip
            // ring at r 3-3.9, and an inlay grid every four counted from the pod.
            if (z > BAY_GLASS_Z && z < 30 && x > 22 && x < 46) {
                if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) return PACKED_ICE;
                if (r >= 3.0 && r < 3.9) return STRIP;
                if (r < 3.0) return BLUE_ICE;
                return Math.floorMod(x - px, 4) != 0 && Math.floorMod(z - pz, 4) != 0 ? LAB_FLOOR : INLAY;
            }
            // A hazard apron at z 14-15 runs in front of the z 13 door.
            if (z >= 14 && z <= 15 && in(x, 40, 44)) return (x + z & 1) == 0 ? HAZ_Y : HAZ_K;
            if (z == 17 && x > 22 && x < 46) return Math.floorMod(x, 3) == 0 ? STRIP : WALK;
            return shipFloor(x, z);
        }
        // The ceiling at 132: sea lanterns over the pod and on a sparse grid over the pod floor;
        // lights over the walkway along z 16.
        if (y == 132) {
            if (z > BAY_GLASS_Z && z < 30 && x > 22 && x < 46) {
                if (Math.abs(x - px) <= 1 && Math.abs(z - pz) <= 1) return SEA;
                return Math.floorMod(x, 4) == 2 && Math.floorMod(z, 3) == 0 ? SEA : PANEL;
            }
            return Math.floorMod(x, 3) == 0 && z == 16 ? LIGHT : PANEL;
        }
        // The bay wall at z 13 opens at x 41-43 for three rows, matching the vault opening.
        if (z == 13) {
            if (in(x, BAY_DOOR_X0, BAY_DOOR_X1) && in(y, 125, 127)) return AIR;
            return y == 128 && in(x, 40, 44) ? TRIM : y != 125 && y != 131 ? WALL : TRIM;
        }
        // Outer walls have blue ice behind the pod, trim at 125 and 131, and a light every six
        // along the wall.
        if (x == 22 || x == 46 || z == 30) {
            if (z == 30 && in(x, px - 1, px + 1) && in(y, 125, 129)) return BLUE_ICE;
            if (y == 125 || y == 131) return TRIM;
            int along = z == 30 ? x : z;
            if (y == 128 && Math.floorMod(along, 6) == 3) return LIGHT;
            return Math.floorMod(along, 6) == 0 ? MIDPANEL : WALL;
        }
        // glass wall between the walkway and the pod floor, with a door at x 40-44
        if (z == BAY_GLASS_Z) {
            // The frame at x 40-44: inner cells below 129 are steel with one strip at (42, 127);
            // the frame posts have trim at 125 and hazard at 126-128.
            if (in(x, 40, 44)) {
                if (x != 40 && x != 44 && y < 129) return y == 127 && x == 42 ? STRIP : STEEL;
                return y == 125 ? TRIM : in(y, 126, 128) ? HAZ_Y : TRIM;
            }
            // Cyan glass up to 129, with trim mullions every five from x 22.
            if (y != 125 && y < 130) return Math.floorMod(x - 22, 5) == 0 ? TRIM : GLASS_CYAN;
            return TRIM;
        }
        // On the walkway side: a console row, seats, open trapdoors, screens and a pot.
        if (z < BAY_GLASS_Z) {
            if (z == 18 && y == 125 && in(x, 25, 37) && Math.floorMod(x, 3) != 0) return prop(N, P_CRYO_CONSOLE);
            if (z == 17 && y == 125 && in(x, 26, 37) && Math.floorMod(x, 3) == 1) return c(STAIRS, N, ST_BLACK);
            if (x == 23 && in(z, 14, 17) && in(y, 125, 126)) return c(TRAPDOOR, W, TD_OPEN);
            if (x == 45 && z == 16 && y == 128) return c(DISPLAY, W, D_VITALS);
            if (x == 23 && z == 18 && y == 128) return c(DISPLAY, E, D_VITALS);
            if (x == 39 && z == 14 && y == 125) return c(POT, N, 2);
            return AIR;
        }
        // The pod column: CRYO at py, CASING above it with extras 1-3, and air higher up.
        if (x == px && z == pz) {
            if (y == py) return c(CRYO, N);
            if (in(y, py + 1, py + 3)) return c(CASING, N, y - py);
            return AIR;
        }
        // A steel frame around the pod, with chains at 131 hanging it from the ceiling.
        if ((x == px - 2 || x == px + 2) && z == pz && in(y, 125, 129)) return STEEL;
        if (in(x, px - 2, px + 2) && z == pz && y == 130) return STEEL;
        if ((x == px - 1 || x == px + 1) && z == pz && y == 131) return CHAIN;
        // Tanks along the back wall, each with a rod column above it from 126 to 130.
        if (z == 29 && (x == 24 || x == 26 || x == 28 || x == 40 || x == 42 || x == 44)) {
            if (y == 125) return prop(N, P_TANK);
            if (in(y, 126, 130)) return c(ROD, 0, 1);
        }
        if (z == 28 && y == 131 && x > 22 && x < 46) return c(ROD, 1, 0);
        if ((x == 24 || x == 44) && z == 22 && y == 125) return prop(x == 24 ? E : W, P_CRYO_CONSOLE);
        if (z == 29 && (x == 31 || x == 37) && y == 128) return c(DISPLAY, N, D_VITALS);
        return AIR;
    }

    // ── Containment: a glass cell under an upper deck ───────────────────────

    /** The upper deck: a ring around the cell plus two landings. */
    private static boolean upperDeck(int x, int z) {
        // A disc of radius 10.5 (10.5² = 110.25) around the cell, plus the stair landing at x
        // 78-85, z 22-26 and the door landing at x 69-71, z 6-9. Example: (80,18) gives 100 and is
        // on the deck.
        int dx = x - CELL_X;
        int dz = z - CELL_Z;
        return dx * dx + dz * dz < 110.25 || in(x, 78, 85) && in(z, 22, 26) || in(x, 69, 71) && in(z, 6, 9);
    }

    /** Whether an upper-deck cell borders the open drop, so it needs a railing. */
    private static boolean cellRail(int x, int z) {
        // Checks the cell and its eight neighbours; any that is off the deck and not a wall or
        // stair cell means an open drop.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int nx = x + dx;
                int nz = z + dz;
                // Neighbours on or beyond the room walls do not count as drops.
                boolean wall = nx <= 54 || nx >= 86 || nz <= 5 || nz >= 30;
                boolean stair = in(nx, 84, 85) && in(nz, 9, 21);
                // Example: at (70,28) the deck is 100 from the cell centre, but (70,29) is at 121
                // and clear of the walls, so the edge gets a rail.
                if (!upperDeck(nx, nz) && !wall && !stair) return true;
            }
        }
        return false;
    }

    private static int containment(int x, int y, int z) {
        // dx, dz and r measure from the cell centre and drive the cell, floor rings and ceiling
        // ring.
        int dx = x - CELL_X, dz = z - CELL_Z;
        double r = Math.sqrt(dx * dx + dz * dz);

        // The outer walls rise from 124 to 145.
        if (x == 54 || x == 86 || z == 5 || z == 30) {
            // The door from the corridor is at the upper level, x 69-71, y 139-141, matching the
            // corridor's floor at 138.
            if (z == 5 && in(x, 69, 71) && in(y, 139, 141)) return AIR;
            if (z == 5 && in(y, 139, 144)
                    && (in(x, 56, 67) || in(x, 73, 84))) return PANE;
            if (z == 30 && HullShape.window(x, y, z)) return AIR;
            // Trim at the floor, ceiling and upper-deck rows, and a hazard band at 125.
            if (y == 124 || y == 145 || y == 138) return TRIM;
            if (y == 125) return (x + z) % 2 == 0 ? HAZ_Y : HAZ_K;
            if (y == 130 && (x == 54 || x == 86) && Math.floorMod(z, 6) == 3) return LIGHT;
            if (y == 133 && z == 30 && Math.floorMod(x, 6) == 3) return LIGHT;
            if (y == 139 || y == 144) return TRIM;
            // Wall faces strip every six and mid-panel halfway between, along z on the x walls and
            // along x on the z walls.
            int along = (x == 54 || x == 86) ? z : x;
            return Math.floorMod(along, 6) == 0 ? STRIP
                    : Math.floorMod(along, 6) == 3 ? MIDPANEL : WALL;
        }

        // Stair up to the upper deck along the east wall.
        if (in(x, 84, 85) && in(z, 9, 22)) {
            // k = 22 - z: z 22 is at 138, the deck height, and z 9 is at 125, one above the floor.
            int k = 22 - z;
            // A TOP stair goes under every step except the top one.
            if (y == 138 - k) return c(STAIRS, S, ST_DEEP);
            if (y == 137 - k && k > 0) return c(STAIRS, N, TOP);
        }
        // A trim rail on x 83 beside the stair, at each step's height and one above it.
        if (x == 83 && in(z, 13, 21)) {
            int k = 22 - z;
            if (y == 139 - k || y == 138 - k) return TRIM;
        }

        // The cell: a glass cylinder from floor to ceiling.
        if (r < 6.0) {
            // The cell is everything within r 6 of its centre, from floor to ceiling.
            if (y == 124) {
                // The core floor: steel off the axes, trim on them.
                if (r < 3.5) return dx != 0 && dz != 0 ? STEEL : TRIM;
                if (r < 4.5) {
                    // The hazard ring at r 3.5-4.5 is split into 16 sectors of π/8. Example: dx 4,
                    // dz 0 gives angle 0, sector 8, which is even, so HAZ_Y.
                    double a = Math.atan2(dz, dx);
                    return (int) Math.floor((a + Math.PI) / (Math.PI / 8)) % 2 == 0 ? HAZ_Y : HAZ_K;
                }
                return TRIM;
            }
            // The cell's own ceiling at 144 is lit inside r 3.
            if (y == 144) return r < 3.0 ? LIGHT : TRIM;
            if (y == 145) return STEEL;
            // Inside r 5 the cell is hollow.
            if (r < 5.0) return AIR;
            // The cell wall at r 5-6 is glass, with steel on the axes and diagonals and steel
            // rings at 125, 131, 138 and 143. Example: (75,20), with dx 5, dz 2 and r 5.39, is
            // glass at 130.
            if (y != 125 && y != 131 && y != 138 && y != 143) {
                if (Math.abs(dx) != 0 && Math.abs(dz) != 0 && Math.abs(Math.abs(dx) - Math.abs(dz)) != 0) return GLASS;
                return STEEL;
            }
            return STEEL;
        }

        // The room floor has a hazard apron inside r 7 and a strip ring at r 11-11.7.
        if (y == 124) {
            if (r < 7.0) return (dx + dz & 1) == 0 ? HAZ_Y : HAZ_K;
            if (r >= 11.0 && r < 11.7) return STRIP;
            return shipFloor(x, z);
        }
        if (y == 145) {
            // A strip ring over the cell inside r 7.5.
            if (r < 7.5) return STRIP;
            return Math.floorMod(x, 5) == 0 && Math.floorMod(z, 5) == 3 ? LIGHT : PANEL;
        }
        if (y == 138) {
            if (upperDeck(x, z)) {
                // The upper deck at 138: the landings and rail cells are trim, the cells near the
                // cell are strip, and the rest is walkway.
                return in(x, 69, 71) && z <= 9 || in(x, 78, 85) && z >= 22 || cellRail(x, z) ? TRIM
                        : r < 7.0 ? STRIP : WALK;
            }
            return AIR;
        }
        // Bars stand one above each rail cell.
        if (y == 139 && upperDeck(x, z) && cellRail(x, z)) return BARS;
        for (int[] dk : CELL_DESKS) {
            // Desks facing N or S run along x and desks facing E or W run along z, three cells
            // centred on the desk.
            int along = dk[2] != E && dk[2] != W ? x - dk[0] : z - dk[1];
            boolean on = dk[2] != E && dk[2] != W ? z == dk[1] : x == dk[0];
            // Each desk has a strip centre and trim sides at 125, and monitors at 126 facing the
            // desk's direction; floorMod(along, 3) maps along -1 to variant 2.
            if (on && Math.abs(along) <= 1) {
                if (y == 125) return along == 0 ? STRIP : TRIM;
                if (y == 126) return c(MONITOR, dk[2], Math.floorMod(along, 3));
            }
        }
        if (y == 129) {
            if (x == 85 && z == 14) return c(DISPLAY, W, D_GAMMA);
            if (x == 55 && z == 18) return c(DISPLAY, E, D_FEED);
        }
        // Crate stacks in two corners, with the 126 layer on a checkerboard.
        if (y <= 126 && (in(x, 55, 57) && in(z, 27, 29) || in(x, 55, 56) && in(z, 6, 8))
                && (y == 125 || y == 126 && (x + z) % 2 == 0)) return CRATE;
        if (y == 125 && x == 85 && in(z, 27, 29)) return CAULDRON;
        return AIR;
    }
}
