package com.melmelix.bureau.interior;

/** The lab spine and its departments, built into the grid. */
final class HqLab {
    static final String TINKERER = "hq_tinkerer";

    private HqLab() {}

    /** Builds one lab storey: the upper storey gets the lab floor, the lower one the machine hall. */
    static void lab(HqGrid g, boolean upper) {
        int sx = g.sx, sz = g.sz, top = g.sy - 1;
        // Floor, open volume, ceiling and ceiling beams.
        g.fill(0, 0, 0, sx - 1, 0, sz - 1, HqCodes.TZ_BROWN);
        g.fill(0, 1, 0, sx - 1, top - 1, sz - 1, HqCodes.AIR);
        g.fill(0, top, 0, sx - 1, top, sz - 1, HqCodes.SPRUCE);
        for (int z = 2; z < sz; z += 6) g.fill(0, top - 1, z, sx - 1, top - 1, z, HqCodes.of(HqCodes.STRIPPED_LOG, 0, 1));
        // Copper rails and grates along the ceiling, chains hanging below.
        for (int x = 5; x < sx; x += 11) {
            g.fill(x, top - 2, 0, x, top - 2, sz - 1, HqCodes.COPPER);
            g.fill(x + 1, top - 1, 0, x + 1, top - 1, sz - 1, HqCodes.COPPER_GRATE);
        }
        for (int x = 4; x < sx - 4; x += 7)
            for (int z = 2; z < sz; z += 6) {
                for (int y = top - 2; y >= top - 4; y--) g.set(x, y, z, HqCodes.CHAIN);
                // Bit 11 is set on the lantern code; the slab below the brewing stand carries the
                // same bit.
                g.set(x, top - 5, z, HqCodes.LANTERN | (1 << 11)); // lantern under the chain
            }
        // Cream lanes across both axes, edged with rust.
        g.fill(0, 0, sz / 2 - 2, sx - 1, 0, sz / 2 + 1, HqCodes.TZ_CREAM);
        g.fill(sx / 2 - 2, 0, 0, sx / 2 + 1, 0, sz - 1, HqCodes.TZ_CREAM);
        g.fill(0, 0, sz / 2 - 3, sx - 1, 0, sz / 2 - 3, HqCodes.TZ_RUST);
        g.fill(0, 0, sz / 2 + 2, sx - 1, 0, sz / 2 + 2, HqCodes.TZ_RUST);

        // The core, falling back to the centre when the plan reports none.
        HqPlan.core(g, 0);
        int[] c = HqPlan.coreAt(g);
        // When the plan reports no core, (ci, cj) is set so a 16-wide core sits centred on the
        // grid.
        int ci = c == null ? sx / 2 - 8 : c[0], cj = c == null ? sz / 2 - 8 : c[1];
        HqOffices.coreFloor(g, ci, cj);

        HqOffices.Taken tk = new HqOffices.Taken(sx, sz);
        // The core is treated as 16 by 16 from (ci, cj); this reserves it with a 4-block margin,
        // from ci - 4 to ci + 19.
        tk.take(ci - 4, cj - 4, ci + 19, cj + 19);  // the core and its margin
        // These spans cover the cream lanes plus their rust edges, one row wider on each side than
        // the cream fill.
        tk.take(0, sz / 2 - 3, sx - 1, sz / 2 + 2); // lanes are walked, never built on
        tk.take(sx / 2 - 3, 0, sx / 2 + 2, sz - 1);

        // Lane and core reservations are made before the storey is built, so the bays placed
        // inside never land on them.
        if (upper) labFloor(g, tk, ci, cj); else machineHall(g, tk, ci, cj);
        g.fillLights(6, 9);
        // Props go on the row just outside the rust edge at sz/2 - 3, six columns out of every
        // nine, and only where the block at height 1 is still air, so nothing already built is
        // overwritten.
        for (int x = 3; x < sx - 3; x++) // props along the lane edge where the floor is clear
            if (x % 9 < 6 && g.get(x, 1, sz / 2 - 4) == HqCodes.AIR) g.prop(x, 1, sz / 2 - 4, 28, 0);
    }

