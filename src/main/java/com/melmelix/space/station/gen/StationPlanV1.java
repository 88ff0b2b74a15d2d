package com.melmelix.space.station.gen;

import static com.melmelix.space.station.gen.SMat.*;

import java.util.List;

/** V1 station layout: a core and its airlock, plus modules picked by a bitmask. */
public final class StationPlanV1 {

    /**
     * Each option is one bit, so masks combine by OR; for example TIER2 | HANGAR | COMPUTER_BIT =
     * 1 + 32 + 16 = 49.
     */
    public static final int TIER2 = 1, TIER3 = 2, TIER4 = 4, TIER5 = 8,
                            COMPUTER_BIT = 16, HANGAR = 32, WORKSHOP = 64;

    /** Grid bounds. */
    public static final int X0 = -48, X1 = 88, Y0 = -24, Y1 = 63, Z0 = -40, Z1 = 40;

    /** Facings, and the flag marking the upper half of a two-block piece. */
    private static final int N = 0, S = 1, W = 2, E = 3, UP = 1024;

    private StationPlanV1() {}

    /** Spawn point inside the core. */
    public static final int[] SPAWN = {0, 0, -2};
    /** Inside the entry airlock. */
    public static final int[] AIRLOCK = {0, 0, -7};
    /** Just outside the airlock's outer hatch. */
    public static final int[] AIRLOCK_OUTSIDE = {0, 0, -10};
    /** Centre of the hangar's landing pad. */
    public static final int[] HANGAR_BAY = {0, -16, 5};
    /** In the hangar mouth. */
    public static final int[] HANGAR_EXIT = {0, -11, 16};
    /** Centre of the workshop's factory pad. */
    public static final int[] FACTORY_PAD = {-27, -16, 5};
    /** Spot for the factory pad's computer, between two desks. */
    public static final int[] FACTORY_COMPUTER = {-27, -16, -2};
    /** The station computer in the command room. */
    public static final int[] COMPUTER = {0, 0, 16};
    /** Refuel post in the hangar. */
    public static final int[] REFUEL_HANGAR = {10, -16, 5};
    /** Refuel point inside the core. */
    public static final int[] REFUEL_CORE = {3, 0, -3};
    /** Half width of the factory pad. */
    public static final int FACTORY_PAD_HALF = 5;
    /** Hangar mouth opening as x0, y0, z0, x1, y1, z1. */
    public static final int[] HANGAR_MOUTH = {-10, -15, 16, 10, -6, 16};
    /** Hangar interior, same layout. */
    public static final int[] HANGAR_IN = {-13, -16, -4, 13, -4, 15};
    /** Workshop interior, same layout. */
    public static final int[] WORKSHOP_IN = {-39, -16, -4, -15, -4, 15};
    /** The airlock's outer field, same layout. */
    public static final int[] AIRLOCK_FIELD = {-1, 0, -9, 1, 2, -9};
    /** Points along the belt from the factory pad to the hangar bay. */
    public static final List<int[]> CONVEYOR = List.of(new int[]{-27, -16, 5}, new int[]{-21, -16, 5},
            new int[]{-14, -16, 5}, new int[]{-7, -16, 5}, new int[]{0, -16, 5});

    /**
     * Builds a new grid on every call, so each result is independent of the others.
     */
    public static StationPlan.Grid plan(int mask) { return build(mask); }

    /** Bounding box: x[-48..88] y[-24..63] z[-40..40]. */
    static StationPlan.Grid build(int mask) {
        // Uses the same literal bounds as X0..Z1; change both together or pieces placed near the
        // edge will fall outside the grid.
        StationPlan.Grid g = new StationPlan.Grid(-48, 88, -24, 63, -40, 40);
        // Core and airlock are built for every mask, including 0; only the optional modules below
        // read the bits.
        core(g, mask);
        // Runs after core so its divider wall and hatch overwrite the core's -z wall at z=-5; the
        // core's inside button at (1,1,-4) is not touched.
        airlock(g);
        // Modules run in a fixed order and later writes win wherever boxes overlap, so reordering
        // these calls changes the shared walls and doorways.
        if ((mask & TIER2) != 0) lab(g);
        if ((mask & TIER3) != 0) hab(g);
        if ((mask & HANGAR) != 0) hangar(g);
        if ((mask & WORKSHOP) != 0) workshop(g);
        if ((mask & COMPUTER_BIT) != 0) command(g);
        // Truss hangs off the lab's far end at x=27 but does not check TIER2; with TIER4 and no
        // lab, the junction room and its doorway stand alone.
        if ((mask & TIER4)  != 0) truss(g, (mask & TIER5) != 0);
        // TIER5 is read twice: once as the truss's big flag, adding two inner arrays, and again
        // here for the tower.
        if ((mask & TIER5)  != 0) tower(g);
        return g;
    }

