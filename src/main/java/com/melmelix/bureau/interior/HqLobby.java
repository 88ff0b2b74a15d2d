/*
 * Builds two HQ floors on an HqGrid by writing block codes and by placing numbered props and
 * role-named characters (standing, seated, walking or wandering). lobby lays floor, air and
 * ceiling, then reads the core's position from HqPlan.coreAt, falling back to a centred guess when
 * it returns null, and derives the rotunda centre from it; the rotunda, columns, mezzanine,
 * waiting hall, tubes and muster area are all placed relative to that centre or the core. canteen
 * starts from HqOffices.shell and uses the returned Taken object to reserve rectangles, so tables
 * skip cells that the core or earlier furniture already hold. Later writes to a cell replace
 * earlier ones, so the order of calls shapes the result.
 */
package com.melmelix.bureau.interior;

/**
 * Builds the HQ's public floors: the lobby with its rotunda, columns, mezzanine, waiting hall,
 * tubes and muster area, and the canteen with its kitchen line, tables and glass rooms.
 */
final class HqLobby {
    private HqLobby() {}

    /**
     * Role strings passed as the first argument to stand, seat, walker and wanderer; the int after
     * each is a variant index within that role.
     */
    static final String CLERK = "hq_clerk";
    static final String WARDEN = "hq_warden";
    static final String SUPERVISOR = "hq_supervisor";
    static final String RECEPTIONIST = "hq_receptionist";
    static final String ATTENDANT = "hq_attendant";
    static final String ANALYST = "hq_analyst";
    static final String ANALYST_F = "hq_analyst_f";

