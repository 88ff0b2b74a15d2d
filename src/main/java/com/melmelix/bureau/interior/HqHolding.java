package com.melmelix.bureau.interior;

/**
 * Builds the holding-block interiors: processing, the holding cells and the
 * hearing chamber. All of them share the office shell and the central core.
 */
final class HqHolding {
    static final String WARDEN = "hq_warden";
    static final String CLERK = "hq_clerk";
    static final String STRAY = "hq_stray";
    static final String SUPERVISOR = "hq_supervisor";
    static final String ANALYST = "hq_analyst";
    static final String ANALYST_F = "hq_analyst_f";

    private HqHolding() {}

    /**
     * index: 0 = processing, anything else = holding cells.
     */
    static void holding(HqGrid g, int index) {
        HqOffices.Taken tk = HqOffices.shell(g);
        HqPlan.core(g, 0);
        int[] c = HqPlan.coreAt(g);
        // When no core position comes back, the shell centre shifted by 8 is used, so the core
        // footprint starting at ci, cj sits roughly centred on the grid.
        int ci = c == null ? g.sx / 2 - 8 : c[0];
        int cj = c == null ? g.sz / 2 - 8 : c[1];
        HqOffices.coreFloor(g, ci, cj);
        // Reserves the core footprint plus a 3-block margin so later filling, such as the filing
        // stacks and the cell blocks, leaves the core clear. From ci = 40 this covers x 37 to 58.
        tk.take(ci - 3, cj - 3, ci + 18, cj + 18);

        if (index == 0) {
            processing(g, tk, ci, cj);
        } else {
            cells(g, tk, ci, cj, index);
        }
    }