    /** The core: a 15x11 room with work corner, storage, bunk, desk and roof solar wings. */
    private static void core(StationPlan.Grid g, int mask) {
        // ── shell: brick underfloor, tiled room ──
        g.box(-7, -2, -5, 7, -2, 5, DEEPSLATE_BRICKS);      // underfloor
        // The tiled room overwrites the underfloor's edge only where the two boxes share a layer;
        // the floor trim below must be placed after the room, or the room would cover it.
        g.room(-7, -1, -5, 7, 5, 5, DEEPSLATE_TILES, IRON_BLOCK, TITANIUM);

        // ── floor: polished border, chiseled centre ──
        for (int x = -6; x <= 6; x++) {
            g.set(x, -1, -4, POLISHED_DEEPSLATE);
            g.set(x, -1,  4, POLISHED_DEEPSLATE);
        }
        for (int z = -4; z <= 4; z++) {
            g.set(-6, -1, z, POLISHED_DEEPSLATE);
            g.set( 6, -1, z, POLISHED_DEEPSLATE);
        }
        g.set(0, -1, 0, CHISELED_DEEPSLATE);
        for (int y = -1; y <= 5; y++)                       // corner struts
            for (int[] c : new int[][]{{-7, -5}, {7, -5}, {-7, 5}, {7, 5}})
                g.set(c[0], y, c[1], POLISHED_DEEPSLATE);
        for (int x = -6; x <= 6; x++) {                     // blue band under the ceiling
            g.set(x, 4, -5, BLUE_PANEL);
            g.set(x, 4, 5, BLUE_PANEL);
        }
        for (int z = -4; z <= 4; z++) {
            g.set(-7, 4, z, BLUE_PANEL);
            g.set(7, 4, z, BLUE_PANEL);
        }

        // windows: three panels per side on the long walls, one each side on the ends
        for (int y = 2; y <= 3; y++) {
            for (int x : new int[]{-5, -4, -3, 3, 4, 5}) {
                g.set(x, y, -5, GLASS);
                g.set(x, y, 5, GLASS);
            }
            for (int z : new int[]{-3, 3}) {
                g.set(-7, y, z, GLASS);
                g.set(7, y, z, GLASS);
            }
        }
        // ceiling lights
        for (int[] l : new int[][]{{-4, -2}, {4, -2}, {-4, 2}, {4, 2}, {0, 0}})
            g.set(l[0], 5, l[1], LIGHT);

        // ── hatch to the airlock ──
        g.set(0, 0, -5, IRON_DOOR, 1, 0);
        // UP marks this as the upper half of the door placed just above; both halves take the same
        // facing, 1.
        g.set(0, 1, -5, IRON_DOOR, 1, UP);
        g.set(1, 1, -4, BUTTON, 1, 0);      // inside the core
        g.set(-1, 1, -6, BUTTON, 0, 0);     // inside the airlock

        // ── work corner ──
        g.set(3, 0, -4, CRAFTING_TABLE);
        g.set(4, 0, -4, FURNACE, 1, 0);
        g.set(5, 0, -4, BLAST_FURNACE, 1, 0);
        g.set(6, 0, -4, BARREL, 1, 0);
        // ── storage ──
        g.set(6, 0, 3, CHEST, 2, 0);
        g.set(6, 0, 4, CHEST, 2, 0);
        g.set(5, 0, 4, BARREL, 0, 0);
        g.set(4, 0, 4, SMITHING_TABLE);
        // ── bed with a bunk above ──
        g.set(-6, 0, 2, BED, 1, 0);
        g.set(-6, 0, 3, BED, 1, UP);
        for (int z = 2; z <= 3; z++) {
            g.set(-6, 2, z, BUNK);
            g.set(-6, 3, z, BUNK_CARPET);
        }
        g.set(-6, 0, 4, IRON_BARS);
        g.set(-6, 1, 4, IRON_BARS);
        g.set(-6, 2, 4, IRON_BARS);
        // ── desk with two seats ──
        g.set(0, 0, 2, DESK);
        g.set(-1, 0, 2, DESK_SLAB);
        g.set(1, 0, 2, DESK_SLAB);
        g.set(0, 1, 2, LANTERN);
        g.set(-1, 0, 3, SEAT, 1, 0);
        g.set(1, 0, 3, SEAT, 1, 0);
        // ── roof: a solar wing on a post at each end ──
        for (int sx : new int[]{-1, 1}) {
            g.set(sx * 6, 6, 0, IRON_BARS);
            for (int x = 5; x <= 7; x++)
                for (int z = -4; z <= 4; z++)
                    g.set(sx * x, 7, z, SOLAR);
        }
        g.set(5, 6, -4, LIGHTNING_ROD);
        g.set(-5, 6, 4, END_ROD);
    }