    /** Builds the lobby floor and places its staff and visitors. */
    static void lobby(HqGrid g) {
        int sx = g.sx, sz = g.sz, top = g.sy - 1, cx = sx / 2;
        // Base layers in order: floor at y 0, everything between cleared to air, then a solid
        // ceiling at y top; every later call paints over this.
        g.fill(0, 0, 0, sx - 1, 0, sz - 1, HqCodes.TZ_CREAM);
        g.fill(0, 1, 0, sx - 1, top - 1, sz - 1, HqCodes.AIR);
        g.fill(0, top, 0, sx - 1, top, sz - 1, HqCodes.WALL);
        // lit ceiling with brass ribs
        g.fill(10, top, 10, sx - 11, top, sz - 11, HqCodes.CEIL_LIGHT);
        for (int x = 10; x < sx - 10; x += 8) g.fill(x, top, 10, x, top, sz - 11, HqCodes.BRASS);
        for (int z = 10; z < sz - 10; z += 8) g.fill(10, top, z, sx - 11, top, z, HqCodes.BRASS);
        // wall ring just below the ceiling edge
        g.walls(9, top - 1, 9, sx - 10, top - 1, sz - 10, HqCodes.WALL);
        // rotunda centred between the core and the far wall
        int[] c = HqPlan.coreAt(g);
        // ci, cj is the core's reference corner; the same pair is passed to coreFloor and muster,
        // and the rotunda is placed south of it.
        int ci = c == null ? cx - 8 : c[0], cj = c == null ? sz / 2 - 8 : c[1];
        // rx sits on the boundary between two columns so mirrored shapes come out symmetric; rz is
        // the midpoint between cj + 16 and the far wall, minus 2.5. Example: cx 60, cj 52, sz 120
        // gives rx 59.5, rz (68 + 120) / 2 − 2.5 = 91.5.
        double rx = cx - 0.5, rz = (cj + 16 + sz) / 2.0 - 2.5;
        rotunda(g, rx, rz);
        // First row past the rotunda's radius-16 floor disc; with rz 91.5 this is 107, where the
        // runner begins.
        int r0 = (int) (rz + 16);
        // carpet runner from the rotunda to the far wall, with emblems
        g.fill(cx - 7, 0, r0, cx + 6, 0, sz - 1, HqCodes.TZ_BROWN);
        g.fill(cx - 7, 0, r0, cx - 7, 0, sz - 1, HqCodes.TZ_RUST);
        g.fill(cx + 6, 0, r0, cx + 6, 0, sz - 1, HqCodes.TZ_RUST);
        g.fill(cx - 8, 0, r0, cx - 8, 0, sz - 1, HqCodes.BRASS);
        g.fill(cx + 7, 0, r0, cx + 7, 0, sz - 1, HqCodes.BRASS);
        for (int z = r0 + 2; z + 4 < sz - 1; z += 9) g.emblem(cx - 3, 0, z);
        // central core
        HqPlan.core(g, 0);
        HqOffices.coreFloor(g, ci, cj);
        // columns, except near the rotunda
        for (int x : new int[]{22, 46, sx - 49, sx - 25})
            for (int z : new int[]{22, 48, 74, 98}) {
                // Square test, not a circle: a column whose centre (x + 1, z + 1) lies within 22
                // cells of the rotunda centre on both axes is skipped. With rx 59.5, rz 91.5 the
                // column at x 46, z 98 has offsets 12.5 and 7.5, so it is dropped.
                if (Math.abs(x + 1 - rx) < 20 + 2 && Math.abs(z + 1 - rz) < 20 + 2) continue;
                column(g, x, z, top);
            }
        // mezzanine galleries with staircases
        mezzanine(g, cx);
        // waiting hall benches
        waiting(g, cx, rz);
        // vertical tubes
        tubes(g, cx, rz, top);
        // muster area
        muster(g, ci, cj);
        // lights and guard posts
        g.fillLights(5, 9);
        g.fillLights(14, 11);
        g.fillLights(11, 8);
        for (int s = -1; s <= 1; s += 2) {
            // s = −1 gives x = cx − 11 and s = 1 gives x = cx + 10, which average to cx − 0.5 =
            // rx, so each pair of wardens mirrors about the runner; the near pair faces 0, the
            // inner pair faces each other (1 and 3).
            g.stand(WARDEN, s < 0 ? 0 : 1, cx + s * 10 - (s < 0 ? 1 : 0), 1, sz - 4, 0, "behind");
            g.stand(WARDEN, s < 0 ? 2 : 3, cx + s * 10 - (s < 0 ? 1 : 0), 1, sz - 12, s < 0 ? 1 : 3, "behind");
        }
        g.walker(CLERK, 0, new int[][]{{cx - 20, 1, sz - 14}, {14, 1, 60},
                {ci - 4, 1, cj + 8}, {cx + 20, 1, 30}}, "hold");
        g.walker(CLERK, 1, new int[][]{{sx - 16, 1, 90}, {cx + 14, 1, (int) rz},
                {ci + 20, 1, cj - 4}, {sx - 30, 1, 20}}, "hold");
        g.walker(CLERK, 3, new int[][]{{30, 1, 100}, {cx - 22, 1, (int) rz},
                {cx, 1, cj + 20}, {cx + 22, 1, 110}}, "hold");
        // Patrol loops a rectangle 12 cells in from every wall.
        g.walker(WARDEN, 2, new int[][]{{12, 1, 12}, {sx - 13, 1, 12},
                {sx - 13, 1, sz - 13}, {12, 1, sz - 13}}, "behind");
    }

