package com.melmelix.world.wakanda.region.gen;

final class MiningTown {
    private MiningTown() {}

    static final String[] PROFS = {"toolsmith", "armorer", "mason", "weaponsmith", "butcher", "cleric", "librarian"};

    static void build(Plan p, Ground g) {
        Site s = p.site;
        Rng rng = new Rng(s.seed());
        int cx = s.x(), cz = s.z(), dir = s.dir();
        // Slot 0 of the survey is used as the base height for the yard, mill, tower and viaduct.
        int y0 = Lots.survey(g, cx, cz, 20)[0];
        long seed = s.seed();

        // open yard with rails, ore piles and a gantry crane
        p.add(Part.of(Box.around(cx, cz, 24, y0 - 26, y0 + 30), Part.GRADE, o -> yard(o, g, cx, y0, cz, dir, seed)));
        // smelting mill behind the yard
        int mx = cx + B.rx(dir, 0, -16), mz = cz + B.rz(dir, 0, -16);
        // The mill centre is 16 blocks back from the site centre along the site direction.
        p.add(Part.of(Box.around(mx, mz, 20, y0 - 2, y0 + 32), Part.BUILD, o -> mill(new Frame(o, mx, y0, mz, dir), seed)));
        // one villager in the yard, one in the mill
        Kit.villager(p, cx + 0.5, y0 + 1, cz + 0.5, "toolsmith", "savanna", 0);
        Kit.villager(p, mx + 0.5, y0 + 1, mz + 0.5, "armorer", "savanna", 0);

        // two worker rows on each side of the yard, only where the ground is flat enough
        int made = 0;
        for (int side = -1; side <= 1; side += 2)
            for (int row = 0; row < 2; row++) {
                // Rows sit 30 and 46 blocks out on either side of the yard centre, e.g. side -1,
                // row 1 gives u0 = -46.
                int u0 = side * (30 + row * 16);
                int rx = cx + B.rx(dir, u0, 0), rz = cz + B.rz(dir, u0, 0);
                int[] sv = Lots.survey(g, rx, rz, 14);
                // Skip a lot when survey slots 2 or 3 are positive or its height spread (slot 1)
                // exceeds 12; skipped rows still leave made unchanged, so professions keep cycling
                // without gaps.
                if (sv[2] > 0 || sv[3] > 0 || sv[1] > 12) continue;
                int ry = sv[0];
                // Front direction is turned a quarter clockwise or counter-clockwise depending on
                // the side, so both sides face the yard.
                int fd = side > 0 ? dir + 3 & 3 : dir + 1 & 3; // front turned toward the yard
                // Drawn here in build order, not inside the lambda, so each row's seed is fixed
                // when the plan is made, however late the part is drawn.
                long rs = rng.nextLong();
                p.add(Part.of(Box.around(rx, rz, 18, ry - 26, ry + 16), Part.BUILD, o -> row(o, g, rx, ry, rz, fd, rs)));
                // Houses sit at u = -6, 0, 6 along the row frame, matching the house centres in
                // row().
                for (int i = 0; i < 3; i++) // one villager per house
                    Kit.villager(p, rx + 0.5 + B.rx(fd, (i - 1) * 6, 0), ry + 1,
                            rz + 0.5 + B.rz(fd, (i - 1) * 6, 0), PROFS[made++ % PROFS.length], "savanna", 0);
            }

        // water tower by the yard corner, viaduct out to the site edge
        int wx = cx + B.rx(dir, 20, -20), wz = cz + B.rz(dir, 20, -20);
        p.add(Part.of(Box.around(wx, wz, 5, y0 - 26, y0 + 24), Part.BUILD, o -> waterTower(o, g, wx, y0, wz)));
        int vx0 = cx + B.rx(dir, 0, -26), vz0 = cz + B.rz(dir, 0, -26);
        // The viaduct runs from just behind the mill out to the site radius, at the yard height
        // plus 8.
        int vx1 = cx + B.rx(dir, 0, -s.r()), vz1 = cz + B.rz(dir, 0, -s.r());
        viaduct(p, g, vx0, vz0, vx1, vz1, y0 + 8);
        int ex = cx + B.rx(dir, 0, s.r()), ez = cz + B.rz(dir, 0, s.r());
        Kit.path(p, g, cx + B.rx(dir, 0, 25), cz + B.rz(dir, 0, 25), ex, ez, 6,
                new Blk[]{Blk.of("gravel"), Blk.of("andesite"), Blk.of("cobblestone")}, "dark_oak", seed);
        // The gate is the far end of the front path, taken at ground height.
        p.gate = new int[]{ex, g.height(ex, ez), ez};
    }