    /** Airlock off the core's -z wall: iron-door hatch at z=-5, striped field hatch at z=-9. */
    private static void airlock(StationPlan.Grid g) {
        g.room(-2, -1, -9, 2, 3, -5, DEEPSLATE_TILES, TITANIUM, TITANIUM);
        // divider wall with the core hatch
        for (int x = -2; x <= 2; x++)
            for (int y = -1; y <= 3; y++)
                if (!(x == 0 && (y == 0 || y == 1)))
                    g.set(x, y, -5, y == -1 ? DEEPSLATE_TILES : IRON_BLOCK);
        // Sets the same door as core() does, so the airlock keeps its hatch even if its own
        // divider loop ran after the core.
        g.set(0, 0, -5, IRON_DOOR, 1, 0);
        g.set(0, 1, -5, IRON_DOOR, 1, UP);
        g.set(-1, 1, -6, BUTTON, 0, 0);     // inside the airlock
        // outer hatch: field blocks, stripe-trimmed
        for (int x = -1; x <= 1; x++)
            for (int y = 0; y <= 2; y++)
                g.set(x, y, -9, FIELD);
        for (int x = -2; x <= 2; x++) {
            // Parity gives alternating stripes; bottom and top rows start on opposite colours, so
            // the corners differ, e.g. x=-2 is yellow below and black above.
            g.set(x, -1, -9, (x & 1) == 0 ? STRIPE_YELLOW : STRIPE_BLACK);
            g.set(x,  3, -9, (x & 1) == 0 ? STRIPE_BLACK : STRIPE_YELLOW);
        }
        for (int y = 0; y <= 2; y++) {
            g.set(-2, y, -9, (y & 1) == 0 ? STRIPE_BLACK : STRIPE_YELLOW);
            g.set( 2, y, -9, (y & 1) == 0 ? STRIPE_BLACK : STRIPE_YELLOW);
        }
        // status: green by the inner hatch, red by the outer, light under the ceiling
        g.set(-2, 1, -6, GREEN_LIGHT);
        g.set( 2, 1, -6, GREEN_LIGHT);
        g.set(-2, 1, -8, RED_LIGHT);
        g.set( 2, 1, -8, RED_LIGHT);
        g.set(0, 3, -7, LIGHT);
    }

    /** Connecting tube along x: 5x5 cross-section, side windows, blue-panel end frames. */
    private static void tube(StationPlan.Grid g, int x0, int x1) {
        // Pieces of this room are then overwritten by the boxes below, which rebuild the shell as
        // iron with a tiled floor strip, a titanium ceiling strip and an air interior of 3x3.
        g.room(x0, -1, -2, x1, 3, 2, DEEPSLATE_TILES, IRON_BLOCK, TITANIUM);
        g.box(x0, -1, -2, x1, 3, 2, IRON_BLOCK);   // solid shell first...
        g.box(x0, -1, -1, x1, -1, 1, DEEPSLATE_TILES);
        g.box(x0, 3, -1, x1, 3, 1, TITANIUM);
        // Clears 3 wide and 3 high; the end faces at x0 and x1 are emptied too, so the doorways at
        // each end only matter where a neighbouring room's wall covers them.
        g.box(x0, 0, -1, x1, 2, 1, AIR);
        for (int x = x0 + 1; x <= x1 - 1; x++) {   // side windows
            g.set(x, 1, -2, GLASS);
            g.set(x, 1, 2, GLASS);
        }
        // Integer division picks the middle; for 8..12 that is 10, for -12..-8 it is -10.
        g.set((x0 + x1) / 2, 3, 0, LIGHT);
        for (int x : new int[]{x0, x1})
            for (int y = -1; y <= 3; y++) {
                g.set(x, y, -2, BLUE_PANEL);
                g.set(x, y, 2, BLUE_PANEL);
            }
    }

    /** door opening in a tube end wall at grid x. */
    private static void doorwayX(StationPlan.Grid g, int x) {
        // Cuts a 3 wide, 3 high opening through x, matching the tube's inner air box.
        g.box(x, 0, -1, x, 2, 1, AIR);
    }

