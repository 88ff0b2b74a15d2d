/*
 * Lays out a farm or merchant village around a site centre by adding building parts to a plan: a
 * paved square at the surveyed centre height, a ring of awning stalls inside it, a ring of
 * workshops just outside, then farm huts, alternating terraces and orchards, a livestock pen for
 * merchant villages only, and a road whose end becomes the plan's gate. One Rng seeded from the
 * site drives the choices in build, and per-building seeds drawn from it feed the stall and
 * workshop generators. A Lots tracker records each claimed footprint so that later placements can
 * test against it. Most geometry is drawn inside lambdas passed to Part.of, which capture
 * coordinates and seeds drawn up front; stall and workshop draw through a rotated Frame.
 */
package com.melmelix.world.wakanda.region.gen;

/**
 * Farm village: a paved market square with a well and awning stalls, workshops around it,
 * scattered huts, terraces and orchards further out, and a road out to the gate. Merchant
 * villages get a larger square, more stalls and shops, and a livestock pen.
 */
final class FarmVillage {
    private FarmVillage() {}

    /**
     * Pairs a villager profession, passed to Kit.villager for the shopkeeper, with the block-state
     * string placed as that workshop's work station.
     */
    record Shop(String prof, String station) {}

    /**
     * A shop is chosen as (i + nextInt(9)) % 9, so one entry can appear more than once in a
     * village, and no entry is guaranteed.
     */
    static final Shop[] SHOPS = {
            new Shop("shepherd", "loom"), new Shop("toolsmith", "smithing_table"),
            new Shop("mason", "stonecutter[facing=north]"), new Shop("fletcher", "fletching_table"),
            new Shop("cartographer", "cartography_table"), new Shop("butcher", "smoker[facing=north,lit=false]"),
            new Shop("leatherworker", "water_cauldron[level=3]"), new Shop("librarian", "lectern[facing=north]"),
            new Shop("weaponsmith", "grindstone[face=floor,facing=north]")
    };
    /**
     * Colour prefixes that get "_wool" appended, for stall roofs and workshop awnings.
     */
    static final String[] AWNINGS = {"orange", "yellow", "red", "cyan", "lime", "purple"};

