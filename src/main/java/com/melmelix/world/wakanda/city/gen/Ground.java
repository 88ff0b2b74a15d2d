/*
 * Fills one map column at a time with the city's ground. classify picks a surface class for the
 * column. column then blends the terrain toward the plan height, clears air above it and hands the
 * top block to a per-surface painter. Painters choose blocks from the road hit, the district and
 * seeded hash or fractal noise, so a column comes out the same each time it is generated. Trees
 * sit on jittered spots in a 9×9 grid; treesForChunk and trees both find these spots with the same
 * formula and call treeAt and drawTree, so the two agree. The Roads.Hit goes to the plan's road
 * lookup inside classify and is then read by the road, bridge and tree code.
 */
package com.melmelix.world.wakanda.city.gen;

/**
 * Column composer: ground, bridges, roads with furniture, quays, promenades,
 * plazas, parks, yards and trees.
 */
public final class Ground {

    // Surface classes (used by features to know what ground they're on).
    static final int OUT = 0, WATER = 1, BRIDGE = 2, ROAD = 3, QUAY = 4, PROM = 5,
        ZONE = 6, CORRIDOR = 7, LOT = 8, YARD = 9, TCELL = 9;

    private Ground() {}

    /**
     * Uses the rendered water surface; treeAt calls the five-argument form with exact false
     * instead.
     */
    static int classify(CityPlan p, int x, int z, Roads.Hit h) {
        return classify(p, x, z, h, true);
    }

    static int classify(CityPlan p, int x, int z, Roads.Hit h, boolean exact) {
        double in = p.inside(x, z);
        // Columns with no inside weight get no surface class, and column leaves them untouched.
        if (in <= 0.0) return OUT;
        // Exact queries use the rendered water surface, otherwise the planned water.
        boolean water = (exact ? p.site.waterSurface(x, z) : p.site.planWater(x, z))
            != Integer.MIN_VALUE;
        // Runs before the water test so that h describes this column for the BRIDGE, ROAD and tree
        // code that reads it afterwards.
        boolean road = p.road(x, z, h);
        // Water under a road becomes a bridge only where the weight is above 0.4 and the hit is
        // not local; all other water stays WATER.
        if (water) return (road && in > 0.4 && !h.local) ? BRIDGE : WATER;
        if (road) return ROAD;
        // The order of the tests sets the priority. Within 2 of the river a column is a quay,
        // within 10 a promenade, and zones, the rail corridor and lots are tested only after that.
        // Example: river distance 6.0 at weight 0.8 gives PROM, while the same distance at weight
        // 0.4 falls through to the later tests.
        double rd = p.riverDist(x, z);
        if (rd < 2.0 && in > 0.5) return QUAY;
        if (rd < 10.0 && in > 0.5) return PROM;
        if (p.zoneAt(x, z, 0) != null) return ZONE;
        if (p.rail.corridor(x, z)) return CORRIDOR;
        if (p.built(x, z)) return LOT;
        return YARD; // the residential fabric in every district
    }

    /** Column from the base terrain up to the cleared air above grade, including surface dressing. */
    public static void column(CityPlan p, CVox out, int x, int z, Roads.Hit h) {
        double in = p.inside(x, z);
        if (in <= 0.0) return;

        // t is the untouched base terrain and g0 the plan's ground height.
        int t = p.site.baseHeight(x, z);
        int c = classify(p, x, z, h);
        int g0 = p.groundY(x, z);

        // Nothing is written for open water, so whatever the terrain pass produced stays.
        if (c == WATER) return;

        if (c == BRIDGE) {
            bridge(p, out, x, z, h, g0);
            return;
        }

        // smoothstep blend from terrain to plan height toward the city edge
        double k = in * in * (3 - 2 * in);
        // Roads and fully inside columns sit exactly at plan height; elsewhere the smoothstep
        // weight k pulls grade from terrain toward it. Example: weight 0.5 gives k = 0.25 × 2 =
        // 0.5, so terrain 60 and plan 70 round to grade 65.
        int g = (c == ROAD || in >= 1.0) ? g0 : (int) Math.round(t + (g0 - t) * k);

        // Fills any gap up to grade, with stone more than three below it and dirt in the top
        // three; with g 70 that is dirt at 67 to 69. The block at g itself is set by the painter.
        for (int y = t + 1; y < g; y++)
            out.set(x, y, z, g - y > 3 ? CMat.STONE : CMat.DIRT);

        // Air runs from just above grade to 14 blocks over the higher of terrain and grade where
        // the weight is above 0.6, and 4 blocks nearer the edge. This also cuts away terrain left
        // above a lowered grade.
        int clearTop = Math.max(t, g) + (in > 0.6 ? 14 : 4);
        for (int y = g + 1; y <= clearTop; y++) out.set(x, y, z, CMat.AIR);

        CityPlan.District d = p.district(x, z);
        switch (c) {
            case ROAD -> road(p, out, x, z, g, h, d);
            case QUAY -> quay(p, out, x, z, g);
            case PROM -> promenade(p, out, x, z, g);
            case ZONE -> zone(p, out, x, z, g, p.zoneAt(x, z, 0));
            case CORRIDOR -> linearPark(p, out, x, z, g);
            case LOT -> out.set(x, g, z, CMat.SMOOTH_STONE);
            default -> yard(p, out, x, z, g, d, in);
        }
    }

