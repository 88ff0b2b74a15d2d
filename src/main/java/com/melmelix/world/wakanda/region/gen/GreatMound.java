package com.melmelix.world.wakanda.region.gen;

import com.melmelix.world.wakanda.city.gen.Spiral;

/** The Great Mound: four stacked underground galleries (labs, extraction,
 *  mine, transit) joined by two shafts, with a shaft head at the surface. */
final class GreatMound {

    private GreatMound() {}

    static final Blk ORE = Blk.of("melmelix:vibranium_vein");
    static final Blk AIR = B.AIR;
    static final Blk RAIL = Blk.of("rail");
    static final Blk RAIL_X = Blk.of("rail[shape=east_west]");

    /** Floor plan for one site, shared by every part. */
    record Levels(int labs, int extract, int mine, int transit, int top) {}

    static Levels levels(Ground g, Site s) {
        int top = Lots.survey(g, s.x(), s.z(), 10)[4];
        // Labs sit 18 below the surveyed top but never above y 58, so a high surface does not pull
        // the top gallery up with it.
        int labs = Math.min(top - 18, 58);
        // Transit is pinned 66 above the world floor and never below y 4; it is the base both
        // shafts start from.
        int transit = Math.max(g.minY() + 66, 4);
        // The mine is at least 14 above transit; if labs is low, labs - 38 wins instead, so the
        // mine can sit closer than 38 below labs only when transit pushes it up.
        int mine = Math.max(transit + 14, labs - 38);
        // Extract sits 2 above the labs/mine midpoint; for example, labs 58 and mine 20 give (78)
        // / 2 + 2 = 41.
        int extract = (labs + mine) / 2 + 2;
        return new Levels(labs, extract, mine, transit, top);
    }

    static void build(Plan p, Ground g) {
        Site s = p.site;
        Levels L = levels(g, s);
        int cx = s.x();
        int cz = s.z();
        int dir = s.dir();
        // Galleries run along x for odd dir, along z otherwise.
        boolean ax = (dir & 1) == 1;
        // Half-length of the galleries, capped at 70; a site radius under 21 makes this zero or
        // negative, and the galleries collapse.
        int len = Math.min(70, s.r() - 20);
        // Two shafts at the ends: A holds a spiral staircase, B a ladder.
        // The shaft head sits above A.
        int sA = -28;
        int sB = 28;
        int[] shA = {cx + (ax ? sA : 0), cz + (ax ? 0 : sA)};
        int[] shB = {cx + (ax ? sB : 0), cz + (ax ? 0 : sB)};
        long seed = s.seed();

        gallery(p, cx, cz, ax, len, 9, L.labs, 7, seed, Kind.LABS);
        gallery(p, cx, cz, ax, len, 10, L.extract, 9, seed + 1, Kind.EXTRACT);
        // The mine's height is the room between extract and mine less 6, kept within 12 to 22, so
        // its ceiling stays under the extract floor when the gap allows.
        gallery(p, cx, cz, ax, len + 12, 22, L.mine, Math.max(12, Math.min(22, L.extract - L.mine - 6)), seed + 2, Kind.MINE);
        gallery(p, cx, cz, ax, len + 20, 5, L.transit, 6, seed + 3, Kind.TRANSIT);

        // Every shaft opens onto these four floors; a new level must be added here or its shafts
        // stay walled.
        int[] floors = {L.labs, L.extract, L.mine, L.transit};
        shaft(p, g, shA[0], shA[1], L.transit, L.top, true, floors);
        shaft(p, g, shB[0], shB[1], L.transit, L.top, false, floors);
        int hx = shA[0];
        int hz = shA[1];
        // The shaft head part covers a radius of 10 from 4 below to 14 above the surface, which
        // holds the drum of radius 9.4 and its cleared 9 blocks of headroom.
        p.add(Part.of(Box.around(hx, hz, 10, L.top - 4, L.top + 14), 20,
                o -> shaftHead(o, g, hx, L.top, hz, dir, seed)));

        // Staff: two armorers at the shaft head, more along the galleries.
        p.spawn("villager:armorer:savanna", hx + 3.5, L.top + 1, hz + 0.5, 0);
        p.spawn("villager:armorer:savanna", hx - 2.5, L.top + 1, hz + 0.5, 0);
        String[] profs = {"toolsmith", "librarian", "cleric", "mason", "armorer", "toolsmith"};
        for (int i = 0; i < 6; i++) {
            // Spreads six staff evenly from -len + 10 to len - 10; with len 70, t runs -60, -36,
            // -12, 12, 36, 60.
            int t = -len + 10 + i * (2 * len - 20) / 5;
            // Two staff per level: the first two in labs, the next two in extract, the last two in
            // the mine.
            int y = i < 2 ? L.labs : i < 4 ? L.extract : L.mine;
            p.spawn("villager:" + profs[i] + ":savanna",
                    cx + (ax ? t : 0) + 0.5, y + 1, cz + (ax ? 0 : t) + 0.5, 0);
        }
        p.spawn("label:great_mound_labs", cx + 0.5, L.labs + 3, cz + 0.5, 0);
        p.spawn("label:great_mound_extraction", cx + 0.5, L.extract + 3, cz + 0.5, 0);
        p.spawn("label:great_mound_mine", cx + 0.5, L.mine + 4, cz + 0.5, 0);
        p.spawn("label:great_mound_transit", cx + 0.5, L.transit + 3, cz + 0.5, 0);

        // The gate lies 12 blocks out from the shaft head along dir, just past the drum wall at
        // radius 7.4.
        p.gate = new int[]{hx + Blk.dx(dir) * 12, L.top, hz + Blk.dz(dir) * 12};
    }

