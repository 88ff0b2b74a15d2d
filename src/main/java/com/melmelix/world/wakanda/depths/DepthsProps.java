package com.melmelix.world.wakanda.depths;

/**
 * Prop dressing for the Vibranium Depths: the approach, the hall, the terraces, the bridges, the spindle,
 * the rig, the works, the rift walk and the lab. Written straight into the block array of the chunk being
 * built; every part first checks whether it overlaps that chunk.
 */
final class DepthsProps {

    private DepthsProps() {}

    static void build(DepthsPlan.P w, DepthsPlan.Ground ground) {
        if (w.hit(-44, -70, 44, 12)) approach(w);
        if (w.hit(-10, 1, 10, 68)) hall(w);
        if (w.hit(-84, 60, 84, 210)) {
            terraces(w);
            bridges(w);
            spindle(w);
            rig(w);
            works(w);
        }
        if (w.hit(-20, 198, 20, 264)) riftWalk(w);
        if (w.hit(-40, 262, 40, 340)) lab(w);
    }

    // =====================================================================================
    // HELPERS
    // =====================================================================================

    /** Cave floor height at a site-local position. */
    private static int localCavFloor(int x, int z) {
        // Site-local coordinates are world coordinates minus (900, 1216). The same offset appears
        // where canyonHalf, the noise and the lab terminal are sampled.
        return DepthsPlan.cavFloor(900 + x, 1216 + z);
    }

    /** A post standing on the cave floor, up to yTop. */
    private static void post(DepthsPlan.P w, int x, int z, int yTop, short block) {
        // The post is clipped to the current chunk. It starts one above the local cave floor, so
        // its height varies with the terrain.
        if (w.in(x, z)) w.col(x, z, localCavFloor(x, z) + 1, yTop, block);
    }