    static void road(CityPlan p, CVox out, int x, int z, int g,
                             Roads.Hit h, CityPlan.District d) {
        Roads.Type t = h.type;
        // h.d is measured from the centre line, so edge is 0 at the outer rim and grows inward;
        // with half 6 and d 5.4, edge is 0.6, which is on the outer row.
        double edge = t.half - h.d;  // distance from the outer edge of the road
        boolean metro = d == CityPlan.District.METRO || d == CityPlan.District.INNOVATION;
        boolean earthy = d == CityPlan.District.MERCHANTS || d == CityPlan.District.RESIDENTIAL
            || d == CityPlan.District.RIVERFRONT;

        // Lanes skip the median, carriageway and sidewalk logic: an earthy mix set by hash
        // thresholds 0.6 and 0.85, or sandstone in the north triangle, plus market stalls.
        if (t == Roads.Type.LANE) {
            double q = CNoise.hash(x, z, p.seed + 3);
            CMat surf = q < 0.6 ? CMat.PACKED_MUD
                : q < 0.85 ? CMat.COARSE_DIRT : CMat.MUD_BRICKS;
            if (d == CityPlan.District.NORTH_TRIANGLE)
                surf = q < 0.5 ? CMat.CUT_SANDSTONE
                    : q < 0.8 ? CMat.SMOOTH_SANDSTONE : CMat.SANDSTONE;
            out.set(x, g, z, surf);
            stalls(p, out, x, z, g, h, d);
            return;
        }

        // median strip between carriageway pairs
        if (t.median && h.d < 2.5) {
            out.set(x, g, z, h.d < 1.6 ? CMat.GRASS : CMat.CHISELED_SANDSTONE);
            if (h.d < 1.6) {
                // rhythm lights
                double sm = ((h.s % 24) + 24) % 24;
                if (sm < 1 && h.d < 0.6) lamp(out, x, g, z, 5, CMat.GOLD, CMat.OCHRE_LIGHT);
                else if (CNoise.hash(x, z, p.seed + 8) < 0.35)
                    out.set(x, g + 1, z, CNoise.hash(x, z, p.seed + 9) < 0.5
                        ? CMat.ALLIUM : CMat.SHORT_GRASS);
            }
            return;
        }

        // Carriageway surface.
        if (h.carriage) {
            CMat surf;
            if (t == Roads.Type.AVENUE || t == Roads.Type.PROCESSIONAL) {
                // A red band falls wherever the rounded distance along the road is a multiple of
                // 6. The remaining columns form a sandstone checkerboard whose parity stays
                // consistent for negative coordinates, because Java's signed % gives -1 there.
                long a = Math.round(h.s);
                surf = (a % 6 == 0) ? CMat.CUT_RED_SANDSTONE
                    : ((x + z) % 2 == 0) ? CMat.SMOOTH_SANDSTONE : CMat.CUT_SANDSTONE;
            } else if (metro) {
                // grooved slab rhythm down the middle
                surf = (Math.abs(h.d) < 0.5 && Math.floorMod((long) Math.floor(h.s), 6L) < 3)
                    ? CMat.SMOOTH_SANDSTONE : CMat.POLISHED_DEEPSLATE;
            } else if (t == Roads.Type.STREET && earthy) {
                surf = CNoise.hash(x, z, p.seed + 4) < 0.7
                    ? CMat.PACKED_MUD : CMat.COARSE_DIRT;
            } else if (t == Roads.Type.STREET) {
                surf = (d == CityPlan.District.NORTH_TRIANGLE)
                    ? CMat.SANDSTONE : CMat.ANDESITE;
            } else {
                // Other road types get the same centre groove as metro, over andesite: smooth
                // sandstone for 3 of every 6 blocks within half a block of the centre line.
                surf = (Math.abs(h.d) < 0.5 && Math.floorMod((long) Math.floor(h.s), 6L) < 3)
                    ? CMat.SMOOTH_SANDSTONE : CMat.ANDESITE;
            }
            out.set(x, g, z, surf);
            return;
        }

        boolean outerRow = edge < 1.0;

        CMat surf;
        // The sidewalk is everything off the carriageway and median; the grand-road checkerboard
        // flips on each whole step of s or d.
        if (t == Roads.Type.AVENUE || t == Roads.Type.PROCESSIONAL) {
            // checkerboard sidewalk on the grand roads
            surf = (((int) Math.floor(h.s) + (int) Math.floor(h.d)) % 2 == 0)
                ? CMat.TC_WHITE : CMat.TC_ORANGE;
        } else if (metro) {
            surf = CMat.SMOOTH_STONE;
        } else {
            // The outer t.walk - 1 blocks of edge are cut sandstone and the rest stone brick; with
            // walk 3, edge 0 to 2 is cut sandstone.
            boolean walk = edge > t.walk - 1;
            surf = walk ? CMat.STONE_BRICKS : CMat.CUT_SANDSTONE;
        }
        out.set(x, g, z, surf);

        // Lamps on the outer row: every 16 columns on main roads, every 20 on streets.
        double sm = ((h.s % 16) + 16) % 16;
        // Main roads place a 4-high lamp where s mod 16 is under 1. Streets are left to the next
        // branch: a 3-high lantern every 20.
        if (outerRow && sm < 1 && t != Roads.Type.STREET) {
            if (metro)
                lamp(out, x, g, z, 4, CMat.TRIM,
                    d == CityPlan.District.INNOVATION ? CMat.LIGHT_STRIP : CMat.PEARL_LIGHT);
            else
                lamp(out, x, g, z, 4, CMat.DARK_FENCE, CMat.LANTERN);
        } else if (outerRow && t == Roads.Type.STREET && ((h.s % 20) + 20) % 20 < 1) {
            lamp(out, x, g, z, 3, CMat.DARK_FENCE, CMat.LANTERN);
        }
    }

