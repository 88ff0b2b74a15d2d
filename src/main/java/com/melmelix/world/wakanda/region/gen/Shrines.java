package com.melmelix.world.wakanda.region.gen;

/**
 * The jungle sites: a mossy shrine on a terraced podium and a little jungle ruin, each with a path out to the site's edge.
 **/
final class Shrines {

    private Shrines() {}

    static void build(Plan p, Ground g) {
        Site s = p.site;
        int cx = s.x(), cz = s.z();
        // Element 0 of the survey over radius 6 sets the base height for the parts, labels and
        // terraces.
        int y = Lots.survey(g, cx, cz, 6)[0];
        long seed = s.seed();
        if (s.kind() == Site.Kind.JUNGLE_SHRINE) {
            // The box reaches 20 below the base for the podium fill and 16 above for the shrine
            // and trees.
            p.add(Part.of(Box.around(cx, cz, 9, y - 20, y + 16), 20,
                    o -> shrine(o, g, cx, y, cz, s.dir(), seed)));
            p.spawn("label:jungle_shrine", cx + 0.5, y + 9, cz + 0.5, 0F);
        } else {
            p.add(Part.of(Box.around(cx, cz, 15, y - 12, y + 14), 20,
                    o -> ruin(o, g, cx, y, cz, s.dir(), seed)));
            p.spawn("label:jungle_ruin", cx + 0.5, y + 4, cz + 0.5, 0F);
        }
        // A path from the site out to its edge along its facing, ending at the gate.
        int ex = cx + Blk.dx(s.dir()) * s.r(), ez = cz + Blk.dz(s.dir()) * s.r();
        // Starts 9 blocks out along the facing, at the bottom terrace's approach stairs, so it
        // doesn't cut the podium.
        Kit.path(p, g, cx + Blk.dx(s.dir()) * 9, cz + Blk.dz(s.dir()) * 9, ex, ez,
                2.0, new Blk[] {Kit.PATH, Blk.of("mossy_cobblestone"), Blk.of("coarse_dirt")}, "jungle",
                seed);
        // The gate sits at ground height on the site's edge, where the path ends.
        p.gate = new int[] {ex, g.height(ex, ez), ez};
    }

    /**
     * A weathered full block: mostly one wear level with pockets of the others, deterministic per position.
     */
    static Blk aged(long seed, int x, int y, int z, String first, String second, String third) {
        // The x term takes x * 13 + y so the same x,z at different heights gives a different wear;
        // the result is fixed for each seed and position.
        double r = Rng.unit(seed, x * 13L + y, z);
        return Blk.of(r < 0.45 ? first : r < 0.8 ? second : third);
    }