    /** The upper lab storey: edge props, shelf walls, a round platform, two equipment corners and the bays. */
    static void labFloor(HqGrid g, HqOffices.Taken tk, int ci, int cj) {
        int sx = g.sx, sz = g.sz, top = g.sy - 1;
        // Props along both long edges, with a gap every 13th column.
        for (int x = 2; x < sx - 2; x++) {
            if (x % 13 == 0) continue;
            g.prop(x, 2, 0, 24, 2); g.prop(x, 3, 0, 24, 2);
            g.prop(x, 2, sz - 1, 24, 0); g.prop(x, 3, sz - 1, 24, 0);
        }
        // The edge props are taken two rows deep so no bay is placed against them.
        tk.take(0, 0, sx - 1, 1); tk.take(0, sz - 2, sx - 1, sz - 1);
        // Shelf walls on both short sides.
        for (int z = 2; z < sz - 2; z++) {
            for (int y = 1; y <= 4; y++) {
                g.set(0, y, z, (z % 7 == 3) ? HqCodes.CHISELED : HqCodes.BOOKSHELF);
                g.set(sx - 1, y, z, (z % 5 == 2) ? HqCodes.RECORDS : HqCodes.BOOKSHELF);
            }
            if (z % 8 == 4) { g.prop(1, 1, z, 12, 1); g.prop(sx - 2, 1, z, 11, 3); }
        }
        // The shelf walls and the prop column inside them are taken on both short sides.
        tk.take(0, 0, 1, sz - 1); tk.take(sx - 2, 0, sx - 1, sz - 1);
        // A round platform with a raised centre.
        int px = ci - 22, pz = cj + 7;
        g.disc(px + 0.5, pz + 0.5, 6.0, 0, HqCodes.TZ_BROWN);
        g.ring(px + 0.5, pz + 0.5, 5.2, 6.2, 0, HqCodes.BRASS);
        g.fill(px - 1, 1, pz - 1, px + 2, 1, pz + 2, HqCodes.VENEER_DARK);
        g.fill(px, 2, pz, px + 1, 2, pz + 1, HqCodes.BRASS);
        g.prop(px, 3, pz, 23, 2); g.prop(px + 1, 3, pz + 1, 22, 2);
        // Stepping 6 degrees around a radius of 4.5 hits some cells twice; the later write wins,
        // so a bulb can be replaced by brass next to it.
        for (int k = 0; k < 360; k += 6) { // brass ring at height 6, a bulb every 60 degrees
            double a = Math.toRadians(k);
            int x = (int) Math.floor(px + 0.5 + Math.cos(a) * 4.5), z = (int) Math.floor(pz + 0.5 + Math.sin(a) * 4.5);
            g.set(x, 6, z, (k % 60 == 0) ? HqCodes.COPPER_BULB : HqCodes.BRASS);
        }
        // Chains from the ring up to the ceiling on four sides.
        for (int[] q : new int[][]{{-4, 0}, {4, 0}, {0, -4}, {0, 4}})
            for (int y = 7; y < top; y++) g.set(px + q[0] + (q[0] > 0 ? 1 : 0), y, pz + q[1] + (q[1] > 0 ? 1 : 0), HqCodes.CHAIN);
        tk.take(px - 7, pz - 7, px + 8, pz + 8);
        // A corner of props on a brown floor, with a brewing stand on a slab.
        int ax = sx - 16, az = sz - 14;
        g.fill(ax - 1, 0, az - 1, ax + 8, 0, az + 7, HqCodes.TZ_BROWN);
        g.prop(ax, 1, az + 3, 19, 1); g.prop(ax, 1, az + 4, 19, 1);
        g.prop(ax + 3, 1, az + 3, 34, 0); g.prop(ax + 3, 2, az + 3, 7, 3);
        g.prop(ax, 1, az + 5, 34, 0); g.prop(ax, 2, az + 5, 5, 1);
        g.prop(ax + 6, 1, az, 29, 0);
        // The slab is placed at height 1 under the stand set at height 2.
        g.set(ax + 3, 2, az + 4, HqCodes.BREWING); g.set(ax + 3, 1, az + 4, HqCodes.of(HqCodes.SPRUCE_SLAB, 0, 0) | (1 << 11));
        tk.take(ax - 2, az - 2, ax + 9, az + 8);
        // Cauldrons and brewing stands, with a row of work blocks behind.
        int bx = sx - 16, bz = 3;
        for (int i = 0; i < 6; i++) { g.set(bx + i, 1, bz, (i % 2 == 0) ? HqCodes.CAULDRON : HqCodes.BREWING);
            g.set(bx + i, 1, bz + 4, (i % 3 == 0) ? HqCodes.CRAFTER : (i % 3 == 1) ? HqCodes.SMITHING : HqCodes.GRINDSTONE); }
        tk.take(bx - 1, bz - 1, bx + 7, bz + 5);
        bays(g, tk, true);
        // The first wanderer is placed west of the core, near the platform.
        g.wanderer("hq_tinkerer", 0, ci - 14, 1, cj + 8, 12, "");
        g.stand("hq_warden", 0, ci + 7, 1, cj + 19, 2, "crossed");
    }