    static void rotunda(HqGrid g, double rx, double rz) {
        int top = g.sy - 1;
        // Floor pattern is painted outermost first so each inner disc or ring overwrites the one
        // before: cream disc, rust and brass bands, then a brown centre edged in brass.
        g.disc(rx, rz, 16, 0, HqCodes.TZ_CREAM);
        g.ring(rx, rz, 13, 14.5, 0, HqCodes.TZ_RUST);
        g.ring(rx, rz, 14.5, 15, 0, HqCodes.BRASS);
        g.disc(rx, rz, 9, 0, HqCodes.TZ_BROWN);
        g.ring(rx, rz, 9, 9.7, 0, HqCodes.BRASS);
        // upper rotunda wall and its lit ceiling
        for (int y = 14; y < top; y++) {
            g.ring(rx, rz, 14.6, 16.6, y, y == 14 || y == top - 1 ? HqCodes.BRASS
                    : y % 4 == 0 ? HqCodes.VENEER_LIGHT : HqCodes.VENEER);
            g.disc(rx, rz, 14.6, y, y == 14 ? HqCodes.DOME_LIGHT : HqCodes.WALL);
        }
        // open central shaft with a lit cap
        for (int y = 14; y <= top - 3; y++) {
            g.disc(rx, rz, 7, y, HqCodes.AIR);
            g.ring(rx, rz, 7, 8, y, y == 14 ? HqCodes.BRASS : HqCodes.WALL);
        }
        g.disc(rx, rz, 7.5, top - 2, HqCodes.CEIL_LIGHT);
        g.ring(rx, rz, 7, 9, 15, HqCodes.DOME_LIGHT);
        // pillars around the rotunda
        for (int k = 0; k < 12; k++) {
            // Twelve pillars 30° apart, offset 15°, on radius 15.2; each is 2 × 2 and ends at y
            // 13, just below the upper wall that starts at y 14, with brass at both ends.
            double a = Math.toRadians(k * 30 + 15);
            int px = (int) Math.floor(rx + Math.cos(a) * 15.2);
            int pz = (int) Math.floor(rz + Math.sin(a) * 15.2);
            g.fill(px, 1, pz, px + 1, 13, pz + 1, HqCodes.VENEER_DARK);
            g.fill(px, 1, pz, px + 1, 1, pz + 1, HqCodes.BRASS);
            g.fill(px, 13, pz, px + 1, 13, pz + 1, HqCodes.BRASS);
        }
        // desk ring, open on the -z side
        int dy = 1;
        // Desk ring is the annulus 4.6 ≤ d < 5.9 at y 1, minus the cells with dz < −3 and |dx| <
        // 2, which leaves an opening facing −z.
        for (int z = (int) (rz - 7); z <= rz + 7; z++)
            for (int x = (int) (rx - 7); x <= rx + 7; x++) {
                double dx = x - rx, dz = z - rz, d = Math.sqrt(dx * dx + dz * dz);
                if (d >= 4.6 && d < 5.9 && !(dz < -3 && Math.abs(dx) < 2))
                    g.set(x, dy, z, HqCodes.SHELL);
            }
        // reception counter, receptionist and guards
        int fx = (int) Math.floor(rx), fz = (int) Math.floor(rz + 5.2);
        int crtZ = g.get(fx, dy, fz) == HqCodes.SHELL ? fz : fz + 1;
        g.prop(fx, 2, crtZ, 2, 0); g.prop(fx + 4, 2, fz - 1, 27, 2); g.prop(fx - 3, 2, fz - 1, 8, 0);
        // The receptionist sits on the prop-6 cell just placed, using the matching
        // HqProps.seat(6).
        g.prop(fx, 1, crtZ - 1, 6, 2);
        g.seat(RECEPTIONIST, 0, fx, 1, crtZ - 1, 2, "sit_type", HqProps.seat(6));
        g.prop(fx + 4, 1, fz + 3, 27, 2);
        g.stand(WARDEN, 1, fx - 4, 1, fz + 2, 2, "behind");
        g.stand(WARDEN, 3, fx + 5, 1, fz + 1, 2, "crossed");
        // Four prop-29 items on the diagonals at radius 11, between the desk ring and the outer
        // floor bands.
        for (int k = 0; k < 4; k++) {
            double a = Math.toRadians(k * 90 + 45);
            g.prop((int) Math.floor(rx + Math.cos(a) * 11), 1,
                    (int) Math.floor(rz + Math.sin(a) * 11), 29, 0);
        }
    }