    /** Lamp post of {@code post} blocks (gold posts become stone walls) topped by a head. */
    static void lamp(CVox out, int x, int g, int z, int hgt,
                             CMat post, CMat head) {
        // Posts fill g+1 to g+hgt-1 and the head sits at g+hgt, so hgt 5 gives four post blocks. A
        // GOLD post is never placed as gold: its first block is a blackstone wall and the rest
        // deepslate walls.
        for (int k = 1; k < hgt; k++)
            out.set(x, g + k, z, post == CMat.GOLD
                    ? (k == 1 ? CMat.BLACKSTONE_WALL : CMat.DEEPSLATE_WALL)
                    : post);
        out.set(x, g + hgt, z, head);
    }

    /**
     * Market stalls along lanes in the merchant and north-triangle districts:
     * posts at the stall ends, goods (barrel, hay, melons…) and sometimes a
     * candle between them, and a striped canopy above. Deterministic per
     * 6-column stall.
     */
    static void stalls(CityPlan p, CVox out, int x, int z, int g,
                               Roads.Hit h, CityPlan.District d) {
        if (d != CityPlan.District.MERCHANTS && d != CityPlan.District.NORTH_TRIANGLE) return;
        // Stalls stand only where h.d is at least 1.5, leaving the middle of the lane open.
        if (h.d < 1.5) return;                       // outer part of the lane only
        long s = (long) Math.floor(h.s);
        long stall = Math.floorDiv(s, 6);            // a stall every 6 cols along the road
        // With s = 13 this is stall 2, position 1. Positions 0 and 4 get posts, 1 to 3 get wares,
        // and 5 stays empty as the gap between stalls.
        int pos = Math.floorMod(s, 6);
        int side = (h.dx != 0 ? z : x) > 0 ? 1 : 0;  // which flank
        // side is set by the sign of the cross coordinate. The roll is keyed on the stall, the
        // side and the cross coordinate divided by five, so the columns of one stall share q and
        // with it their emptiness and canopy colour.
        double q = CNoise.hash(stall * 2 + side, (h.dx != 0 ? z : x) / 5, p.seed + 31);
        if (q < 0.3 || pos == 5) return;             // some stalls are empty
        final CMat[] cols = {
            CMat.WOOL_ORANGE, CMat.WOOL_YELLOW, CMat.WOOL_RED,
            CMat.WOOL_CYAN, CMat.WOOL_GREEN, CMat.WOOL_PURPLE
        };
        // q × 997 is truncated, then taken mod 6; q = 0.5 gives 498 mod 6 = 0, orange.
        CMat canopy = cols[(int) (q * 997) % cols.length];

        // two posts at the ends of the stall, canopy slats across
        if (pos == 0 || pos == 4) {
            out.set(x, g + 1, z, CMat.ACACIA_FENCE);
            out.set(x, g + 2, z, CMat.ACACIA_FENCE);
        } else {
            // the stall's wares on the counter
            double r = CNoise.hash(x, z, p.seed + 37);
            CMat goods = r < 0.25 ? CMat.BARREL
                : r < 0.4 ? CMat.MELON
                : r < 0.5 ? CMat.PUMPKIN
                : r < 0.62 ? CMat.HAY
                : r < 0.75 ? CMat.COMPOSTER
                : r < 0.85 ? CMat.LOOM : CMat.SCAFFOLD;
            out.set(x, g + 1, z, goods);
            if (r > 0.5 && r < 0.7) out.set(x, g + 2, z, CMat.CANDLE);
        }
        // The canopy alternates the stall colour on even positions with white on odd ones,
        // striping it along the road.
        out.set(x, g + 3, z, pos % 2 == 0 ? canopy : CMat.WOOL_WHITE);
    }