    /** The lower lab storey: the upright ring, pipe rows, a barred rod cage, the storage wall and the bays. */
    static void machineHall(HqGrid g, HqOffices.Taken tk, int ci, int cj) {
        int sx = g.sx, sz = g.sz, top = g.sy - 1;
        // An upright brass ring with copper bulbs, framed in copper.
        int gx = 22, gz = sz / 2 - 16, gy = 6;
        for (int x = gx - 6; x <= gx + 6; x++)
            for (int y = 1; y <= gy + 6; y++) {
                double dx = x - gx, dy = y - gy, d = Math.sqrt(dx * dx + dy * dy);
                // Only cells between radius 4.5 and 6 form the ring; the copper frame on the faces
                // either side covers the outer band from 5.2, and the inner band is cleared to
                // air.
                if (d >= 4.5 && d < 6.0) {
                    // The angle is shifted by 360 into 0..359, so bulbs appear where it lies
                    // within 10 degrees past each multiple of 45, giving eight clusters.
                    g.set(x, y, gz, (((int) Math.round(Math.toDegrees(Math.atan2(dy, dx))) + 360) % 45 < 10) ? HqCodes.COPPER_BULB : HqCodes.BRASS);
                    g.set(x, y, gz - 1, d >= 5.2 ? HqCodes.COPPER : HqCodes.AIR);
                    g.set(x, y, gz + 1, d >= 5.2 ? HqCodes.COPPER : HqCodes.AIR);
                }
            }
        // A platform at the ring's foot with rust rugs in front and behind.
        g.fill(gx - 4, 1, gz - 2, gx + 4, 1, gz + 2, HqCodes.DEEPSLATE);
        g.fill(gx - 3, 1, gz - 2, gx + 3, 1, gz + 2, HqCodes.VENEER_DARK);
        g.fill(gx - 2, 0, gz - 6, gx + 2, 0, gz - 3, HqCodes.TZ_RUST);
        g.fill(gx - 2, 0, gz + 3, gx + 2, 0, gz + 6, HqCodes.TZ_RUST);
        for (int i = -3; i <= 3; i++) g.prop(gx + i, 1, gz - 4, 28, 1);
        g.prop(gx - 6, 1, gz + 4, 25, 2); g.prop(gx - 5, 1, gz + 4, 25, 2);
        g.prop(gx - 6, 1, gz + 5, 6, 0);
        tk.take(gx - 8, gz - 7, gx + 8, gz + 7);
        // Three rows of copper pipes with bulbs and grates, hung from chains.
        int kx = gx + 16, kz = 4;
        for (int r = 0; r < 3; r++) {
            for (int x = kx; x < kx + 14; x++) {
                int z = kz + r * 3; g.set(x, 1, z, HqCodes.COPPER); g.set(x, 2, z, (x % 2) == 0 ? HqCodes.COPPER_BULB : HqCodes.COPPER_GRATE);
                g.set(x, 3, z, HqCodes.COPPER);
                // Chains hang from every fourth column and stop two below the top so the ceiling
                // beams are left alone.
                if ((x % 4) == 0) for (int y = 4; y < top - 1; y++) g.set(x, y, z, HqCodes.CHAIN); // chains up to the ceiling
            }
        }
        tk.take(kx - 1, kz - 1, kx + 15, kz + 8);
        // A barred enclosure with one opening, lightning rods standing on props inside.
        int yx = sx - 30, yz = 6;
        g.walls(yx, 1, yz, yx + 12, 1, yz + 10, HqCodes.BARS);
        // One bar is removed in the middle of the south wall to make the only way in.
        g.set(yx + 6, 1, yz + 10, HqCodes.AIR);
        g.fill(yx + 1, 0, yz + 1, yx + 11, 0, yz + 9, HqCodes.DEEPSLATE);
        for (int x = yx + 2; x <= yx + 10; x += 4)
            for (int z = yz + 2; z <= yz + 8; z += 3) { g.prop(x, 1, z, 22, 2); g.set(x, 2, z, HqCodes.LIGHTNING_ROD); }
        tk.take(yx - 1, yz - 1, yx + 13, yz + 11);
        // Barrel and scaffold stacks along the far wall.
        for (int x = 4; x < sx - 4; x++) {
            // Every twelfth column is left open so the far wall has walkable gaps.
            if (x % 12 == 0) continue; // a gap every 12th column
            for (int y = 1; y <= 5; y++) {
                g.set(x, y, sz - 3, (y % 2 == 1) ? HqCodes.BARREL : HqCodes.SCAFFOLD);
                g.set(x, y, sz - 2, (y % 2 == 1) ? ((x % 3 == 0) ? HqCodes.CRAFTER : HqCodes.BARREL) : HqCodes.SCAFFOLD);
            }
        }
        // The last four rows are taken so the bays stay clear of the far wall.
        tk.take(0, sz - 4, sx - 1, sz - 1);
        bays(g, tk, false);
        g.wanderer("hq_tinkerer", 1, gx, 1, gz + 6, 10, "");
        g.walker("hq_clerk", 3, new int[][]{{ci - 6, 1, cj + 8}, {8, 1, sz / 2}, {sx - 8, 1, sz / 2}}, "hold");
    }