    static void column(HqGrid g, int x, int z, int top) {
        // Column footprint is 3 × 3 (x to x + 2); the brass band at y 8 sits at the mezzanine
        // floor height and overwrites the shaft there, and the 5 × 5 floor pad extends one cell
        // beyond the footprint.
        g.fill(x, 1, z, x + 2, 2, z + 2, HqCodes.VENEER);
        g.fill(x, 3, z, x + 2, top - 2, z + 2, HqCodes.WALL_PANEL); // shaft
        g.fill(x, 8, z, x + 2, 8, z + 2, HqCodes.BRASS);
        g.fill(x, top - 1, z, x + 2, top - 1, z + 2, HqCodes.BRASS);
        g.fill(x - 1, 0, z - 1, x + 3, 0, z + 3, HqCodes.TZ_BROWN);
    }

    static void mezzanine(HqGrid g, int cx) {
        // f is the gallery floor height, d the gallery depth from the west, east and north walls.
        int sx = g.sx, sz = g.sz, f = 8, d = 8;
        for (int x = 0; x < sx; x++)
            for (int z = 0; z < sz - 14; z++) {
                // Gallery cells are those within d of the west, east or north wall, for z below sz
                // − 14 only; the middle stays open to the full height.
                boolean gal = x < d || x >= sx - d || z < d;
                if (!gal) continue;
                g.set(x, f, z, HqCodes.TZ_BROWN);
                g.set(x, f - 1, z, (x + z) % 6 == 0 ? HqCodes.of(HqCodes.LIGHT, 0, 1) : HqCodes.WALL);
                // Inner rim cells (x = d − 1, x = sx − d, z = d − 1) get a brass edge, a pane rail
                // above and veneer below.
                boolean edge = x == d - 1 && z >= d - 1 || x == sx - d && z >= d - 1
                        || z == d - 1 && x >= d - 1 && x <= sx - d;
                if (edge) { g.set(x, f, z, HqCodes.BRASS); g.set(x, f + 1, z, HqCodes.PANE); g.set(x, f - 1, z, HqCodes.VENEER); }
            }
        // Closes the south end of both side galleries with the same rail, on their last row z = sz
        // − 15.
        for (int x = 0; x < sx; x++)
            if (x < d || x >= sx - d) { g.set(x, f, sz - 15, HqCodes.BRASS); g.set(x, f + 1, sz - 15, HqCodes.PANE); }
        for (int side = 0; side < 2; side++) {
            // Each stair is 3 wide and climbs toward −z: step k sits at y k, z 70 − k, so y 1 is
            // at z 69 and y 8 at z 62, with wall filled beneath; the landing covers z 59 to 61.
            int x0 = side == 0 ? d : sx - d - 3, zs = 70;
            for (int k = 1; k <= f; k++) {
                int z = zs - k;
                g.fill(x0, k, z, x0 + 2, k, z, HqCodes.of(HqCodes.OAK_STAIRS, 0));
                if (k > 1) g.fill(x0, 1, z, x0 + 2, k - 1, z, HqCodes.WALL);
                if (k > 2) g.fill(x0, 1, z + 1, x0 + 2, k - 2, z + 1, HqCodes.WALL);
            }
            g.fill(x0, f, zs - f - 1, x0 + 2, f, zs - f - 3, HqCodes.TZ_BROWN); // landing
            // Removes the gallery rail pane beside the landing and lays floor there so the stair
            // joins the gallery.
            int rx = side == 0 ? d - 1 : sx - d;
            g.fill(rx, f + 1, zs - f - 3, rx, f + 1, zs - f - 1, HqCodes.AIR);
            g.fill(rx, f, zs - f - 3, rx, f, zs - f - 1, HqCodes.TZ_BROWN);
            // Handrail column on the open side of each flight: a pane one above each step and wall
            // below it.
            int hx = side == 0 ? x0 + 3 : x0 - 1;
            for (int k = 1; k <= f; k++) {
                g.set(hx, k + 1, zs - k, HqCodes.PANE);
                g.set(hx, k, zs - k, HqCodes.WALL);
                g.fill(hx, 1, zs - k, hx, k - 1, zs - k, HqCodes.WALL);
            }
        }
        // Every 6 rows from z 12 on both side galleries, a pair of prop-19 seats faces inward (3
        // on the west, 1 on the east) with a prop 29 beside them; only rows divisible by 12 get an
        // occupant.
        for (int z = 12; z < sz - 20; z += 6)
            for (int side = 0; side < 2; side++) {
                int x = side == 0 ? 1 : sx - 2;
                int face = side == 0 ? 3 : 1;
                g.prop(x, f + 1, z, 19, face);
                g.prop(x, f + 1, z + 1, 19, face);
                g.prop(side == 0 ? 3 : sx - 4, f + 1, z + 3, 29, 0);
                if (z % 12 == 0)
                    g.seat(side == 0 ? ANALYST : ANALYST_F, z % 4, x, f + 1, z, face, "sit_chat",
                            HqProps.seat(19));
            }
        for (int x = 12; x < sx - 12; x += 7) {
            g.prop(x, f + 1, 1, 26, 2); g.prop(x + 1, f + 1, 1, 26, 2);
            g.prop(x + 3, f + 1, 2, 13, 2);
        }
        g.stand(WARDEN, 0, d - 2, f + 1, 40, 1, "crossed");
        g.stand(WARDEN, 2, sx - d + 1, f + 1, 56, 3, "crossed");
        g.stand(ANALYST_F, 1, cx + 4, f + 1, d - 2, 2, "");
        // Route runs the north gallery, out along the east gallery and back, then down the west
        // gallery; sz − 18 keeps it short of the south rail at sz − 15.
        g.walker(WARDEN, 1, new int[][]{{3, f + 1, 3}, {sx - 4, f + 1, 3},
                {sx - 4, f + 1, sz - 18}, {sx - 4, f + 1, 3}, {3, f + 1, 3}, {3, f + 1, sz - 18}}, "behind");
    }