    static void build(Plan p, Ground g) {
        Site s = p.site;
        // Merchant villages get a larger square (half 13 against 10) and more stalls and shops,
        // but a lower cap on huts and on terrace/orchard plots.
        boolean grand = s.kind() == Site.Kind.MERCHANT_VILLAGE;
        // Draws from this generator come in a fixed order, so adding, removing or reordering any
        // draw below shifts every later placement for the same seed.
        Rng rng = new Rng(s.seed());
        Lots lots = new Lots();
        int cx = s.x(), cz = s.z(), dir = s.dir();
        int half = grand ? 13 : 10;

        // The whole square is laid at the first survey value; shops, huts and the pen each run
        // their own survey.
        int baseY = Lots.survey(g, cx, cz, half)[0];

        // --- The market square: fills the open centre, rings with lamps ---
        p.add(Part.of(Box.around(cx, cz, half + 4, baseY - 26, baseY + 12), 0,
                o -> market(o, g, cx, baseY, cz, half, s.seed())));
        // Registers the square one block past its rim, so shop and hut lots tested with lots.free
        // keep off it.
        lots.add(cx, cz, half + 1, baseY);

        int stalls = grand ? 8 : 5;
        for (int i = 0; i < stalls; i++) {
            // Stalls are evenly spaced at radius half-4 with a 0.3 rad offset; for example half
            // 10, five stalls, i 0: cos 0.3 × 6 rounds to 6 and sin 0.3 × 6 to 2, giving (cx+6,
            // cz+2).
            double a = i * Math.PI * 2 / stalls + 0.3;
            int sx = cx + (int) Math.round(Math.cos(a) * (half - 4));
            int sz = cz + (int) Math.round(Math.sin(a) * (half - 4));
            String col = AWNINGS[(i + rng.nextInt(3)) % AWNINGS.length];
            int sd = BorderVillage.dirToward(sx, sz, cx, cz);
            // The stall's own seed is drawn here, so its contents use a separate Rng and take no
            // draws from rng.
            long ss = rng.nextLong();
            p.add(Part.of(Box.around(sx, sz, 3, baseY, baseY + 5), 20,
                    o -> stall(new Frame(o, sx, baseY, sz, sd), col, ss)));
            Kit.villager(p, sx + 0.5, baseY + 1, sz + 0.5,
                    rng.pick(new String[]{"farmer", "butcher", "fisherman", "shepherd"}), "savanna", sd * 90);
        }

        // --- Trade row: workshops and shops around the square ---
        int shops = grand ? 8 : 6;
        for (int i = 0; i < shops; i++) {
            double a = i * Math.PI * 2 / shops + rng.nextDouble() * 0.2;
            // Shops sit on a ring at half+9 (19 or 22 blocks) with up to 0.2 rad of angular
            // jitter.
            int d = half + 9;
            int wx = cx + (int) Math.round(Math.cos(a) * d);
            int wz = cz + (int) Math.round(Math.sin(a) * d);
            int sd = BorderVillage.dirToward(wx, wz, cx, cz);
            int hw = rng.range(3, 4), dep = rng.range(7, 9);
            // The lot radius is the building's larger half-extent plus 3; for example hw 3 and dep
            // 8 give max(3, 4) + 3 = 7.
            int r = Math.max(hw, dep / 2) + 3;
            int[] sv = Lots.survey(g, wx, wz, r);
            // A rejected spot is skipped, not retried, so fewer shops than the target can appear;
            // the draws above are still consumed.
            if (sv[1] > 8 || sv[2] > 0 || sv[3] > 0) continue;
            if (!lots.free(wx, wz, r, 0)) continue;
            lots.add(wx, wz, r, sv[0]);
            Shop shop = SHOPS[(i + rng.nextInt(SHOPS.length)) % SHOPS.length];
            int fd = (sd + 2) & 3;
            // The frame origin sits dep/2+1 from the lot centre toward the square, and depth v =
            // 1..dep runs back along fd, the reverse of sd. The footprint therefore straddles the
            // lot centre, with the door wall (v = 1) and awning facing the square.
            int ox = wx + B.rx(sd, 0, dep / 2 + 1);
            int oz = wz + B.rz(sd, 0, dep / 2 + 1);
            int floors = rng.chance(grand ? 0.6 : 0.3) ? 2 : 1;
            String aw = AWNINGS[rng.nextInt(AWNINGS.length)];
            long hs = rng.nextLong();
            int hy = sv[0];
            p.add(Part.of(Box.around(wx, wz, r + 2, hy - 26, hy + 16), 20, o -> {
                // Pads the whole lot at hy before the workshop is drawn over it.
                B.pad(o, g, wx - r, wz - r, wx + r, wz + r, hy, Kit.PATH, Blk.of("dirt"), 12);
                workshop(new Frame(o, ox, hy, oz, fd), hw, dep, floors, shop.station(), aw, hs);
            }));
            Kit.villager(p, wx + 0.5, hy + 1, wz + 0.5, shop.prof(), "savanna", 0);
            // The path starts two blocks past the frame origin toward the square and ends half-1
            // from the centre on the shop's side, just inside the square's rim.
            Kit.path(p, g, ox + Blk.dx(sd) * 2, oz + Blk.dz(sd) * 2,
                    cx + Blk.dx(fd) * (half - 1), cz + Blk.dz(fd) * (half - 1),
                    3, new Blk[]{Kit.PATH, Blk.of("packed_mud")}, "acacia", hs);
        }

        // --- Scattered farm huts ---
        int homes = 0;
        // Up to 30 attempts against a cap of 5 or 7 huts, so the loop can end short if spots keep
        // failing.
        for (int i = 0; i < 30 && homes < (grand ? 5 : 7); i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            int d = rng.range(half + 22, half + 36);
            int hx = cx + (int) Math.round(Math.cos(a) * d);
            int hz = cz + (int) Math.round(Math.sin(a) * d);
            int r = rng.range(3, 4);
            int[] hs = Lots.survey(g, hx, hz, r + 2);
            if (hs[1] > 6 || hs[2] > 0 || hs[3] > 0) continue;
            if (!lots.free(hx, hz, r + 2, 2)) continue;
            int hd = BorderVillage.dirToward(hx, hz, cx, cz);
            String[] pal = Huts.PALETTES[rng.nextInt(Huts.PALETTES.length)];
            long sd = rng.nextLong();
            int hy = hs[0];
            // Claimed at once so that later huts in this loop test against it.
            lots.add(hx, hz, r + 2, hy);
            p.add(Part.of(Box.around(hx, hz, r + 3, hy - 24, hy + 18), 20,
                    o -> Huts.round(o, g, hx, hy, hz, r, hd, pal, sd)));
            Kit.villager(p, hx + 0.5, hy + 1, hz + 0.5, "farmer", "savanna", 0);
            homes++;
        }

        // --- Terraces and orchards further out, alternating ---
        int made = 0;
        // Plots lie on a ring from half+44 to half+64 out, with a cap of 2 for merchant villages
        // and 4 otherwise.
        for (int i = 0; i < 24 && made < (grand ? 2 : 4); i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            int d = rng.range(half + 44, half + 64);
            int tx = cx + (int) Math.round(Math.cos(a) * d);
            int tz = cz + (int) Math.round(Math.sin(a) * d);
            // The occupancy and reservation checks run before the survey, so rejected spots cost
            // no survey.
            if (!lots.free(tx, tz, 10, 2) || g.reserved(tx, tz)) continue;
            int[] sv = Lots.survey(g, tx, tz, 10);
            if (sv[2] > 0) continue;
            lots.add(tx, tz, 10, 0);
            // Flipping with ^ 2 turns the direction toward the centre into one pointing away from
            // it.
            int up = BorderVillage.dirToward(tx, tz, cx, cz) ^ 2;
            long ts = rng.nextLong();
            // made counts placed plots, so the first is terraces, the second an orchard and so on:
            // two of each at cap 4, one of each at cap 2.
            if (made % 2 == 0) {
                p.add(Part.of(Box.around(tx, tz, 11, sv[4] - 12, sv[5] + 20), 20,
                        o -> RiverVillage.terraces(o, g, tx, tz, up, ts)));
            } else {
                orchard(p, g, tx, tz, ts);
            }
            made++;
        }

        // --- Livestock pen for merchant villages ---
        if (grand) {
            // Measured in the site's direction frame: 14 across and half+12 out, which is (14, 25)
            // for a merchant village.
            int px = cx + B.rx(dir, 14, half + 12), pz = cz + B.rz(dir, 14, half + 12);
            if (lots.free(px, pz, 7, 1)) {
                int py = Lots.survey(g, px, pz, 6)[0];
                lots.add(px, pz, 7, py);
                Kit.pen(p, g, px, pz, 6, py, dir ^ 2, "acacia",
                        new String[]{"llama", "llama", "donkey"}, 5, rng);
            }
        }

        // --- Road out to the gate ---
        int ex = cx + B.rx(dir, 0, s.r()), ez = cz + B.rz(dir, 0, s.r());
        // The road starts just outside the square's rim along dir and ends s.r() from the centre;
        // PATH is listed twice among its blocks.
        Kit.path(p, g, cx + B.rx(dir, 0, half + 1), cz + B.rz(dir, 0, half + 1),
                ex, ez, 5, new Blk[]{Kit.PATH, Kit.PATH, Blk.of("packed_mud"), Kit.COARSE},
                "acacia", s.seed());
        // The gate is the road's end, at the ground height there.
        p.gate = new int[]{ex, g.height(ex, ez), ez};
    }