    /**
     * Bridge full-column. {@code g0} (the plan-surface height) can sit below the
     * actual water, so the deck is kept at least three blocks above the water line.
     */
    static void bridge(CityPlan p, CVox out, int x, int z, Roads.Hit h, int g0) {
        int w = p.site.waterSurface(x, z);
        // The deck is the higher of the plan height and three above the water; g0 60 with water 62
        // puts it at 65. Stone brick goes under it, and six blocks above are cleared.
        int deck = Math.max(g0, w + 3);
        Roads.Type t = h.type;
        double edge = t.half - h.d;
        out.set(x, deck, z, h.carriage
            ? (t == Roads.Type.AVENUE ? CMat.SMOOTH_SANDSTONE : CMat.ANDESITE)
            : CMat.CUT_SANDSTONE);
        out.set(x, deck - 1, z, CMat.STONE_BRICKS);
        for (int y = deck + 1; y <= deck + 6; y++) out.set(x, y, z, CMat.AIR);
        // Within one block of the outer edge a parapet runs, with a chiseled post and lantern
        // where s mod 12 is under 1.
        if (edge < 1) {
            boolean post = ((h.s % 12) + 12) % 12 < 1; // lantern posts along the parapet
            out.set(x, deck + 1, z, post ? CMat.CHISELED_SANDSTONE : CMat.SANDSTONE_WALL);
            if (post) out.set(x, deck + 2, z, CMat.LANTERN);
        }
        // Arches between piers every 24 columns; piers rest on the bed.
        double sm = ((h.s % 24) + 24) % 24;
        // fromPier is the distance along s to the nearest multiple of 24. Within 1.5 of it, a
        // solid pier rises from the bed to two below the deck: cut sandstone above y = w - 1,
        // stone brick from there down.
        double fromPier = Math.min(sm, 24 - sm);
        int bed = p.site.baseHeight(x, z);
        if (fromPier < 1.5) {
            for (int y = bed; y < deck - 1; y++)
                out.set(x, y, z, y > w - 1 ? CMat.CUT_SANDSTONE : CMat.STONE_BRICKS);
        } else {
            // arch soffit rising toward the pier bays
            double f = 1.0 - fromPier / 12.0; // 1 at pier → 0 at mid-arch
            // Between piers the soffit hangs 1 block at mid-span and deepens quadratically toward
            // the piers, stopping above the water. With fromPier 3, f = 0.75 and depth = 1 +
            // round(1.6875) = 3; with deck 65 and water 62, only y 63 is filled.
            int depth = 1 + (int) Math.round(3.0 * f * f);
            for (int y = deck - 2; y >= deck - 1 - depth && y > w; y--)
                out.set(x, y, z, CMat.STONE_BRICKS);
        }
    }

    static void quay(CityPlan p, CVox out, int x, int z, int g) {
        // The quay wall starts four below the lower of grade and terrain and rises in stone brick
        // to the walk. Each quay column gets a parapet, with a lantern post where 7x + 3z is a
        // multiple of 14.
        int floor = Math.min(g, p.site.baseHeight(x, z)) - 4;
        for (int y = floor; y < g; y++) out.set(x, y, z, CMat.STONE_BRICKS);
        out.set(x, g, z, CMat.CUT_SANDSTONE);
        boolean post = Math.floorMod(x * 7 + z * 3, 14) == 0;
        out.set(x, g + 1, z, post ? CMat.CHISELED_SANDSTONE : CMat.SANDSTONE_WALL);
        if (post) out.set(x, g + 2, z, CMat.LANTERN);
    }