    static void waiting(HqGrid g, int cx, double rz) {
        // Counts seated visitors across both sides; it sets the role (every third is ANALYST_F),
        // variant and pose.
        int v = 0;
        for (int side = 0; side < 2; side++) {
            for (int row = 0; row < 4; row++) {
                // Four rows 6 apart, at rz − 9, − 3, + 3 and + 9.
                int z = (int) rz - 9 + row * 6;
                for (int k = 0; k < 9; k++) {
                    // Rows step one cell further out per row; west x = cx − 26 − row − k and east
                    // x = cx + 25 + row + k mirror about cx − 0.5.
                    int x = side == 0 ? cx - 22 - row - k - 4 : cx + 21 + row + k + 4;
                    // Positions k = 2, 5 and 8 hold a prop 29 instead of a bench.
                    if (k % 3 == 2) { g.prop(x, 1, z, 29, 0); continue; }
                    int face = side == 0 ? 1 : 3;
                    g.prop(x, 1, z, 26, face == 1 ? 2 : 2);
                    if ((row + k + side) % 4 == 0) {
                        String r = v % 3 == 0 ? ANALYST_F : ANALYST;
                        g.seat(r, v % 4, x, 1, z, 2,
                                v % 2 == 0 ? "sit_idle" : "sit_cards", HqProps.seat(26));
                        v++;
                    }
                }
                // Brown strip three rows deep under each bench row, from cx − 40 to cx − 23 on the
                // west or cx + 22 to cx + 39 on the east.
                g.fill(side == 0 ? cx - 40 : cx + 22, 0, z - 1, side == 0 ? cx - 23 : cx + 39, 0, z + 1,
                        HqCodes.TZ_BROWN);
            }
            int wx = side == 0 ? cx - 20 : cx + 19;
            g.prop(wx, 1, (int) rz + 16, 13, 2);
        }
    }

    static void tubes(HqGrid g, int cx, double rz, int top) {
        // Four tubes at x cx − 12 and cx + 11 (mirrored about cx − 0.5) and z rz + 20 and rz + 23,
        // just past the rotunda; each is a base prop facing outward, prop 10 stacked to top − 1,
        // brass at the ceiling and a 3 × 3 brass floor pad.
        for (int x : new int[]{cx - 12, cx + 11})
            for (int z : new int[]{(int) rz + 20, (int) rz + 23}) {
                g.prop(x, 1, z, 9, x < cx ? 1 : 3);
                for (int y = 2; y < top; y++) g.prop(x, y, z, 10, 0);
                g.set(x, top, z, HqCodes.BRASS);
                g.fill(x - 1, 0, z - 1, x + 1, 0, z + 1, HqCodes.BRASS);
            }
    }