    /**
     * Draws straight into o in world coordinates; y is the square's surface, and the well water
     * goes below it.
     */
    static void market(Out o, Ground g, int cx, int y, int cz, int half, long seed) {
        // Paved square: mud-brick rim and diagonals, terracotta stripes, patches of coarse dirt
        // and a cut-sandstone centre.
        B.pad(o, g, cx - half, cz - half, cx + half, cz + half, y,
                Blk.of("packed_mud"), Blk.of("dirt"), 8);
        // m is the Chebyshev distance, so m == half traces the outline. Precedence: rim, then
        // stripes where |dx|+|dz| is a multiple of 6, then diagonals, then 20% coarse dirt from a
        // per-column hash of the seed. For example (3,3) sums to 6 and turns terracotta, while
        // (4,4) becomes mud brick.
        for (int dx = -half; dx <= half; dx++) for (int dz = -half; dz <= half; dz++) {
            int m = Math.max(Math.abs(dx), Math.abs(dz));
            Blk b = m == half ? Blk.of("mud_bricks")
                : (Math.abs(dx) + Math.abs(dz)) % 6 == 0 ? Blk.of("orange_terracotta")
                : (Math.abs(dx) == Math.abs(dz)) ? Blk.of("mud_bricks")
                : Rng.unit(seed, dx, dz) < 0.2 ? Blk.of("coarse_dirt") : Blk.of("packed_mud");
            // The 5×5 centre overrides whatever the rules above chose.
            if (m <= 2) b = Blk.of("cut_sandstone");
            o.set(cx + dx, y, cz + dz, b);
        }
        // Well at the centre under a slab roof with a bell.
        B.ring(o, cx, y + 1, cz, 1.6, Blk.of("sandstone_wall"));
        // Three water blocks in the centre column replace the sandstone there, inside the wall
        // ring.
        o.set(cx, y, cz, B.WATER);
        o.set(cx, y - 1, cz, B.WATER);
        o.set(cx, y - 2, cz, B.WATER);
        // Posts at x±2, two high, carry the slab roof at y+4, and the bell at y+3 hangs from it.
        for (int s = -1; s <= 1; s += 2) {
            o.set(cx + s * 2, y + 2, cz, Blk.of("acacia_fence"));
            o.set(cx + s * 2, y + 3, cz, Blk.of("acacia_fence"));
        }
        B.fill(o, cx - 2, y + 4, cz - 1, cx + 2, y + 4, cz + 1, Blk.slab("acacia_slab", false));
        o.set(cx, y + 3, cz, Blk.of("bell[attachment=ceiling,facing=north]"));
        // Lamp posts and trees on the quarters.
        for (int a = 0; a < 4; a++) {
            // Trees stand at the four corners two inside the rim, each on grass that replaces the
            // paving; lamps stand at each side's midpoint one inside the rim.
            int tx = cx + B.rx(a, half - 2, half - 2);
            int tz = cz + B.rz(a, half - 2, half - 2);
            Kit.drawTree(o, tx, y + 1, tz, "acacia", seed + a);
            o.set(tx, y, tz, Blk.of("grass_block"));
            Kit.lamp(o, cx + B.rx(a, 0, half - 1), y + 1, cz + B.rz(a, 0, half - 1), "mud_brick_wall", false);
        }
    }