    /** Fills each free 18x13 bay with a room kind picked from the storey's list. */
    static void bays(HqGrid g, HqOffices.Taken tk, boolean upper) {
        int[] kinds = upper ? new int[]{0, 1, 2, 5, 0, 7, 3, 2, 1, 5} : new int[]{3, 4, 6, 0, 7, 1, 3, 6, 4, 0};
        int n = 0;
        // Bays start at 3 and step 15 in z (13 deep plus a 2-block gap) and 20 in x (18 wide plus
        // 2); a bay is tried only while its far edge stays below the grid size minus 2, so a grid
        // too small for one bay places none.
        for (int bz = 3; bz + 12 < g.sz - 2; bz += 15)
            for (int bx = 3; bx + 17 < g.sx - 2; bx += 20) {
                // A bay overlapping anything already taken, such as the core margin, the lanes or
                // an earlier corner, is skipped whole rather than clipped, so fixed features must
                // be taken before this runs.
                if (!tk.free(bx, bz, bx + 17, bz + 12)) continue;
                tk.take(bx, bz, bx + 17, bz + 12);
                // n counts only bays actually placed, so a skipped bay shifts every later pick.
                // The index mixes n times 7 with the bay's column and row, e.g. the third placed
                // bay at bx 43, bz 18 uses (2*7 + 2 + 1) % 10 = 7.
                int k = kinds[(n++ * 7 + (bx / 20) + (bz / 15)) % kinds.length];
                switch (k) {
                    // n has already been incremented here, so the first workshop sees n = 1 and
                    // seats a tinkerer by the n % 3 == 1 test.
                    case 0 -> workshop(g, bx, bz, n);
                    case 1 -> vault(g, bx, bz);
                    case 2 -> theory(g, bx, bz);
                    case 3 -> storage(g, bx, bz);
                    case 4 -> testYard(g, bx, bz);
                    case 5 -> drafting(g, bx, bz);
                    case 6 -> cableYard(g, bx, bz);
                    default -> openSquare(g, bx, bz);
                }
            }
    }