    /** The lab: a tube off the core's +x wall into a long module with benches,
     *  lit tanks and shelves, and solar wings outside. */
    private static void lab(StationPlan.Grid g) {
        tube(g, 8, 12);
        g.box(13, -2, -5, 27, -2, 5, DEEPSLATE_BRICKS);     // underfloor
        g.room(13, -1, -5, 27, 5, 5, DEEPSLATE_TILES, WHITE_PANEL, TITANIUM);
        for (int y = -1; y <= 5; y++)                       // corner struts
            for (int[] c : new int[][]{{13, -5}, {27, -5}, {13, 5}, {27, 5}})
                g.set(c[0], y, c[1], POLISHED_DEEPSLATE);
        for (int x = 14; x <= 26; x++) {                    // blue equipment band
            g.set(x, 4, -5, BLUE_PANEL);
            g.set(x, 4, 5, BLUE_PANEL);
            g.set(x, -1, 0, POLISHED_DEEPSLATE);            // floor path
        }
        // Must come after the lab room and tube, since the lab room's wall at x=13 would otherwise
        // close the doorway.
        doorwayX(g, 7);                                     // core <-> tube
        doorwayX(g, 13);                                    // tube <-> lab
        for (int x = 16; x <= 24; x++)                      // glass roof strip
            for (int z = -1; z <= 1; z++)
                g.set(x, 5, z, GLASS);
        for (int x = 15; x <= 25; x += 2) {                 // windows, both walls
            g.set(x, 2, -5, GLASS); g.set(x, 3, -5, GLASS);
            g.set(x, 2,  5, GLASS); g.set(x, 3,  5, GLASS);
        }
        for (int x : new int[]{15, 25}) {
            g.set(x, 5, -3, LIGHT);
            g.set(x, 5, 3, LIGHT);
        }
        // ── benches along both long walls ──
        for (int x = 15; x <= 25; x++) {
            g.set(x, 0, -4, DESK);
            g.set(x, 0,  4, DESK);
        }
        g.set(16, 1, -4, BREWING_STAND);
        g.set(18, 1, -4, LANTERN);
        g.set(20, 0, -4, CARTOGRAPHY_TABLE);
        g.set(22, 1, -4, BREWING_STAND);
        g.set(24, 0, -4, CAULDRON);
        g.set(17, 0, 4, ENCHANTING_TABLE);
        g.set(19, 0, 4, ANVIL, 3, 0);
        g.set(21, 1, 4, LANTERN);
        g.set(23, 0, 4, LECTERN, 0, 0);
        // four tanks: uplight, two glass, iron cap
        for (int x : new int[]{17, 23})
            for (int z : new int[]{-2, 2}) {
                g.set(x, 0, z, LIGHT);
                g.set(x, 1, z, TANK_GLASS);
                g.set(x, 2, z, TANK_GLASS);
                g.set(x, 3, z, IRON_BLOCK);
            }
        // far end: bookshelves either side of the aisle
        for (int z = -3; z <= 3; z++)
            if (z < -1 || z > 1)
                for (int y = 0; y <= 2; y++)
                    g.set(26, y, z, BOOKSHELF);
        // ── solar wings out both long walls ──
        for (int s : new int[]{-1, 1}) {
            // Starts at d=6, just past the lab wall at |z|=5, so the mast never replaces a wall
            // block.
            for (int d = 6; d <= 8; d++)                    // mast out from the wall
                g.set(20, 2, s * d, IRON_BLOCK);
            for (int d = 9; d <= 21; d++) {                 // mast with panels either side
                g.set(20, 2, s * d, IRON_BLOCK);
                for (int x = 16; x <= 24; x++)
                    if (x != 20) g.set(x, 2, s * d, SOLAR);
            }
        }
    }

    /** The habitat: bunk wall, pantry, galley table, planters and a glass roof
     *  loft, reached through a tube off the core's -x wall. */
    private static void hab(StationPlan.Grid g) {
        tube(g, -12, -8);
        g.box(-28, -2, -6, -13, -2, 6, DEEPSLATE_BRICKS);  // underfloor
        g.room(-28, -1, -6, -13, 6, 6, DEEPSLATE_TILES, IRON_BLOCK, TITANIUM);
        for (int y = -1; y <= 6; y++)                      // corner struts
            for (int[] c : new int[][]{{-28, -6}, {-13, -6}, {-28, 6}, {-13, 6}})
                g.set(c[0], y, c[1], POLISHED_DEEPSLATE);
        // Cuts through the core's wall at x=-7, which core() built earlier.
        doorwayX(g, -7);                                   // core <-> tube
        doorwayX(g, -13);                                  // tube <-> habitat
        for (int x = -27; x <= -14; x++) {
            g.set(x, 5, -6, BLUE_PANEL);
            g.set(x, 5, 6, BLUE_PANEL);
            if ((x & 1) == 0) {                            // porthole band
                g.set(x, 2, -6, GLASS); g.set(x, 3, -6, GLASS);
                g.set(x, 2, 6, GLASS);  g.set(x, 3, 6, GLASS);
            }
        }
        for (int z = -5; z <= 5; z += 2) {                 // far-end windows
            g.set(-28, 2, z, GLASS); g.set(-28, 3, z, GLASS);
        }
        for (int x = -27; x <= -14; x++) g.set(x, 0, 0, BLUE_CARPET);   // centre aisle
        // ── bunk wall: stacked bunks on the -z wall, iron posts every third block ──
        for (int x = -26; x <= -15; x++) {
            // Counting from x=-26, posts fall at -24, -21, -18 and -15; the last bunk column ends
            // on a post.
            boolean post = (x + 26) % 3 == 2;
            for (int y = 0; y <= 3; y++)
                g.set(x, y, -5, post ? IRON_BARS : ((y & 1) == 0 ? BUNK : BUNK_CARPET));
        }
        // ── pantry on the far wall ──
        g.set(-27, 0, 3, SMOKER, 3, 0);
        g.set(-27, 0, 2, BARREL, 3, 0);
        g.set(-27, 0, 1, CAULDRON);
        g.set(-27, 0, -1, BARREL, 3, 0);
        g.set(-27, 0, -2, CHEST, 3, 0);
        g.set(-27, 0, -3, CHEST, 3, 0);
        // ── galley table with four seats ──
        g.set(-23, 0, 2, DESK);
        g.set(-22, 0, 2, DESK);
        g.set(-23, 1, 2, LANTERN);
        g.set(-23, 0, 3, SEAT, 1, 0);
        g.set(-22, 0, 3, SEAT, 1, 0);
        g.set(-23, 0, 1, SEAT, 0, 0);
        g.set(-22, 0, 1, SEAT, 0, 0);
        // ── planters along the +z wall ──
        for (int x = -20; x <= -15; x++) {
            g.set(x, 0, 5, MOSS);
            g.set(x, 1, 5, (x & 1) == 0 ? FLOWERING_AZALEA : AZALEA);
        }
        g.set(-17, 0, 3, JUKEBOX);
        for (int x : new int[]{-25, -20, -16}) {            // ceiling lights
            g.set(x, 6, -2, LIGHT);
            g.set(x, 6, 2, LIGHT);
        }
        // ── glass loft on the roof, ladder up ──
        g.box(-23, 6, -4, -18, 9, 2, GLASS);               // glass shell
        g.box(-23, 6, -4, -18, 6, 2, TITANIUM);            // floor
        g.box(-22, 7, -3, -19, 8, 1, AIR);                 // loft interior
        g.set(-23, 6, -4, POLISHED_DEEPSLATE);             // corner struts
        g.set(-18, 6, -4, POLISHED_DEEPSLATE);
        g.set(-23, 6, 2, POLISHED_DEEPSLATE);
        g.set(-18, 6, 2, POLISHED_DEEPSLATE);
        // two seats in the loft
        g.set(-21, 7, 1, SEAT, 1, 0);
        g.set(-20, 7, 1, SEAT, 1, 0);
        for (int y = 0; y <= 5; y++) g.set(-22, y, -4, IRON_BLOCK);   // ladder backing
        // The ladder runs through y=6 into the loft floor; the iron behind it stops at y=5 because
        // the loft floor carries the top rung.
        for (int y = 0; y <= 6; y++) g.set(-22, y, -3, LADDER, 1, 0);
        // Clears whatever the bunk wall placed in front of the ladder foot, so the ladder can be
        // reached.
        g.set(-22, 0, -2, AIR);            // clear the foot of the ladder
    }