    static void stall(Frame f, String col, long seed) {
        Rng r = new Rng(seed);
        // Posts at u = ±2 and v = ±1, two high, hold the roof at height 3.
        for (int s = -1; s <= 1; s += 2) for (int t = -1; t <= 1; t += 2)
            for (int k = 1; k <= 2; k++) f.set(s * 2, k, t, Blk.of("acacia_fence"));
        // The 5×5 roof has stair edges at v = ±2, facing local direction 2 for v < 0 and 0 for v >
        // 0; the rows between are wool stripes of col at even u and white at odd u.
        for (int u = -2; u <= 2; u++) for (int v = -2; v <= 2; v++) {
            f.set(u, 3, v, Math.abs(v) == 2
                    ? f.stairs(col.equals("white") ? "birch_stairs" : "acacia_stairs", v < 0 ? 2 : 0)
                    : Blk.of((Math.floorMod(u, 2) == 0 ? col : "white") + "_wool"));
        }
        f.fill(-1, 1, -1, 1, 1, -1, f.stairsTop("acacia_stairs", 0)); // counter
        String[] goods = {"melon", "pumpkin", "hay_block", "barrel[facing=up]", "decorated_pot", "carved_pumpkin[facing=north]"};
        // The pot or candle stands on the counter, and the two goods stand on the floor on the far
        // side at v = 1.
        f.set(-1, 2, -1, Blk.of(r.pick(new String[]{"decorated_pot", "flower_pot", "candle[candles=3,lit=true]"})));
        f.set(1, 1, 1, Blk.of(r.pick(goods)));
        f.set(-1, 1, 1, Blk.of(r.pick(goods)));
    }