    /**
     * Processing: a barred corridor of lanes, intake terminals, a brass arch,
     * cot rows, a time-out room and an interview room, with filing stacks around.
     */
    static void processing(HqGrid g, HqOffices.Taken tk, int ci, int cj) {
        int sx = g.sx;
        // the barred corridor: lane lines of bars, each open at alternating ends
        int z0 = 6, lanes = 3, x0 = 8, x1 = ci + 14;
        for (int l = 0; l <= lanes; l++) {
            int z = z0 + l * 3;
            for (int x = x0; x <= x1; x++) {
                // Only inner lines get an opening, at x0 on odd lines and at x1 on even lines, so
                // the lanes join into one zigzag path. Line 0 and the last line stay closed as the
                // outer walls.
                boolean open = l > 0 && l < lanes && (l % 2 == 1 ? (x == x0) : (x == x1));
                if (!open) {
                    g.set(x, 1, z, HqCodes.BARS);
                    g.set(x, 0, z, HqCodes.BRASS);
                }
            }
            if (l < lanes) {
                // lane floor, alternating colours
                g.fill(x0, 0, z + 1, x1, 0, z + 2, l % 2 == 0 ? HqCodes.TZ_BROWN : HqCodes.TZ_CREAM);
            }
        }
        g.prop(x1, 1, z0 + 7, 27, 3);
        // Reserves the corridor with a 1-block margin. Three lanes span z0 - 1 to z0 + 10, which
        // is z 5 to 16 from z0 = 6.
        tk.take(x0 - 1, z0 - 1, x1 + 1, z0 + lanes * 3 + 1);

        // Strays standing in the lanes
        for (int i = 0; i < 6; i++) {
            int lane = i % 3;
            // Strays are spaced 5 apart from x0 + 4, so the sixth stands at x = 37. That only fits
            // inside the corridor when x1 = ci + 14 is at least 37.
            int x = x0 + 4 + i * 5;
            // Each Stray is placed on the first floor row of its lane at z0 + 1 + lane * 3. Lanes
            // alternate between facing 3 and facing 1.
            g.stand("hq_stray", i % 6, x, 1, z0 + 1 + lane * 3, lane % 2 == 0 ? 3 : 1, i % 2 == 0 ? "" : "crossed");
        }
        // two Wardens at the corridor ends
        g.stand("hq_warden", 0, x0 - 2, 1, z0 + 4, 1, "behind");
        g.stand("hq_warden", 1, x1 + 2, 1, z0 + 1, 3, "behind");

        // the intake counter with seated staff
        int cz = z0 + lanes * 3 + 3;
        for (int x = 4; x <= 16; x++) {
            g.set(x, 1, cz, HqCodes.SHELL);
            // Within every three x positions there is one staffed terminal with a seat, then one
            // bare prop, then bare counter. On seated spots, x % 4 picks the variant and even x
            // gives a clerk.
            if (x % 3 == 1) {
                g.prop(x, 2, cz, 1, 2);
                g.prop(x, 1, cz + 1, 6, 0);
                g.seat(x % 2 == 0 ? "hq_clerk" : "hq_analyst_f", x % 4, x, 1, cz + 1, 0,
                        "sit_type", HqProps.seat(6));
            } else if (x % 3 == 2) {
                g.prop(x, 2, cz, 7, 2);
            }
        }
        // a brass arch beside the counter, lit across the top
        int ax = 20, az = cz;
        g.fill(ax, 1, az, ax, 4, az, HqCodes.BRASS);
        g.fill(ax + 3, 1, az, ax + 3, 4, az, HqCodes.BRASS);
        g.fill(ax, 4, az, ax + 3, 4, az, HqCodes.BRASS);
        g.fill(ax + 1, 4, az, ax + 2, 4, az, HqCodes.SEA_LANTERN);
        g.fill(ax, 0, az - 1, ax + 3, 0, az + 1, HqCodes.TZ_RUST);
        // A single reservation covers the counter, its seats at cz + 1 and the arch ending at ax +
        // 3.
        tk.take(3, cz - 1, ax + 4, cz + 2);

        // cot rows near the far wall, some occupied
        for (int row = 0; row < 4; row++) {
            for (int x = 5; x <= 20; x++) {
                // Every sixth x is skipped, which leaves walking gaps between the cot runs.
                if (x % 6 == 0) {
                    continue;
                }
                // The rows sit at sz - 20, -17, -14 and -11, which matches the take of sz - 22 to
                // sz - 8 below.
                int z = g.sz - 20 + row * 3;
                g.prop(x, 1, z, 26, 0);
                if ((x + row) % 5 == 0) {
                    g.seat("hq_stray", (x + row) % 6, x, 1, z, 0, "sit_idle", HqProps.seat(26));
                }
            }
        }
        g.prop(12, 1, g.sz - 23, 32, 0);
        g.stand("hq_warden", 2, 22, 1, g.sz - 14, 3, "crossed");
        tk.take(4, g.sz - 22, 21, g.sz - 8);

        // Both rooms are placed relative to the core, and each reserves its own footprint before
        // the filing pass runs, so that pass leaves them empty.
        timeOut(g, tk, ci - 14, cj + 2);

        interview(g, tk, ci + 22, cj);

        // --- the hall around it: filing stacks on every free row ---
        for (int z = 5; z < g.sz - 5; z++) {
            for (int x = 5; x < sx - 5; x++) {
                // The filing stacks go only where nothing has been reserved and at least 4 blocks
                // away from the core. This pass has to run after every room has called take.
                if (!tk.free(x, z, x, z) || HqPlan.nearCore(g, x, z, 4)) {
                    continue;
                }
                // Rows with z % 4 == 1 become 3-high stacks broken every 10 x. Rows with z % 4 ==
                // 3 get a single prop at x % 10 == 5, and every other row stays open as aisle.
                if (z % 4 == 1 && x % 10 != 0) {
                    for (int y = 1; y <= 3; y++) {
                        g.set(x, y, z, (x + z + y) % 5 == 0 ? HqCodes.BARREL : HqCodes.RECORDS);
                    }
                } else if (z % 4 == 3 && x % 10 == 5) {
                    g.prop(x, 1, z, 30, 1);
                }
            }
        }
        // The patrol loop runs around the hall perimeter, just inside the 5-block border the
        // filing pass leaves free.
        g.walker("hq_warden", 3, new int[][]{{4, 1, 4}, {sx - 5, 1, 4}, {sx - 5, 1, g.sz - 5}, {4, 1, g.sz - 5}}, "behind");
        g.walker("hq_clerk", 2, new int[][]{{8, 1, cz + 3}, {ci - 4, 1, cj + 8}, {ci + 20, 1, cj + 16}, {sx - 10, 1, g.sz - 10}}, "hold");
    }

