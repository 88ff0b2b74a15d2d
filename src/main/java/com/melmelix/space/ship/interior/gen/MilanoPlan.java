package com.melmelix.space.ship.interior.gen;

/**
 * Interior layout for the {@code milano} ship. The cabin half-width at every z comes from one
 * function, {@link #hw(int)}: a narrow nose that widens out to the full beam, which is then carried
 * aft to the stern. The hull shell is laid out first, then the sections are furnished from fore to
 * aft: cockpit, lounge, mid deck and aft bay, separated by bulkheads. The layout is centred on
 * {@code x = 0}.
 */
public final class MilanoPlan {

    private MilanoPlan() {
    }

    // ---- profile ----
    private static final int FY = 0, CY = 4, Z0 = -21, Z1 = 17;     // floor y, ceil y, fore -> aft

    // ---- helpers ----
    private static InteriorPlan.Grid grid;

    private static void set(int x, int y, int z, IMat m) {
        grid.set(x, y, z, InteriorPlan.cell(m, 0, 0));
    }

    private static void set(int x, int y, int z, IMat m, int facing) {
        grid.set(x, y, z, InteriorPlan.cell(m, facing, 0));
    }

    private static void set(int x, int y, int z, IMat m, int facing, int flag) {
        grid.set(x, y, z, InteriorPlan.cell(m, facing, flag));
    }