    /** The open industrial yard: mixed gravel ground, three rail tracks,
     *  ore piles, barrel stacks and a gantry crane. */
    static void yard(Out o, Ground g, int cx, int y, int cz, int dir, long seed) {
        Blk[] ground = {Blk.of("gravel"), Blk.of("andesite"), Blk.of("cobblestone"), Blk.of("tuff"), Blk.of("gravel")};
        for (int dx = -22; dx <= 22; dx++)
            for (int dz = -22; dz <= 22; dz++) {
                int h = g.height(cx + dx, cz + dz);
                // Fill down from just under the yard floor to the ground, but never more than 26
                // below, matching the part box floor.
                for (int yy = y - 1; yy >= h && yy >= y - 26; yy--) o.set(cx + dx, yy, cz + dz, Blk.of("cobblestone"));
                // Ground block is picked per column from the seeded noise; gravel appears twice,
                // so it is twice as likely.
                o.set(cx + dx, y, cz + dz, ground[(int) (Rng.unit(seed, dx, dz) * ground.length)]);
                // Clear at least 3 blocks above the floor and up to the terrain top, capped 30
                // above, matching the box top.
                for (int yy = y + 1; yy <= Math.min(Math.max(h, y + 3), y + 30); yy++)
                    o.set(cx + dx, yy, cz + dz, B.AIR);
            }
        Frame f = new Frame(o, cx, y, cz, dir);
        // rail tracks at u = -7, 0, 7 on plank beds
        for (int t = -1; t <= 1; t++) { int u = t * 7;
            for (int v = -20; v <= 20; v++) {
                f.set(u, 0, v, Blk.of("spruce_planks"));
                // Rail shape follows frame direction parity, so tracks always run along v.
                f.set(u, 1, v, Blk.of("rail[shape=" + ((f.dir & 1) == 0 ? "north_south" : "east_west") + "]"));
            }
            f.set(u, 1, 20, Blk.of("iron_block")); // buffer stop at the end of the track
        }
        // ore piles between the tracks
        for (int t = -1; t <= 0; t++) { int u = t * 7 + 3;
            for (int v = -10; v <= 10; v += 10)
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) { int hh = 3 - Math.max(Math.abs(dx), Math.abs(dz));
                    for (int k = 1; k <= hh; k++) { double r = Rng.unit(seed + v, dx * 3 + k, dz);
                        // About 25% ore, 35% raw iron and 40% gravel per block.
                        f.set(u + dx, k, v + dz, r < 0.25 ? GreatMound.ORE : r < 0.6 ? Blk.of("raw_iron_block") : Blk.of("gravel")); } }
        }
        // barrel stacks along one side
        for (int v = -16; v <= 16; v += 4) { f.set(10, 1, v, Blk.of("barrel[facing=up]")); f.set(11, 1, v, Blk.of("barrel[facing=up]")); f.set(10, 2, v, Blk.of("barrel[facing=up]")); }
        // gantry crane: iron legs, top beam, yellow trolley, chain with a hanging weight
        for (int s = -1; s <= 1; s += 2) {
            for (int k = 1; k <= 11; k++) { f.set(s * 10, k, -2, Blk.of("iron_block")); f.set(s * 10, k, 2, Blk.of("iron_block")); }
            f.set(s * 10, 6, -1, Blk.of("iron_bars")); f.set(s * 10, 6, 1, Blk.of("iron_bars")); f.set(s * 10, 6, 0, Blk.of("iron_bars"));
        }
        for (int u = -10; u <= 10; u++) { f.set(u, 12, -2, Blk.of("iron_block")); f.set(u, 12, 2, Blk.of("iron_block")); f.set(u, 12, 0, Blk.of("iron_trapdoor[facing=north,half=bottom]")); }
        f.fill(1, 11, -1, 3, 12, 1, Blk.of("yellow_concrete"));
        for (int k = 5; k <= 10; k++) f.set(2, k, 0, Blk.of("chain"));
        f.set(2, 4, 0, Blk.of("heavy_core"));
        for (int a = 0; a < 4; a++) Kit.lamp(o, cx + B.rx(a, 21, 21), y + 1, cz + B.rz(a, 21, 21), "cobblestone_wall", false);
    }

    /** Smelting mill: brick hall with a saw-tooth copper roof, blast furnaces
     *  with hoppers, two chimneys and an inclined conveyor on the side. */
    static void mill(Frame f, long seed) {
        int hw = 9, d0 = -9, d1 = 2, h = 14;
        for (int u = -hw; u <= hw; u++)
            for (int v = d0; v <= d1; v++) {
                boolean edge = Math.abs(u) == hw || v == d0 || v == d1;
                f.set(u, 0, v, Blk.of("polished_andesite"));
                for (int k = 1; k <= h; k++) {
                    // Interior gallery grate at height 7 stops short of the side walls and the
                    // front four rows.
                    if (!edge) { f.set(u, k, v, k == 7 && Math.abs(u) < hw - 1 && v < d1 - 3 ? Blk.of("waxed_copper_grate") : B.AIR); continue; } // hollow interior with a grate gallery
                    // Piers fall where u mod 4 is 1, e.g. u = -7, -3, 1, 5, plus both end walls.
                    boolean pier = Math.floorMod(u, 4) == 1 || Math.abs(u) == hw;
                    Blk b = pier ? Blk.of("deepslate_bricks") : k % 7 == 0 ? Blk.of("polished_deepslate") : k % 7 >= 3 && k % 7 <= 5 ? Blk.of("glass_pane") : Blk.of("bricks");
                    f.set(u, k, v, b);
                }
            }
        // saw-tooth copper roof over the hall
        for (int u = -hw; u <= hw; u++)
            for (int v = d0; v <= d1; v++) { int tooth = Math.floorMod(v - d0, 4);
                f.set(u, h + 1, v, tooth == 3 ? Blk.of("glass") : Blk.of("waxed_weathered_cut_copper"));
                if (tooth >= 1 && tooth <= 2) f.set(u, h + 2, v, tooth == 2 ? Blk.of("waxed_weathered_cut_copper_slab[type=bottom]") : Blk.of("waxed_weathered_cut_copper")); }
        // front doorway; blast furnaces with hoppers along the back wall
        for (int u = -2; u <= 2; u++) for (int k = 1; k <= 5; k++) f.set(u, k, d1, B.AIR);
        for (int u = -6; u <= 6; u += 3) { f.set(u, 1, d0 + 1, Blk.of("blast_furnace[facing=" + Blk.FACE[f.d(0)] + ",lit=true]")); f.set(u, 2, d0 + 1, Blk.of("hopper")); }
        // two brick chimneys topped with smoking campfires
        for (int s = -1; s <= 1; s += 2) { for (int k = h + 1; k <= h + 14; k++) f.set(s * 6, k, d0 + 2, k % 5 == 0 ? Blk.of("polished_deepslate") : Blk.of("bricks")); f.set(s * 6, h + 15, d0 + 2, Blk.of("campfire[lit=true]")); }
        // inclined conveyor: stone slabs on iron, with railing and bar supports
        for (int k = 0; k <= 9; k++) { int u = hw + 1 + (9 - k);
            for (int v = -2; v <= -1; v++) { f.set(u, k + 1, v, Blk.of("smooth_stone_slab[type=bottom]")); f.set(u, k, v, Blk.of("iron_block")); }
            f.set(u, k + 2, -3, Blk.of("iron_bars"));
            if (k % 3 == 0) for (int yy = k - 1; yy >= 1; yy--) f.set(u, yy, -2, Blk.of("iron_bars")); }
        // Cut where the conveyor top meets the wall at height 11.
        f.set(hw, 11, -2, B.AIR); f.set(hw, 11, -1, B.AIR); // conveyor opening in the side wall
        f.set(0, 6, -3, Blk.of("lantern[hanging=true]"));
    }

    /** Worker row: three two-storey houses side by side with awnings in front,
     *  under one copper gable roof. */
    static void row(Out o, Ground g, int cx, int y, int cz, int dir, long seed) {
        Rng r = new Rng(seed);
        B.pad(o, g, cx - 11, cz - 11, cx + 11, cz + 11, y, Blk.of("cobblestone"), Blk.of("cobblestone"), 14); // level the lot
        Frame f = new Frame(o, cx, y, cz, dir);
        String[] walls = {"bricks", "terracotta", "brown_terracotta", "mud_bricks"};
        for (int i = -1; i <= 1; i++) { int u0 = i * 6;
            // Offset by house index so neighbours differ unless the random draws cancel it.
            String wall = walls[(i + 1 + r.nextInt(4)) % walls.length]; // each house gets a random wall material
            for (int u = u0 - 3; u <= u0 + 3; u++)
                for (int v = -4; v <= 4; v++) {
                    boolean edge = Math.abs(u - u0) == 3 || Math.abs(v) == 4;
                    f.set(u, 0, v, Blk.of("spruce_planks"));
                    for (int k = 1; k <= 8; k++) {
                        if (!edge) { f.set(u, k, v, k == 4 ? Blk.of("spruce_planks") : B.AIR); continue; }
                        // Glass panes only one block either side of the door column, on both floor
                        // levels.
                        Blk b = Math.abs(u - u0) == 3 ? Blk.of("deepslate_bricks") : k == 4 || k == 8 ? Blk.of("polished_deepslate") : (k == 2 || k == 6) && Math.abs(u - u0) == 1 ? Blk.of("glass_pane") : Blk.of(wall);
                        f.set(u, k, v, b);
                    }
                }
            // front door; awning with an iron railing above
            f.set(u0, 1, 4, B.AIR); f.set(u0, 2, 4, B.AIR);
            f.set(u0, 3, 4, Blk.of("chiseled_deepslate"));
            for (int u = u0 - 2; u <= u0 + 2; u++) {
                f.set(u, 4, 5, Blk.of("spruce_slab[type=top]")); f.set(u, 5, 6, Blk.of("iron_bars"));
            }
            f.set(u0, 5, 4, B.AIR); f.set(u0, 6, 4, B.AIR); // upper-floor door onto the awning
            // bed on the upper floor
            f.set(u0 + 2, 5, -2, Blk.of("brown_bed[facing=" + Blk.FACE[f.d(2)] + ",part=head]"));
            f.set(u0 + 2, 5, -1, Blk.of("brown_bed[facing=" + Blk.FACE[f.d(2)] + ",part=foot]"));
            // ground floor: furnace and crafting table at the back, ladder to the upper floor
            f.set(u0 + 2, 1, -3, Blk.of("furnace[facing=" + Blk.FACE[f.d(0)] + ",lit=false]"));
            f.set(u0 - 2, 1, -3, Blk.of("crafting_table"));
            for (int k = 1; k <= 4; k++) f.set(u0 - 2, k, 2, Blk.of("ladder[facing=" + Blk.FACE[f.d(1)] + "]"));
            f.set(u0, 3, 0, Blk.of("lantern[hanging=true]"));
        }
        // copper gable roof over the whole row, on a frame turned a quarter
        Roofs.gable(new Frame(o, cx, y, cz, dir + 1 & 3), -5, -10, 5, 10, 9, "waxed_weathered_cut_copper", Blk.of("bricks"), 1);
    }

    static void waterTower(Out o, Ground g, int cx, int y, int cz) {
        for (int s = -1; s <= 1; s += 2) for (int t = -1; t <= 1; t += 2) { int x = cx + s * 3, z = cz + t * 3;
            // Legs run from the ground up to 12 above the yard floor.
            for (int yy = g.height(x, z); yy <= y + 12; yy++) o.set(x, yy, z, Blk.of("iron_block")); }
        for (int k = 13; k <= 19; k++)
            for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
                if (B.onRing(dx, dz, 4)) o.set(cx + dx, y + k, cz + dz, k % 3 == 0 ? Blk.of("stripped_spruce_log[axis=y]") : Blk.of("waxed_oxidized_cut_copper"));
                else if (B.inDisc(dx, dz, 4)) o.set(cx + dx, y + k, cz + dz, k == 13 ? Blk.of("waxed_oxidized_cut_copper") : B.WATER);
            }
        B.cone(o, cx, y + 20, cz, 4.6, 3, Blk.of("waxed_oxidized_cut_copper"));
        for (int k = 1; k <= 19; k++) o.set(cx + 5, y + k, cz, Blk.of("ladder[facing=east]"));
        // Extra column under the ladder so it has something to stand on.
        for (int yy = g.height(cx + 4, cz); yy <= y + 12; yy++) o.set(cx + 4, yy, cz, Blk.of("iron_block"));
    }

    /** Level rail viaduct between two points, split into parts of about 16
     *  blocks, with pier columns every 12 blocks along the span. */
    static void viaduct(Plan p, Ground g, int ax, int az, int bx, int bz, int y) {
        double len = Math.hypot(bx - ax, bz - az);
        // At least one segment, even for a zero-length span.
        int n = Math.max(1, (int) Math.ceil(len / 16));
        for (int i = 0; i < n; i++) {
            // Segment ends are distances along the line, e.g. len 40 gives n = 3 and cuts at about
            // 13.3 and 26.7.
            double ta = i * len / n, tb = (i + 1) * len / n;
            // A zero length here divides by zero and makes the direction NaN.
            double vx = (bx - ax) / len, vz = (bz - az) / len;
            int x0 = (int) Math.round(ax + vx * ta), z0 = (int) Math.round(az + vz * ta);
            int x1 = (int) Math.round(ax + vx * tb), z1 = (int) Math.round(az + vz * tb);
            // Box floor is 64 above the world minimum, so pier blocks below it fall outside the
            // box.
            Box box = new Box(Math.min(x0, x1) - 3, g.minY() + 64, Math.min(z0, z1) - 3, Math.max(x0, x1) + 3, y + 4, Math.max(z0, z1) + 3);
            p.add(Part.of(box, Part.BUILD, o -> {
                for (int x = box.x0(); x <= box.x1(); x++)
                    for (int z = box.z0(); z <= box.z1(); z++) {
                        // t is the distance along the span, d the sideways distance from its
                        // centre line.
                        double t = (x - ax) * vx + (z - az) * vz, d = Math.abs(-(x - ax) * vz + (z - az) * vx);
                        // The half-block margin lets neighbouring segments overlap so no gap
                        // appears at a cut.
                        if (t < ta - .5 || t > tb + .5 || d > 2.5) continue;
                        int h = g.height(x, z); boolean edge = d > 1.5; int ti = (int) Math.round(t);
                        o.set(x, y, z, edge ? Blk.of("iron_block") : Blk.of("polished_deepslate"));
                        o.set(x, y + 1, z, edge ? Blk.of("iron_bars") : d < .6 ? Blk.of("rail[shape=" + (Math.abs(vx) > Math.abs(vz) ? "east_west" : "north_south") + "]") : B.AIR);
                        o.set(x, y + 2, z, edge && ti % 4 == 0 ? Blk.of("iron_bars") : B.AIR);
                        if (edge && ti % 4 == 2) o.set(x, y - 1, z, Blk.of("iron_bars"));
                        // Piers fall where the rounded distance is a multiple of 12, across the
                        // deck's full width.
                        if (Math.floorMod(ti, 12) == 0 && d <= 2.5) // pier column every 12 blocks
                            for (int yy = y - 1; yy >= h; yy--) o.set(x, yy, z, (y - yy) % 6 == 0 ? Blk.of("polished_deepslate") : Blk.of("deepslate_bricks"));
                    }
            }));
        }
    }

}
