package com.melmelix.bureau.interior;

/** The Archive & Library: an open atrium around the core, ringed by
 *  stacked shelf levels with balconies, stairs and chandelier chains. */
final class HqLibrary {
    static final String ARCHIVIST = "hq_archivist";
    private HqLibrary() {}

    static void library(HqGrid g) {
        final int sx = g.sx, sz = g.sz, top = g.sy - 1;
        final int ring = 22; // half-width of the open atrium
        // Centre of the grid in cell units; for an even size it falls between two cells. With sx =
        // 80, mx = 39.5, so the ceil/floor bounds around it give cells 18..61 for ring 22. Those
        // 44 cells are exactly the cells with distance < ring.
        final double mx = (sx - 1) / 2.0, mz = (sz - 1) / 2.0;
        // ground, air and the roof slab
        g.fill(0, 0, 0, sx - 1, 0, sz - 1, HqCodes.TZ_CREAM);
        g.fill(0, 1, 0, sx - 1, top - 1, sz - 1, HqCodes.AIR);
        g.fill(0, top, 0, sx - 1, top, sz - 1, HqCodes.WALL);
        // a lit ceiling over the atrium
        g.fill((int) Math.ceil(mx - ring), top, (int) Math.ceil(mz - ring),
                (int) (mx + ring), top, (int) (mz + ring), HqCodes.CEIL_LIGHT);
        for (int x = 0; x < sx; x += 6) // brass span lines across the lit ceiling
            g.fill(x, top, (int) Math.ceil(mz - ring), x, top,
                    (int) (mz + ring), HqCodes.BRASS);
        // The core is built before anything else so that coreAt can locate it. Everything placed
        // afterwards is offset from ci and cj.
        HqPlan.core(g, 0, 6, 12, 18); // the core climbs every level
        final int[] c = HqPlan.coreAt(g);
        // Without a found core, this falls back to a 16-wide core centred on the grid.
        final int ci = c == null ? sx / 2 - 8 : c[0];
        final int cj = c == null ? sz / 2 - 8 : c[1];
        HqOffices.coreFloor(g, ci, cj);
        // rust and brass bands on the ground around the atrium's edge
        g.ring(mx, mz, ring - 2, ring - 1, 0, HqCodes.TZ_RUST);
        g.ring(mx, mz, ring - 1, ring - 0.4, 0, HqCodes.BRASS);
        final int[] levels = {0, 6, 12, 18};
        for (int li = 0; li < levels.length; li++) {
            final int lv = levels[li];
            // The space between lv and ceil is what the stacks fill. The last level runs up to the
            // roof slab.
            final int ceil = li + 1 < levels.length ? levels[li + 1] : top;
            // ---- the shelf ring: decks only outside the atrium -------
            for (int x = 0; x < sx; x++) {
                for (int z = 0; z < sz; z++) {
                    double d = Math.max(Math.abs(x - mx), Math.abs(z - mz));
                    // This is the Chebyshev distance, so the atrium is a square, not a circle.
                    // Every cell with d < ring stays open from the ground to the roof on every
                    // level.
                    if (d < ring) continue; // atrium: ground to ceiling void
                    if (lv > 0) {
                        // The deck at y = lv replaces the air there; level 0 keeps the cream
                        // ground slab. Both branches give veneer, so the deck is uniform.
                        g.set(x, lv, z, (x + z) % 2 == 0 ? HqCodes.VENEER : HqCodes.VENEER); // deck
                        // The beam layer sits directly under each deck. It is written when the
                        // upper level is processed, so it comes after the lower level's stacks,
                        // which rise to lv - 1.
                        g.set(x, lv - 1, z, (x * 7 + z * 3) % 11 == 0
                                ? HqCodes.of(HqCodes.LIGHT, 0, 1)
                                : HqCodes.DARK_OAK); // beamed ceiling with sparse lights
                    }
                    // The band ring <= d < ring + 1 is a single cell wide and forms the balcony
                    // edge on every level, including the ground.
                    if (d < ring + 1) { // inner balcony edge: brass rail
                        g.set(x, lv, z, HqCodes.BRASS);
                        g.set(x, lv + 1, z, HqCodes.FENCE);
                    }
                }
            }
            // ---- bridges across the atrium on the upper levels, railed ---
            if (lv > 0) {
                int zn = (int) Math.ceil(mz - ring), zs = (int) (mz + ring);
                for (int bx : new int[]{ci + 2, ci + 10}) {
                    // Each bridge is 4 cells wide, from bx to bx + 3. Its rails sit just outside,
                    // at bx - 1 and bx + 4.
                    g.fill(bx, lv, zn, bx + 3, lv, cj - 1, HqCodes.VENEER);   // above
                    g.fill(bx, lv, cj + 16, bx + 3, lv, zs, HqCodes.VENEER);  // below
                    for (int z = zn; z <= zs; z++) {
                        // These 16 z cells are the core's footprint from cj. The bridges stop at
                        // the core on both sides instead of crossing it.
                        if (z >= cj && z < cj + 16) continue; // the core's span
                        g.set(bx - 1, lv + 1, z, HqCodes.FENCE); // fenced over the
                        g.set(bx + 4, lv + 1, z, HqCodes.FENCE); // atrium void
                        g.set(bx - 1, lv, z, HqCodes.BRASS);     // brass coaming
                        g.set(bx + 4, lv, z, HqCodes.BRASS);
                    }
                    // These clear the rail layer at both ends of a bridge so it can be walked onto
                    // from the balcony.
                    g.fill(bx, lv + 1, zn - 1, bx + 3, lv + 1, zn - 1, HqCodes.AIR); // gate nicks
                    g.fill(bx, lv + 1, zs + 1, bx + 3, lv + 1, zs + 1, HqCodes.AIR);
                }
            }
            stacks(g, lv, ceil, ring, mx, mz, li);
        }
        stairs(g, ring);
        g.fillLights(4, 8);
        g.fillLights(10, 8);
        g.fillLights(16, 8);
        // ---- the atrium floor: tables, corner desks and the well ----
        atriumFloor(g, ci, cj, mx, mz, ring);
        for (int k = 0; k < 8; k++) { // chandelier chains on eight rays
            // The 22.5° offset places the eight chains between the axes. At radius ring - 4 they
            // stay inside the atrium.
            double a = Math.toRadians(k * 45 + 22.5);
            int x = (int) Math.floor(mx + Math.cos(a) * (ring - 4));
            int z = (int) Math.floor(mz + Math.sin(a) * (ring - 4));
            if (HqPlan.nearCore(g, x, z, 1)) continue;
            // Chains hang from under the roof down to y = 14, with the lantern at 13.
            for (int y = top - 1; y > 13; y--) g.set(x, y, z, HqCodes.CHAIN);
            g.set(x, 13, z, HqCodes.LANTERN | 0x800);
        }
        // archivists patrol the upper levels
        g.walker(ARCHIVIST, 0, new int[][]{{3, 7, 3}, {sx - 4, 7, 3},
                {sx - 4, 7, sz - 4}, {3, 7, sz - 4}}, "hold");
        g.walker(ARCHIVIST, 1, new int[][]{{sx - 4, 13, 3}, {3, 13, 3},
                {3, 13, sz - 4}, {sx - 4, 13, sz - 4}}, "hold");
        // clerks walk the ground and top levels
        g.walker("hq_clerk", 3, new int[][]{{2, 1, 2}, {sx - 3, 1, 2},
                {sx - 3, 1, sz - 3}, {2, 1, sz - 3}}, "hold");
        g.walker("hq_clerk", 1, new int[][]{{2, 19, sz - 3}, {sx - 3, 19, sz - 3},
                {sx - 3, 19, 2}, {2, 19, 2}}, "hold");
    }