    enum Kind { LABS, EXTRACT, MINE, TRANSIT }

    /** One level as a material function over its bounding box. */
    static void gallery(Plan p, int cx, int cz, boolean ax, int len, int hw, int y, int h,
                        long seed, Kind kind) {
        // The mine's noisy ellipse can spill past its nominal size, so its box gets the widest
        // pad; transit's pad reaches its station platform out to n of 10.
        int pad = kind == Kind.MINE ? 8 : kind == Kind.TRANSIT ? Math.max(3, 10 - hw) : 3;
        Box box = ax
                ? new Box(cx - len - pad, y - 3, cz - hw - pad, cx + len + pad, y + h + pad, cz + hw + pad)
                : new Box(cx - hw - pad, y - 3, cz - len - pad, cx + hw + pad, y + h + pad, cz + len + pad);
        Part.field(p, box, 5, (x, yy, z) -> {
            // t and n map world coordinates onto gallery-local ones, so one material function
            // serves both orientations.
            int t = ax ? x - cx : z - cz;   // along the gallery
            int n = ax ? z - cz : x - cx;   // across it
            int k = yy - y;
            Blk b = switch (kind) {
                case LABS -> labs(t, n, k, len, hw, h, x, yy, z, seed);
                case EXTRACT -> extract(t, n, k, len, hw, h, x, yy, z, seed);
                case MINE -> mine(t, n, k, len, hw, h, x, yy, z, seed);
                case TRANSIT -> transit(t, n, k, len, hw, h, x, yy, z, seed);
            };
            // Rails run along the gallery, so east-west when it runs along x.
            return ax && b == RAIL ? RAIL_X : b;
        });
    }

    /** Vein field: absolute sum of three sine waves; values near zero mark ore. */
    static double vein(int x, int y, int z, long seed) {
        // Seed offsets shift each wave's phase so different sites get different veins; seed % 97
        // can be negative for a negative seed, which only moves the phase.
        double a = Math.sin(x * 0.21 + y * 0.13 + (seed % 97)) + Math.sin(z * 0.19 - y * 0.17 + (seed % 89) * 0.3)
                + Math.sin((x + z) * 0.11 + y * 0.23);
        return Math.abs(a);
    }

    /** Rock lining of an excavation: ore and amethyst along the veins, mixed
     *  deepslate and tuff elsewhere. */
    static Blk lining(int x, int y, int z, long seed) {
        double v = vein(x, y, z, seed);
        // Thresholds on the vein field: under 0.16 gives ore, 0.16 to 0.22 a thin amethyst rim
        // around it.
        if (v < 0.16) return ORE;
        if (v < 0.22) return Blk.of("amethyst_block");
        double r = Rng.unit(seed, x * 31L + y, z);
        return r < 0.5 ? Blk.of("deepslate") : r < 0.8 ? Blk.of("tuff") : Blk.of("cobbled_deepslate");
    }