    /** Mud-brick shop with an awning over the front door, one or two storeys high. */
    static void workshop(Frame f, int hw, int dep, int floors, String station,
                         String awning, long seed) {
        Rng r = new Rng(seed);
        // fh is the storey height, so top is 4 or 8, and each multiple of 4 up to top is a storey
        // top.
        int fh = 4, top = fh * floors;
        Blk wall = Blk.of(r.chance(0.5) ? "mud_bricks" : "packed_mud");
        Blk trim = Blk.of("orange_terracotta");
        for (int v = 1; v <= dep; v++) for (int u = -hw; u <= hw; u++) {
            boolean edge = u == -hw || u == hw || v == 1 || v == dep;
            f.set(u, 0, v, Blk.of("packed_mud"));
            for (int k = 1; k <= top; k++) {
                // Interior columns get planks at each storey top and air elsewhere, which clears
                // what was there.
                if (!edge) { f.set(u, k, v, k % fh == 0 ? Blk.of("acacia_planks") : B.AIR); continue; }
                boolean corner = (u == -hw || u == hw) && (v == 1 || v == dep);
                Blk b = k % fh == 0 ? trim
                    : corner ? Blk.of("stripped_acacia_log[axis=y]") : wall;
                // Windows sit at mid-storey (k % 4 == 2) on non-corner wall blocks where u+v is a
                // multiple of 3. The open trapdoor faces out from its wall: local 3 at u = -hw, 1
                // at u = hw, 2 at the front, 0 at the back, rotated by f.d.
                if (!corner && k % fh == 2 && Math.floorMod(u + v, 3) == 0)
                    b = Blk.of("acacia_trapdoor[facing=" + Blk.FACE[f.d(u == -hw ? 3 : u == hw ? 1 : v == 1 ? 2 : 0)] + ",half=top,open=true]");
                f.set(u, k, v, b);
            }
        }
        // A roof deck at top+1 is topped by a parapet that alternates wall and bottom slab by the
        // parity of u+v, with air inside.
        f.fill(-hw, top + 1, 1, hw, top + 1, dep, Blk.of("acacia_planks"));
        for (int v = 1; v <= dep; v++) for (int u = -hw; u <= hw; u++) {
            boolean edge = u == -hw || u == hw || v == 1 || v == dep;
            f.set(u, top + 2, v, edge
                ? (Math.floorMod(u + v, 2) == 0 ? Blk.of("mud_brick_wall") : Blk.of("mud_brick_slab[type=bottom]"))
                : B.AIR);
        }
        f.set(hw - 1, top + 2, dep - 1, Blk.of("potted_fern"));
        f.set(-hw + 1, top + 2, dep - 1, Blk.of("azalea"));
        // Ladder up to a hatch in the roof.
        f.set(-hw + 1, top + 1, 2, Blk.of("acacia_trapdoor[facing=" + Blk.FACE[f.d(0)] + ",half=bottom]"));
        // The ladder is set after the storey loop, so with two floors it overwrites the planks at
        // k = 4 and opens a way through the upper floor.
        for (int k = 1; k <= top; k++) f.set(-hw + 1, k, 2, Blk.of("ladder[facing=" + Blk.FACE[f.d(1)] + "]"));
        // Front door, lintel and awning.
        f.set(0, 1, 1, B.AIR);
        f.set(0, 2, 1, B.AIR);
        f.set(0, 3, 1, Blk.of("chiseled_sandstone"));
        // Awning at trim height: wool at v = 0 and slabs at v = -1, held up by the fence posts at
        // u = ±2.
        for (int u = -2; u <= 2; u++) {
            f.set(u, 4, 0, Blk.of(awning + "_wool"));
            f.set(u, 4, -1, Blk.slab("acacia_slab", false));
        }
        for (int s = -1; s <= 1; s += 2) for (int k = 1; k <= 3; k++) f.set(s * 2, k, -1, Blk.of("acacia_fence"));
        // Work station inside.
        f.set(hw - 1, 1, dep - 1, Blk.of(station));
        f.fill(hw - 1, 1, 2, hw - 1, 1, 4, f.stairsTop("acacia_stairs", 1)); // counter
        f.set(-hw + 1, 1, dep - 1, Blk.of("barrel[facing=up]"));
        // Bed on the upper floor if there is one, else on the ground floor.
        int bedY = floors > 1 ? fh + 1 : 1;
        f.set(0, bedY, dep - 1, Blk.of("orange_bed[facing=" + Blk.FACE[f.d(0)] + ",part=head]"));
        f.set(0, bedY, dep - 2, Blk.of("orange_bed[facing=" + Blk.FACE[f.d(0)] + ",part=foot]"));
        // The lantern hangs just under the first storey top at mid-depth.
        f.set(0, fh - 1, dep / 2, Blk.of("lantern[hanging=true]"));
    }