    /** A level's shelf stacks: rows running perpendicular to the
     *  nearest wall, with cross-aisles, ladders, lights and lecterns. */
    static void stacks(HqGrid g, int lv, int ceil, int ring, double mx, double mz, int li) {
        final int sx = g.sx, sz = g.sz;
        final int inner = (int) Math.floor(mz - ring) - 3;
        for (int x = 2; x < sx - 2; x++) {
            for (int z = 2; z < sz - 2; z++) {
                double dx = Math.abs(x - mx), dz = Math.abs(z - mz);
                // Three cells beyond the rail stay free as a walkway along the balcony.
                if (Math.max(dx, dz) < ring + 3) continue;   // keep the balcony clear
                // On the diagonals dz equals dx, and ties count as north/south.
                boolean ns = dz >= dx;                      // nearest a N/S wall?
                // the stair hall stays free of shelves
                boolean stairHall = !ns && z >= 28 && z <= 47;
                if (stairHall) continue;
                // Rows fall on every third line across the nearest wall, and every twelfth
                // position along a row is left open as a cross-aisle.
                boolean row = ns ? x % 3 == 0 : z % 3 == 0;
                int along = ns ? z : x;
                boolean gap = along % 12 == 6; // cross-aisles
                if (row && !gap) {
                    // a stack column: books from the deck to the ceiling
                    for (int y = lv + 1; y < ceil; y++) {
                        // This mixes the position and the height so that shelves, chiselled
                        // shelves and records vary. Chiselled shelves appear only on even levels.
                        int k = (x * 13 + z * 7 + y) % 9;
                        g.set(x, y, z, k < 5 ? HqCodes.BOOKSHELF
                                : k < 7 ? (li % 2 == 0 ? HqCodes.CHISELED : HqCodes.BOOKSHELF)
                                : HqCodes.RECORDS);
                    }
                    // ladders on every other row
                    if (ns && x % 6 == 0) {
                        for (int y = lv + 1; y < ceil; y++)
                            if (g.get(x + 1, y, z) == HqCodes.AIR && z % 4 == 1) g.set(x + 1, y, z, HqCodes.of(HqCodes.LADDER, 1));
                    } else if (!ns && z % 6 == 0) {
                        for (int y = lv + 1; y < ceil; y++)
                            if (g.get(x, y, z + 1) == HqCodes.AIR && x % 4 == 1) g.set(x, y, z + 1, HqCodes.of(HqCodes.LADDER, 2));
                    }
                } else if (!row && lv == 0 && (x + z) % 9 == 0) {
                    g.set(x, 0, z, HqCodes.TZ_BROWN); // floor accents on the ground level
                } else if (!row && along % 4 == 1 && g.get(x, ceil - 1, z) == HqCodes.AIR) {
                    g.set(x, ceil - 1, z, HqCodes.of(HqCodes.LIGHT, 0, 1)); // aisle lights
                }
            }
        }
        // reading lecterns with lamps along the north and south walls
        for (int x = 4; x < sx - 4; x += 6) {
            // Each entry holds the wall-side z and the facing for the props.
            for (int[] e : new int[][]{{1, 2}, {sz - 2, 0}}) {
                if (g.get(x, lv + 1, e[0]) == HqCodes.AIR) {
                    g.prop(x, lv + 1, e[0], 0, e[1]);
                    g.prop(x, lv + 2, e[0], 4, e[1]);
                }
            }
        }
    }