    /** LABS: a polished-blackstone hall with a glass strip down the axis,
     *  glass-paned pens between pillars, and work stations along the outer walls. */
    static Blk labs(int t, int n, int k, int len, int hw, int h,
                    int x, int y, int z, long seed) {
        int at = Math.abs(t);
        int an = Math.abs(n);
        // Null leaves the world block untouched outside the hall plus its one-block shell.
        if (at > len + 1 || an > hw + 1 || k < -1 || k > h + 1) return null;
        boolean shell = at == len + 1 || an == hw + 1 || k == -1 || k == h + 1;
        if (shell) {
            // Sea lanterns in the ceiling along the axis.
            if (k == h + 1 && an <= 1 && Math.floorMod(t, 4) == 0) return Blk.of("sea_lantern");
            return k == -1 ? Blk.of("polished_deepslate") : Blk.of("polished_blackstone");
        }
        if (k == 0) {
            // Floor with a glass strip down the axis.
            if (an == 0) return Blk.of("light_blue_stained_glass");
            return an == 4 ? Blk.of("polished_blackstone_bricks") : Blk.of("polished_deepslate");
        }
        // This check must come before the pen and station checks so nothing is ever placed on the
        // axis walkway above the glass strip.
        if (k == 1 && an == 0) return AIR; // keep the axis strip a clean walkway
        if (an == 4) {
            // Pen walls: basalt pillars every 8 blocks with panes between them.
            int bay = Math.floorMod(t, 8);
            if (bay == 0) return k == h ? Blk.of("polished_blackstone") : Blk.of("smooth_basalt");
            // An opening three blocks high (k 1 and 2, the floor being k 0) at mid-bay, so each
            // pen can be entered.
            if (bay == 4 && k <= 2) return AIR; // pen entry
            return k == h ? Blk.of("polished_blackstone") : Blk.of("light_blue_stained_glass_pane");
        }
        if (an > 4 && k == 1) {
            // Stations on the floor of the pens.
            int bay = Math.floorMod(t, 8);
            // Picks one of five station kinds per 8-block bay and side; the (n > 0 ? 3 : 0) term
            // gives the two walls of a bay different kinds.
            int sideKind = Math.floorMod(Math.floorDiv(t, 8) * 7 + (n > 0 ? 3 : 0) + (int) (seed & 3), 5);
            if (an == hw) {
                // Outer wall: equipment stations.
                return switch (sideKind) {
                    case 0 -> bay % 2 == 0 ? Blk.of("brewing_stand")
                            : Blk.of("polished_blackstone_slab[type=top]");
                    case 1 -> Blk.of("smithing_table");
                    case 2 -> bay % 3 == 0 ? Blk.of("lectern[facing=north]") : Blk.of("bookshelf");
                    case 3 -> Blk.of("crafting_table");
                    default -> Blk.of("polished_blackstone_slab[type=top]");
                };
            }
            // Only when hw - 2 > 4 does this land inside a pen; with labs' hw 9 it sits at n of 7.
            if (an == hw - 2 && bay == 2) return Blk.of("melmelix:vibranium_vein"); // sample
        }
        if (an == hw && k == 2 && Math.floorMod(t, 8) == 3) return Blk.of("end_rod[facing=up]");
        if (an == hw && k == 3) return Math.floorMod(t, 2) == 0
                ? Blk.of("cyan_stained_glass_pane") : Blk.of("sea_lantern");
        if (an == hw && k > 3) return Blk.of("polished_blackstone");
        return AIR;
    }

    /** EXTRACTION: a rock-lined vault with wavy walls, iron ribs, a rail
     *  channel over an ore bed down the axis, and barrels and ore stacked at
     *  the far end. */
    static Blk extract(int t, int n, int k, int len, int hw, int h,
                       int x, int y, int z, long seed) {
        int at = Math.abs(t);
        int an = Math.abs(n);
        // Wavy walls.
        double wob = Math.sin(t * 0.3 + seed % 13) * 0.8;
        double edgeN = hw + wob;
        // The wavy edge is re-evaluated per t, so the wall's width follows wob; beyond two blocks
        // outside it, nothing is changed.
        if (at > len + 2 || an > edgeN + 2 || k < -3 || k > h + 2) return null;
        boolean inside = at <= len && an <= edgeN && k >= -2 && k <= h;
        // The band between the vault and the 2-block margin becomes rock lining, sealing the vault
        // against the surroundings.
        if (!inside) return lining(x, y, z, seed);
        // Structural ribs across the vault.
        if (Math.floorMod(t, 6) == 0 && (an >= (int) edgeN || k == h)) return Blk.of("iron_block");
        // Center channel: ore bed, rail, and a grate flanked by iron bars.
        if (an <= 2) {
            // The ore bed under the channel uses a looser 0.6 threshold than the lining, so ore is
            // dense there.
            if (k == -2) return vein(x, y, z, seed) < 0.6 ? ORE : Blk.of("deepslate");
            // Rail on every second block along the axis, with air between so the channel is open.
            if (k == -1) return an == 0 && Math.floorMod(t, 2) == 0 ? RAIL : AIR;
            if (k == 0) return an == 2 ? Blk.of("iron_bars") : Blk.of("waxed_copper_grate");
        }
        if (k == -2 || k == -1) return Blk.of("polished_deepslate");
        // Floor tiles.
        if (k == 0) return Math.floorMod(t + n, 5) == 0
                ? Blk.of("deepslate_tiles") : Blk.of("polished_deepslate");
        if (k == 1 && an == 3) return Blk.of("iron_bars"); // railing beside the channel
        // Barrels and ore at the far end.
        if (t > len - 8 && an >= 4) {
            if (k == 1 && Math.floorMod(t + n, 2) == 0) return Blk.of("barrel[facing=up]");
            if (k == 1) return ORE;
        }
        // An iron wall across the vault before the far end, open beside the channel.
        if (t == len - 8 && an >= 3 && an < (int) edgeN) return k <= 3 && an == 3
                ? AIR : Blk.of("iron_block");
        // Hanging lanterns on chains along the axis.
        if (k == h - 1 && an == 0 && Math.floorMod(t, 6) == 3) return Blk.of("lantern[hanging=true]");
        if (k == h && an == 0 && Math.floorMod(t, 6) == 3) return Blk.of("chain");
        // Soul lanterns along the walls.
        if (k == 1 && an == (int) edgeN - 1 && Math.floorMod(t, 6) == 2) return Blk.of("soul_lantern");
        return AIR;
    }