    static void promenade(CityPlan p, CVox out, int x, int z, int g) {
        double rd = p.riverDist(x, z);
        // Past river distance 6.5, up to the limit of 10 in classify, the walk turns to grass with
        // sparse flowers. Single acacia slabs sit on the 4.5 to 5.5 line where x + 5z is a
        // multiple of 18.
        boolean band = rd > 6.5; // grass back-edge behind the stone walk
        out.set(x, g, z, band ? CMat.GRASS
            : ((x + z) % 3 == 0 ? CMat.CUT_SANDSTONE : CMat.SMOOTH_SANDSTONE));
        if (band) {
            double q = CNoise.hash(x, z, p.seed + 51);
            if (q < 0.25)
                out.set(x, g + 1, z, q < 0.08 ? CMat.ALLIUM
                    : q < 0.16 ? CMat.ORANGE_TULIP : CMat.SHORT_GRASS);
        } else if (rd > 4.5 && rd < 5.5 && Math.floorMod(x + z * 5, 18) == 0) {
            out.set(x, g + 1, z, CMat.ACACIA_SLAB);
        }
    }

    static void zone(CityPlan p, CVox out, int x, int z, int g, CityPlan.Zone zn) {
        // Offsets are taken from the column centre, hence the 0.5.
        double dx = x + 0.5 - zn.x(), dz = z + 0.5 - zn.z();
        double r = Math.hypot(dx, dz);
        switch (zn.kind()) {
            case PLAZA, GATE, CIVIC, MEMORIAL, AMPHI, MARKET -> {
                int ring = (int) (r / 3);
                double ang = Math.atan2(dz, dx);
                // sin(6·angle) is zero on 12 spokes, and the product with r keeps the channels
                // thin at any radius; radial marks them beyond radius 6. ring counts 3-block bands
                // outward.
                boolean radial = Math.abs(Math.sin(ang * 6)) * r < 0.9 && r > 6;
                CMat m;
                if (zn.kind() == CityPlan.ZoneKind.CIVIC
                        || zn.kind() == CityPlan.ZoneKind.GATE)
                    // Gold radial channels over stone rings.
                    m = radial ? CMat.GOLD
                        : (ring % 3 == 0 ? CMat.POLISHED_DEEPSLATE
                            : ring % 3 == 1 ? CMat.SMOOTH_SANDSTONE : CMat.CUT_SANDSTONE);
                else if (zn.kind() == CityPlan.ZoneKind.MARKET)
                    m = CNoise.hash(x, z, p.seed + 61) < 0.7
                        ? CMat.PACKED_MUD : CMat.MUD_BRICKS;
                else m = radial ? CMat.CHISELED_SANDSTONE
                    : (ring % 2 == 0 ? CMat.SMOOTH_SANDSTONE : CMat.TC_ORANGE);
                // Civic plazas light their radial channels.
                if (radial && zn.kind() == CityPlan.ZoneKind.CIVIC) m = CMat.LIGHT_STRIP;
                out.set(x, g, z, m);
                // Lamps stand in the outer 1.2 of the zone radius where the rounded angle ×
                // radius, roughly the arc length, is a multiple of 9; markets get none.
                if (r > zn.r() - 1.2 && Math.floorMod((int) Math.round(Math.atan2(dz, dx) * zn.r()), 9) == 0
                        && zn.kind() != CityPlan.ZoneKind.MARKET)
                    lamp(out, x, g, z, 4, CMat.GOLD, CMat.OCHRE_LIGHT);
            }
            case PARK -> park(p, out, x, z, g, zn);
            case GARDEN -> garden(p, out, x, z, g, zn);
            // These zones get a grass floor and no dressing.
            case PALACE, HALL, BARRACKS, CAMPUS -> out.set(x, g, z, CMat.GRASS);
            default -> { }
        }
    }

    /** Whether the four axis neighbours are at least at the given height (for water). */
    static boolean level(CityPlan p, int x, int z, int g) {
        // Checked before placing water so that a pond or canal block never sits beside lower
        // ground.
        return p.groundY(x + 1, z) >= g && p.groundY(x - 1, z) >= g
            && p.groundY(x, z + 1) >= g && p.groundY(x, z - 1) >= g;
    }

    static void park(CityPlan p, CVox out, int x, int z, int g, CityPlan.Zone zn) {
        // The pond test uses the same fbm as the park branch of treeAt (scale 40, seed + 71, 3
        // octaves), which refuses trees below 0.36. Both must change together, or trees will stand
        // in ponds.
        double n = CNoise.fbm(x / 40.0, z / 40.0, p.seed + 71, 3);
        double path = Math.abs(CNoise.fbm(x / 70.0, z / 70.0, p.seed + 73, 2) - 0.5);
        // Below 0.3 the column is pond water where level, with dirt two blocks down. From 0.3 to
        // 0.33, or where not level, it is a sand shore.
        if (n < 0.33) {
            // Pond: water only where the neighbours hold it in, sand around it.
            boolean wet = n < 0.3 && level(p, x, z, g);
            out.set(x, g, z, wet ? CMat.WATER : CMat.SAND);
            if (wet) { out.set(x, g - 1, z, CMat.DIRT); out.set(x, g - 2, z, CMat.DIRT); }
        } else if (path < 0.018) {
            out.set(x, g, z, CMat.PACKED_MUD);
        } else {
            out.set(x, g, z, CMat.GRASS);
            double q = CNoise.hash(x, z, p.seed + 75);
            if (q < 0.2) out.set(x, g + 1, z, q < 0.05 ? CMat.DANDELION
                : q < 0.09 ? CMat.POPPY : q < 0.12 ? CMat.FERN : CMat.SHORT_GRASS);
        }
    }