    /** The three stair flights, alternating west and east. */
    static void stairs(HqGrid g, int ring) {
        final int sx = g.sx;
        // Three flights link levels 0, 6 and 12. No flight rises above level 18.
        final int[][] flights = {{0, 0}, {6, 1}, {12, 0}}; // lv, side (0 = west)
        for (int[] fl : flights) {
            final int lv = fl[0];
            final boolean west = fl[1] == 0;
            // The east flight is the mirror of the west one: it spans sx - 11..sx - 9 against
            // 8..10.
            final int x0 = west ? 8 : sx - 11, zs = 44;
            for (int k = 1; k <= 6; k++) { // a 6-step run per flight
                // Step k sits at height lv + k, so the sixth step reaches the next deck at lv + 6.
                final int z = zs - k; // up toward -z
                g.fill(x0, lv + k, z, x0 + 2, lv + k, z, HqCodes.of(HqCodes.SPRUCE_STAIRS, 0));
                if (k > 1) g.fill(x0, lv + 1, z, x0 + 2, lv + k - 1, z, HqCodes.DARK_OAK); // solid core
            }
            // This cuts the stair opening through the upper deck. The top step is then put back at
            // its far end.
            g.fill(x0, lv + 6, zs - 6, x0 + 2, lv + 6, zs - 1, HqCodes.AIR);           // the level hole
            g.fill(x0, lv + 6, zs - 6, x0 + 2, lv + 6, zs - 6, HqCodes.of(HqCodes.SPRUCE_STAIRS, 0)); // top step
            // headroom under the level above
            g.fill(x0, lv + 5, zs - 4, x0 + 2, lv + 5, zs - 1, HqCodes.AIR);
            for (int z = zs - 5; z <= zs; z++) { // safety rail around the hole
                g.set(x0 - 1, lv + 7, z, HqCodes.FENCE);
                g.set(x0 + 3, lv + 7, z, HqCodes.FENCE);
            }
            g.fill(x0, lv + 7, zs, x0 + 2, lv + 7, zs, HqCodes.FENCE); // the stair-mouth cap
            int nx = west ? x0 + 5 : x0 - 4; // a furnished landing beside the flight
            g.prop(nx, lv + 1, 32, 34, 0); g.prop(nx, lv + 2, 32, 4, 2); // table + lamp
            g.prop(nx, lv + 1, 31, 18, 2); g.prop(nx, lv + 1, 33, 18, 0); // two chairs
            g.prop(nx + 1, lv + 1, 36, 12, west ? 1 : 3); g.prop(nx, lv + 1, 36, 12, west ? 1 : 3);
            // lv / 6 gives a different variant, 0, 1 or 2, for each flight.
            g.seat("hq_analyst_f", lv / 6, nx, lv + 1, 31, 2, "sit_cards", HqProps.seat(18));
        }
    }