    /** MINE: a large cavern with noisy elliptical walls, rails along the
     *  floor, scaffolded plank terraces on both sides, lanterns and ore. */
    static Blk mine(int t, int n, int k, int len, int hw, int h,
                    int x, int y, int z, long seed) {
        // Elliptical walls with noise, stretched along the gallery.
        double nx = t / (double) (len + 4);
        // The lower half is divided by 2.2 in d, so it reaches below k 0 where the floor branch
        // levels it flat, while the roof stays rounder.
        double ny = (k - (h / 2.0)) / (h / 2.0 + 2);
        double nn = n / (double) (hw + 2);
        double wob = 0.14 * Math.sin(x * 0.17 + (seed % 11)) * Math.cos(z * 0.13)
                + 0.10 * Math.sin(y * 0.29 + x * 0.07);
        // A quartic term along t keeps the cavern near full width for most of its length and
        // closes it sharply at the ends.
        double d = Math.pow(Math.abs(nx), 4) + nn * nn + ny * ny / (ny > 0 ? 1.0 : 2.2) - 1.0 + wob;
        // Beyond 0.35 nothing is changed; between 0 and 0.35 lies the rock lining; at or below 0
        // the cavern is open.
        if (d > 0.35) return null;
        if (d > 0) return lining(x, y, z, seed + 5);
        // Floor: rails on both sides over a gravel bed.
        if (k <= 0) {
            // The rails at n of plus or minus 6 stop 4 short of each end, so they do not run into
            // the rounded end walls.
            if (k == 0) return Math.abs(n) == 6 && Math.abs(t) < len - 4 ? RAIL : AIR;
            return k == -1
                    ? (Rng.unit(seed, x, z) < 0.7 ? Blk.of("gravel") : Blk.of("cobbled_deepslate"))
                    : Blk.of("deepslate");
        }
        // Worked areas: two shelf terraces with scaffold faces.
        for (int lvl = 6; lvl <= 12; lvl += 6) {
            if (k == lvl && Math.abs(n) == hw - 6 && Math.floorMod(t, 5) == 0)
                return Blk.of("scaffolding[distance=0,bottom=false]");
            if (k == lvl && Math.abs(n) >= hw - 7 && Math.abs(n) <= hw - 3)
                return Math.abs(n) == hw - 7 ? Blk.of("iron_bars") : Blk.of("spruce_planks");
            if (k < lvl && k > lvl - 6 && Math.abs(n) == hw - 6 && Math.floorMod(t, 5) == 0)
                return Blk.of("scaffolding[distance=0,bottom=false]");
        }
        // Lanterns on the upper terrace and along the floor.
        if (k == 13 && Math.abs(n) == hw - 6 && Math.floorMod(t, 10) == 0) return Blk.of("lantern");
        if (k == 1 && Math.abs(n) == hw - 2 && Math.floorMod(t, 9) == 4) return Blk.of("lantern");
        // Ore blocks down the middle of the floor.
        if (k == 1 && Math.abs(n) <= 2 && Math.floorMod(t, 14) == 0) return ORE;
        return AIR;
    }

    /** TRANSIT: the lowest level — a round tunnel with a station platform on
     *  one side near the middle. */
    static Blk transit(int t, int n, int k, int len, int hw, int h,
                       int x, int y, int z, long seed) {
        int at = Math.abs(t);
        // Near-circular tube around k = 3.
        double r = Math.hypot(n, (k - 3) * 1.1);
        // Station platform on the +n side.
        boolean platform = at <= 36 && n >= 3 && n <= 10 && k >= 0 && k <= 6;
        // The transit box runs past the tube's length by its pad, so t beyond len + 1 is left
        // untouched.
        boolean tunnel = at <= len + 1;
        if (!tunnel) return null;
        // The platform is tested before the tube radius so it cuts out past the round wall on the
        // +n side.
        if (platform) {
            if (k == 0) return n == 3 ? Blk.of("yellow_concrete") : Blk.of("polished_deepslate");
            if (k == 6) return n % 3 == 0 && Math.floorMod(t, 4) == 0
                    ? Blk.of("sea_lantern") : Blk.of("polished_blackstone");
            if (n == 10) return Math.floorMod(t, 8) == 0
                    ? Blk.of("smooth_basalt") : Blk.of("light_blue_stained_glass");
            if (k == 1 && n == 9 && Math.floorMod(t, 6) == 0)
                return Blk.of("polished_blackstone_slab[type=bottom]"); // bench
            return AIR;
        }
        // The lining ring from hw + 1.6 to hw + 2.6 seals the tube; beyond it the world is left as
        // is.
        if (r > hw + 1.6) return r > hw + 2.6 ? null : lining(x, y, z, seed);
        if (r > hw + 0.6) {
            // Tunnel wall with iron ribs every 10 blocks.
            return Math.floorMod(t, 10) == 0 ? Blk.of("iron_block") : Blk.of("polished_blackstone");
        }
        if (k <= 0) {
            // Floor: brick strip down the middle with sea lanterns beside it.
            if (k == 0 && Math.abs(n) <= 1) return Blk.of("polished_blackstone_bricks");
            if (k == 0 && Math.abs(n) == 2 && Math.floorMod(t, 3) == 0) return Blk.of("sea_lantern");
            return k == 0 ? Blk.of("polished_deepslate") : Blk.of("polished_blackstone");
        }
        if (k == 1 && n == 0) return Blk.of("light_blue_stained_glass");
        return AIR;
    }