    /**
     * A mossy terraced podium with approach stairs, a small blackstone shrine on top, campfires and pots, and four corner trees.
     */
    static void shrine(Out o, Ground g, int cx, int y, int cz, int dir, long seed) {
        for (int t = 0; t < 3; t++) { // stone brick terraces, each two blocks narrower
            // Radii 7, 5 and 3 at heights y, y + 1 and y + 2, giving 15, 11 and 7 block squares.
            int r = 7 - t * 2;
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                // Bottom terrace: fill down to the ground and clear the air above.
                if (t == 0) {
                    int h = g.height(cx + dx, cz + dz);
                    // Fills only where the ground lies below y; when h is at or above y this loop
                    // does nothing.
                    for (int yy = y - 1; yy >= h; yy--) o.set(cx + dx, yy, cz + dz, Blk.of("mossy_cobblestone"));
                    // Clears to at least ten above the base, and higher up to the ground when the
                    // terrain rises above that.
                    for (int yy = y + 1; yy <= Math.max(h, y + 10); yy++) o.set(cx + dx, yy, cz + dz, B.AIR);
                }
                o.set(cx + dx, y + t, cz + dz, aged(seed, cx + dx, y + t, cz + dz,
                        "mossy_stone_bricks", "stone_bricks", "cracked_stone_bricks"));
                boolean edge = Math.abs(dx) == r || Math.abs(dz) == r;
                // The seed is offset by the terrace index so each terrace spots its moss
                // differently.
                if (edge && Rng.unit(seed + t, dx, dz) < 0.25)
                    o.set(cx + dx, y + t + 1, cz + dz, Blk.of("moss_carpet"));
            }
            // Approach stairs in front of each terrace.
            for (int u = -1; u <= 1; u++)
                o.set(cx + B.rx(dir, u, r + 1), y + t, cz + B.rz(dir, u, r + 1),
                        Blk.stairs("mossy_stone_brick_stairs", dir + 2 & 3));
        }
        // Top of the third terrace, which sits at y + 2.
        int top = y + 3;
        Frame f = new Frame(o, cx, top, cz, dir);
        Blk st = Blk.of("polished_blackstone"), dark = Blk.of("blackstone");
        // Chiseled stone base.
        f.fill(-1, 0, -1, 1, 0, 1, Blk.of("chiseled_stone_bricks"));
        // Blackstone body with a polished front.
        f.fill(-1, 1, -1, 1, 2, 0, dark);
        f.fill(-1, 1, 1, 1, 1, 1, st);
        f.fill(0, 2, 1, 0, 3, 1, st);
        f.set(-1, 2, 1, Blk.of("polished_blackstone_wall"));
        f.set(1, 2, 1, Blk.of("polished_blackstone_wall"));
        // Upper blackstone tiers.
        f.fill(-1, 3, 0, 1, 4, 0, dark);
        f.fill(-1, 5, 0, 1, 5, 1, st);
        f.set(0, 5, 2, Blk.of("polished_blackstone_slab[type=bottom]")); // cap ridge
        // Buttons on the top corners.
        f.set(-1,6, 0, Blk.of("polished_blackstone_button[face=floor,facing=north]"));
        f.set(1, 6, 0, Blk.of("polished_blackstone_button[face=floor,facing=north]"));
        // Clears beside the cap slab so it stands alone as a ridge.
        f.set(-1, 5, 2, B.AIR);
        f.set(1, 5, 2, B.AIR);
        // Gilded accents.
        f.set(-1, 5, 1, Blk.of("gilded_blackstone"));
        f.set(1, 5, 1, Blk.of("gilded_blackstone"));
        // Walls and a slab beside the shrine.
        f.set(1, 1, -2, Blk.of("polished_blackstone_wall"));
        f.set(2, 1, -1, Blk.of("polished_blackstone_wall"));
        f.set(2, 1, 0, Blk.of("polished_blackstone_slab[type=bottom]"));
        // Campfires on wall posts, with pots, either side.
        for (int s = -1; s <= 1; s += 2) {
            f.set(s * 3, 0, 2, Blk.of("mossy_stone_brick_wall"));
            f.set(s * 3, 1, 2, Blk.of("campfire[lit=true]"));
            f.set(s * 2, 0, 3, Blk.of("decorated_pot"));
        }
        f.set(0, 0, 3, Blk.of("flower_pot"));
        // Four corner trees with persistent leaves.
        for (int side = 0; side < 4; side++) {
            // Each tree stands at a corner of the bottom terrace, 7 and 7 out.
            int vx = cx + B.rx(side, 7, 7), vz = cz + B.rz(side, 7, 7);
            for (int k = 1; k <= 4; k++) o.set(vx, y + k, vz,
                    k == 4 ? Blk.of("jungle_leaves[persistent=true]") : Blk.log("jungle_log", 'y'));
            Kit.canopy(o, vx, y + 4, vz, 2.5, 1, Blk.of("jungle_leaves[persistent=true]"));
        }
    }

    /**
     * A little jungle ruin: rubble, two broken colonnades, low crumbling walls, a buried chamber with a lectern, and trees around it.
     */
    static void ruin(Out o, Ground g, int cx, int y, int cz, int dir, long seed) {
        Rng r = new Rng(seed);
        // Scattered rubble around the site.
        for (int dx = -11; dx <= 11; dx++) for (int dz = -11; dz <= 11; dz++) {
            if (Math.hypot(dx, dz) > 11.5) continue;
            int h = g.height(cx + dx, cz + dz);
            if (Rng.unit(seed, dx, dz) < 0.75)
                o.set(cx + dx, Math.min(h, y), cz + dz, aged(seed, cx + dx, 0, cz + dz,
                        "mossy_stone_bricks", "cracked_stone_bricks", "mossy_cobblestone"));
        }
        Frame f = new Frame(o, cx, y, cz, dir);
        // Two pillar rows, each colonnade broken in its own way.
        for (int a = -1; a <= 1; a += 2) {
            int v = a * 5;
            // Drawn from the shared Rng, so the draws depend on the order of these loops and the
            // trees below.
            int broken = r.nextInt(3);
            for (int u = -4; u <= 4; u++) {
                int au = Math.abs(u);
                // Only columns with |u| of 3 or 4 get legs; the arch spans the middle at levels 6
                // and 7.
                int colH = au >= 3 ? 6 : 0;
                for (int k = 1; k <= 7; k++) {
                    boolean leg = au >= 3 && k <= colH, arch = k == 7 || (k == 6 && au == 2);
                    if (!(leg || arch)) continue;
                    if (broken == 0 && u > 1 && k > 3) continue; // fallen end
                    if (broken == 1 && (k == 7 && au <= 1)) continue; // collapsed arch middle
                    f.set(u, k, v, aged(seed, u, k, v,
                            "mossy_stone_bricks", "stone_bricks", "cracked_stone_bricks"));
                }
                // Fallen blocks beside the broken end.
                if (broken == 0 && u == 3) f.set(3, 1, v + 2, Blk.of("mossy_cobblestone"));
                if (broken == 0 && u == 4) f.set(4, 1, v + 2, Blk.of("mossy_stone_brick_slab[type=bottom]"));
            }
        }
        // Crumbling low walls on both sides.
        for (int s = -1; s <= 1; s += 2) for (int v = -4; v <= 4; v++) {
            int h = 1 + (int) (Rng.unit(seed + 7, s, v) * 3);
            for (int k = 1; k <= h; k++)
                f.set(s * 7, k, v, aged(seed, s, k, v,
                        "mossy_stone_bricks", "cracked_stone_bricks", "mossy_cobblestone"));
        }
        // Buried chamber under the site centre, roofed with mossy stone bricks.
        f.fill(-3, -6, -3, 3, -1, 3, B.AIR);
        f.walls(-4, -6, -4, 4, -1, 4, Blk.of("mossy_stone_bricks"));
        f.fill(-4, -7, -4, 4, -7, 4, Blk.of("stone_bricks"));
        f.fill(-4, 0, -4, 4, 0, 4, Blk.of("mossy_stone_bricks")); // roof
        // Each step goes down one level and forward one row; air above and in front keeps headroom
        // for the shell placed earlier.
        for (int k = 1; k <= 6; k++) for (int u = -1; u <= 1; u++) { // stair well: carve, not just overwrite
            f.set(u, -k + 1, 4 - k + 1, B.AIR);
            f.set(u, -k, 4 - k + 1, f.stairs("stone_brick_stairs", 0));
            f.set(u, -k + 1, 5 - k, B.AIR);
        }
        for (int u = -1; u <= 1; u++) { // opening in the roof over the stairs
            f.set(u, 0, 4, B.AIR);
            f.set(u, 0, 3, B.AIR);
        }
        f.set(-2, -6, -2, Blk.of("lectern[facing=" + Blk.FACE[f.d(0)] + "]"));
        f.set(2, -6, -2, Blk.of("decorated_pot"));
        f.set(2, -6, 2, Blk.of("decorated_pot"));
        // A lantern on the side wall.
        f.set(-3, -4, 0, Blk.of("soul_lantern"));
        f.set(0, -5, -4, Blk.of("cracked_stone_bricks")); // lit window in the back wall
        f.set(0, -4, -4, Blk.of("light_blue_stained_glass"));
        f.set(0, -4, -5, Blk.of("sea_lantern"));
        f.set(-1, -4, -4, Blk.of("cracked_stone_bricks"));
        f.set(1, -4, -4, Blk.of("cracked_stone_bricks"));
        // Trees around the ruin, clear of the chamber.
        for (int i = 0; i < 3; i++) {
            int tx = cx + r.range(-10, 10), tz = cz + r.range(-10, 10);
            // Trees inside 5 of the centre are skipped rather than redrawn, so there can be fewer
            // than three.
            if (Math.abs(tx - cx) <= 5 && Math.abs(tz - cz) <= 5) continue;
            Kit.drawTree(o, tx, g.height(tx, tz) + 1, tz, "jungle", seed + i);
        }
    }
}