    /**
     * The time-out room: a small dark-walled room with one seated Stray and a
     * Warden outside the door.
     */
    static void timeOut(HqGrid g, HqOffices.Taken tk, int x0, int z0) {
        int x1 = x0 + 6, z1 = z0 + 6;
        tk.take(x0 - 1, z0 - 1, x1 + 1, z1 + 1);
        g.walls(x0, 1, z0, x1, 4, z1, HqCodes.VENEER_DARK);
        g.fill(x0 + 1, 0, z0 + 1, x1 - 1, 0, z1 - 1, HqCodes.TZ_BROWN);
        g.fill(x0 + 2, 2, z1, x1 - 2, 2, z1, HqCodes.TINTED);        // the narrow window
        g.set(x0 + 3, 1, z0, HqCodes.of(HqCodes.OAK_DOOR, 0));
        // The upper door half is the same code with bit 0x800 set. The two doors in the interview
        // room are built the same way.
        g.set(x0 + 3, 2, z0, HqCodes.of(HqCodes.OAK_DOOR, 0) | 0x800);
        g.prop(x0 + 3, 1, z0 + 3, 6, 1);
        g.prop(x1 - 1, 3, z0 + 3, 32, 3);
        g.set(x0 + 3, 4, z0 + 3, HqCodes.of(HqCodes.LIGHT, 0, 1));
        g.seat("hq_stray", 4, x0 + 3, 1, z0 + 3, 1, "sit_idle", HqProps.seat(6));
        g.stand("hq_warden", 1, x0 + 3, 1, z0 - 2, 2, "behind");  // outside the door
    }

    /**
     * The interview room: split by a tinted partition, a supervisor on one side
     * and a Stray facing a supervisor across a table on the other.
     */
    static void interview(HqGrid g, HqOffices.Taken tk, int x0, int z0) {
        int x1 = x0 + 9, z1 = z0 + 13;
        // The partition at z0 + 7 splits the room into a 6-deep front part and a 5-deep back part.
        int mid = z0 + 7;
        tk.take(x0 - 1, z0 - 1, x1 + 1, z1 + 1);
        g.walls(x0, 1, z0, x1, 4, z1, HqCodes.WALL_PANEL);
        g.fill(x0 + 1, 1, mid, x1 - 1, 4, mid, HqCodes.WALL_PANEL);  // the partition wall
        g.fill(x0 + 2, 2, mid, x1 - 2, 3, mid, HqCodes.TINTED);
        g.fill(x0 + 1, 0, z0 + 1, x1 - 1, 0, z1 - 1, HqCodes.TZ_BROWN);
        g.set(x0, 1, z0 + 3, HqCodes.of(HqCodes.OAK_DOOR, 3));
        g.set(x0, 2, z0 + 3, HqCodes.of(HqCodes.OAK_DOOR, 3) | 0x800);
        g.set(x0, 1, z1 - 3, HqCodes.of(HqCodes.OAK_DOOR, 3));
        g.set(x0, 2, z1 - 3, HqCodes.of(HqCodes.OAK_DOOR, 3) | 0x800);
        for (int x = x0 + 2; x <= x1 - 2; x++) {
            g.prop(x, 1, mid - 1, 25, 0);
        }
        g.prop(x0 + 2, 1, z0 + 1, 33, 2);
        g.prop(x0 + 3, 1, z0 + 1, 33, 2);
        g.prop(x0 + 5, 1, mid - 2, 6, 2);
        g.seat("hq_supervisor", 0, x0 + 5, 1, mid - 2, 2, "sit_idle", HqProps.seat(6));
        // The table stands 3 rows past the partition, with one seat on each side at tz - 1 and tz
        // + 1 so the two sitters face each other.
        int tz = mid + 3;  // the interview table
        g.prop(x0 + 4, 1, tz, 34, 0);
        g.prop(x0 + 5, 1, tz, 34, 0);
        g.prop(x0 + 4, 2, tz, 5, 0);
        g.prop(x0 + 5, 2, tz, 7, 2);
        g.prop(x0 + 4, 1, tz - 1, 6, 2);
        g.prop(x0 + 5, 1, tz + 1, 6, 0);
        g.seat("hq_stray", 2, x0 + 4, 1, tz - 1, 2, "sit_idle", HqProps.seat(6));
        g.seat("hq_supervisor", 1, x0 + 5, 1, tz + 1, 0, "sit_chat", HqProps.seat(6));
        g.set(x0 + 4, 4, tz, HqCodes.of(HqCodes.LIGHT, 0, 1));
    }