    /** A round shaft from the transit level up to the surface, holding either
     *  a spiral staircase or a ladder, and opening onto every floor. */
    static void shaft(Plan p, Ground g, int cx, int cz, int bottom, int top,
                      boolean stair, int[] floors) {
        // The box runs to top + 3 so the space just above the surface is cleared too.
        Box box = new Box(cx - 5, bottom, cz - 5, cx + 5, top + 3, cz + 5);
        Part.field(p, box, 6, (x, y, z) -> {
            int dx = x - cx;
            int dz = z - cz;
            double r = Math.hypot(dx, dz);
            if (r > 4.9) return null;
            // Height above a floor, if this y is within 3 blocks above one.
            int landing = -1;
            // If floors ever fell within 3 blocks of each other, the last one in the array would
            // win.
            for (int f : floors) if (y >= f && y <= f + 3) landing = y - f;
            if (r > 3.9) {
                // Shaft wall, opened at each floor; the ladder shaft keeps a
                // brick column behind its ladder.
                if (!stair && dx == 0 && dz == -4 && y <= top)
                    return Blk.of("polished_blackstone_bricks");
                if (landing > 0) {
                    // The ladder shaft opens only on its +z side (dz at least -2) at floors, with
                    // iron bars at the first block as a low rail.
                    if (!stair && dz >= -2) return landing == 1 ? Blk.of("iron_bars") : null;
                    return null;
                }
                if (y > top) return null;
                return y % 8 == 0 ? Blk.of("iron_block") : Blk.of("polished_blackstone_bricks");
            }
            if (y > top) return AIR; // clear above the top
            if (stair) {
                int cheb = Math.max(Math.abs(dx), Math.abs(dz));
                if (cheb == 0) return Math.floorMod(y - bottom, 6) == 0 ? Blk.of("sea_lantern")
                        : Blk.of("polished_blackstone"); // central column
                if (cheb <= 2) {
                    // Spiral.step decides, by sector and height above the bottom, whether this
                    // cell is a lower slab, an upper slab, or air.
                    int st = Spiral.step(Spiral.sector(dx, dz), y - bottom, 0);
                    return st == 1 ? Blk.of("polished_deepslate_slab[type=bottom]")
                            : st == 2 ? Blk.of("polished_deepslate_slab[type=top]") : AIR;
                }
                if (landing > 0) return AIR; // open at floors
                // Sea lanterns at the floor's edge.
                if (landing == 0 && cheb == 3 && (dx == 0 || dz == 0) && r < 3.5)
                    return Blk.of("sea_lantern");
                return Blk.of("polished_blackstone");
            } else {
                // Ladder shaft: ladder on the -z wall, a step at each floor,
                // iron bars every 12 blocks.
                if (dz == -3 && dx == 0) return Blk.of("ladder[facing=south]");
                if (dz <= -2 && Math.abs(dx) <= 1) {
                    for (int f : floors) if (y == f) return Blk.of("polished_blackstone");
                }
                // Bars every 12 blocks in the center column; skipped near the bottom so the base
                // of the shaft stays clear.
                if (r < 1.0 && y % 12 == 0 && y > bottom + 2) return Blk.of("iron_bars");
                return AIR;
            }
        });
    }