    /** Two rows of benches on a deepslate floor; every third workshop seats a tinkerer. */
    static void workshop(HqGrid g, int x0, int z0, int n) {
        g.fill(x0, 0, z0, x0 + 17, 0, z0 + 12, HqCodes.DEEPSLATE);
        for (int row = 0; row < 2; row++) {
            int z = z0 + 2 + row * 6;
            for (int i = 0; i < 12; i++) {
                // Adding row * 5 and n to the index varies the bench pattern between rows and
                // between workshops.
                int x = x0 + 3 + i, k = (i + row * 5 + n) % 6;
                g.prop(x, 1, z, (k == 2) ? 21 : 20, 0); g.prop(x, 1, z + 1, (k == 4) ? 22 : 20, 2);
                if (k == 0) g.prop(x, 2, z, 23, 0); else if (k == 3) g.prop(x, 2, z + 1, 5, 2); else if (k == 5) g.set(x, 2, z, HqCodes.LIGHTNING_ROD);
                if (i % 4 == 1) g.prop(x, 1, z - 1, 18, 2);
            }
            g.prop(x0 + 15, 1, z, 28, 1);
        }
        if (n % 3 == 1) g.stand("hq_tinkerer", 1, x0 + 6, 1, z0 + 1, 2, "typing");
    }