    static void muster(HqGrid g, int ci, int cj) {
        // Area spans from z 10 to six rows short of the core, and from ci − 22 to ci + 37.
        int z0 = 10, z1 = cj - 6, x0 = ci - 22, x1 = ci + 37;
        for (int x = x0; x <= x1; x++)
            if (x % 6 != 0) { g.prop(x, 1, z0, 11, 2); g.prop(x, 2, z0, 11, 2); }
        g.fill(x0, 0, z0 + 1, x1, 0, z1, HqCodes.TZ_BROWN);
        g.fill(ci - 2, 1, z0 + 1, ci + 17, 2, z0 + 1, HqCodes.VENEER_DARK);
        g.fill(ci - 2, 3, z0 + 1, ci + 17, 3, z0 + 1, HqCodes.BRASS);
        for (int x = ci - 2; x <= ci + 17; x++) { g.prop(x, 1, z0 + 2, 24, 2); g.prop(x, 2, z0 + 2, 24, 2); }
        g.emblem(ci + 6, 0, z0 + 4);
        // Three bench rows at z0 + 11, + 14, + 17 from ci − 4 to ci + 19; skipping ci + 7 and ci +
        // 8 leaves an aisle centred on ci + 7.5.
        for (int row = 0; row < 3; row++)
            for (int x = ci - 4; x <= ci + 19; x++) {
                if (x == ci + 7 || x == ci + 8) continue; // centre aisle
                g.prop(x, 1, z0 + 11 + row * 3, 26, 0);
            }
        // Six wardens in a line at z0 + 9 from ci + 2 to ci + 12, facing 0, with the supervisor
        // two rows ahead facing 2 toward them.
        for (int i = 0; i < 6; i++)
            g.stand(WARDEN, i % 4, ci + 2 + i * 2, 1, z0 + 9, 0, "behind");
        g.stand(SUPERVISOR, 1, ci + 8, 1, z0 + 7, 2, "point");
        // Seats on the middle bench row at ci − 2, + 4, + 10, + 16, none of which fall in the
        // aisle.
        for (int i = 0; i < 4; i++)
            g.seat(WARDEN, (i + 1) % 4, ci - 2 + i * 6, 1, z0 + 14, 0,
                    "sit_idle", HqProps.seat(26));
    }