    /** The command room: a short neck off the core's +z wall into a bridge with
     *  a glass prow and the station computer. */
    private static void command(StationPlan.Grid g) {
        g.room(-2, -1, 5, 2, 3, 9, DEEPSLATE_TILES, TITANIUM, TITANIUM);     // neck
        // Clears the neck's end walls at z=5 and z=9, so it opens into both the core and the
        // bridge.
        g.box(-1, 0, 5, 1, 2, 9, AIR);
        g.set(0, 3, 7, LIGHT);
        g.box(-8, -2, 9, 8, -2, 20, DEEPSLATE_BRICKS);                       // underfloor
        g.room(-8, -1, 9, 8, 7, 20, POLISHED_DEEPSLATE, TITANIUM, TITANIUM);
        // Done after the bridge room, which would otherwise close the neck's far end.
        g.box(-1, 0, 9, 1, 2, 9, AIR);                                       // opening into the bridge
        g.box(-6, 1, 20, 6, 5, 20, GLASS);                                   // prow windscreen
        for (int z = 12; z <= 18; z++) {                                     // side windows
            g.box(-8, 2, z, -8, 4, z, GLASS);
            g.box(8, 2, z, 8, 4, z, GLASS);
        }
        for (int x = -5; x <= 5; x++) {
            g.set(x, -1, 11, BLUE_PANEL);
            g.set(x, -1, 18, BLUE_PANEL);
        }
        for (int z = 11; z <= 18; z++) {
            g.set(-5, -1, z, BLUE_PANEL);
            g.set( 5, -1, z, BLUE_PANEL);
        }
        for (int[] l : new int[][]{{-5, 12}, {5, 12}, {-5, 18}, {5, 18}, {0, 12}})
            g.set(l[0], 7, l[1], LIGHT);
        // the console row; the station computer sits in the middle
        for (int x = -3; x <= 3; x++)
            g.set(x, 0, 16, x == 0 ? STATION_COMPUTER : DESK,
                  x == 0 ? 0 : 0, 0);
        g.set(-4, 0, 15, DESK);
        g.set( 4, 0, 15, DESK);
        g.set(-5, 0, 14, DESK);
        g.set( 5, 0, 14, DESK);
        g.set(0, 0, 13, SEAT, 0, 0);                       // captain's chair
        g.set(-3, 0, 14, SEAT, 0, 0);
        g.set(3, 0, 14, SEAT, 0, 0);
        // side desks with lamps
        for (int z = 12; z <= 18; z += 3) {
            g.set(-7, 0, z, DESK);
            g.set(-7, 1, z, FLOOR_LAMP);
            g.set( 7, 0, z, DESK);
            g.set( 7, 1, z, FLOOR_LAMP);
        }
    }

