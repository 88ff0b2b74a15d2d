package com.melmelix.world.wakanda.region.gen;

/** Builds the herb sanctuary: a domed chamber with an optional sky-hole, a pool, herb beds, and a portal yard before it. */
final class HerbSanctuary {
    private HerbSanctuary() {
    }

    static final Blk HERB = Blk.of("melmelix:heart_herb");

    /** Raises the sanctuary dome and its portal yard, lays the path out and sets the gate at its end. */
    static void build(Plan p, Ground g) {
        Site s = p.site;
        int cx = s.x();
        int cz = s.z();
        int dir = s.dir();
        // The floor level is sampled 26 blocks out along the facing direction, under the portal
        // yard rather than at the dome centre, so the dome floor matches the yard it opens onto.
        int floor = g.height(cx + Blk.dx(dir) * 26, cz + Blk.dz(dir) * 26) + 1;
        int R = 17;
        int H = 13;
        int top = Lots.survey(g, cx, cz, 3)[5];
        // The sky-hole is cut only when the surveyed top lies fewer than 14 blocks above the dome
        // crown (floor + H), so a deep overburden keeps a closed roof.
        boolean oculus = top - (floor + H) < 14;
        long seed = s.seed();
        // The box reaches 3 below the floor for the foundation and 2 above the higher of the
        // surveyed top and the dome crown plus 4, so both the mound and the sky-hole shaft fit
        // inside it.
        Box box = Box.around(cx, cz, R + 4, floor - 3, Math.max(top, floor + H + 4) + 2);
        Part.field(p, box, 5, (x, y, z) -> {
            int dx = x - cx;
            int dz = z - cz;
            int k = y - floor;
            double r = Math.hypot(dx, dz);
            // the dome profile, wobbled by angle and height
            double wob = Math.sin(Math.atan2(dz, dx) * 5 + seed % 7) * 0.9
                    + Math.sin(k * 0.5) * 0.4;
            // Ellipsoid profile: radius is (R + wob) at floor level and shrinks to 0 at k = H; for
            // example, at k = 6 with no wobble it is about 17 * sqrt(1 - (6/13)^2), or about 15.1.
            double dome = Math.sqrt(Math.max(0, 1 - Math.pow(Math.max(0, k) / (double) H, 2))) * (R + wob);
            int h = g.height(x, z);
            // The roof line is the higher of the terrain and two blocks above the crown, so the
            // sky-hole always breaks through to open air.
            int roof = Math.max(h, floor + H + 2);
            // This test comes before the foundation cutoff and the other checks so that the
            // sky-hole can carve through terrain above the dome.
            if (oculus && r < 2.6 && k > 2 && y <= roof + 1) {
                return y >= roof - 1 && r > 1.6 ? Blk.of("moss_block") : B.AIR; // sky-hole at the crown
            }
            if (k < -2) {
                return null; // leave everything below the foundation untouched
            }
            boolean inside = k >= 0 && k < H && r < dome;
            // stone foundation where the terrain lies below the floor
            if (y > h && k < 0 && r < R + 2) {
                return Blk.of("stone");
            }
            if (y > h && !inside) {
                // The outer mound uses a ring 2.5 blocks wider and 3 blocks taller than the dome,
                // so earth covers the shell wherever the ground lies lower.
                double outerR = (R + 2.5) * Math.sqrt(Math.max(0, 1 - Math.pow(Math.max(0, k) / (double) (H + 3), 2)));
                if (k >= 0 && r < outerR) {
                    // The radius one layer higher marks the outer surface: cells within 0.5 of it
                    // become grass, while deeper cells get cobble or dirt.
                    double up = (R + 2.5) * Math.sqrt(Math.max(0, 1 - Math.pow(Math.max(0, k + 1) / (double) (H + 3), 2)));
                    return r >= up - 0.5 ? Blk.of("grass_block")
                            : Rng.unit(seed, x * 3L + y, z) < 0.5 ? Blk.of("mossy_cobblestone") : Blk.of("dirt");
                }
                return null; // open air outside the mound stays as it is
            }
            // Only from k = 2 upward is the interior cleared; the floor layers k = 0 and k = 1 are
            // decided in the interior branches below.
            if (y > h && k >= 2) {
                return B.AIR; // clear the interior above the terrain
            }
            if (!inside) {
                // shell: moss at the base, mixed stone above
                if (k >= -2 && r < dome + 1.6 && k <= H + 1) {
                    double v = Rng.unit(seed, x * 7L + y, z);
                    return k <= 0 ? Blk.of("moss_block") : v < 0.08 ? Blk.of("amethyst_block")
                            : v < 0.4 ? Blk.of("mossy_cobblestone") : v < 0.7 ? Blk.of("stone") : Blk.of("tuff");
                }
                return null;
            }
            // --- interior ---
            if (k == 0) {
                if (r < 3.2) {
                    return Blk.of("chiseled_stone_bricks"); // central dais
                }
                if (Math.abs(r - 9) < 0.7 || (r > 3 && r < 15 && (dx == 0 || dz == 0))) {
                    return Blk.of("mossy_stone_bricks"); // ring path and cross paths
                }
                // pool off to one side
                double px = dx + Blk.dx(dir + 1) * 10;
                double pz = dz + Blk.dz(dir + 1) * 10;
                if (Math.hypot(px, pz) < 3.6) {
                    return B.WATER;
                }
                return Blk.of("moss_block");
            }
            if (k == 1) {
                if (r < 3.2) {
                    return r < 1 ? Blk.of("polished_andesite") : Blk.of("stone_brick_slab[type=bottom]");
                }
                double px = dx + Blk.dx(dir + 1) * 10;
                double pz = dz + Blk.dz(dir + 1) * 10;
                if (Math.hypot(px, pz) < 3.6) {
                    return Math.hypot(px, pz) < 2.4 && Rng.unit(seed, x, z) < 0.4 ? Blk.of("lily_pad") : B.AIR;
                }
                boolean path = Math.abs(r - 9) < 0.7 || (r > 3 && r < 15 && (dx == 0 || dz == 0));
                if (path) {
                    return B.AIR;
                }
                if (r > 4 && r < 8.2) {
                    return Rng.unit(seed + 3, x, z) < 0.55 ? HERB : Blk.of("moss_carpet");
                }
                if (r >= 9.8 && r < 15) {
                    double v = Rng.unit(seed + 4, x, z);
                    return v < 0.25 ? HERB : v < 0.4 ? Blk.of("fern") : v < 0.5 ? Blk.of("azalea")
                            : v < 0.56 ? Blk.of("moss_carpet") : B.AIR;
                }
                return B.AIR;
            }
            if (k == 2 && r < 1) {
                return HERB; // heart herb on the centre of the dais
            }
            // Cells within 1.2 of the inner dome wall get sparse glow lichen instead of plain air.
            if (r > dome - 1.2) {
                double v = Rng.unit(seed + 5, x * 3L + y, z);
                return v < 0.18 ? Blk.of("glow_lichen[down=false,up=false,north=true,south=true,east=true,west=true]") : B.AIR;
            }
            // froglight ring just below the ceiling
            if (k == H - 3 && Math.abs(r - 8) < 0.6 && Math.floorMod(dx * 3 + dz, 5) == 0) {
                return Blk.of("pearlescent_froglight");
            }
            return B.AIR;
        });
        // portal yard in front of the dome, facing back toward it
        p.add(Part.of(Box.around(cx + Blk.dx(dir) * 21, cz + Blk.dz(dir) * 21, 8, floor - 2, floor + 9), 20, o ->
                HerbSanctuary.portal(o, g, new Frame(o, cx + Blk.dx(dir) * (R + 9), floor,
                                cz + Blk.dz(dir) * (R + 9), dir + 2 & 3), R)));
        // markers: a cleric inside, a label at the portal yard
        p.spawn("villager:cleric:jungle", cx + 0.5 + Blk.dx(dir) * 5, floor + 1, cz + 0.5 + Blk.dz(dir) * 5, 0);
        p.spawn("label:herb_sanctuary", cx + 0.5 + Blk.dx(dir) * (R + 9), floor + 5, cz + 0.5 + Blk.dz(dir) * (R + 9), 0);
        int ex = cx + Blk.dx(dir) * s.r();
        int ez = cz + Blk.dz(dir) * s.r();
        // The path starts at R + 11, just past the yard, and runs to the site edge at s.r(); the
        // gate takes the terrain height there.
        Kit.path(p, g, cx + Blk.dx(dir) * (R + 11), cz + Blk.dz(dir) * (R + 11), ex, ez, 3,
                new Blk[]{Blk.of("mossy_stone_bricks"), Blk.of("stone_bricks"), Kit.PATH}, "jungle", seed);
        p.gate = new int[]{ex, g.height(ex, ez), ez};
    }