    static void garden(CityPlan p, CVox out, int x, int z, int g, CityPlan.Zone zn) {
        double dx = x + 0.5 - zn.x(), dz = z + 0.5 - zn.z();
        double r = Math.hypot(dx, dz), ang = Math.atan2(dz, dx);
        double axis = Math.abs(Math.sin(ang * 4)) * r;
        // axis is small near the 8 directions where sin(4·angle) vanishes. A canal runs on them
        // between radius 140 and 166, with water where axis is under 0.9; elsewhere, axis under 3
        // gives a paved walk.
        if (axis < 1.5 && r > 140 && r < 166) {
            boolean wet = axis < 0.9 && level(p, x, z, g); // center canal
            out.set(x, g, z, wet ? CMat.WATER : CMat.CHISELED_SANDSTONE);
            if (wet) out.set(x, g - 1, z, CMat.SMOOTH_SANDSTONE);
        } else if (axis < 3) {
            out.set(x, g, z, CMat.SMOOTH_SANDSTONE);
        } else {
            // Hedges ring the garden every 5 blocks from radius 137 outward, where the truncated
            // remainder is 0 and ring is above 0. In odd bands, columns with a hash under 0.5 get
            // allium or tulip.
            int ring = (int) ((r - 132) / 5);
            out.set(x, g, z, CMat.GRASS);
            if ((int) (r - 132) % 5 == 0 && ring > 0) out.set(x, g + 1, z, CMat.DARK_LEAVES);
            else if (ring % 2 == 1) {
                double q = CNoise.hash(x, z, p.seed + 81);
                if (q < 0.5) out.set(x, g + 1, z, q < 0.3 ? CMat.ALLIUM : CMat.ORANGE_TULIP);
            }
        }
    }

    static void linearPark(CityPlan p, CVox out, int x, int z, int g) {
        double q = CNoise.hash(x, z, p.seed + 91);
        double path = Math.abs(CNoise.fbm(x / 30.0, z / 30.0, p.seed + 93, 2) - 0.5);
        // The corridor uses a wider path band (0.04) on finer, 30-block noise than parks, and moss
        // on the lowest hash rolls.
        if (path < 0.04) {
            out.set(x, g, z, CMat.SMOOTH_SANDSTONE);
        } else {
            out.set(x, g, z, q < 0.08 ? CMat.MOSS : CMat.GRASS);
            if (q < 0.18) out.set(x, g + 1, z, q < 0.04 ? CMat.ALLIUM
                : q < 0.07 ? CMat.FERN : CMat.SHORT_GRASS);
        }
    }

    /** Open ground between buildings, styled per district. */
    static void yard(CityPlan p, CVox out, int x, int z, int g,
                             CityPlan.District d, double in) {
        // Below weight 1 yards are plain grass with no district styling.
        if (in < 1.0) { out.set(x, g, z, CMat.GRASS); return; }
        double q = CNoise.hash(x, z, p.seed + 101);
        switch (d) {
            case METRO, INNOVATION -> {
                // plazas with planters; the grid touch
                boolean planter = CNoise.fbm(x / 9.0, z / 9.0, p.seed + 103, 1) > 0.66;
                out.set(x, g, z, planter ? CMat.GRASS
                    : ((x + z) % 4 == 0 ? CMat.SMOOTH_SANDSTONE : CMat.SMOOTH_STONE));
                if (planter && q < 0.4)
                    out.set(x, g + 1, z, q < 0.25 ? CMat.AZALEA_LEAVES : CMat.FERN);
            }
            case MERCHANTS -> {
                out.set(x, g, z, q < 0.55 ? CMat.PACKED_MUD
                    : q < 0.8 ? CMat.COARSE_DIRT : CMat.GRASS);
                if (q > 0.97) out.set(x, g + 1, z, CMat.BARREL);
            }
            case NORTH_TRIANGLE, ROYAL, CULTURE -> {
                boolean lawn = CNoise.fbm(x / 14.0, z / 14.0, p.seed + 105, 1) > 0.5;
                out.set(x, g, z, lawn ? CMat.GRASS
                    : (((x ^ z) & 1) == 0 ? CMat.CUT_SANDSTONE : CMat.SMOOTH_SANDSTONE));
                if (lawn && q < 0.12)
                    out.set(x, g + 1, z, q < 0.05 ? CMat.ALLIUM : CMat.SHORT_GRASS);
            }
            default -> {
                out.set(x, g, z, q < 0.82 ? CMat.GRASS : CMat.COARSE_DIRT);
                if (q < 0.18) out.set(x, g + 1, z, q < 0.03 ? CMat.POPPY
                    : q < 0.06 ? CMat.DANDELION : CMat.SHORT_GRASS);
                else if (q > 0.995) out.set(x, g + 1, z, CMat.COMPOSTER);
            }
        }
    }