    /**
     * Unlike the other builders, it adds its own parts to p: one each per tree, berry bush and
     * beehive.
     */
    static void orchard(Plan p, Ground g, int cx, int cz, long seed) {
        // A grid of fruit trees on dry ground, some berry bushes, and a beehive to one side.
        Rng r = new Rng(seed);
        for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++) {
            // Trees sit on a 5×5 grid with 4-block spacing and jitter from r.range(-1, 1); the
            // jitter is drawn before the water test, so skipped cells still advance r.
            int tx = cx + i * 4 + r.range(-1, 1), tz = cz + j * 4 + r.range(-1, 1);
            if (g.water(tx, tz) != Ground.NO_WATER) continue;
            Kit.tree(p, g, tx, tz, "fruit", seed + i * 7 + j);
            if (r.chance(0.3)) {
                int bx = tx + 2, bz = tz;
                // The bush sits two blocks toward +x from its tree, and the lambda reads the
                // ground height again.
                p.add(Part.of(Box.around(bx, bz, 0, g.height(bx, bz), g.height(bx, bz) + 1), 30,
                        o -> o.set(bx, g.height(bx, bz) + 1, bz, Blk.of("sweet_berry_bush[age=3]"))));
            }
        }
        int hx = cx + 10, hz = cz;
        // The hive's box spans y 0 to 320 because its height is only looked up inside the lambda.
        p.add(Part.of(Box.around(hx, hz, 0, 0, 320), 30,
                o -> o.set(hx, g.height(hx, hz) + 1, hz, Blk.of("beehive[facing=north,honey_level=3]"))));
    }
}