    private static void fill(int x0, int y0, int z0, int x1, int y1, int z1, IMat m) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) set(x, y, z, m);
    }

    /**
     * Half-width of the cabin at a given z: 2 at the nose tip, widening through 3 and 4 to 5 for the
     * cockpit, then 7 from z = -11 to the stern.
     */
    private static int hw(int z) {
        // Example: z = -21 gives 2, -20 gives 3, -19 gives 4, -18..-12 give 5 and -11 onward gives
        // 7; it must agree with the fixed x ranges used in the section methods.
        return z <= Z0 ? 2 : z == Z0 + 1 ? 3 : z == Z0 + 2 ? 4 : z <= Z0 + 9 ? 5 : 7;
    }

    /** Hull material by height: lower panel at y = 1, a stripe at y = 3, otherwise a rib every fourth z or plain panel. */
    private static IMat wall(int y, int z) {
        // floorMod keeps the rib spacing regular for negative z, so z = -12 and -16 get ribs the
        // same way as 0 and 4.
        return y == FY + 1 ? IMat.PANEL_B : y == FY + 3 ? IMat.STRIPE : (Math.floorMod(z, 4) == 0 ? IMat.RIB : IMat.PANEL);
    }

    /** Bulkhead across the cabin at z with a 3-wide, 2-tall centre door and a grated threshold. */
    private static void bulkhead(int z) {
        int w = hw(z);
        // Only the inner cells are written, so the hull wall cells at ±w are left as laid out in
        // build().
        for (int x = -w + 1; x <= w - 1; x++) {
            for (int y = FY + 1; y < CY; y++) {
                boolean door = Math.abs(x) <= 1 && y <= FY + 2;                   // 3-wide, 2-tall opening
                // The frame ribs at |x| = 2 and the lintel above the door make the opening read as
                // framed on both sides.
                boolean frame = Math.abs(x) == 2 || (Math.abs(x) <= 1 && y == FY + 3); // ribs + lintel
                set(x, y, z, door ? IMat.AIR : (frame ? IMat.RIB : (y == FY + 1 ? IMat.PANEL_B : IMat.PANEL)));
            }
            if (Math.abs(x) <= 1) set(x, FY, z, IMat.GRATE);                      // walk-through floor
        }
    }

    /** Light stud wall along z at x, with a single door at zDoor. */
    private static void partition(int x, int z0, int z1, int zDoor) {
        for (int z = z0; z <= z1; z++)
            for (int y = FY + 1; y < CY; y++) {
                boolean door = z == zDoor && y <= FY + 2;                         // 1-wide, 2-tall opening
                // The cells at zDoor ± 1 become full-height ribs, so a partition needs at least
                // one cell on each side of its door to show a frame.
                boolean frame = Math.abs(z - zDoor) == 1 || (z == zDoor && y == FY + 3);
                set(x, y, z, door ? IMat.AIR : (frame ? IMat.RIB : (y == FY + 1 ? IMat.PANEL_B : IMat.PANEL)));
            }
    }

    /** Adjacent 2-cell bed (head + foot), the second cell offset according to facing f. */
    private static void bed(int x, int y, int z, int f) {
        // Facing 0 puts the foot toward -z, 2 toward +z, 1 toward +x, 3 toward -x; any other value
        // stacks both halves on one cell.
        int dz = f == 2 ? 1 : (f == 0 ? -1 : 0);
        int dx = f == 1 ? 1 : (f == 3 ? -1 : 0);
        set(x, y, z, IMat.BED, f, 0); set(x + dx, y, z + dz, IMat.BED, f, 1);
    }

    /** Double chest along z: one half at z, the other at z+1; the flags mark the halves for facings 1 and 3. */
    private static void chestPairZ(int x, int y, int z, int f) {
        // For facings 0 and 2 both halves carry flag 0; only 1 and 3 distinguish the halves, with
        // swapped order.
        boolean leftFirst = f == 1; boolean west = f == 3;
        set(x, y, z,     IMat.CHEST, f, leftFirst ? 1 : (west ? 2 : 0));
        set(x, y, z + 1, IMat.CHEST, f, leftFirst ? 2 : (west ? 1 : 0));
    }

    /** Light in the ceiling (keeps the floor clear). */
    private static void lamp(int x, int z) {
        set(x, CY, z, IMat.LIGHT);
    }

    public static synchronized InteriorPlan.Plan build() {
        // The grid reaches one cell past the hull in z, one below the deck and four above the
        // ceiling so the lookout (y up to FY + 7) and the ±7 beam fit inside x -8..8.
        grid = new InteriorPlan.Grid(-8, FY - 1, Z0 - 1, 8, CY + 4, Z1 + 1);
        // deck, ceiling and hull at every z, half-width from hw(z); cells beyond a narrower neighbour become wall
        for (int z = Z0; z <= Z1; z++) {
            // Neighbour half-widths use -1 past either end, so every x fails the comparison and
            // the first and last z rows become solid wall.
            int w = hw(z), wp = z > Z0 ? hw(z - 1) : -1, wn = z < Z1 ? hw(z + 1) : -1;
            for (int x = -w; x <= w; x++) {
                set(x, FY, z, IMat.DECK); set(x, CY, z, IMat.CEILING);
                // A cell is wall if it is on the outer edge or sticks out past a narrower
                // neighbour; at z = -12 (half-width 7 beside 5) this closes x = ±6..7 into a step
                // wall.
                boolean edge = Math.abs(x) == w || z == Z0 || z == Z1 || Math.abs(x) > wp || Math.abs(x) > wn;
                for (int y = FY + 1; y < CY; y++) set(x, y, z, edge ? wall(y, z) : IMat.AIR);
            }
        }
        cockpit();
        // Bulkheads sit at z = -11, -1 and 9, the first z of each wider or next section; the
        // section methods furnish only the rows between them.
        bulkhead(-21 + 10);
        lounge();
        bulkhead(-21 + 20);
        mid();
        bulkhead(-21 + 30);
        aft();

        InteriorPlan.Grid g = grid;
        // The shared static grid is cleared before returning; every helper writes through it,
        // which is why build() is synchronized and helpers only work while it runs.
        grid = null;
        // spawn cell at the helm; the two positions sit behind the helm and just inside the stern hatch
        int helmZ = Z0 + 1;
        // The spawn is a block cell while the two positions are doubles offset by 0.5 to stand in
        // a cell centre; helmZ + 1.5 is just behind the pilot seat and Z1 - 1.5 just forward of
        // the hatch.
        return InteriorPlan.finish(6, g, new int[]{0, FY + 1, helmZ}, new double[]{0.5, FY + 1, helmZ + 1.5}, new double[]{0.5, FY + 1, Z1 - 1.5},
                Z1, -1, 1, 1, 3);
    }

    // ---- cockpit (z -21..-13) ----
    // half-width per z: nose z -21..-19 (2, 3, 4), then 5 from -18 to -13
    private static void cockpit() {
        for (int z = -21; z <= -13; z++) { int w = hw(z);
            for (int x = -w; x <= w; x++) for (int y = FY + 1; y <= FY + 3; y++) {
                IMat m = grid.mat(x, y, z);
                // Cells inside the cabin are skipped, so glazing follows the hull outline computed
                // from hw instead of a separate shape.
                if (m == IMat.AIR || m == IMat.NONE) continue;   // only existing walls become glazing
                if (y == FY + 1) set(x, y, z, IMat.STRIPE, 0, 2);
                else if (z == -16 && Math.abs(x) == w) set(x, y, z, IMat.RIB);
                else set(x, y, z, IMat.VIEWPORT);
            } }
        // glass roof over the nose, closed off by a rib across the ceiling
        for (int z = -21 + 1; z <= -21 + 4; z++)
            for (int x = -2; x <= 2; x++) if (Math.abs(x) < hw(z)) set(x, CY, z, IMat.VIEWPORT);
        // The rib row at z = -16 spans x -4..4, the full interior at half-width 5, closing the
        // glass roof.
        for (int x = -4; x <= 4; x++) set(x, CY, -21 + 5, IMat.RIB);
        // ceiling stripes flanking the glass roof
        set(-3, CY, -21 + 3, IMat.STRIPE, 0, 2); set(3, CY, -21 + 3, IMat.STRIPE, 0, 2);
        set(-3, CY, -21 + 4, IMat.STRIPE, 0, 2); set(3, CY, -21 + 4, IMat.STRIPE, 0, 2);
        // helm facing the nose, pilot seat behind it, consoles around
        set(0, FY + 1, -20, IMat.HELM, 2);                    // helm core at centre
        set(0, FY + 1, -19, IMat.SEAT, 2);                    // pilot faces the nose (-z)
        set(-2, FY + 1, -20, IMat.CONSOLE, 2); set(2, FY + 1, -20, IMat.CONSOLE, 2);
        set(-3, FY + 1, -19, IMat.CONSOLE, 1); set(3, FY + 1, -19, IMat.CONSOLE, 3);
        // side stations at (±4,-16) with seats inboard
        set(-4, FY + 1, -16, IMat.CONSOLE, 1); set(4, FY + 1, -16, IMat.CONSOLE, 3);
        set(-3, FY + 1, -16, IMat.SEAT, 1); set(3, FY + 1, -16, IMat.SEAT, 3);
        set(-4, FY + 1, -12, IMat.LECTERN, 1); set(-4, FY + 1, -13, IMat.BOOKSHELF);   // rear-left corner
        set(4, FY + 1, -12, IMat.CHEST, 3); set(4, FY + 1, -13, IMat.PLANT); set(4, FY + 1 + 1, -12, IMat.LANTERN);
        // grated aisle widening toward the bulkhead
        fill(0, FY, -21 + 3, 0, FY, -21 + 9, IMat.GRATE);
        // Together with the single-cell aisle above, the grating widens to 3 cells for the last
        // three rows before the bulkhead door.
        fill(-1, FY, -21 + 7, 1, FY, -21 + 9, IMat.GRATE);
        set(0, CY, -21 + 7, IMat.LIGHT, 0, 1);
        // ceiling lights in the rear corners
        set(-3, CY, -13, IMat.LIGHT, 0, 1);
        set(3, CY, -13, IMat.LIGHT, 0, 1);
    }

    // ---- lounge + galley (z -10..-2) ----
    private static void lounge() {
        // seating down the -x side, clear of the main aisle
        for (int z = -9; z <= -7; z++) { set(-6, FY + 1, z, IMat.SOFA, 3); set(-5, FY + 1, z, IMat.TABLE); set(-4, FY + 1, z, IMat.SOFA, 1); }
        set(-6, FY + 1, -10, IMat.PLANT); set(-7, FY + 1 + 1, -8, IMat.VIEWPORT); set(-5, FY + 1 + 1, -8, IMat.LANTERN);
        // galley run with barrels stacked above
        set(-6, FY + 1, -5, IMat.COUNTER); set(-6, FY + 1, -4, IMat.SMOKER, 1); set(-6, FY + 1, -3, IMat.CAULDRON);
        set(-6, FY + 1, -2, IMat.BARREL, 1); set(-6, FY + 1 + 2, -4, IMat.BARREL, 1); set(-6, FY + 1 + 2, -3, IMat.BARREL, 1);
        set(-5, FY + 1, -2, IMat.CRAFTING);                                  // crafting table beside the barrels
        set(-7, FY + 1 + 1, -5, IMat.PANEL, 0, 2);                           // galley wall panel
        // ---- +x side (z -10..-2) ----
        set(7, FY + 1 + 1, -9, IMat.STRIPE, 0, 1); set(7, FY + 1 + 1, -8, IMat.STRIPE, 0, 1);
        set(6, FY + 1, -9, IMat.JUKEBOX);
        // This runs up to z = -4 and stops short of the barrel at z = -3.
        for (int z = -7; z <= -4; z++) set(6, FY + 1, z, IMat.SOFA, 1);      // banquette along the +x wall
        set(7, FY + 1 + 1, -6, IMat.VIEWPORT); set(7, FY + 1 + 1, -5, IMat.VIEWPORT);
        // The carpet is laid first so the tables and the open corner placed next overwrite parts
        // of it.
        fill(1, FY + 1, -7, 4, FY + 1, -4, IMat.CARPET);
        set(3, FY + 1, -6, IMat.TABLE); set(3, FY + 1, -5, IMat.TABLE);
        set(1, FY + 1, -7, IMat.AIR);                                        // carpet corner left open
        // bookshelves and a brewing stand along the forward bulkhead
        set(3, FY + 1, -10, IMat.BOOKSHELF); set(4, FY + 1, -10, IMat.BOOKSHELF); set(4, FY + 1 + 1, -10, IMat.BOOKSHELF);
        set(3, FY + 1 + 1, -10, IMat.LANTERN);
        set(5, FY + 1, -10, IMat.BREWING);
        set(6, FY + 1, -2, IMat.COPPER); set(5, FY + 1, -2, IMat.COPPER); set(6, FY + 1 + 1, -2, IMat.COPPER); // copper blocks in the aft corner
        set(6, FY + 1, -3, IMat.BARREL, 0); set(5, FY + 1 + 1, -2, IMat.LANTERN);
        // The centre aisle at x = 0 keeps a carpet runner at each end of the lounge, leaving the
        // middle rows bare.
        fill(0, FY + 1, -10, 0, FY + 1, -8, IMat.CARPET_B);
        fill(0, FY + 1, -3, 0, FY + 1, -2, IMat.CARPET_B);
        // ceiling lights
        lamp(-3, -6); lamp(3, -8); lamp(0, -3);
    }

    // ---- mid deck (z 0..8) : bunks on -x, core and bays on +x ----
    private static void mid() {
        // grated centre aisle between two partitions, each with a door at z=4
        fill(-1, FY, 0, 1, FY, 8, IMat.GRATE); partition(-2, 0, 8, 0 + 4); partition(2, 0, 8, 0 + 4);
        // Partitions run z 0..8, one row short of the bulkhead at 9, with doors at z = 4 facing
        // each other across the aisle.
        lamp(0, 2); lamp(0, 6);
        // ---- -x accommodation ----
        // two bunk stacks (z 0..1 and z 7..8), each a lower bed, frame and upper bed
        bed(-6, FY + 1, 1, 0); set(-6, FY + 1 + 1, 0, IMat.BUNK_FRAME, 0); set(-6, FY + 1 + 1, 1, IMat.BUNK_FRAME, 0); bed(-6, FY + 1 + 2, 1, 0);
        // The second stack faces +z so its foot lands at z = 8, mirroring the first stack whose
        // foot lands at z = 0.
        bed(-6, FY + 1, 7, 2); set(-6, FY + 1 + 1, 7, IMat.BUNK_FRAME, 2); set(-6, FY + 1 + 1, 8, IMat.BUNK_FRAME, 2); bed(-6, FY + 1 + 2, 7, 2);
        // ladders up to the upper bunks (x=-6, beside each stack)
        for (int y = FY + 1; y <= FY + 3; y++) { set(-6, y, 2, IMat.LADDER, 1); set(-6, y, 6, IMat.LADDER, 1); }
        // window, table and lantern between the stacks
        set(-7, FY + 1 + 1, 4, IMat.VIEWPORT); set(-6, FY + 1, 4, IMat.TABLE); set(-6, FY + 1 + 1, 4, IMat.LANTERN);
        // panels at the ends of the -x partition, storage and a plant
        for (int y = FY + 1; y <= FY + 2; y++) { set(-2, y, 0, IMat.PANEL, 0, 1); set(-2, y, 1, IMat.PANEL, 0, 1); set(-2, y, 7, IMat.PANEL, 0, 1); set(-2, y, 8, IMat.PANEL, 0, 1); }
        set(-3, FY + 1, 0, IMat.CHEST, 2); set(-3, FY + 1, 8, IMat.BARREL, 0); set(-4, FY + 1, 8, IMat.PLANT);
        // Carpet covers the floor between the two ladders at z = 2 and 6 without touching them.
        fill(-5, FY + 1, 3, -4, FY + 1, 5, IMat.CARPET_B); lamp(-4, 4);
        // ---- +x core: a 3×3 column, framed top and bottom, core in the middle with tanks on its sides ----
        for (int y = FY + 1; y <= FY + 3; y++) {
            boolean cap = (y == FY + 1 || y == FY + 3);
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                // Example: at mid height the centre is CORE and the four edge-adjacent cells are
                // TANK; corners and the top and bottom layers are CORE_FRAME.
                IMat m = (dx == 0 && dz == 0) ? (cap ? IMat.CORE_FRAME : IMat.CORE) : ((dx == 0 || dz == 0) && !cap ? IMat.TANK : IMat.CORE_FRAME);
                set(5 + dx, y, 4 + dz, m);
            }
        }
        // ---- +x machinery ----
        fill(3, FY, 0, 6, FY, 8, IMat.GRATE);
        // system bays mounted on the +x wall, facing inboard
        set(7, FY + 1 + 1, 0, IMat.BAY_REACTOR, 3); set(7, FY + 1 + 1, 1, IMat.BAY_ENGINE, 3);
        set(7, FY + 1 + 1, 2, IMat.BAY_SHIELD, 3);  set(7, FY + 1 + 1, 6, IMat.BAY_WEAPONS, 3);
        set(7, FY + 1 + 1, 7, IMat.BAY_JUMP, 3);    set(7, FY + 1 + 1, 8, IMat.BAY_HULL, 3);
        // full-height panels at the ends of the +x partition
        for (int y = FY + 1; y <= FY + 3; y++) { set(2, y, 0, IMat.PANEL, 0, 3); set(2, y, 1, IMat.PANEL, 0, 3); set(2, y, 7, IMat.PANEL, 0, 3); set(2, y, 8, IMat.PANEL, 0, 3); }
        // console, smithing table, grindstone
        set(3, FY + 1, 0, IMat.CONSOLE, 2); set(3, FY + 1, 8, IMat.SMITHING); set(4, FY + 1, 8, IMat.GRINDSTONE, 0);
        set(6, FY + 1 + 3, 1, IMat.LIGHT, 0, 1); set(6, FY + 1 + 3, 7, IMat.RED_LIGHT);    // ceiling lights over the bays
    }

    // ---- aft (z 10..17) : cargo hold, stern hatch and a turret lookout ----
    private static void aft() {
        // grated floor + hazard edge
        fill(-1, FY, 10, 1, FY, 15, IMat.GRATE); fill(-2, FY, 16, 2, FY, 16, IMat.HAZARD);
        // stern hatch: rib flanks with a 3-wide hatch between them at z=17
        for (int y = FY + 1; y <= FY + 3; y++) {
            set(-2, y, 17, IMat.RIB); set(2, y, 17, IMat.RIB);
            // The hatch is written after the ribs and overwrites the stern wall built earlier at z
            // = 17 across x -1..1.
            for (int x = -1; x <= 1; x++) set(x, y, 17, IMat.HATCH);
        }
        set(-3, FY + 3, 17, IMat.RED_LIGHT); set(3, FY + 3, 17, IMat.RED_LIGHT);
        // cargo hold: two-high double chests and barrels along the -x wall
        for (int y = FY + 1; y <= FY + 2; y++) { chestPairZ(-6, y, 10, 1); chestPairZ(-6, y, 12, 1); set(-6, y, 14, IMat.BARREL, 1); }
        set(-6, FY + 1, 15, IMat.COPPER); set(-6, FY + 1 + 1, 15, IMat.COPPER); set(-5, FY + 1, 15, IMat.COPPER);
        set(-6, FY + 1, 16, IMat.COPPER);
        set(-5, FY + 1, 16, IMat.BARREL, 0); set(-5, FY + 1 + 1, 15, IMat.LANTERN);
        set(-4, FY + 1, 10, IMat.COPPER);
        set(-3, FY + 1 + 1, 9, IMat.BAY_CARGO, 2);     // cargo bay on the aft face of the bulkhead
        // +x side: wall panels, a copper block and an anvil
        for (int y = FY + 1; y <= FY + 2; y++) {
            // Panels at z 13..15 take flag 1 and those at 11..12 flag 2, giving two different
            // panel variants along the wall.
            for (int z = 13; z <= 15; z++) set(7, y, z, IMat.PANEL, 0, 1);
            set(7, y, 11, IMat.PANEL, 0, 2);
            set(7, y, 12, IMat.PANEL, 0, 2);
        }
        set(6, FY + 1, 16, IMat.COPPER);
        set(5, FY + 1, 16, IMat.ANVIL, 0);
        set(3, FY + 1 + 1, 9, IMat.PANEL, 0, 2);
        // turret lookout above the ceiling: rib posts at the corners, glass walls, rib-framed glass roof,
        // reached by the ladder at x=6, z=10
        for (int x = 3; x <= 7; x++) for (int z = 9; z <= 13; z++) {
            // Only the inner 3×3 of the 5×5 footprint stays open; corners become rib posts and the
            // rest of the ring is glass.
            boolean ring = (x < 4 || x > 6 || z < 10 || z > 12);            // outer ring of the 5×5 footprint
            boolean post = (x < 4 || x > 6) && (z < 10 || z > 12);          // corner posts
            for (int y = FY + 5; y <= FY + 6; y++)                          // lookout walls, open inside
                set(x, y, z, !ring ? IMat.AIR : (post ? IMat.RIB : IMat.VIEWPORT));
            set(x, FY + 7, z, ring ? IMat.RIB : IMat.VIEWPORT);             // roof
        }
        // ladder from the deck up into the lookout
        for (int y = 1; y <= 5; y++) set(6, y, 10, IMat.LADDER, 3);
        set(5, FY + 5, 12, IMat.TURRET_STATION, 0, 0);
        // This lamp sits above the centre aisle of the hold, not under the lookout, which stands
        // over x 3..7.
        lamp(0, 12);
    }
}