    /**
     * Trees for one 16×16 chunk. Enumerates planting cells within a ±4 margin
     * so canopies reach across the chunk border.
     */
    static void treesForChunk(CityPlan p, CVox out, int chunkX, int chunkZ,
                                     Roads.Hit h) {
        // One planting spot per 9×9 cell, jittered by hash.
        int x0 = chunkX << 4, z0 = chunkZ << 4;
        // Spots lie 1 plus a hash scaled by 7 into each 9-block cell, and canopies reach 4 blocks,
        // so the cells scanned cover spots from x0 - 4 to x0 + 19. For chunkX 1 that means x0 16
        // and cells 1 to 3. Spots outside that range are dropped, and drawing is clipped to the
        // chunk.
        for (int ti = Math.floorDiv(x0 - 4, 9); ti <= Math.floorDiv(x0 + 19, 9); ti++)
            for (int tj = Math.floorDiv(z0 - 4, 9); tj <= Math.floorDiv(z0 + 19, 9); tj++) {
                // With ti 2 and a hash of 0.5, the spot is 18 + 1 + 3 = 22.
                int tx = ti * 9 + 1 + (int) (CNoise.hash(ti, tj, p.seed + 202) * 7);
                int tz = tj * 9 + 1 + (int) (CNoise.hash(ti, tj, p.seed + 203) * 7);
                if (tx < x0 - 4 || tx > x0 + 19 || tz < z0 - 4 || tz > z0 + 19) continue;
                if (p.inside(tx, tz) <= 0.0) continue;
                int kind = treeAt(p, tx, tz, CNoise.hash(ti, tj, p.seed + 201), h);
                if (kind == 0) continue;
                for (int x = Math.max(x0, tx - 4); x <= Math.min(x0 + 15, tx + 4); x++)
                    for (int z = Math.max(z0, tz - 4); z <= Math.min(z0 + 15, tz + 4); z++)
                        drawTree(p, out, x, z, tx, tz, kind, ti, tj);
            }
    }