    /**
     * Builds the portal yard: a brick floor, walls that follow the terrain, an open arch at the front,
     * wall pillars topped with campfires and banners beside the arch.
     */
    static void portal(Out o, Ground g, Frame f, int R) {
        // floor, walls and the open arch
        for (int v = 0; v <= 10; v++) {
            for (int u = -3; u <= 3; u++) {
                int x = f.wx(u, v);
                int z = f.wz(u, v);
                int h = g.height(x, z);
                for (int k = -1; k <= 6; k++) {
                    // The opening is 3 wide for k 1 to 3 and narrows to one cell at k = 4, forming
                    // a pointed arch; it is carved along every v.
                    boolean inner = Math.abs(u) <= 1 && k >= 1 && k <= 3 || Math.abs(u) <= 0 && k == 4;
                    if (k == -1 || k == 0) {
                        f.set(u, k, v, k == 0 && Math.abs(u) <= 1 ? Blk.of("mossy_stone_bricks") : Blk.of("stone_bricks"));
                    } else if (inner) {
                        f.set(u, k, v, B.AIR);
                    } else if (f.y + k > h + 1 && v != 0) {
                        continue;
                    } else {
                        f.set(u, k, v, Math.abs(u) == 2 && v % 3 == 0 && k == 2 ? Blk.of("soul_lantern")
                                : v == 0 ? k == 5 && Math.abs(u) <= 1 ? Blk.of("chiseled_stone_bricks") : Blk.of("stone_bricks")
                                : Blk.of("mossy_stone_bricks"));
                    }
                }
            }
        }
        // wall pillars topped with campfires, banners either side of the arch
        for (int s = -1; s <= 1; s += 2) {
            for (int k = 1; k <= 7; k++) {
                f.set(s * 4, k, 0, k == 7 ? Blk.of("campfire[lit=true]") : Blk.of("stone_brick_wall"));
            }
            // The banners hang at v = -1, just outside the front face, facing f.d(2).
            f.set(s * 2, 4, -1, Blk.of("purple_wall_banner[facing=" + Blk.FACE[f.d(2)] + "]"));
        }
        f.set(0, 6, 0, Blk.of("purple_glazed_terracotta"));
    }
}