    /** Builds the canteen floor: kitchen line, mess tables, a second counter, small tables,
     *  wall benches and two glass-walled rooms, with staff and guests. */
    static void canteen(HqGrid g) {
        int sx = g.sx, sz = g.sz, top = g.sy - 1;
        // k records reserved rectangles; free tests a rectangle and take claims one, and every
        // furniture block below that uses them checks before claiming.
        HqOffices.Taken k = HqOffices.shell(g);
        HqPlan.core(g, 0);
        int[] cr = HqPlan.coreAt(g);
        int ci = cr == null ? sx / 2 - 8 : cr[0], cj = cr == null ? sz / 2 - 8 : cr[1];
        HqOffices.coreFloor(g, ci, cj);
        // Reserves the core plus a 3-cell margin so no table is placed against it.
        k.take(ci - 3, cj - 3, ci + 18, cj + 18);

        // kitchen line: counter with items on top, cooking blocks behind it, attendants
        int hx0 = 8, hx1 = ci - 8;
        for (int x = hx0 + 2; x <= hx1 - 2; x++) {
            g.prop(x, 1, 8, 15, 2); // front counter
            // Counter-top items cycle with x % 5 and the cooking blocks behind at z 5 cycle with x
            // % 3.
            int t = x % 5;
            g.prop(x, 2, 8, t == 0 ? 14 : t == 2 ? 16 : 7, 2);
            g.set(x, 1, 5, x % 3 == 0 ? HqCodes.SMOKER
                    : x % 3 == 1 ? HqCodes.CAULDRON : HqCodes.BARREL); // cooking blocks
            if (t == 2) g.set(x, 2, 8, HqCodes.CAKE);
        }
        g.fill(hx0 + 2, 0, 5, hx1 - 2, 0, 7, HqCodes.DEEP_TILE); // floor behind the counter
        for (int i = 0; i < 4; i++)
            g.stand(ATTENDANT, i % 2, hx0 + 6 + i * 9, 1, 7, 2, i % 2 == 0 ? "serve" : "");

        // long mess tables with seats on both sides
        int v = 0;
        // Tables are 8 long (x to x + 7) with seat rows on z − 1 and z + 1; the whole 8 × 3
        // footprint is checked and reserved, so a table is skipped whole rather than cut.
        for (int z = 15; z < sz - 12; z += 7)
            for (int x = hx0 + 3; x + 7 <= hx1 - 1; x += 12) {
                if (!k.free(x, z - 1, x + 7, z + 1)) continue;
                k.take(x, z - 1, x + 7, z + 1);
                for (int i = 0; i < 8; i++) {
                    g.prop(x + i, 1, z, 34, 0);
                    g.prop(x + i, 1, z - 1, 18, 2); g.prop(x + i, 1, z + 1, 18, 0);
                    // Occupied seats follow (i + z + x) % 3; even i sits on the z − 1 side facing
                    // 2, odd i on z + 1 facing 0, and v cycles the pose through eat, chat and
                    // drink.
                    if ((i + z + x) % 3 == 0) {
                        boolean north = (i & 1) == 0;
                        String p = v % 3 == 0 ? "sit_eat" : v % 3 == 1 ? "sit_chat" : "sit_drink";
                        g.seat(v % 2 == 0 ? ANALYST : ANALYST_F, v % 4, x + i, 1,
                                north ? z - 1 : z + 1, north ? 2 : 0, p, HqProps.seat(18));
                        v++;
                    }
                }
            }

        // second counter east of the core, with attendants
        int ex0 = ci + 24, ex1 = sx - 6;
        for (int x = ex0; x <= ex0 + 18; x++) {
            g.prop(x, 1, 10, 15, 2); g.prop(x, 2, 10, x % 4 == 0 ? 14 : x % 4 == 2 ? 16 : 7, 2);
        }
        g.fill(ex0, 0, 6, ex0 + 18, 0, 9, HqCodes.TZ_BROWN);
        g.stand(ATTENDANT, 1, ex0 + 4, 1, 9, 2, "");
        g.stand(ATTENDANT, 0, ex0 + 12, 1, 9, 2, "serve");

        // small tables with chairs, some spots given to prop 29 instead
        for (int z = 16; z < sz - 10; z += 7)
            for (int x = ex0; x + 2 < ex1 - 6; x += 7) {
                // Grid spots where (x / 7 + z / 7) % 4 is 0 get a prop 29 and reserve nothing; for
                // example x 63, z 21 gives 9 + 3 = 12.
                if ((x / 7 + z / 7) % 4 == 0) { g.prop(x, 1, z, 29, 0); continue; }
                // Each small table reserves its 3 × 3 footprint: table in the middle, chairs west,
                // east and north.
                if (!k.free(x - 1, z - 1, x + 1, z + 1)) continue;
                k.take(x - 1, z - 1, x + 1, z + 1);
                g.prop(x, 1, z, 17, 0);
                g.prop(x - 1, 1, z, 18, 1); g.prop(x + 1, 1, z, 18, 3);
                g.prop(x, 1, z - 1, 18, 2);
                if ((x + z) % 4 == 0) {
                    g.seat(ANALYST_F, v % 4, x - 1, 1, z, 1, "sit_drink", HqProps.seat(18));
                    g.seat(ANALYST, v % 6, x + 1, 1, z, 3, "sit_chat", HqProps.seat(18));
                    v++;
                }
            }

        // benches along the east wall
        for (int z = 8; z < sz - 8; z += 3) {
            g.prop(sx - 5, 1, z, 19, 3); g.prop(sx - 5, 1, z + 1, 19, 3);
            g.prop(sx - 6, 1, z + 2, 29, 0);
        }

        // two glass-walled rooms north of the core
        for (int b = 0; b < 2; b++) {
            // Rooms start at ci − 6 and ci + 9, 13 cells wide, leaving a 2-cell gap between them;
            // z1 is capped at cj − 7 so the south wall stays north of the reserved core margin.
            int x0 = ci - 6 + b * 15, x1 = x0 + 12, z0 = 6, z1 = Math.min(cj - 7, z0 + 13);
            k.take(x0 - 1, z0 - 1, x1 + 1, z1 + 1);
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) if (x == x0 || x == x1 || z == z1) {
                    g.set(x, 1, z, HqCodes.VENEER); g.set(x, 2, z, HqCodes.PANE);
                    g.set(x, 3, z, HqCodes.PANE); g.set(x, 4, z, HqCodes.VENEER);
                }
            g.fill(x0 + 5, 1, z1, x0 + 6, 3, z1, HqCodes.AIR); // doorway in the south wall
            g.fill(x0 + 1, 0, z0, x1 - 1, 0, z1 - 1, HqCodes.TZ_BROWN);
            // props along the back wall and a bench
            for (int x = x0 + 2; x <= x1 - 2; x++) g.prop(x, 1, z0, 33, 2);
            g.prop(x0 + 3, 1, z0 + 4, 19, 0); g.prop(x0 + 4, 1, z0 + 4, 19, 0);
            g.prop(x0 + 5, 1, z0 + 4, 19, 0);
            // table with a seat on each side
            g.prop(x0 + 8, 1, z0 + 6, 34, 0); g.prop(x0 + 8, 1, z0 + 5, 18, 2);
            g.prop(x0 + 8, 1, z0 + 7, 18, 0);
            g.prop(x1 - 1, 1, z1 - 1, 13, 3);
            // occupants
            g.seat(b == 0 ? ANALYST : ANALYST_F, b + 2, x0 + 4, 1, z0 + 4, 0,
                    "sit_idle", HqProps.seat(19));
            g.seat(CLERK, b, x0 + 8, 1, z0 + 5, 2, "sit_cards", HqProps.seat(18));
            g.seat(ANALYST, b + 3, x0 + 8, 1, z0 + 7, 0, "sit_cards", HqProps.seat(18));
        }
        // emblem south of the core, flanked by benches
        int ez = cj + 24;
        g.emblem(ci + 6, 0, ez);
        for (int k2 = -2; k2 <= 2; k2++) {
            g.prop(ci + 3, 1, ez + 2 + k2, 26, 1); g.prop(ci + 12, 1, ez + 2 + k2, 26, 3);
        }
        g.prop(ci + 3, 1, ez - 2, 29, 0); g.prop(ci + 12, 1, ez - 2, 29, 0);
        g.prop(ci + 3, 1, ez + 6, 29, 0); g.prop(ci + 12, 1, ez + 6, 29, 0);
        k.take(ci + 2, ez - 3, ci + 13, ez + 7);

        g.walker(CLERK, 2, new int[][]{{hx0 + 4, 1, 12}, {ci - 4, 1, cj + 8},
                {ci + 20, 1, cj + 8}, {ex0 + 6, 1, 14}}, "hold");
        // Attendant loops a rectangle over the mess-table area, from z 12 to sz − 12.
        g.walker(ATTENDANT, 1, new int[][]{{hx0 + 6, 1, 12}, {hx0 + 6, 1, sz - 12},
                {hx1 - 4, 1, sz - 12}, {hx1 - 4, 1, 12}}, "tray");
        // guard wandering south of the core
        g.wanderer(WARDEN, 0, ci + 8, 1, cj + 30, 10, "behind");
        g.set(0, top, 0, HqCodes.WALL);
    }
}