    /** Tree blocks of the neighbouring planting cells that reach column {@code (x,z)}. */
    static void trees(CityPlan p, CVox out, int x, int z, Roads.Hit scratch) {
        // Uses the same spot formula as treesForChunk over the 3×3 cells around the column's own.
        // A spot counts only if it lies within 4 on both axes, the same reach treesForChunk clips
        // to.
        int ci = Math.floorDiv(x, 9), cj = Math.floorDiv(z, 9);
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
            int ti = ci + a, tj = cj + b;
            double r = CNoise.hash(ti, tj, p.seed + 201);
            int tx = ti * 9 + 1 + (int) (CNoise.hash(ti, tj, p.seed + 202) * 7);
            int tz = tj * 9 + 1 + (int) (CNoise.hash(ti, tj, p.seed + 203) * 7);
            if (Math.abs(tx - x) > 4 || Math.abs(tz - z) > 4) continue;
            int kind = treeAt(p, tx, tz, r, scratch);
            if (kind == 0) continue;
            drawTree(p, out, x, z, tx, tz, kind, ti, tj);
        }
    }

    /** Tree-species roll for a planting cell (0 none). */
    static int treeAt(CityPlan p, int tx, int tz, double r, Roads.Hit h) {
        // Uses planned rather than rendered water. The ROAD case reads the type, d and s that the
        // road lookup inside classify left in h.
        int c = classify(p, tx, tz, h, false);
        double density;
        switch (c) {
            case ROAD -> {
                // Median trees stand within 0.8 of the centre line, clear of the lights at sm
                // under 1. They skip the density roll and are species 1 or 2.
                if (h.type != null && h.type.median && h.d < 0.8
                        && ((h.s % 24) + 24) % 24 > 8)
                    return r < 0.5 ? 1 : 2;
                return 0;
            }
            case ZONE -> {
                CityPlan.Zone zn = p.zoneAt(tx, tz, 0);
                if (zn.kind() == CityPlan.ZoneKind.PARK) {
                    density = 0.55;
                    if (CNoise.fbm(tx / 40.0, tz / 40.0, p.seed + 71, 3) < 0.36) return 0;
                } else if (zn.kind() == CityPlan.ZoneKind.GARDEN) {
                    double rr = Math.hypot(tx - zn.x(), tz - zn.z());
                    double ang = Math.atan2(tz - zn.z(), tx - zn.x());
                    // Garden trees keep off the axes (product under 4) and out of radius 136.
                    if (Math.abs(Math.sin(ang * 4)) * rr < 4 || rr < 136) return 0;
                    density = 0.4;
                } else return 0; // plazas, halls, palace stay bare
            }
            case CORRIDOR -> density = 0.30;
            case PROM -> {
                // Promenade trees grow only from river distance 7, inside the grass band that
                // promenade paints beyond 6.5.
                if (p.riverDist(tx, tz) < 7) return 0;
                density = 0.60;
            }
            case YARD -> {
                CityPlan.District d = p.district(tx, tz);
                density = (d == CityPlan.District.METRO || d == CityPlan.District.MERCHANTS)
                    ? 0.12 : 0.30;
                // No yard tree when any point three blocks away along an axis is a built lot.
                if (p.built(tx + 3, tz) || p.built(tx - 3, tz)
                    || p.built(tx, tz + 3) || p.built(tx, tz - 3)) return 0;
            }
            default -> { return 0; } // outside, water, bridges, quays, lots
        }
        // A second hash of the spot against the density decides growth. r then picks the species:
        // below 0.45 acacia (1), below 0.85 jungle (2), else dark oak (3); r 0.6 gives 2.
        if (CNoise.hash(tx, tz, p.seed + 211) > density) return 0;
        return r < 0.45 ? 1 : r < 0.85 ? 2 : 3;
    }

    /**
     * Emit one tree's blocks at column {@code (x,z)} into {@code out}. Pure
     * function of the planting cell ({@code tx,tz}) and its cell index
     * ({@code ti,tj}) — never of the chunk being drawn — so a tree near a chunk
     * edge comes out the same on both sides.
     */
    static void drawTree(CityPlan p, CVox out, int x, int z, int tx, int tz,
                                 int kind, int ti, int tj) {
        // Heights come from the spot's ground, not this column's, so a canopy stays flat over
        // slopes. For kind 1 with v 0.5: trunk 6, canopy radius 3.8, and a top layer of radius
        // 2.4.
        int g = p.groundY(tx, tz);
        double dx = x - tx, dz = z - tz, d = Math.hypot(dx, dz);
        double v = CNoise.hash(ti, tj, p.seed + 221); // per-tree variation
        switch (kind) {
            case 1 -> { // acacia: umbrella canopy
                int trunk = 5 + (int) (v * 3);
                double cr = 3.2 + v * 1.2;
                if (dx == 0 && dz == 0)
                    for (int k = 1; k <= trunk; k++) out.set(x, g + k, z, CMat.ACACIA_LOG);
                if (d <= cr) out.set(x, g + trunk + 1, z, CMat.ACACIA_LEAVES);
                if (d <= cr - 1.4) out.set(x, g + trunk + 2, z, CMat.ACACIA_LEAVES);
            }
            case 2 -> { // jungle sphere
                int trunk = 3 + (int) (v * 2);
                double cr = 2.4 + v;
                if (dx == 0 && dz == 0)
                    for (int k = 1; k <= trunk + 1; k++) out.set(x, g + k, z, CMat.JUNGLE_LOG);
                // Leaf layers k 0 to 4 start at the trunk top with radius sqrt(cr² - 0.9·(k -
                // 1.8)²), widest at k 2. With v 0.5 (trunk 4, cr 2.9) the radius is about 2.34 at
                // k 0 and 2.89 at k 2. The centre is skipped for k 0 and 1, where the log reaching
                // trunk + 1 passes through.
                for (int k = 0; k <= 4; k++) {
                    double yy = k - 1.8;
                    double rr = Math.sqrt(Math.max(0, cr * cr - yy * yy * 0.9));
                    if (d <= rr && !(dx == 0 && dz == 0 && k <= 1))
                        out.set(x, g + trunk + k, z, CMat.LEAVES);
                }
            }
            default -> { // dark-oak canopy
                int trunk = 6 + (int) (v * 3);
                if (dx == 0 && dz == 0)
                    for (int k = 1; k <= trunk; k++) out.set(x, g + k, z, CMat.DARK_LOG);
                // The lower layer is the 13 columns within Manhattan distance 2; the upper one is
                // the centre and its four axis neighbours.
                if (d <= 2.2 && Math.abs(dx) + Math.abs(dz) <= 2)
                    out.set(x, g + trunk + 1, z, CMat.DARK_LEAVES);
                if (d <= 1.0) out.set(x, g + trunk + 2, z, CMat.DARK_LEAVES);
            }
        }
    }

}