    /** The hangar under the core: a striped mouth on the +z wall, a marked
     *  landing pad, a refuel post and a ladder up into the core. */
    private static void hangar(StationPlan.Grid g) {
        // This room spans y -17..-3 under the core's underfloor at y=-2, so the two never share
        // blocks.
        g.room(-14, -17, -5, 14, -3, 16, POLISHED_DEEPSLATE, TITANIUM, TITANIUM);
        // mouth: stripe frame, then cut open
        int[] m = HANGAR_MOUTH;
        // The frame runs one block outside the mouth on every side, so the opening cut afterwards
        // leaves only the trim.
        for (int x = m[0] - 1; x <= m[3] + 1; x++) {
            g.set(x, m[1] - 1, m[2], (x & 1) == 0 ? STRIPE_YELLOW : STRIPE_BLACK);
            g.set(x, m[4] + 1, m[2], (x & 1) == 0 ? STRIPE_BLACK : STRIPE_YELLOW);
        }
        for (int y = m[1]; y <= m[4]; y++) {
            g.set(m[0] - 1, y, m[2], (y & 1) == 0 ? STRIPE_YELLOW : STRIPE_BLACK);
            g.set(m[3] + 1, y, m[2], (y & 1) == 0 ? STRIPE_YELLOW : STRIPE_BLACK);
        }
        // Must follow the frame loops; the opening runs through the hangar's +z wall at z=16.
        g.box(m[0], m[1], m[2], m[3], m[4], m[5], AIR);
        // landing pad: yellow border and cross on black
        int[] b = HANGAR_BAY;
        for (int x = b[0] - 5; x <= b[0] + 5; x++)
            for (int z = b[2] - 5; z <= b[2] + 5; z++) {
                // With half width 5 around (0,5), the pad spans x -5..5 and z 0..10; only the
                // border and the centre lines are yellow.
                boolean edge = Math.abs(x - b[0]) == 5 || Math.abs(z - b[2]) == 5;
                boolean cross = x == b[0] || z == b[2];
                g.set(x, -17, z, !edge && !cross ? PAD_BLACK : PAD_YELLOW);
            }
        // Begins at z=11, one past the pad edge, and stops at 15, just inside the mouth at z=16.
        for (int z = b[2] + 6; z <= 15; z++)               // guide line out to the mouth
            g.set(b[0], -17, z, PAD_YELLOW);
        for (int x = -10; x <= 10; x += 5)                 // ceiling lights
            for (int z = -1; z <= 13; z += 7)
                g.set(x, -3, z, LIGHT);
        for (int z = 0; z <= 12; z += 4) {                 // +x windows, wall lights both sides
            g.set(14, -9, z, GLASS);
            g.set(14, -10, z, GLASS);
            g.set(14, -9, z + 1, GLASS);
            g.set(14, -10, z + 1, GLASS);
            g.set(13, -13, z, LIGHT);
            g.set(-13, -13, z, LIGHT);
        }
        // refuel post
        int[] f = REFUEL_HANGAR;
        g.set(f[0] + 2, f[1], f[2], COPPER);
        g.set(f[0] + 2, f[1] + 1, f[2], COPPER_DARK);
        g.set(f[0] + 2, f[1] + 2, f[2], RED_LIGHT);
        g.set(f[0] + 1, f[1], f[2], LIGHTNING_ROD);
        for (int z = f[2] - 1; z <= f[2] + 1; z++) {
            g.set(f[0], -17, z, STRIPE_YELLOW);
            g.set(f[0] + 1, -17, z, STRIPE_YELLOW);
        }
        // trapdoor and ladder down from the core
        g.set(-6, -2, -5, DEEPSLATE_BRICKS);
        // Hatch sits in the core floor at y=-1, above a ladder that reaches down to the hangar
        // floor at y=-16.
        g.set(-6, -1, -4, TRAPDOOR, 1, UP);
        for (int y = -16; y <= -2; y++) g.set(-6, y, -4, LADDER, 1, 0);
        // stores along the back wall
        for (int x = 2; x <= 12; x += 2) {
            g.set(x, -16, -4, BARREL, 1, 0);
            g.set(x, -15, -4, BARREL, 1, 0);
        }
        g.set(-10, -16, -4, CHEST, 1, 0);
        g.set(-11, -16, -4, CHEST, 1, 0);
    }