    /** Shaft head: a walled drum around the shaft opening with a door and two
     *  lantern posts. */
    static void shaftHead(Out o, Ground g, int cx, int y, int cz, int dir, long seed) {
        // Drum shell + floor + roof.
        for (int dx = -9; dx <= 9; dx++) {
            for (int dz = -9; dz <= 9; dz++) {
                double r = Math.hypot(dx, dz);
                if (r > 9.4) continue;
                int h = g.height(cx + dx, cz + dz);
                // Fills from just under the head floor down to the ground so the drum stands on
                // solid rock on uneven terrain.
                for (int yy = y - 1; yy >= h; yy--) o.set(cx + dx, yy, cz + dz, Blk.of("polished_blackstone"));
                // Clears at least 9 blocks above the floor, and up to the terrain height where the
                // ground is higher.
                for (int yy = y + 1; yy <= Math.max(h, y + 9); yy++) o.set(cx + dx, yy, cz + dz, AIR);
                if (r <= 4.9) continue; // shaft opening
                o.set(cx + dx, y, cz + dz, r > 8.4 ? Blk.of("polished_blackstone_bricks")
                        : Blk.of("polished_deepslate"));
                if (r > 6.4 && r <= 7.4) {
                    for (int k = 1; k <= 5; k++) {
                        // The doorway is three wide and three high on the wall side facing dir;
                        // the sign test picks which half of the ring that is.
                        boolean door = Math.abs(dir % 2 == 0 ? dx : dz) <= 1
                                && Integer.signum(dir % 2 == 0 ? dz : dx) == (dir == 0 || dir == 3 ? -1 : 1) && k <= 3;
                        o.set(cx + dx, y + k, cz + dz, door ? AIR
                                : k == 3 ? Blk.of("cyan_stained_glass")
                                : k == 5 ? Blk.of("polished_blackstone_bricks")
                                : Blk.of("smooth_basalt"));
                    }
                }
                // The roof is a ring from 5.4 to 7.4, leaving the shaft opening uncovered.
                if (r <= 7.4) o.set(cx + dx, y + 6, cz + dz,
                        r > 6.4 ? Blk.of("polished_blackstone_slab[type=bottom]")
                                : r <= 5.4 ? AIR : Blk.of("polished_blackstone"));
            }
        }
        // Twin lantern posts, oriented by dir.
        for (int s = -1; s <= 1; s += 2) {
            int px = cx + B.rx(dir, s * 3, 9);
            int pz = cz + B.rz(dir, s * 3, 9);
            for (int k = 1; k <= 4; k++) {
                o.set(px, y + k, pz, k == 4 ? Blk.of("sea_lantern") : Blk.of("polished_blackstone_wall"));
            }
        }
    }

    /** Surface labs: a stepped dome with a landing pad, a hangar and a gate,
     *  joined by paths. */
    static void labs(Plan p, Ground g) {
        Site s = p.site;
        int cx = s.x();
        int cz = s.z();
        int dir = s.dir();
        int y = Lots.survey(g, cx, cz, 16)[0];
        // The dome proper.
        p.add(Part.of(Box.around(cx, cz, 18, y - 26, y + 30), 20,
                o -> labHall(o, g, cx, y, cz, dir)));
        // Landing pad to one side of the dome.
        int px = cx + B.rx(dir, 26, 4);
        int pz = cz + B.rz(dir, 26, 4);
        int py = Lots.survey(g, px, pz, 9)[0];
        p.add(Part.of(Box.around(px, pz, 10, py - 26, py + 4), 20, o -> pad(o, g, px, py, pz)));
        // Hangar on the other side.
        int hx = cx + B.rx(dir, -26, 6);
        int hz = cz + B.rz(dir, -26, 6);
        int hy = Lots.survey(g, hx, hz, 9)[0];
        p.add(Part.of(Box.around(hx, hz, 11, hy - 26, hy + 14), 20,
                o -> hangar(new Frame(o, hx + Blk.dx(dir) * 9, hy, hz + Blk.dz(dir) * 9, dir + 2 & 3), g)));
        // Gate out along the axis, with a path back to the dome.
        int gx = cx + B.rx(dir, 0, 30);
        int gz = cz + B.rz(dir, 0, 30);
        int gy = g.height(gx, gz);
        p.add(Part.of(Box.around(gx, gz, 7, gy - 10, gy + 8), 20,
                o -> gate(new Frame(o, gx, gy, gz, dir), g)));
        Kit.path(p, g, gx, gz, cx + B.rx(dir, 0, 17), cz + B.rz(dir, 0, 17),
                5.0, new Blk[]{Blk.of("polished_deepslate"), Blk.of("deepslate_tiles")}, "dark_oak", s.seed());
        // Staff at the gate, in the dome and in the hangar.
        p.spawn("villager:armorer:savanna", gx + 2.5, gy + 1, gz + 0.5, 0);
        p.spawn("villager:armorer:savanna", gx - 1.5, gy + 1, gz + 0.5, 0);
        p.spawn("villager:librarian:savanna", cx + 0.5, y + 1, cz + 3.5, 0);
        p.spawn("villager:cleric:savanna", cx + 3.5, y + 1, cz - 2.5, 0);
        p.spawn("villager:toolsmith:savanna", hx + 0.5, hy + 1, hz + 0.5, 0);
        p.spawn("label:mound_labs", cx + 0.5, y + 4, cz + 0.5, 0);
        // Path from the gate out to the edge of the site.
        int ex = cx + B.rx(dir, 0, s.r());
        int ez = cz + B.rz(dir, 0, s.r());
        Kit.path(p, g, gx + Blk.dx(dir) * 3, gz + Blk.dz(dir) * 3, ex, ez, 5.0,
                new Blk[]{Blk.of("polished_deepslate"), Blk.of("deepslate_tiles")}, "dark_oak", s.seed());
        // The site gate is the outer end of the path at the site edge, not the gate structure
        // itself.
        p.gate = new int[]{ex, g.height(ex, ez), ez};
    }