    /**
     * Holding cells: rows of cells on both sides of the core, a Warden desk
     * in front of the core and two patrolling Wardens.
     */
    static void cells(HqGrid g, HqOffices.Taken tk, int ci, int cj, int index) {
        int sx = g.sx, sz = g.sz;
        int n = 0;
        // two blocks of cells, west and east of the core
        for (int half = 0; half < 2; half++) {
            int xa = half == 0 ? 5 : ci + 22, xb = half == 0 ? ci - 6 : sx - 6;
            // Each row pair is 16 deep, made of two 7-deep cells and a 2-deep runner at z + 14 to
            // 15. The loop condition keeps the whole pair inside the sz - 5 border.
            for (int z = 5; z + 13 < sz - 5; z += 16) {
                // Cells are 6 wide and share no walls. Any cell that would overlap a reserved
                // area, such as the core margin, is skipped, but n only goes up for cells that are
                // actually built.
                for (int x = xa; x + 5 <= xb; x += 6) {
                    for (int row = 0; row < 2; row++) {
                        // The first row faces its front toward lower z and the second toward
                        // higher z, so both glazed fronts look away from each other.
                        int cz0 = z + row * 7, cz1 = cz0 + 6;
                        if (!tk.free(x, cz0, x + 5, cz1)) {
                            continue;
                        }
                        cell(g, x, cz0, x + 5, cz1, row == 0 ? 0 : 2, n++, index);
                    }
                }
                g.fill(xa, 0, z + 14, xb, 0, z + 15, HqCodes.TZ_BROWN);   // one runner per row pair
            }
        }
        // the Warden desk in front of the core, with a gap in the middle
        int sz0 = cj - 6;
        for (int x = ci - 2; x <= ci + 17; x++) {
            // This gap is 2 blocks wide at ci + 7 to ci + 8, about the middle of the 16-wide core
            // footprint.
            if (x == ci + 7 || x == ci + 8) {
                continue;
            }
            g.prop(x, 1, sz0, 33, 0);
            g.prop(x, 2, sz0, 33, 0);
            g.prop(x, 1, sz0 + 2, 25, 0);
            // Staff sit only where x % 4 == 0, so the variant argument x % 4 is always 0 here.
            if (x % 4 == 0) {
                g.prop(x, 1, sz0 + 3, 6, 0);
                g.seat("hq_warden", x % 4, x, 1, sz0 + 3, 0, "sit_type", HqProps.seat(6));
            }
        }
        g.walker("hq_warden", 1, new int[][]{{4, 1, 4}, {ci - 4, 1, 4}, {ci - 4, 1, sz - 5}, {4, 1, sz - 5}}, "behind");
        g.walker("hq_warden", 2, new int[][]{{sx - 5, 1, 4}, {ci + 20, 1, 4}, {ci + 20, 1, sz - 5}, {sx - 5, 1, sz - 5}}, "behind");
    }