    /** The workshop beside the hangar: a framed factory pad opening into the
     *  hangar, a belt to the landing pad, stores, benches and furnaces. */
    private static void workshop(StationPlan.Grid g) {
        // Shares the wall at x=-14 with the hangar; the workshop is built later, so its wall
        // blocks win there before the opening is cut.
        g.room(-40, -17, -5, -14, -3, 16, POLISHED_DEEPSLATE, TITANIUM, TITANIUM);
        int[] p = FACTORY_PAD;
        int h = FACTORY_PAD_HALF;
        // opening in the shared wall, stripe-trimmed
        g.box(-14, -16, p[2] - h, -14, -8, p[2] + h, AIR);
        // Also clears a strip on the hangar side at x=-13, so lights or walls placed there earlier
        // are removed.
        g.box(-13, -13, p[2] - h - 1, -13, -13, p[2] + h + 1, AIR);
        for (int y = -16; y <= -7; y++) {
            g.set(-14, y, p[2] - h - 1, (y & 1) == 0 ? STRIPE_YELLOW : STRIPE_BLACK);
            g.set(-14, y, p[2] + h + 1, (y & 1) == 0 ? STRIPE_YELLOW : STRIPE_BLACK);
        }
        for (int z = p[2] - h; z <= p[2] + h; z++)
            g.set(-14, -7, z, (z & 1) == 0 ? STRIPE_BLACK : STRIPE_YELLOW);
        // pad: yellow border on grey
        for (int x = p[0] - h; x <= p[0] + h; x++)
            for (int z = p[2] - h; z <= p[2] + h; z++) {
                boolean edge = Math.abs(x - p[0]) == h || Math.abs(z - p[2]) == h;
                g.set(x, -17, z, edge ? PAD_YELLOW : GREY_FLOOR);
            }
        // frame: corner posts and a ring beam overhead
        int fx0 = p[0] - h - 1;
        int fx1 = p[0] + h + 1;
        int fz0 = p[2] - h - 1;
        int fz1 = p[2] + h + 1;
        for (int[] c : new int[][]{{fx0, fz0}, {fx1, fz0}, {fx0, fz1}, {fx1, fz1}}) {
            for (int y = -16; y <= -6; y++) g.set(c[0], y, c[1], IRON_BLOCK);
            g.set(c[0], -16, c[1], STRIPE_YELLOW);
        }
        for (int x = fx0; x <= fx1; x++) {
            g.set(x, -5, fz0, IRON_BLOCK);
            g.set(x, -5, fz1, IRON_BLOCK);
        }
        for (int z = fz0; z <= fz1; z++) {
            g.set(fx0, -5, z, IRON_BLOCK);
            g.set(fx1, -5, z, IRON_BLOCK);
        }
        for (int[] c : new int[][]{{fx0, fz0}, {fx1, fz0}, {fx0, fz1}, {fx1, fz1}})
            g.set(c[0], -6, c[1], IRON_BLOCK);
        // belt to the hangar's landing pad, copper-edged
        for (int x = p[0] + h + 1; x <= HANGAR_BAY[0] - 6; x++) {
            g.set(x, -17, p[2] - 1, COPPER);
            g.set(x, -17, p[2], BELT);
            g.set(x, -17, p[2] + 1, COPPER);
        }
        // computer spot between two desks
        int[] c = FACTORY_COMPUTER;
        g.set(c[0] - 1, c[1], c[2], DESK);
        g.set(c[0] + 1, c[1], c[2], DESK);
        // Left empty on purpose, as the spot named by FACTORY_COMPUTER.
        g.set(c[0], c[1], c[2], AIR);
        // stores along the back wall
        for (int x = -38; x <= -31; x++)
            g.set(x, -16, -4, (x & 1) == 0 ? CHEST : BARREL, 1, 0);
        // bench row
        for (int x = -23; x <= -16; x++)
            g.set(x, -16, -4,
                  x == -20 ? ANVIL
                  : x == -19 ? SMITHING_TABLE : x == -18 ? CRAFTING_TABLE : BARREL, 1, 0);
        for (int z = -2; z <= 14; z += 4)                  // furnaces on the far wall
            g.set(-39, -16, z, BLAST_FURNACE, 3, 0);
        for (int x = -36; x <= -18; x += 6)                // ceiling lights
            for (int z = -1; z <= 13; z += 7)
                g.set(x, -3, z, LIGHT);
        for (int z = 0; z <= 12; z += 4) {                 // windows
            g.set(-40, -9, z, GLASS);
            g.set(-40, -10, z, GLASS);
        }
        for (int x = -37; x <= -17; x += 4) {
            g.set(x, -9, 16, GLASS);
            g.set(x, -10, 16, GLASS);
        }
    }

    /** A solar array mirrored on both sides of the spine: an iron mast out to
     *  reach, panels from d=4 on, a red lamp at each tip. */
    private static void array(StationPlan.Grid g, int x0, int reach) {
        // Mast runs down the middle of a 7 wide strip x0..x0+6.
        int mid = x0 + 3;
        for (int s : new int[]{-1, 1}) {
            for (int d = 2; d <= reach; d++) {
                g.set(mid, 1, s * d, IRON_BLOCK);
                // Panels start at d=4, leaving d=2..3 as bare mast near the spine.
                if (d >= 4) for (int x = x0; x <= x0 + 6; x++)
                    if (x != mid) g.set(x, 1, s * d, SOLAR);
            }
            // The lamp is placed one past reach, at the mast tip.
            g.set(mid, 1, s * (reach + 1), RED_LIGHT);
        }
    }

