package com.melmelix.world.wakanda.region.gen;

/**
 * The Jabari village: a great hall on a levelled hilltop terrace, a fire pit
 * before it, huts scattered around it on their own terraces, goats on the
 * slopes and an overlook reached by a rope bridge.
 */
final class Jabari {

    private Jabari() {
    }

    static final String[] PROFS = {"weaponsmith", "armorer", "toolsmith",
            "butcher", "leatherworker", "shepherd", "mason"};

    /**
     * Lays out the whole village around the site centre in a fixed order: hall terrace, hall, fire
     * pit, up to nine huts, goats, overlook with bridge, then the gate path. Every random draw
     * comes from one Rng seeded by the site, so the same seed rebuilds the same village;
     * reordering or adding draws shifts every later placement.
     */
    static void build(Plan p, Ground g) {
        Site s = p.site;
        Rng rng = new Rng(s.seed());
        Lots lots = new Lots();
        int cx = s.x(), cz = s.z(), dir = s.dir();
        int y0 = Lots.survey(g, cx, cz, 14)[0];

        // Great hall, centred on the site, its door turned back toward the site's direction.
        final int hallHalf = 7, hallLen = 29;
        int ox = cx + B.rx(dir, 0, hallLen / 2);
        int oz = cz + B.rz(dir, 0, hallLen / 2);
        // Adding 2 and masking with 3 turns a four-way direction half a turn, so 1 becomes 3 and 3
        // becomes 1; the hall therefore faces back toward the site's direction.
        int hdir = (dir + 2) & 3;
        // the hilltop around the hall is levelled into a terrace
        p.add(Part.of(Box.around(cx, cz, 24, y0 - 26, y0 + 44), 0,
                o -> terrace(o, g, cx - 21, cz - 21, cx + 21, cz + 21, y0, s.seed())));
        p.add(Part.of(Box.around(cx, cz, 20, y0, y0 + 40), 20,
                o -> greatHall(new Frame(o, ox, y0, oz, hdir), hallHalf, hallLen)));
        Kit.villager(p, cx + 0.5, y0 + 1, cz + 0.5, "armorer", "snow", 0);
        Kit.villager(p, cx + 2.5, y0 + 1, cz - 3.5, "weaponsmith", "snow", 0);

        // the fire pit in front of the hall
        int fx = cx + B.rx(dir, 0, hallLen / 2 + 8);
        int fz = cz + B.rz(dir, 0, hallLen / 2 + 8);
        int fy = Lots.survey(g, fx, fz, 5)[0];
        // The fire pit is only built when its spot is free; the gate path further down still
        // starts from fx and fz either way.
        if (lots.free(fx, fz, 5, 0)) {
            lots.add(fx, fz, 6, fy);
            Kit.firePit(p, g, fx, fz, fy, "cobbled_deepslate_wall",
                    "stripped_spruce_log");
        }
        // The hall terrace is claimed with radius 22 after the fire pit on its rim and before any
        // hut is tried, so the free checks below keep huts off the levelled hilltop.
        lots.add(cx, cz, 22, y0);

        // huts placed around the hall in every direction
        int made = 0;
        // At most 40 tries and at most nine huts; rejected spots simply burn an attempt, so a
        // steep or crowded site can end with fewer huts.
        for (int attempt = 0; attempt < 40 && made < 9; attempt++) {
            double a = rng.nextDouble() * Math.PI * 2;
            // Hut centres fall 32 to 58 blocks out, which keeps them outside the hall terrace,
            // whose rim is 21 blocks from the centre.
            int d = rng.range(32, 58);
            int hx = cx + (int) Math.round(Math.cos(a) * d);
            int hz = cz + (int) Math.round(Math.sin(a) * d);
            // The claimed radius scales with hut length: a hut of length 10 gets r = 10 / 2 + 3 =
            // 8.
            int half = rng.range(3, 4), len = rng.range(8, 11), r = len / 2 + 3;
            int[] sv = Lots.survey(g, hx, hz, r);
            // A spot is skipped when the surveyed second value exceeds 14, when the third or
            // fourth is nonzero, or when the plot overlaps a claimed lot with a margin of 2.
            if (sv[1] > 14 || sv[2] > 0 || sv[3] > 0 || !lots.free(hx, hz, r, 2))
                continue;
            int hy = sv[0];
            int hd = BorderVillage.dirToward(hx, hz, cx, cz);
            // The hut is framed facing away from the centre while its door point dx0, dz0 sits len
            // / 2 + 1 blocks toward the centre; with len 10 that is 6 blocks in.
            int fd = (hd + 2) & 3;
            int dx0 = hx + B.rx(hd, 0, len / 2 + 1);
            int dz0 = hz + B.rz(hd, 0, len / 2 + 1);
            // The lot is claimed before later attempts run, so two huts never share a plot.
            lots.add(hx, hz, r, hy);
            // A per-hut seed is drawn here so the terrace and the hut share one seed, and the
            // later draws for profession facing and the path stay in a fixed order.
            long hs = rng.nextLong();
            // terrace levelling the hut's plot to its floor height
            p.add(Part.of(Box.around(hx, hz, r + 2, hy - 26, hy + 30), 0,
                    o -> terrace(o, g, hx - r, hz - r, hx + r, hz + r, hy, hs)));
            p.add(Part.of(Box.around(hx, hz, r + 2, hy, hy + 30), 20,
                    o -> house(new Frame(o, dx0, hy, dz0, fd), half, len, hs)));
            Kit.villager(p, hx + 0.5, hy + 1, hz + 0.5,
                    PROFS[made % PROFS.length], "snow", rng.nextInt(360));
            // narrow path from the door toward the village centre
            Kit.path(p, g, dx0 + Blk.dx(hd) * 2, dz0 + Blk.dz(hd) * 2,
                    cx + B.rx(hd ^ 2, 0, 0), cz, 3, new Blk[]{
                            Blk.of("cobblestone"), Blk.of("gravel"),
                            Blk.of("cobbled_deepslate"), Blk.of("snow_block")},
                    "spruce", hs);
            made++;
        }

        // goats on the slopes around the village
        for (int i = 0; i < 6; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            // Goats stand on a ring 66 blocks from the centre, placed one above the ground height
            // at that column.
            int gx = cx + (int) Math.round(Math.cos(a) * 66);
            int gz = cz + (int) Math.round(Math.sin(a) * 66);
            p.spawn("goat", gx + 0.5, g.height(gx, gz) + 1,
                    gz + 0.5, rng.nextInt(360));
        }

        // the overlook to one side: a ringed platform with a roofed campfire,
        // joined to the terrace by a rope bridge
        int side = (dir + 1 + 2 * rng.nextInt(2)) & 3;
        // The bridge starts at 21, the hall terrace rim, and ends five blocks short of the
        // overlook centre at 46, at the platform's edge.
        int bx0 = cx + Blk.dx(side) * 21, bz0 = cz + Blk.dz(side) * 21;
        int ovx = cx + Blk.dx(side) * 46, ovz = cz + Blk.dz(side) * 46;
        // The overlook and its bridge are skipped entirely when its centre column is reserved.
        if (!g.reserved(ovx, ovz)) {
            int oy = y0 + 2;
            // The box reaches 40 below the lower of the terrace and local ground so the platform's
            // fill down to the hillside fits inside it.
            p.add(Part.of(Box.around(ovx, ovz, 7, Math.min(y0, g.height(ovx, ovz)) - 40,
                          oy + 16), 20,
                    o -> overlook(o, g, ovx, oy, ovz, side, s.seed())));
            ropeBridge(p, g, bx0, bz0, ovx - Blk.dx(side) * 5,
                    ovz - Blk.dz(side) * 5, y0);
            lots.add(ovx, ovz, 7, oy);
        }

        // path from the fire pit to the edge of the site, where the gate is
        int ex = cx + B.rx(dir, 0, s.r());
        int ez = cz + B.rz(dir, 0, s.r());
        Kit.path(p, g, fx + Blk.dx(dir) * 6, fz + Blk.dz(dir) * 6,
                ex, ez, 4, new Blk[]{Blk.of("cobblestone"), Blk.of("gravel"),
                        Blk.of("cobbled_deepslate")}, "spruce", s.seed());
        // The gate sits at the site's edge along dir, on the ground height there.
        p.gate = new int[]{ex, g.height(ex, ez), ez};
    }