    /** A 5x5 lift: a lit rim one below the top, a 3x3 lift column inside. An embedded lift rises from the
     * cave floor; a free one starts at restY and gets a channel layer under it. */
    private static void lift(DepthsPlan.P w, int x, int z, int restY, int yTop, boolean embedded) {
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            boolean ring = Math.abs(dx) == 2 || Math.abs(dz) == 2;
            // Lift cells are clipped per column to the current chunk. The rim lights sit one below
            // yTop, beside the lift top.
            if (!w.in(x + dx, z + dz)) continue;
            if (ring) {
                w.set(x + dx, yTop - 1, z + dz, DM.LIGHT);
            } else {
                // An embedded lift follows the cave floor under each cell, so its cells can start
                // at different heights.
                int from = embedded ? localCavFloor(x + dx, z + dz) + 1 : restY;
                w.col(x + dx, z + dz, from, yTop, DM.LIFT);
                if (!embedded) w.set(x + dx, restY - 1, z + dz, DM.CHANNEL);
            }
        }
    }

    // =====================================================================================
    // THE APPROACH
    // =====================================================================================

    private static void approach(DepthsPlan.P w) {
        // The throat: stepped side walls, a lowered ceiling slab over the middle with air below it.
        for (int x = -13; x <= 13; x++) {
            int ax = Math.abs(x);
            for (int z = -3; z <= 0; z++) {
                if (ax >= 8) {
                    // The walls step down 2 per block outward and 1 per block toward z = -3. For
                    // example, ax = 8, z = 0 gives 114, and ax = 13, z = -3 gives 101.
                    int yTop = 114 - (ax - 8) * 2 + z;
                    w.col(x, z, 91, yTop, DM.PLATE);
                    if (ax == 10 && z == -3) {
                        // Only the ax = 10 column on the front face becomes a lit strip, hashed so
                        // that about 22% of it stays plate.
                        for (int y = 93; y <= yTop - 2; y++)
                            w.set(x, y, z, DM.h3(x, y, 0, 51L) < 0.22 ? DM.PLATE : DM.LIGHT);
                    } else if ((ax == 9 || ax == 11) && z == -3) {
                        w.col(x, z, 92, yTop - 3, DM.PANEL);
                    }
                } else if (z >= -2) {
                    w.col(x, z, 102, 107, z == -2 && (ax & 1) == 1 ? DM.PANEL : DM.PLATE);
                    // This clears the space under the lowered ceiling slab (102..107) down to the
                    // floor at 91.
                    w.col(x, z, 91, 101, DM.AIR);
                }
            }
        }
        // Warning bar across the mouth
        for (int x = -2; x <= 2; x++) for (int y = 103; y <= 106; y++)
            w.set(x, y, -3, x == 0 && (y == 104 || y == 105) ? DM.LIGHT
                    : Math.abs(x) == 2 ? DM.TRIM : DM.VIB);
        // Wall behind the mouth, with wreckage in the gap
        for (int y = 91; y <= 101; y++) {
            for (int x = -7; x <= 7; x++) {
                if (x <= -3 || (x >= 6 && y > 93))
                    w.set(x, y, 1, x == -3 ? DM.PLATE : DM.PANEL);
            }
        }
        w.set(3, 91, 2, DM.WRECK);
        w.set(4, 91, 1, DM.WRECK);
        w.set(4, 92, 1, DM.WRECK);
        w.set(5, 91, -2, DM.WRECK);
        // Low barrier across the far end, torn open in the middle
        for (int x = -18; x <= 18; x++) {
            int ax = Math.abs(x);
            if (ax > 4) {
                boolean bar = ax <= 6;
                w.set(x, 91, -38, bar ? DM.WRECK : DM.PLATE);
                if (!bar) {
                    w.set(x, 92, -38, ax % 4 == 1 ? DM.LIGHT : DM.PLATE);
                    if (ax % 6 == 0) w.set(x, 93, -38, DM.BARS);
                }
            }
        }
        // A pillar on the west side with a light band and a wrecked top
        w.box(-16, 91, -31, -14, 100, -29, DM.PLATE);
        w.box(-16, 96, -31, -14, 96, -29, DM.LIGHT);
        w.box(-16, 101, -31, -14, 102, -29, DM.WRECK);
        w.set(-15, 103, -30, DM.BARS);
        // Low slabs and wreckage on the east side
        w.box(14, 91, -31, 16, 92, -29, DM.PLATE);
        w.set(15, 93, -30, DM.WRECK);
        w.box(14, 91, -27, 15, 92, -18, DM.PLATE);
        w.box(14, 91, -17, 16, 92, -15, DM.WRECK);
        w.set(15, 92, -22, DM.LIGHT);
        // Posts along both canyon walls, capped with a light or wreckage
        for (int z = -56; z <= -8; z += 12) {
            for (int s = -1; s <= 1; s += 2) {
                // canyonHalf is sampled at world x = 900 ± 12. The post stands two blocks inside
                // that half-width, mirrored by s.
                int x = s * ((int) DepthsPlan.canyonHalf(900 + s * 12, z) - 2);
                w.col(x, z, 91, 95, DM.WALL);
                w.set(x, 96, z, DM.h(x, z, 52L) < 0.35 ? DM.WRECK : DM.LIGHT);
            }
        }
        // Four-legged frame with a ring on top and a chain hanging down the middle
        int ncx = -14;
        int ncz = -52;
        for (int dx = -3; dx <= 3; dx += 6) for (int dz = -3; dz <= 3; dz += 6)
            w.col(ncx + dx, ncz + dz, 91, 105, DM.WALL);
        w.box(ncx - 3, 106, ncz - 3, ncx + 3, 106, ncz + 3, DM.PLATE);
        w.box(ncx - 3, 98, ncz - 3, ncx + 3, 98, ncz - 3, DM.BARS);
        w.box(ncx - 3, 98, ncz + 3, ncx + 3, 98, ncz + 3, DM.BARS);
        for (int dx = -3; dx <= 3; dx++) for (int dy = 0; dy <= 6; dy++) {
            double d = Math.hypot(dx, dy - 3);
            if (d > 2.4 && d < 3.5) w.set(ncx + dx, 107 + dy, ncz, DM.IRON);
        }
        w.set(ncx, 110, ncz, DM.LIGHT);
        w.col(ncx, ncz, 95, 105, DM.CHAIN);
        w.box(ncx - 1, 91, ncz - 1, ncx + 1, 91, ncz + 1, DM.PLATE);
        w.box(ncx - 1, 94, ncz - 1, ncx + 1, 94, ncz + 1, DM.GRATE);
        // A small mound of raw ore
        for (int hx = -3; hx <= 3; hx++) for (int hz = -3; hz <= 3; hz++) {
            // The mound peaks near round(3.2 + h) at the centre and falls by 1.1 per block of
            // distance. Columns whose height is 0 or below get nothing.
            int hzz = (int) Math.round(3.2 - Math.hypot(hx, hz) * 1.1 + DM.h(hx, hz, 53L));
            for (int hy = 1; hy <= hzz; hy++)
                w.set(-21 + hx, 90 + hy, -44 + hz,
                        DM.h3(hx, hy, hz, 54L) < 0.35 ? DM.VEIN : DM.RAW);
        }
        // Broken rail line along the throat
        for (int z = -58; z <= 0; z++) {
            // x = 902 is the world column of the rail at local x = 2. Rails appear where the noise
            // is low, and a hash drops a few more to break the line.
            if (DM.N2.fbm(902.0, 1216 + z, 7.0, 2) <= 0.3
                    && DM.h(2, z, 55L) > 0.12)
                w.set(2, 91, z, DM.RAIL_Z);
        }
        w.set(10, 91, -58, DM.BARREL);
        w.set(11, 91, -57, DM.BARREL);
        w.set(10, 91, -57, DM.BARREL);
        w.set(10, 92, -57, DM.BARREL);
        w.set(-10, 91, -41, DM.BARREL);
        w.set(-11, 91, -41, DM.MACHINE);
        // Mirrored wall recesses on both sides, lit at the back
        for (int sx = -1; sx <= 1; sx += 2) for (int ix = 10; ix <= 16; ix++) for (int iz = -21; iz <= -15; iz++) {
            boolean edge = iz == -21 || iz == -15;
            for (int y = 90; y <= 96; y++) {
                // Floor and top rows and both end walls are plate. Inside, only the back column at
                // |x| = 16 is panel, and the rest is carved to air.
                short b = y == 90 ? DM.PLATE
                        : edge || y == 96 ? DM.PLATE
                        : ix == 16 ? DM.PANEL : DM.AIR;
                // The back wall gets one lit block per recess at y = 95, away from the edge rows.
                if (ix == 16 && y == 95 && !edge) b = DM.LIGHT;
                w.set(sx * ix, y, iz, b);
            }
        }
    }

    // =====================================================================================
    // THE HALL
    // =====================================================================================

    private static void hall(DepthsPlan.P w) {
        // Pillar pairs every 16 blocks, each with a light band, and a beam end over both sides.
        for (int z = 12; z <= 60; z += 16) {
            int h = DepthsSite.hallFloor(z);
            for (int sx = -1; sx <= 1; sx += 2) {
                w.col(sx * 7, z, h + 1, h + 8, DM.PLATE);
                w.col(sx * 6, z, h + 2, h + 6, DM.LIGHT);
                w.set(sx * 6, h + 7, z, DM.PLATE);
            }
            // Only dx = ±5 passes the test, so each beam end is a single block over each side.
            for (int dx = -5; dx <= 5; dx++) if (Math.abs(dx) >= 5) {
                w.set(dx, h + 10, z, DM.PLATE);
            }
        }
        w.box(5, 91, 5, 6, 91, 7, DM.MACHINE);
        w.set(6, 92, 6, DM.LIGHT);
        w.set(-6, 91, 6, DM.BARREL);
    }

    // =====================================================================================
    // THE ARENA: two terraces, gantry posts, lifts, two bridges
    // =====================================================================================

    /** One deck cell: two plate layers and a top that is a light, a channel or plain floor. */
    private static void deckSlab(DepthsPlan.P w, int x, int z, boolean light, boolean recess) {
        w.set(x, 68, z, DM.PLATE);
        w.set(x, 69, z, DM.PLATE);
        w.set(x, 70, z, light ? DM.LIGHT : recess ? DM.CHANNEL : DM.FLOOR);
    }

    /** North terrace footprint: a rectangle with a rounded far edge. */
    private static boolean northTerrace(int x, int z) {
        if (z >= 69 && Math.abs(x) <= 18) {
            // At x = 0 the rounded edge reaches z = 86 + 10 = 96, which is why the deck loop runs
            // to z = 96.
            return z <= 86 || x / 18.0 * (x / 18.0) + (z - 86) / 10.0 * ((z - 86) / 10.0) <= 1.0;
        }
        return false;
    }

    /** South terrace footprint: a rectangle with a rounded far edge. */
    private static boolean southTerrace(int x, int z) {
        if (z <= 206 && Math.abs(x) <= 12) {
            // At x = 0 the rounded edge reaches z = 194 - 10 = 184, matching the loop start.
            return z >= 194 || x / 12.0 * (x / 12.0) + (194 - z) / 10.0 * ((194 - z) / 10.0) <= 1.0;
        }
        return false;
    }

    private static void terraces(DepthsPlan.P w) {
        // The decks: lit outer edge, a channel line just inside it, bars along the edge.
        for (int x = -18; x <= 18; x++) {
            for (int z = 69; z <= 96; z++) {
                if (!w.in(x, z) || !northTerrace(x, z)) continue;
                // Only x±1 and z+1 are tested, so the straight near side at z = 69 never counts as
                // an edge and gets no lights or bars. The south terrace mirrors this with z-1.
                boolean edge = !northTerrace(x - 1, z) || !northTerrace(x + 1, z) || !northTerrace(x, z + 1);
                // A recess lies three blocks in from the outline, forming the channel line inside
                // the lit edge.
                boolean recess = !edge && (!northTerrace(x - 3, z) || !northTerrace(x + 3, z) || !northTerrace(x, z + 3));
                // Edge lights start only past z = 76, and bars only past z = 78, so the first rows
                // near the hall stay plain.
                deckSlab(w, x, z, edge && z > 76, recess);
                if (edge && z > 78 && Math.abs(x) > 2)
                    w.set(x, 71, z, DM.BARS);
            }
            for (int z = 184; z <= 206; z++) {
                if (!w.in(x, z) || !southTerrace(x, z)) continue;
                boolean edge = !southTerrace(x - 1, z) || !southTerrace(x + 1, z) || !southTerrace(x, z - 1);
                boolean recess = !edge && (!southTerrace(x - 3, z) || !southTerrace(x + 3, z) || !southTerrace(x, z - 3));
                deckSlab(w, x, z, edge, recess);
                // The south railing stops below z = 202, leaving the far end open where the rift
                // walk begins at z = 207.
                if (edge && Math.abs(x) > 2 && z < 202)
                    w.set(x, 71, z, DM.BARS);
            }
        }
        // support posts under the decks, ringed with lights
        for (int[] p : new int[][]{{-11, 84}, {11, 84}, {-8, 197}, {8, 191}}) {
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                post(w, p[0] + dx, p[1] + dz, 67, DM.PLATE);
            // The light bands sit at y = 44, 50, 56 and 62, below the deck underside at 68.
            for (int y = 44; y <= 64; y += 6)
                w.box(p[0] - 1, y, p[1] - 1, p[0] + 1, y, p[1] + 1, DM.LIGHT);
        }
        lift(w, -13, 90, 0, 71, true);
        lift(w, 13, 90, 0, 71, true);
        lift(w, -8, 189, 0, 71, true);
    }

    /** A suspension bridge along z between zMin and zMax: a flat deck with railings and a sagging cable
     * above each side, hangers every third block, and a post at each end. */
    private static void bridge(DepthsPlan.P w, int zMin, int zMax) {
        // The whole 7-wide strip is rejected up front when the chunk misses it. Per-block writes
        // below still rely on set for clipping.
        if (!w.hit(-3, zMin, 3, zMax)) return;
        final int sag = 9;
        double mid = (zMin + zMax) * 0.5;
        double half = (zMax - zMin) * 0.5;
        for (int z = zMin; z <= zMax; z++) {
            // With zMin == zMax, half is zero and t is not a number. Every bridge here spans many
            // blocks.
            double t = (z - mid) / half;
            // t runs from -1 at zMin to +1 at zMax, so the cable hangs at 73 mid-span and rises to
            // 73 + 9 = 82 at both ends, just under the post tops at 83.
            int hang = 73 + (int) Math.round(sag * t * t);
            for (int x = -2; x <= 2; x++) {
                boolean rail = Math.abs(x) == 2;
                w.set(x, 70, z, rail ? (Math.floorMod(z, 4) == 0 ? DM.LIGHT : DM.PLATE)
                        : x == 0 ? DM.GRATE : DM.FLOOR);
                if (rail) {
                    w.set(x, 71, z, DM.BARS);
                    w.set(x, hang, z, DM.CHAIN_Z);
                    // Every third block a hanger fills the gap from the railing top (71) up to one
                    // below the cable.
                    if (Math.floorMod(z, 3) == 0) w.col(x, z, 72, hang - 1, DM.CHAIN);
                }
            }
        }
        for (int x = -2; x <= 2; x += 4) {
            w.col(x, zMin, 71, 83, DM.WALL);
            w.col(x, zMax, 71, 83, DM.WALL);
            w.set(x, 84, zMin, DM.LIGHT);
            w.set(x, 84, zMax, DM.LIGHT);
        }
    }

    private static void bridges(DepthsPlan.P w) {
        // Each bridge stops at the top spindle deck's radius, so its end post stands on that
        // deck's rim at z = 140 ± SP_DECK_R[2].
        bridge(w, 96, 140 - DepthsSite.SP_DECK_R[2]);
        bridge(w, 140 + DepthsSite.SP_DECK_R[2], 184);
    }

    // =====================================================================================
    // THE SPINDLE: ringed decks around a central shaft
    // =====================================================================================

    private static void spindle(DepthsPlan.P w) {
        int cx = 0;
        int cz = 140;
        if (!w.hit(cx - 22, cz - 22, cx + 22, cz + 22)) return;
        // This solid disc two below the lowest deck caps the shaft base under the stepped
        // underside.
        w.cyl(cx, cz, 9.0, DepthsSite.SP_DECK_Y[0] - 2, DepthsSite.SP_DECK_Y[0] - 1, DM.PLATE);
        // Each deck: stepped underside, floor, an inner channel ring, a lit rim with bars on every other
        // block (the top deck leaves a gap at the bridge), and relay nodes on the lower two decks.
        for (int i = 0; i < 3; i++) {
            int y = DepthsSite.SP_DECK_Y[i];
            int r = DepthsSite.SP_DECK_R[i];
            w.cyl(cx, cz, r - 5, y - 2, y - 2, DM.PLATE);
            w.cyl(cx, cz, r - 2, y - 1, y - 1, DM.PLATE);
            w.cyl(cx, cz, r, y, y, DM.FLOOR);
            w.ring(cx, cz, r - 3.6, r - 2.6, y, DM.CHANNEL);
            w.ring(cx, cz, r - 0.9, r + 0.3, y, DM.LIGHT);
            w.ring(cx, cz, r - 2.9, r - 1.9, y - 1, DM.LIGHT);
            for (int x = cx - r; x <= cx + r; x++)
                for (int z = cz - r; z <= cz + r; z++) {
                    double dd = Math.hypot(x - cx, z - cz);
                    // Bars go on every other rim block by (x + z) parity. On the top deck they are
                    // left out for |x| <= 2, exactly the 5-wide bridge deck, so the bridges open
                    // onto it.
                    if (dd > r - 0.9 && dd <= r + 0.3 && (i != 2 || Math.abs(x) > 2) && Math.floorMod(x + z, 2) == 0)
                        w.set(x, y + 1, z, DM.BARS);
                }
            // Six relay nodes go on the lowest deck, four on the middle deck and none on the top.
            int nodes = i == 0 ? 6 : i == 1 ? 4 : 0;
            for (int k = 0; k < nodes; k++) {
                // The 30 degree offset moves the nodes off the axes, so none lands on the x = 0
                // line the bridges use.
                int[] p = ArenaGeo.polar(r - 5.5, 360.0 * k / nodes + 30.0);
                w.set(cx + p[0], y + 1, cz + p[1], DM.MACHINE);
                w.set(cx + p[0], y + 2, cz + p[1], (k & 1) == 0 ? DM.LIGHT : DM.CORE);
            }
        }
        // the central shaft with lit glass bands, a cap platform and a mast on top
        w.cyl(cx, cz, 4.0, DepthsSite.SP_DECK_Y[0], 84, DM.PLATE);
        for (int y : new int[]{52, 64, 76, 82}) {
            w.ring(cx, cz, 3.1, 4.4, y, DM.LIGHT);
            w.ring(cx, cz, 3.1, 4.4, y + 1, DM.GLASS);
        }
        w.cyl(cx, cz, 6.0, 85, 85, DM.PLATE);
        w.ring(cx, cz, 5.1, 6.3, 85, DM.LIGHT);
        w.col(cx, cz, 86, 95, DM.WALL);
        w.set(cx, 96, cz, DM.LIGHT);
        // a recess cut into the shaft on both sides at every deck, with a core block at the back
        for (int i = 0; i < 3; i++) for (int sz = -1; sz <= 1; sz += 2) {
            int y = DepthsSite.SP_DECK_Y[i];
            // The shaft has radius 4, so clearing z offsets 3..4 on each side cuts a 3-wide,
            // 3-high notch through its wall. The core sits at offset 2, at the back.
            w.box(cx - 1, y + 1, cz + sz * 4, cx + 1, y + 3, cz + sz * 3, DM.AIR);
            w.set(cx, y + 2, cz + sz * 2, DM.CORE);
        }
        // The outer lift rises from the cave floor to one above the lowest deck.
        lift(w, -14, cz, 0, DepthsSite.SP_DECK_Y[0] + 1, true);
        // The inner lift is free. It rests one above the lowest deck and reaches one above the top
        // deck, with a channel layer on the deck itself.
        lift(w, 8, cz, DepthsSite.SP_DECK_Y[0] + 1, DepthsSite.SP_DECK_Y[2] + 1, false);
        // lit frame where the inner lift passes the middle deck
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            if (Math.abs(dx) == 2 || Math.abs(dz) == 2)
                w.set(8 + dx, DepthsSite.SP_DECK_Y[1], cz + dz, DM.LIGHT);
        }
    }

    // =====================================================================================
    // THE WORKS: rig, works chamber, vaults, columns
    // =====================================================================================

    private static void rig(DepthsPlan.P w) {
        // Four corner legs carrying a beam frame, a machine block on top, a drill column going down,
        // and a fence ring on the floor around it.
        int hx = -42;
        int hz = 156;
        if (!w.hit(hx - 17, hz - 17, hx + 17, hz + 17)) return;
        int y = 62;
        for (int x = -14; x <= 14; x += 28) {
            for (int z = -14; z <= 14; z += 28) {
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                    post(w, hx + x + dx, hz + z + dz, y, DM.PLATE);
                // The light bands start at y = 44 and repeat every 6 blocks up to the frame
                // height.
                for (int set = 44; set <= y; set += 6)
                    w.box(hx + x - 1, set, hz + z - 1, hx + x + 1, set, hz + z + 1, DM.LIGHT);
            }
        }
        // These four 3-wide beams form the outer frame, and the next two cross at the centre.
        w.box(hx - 14, y - 1, hz - 15, hx + 14, y, hz - 13, DM.PLATE);
        w.box(hx - 14, y - 1, hz + 13, hx + 14, y, hz + 15, DM.PLATE);
        w.box(hx - 15, y - 1, hz - 14, hx - 13, y, hz + 14, DM.PLATE);
        w.box(hx + 13, y - 1, hz - 14, hx + 15, y, hz + 14, DM.PLATE);
        w.box(hx - 14, y - 1, hz - 1, hx + 14, y, hz + 1, DM.PLATE);
        w.box(hx - 1, y - 1, hz - 14, hx + 1, y, hz + 14, DM.PLATE);
        for (int k = -12; k <= 12; k += 4) {
            w.set(hx + k, y - 2, hz, DM.LIGHT);
            w.set(hx, y - 2, hz + k, DM.LIGHT);
        }
        w.box(hx - 4, y + 1, hz - 4, hx + 4, y + 6, hz + 4, DM.MACHINE);
        w.box(hx - 4, y + 3, hz - 4, hx + 4, y + 3, hz + 4, DM.LIGHT);
        w.box(hx - 3, y + 7, hz - 3, hx + 3, y + 7, hz + 3, DM.PLATE);
        // The drill column runs from y = -8 to just under the frame, with conduit rings every 7
        // blocks from -4. A narrower conduit and a core tip continue below it to -17.
        w.cyl(hx, hz, 2.3, -8, y - 2, DM.MACHINE);
        for (int set = -4; set <= y - 4; set += 7)
            w.cyl(hx, hz, 2.3, set, set, DM.CONDUIT);
        w.cyl(hx, hz, 1.5, -13, -9, DM.CONDUIT);
        w.col(hx, hz, -17, -14, DM.CORE);
        for (int x = hx - 14; x <= hx + 14; x++)
            for (int z = hz - 14; z <= hz + 14; z++) {
                double d = Math.hypot(x - hx, z - hz);
                // The fence ring lies 12.2..13.2 from the rig centre, inside the legs at ±14.
                // Every fifth block by (x + z) is a light.
                if (d > 12.2 && d <= 13.2 && w.in(x, z)) {
                    int fy = localCavFloor(x, z);
                    w.set(x, fy + 1, z, Math.floorMod(x + z, 5) == 0 ? DM.LIGHT : DM.BARS);
                }
            }
    }

    private static void works(DepthsPlan.P w) {
        // ---- WORKS CHAMBER: a solid machine block up to y 50 with a banded, lit rim and two conduits on top
        int wcx = 39;
        int wcz = 117;
        if (w.hit(32, 110, 50, 128)) {
            for (int x = wcx - 5; x <= wcx + 8; x++)
                for (int z = wcz - 4; z <= wcz + 8; z++) {
                    if (!w.in(x, z)) continue;
                    boolean wall = x == wcx - 5 || x == wcx + 8 || z == wcz - 4 || z == wcz + 8;
                    int fy = localCavFloor(x, z);
                    for (int y2 = fy + 1; y2 <= 50; y2++) {
                        // The interior is machine with a plate top at 50. The rim has a checker
                        // band at 44..45 and a lit top at 50.
                        short b = !wall ? (y2 == 50 ? DM.PLATE : DM.MACHINE)
                                : (y2 == 44 || y2 == 45) ? (Math.floorMod(x + z, 3) == 0 ? DM.PLATE : DM.CORE)
                                : y2 == 50 ? DM.LIGHT : DM.MACHINE;
                        w.set(x, y2, z, b);
                    }
                }
            w.cyl(wcx - 1, wcz, 1.6, 51, 58, DM.CONDUIT);
            w.cyl(wcx + 4, wcz + 4, 1.6, 51, 62, DM.CONDUIT);
            w.set(wcx - 1, 59, wcz, DM.LIGHT);
            w.set(wcx + 4, 63, wcz + 4, DM.LIGHT);
        }
        // ---- A raised walkway along z with ore on its middle line and lit posts every 6 blocks
        if (w.hit(47, 124, 51, 162)) {
            for (int z = 126; z <= 160; z++) {
                for (int x = 48; x <= 50; x++) {
                    w.set(x, 45, z, x == 49 ? DM.POLISHED : DM.PLATE);
                    if (x == 49 && DM.h(x, z, 61L) < 0.4)
                        w.set(x, 46, z, DM.h(x, z, 62L) < 0.4
                                ? DM.VEIN : DM.RAW);
                }
                if (Math.floorMod(z, 6) == 0) {
                    post(w, 48, z, 44, DM.WALL);
                    post(w, 50, z, 44, DM.WALL);
                    w.set(48, 46, z, DM.LIGHT);
                }
            }
        }
        // ---- VAULTS: round plated silos filled with raw ore, lit bands on the shell
        int[][] vaults = {{55, 140}, {60, 151}, {55, 162}};
        for (int[] v : vaults) {
            if (!w.hit(v[0] - 5, v[1] - 5, v[0] + 5, v[1] + 5)) continue;
            for (int x = v[0] - 5; x <= v[0] + 5; x++)
                for (int z = v[1] - 5; z <= v[1] + 5; z++) {
                    double d = Math.hypot(x - v[0], z - v[1]);
                    if (d <= 4.5 && w.in(x, z)) {
                        int fy = localCavFloor(x, z);
                        for (int yy = fy + 1; yy <= 56; yy++)
                            w.set(x, yy, z, d > 3.4 ? (yy == 50 || yy == 42
                                    ? DM.LIGHT : DM.PLATE) : yy == 56 ? DM.PLATE : DM.RAW);
                        if (d <= 2.5) w.set(x, 57, z, d < 1.0 ? DM.LIGHT : DM.PLATE);
                    }
                }
        }
        // ---- Scattered short columns with two lights each
        int[][] trees = {{-30, 104}, {28, 100}, {-52, 132}, {-20, 122},
                {22, 126}, {-26, 172}, {24, 168}, {-12, 184},
                {40, 176}, {-58, 164}, {66, 132}, {-70, 138}};
        for (int[] t : trees) {
            if (!w.in(t[0], t[1])) continue;
            int fy = localCavFloor(t[0], t[1]);
            w.col(t[0], t[1], fy + 1, fy + 5, DM.WALL);
            w.set(t[0], fy + 6, t[1], DM.LIGHT);
            w.set(t[0], fy + 3, t[1], DM.LIGHT);
        }
    }

    // =====================================================================================
    // THE RIFT WALK: a catwalk following the rift
    // =====================================================================================

    private static void riftWalk(DepthsPlan.P w) {
        for (int z = 207; z <= 260; z++) {
            int m = (int) Math.round(DepthsPlan.riftMid(z));
            // the last blocks widen into a landing pad
            boolean pad = z >= 253;
            int half = pad ? 3 : 2;
            for (int x = m - half; x <= m + half; x++) {
                boolean rail = Math.abs(x - m) == half;
                w.set(x, 70, z, rail ? (Math.floorMod(z, 4) == 0 ? DM.LIGHT : DM.PLATE)
                        : DM.GRATE);
                // Under the grate only the rail columns are plated, and the inner columns are
                // cleared to air.
                w.set(x, 69, z, rail ? DM.PLATE : DM.AIR);
                if (rail) {
                    w.set(x, 71, z, DM.BARS);
                    if (Math.floorMod(z, 6) == 0) w.col(x, z, 72, 86, DM.CHAIN);
                }
            }
            // bars close off the far end of the pad
            if (z == 260) {
                for (int x = m - half; x <= m + half; x++) w.set(x, 71, z, DM.BARS);
            }
        }
        // a lift column from the pad down into the rift, on a channel base
        int m = (int) Math.round(DepthsPlan.riftMid(256));
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // The lift column runs from 31 up to the walk level at 71, on a channel base at 30.
            w.col(m + dx, 256 + dz, 31, 71, DM.LIFT);
            w.set(m + dx, 30, 256 + dz, DM.CHANNEL);
        }
        // A wall across z = 262 down below, with a doorway in the middle and light strips; blocks
        // already placed there are left alone.
        for (int x = -22; x <= 22; x++) {
            int ax = Math.abs(x);
            for (int yy = -97; yy <= -68; yy++) {
                // Blocks that are already non-air are skipped only inside the current chunk's
                // columns, so earlier parts built on this plane keep their blocks.
                if (w.get(x, yy, 262) != DM.AIR && w.in(x, 262)) continue;
                // The doorway is the air kept for |x| <= 3 from the floor at -97 up to -91. Above
                // it come the trim line at -89 and the vibranium lintel at -88.
                boolean kept = ax <= 3 && yy <= -91;
                w.set(x, yy, 262, kept ? DM.AIR
                        : (ax == 5 || ax == 11 || ax == 17) ? DM.LIGHT
                        : yy == -89 ? DM.TRIM
                        : yy == -88 && ax <= 3 ? DM.VIB : DM.PLATE);
            }
        }
    }

    // =====================================================================================
    // THE LAB
    // =====================================================================================

    /** A glass tank on a lit plinth with a conduit to the ceiling; jar fills 0 to 4 layers of contents. */
    private static void tank(DepthsPlan.P w, int x, int z, int jar) {
        w.box(x - 1, -97, z - 1, x + 1, -97, z + 1, DM.PLATE);
        w.set(x, -97, z, DM.LIGHT);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (dx == 0 && dz == 0) continue;
            w.col(x + dx, z + dz, -96, -91, DM.GLASS);
        }
        w.box(x - 1, -90, z - 1, x + 1, -90, z + 1, DM.PLATE);
        w.col(x, z, -89, -80, DM.CONDUIT);
        if (jar >= 1) w.set(x, -95, z, DM.RED);
        if (jar >= 2) w.set(x, -94, z, DM.GREEN);
        if (jar >= 3) w.set(x, -93, z, DM.RED);
        if (jar >= 4) w.set(x, -92, z, DM.VIB);
    }

    private static void lab(DepthsPlan.P w) {
        int y0 = -97;
        int top = -80;
        // three round core columns with glass and light bands, open above, a conduit to the ceiling
        int[][] columns = {{-29, 272}, {-18, 272}, {-29, 284}};
        for (int[] c : columns) {
            w.cyl(c[0], c[1], 4.0, y0, y0 + 6, DM.PLATE);
            w.ring(c[0], c[1], 3.2, 4.3, y0 + 3, DM.GLASS);
            w.ring(c[0], c[1], 3.2, 4.3, y0 + 1, DM.LIGHT);
            w.cyl(c[0], c[1], 3.0, y0 + 1, y0 + 6, DM.CORE);
            // The air layer one above the core leaves the column tops open. The machine collar
            // sits at y0 + 9.
            w.cyl(c[0], c[1], 3.0, y0 + 7, y0 + 7, DM.AIR);
            w.col(c[0], c[1], y0 + 9, top, DM.CONDUIT);
            w.box(c[0] - 1, y0 + 9, c[1] - 1, c[0] + 1, y0 + 9, c[1] + 1, DM.MACHINE);
        }
        // a machine bench along x with samples on it
        for (int d = -35; d <= -13; d++) {
            w.set(d, y0, 294, DM.MACHINE);
            w.set(d, y0, 295, Math.floorMod(d, 4) == 0 ? DM.LIGHT : DM.MACHINE);
            if (Math.floorMod(d, 3) == 0) w.set(d, y0 + 1, 294, Math.floorMod(d, 6) == 0 ? DM.VIB : DM.RAW);
        }
        // a heap of raw ore with a vein beside it
        w.box(-36, y0, 266, -34, y0 + 3, 268, DM.RAW);
        w.box(-36, y0, 269, -35, y0 + 1, 270, DM.VEIN);
        // two rows of three tanks, contents cycling through 0..4
        int jg = 0;
        for (int z : new int[]{270, 280}) for (int x : new int[]{16, 24, 32}) {
            // The six tanks get fill levels 0, 1, 2, 3, 4, 0 in z-then-x order.
            tank(w, x, z, (jg++) % 5);
        }
        // two overhead conduit runs along x, lit every seventh block
        for (int lx = -38; lx <= 38; lx++) {
            short b = (Math.floorMod(lx, 7) == 0 ? DM.LIGHT : DM.CONDUIT);
            w.set(lx, top, 276, b);
            // The second run puts its lights at lx ≡ 3 (mod 7), offset from the first run's lx ≡
            // 0.
            w.set(lx, top, 300, (Math.floorMod(lx, 7) == 3 ? DM.LIGHT : DM.CONDUIT));
        }
        // a fenced enclosure: field walls between plated, lit posts
        for (int x = 13; x <= 36; x++) for (int z = 289; z <= 313; z++) {
            boolean face = x == 13 || x == 36 || z == 289 || z == 313;
            if (!face) continue;
            // Pillars stand at the corners and every 8 blocks: z = 289, 297, 305, 313 on the x
            // faces, and x = 20, 28 on the z faces.
            boolean pillar = ((x == 13 || x == 36) && (z == 289 || z == 313))
                    || ((x == 13 || x == 36) && Math.floorMod(z - 289, 8) == 0)
                    || ((z == 289 || z == 313) && Math.floorMod(x - 13, 8) == 7);
            w.col(x, z, y0, y0 + 3, pillar ? DM.PLATE : DM.FIELD);
            w.set(x, y0 + 4, z, pillar ? DM.LIGHT : DM.PLATE);
        }
        // the machine pad in the middle of the enclosure
        w.box(22, y0, 298, 26, y0, 302, DM.MACHINE);
        w.set(24, y0 + 1, 300, DM.CORE);
        w.set(23, y0 + 1, 299, DM.RED);
        w.set(25, y0 + 1, 301, DM.GREEN);
        w.set(22, y0 + 1, 302, DM.LIGHT);
        w.set(26, y0 + 1, 298, DM.LIGHT);
        // a small roofed cell with field walls and a light in the middle of the roof
        for (int x = -33; x <= -26; x++) for (int z = 305; z <= 312; z++) {
            boolean face = x == -33 || x == -26 || z == 305 || z == 312;
            if (face) w.col(x, z, y0, y0 + 3, (x == -33 || x == -26) && (z == 305 || z == 312)
                    ? DM.PLATE : DM.FIELD);
            w.set(x, y0 + 4, z, !face && (x == -30 || x == -29) && (z == 308 || z == 309)
                    ? DM.LIGHT : DM.PLATE);
        }
        // two small consoles by the entrance
        w.box(6, y0, 266, 8, y0, 266, DM.MACHINE);
        w.set(7, y0 + 1, 266, DM.LIGHT);
        w.box(-8, y0, 266, -6, y0, 266, DM.MACHINE);
        w.set(-7, y0 + 1, 266, DM.CORE);
        // the terminal, flanked by machines and lights
        int[] term = DepthsSite.labTerminal();
        // labTerminal returns world coordinates. Only x and z are moved into site-local space, and
        // y is used as given.
        int tx = term[0] - 900;
        int tz = term[2] - 1216;
        w.set(tx, term[1], tz, DM.TERMINAL);
        // Offsets ±1 are skipped, so one air gap separates the terminal from the machines on each
        // side.
        for (int dx : new int[]{-3, -2, 2, 3}) w.set(tx + dx, term[1], tz, DM.MACHINE);
        w.set(tx - 3, term[1] + 1, tz, DM.LIGHT);
        w.set(tx + 3, term[1] + 1, tz, DM.LIGHT);
    }
}