    /** Six glass cases with brass caps on a brass-rimmed floor. */
    static void vault(HqGrid g, int x0, int z0) {
        g.fill(x0, 0, z0, x0 + 17, 0, z0 + 12, HqCodes.TZ_BROWN);
        g.walls(x0, 0, z0, x0 + 17, 0, z0 + 12, HqCodes.BRASS);
        int k = 0;
        for (int cz : new int[]{z0 + 3, z0 + 8})
            for (int cx : new int[]{x0 + 3, x0 + 8, x0 + 13}) {
                g.fill(cx - 1, 1, cz - 1, cx + 1, 1, cz + 1, HqCodes.VENEER_DARK);
                // Glass surrounds the centre cell on two levels, leaving it open for the prop
                // shown on the veneer below.
                for (int y = 2; y <= 3; y++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                    if (dx != 0 || dz != 0) g.set(cx + dx, y, cz + dz, HqCodes.GLASS);
                g.fill(cx - 1, 4, cz - 1, cx + 1, 4, cz + 1, HqCodes.BRASS);
                int[] inside = {23, 22, 3, 2, 4, 8}; // the prop shown in each case, in turn
                // k runs over the six cases, so each case shows a different prop from the list.
                g.prop(cx, 2, cz, inside[(k++) % inside.length], 2);
            }
    }

    /** Two dark walls with props on both faces, and a row of stands beside them. */
    static void theory(HqGrid g, int x0, int z0) {
        for (int w = 0; w < 2; w++) {
            int z = z0 + 3 + w * 6;
            g.fill(x0 + 2, 1, z, x0 + 9, 4, z, HqCodes.VENEER_DARK);
            for (int x = x0 + 2; x <= x0 + 9; x++) {
                g.prop(x, 2, z - 1, 24, 0); g.prop(x, 3, z - 1, 24, 0);
                g.prop(x, 2, z + 1, 24, 2); g.prop(x, 3, z + 1, 24, 2);
            }
        }
        for (int z = z0 + 2; z <= z0 + 10; z += 4) {
            g.prop(x0 + 13, 1, z, 34, 0); g.prop(x0 + 14, 1, z, 34, 0);
            g.prop(x0 + 13, 2, z, 7, 3); g.prop(x0 + 14, 2, z, 5, 3);
            g.prop(x0 + 12, 1, z, 18, 1);
        }
        g.prop(x0 + 16, 1, z0 + 6, 30, 0);
    }

    /** Three rows of barrel and scaffold stacks split by an aisle. */
    static void storage(HqGrid g, int x0, int z0) {
        for (int row = 0; row < 3; row++) {
            int z = z0 + 1 + row * 4;
            for (int x = x0 + 1; x <= x0 + 16; x++) {
                // The column at x0 + 8 is left empty in every row as a walkable aisle.
                if (x == x0 + 8) continue; // the aisle
                for (int y = 1; y <= 4; y++) {
                    // h varies with x, y and row, so crafters and pots appear scattered among the
                    // barrels rather than in lines.
                    int h = (x * 3 + y + row) % 5;
                    g.set(x, y, z, (y % 2 == 0) ? HqCodes.SCAFFOLD : (h == 0) ? HqCodes.CRAFTER : (h == 1) ? HqCodes.DECOR_POT : HqCodes.BARREL);
                }
            }
        }
        g.prop(x0 + 8, 1, z0 + 11, 30, 1);
    }

    /** A barred cage with targets and lightning rods inside. */
    static void testYard(HqGrid g, int x0, int z0) {
        g.fill(x0 + 1, 0, z0 + 1, x0 + 14, 0, z0 + 11, HqCodes.DEEPSLATE);
        g.walls(x0 + 1, 1, z0 + 1, x0 + 14, 3, z0 + 11, HqCodes.BARS);
        // The gate clears two blocks wide and two high in the south bar wall; the third bar row
        // stays above it.
        g.fill(x0 + 7, 1, z0 + 11, x0 + 8, 2, z0 + 11, HqCodes.AIR); // gate
        g.prop(x0 + 7, 1, z0 + 6, 22, 2); g.set(x0 + 7, 2, z0 + 6, HqCodes.LIGHTNING_ROD);
        for (int x = x0 + 3; x <= x0 + 12; x += 3) {
            g.set(x, 1, z0 + 3, HqCodes.TARGET); g.set(x, 2, z0 + 3, HqCodes.TARGET);
            g.set(x, 1, z0 + 9, HqCodes.LIGHTNING_ROD);
        }
        g.prop(x0 + 16, 1, z0 + 5, 25, 3); g.prop(x0 + 16, 1, z0 + 6, 25, 3); g.prop(x0 + 16, 1, z0 + 7, 33, 3);
    }

    /** A grid of repeated three-prop sets. */
    static void drafting(HqGrid g, int x0, int z0) {
        for (int z = z0 + 2; z <= z0 + 10; z += 4) {
            for (int x = x0 + 2; x <= x0 + 14; x += 3) {
                g.prop(x, 1, z, 20, 2);
                g.prop(x + 1, 1, z, 11, 2);
                g.prop(x, 1, z + 1, 18, 0);
            }
        }
    }

    /** Prop lines across the bay, with copper posts near the corners. */
    static void cableYard(HqGrid g, int x0, int z0) {
        for (int x = x0; x <= x0 + 17; x++) { g.prop(x, 1, z0 + 4, 28, 1); g.prop(x, 1, z0 + 8, 28, 1); }
        for (int z = z0; z <= z0 + 12; z++) g.prop(x0 + 9, 1, z, 28, 0);
        for (int[] q : new int[][]{{3, 2}, {14, 2}, {3, 10}, {14, 10}}) { // copper posts topped with bulbs
            g.set(x0 + q[0], 1, z0 + q[1], HqCodes.COPPER); g.set(x0 + q[0], 2, z0 + q[1], HqCodes.COPPER);
            g.set(x0 + q[0], 3, z0 + q[1], HqCodes.COPPER_BULB);
        }
        g.prop(x0 + 6, 1, z0 + 6, 21, 2); g.prop(x0 + 7, 1, z0 + 6, 21, 2); g.prop(x0 + 11, 1, z0 + 6, 21, 0);
    }

    /** A cream square edged in rust, with the emblem and a few props. */
    static void openSquare(HqGrid g, int x0, int z0) {
        g.fill(x0 + 2, 0, z0 + 2, x0 + 15, 0, z0 + 10, HqCodes.TZ_CREAM);
        g.walls(x0 + 2, 0, z0 + 2, x0 + 15, 0, z0 + 10, HqCodes.TZ_RUST);
        g.emblem(x0 + 7, 0, z0 + 4);
        g.prop(x0 + 4, 1, z0 + 6, 26, 1); g.prop(x0 + 13, 1, z0 + 6, 26, 3);
        g.prop(x0 + 4, 1, z0 + 3, 29, 0); g.prop(x0 + 13, 1, z0 + 9, 29, 0);
    }
}