    /** The atrium floor: table runs on all four sides of the core,
     *  corner desks and the archivist's desk. */
    static void atriumFloor(HqGrid g, int ci, int cj, double mx, double mz, int ring) {
        int v = 0;
        for (int side = 0; side < 4; side++) {
            for (int k = 0; k < 3; k++) {
                int x, z, face;
                switch (side) {
                    case 0 -> { x = ci - 9;  z = cj + 1 + k * 6; face = 1; }
                    case 1 -> { x = ci + 22; z = cj + 1 + k * 6; face = 3; }
                    case 2 -> { x = ci + 1 + k * 6; z = cj - 9;  face = 2; }
                    default -> { x = ci + 1 + k * 6; z = cj + 22; face = 0; }
                }
                boolean ew = side < 2; // west/east run their table along z
                for (int t = 0; t < 3; t++) {
                    int tx = ew ? x : x + t, tz = ew ? z + t : z;
                    g.prop(tx, 1, tz, 34, 0); // table
                    if (t == 1) g.prop(tx, 2, tz, 4, ew ? 3 : 0); // lamp
                    // chairs on both sides of the table
                    int ax = ew ? tx - 1 : tx, az = ew ? tz : tz - 1;
                    int bx = ew ? tx + 1 : tx, bz = ew ? tz : tz + 1;
                    g.prop(ax, 1, az, 18, ew ? 1 : 2); g.prop(bx, 1, bz, 18, ew ? 3 : 0);
                    // Roughly one chair in three is occupied. The counter v alternates the sitter
                    // type and variant.
                    if ((t + k + side) % 3 == 0) {
                        g.seat(v % 3 == 0 ? "hq_analyst_f" : "hq_analyst", v % 4, ax, 1, az, ew ? 1 : 2, "sit_cards", HqProps.seat(18));
                        v++;
                    }
                }
            }
        }
        // the four corner desks with a barrel beside each
        for (int[] q : new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) {
            int bx = (int) Math.floor(mx + q[0] * (ring - 4));
            int bz = (int) Math.floor(mz + q[1] * (ring - 4));
            // The desk faces depend on whether the corner is north or south.
            for (int t = -2; t <= 2; t++) g.prop(bx + t, 1, bz, 12, q[1] < 0 ? 2 : 0); // desk run
            g.prop(bx - q[0] * 3, 1, bz - q[1] * 2, 30, 1); // barrel
        }
        // the archivist's desk south of the core
        int dx = ci + 6, dz = cj + 19;
        for (int t = 0; t < 4; t++) g.set(dx + t, 1, dz, HqCodes.SHELL); // desk base
        g.prop(dx + 1, 2, dz, 1, 0); g.prop(dx + 2, 2, dz, 4, 0); g.prop(dx + 3, 2, dz, 7, 0);
        g.prop(dx + 1, 1, dz - 1, 6, 2);
        g.seat(ARCHIVIST, 1, dx + 1, 1, dz - 1, 2, "sit_type", HqProps.seat(6));
    }