    /**
     * One cell: panelled walls, a glazed front with an iron door, a cot at the
     * back, a cauldron in the corner and, in most cells, a Stray.
     */
    static void cell(HqGrid g, int x0, int z0, int x1, int z1, int front, int n, int index) {
        g.walls(x0, 1, z0, x1, 4, z1, HqCodes.WALL_PANEL);
        g.fill(x0 + 1, 0, z0 + 1, x1 - 1, 0, z1 - 1, HqCodes.TZ_BROWN);
        // The front value 0 or 2 also serves as the door's facing, and the cot, light and Stray
        // are all mirrored to match it.
        int fz = front == 0 ? z0 : z1;                       // the glazed face
        g.fill(x0 + 1, 1, fz, x1 - 1, 3, fz, HqCodes.PANE);
        g.fill(x0, 4, fz, x1, 4, fz, HqCodes.VENEER);
        int dx = x0 + 2;
        g.set(dx, 1, fz, HqCodes.of(HqCodes.IRON_DOOR, front));
        g.set(dx, 2, fz, HqCodes.of(HqCodes.IRON_DOOR, front) | 0x800);
        g.set(dx, 3, fz, HqCodes.VENEER);
        // the cot against the back wall
        int back = front == 0 ? z1 - 1 : z0 + 1;
        g.prop(x0 + 1, 1, back, 31, front == 0 ? 0 : 2);
        g.prop(x0 + 2, 1, back, 31, front == 0 ? 0 : 2);
        g.set(x1 - 1, 1, back, HqCodes.CAULDRON);
        g.set(x0 + 2, 4, front == 0 ? z0 + 3 : z1 - 3, HqCodes.of(HqCodes.LIGHT, 0, 1));
        // About two cells in three hold a Stray. Which ones depends on n and index, so each
        // holding floor gets a different pattern. For example, with index 1, n = 1 is empty since
        // 6 % 3 == 0.
        if ((n * 5 + index) % 3 != 0) {
            int v = (n + index * 2) % 6;
            // Even n gives a Stray seated on the cot, odd n a Stray standing by the door. Every
            // fourth cell, where n % 4 == 1, stands with crossed arms.
            if (n % 2 == 0) {                // a Stray sitting on the cot
                g.seat("hq_stray", v, x0 + 1, 1, back, front == 0 ? 3 : 1, "sit_idle", HqProps.seat(31));
            } else {                              // a Stray standing near the front
                g.stand("hq_stray", v, x0 + 3, 1, front == 0 ? z0 + 2 : z1 - 2, front, n % 4 == 1 ? "crossed" : "");
            }
        }
    }