    /* --------------------------------------------------------- terraces -- */

    /**
     * Levelled ground at height y: a seeded mix of stone, cobblestone and
     * gravel on top, a deepslate rim with walls and snow, stone fill down to
     * the ground below and air cleared above.
     */
    static void terrace(Out o, Ground g, int x0, int z0, int x1, int z1, int y,
                        long seed) {
        final Blk[] face = {Blk.of("cobblestone"), Blk.of("stone"),
                Blk.of("cobbled_deepslate"), Blk.of("andesite"),
                Blk.of("stone")};
        // Each column gets a surface block at y, fill under it down to the ground but no deeper
        // than 26 blocks, and air above it up to the ground or y + 2, capped at y + 44.
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                int h = g.height(x, z);
                boolean rim = x == x0 || x == x1 || z == z0 || z == z1;
                // seeded surface mix
                double r = Rng.unit(seed, x, z);
                // The rim is always cobbled deepslate; inside, the unit value splits into about 55
                // percent stone, 25 percent cobblestone and 20 percent gravel.
                o.set(x, y, z, rim ? Blk.of("cobbled_deepslate")
                        : r < 0.55 ? Blk.of("stone")
                        : r < 0.8 ? Blk.of("cobblestone") : Blk.of("gravel"));
                // fill below, down to the ground
                for (int yy = y - 1; yy >= h && yy >= y - 26; yy--)
                    o.set(x, yy, z, face[(int) (Rng.unit(seed, x * 31 + yy, z)
                            * face.length)]);
                for (int yy = y + 1; yy <= Math.min(Math.max(h, y + 2), y + 44); yy++)
                    o.set(x, yy, z, B.AIR);
                if (rim)
                    o.set(x, y + 1, z, Math.floorMod(x + z, 6) == 0
                            ? Blk.of("cobbled_deepslate_wall")
                            : Blk.of("snow[layers=2]"));
                else if (r > 0.86)
                    o.set(x, y + 1, z, Blk.of("snow[layers=1]"));
            }
    }

    /**
     * The great hall: deepslate plinth, spruce walls framed by dark-oak posts,
     * shuttered windows, a central fire trough, a raised seat at the far end
     * and a gabled dark-oak roof.
     */
    static void greatHall(Frame f, int half, int len) {
        final int wallH = 7;
        Blk post = Blk.log("dark_oak_log", 'y');
        Blk plank = Blk.of("spruce_planks");
        Blk plinth = Blk.of("deepslate_bricks");
        // stone base and plank floor
        f.fill(-half - 2, 0, -2, half + 2, 0, len + 2, Blk.of("polished_deepslate"));
        f.fill(-half, 0, 1, half, 0, len, Blk.of("spruce_planks"));
        for (int z = 1; z <= len; z++)
            for (int x = -half; x <= half; x++) {
                boolean edge = x == -half || x == half || z == 1 || z == len;
                for (int yy = 1; yy <= wallH; yy++) {
                    if (!edge) {
                        f.set(x, yy, z, B.AIR);
                        continue;
                    }
                    // On the side walls a post stands every fourth block from z = 1 and at the far
                    // end; on the end walls posts are at the corners, at x = 3 and x = -3, and on
                    // the axis above height 4.
                    boolean isPost = (x == -half || x == half)
                            ? ((z - 1) % 4 == 0 || z == len)
                            : (Math.abs(x) == half || Math.abs(x) == 3 || (x == 0 && yy > 4));
                    Blk b = yy == 1 ? plinth : isPost ? post : yy == wallH
                            ? f.logV("stripped_dark_oak_log") : plank;
                    // trapdoor shutters along the side walls, a glass pane between them
                    boolean dash = (x == -half || x == half) && !isPost
                            && yy >= 3 && yy <= 5 && (z - 3) % 4 == 0;
                    if (dash) {
                        // The shutter faces outward from its own side wall: direction 3 for the
                        // wall at negative x, 1 for positive x.
                        b = Blk.of("spruce_trapdoor[facing=" + Blk.FACE[f.d(
                                x < 0 ? 3 : 1)] + ",half=top,open=true]");
                        if (yy == 4) b = Blk.of("black_stained_glass_pane");
                    }
                    f.set(x, yy, z, b);
                }
            }
        // buttress posts along the outside of the side walls
        for (int z = 1; z <= len; z += 4)
            for (int s = -1; s <= 1; s += 2) {
                for (int yy = 1; yy <= wallH - 1; yy++)
                    f.set(s * (half + 1), yy, z, yy == 1 ? Blk.of("chiseled_deepslate")
                            : Blk.log("stripped_dark_oak_log", 'y'));
                f.set(s * (half + 1), wallH, z, f.stairsTop("dark_oak_stairs", s > 0 ? 3 : 1));
            }
        // doorway with its lintel, the front steps and the fires flanking it
        for (int x = -2; x <= 2; x++) {
            for (int yy = 1; yy <= 4; yy++)
                f.set(x, yy, 1, Math.abs(x) == 2 ? Blk.log("dark_oak_log", 'y')
                        : B.AIR);
            f.set(x, 5, 1, Math.abs(x) <= 1 ? Blk.of("chiseled_deepslate")
                    : Blk.of("polished_deepslate"));
            f.set(x, 0, -1, f.stairs("cobbled_deepslate_stairs", 0));
            f.set(x, -1, -2, f.stairs("cobbled_deepslate_stairs", 0));
        }
        f.set(-3, 1, 0, Blk.of("campfire[lit=true]"));
        f.set(3, 1, 0, Blk.of("campfire[lit=true]"));
        // gabled roof
        Roofs.gable(f, -half - 2, 0, half + 2, len + 1, wallH,
                "dark_oak", plank, 2);
        // Ridge height assumes the gable rises two blocks per block inward from the eaves at wallH
        // 7; with half 7 this gives 7 + 9 * 2 + 1 = 26.
        int ridge = 7 + (half + 2) * 2 + 1;
        // crossed fence horns on both gable ends
        for (int end = 0; end < 2; end++) {
            int z = end == 0 ? 0 : len + 1;
            for (int yy = 0; yy < 4; yy++) {
                // The two fence columns spread one block further apart every two blocks up,
                // forming crossed horns above the ridge.
                f.set(-1 - yy / 2, ridge + yy, z, Blk.of("dark_oak_fence"));
                f.set(1 + yy / 2, ridge + yy, z, Blk.of("dark_oak_fence"));
            }
            f.set(0, ridge, z, Blk.of("dark_oak_planks"));
        }
        // inner columns, each with a banner
        for (int z = 4; z <= len - 4; z += 4)
            for (int s = -1; s <= 1; s += 2) {
                for (int yy = 1; yy <= wallH + 2; yy++)
                    f.set(s * 3, yy, z, yy == 1 ? Blk.of("chiseled_deepslate")
                            : Blk.log("dark_oak_log", 'y'));
                f.set(s * 3, 5, z + 1, Blk.of("gray_wall_banner[facing="
                        + Blk.FACE[f.d(0)] + "]"));
            }
        // fire trough on the central axis
        for (int z = 6; z <= len - 8; z++) {
            f.set(0, 0, z, Blk.of("polished_blackstone_bricks"));
            f.set(0, 1, z, Math.floorMod(z, 3) == 0 ? Blk.of("campfire[lit=true]")
                    : Blk.of("polished_blackstone_slab[type=bottom]"));
            for (int s = -1; s <= 1; s += 2)
                f.set(s * 2, 1, z, f.logV("stripped_spruce_log"));
        }
        // raised dais with a seat at the far end
        f.fill(-4, 1, len - 4, 4, 1, len - 1, Blk.of("polished_deepslate"));
        f.fill(-3, 2, len - 2, 3, 2, len - 1, Blk.of("deepslate_tiles"));
        f.set(0, 3, len - 1, f.stairs("dark_oak_stairs", 2));
        f.set(0, 4, len - 1, Blk.of("white_wool"));
        f.set(-1, 3, len - 1, Blk.of("brown_wool"));
        f.set(1, 3, len - 1, Blk.of("brown_wool"));
        f.set(-1, 4, len - 1, Blk.of("dark_oak_fence"));
        f.set(1, 4, len - 1, Blk.of("dark_oak_fence"));
        f.set(0, 5, len - 1, Blk.of("white_wool"));
        // rug in front of the seat, lanterns flanking it
        f.fill(-2, 2, len - 4, 2, 2, len - 3, Blk.of("white_carpet"));
        for (int s = -1; s <= 1; s += 2) {
            f.set(s * 4, 2, len - 2, Blk.of("lantern"));
            f.set(s * 4, 1, len - 2, Blk.of("polished_deepslate"));
        }
        // lanterns hung high over the aisle
        for (int z = 3; z < len - 4; z += 5) {
            f.set(0, 7 + 3, z, Blk.of("chain"));
            f.set(0, 7 + 2, z, Blk.of("lantern[hanging=true]"));
        }
    }

    /**
     * A hut: deepslate plinth, spruce or dark-oak plank walls with dark-oak
     * corner posts, a gabled roof over a cobblestone chimney, furnace, bed and
     * chest inside.
     */
    static void house(Frame f, int half, int len, long seed) {
        Rng r = new Rng(seed);
        final int wallH = 4;
        Blk post = Blk.log("dark_oak_log", 'y');
        Blk fill = Blk.of(r.chance(0.5) ? "spruce_planks" : "dark_oak_planks");
        f.fill(-half - 1, 0, 0, half + 1, 0, len + 1, Blk.of("cobbled_deepslate"));
        for (int z = 1; z <= len; z++)
            for (int x = -half; x <= half; x++) {
                boolean edge = x == -half || x == half || z == 1 || z == len;
                for (int yy = 1; yy <= wallH; yy++)
                    if (!edge) f.set(x, yy, z, B.AIR);
                    else {
                        boolean corner = (x == -half || x == half) && (z == 1 || z == len);
                        Blk b = yy <= 1 ? Blk.of("deepslate_bricks") : corner ? post
                                : yy == wallH ? f.logV("stripped_spruce_log") : fill;
                        if (!corner && yy == 3 && (x == -half || x == half)
                                && Math.floorMod(z, 3) == 0)
                            b = Blk.of("glass_pane");
                        f.set(x, yy, z, b);
                    }
            }
        // entrance framed on the axis
        f.fill(-half, 1, 0, half, 1, 0, B.AIR);
        f.set(0, 1, 1, B.AIR);
        f.set(0, 2, 1, B.AIR);
        f.set(0, 3, 1, Blk.of("chiseled_deepslate"));
        f.set(0, 0, 0, Blk.of("deepslate_tiles"));
        // roof + chimney
        Roofs.gable(f, -half - 1, 0, half + 1, len + 1, wallH,
                r.chance(0.6) ? "dark_oak" : "spruce", fill, 2);
        // Chimney height follows the same two-per-block gable slope; the cobblestone runs one
        // above this and the campfire sits on top.
        int top = wallH + (half + 1) * 2;
        for (int yy = 1; yy <= top + 1; yy++) f.set(half - 1, yy, len, Blk.of("cobblestone"));
        f.set(half - 1, top + 2, len, Blk.of("campfire[lit=true]"));
        // interior
        f.set(half - 1, 1, len - 1, Blk.of("furnace[facing="
                + Blk.FACE[f.d(2)] + ",lit=false]"));
        f.set(-half + 1, 1, len - 1, Blk.of("brown_bed[facing="
                + Blk.FACE[f.d(0)] + ",part=head]"));
        f.set(-half + 1, 1, len - 2, Blk.of("brown_bed[facing="
                + Blk.FACE[f.d(0)] + ",part=foot]"));
        f.set(-half + 1, 1, 2, Blk.of("chest[facing=" + Blk.FACE[f.d(1)] + "]"));
        f.set(half - 1, 1, 2, Blk.of(r.chance(0.5) ? "smithing_table" : "barrel[facing=up]"));
        f.set(0, 1, len / 2 + 1, Blk.of("white_carpet"));
        f.set(0, wallH, len / 2, Blk.of("lantern[hanging=true]"));
        f.set(-1, 1, 0, Blk.of("lantern"));
    }

    /**
     * The overlook: a lobed stone platform ringed by a fence, with a small
     * spruce roof on dark-oak posts over a campfire.
     */
    static void overlook(Out o, Ground g, int cx, int y, int cz, int dir, long seed) {
        // lobed pad, with the ground above it cleared away
        for (int x = -5; x <= 5; x++)
            for (int z = -5; z <= 5; z++) {
                // The pad radius wobbles 4.6 plus or minus 0.6 three times around the circle; seed
                // % 7 turns the lobes and may be negative for negative seeds.
                double rr = 4.6 + Math.sin(Math.atan2(z, x) * 3.0
                        + seed % 7) * 0.6;
                if (x * x + z * z > rr * rr) continue;
                int h = g.height(cx + x, cz + z);
                // solid mass under the pad, down to the hillside
                for (int yy = Math.min(h, y) - 2; yy <= y; yy++)
                    o.set(cx + x, yy, cz + z, Rng.unit(seed, cx + x, yy * 7L
                            + z) < 0.6 ? Blk.of("stone") : Blk.of("andesite"));
                for (int yy = y + 1; yy <= Math.max(h, y + 8); yy++)
                    o.set(cx + x, yy, cz + z, B.AIR);
                o.set(cx + x, y + 1, cz + z, B.onRing(x, z, 3.8)
                        ? Blk.of("spruce_fence") : Blk.of("snow[layers=1]"));
            }
        Frame f = new Frame(o, cx, y, cz, dir);
        // corner posts under the roof
        for (int s = -1; s <= 1; s += 2)
            for (int t = -1; t <= 1; t += 2)
                for (int yy = 1; yy <= 4; yy++)
                    f.set(s * 2, yy, t * 2, Blk.log("dark_oak_log", 'y'));
        Roofs.gable(f, -3, -3, 3, 3, 5, "spruce", null, 2);
        f.set(0, 1, 0, Blk.of("campfire[lit=true]"));
        // This runs after the ring is set, so it overwrites the fence at that spot and opens the
        // entrance.
        f.set(0, 1, -3, B.AIR);   // opening in the fence ring
    }

    /**
     * A rope bridge between two points: a sagging deck of spruce slabs with
     * fence rails and chains along them.
     */
    static void ropeBridge(Plan p, Ground g, int ax, int az, int bx, int bz, int y) {
        // Zero length would divide by zero below; the shown caller always passes points 25 blocks
        // apart.
        double len = Math.hypot(bx - ax, bz - az);
        Box box = new Box(Math.min(ax, bx) - 2, y - 6, Math.min(az, bz) - 2,
                Math.max(ax, bx) + 2, y + 4, Math.max(az, bz) + 2);
        p.add(Part.of(box, 30, o -> {
            double vx = (bx - ax) / len, vz = (bz - az) / len;
            for (int x = box.x0(); x <= box.x1(); x++)
                for (int z = box.z0(); z <= box.z1(); z++) {
                    // t is the distance along the span and d the distance off its centre line;
                    // cells within 1.6 count, and those beyond 0.9 become rails.
                    double t = (x - ax) * vx + (z - az) * vz;
                    double d = Math.abs(-(x - ax) * vz + (z - az) * vx);
                    if (t < -0.5 || t > len + 0.5 || d > 1.6) continue;
                    // sag toward the middle, slabs for the deck, fences at the rails
                    int sag = (int) Math.round(Math.sin(Math.PI * Math.max(0, Math.min(
                            len, t)) / len) * Math.min(4, len / 8));
                    int yy = y - sag;
                    boolean edge = d > 0.9;
                    // Cells where the deck would sit at or below ground are left untouched, so the
                    // bridge never cuts into the hillside.
                    if (yy > g.height(x, z)) {
                        o.set(x, yy, z, edge ? Blk.of("spruce_fence")
                                : Blk.slab("spruce_slab", true));
                        o.set(x, yy + 1, z, edge ? Blk.of("spruce_fence") : B.AIR);
                        o.set(x, yy + 2, z, B.AIR);
                        if (edge && Math.floorMod((int) Math.round(t), 5) == 0)
                            o.set(x, yy + 2, z, Blk.of("chain"));
                    }
                }
        }));
    }
}