    /** The dome: stacked tiers narrowing upward, a lantern band at each tier's
     *  rim and a beacon at the apex. */
    static void labHall(Out o, Ground g, int cx, int y, int cz, int dir) {
        // Podium levelling the ground under the dome.
        B.pad(o, g, cx - 17, cz - 17, cx + 17, cz + 17, y,
                Blk.of("polished_deepslate"), Blk.of("cobbled_deepslate"), 26);
        // Stacked tiers: radius shrinks as y climbs.
        int[] radii = {14, 11, 8, 5};
        int[] heights = {6, 5, 5, 4};
        int base = y;
        for (int tier = 0; tier < radii.length; tier++) {
            int r = radii[tier];
            int h = heights[tier];
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (!B.inDisc(dx, dz, r)) continue;
                    boolean ring = B.onRing(dx, dz, r);
                    double a = Math.atan2(dz, dx);
                    // Splits each ring into about 2.4r angular segments; every third becomes a
                    // basalt pillar.
                    int seg = (int) Math.floor((a + Math.PI) / (Math.PI * 2) * r * 2.4);
                    for (int k = 1; k <= h; k++) {
                        Blk b = ring
                                ? (k == h ? Blk.of("polished_blackstone_bricks")
                                    : seg % 3 == 0 ? Blk.of("smooth_basalt")
                                    : k == 1 ? Blk.of("polished_blackstone")
                                    : ((k + seg) % 2 == 0
                                        ? Blk.of("cyan_stained_glass") : Blk.of("black_stained_glass")))
                                : (k == h ? (B.inDisc(dx, dz, radii[Math.min(tier + 1, radii.length - 1)] + 0.5) && tier < 3 ? AIR
                                        : Blk.of("polished_deepslate")) : AIR);
                        o.set(cx + dx, base + k, cz + dz, b);
                    }
                }
            }
            // Lantern band along each tier's rim.
            int rr = r;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (!B.onRing(dx, dz, rr)) continue;
                    o.set(cx + dx, base + h + 1, cz + dz, Math.floorMod(dx + dz, 3) == 0
                            ? Blk.of("sea_lantern") : Blk.of("polished_blackstone_slab[type=bottom]"));
                }
            }
            // Each tier starts on top of the one below; with heights 6, 5, 5 and 4 the apex is 20
            // above y.
            base += h;
        }
        // Apex beacon.
        B.disc(o, cx, base + 1, cz, 3.0, Blk.of("polished_blackstone"));
        o.set(cx, base + 2, cz, Blk.of("beacon"));
        // The iron block is set after the disc so it replaces the disc's center under the beacon.
        o.set(cx, base + 1, cz, Blk.of("iron_block"));
        // Doorway: clear the wall along dir.
        for (int k = 1; k <= 4; k++) for (int s = -1; s <= 1; s++) for (int d = 12; d <= 15; d++)
            o.set(cx + B.rx(dir, s, d), y + k, cz + B.rz(dir, s, d), AIR);
        // Interior: a slab ring with glass panes, and stations around the hall.
        B.ring(o, cx, y + 1, cz, 6, Blk.of("polished_blackstone_slab[type=top]"));
        for (int a = 0; a < 8; a++) {
            int x = cx + (int) Math.round(Math.cos(a * Math.PI / 4) * 6);
            int z = cz + (int) Math.round(Math.sin(a * Math.PI / 4) * 6);
            o.set(x, y + 2, z, Blk.of("light_blue_stained_glass_pane"));
        }
        // Centerpiece: ore under glass with an end rod above.
        o.set(cx, y + 1, cz, Blk.of("polished_blackstone"));
        o.set(cx, y + 2, cz, ORE);
        o.set(cx, y + 3, cz, Blk.of("glass"));
        o.set(cx, y + 5, cz, Blk.of("end_rod[facing=down]"));
        for (int a = 0; a < 4; a++) {
            int x = cx + B.rx(a, 0, 10);
            int z = cz + B.rz(a, 0, 10);
            o.set(x, y + 1, z, Blk.of(a % 2 == 0 ? "smithing_table" : "brewing_stand"));
            o.set(cx + B.rx(a, 3, 10), y + 1, cz + B.rz(a, 3, 10), Blk.of("lectern[facing=north]"));
        }
    }

    /** The landing pad: concrete disc with a yellow ring, a white cross and
     *  sea lanterns on the rim. */
    static void pad(Out o, Ground g, int cx, int y, int cz) {
        for (int dx = -9; dx <= 9; dx++) {
            for (int dz = -9; dz <= 9; dz++) {
                if (!B.inDisc(dx, dz, 9)) continue;
                int h = g.height(cx + dx, cz + dz);
                // The pad is built from the ground up to y, so the disc stands level on slopes.
                for (int yy = y; yy >= h; yy--) o.set(cx + dx, yy, cz + dz, Blk.of("polished_blackstone"));
                for (int yy = y + 1; yy <= Math.max(h, y + 3); yy++) o.set(cx + dx, yy, cz + dz, AIR);
                double r = Math.hypot(dx, dz);
                Blk b = B.onRing(dx, dz, 9) ? Blk.of("smooth_basalt")
                        : (r > 5.5 && r < 6.6) ? Blk.of("yellow_concrete")
                        : (Math.abs(dx) <= 0 && Math.abs(dz) <= 3) || (Math.abs(dz) <= 0 && Math.abs(dx) <= 3)
                            ? Blk.of("white_concrete") : Blk.of("gray_concrete");
                o.set(cx + dx, y + 1, cz + dz, b);
                // Only rim cells with (dx² + dz²) % 4 == 1 get a lantern, spacing them out around
                // the edge.
                if (B.onRing(dx, dz, 9) && (dx * dx + dz * dz) % 4 == 1)
                    o.set(cx + dx, y + 2, cz + dz, Blk.of("sea_lantern"));
            }
        }
    }

    /** The hangar: an arched shed with iron ribs, a glass-windowed back wall
     *  and a small workshop inside. */
    static void hangar(Frame f, Ground g) {
        int w = 9; // half-width across the axis
        int d = 18;
        for (int u = -w; u <= w; u++) {
            for (int v = 0; v <= d; v++) {
                int x = f.wx(u, v);
                int z = f.wz(u, v);
                int h = g.height(x, z);
                for (int yy = f.y - 1; yy >= h; yy--) f.o.set(x, yy, z, Blk.of("cobbled_deepslate"));
                f.set(u, 0, v, Blk.of("polished_deepslate"));
                // Shell: iron ribs with dark-panel skin, barrel roof.
                double arch = 10.0 - u * u / (double) w; // arch, widest at floor
                for (int k = 1; k <= 11; k++) {
                    // The shell is a band about 1.2 thick under the arch curve; anything below it
                    // is interior.
                    boolean shell = k <= arch && k > arch - 1.2;
                    boolean inside = k <= arch - 1.2;
                    boolean end = v == d;
                    // At the back (v == d) the interior is filled, which makes the back wall.
                    if (shell || end && inside) {
                        f.set(u, k, v, Math.floorMod(v, 4) == 0 ? Blk.of("iron_block")
                                : (end && Math.abs(u) < 3 && k > 3) ? Blk.of("cyan_stained_glass")
                                : Blk.of("polished_blackstone"));
                    } else if (inside) {
                        f.set(u, k, v, AIR);
                    }
                }
            }
        }
        // Ceiling lantern.
        f.set(0, 9, 9, Blk.of("lantern[hanging=true]"));
        // Back-wall work line.
        f.set(-6, 1, 14, Blk.of("anvil[facing=north]"));
        f.set(6, 1, 14, Blk.of("smithing_table"));
        f.set(6, 1, 15, Blk.of("blast_furnace[facing=north,lit=false]"));
        // Carpet strip on the floor.
        f.fill(-2, 1, 6, 2, 1, 12, Blk.of("yellow_carpet"));
    }

    /** The gate: two pillars with a slab lintel and a small guard post beside them. */
    static void gate(Frame f, Ground g) {
        int half = 4;
        int ht = 7;
        for (int s = -1; s <= 1; s += 2) {
            for (int k = 0; k <= ht; k++) {
                f.set(s * half, k, 0, k == ht ? Blk.of("sea_lantern")
                        : k % 3 == 2 ? Blk.of("cyan_stained_glass") : Blk.of("polished_blackstone_bricks"));
                // Outer pillars are two blocks shorter than the inner ones, stepping the gate's
                // outline.
                f.set(s * (half + 1), k, 0, k > ht - 2 ? AIR : Blk.of("smooth_basalt"));
            }
        }
        // Slab lintel.
        for (int u = -(half - 1); u <= half - 1; u++) {
            f.set(u, ht - 1, 0, Blk.of("polished_blackstone_slab[type=bottom]"));
        }
        // Guard post beside the gate.
        f.fill(-(half + 3), 1, 2, -(half + 2), 3, 4, Blk.of("smooth_basalt"));
        f.fill(-(half + 3), 2, 3, -(half + 2), 2, 3, Blk.of("black_stained_glass"));
        f.fill(-(half + 3), 4, 2, -(half + 2), 4, 4, Blk.of("polished_blackstone_slab[type=bottom]"));
    }
}