    /**
     * The hearing chamber: a raised dais with the adjudicator's seat, witness
     * stands, tiered galleries on both sides, a back area and two side rooms.
     */
    static void hearing(HqGrid g) {
        int sx = g.sx, sz = g.sz, top = g.sy - 1;
        // This clears the whole volume itself instead of using the office shell. It lays a cream
        // floor, air between, and a wall-coded ceiling at sy - 1.
        g.fill(0, 0, 0, sx - 1, 0, sz - 1, HqCodes.TZ_CREAM);
        g.fill(0, 1, 0, sx - 1, top - 1, sz - 1, HqCodes.AIR);
        g.fill(0, top, 0, sx - 1, top, sz - 1, HqCodes.WALL);
        HqPlan.core(g, 0);
        int[] c = HqPlan.coreAt(g);
        int ci = c == null ? sx / 2 - 8 : c[0];
        int cj = c == null ? sz / 2 - 8 : c[1];
        HqOffices.coreFloor(g, ci, cj);

        // the chamber: walled hall north of the core
        int cx = sx / 2, z0 = 3, z1 = cj - 5;
        g.walls(2, 1, z0 - 1, sx - 3, top - 1, z1 + 1, HqCodes.VENEER_DARK);
        g.fill(3, 0, z0, sx - 4, 0, z1, HqCodes.TZ_BROWN);
        g.fill(3, top, z0, sx - 4, top, z1, HqCodes.DOME_LIGHT);
        g.fill(cx - 6, top, z0 + 10, cx + 5, top, z1 - 2, HqCodes.CEIL_LIGHT);
        for (int x = 4; x < sx - 4; x += 6) {
            g.fill(x, 2, z0 - 1, x, top - 2, z0 - 1, HqCodes.CEIL_LIGHT);
        }   // lit strips on the back wall
        // two brass doorways into the core side
        for (int dx : new int[]{ci + 2, ci + 10}) {
            g.fill(dx, 1, z1 + 1, dx + 3, 4, z1 + 1, HqCodes.BRASS);
            g.fill(dx + 1, 1, z1 + 1, dx + 2, 3, z1 + 1, HqCodes.AIR);
        }
        // a brass ring on the wall behind the dais, filled dark with a lit band
        double dyc = 6.5, dxc = cx - 0.5;
        for (int x = cx - 6; x <= cx + 5; x++) {
            for (int y = 1; y < top; y++) {
                double ddx = x - dxc, ddy = y - dyc;
                double d = Math.sqrt(ddx * ddx + ddy * ddy);
                if (d >= 3.7 && d < 4.8) {
                    g.set(x, y, z0 - 1, HqCodes.BRASS);
                } else if (d < 3.7) {
                    g.set(x, y, z0 - 1, Math.abs(ddy) < 0.6 ? HqCodes.CEIL_LIGHT : HqCodes.VENEER_DARK);
                }
            }
        }
        g.set(cx - 1, 8, z0 - 1, HqCodes.BRASS);
        g.set(cx, 8, z0 - 1, HqCodes.BRASS);
        g.set(cx - 1, 5, z0 - 1, HqCodes.DOME_LIGHT);
        g.set(cx, 5, z0 - 1, HqCodes.DOME_LIGHT);
        g.set(cx + 6, 8, z0 - 1, HqCodes.CEIL_LIGHT);
        g.set(cx + 6, 5, z0 - 1, HqCodes.CEIL_LIGHT);
        g.set(cx + 7, 6, z0 - 1, HqCodes.CEIL_LIGHT);
        // the raised dais
        int dz0 = z0, dz1 = z0 + 5;
        g.fill(cx - 12, 1, dz0, cx + 11, 2, dz1, HqCodes.VENEER);
        g.fill(cx - 12, 1, dz1, cx + 11, 2, dz1, HqCodes.VENEER_LIGHT);  // the front edge
        g.fill(cx - 12, 0, dz1 + 1, cx + 11, 0, dz1 + 1, HqCodes.BRASS);
        for (int x = cx - 9; x <= cx + 8; x++) {
            g.prop(x, 3, dz1, 35, 2);
        }
        for (int x : new int[]{cx - 5, cx - 1, cx + 3}) {
            g.prop(x, 3, dz1 - 1, 6, 2);                              // seats on the dais
        }
        g.prop(cx - 1, 4, dz1, 4, 0);
        g.prop(cx - 3, 4, dz1, 7, 0);
        // the adjudicator and a supervisor on the dais
        g.seat("hq_adjudicator", 0, cx - 1, 3, dz1 - 1, 2, "sit_idle", HqProps.seat(6));
        g.seat("hq_supervisor", 2, cx + 3, 3, dz1 - 1, 2, "sit_type", HqProps.seat(6));
        // two witness stands
        for (int s = 0; s < 2; s++) {
            // Each stand has its block at x, with stairs on top and stairs one block farther out,
            // toward -x on the west side and +x on the east.
            int x = s == 0 ? cx - 13 : cx + 12, out = s == 0 ? -1 : 1;
            for (int z = dz1 - 2; z <= dz1 - 1; z++) {
                g.set(x, 1, z, HqCodes.VENEER);
                g.set(x, 2, z, HqCodes.of(HqCodes.OAK_STAIRS, s == 0 ? 1 : 3));
                g.set(x + out, 1, z, HqCodes.of(HqCodes.OAK_STAIRS, s == 0 ? 1 : 3));
            }
        }
        // the emblem in the floor before the dais, a fence behind it
        int ez = dz1 + 7;
        g.emblem(cx - 3, 0, ez);
        g.fill(cx - 3, 1, ez - 1, cx + 1, 1, ez - 1, HqCodes.FENCE);
        // a Stray before the dais, flanked by two Wardens
        g.stand("hq_stray", 3, cx - 1, 1, ez + 2, 0, "");
        g.stand("hq_warden", 0, cx - 4, 1, ez + 3, 0, "behind");
        g.stand("hq_warden", 2, cx + 2, 1, ez + 3, 0, "behind");

        // tiered galleries on both sides, facing the middle
        for (int side = 0; side < 2; side++) {
            for (int r = 0; r < 5; r++) {
                // Tiers step outward 2 blocks per row and 1 block higher per row. The west rows
                // run x 15, 13, …, 7 and the east rows mirror them from sx - 16.
                int x = side == 0 ? 15 - r * 2 : sx - 16 + r * 2;
                int face = side == 0 ? 1 : 3;
                for (int z = z0 + 7; z <= z1 - 2; z++) {
                    g.fill(x, 1, z, side == 0 ? x - 1 : x + 1, r, z, HqCodes.VENEER);  // riser
                    g.set(x, r + 1, z, HqCodes.of(HqCodes.OAK_STAIRS, HqCodes.opposite(face)));
                    g.set(side == 0 ? x - 1 : x + 1, r + 1, z, HqCodes.VENEER);
                    // Seating stops before the top tier. The value of (z + r + side) % 4 places
                    // about one seat in four, with rows shifted against each other.
                    if ((z + r + side) % 4 == 0 && r < 4) {
                        g.seat((z + r) % 3 == 0 ? "hq_analyst_f" : (z + r) % 3 == 1 ? "hq_analyst" : "hq_supervisor",
                                (z + r) % 3, x, r + 1, z, face, "sit_idle", 0.5);
                    }
                }
            }
            int rx = side == 0 ? 17 : sx - 18;
            for (int z = z0 + 7; z <= z1 - 2; z++) {
                g.set(rx, 1, z, HqCodes.FENCE);      // the gallery rail
            }
            // The opening lets people through the rail from the aisle to the galleries.
            g.set(rx, 1, z0 + 10, HqCodes.AIR);      // gap in the rail
        }

        // the back area south of the core
        int az = cj + 20;
        g.fill(4, 0, az, sx - 5, 0, sz - 4, HqCodes.TZ_CREAM);
        for (int x = 6; x < sx - 6; x += 3) {
            g.prop(x, 1, az, 26, 2);
        }
        g.stand("hq_warden", 3, cx, 1, az + 2, 0, "behind");

        // the west side room: a table with seats
        int dx = 16, dz = sz - 12;
        g.walls(dx - 6, 1, dz - 6, dx + 6, 5, dz + 5, HqCodes.VENEER);
        g.fill(dx - 5, 0, dz - 5, dx + 5, 0, dz + 4, HqCodes.TZ_BROWN);
        // These are the doorways, 2 wide and 3 high, in the north wall of each side room.
        g.fill(dx - 1, 1, dz - 6, dx, 3, dz - 6, HqCodes.AIR);
        g.prop(dx, 1, dz, 17, 0);
        g.prop(dx - 1, 1, dz, 17, 0);
        g.prop(dx - 2, 1, dz, 18, 1);
        g.prop(dx + 1, 1, dz, 18, 3);
        g.prop(dx, 1, dz - 1, 18, 2);
        g.prop(dx - 1, 1, dz + 1, 18, 0);
        g.prop(dx + 4, 1, dz - 4, 29, 0);
        g.seat("hq_supervisor", 1, dx - 2, 1, dz, 1, "sit_chat", HqProps.seat(18));
        g.seat("hq_analyst_f", 2, dx + 1, 1, dz, 3, "sit_chat", HqProps.seat(18));
        g.set(dx, 5, dz, HqCodes.of(HqCodes.LIGHT, 0, 1));
        // the east side room
        int rx = sx - 18, rz = sz - 12;
        g.walls(rx - 6, 1, rz - 6, rx + 6, 5, rz + 5, HqCodes.VENEER);
        g.fill(rx - 1, 1, rz - 6, rx, 3, rz - 6, HqCodes.AIR);
        for (int x = rx - 5; x <= rx + 5; x++) {
            g.prop(x, 1, rz + 4, 11, 0);
        }
        for (int x = rx - 3; x <= rx + 3; x++) {
            g.prop(x, 1, rz, 26, 0);
        }
        g.set(rx, 5, rz, HqCodes.of(HqCodes.LIGHT, 0, 1));

        // ceiling lights over the back area and a patrolling Warden
        for (int x = 4; x < sx - 4; x += 4) {
            for (int z = az - 2; z < sz - 2; z += 4) {
                g.set(x, top, z, HqCodes.CEIL_LIGHT);
            }
        }
        g.walker("hq_warden", 1, new int[][]{{6, 1, az + 2}, {sx - 7, 1, az + 2}}, "behind");
        g.fillLights(6, 8);
    }

}