    /** The truss: a junction room off the lab's far end, a lattice spine out
     *  to x=78, a radiator fin below it and solar arrays; big adds two more. */
    private static void truss(StationPlan.Grid g, boolean big) {
        g.room(27, -1, -3, 32, 5, 3, DEEPSLATE_TILES, TITANIUM, TITANIUM);
        doorwayX(g, 27);
        g.set(32, 2, 0, GLASS);
        g.set(32, 3, 0, GLASS);
        g.set(29, 5, 0, LIGHT);
        // junction desk
        g.set(31, 0, -2, LECTERN, 1, 0);
        g.set(31, 0, 2, BOOKSHELF);
        g.set(30, 0, 2, BOOKSHELF);
        g.set(31, 1, 2, LANTERN);
        // Spine runs x=33..77, with the end cap one past it at 78.
        int x1 = 77;
        for (int x = 33; x <= x1; x++) {
            // Every fourth block from 33 is a solid iron ring; between rings the sides are bars.
            boolean ring = (x - 33) % 4 == 0;
            for (int y = 0; y <= 2; y++)
                for (int z = -1; z <= 1; z++) {
                    boolean corner = (y == 0 || y == 2) && (z == -1 || z == 1);
                    // Only the centre (y=1,z=0) is left out, and it takes the chain below.
                    boolean side = !corner && (y != 1 || z != 0);
                    if (corner) g.set(x, y, z, IRON_BLOCK);
                    else if (side) g.set(x, y, z, ring ? IRON_BLOCK : IRON_BARS);
                }
            g.set(x, 1, 0, CHAIN_X);                        // chain down the spine's core
        }
        g.box(x1 + 1, -1, -2, x1 + 1, 3, 2, TITANIUM);      // end cap
        g.set(x1 + 1, 1, 0, LIGHT);                         // nav light
        g.set(x1 + 1, -1, -2, RED_LIGHT);
        g.set(x1 + 1, 3, 2, GREEN_LIGHT);
        // radiator fin under the spine
        for (int x = 40; x <= 52; x++)
            for (int y = -12; y <= -1; y++) {
                boolean edge = x == 40 || x == 52 || y == -12;
                g.set(x, y, 0, edge ? IRON_BARS : RADIATOR);
            }
        // Reach 31 puts the tip lamps at z=±32, inside the grid's z range of ±40.
        array(g, 57, 31);
        array(g, 67, 31);
        if (big) {
            array(g, 37, 26);
            array(g, 47, 26);
        }
    }

    /** The tower: a shaft up from the core roof to an observation deck,
     *  topped by a beacon spire. */
    private static void tower(StationPlan.Grid g) {
        g.room(-4, 5, -5, 4, 36, 3, TITANIUM, TITANIUM, TITANIUM);
        // Clears the shaft down to y=5, opening it onto the core roof and removing any solar or
        // roof pieces inside x -3..3, z -4..2.
        g.box(-3, 5, -4, 3, 35, 2, AIR);
        for (int y = 8; y <= 33; y += 5) {              // windows and lights up the shaft
            g.set(0, y, -5, GLASS); g.set(0, y + 1, -5, GLASS);
            g.set(0, y, 3, GLASS);  g.set(0, y + 1, 3, GLASS);
            g.set(-4, y, -1, GLASS); g.set(-4, y + 1, -1, GLASS);
            g.set(4, y, -1, GLASS);  g.set(4, y + 1, -1, GLASS);
            g.set(-3, y, -4, LIGHT);
            g.set(3, y, 2, LIGHT);
        }
        for (int y = 5; y <= 36; y++)                   // corner struts
            for (int[] c : new int[][]{{-4, -5}, {4, -5}, {-4, 3}, {4, 3}})
                g.set(c[0], y, c[1], POLISHED_DEEPSLATE);
        // Starts at y=0 inside the core, so the ladder passes through the core roof into the
        // shaft.
        for (int y = 0; y <= 36; y++) g.set(2, y, -4, LADDER, 1, 0);
        // observation deck at y 36..42, radius 12
        int r = 12;
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) {
                // Keeps only the tiles with |x|+|z| <= 18 in the 25x25 square, which cuts the
                // corners into an octagon.
                if (Math.abs(x) + Math.abs(z) > r + r / 2) continue;
                boolean rim = Math.abs(x) == r || Math.abs(z) == r
                              || Math.abs(x) + Math.abs(z) == r + r / 2;
                // Blue panels fall where |x|+|z| is a multiple of 6, e.g. 0, 6 and 12, giving
                // rings across the floor.
                g.set(x, 36, z, (Math.abs(x) + Math.abs(z)) % 6 == 0 && !rim
                                    ? BLUE_PANEL : TITANIUM);
                g.set(x, 42, z, rim ? TITANIUM
                                    : (Math.abs(x) <= 2 && Math.abs(z) <= 2
                                       ? LIGHT : GLASS));
                for (int y = 37; y <= 41; y++)
                    g.set(x, y, z, rim ? (y == 41 ? TITANIUM : GLASS) : AIR);
            }
        // Set again after the deck floor, which would otherwise overwrite the ladder's top at
        // y=36.
        g.set(2, 36, -4, LADDER, 1, 0);
        // table, seats and desks on the deck
        g.set(0, 37, 0, CARTOGRAPHY_TABLE);
        g.set(0, 37, -9, SEAT, 1, 0);
        g.set(0, 37, 9, SEAT, 0, 0);
        g.set(-9, 37, 0, SEAT, 3, 0);
        g.set(9, 37, 0, SEAT, 2, 0);
        for (int[] t : new int[][]{{7, 7}, {-7, 7}, {7, -7}, {-7, -7}}) {
            g.set(t[0], 37, t[1], DESK);
            g.set(t[0], 38, t[1], LIGHTNING_ROD);
        }
        // the spire: beacon, chain mast, end rod and warning lights
        g.set(0, 43, 0, BEACON);
        for (int y = 44; y <= 54; y++) g.set(0, y, 0, CHAIN_Y);
        g.set(0, 55, 0, END_ROD);
        g.set(0, 49, 1, RED_LIGHT);
        g.set(0, 49, -1, RED_LIGHT);
    }
}