    /** RECORDS: four desk bays around the core, with record shelves
     *  filling the rest of the floor. */
    static void records(HqGrid g) {
        HqOffices.Taken tk = HqOffices.shell(g);
        HqPlan.core(g, 0);
        final int[] c = HqPlan.coreAt(g);
        final int ci = c == null ? g.sx / 2 - 8 : c[0];
        final int cj = c == null ? g.sz / 2 - 8 : c[1];
        HqOffices.coreFloor(g, ci, cj);
        // The reserved rectangle contains all four desk bays, at ci - 7 and ci + 16, and they keep
        // the record shelves out of this area.
        tk.take(ci - 9, cj - 9, ci + 24, cj + 24); // reserve the area around the core
        final int top = g.sy - 1;
        int v = 0;
        for (int k = 0; k < 4; k++) { // four desk bays
            // The bays sit at two x and two z positions, 23 cells apart. The bays with k / 2 == 0
            // face the other way from the rest.
            int x0 = ci - 7 + (k % 2) * 23, z0 = cj - 7 + (k / 2) * 23;
            for (int t = 0; t < 5; t++) { // a run of five desks
                int x = x0 + t, z = z0;
                g.prop(x, 1, z, 0, k / 2 == 0 ? 2 : 0);
                g.prop(x, 2, z, t % 2 == 0 ? 7 : 1, k / 2 == 0 ? 2 : 0);
                int cz = k / 2 == 0 ? z + 1 : z - 1; // chairs face the desks
                g.prop(x, 1, cz, 6, k / 2 == 0 ? 0 : 2);
                if (t % 2 == 1) {
                    g.seat(v % 2 == 0 ? "hq_clerk" : "hq_analyst_f", v % 4, x, 1, cz, k / 2 == 0 ? 0 : 2, "sit_type", HqProps.seat(6));
                    v++;
                }
            }
            g.prop(x0 - 1, 1, z0, 9, 1);
            // The column runs up to the roof, where it is capped with brass.
            for (int y = 2; y < top; y++) g.prop(x0 - 1, y, z0, 10, 0); // a column above it
            g.set(x0 - 1, top, z0, HqCodes.BRASS);
            g.prop(x0 + 5, 1, z0, 30, 0);
        }
        // record shelves on every third row, broken every 14 for lights
        for (int z = 5; z < g.sz - 5; z++) {
            for (int x = 5; x < g.sx - 5; x++) {
                if (!tk.free(x, z, x, z)) continue; // skip the reserved area
                // Shelves go on rows with z % 3 == 2 and stop wherever x % 14 == 0. A light takes
                // that gap instead.
                boolean row = z % 3 == 2 && x % 14 != 0;
                if (row) {
                    for (int y = 1; y <= top - 1; y++)
                        g.set(x, y, z, (x + z + y) % 7 == 0 ? HqCodes.CHISELED : HqCodes.RECORDS);
                } else if (x % 14 == 0 && z % 3 == 2) {
                    g.set(x, top - 1, z, HqCodes.of(HqCodes.LIGHT, 0, 1));
                }
            }
        }
        // flush desks along the north and south walls
        for (int x = 5; x < g.sx - 5; x += 2) {
            g.prop(x, 1, 3, 11, 2);
            g.prop(x, 1, g.sz - 4, 11, 0);
        }
        final int sx = g.sx, sz = g.sz;
        g.walker("hq_clerk", 0, new int[][]{{4, 1, 4}, {sx - 5, 1, 4}, {sx - 5, 1, sz - 5}, {4, 1, sz - 5}}, "hold");
        g.walker(ARCHIVIST, 0, new int[][]{{14, 1, 6}, {14, 1, sz - 7}, {sx - 15, 1, sz - 7}, {sx - 15, 1, 6}}, "hold");
        g.walker("hq_clerk", 2, new int[][]{{28, 1, 4}, {28, 1, sz - 5}, {42, 1, sz - 5}, {42, 1, 4}}, "hold");
    }

}
