/*
 * Builds four kinds of outlying settlement (a livestock kraal, a hillside fort, an ore quarry and
 * a roadside waystation) by adding block-writing parts and villager or animal spawns to a Plan.
 * Each builder reads the centre, facing and seed from p.site and fixes ground levels up front with
 * Lots.survey or g.height. Block placement is wrapped in Part.of or Part.field lambdas that write
 * through an org object, and values a lambda needs, such as per-hut seeds, are computed before it
 * is built. The kraal and quarry fill a Lots instance as they go so later pieces skip spots
 * already taken, which makes the order of their sections matter. Every builder ends by calling
 * gate, which lays the entry path and stores p.gate.
 */
package com.melmelix.world.wakanda.region.gen;

/** The outer ring sites: a livestock kraal, a mountain fort, a quarry, and a waystation. */
final class Outer {
    private Outer() {}

    /**
     * Builds the kraal from the centre outwards: pasture, granaries, fire pit, tree, lookout, hut
     * ring, outer pens, then the hedge ring. Lots is filled as pieces are placed, and most later
     * pieces check it with lots.free and are skipped on overlap. One Rng seeded from the site seed
     * is drawn in this order, so adding or moving a draw shifts every value after it.
     */
    static void kraal(Plan p, Ground g) {
        Site s = p.site;
        Rng rng = new Rng(s.seed());
        Lots lots = new Lots();
        int cx = s.x(), cz = s.z();
        // The base height for the whole site is the first value of a radius-12 survey around the
        // centre; the pasture, the hedge ring's height check and the centre spawns all use it.
        int y0 = Lots.survey(g, cx, cz, 12)[0];

        // Central pasture pen.
        Kit.pen(p, g, cx, cz, 11, y0, s.dir(), "acacia",
                new String[]{"cow", "cow", "cow", "goat", "sheep"}, 14, rng);
        // Reserves radius 13, two more than the pen's 11, leaving a margin around the pen for the
        // later free checks.
        lots.add(cx, cz, 13, y0);

        // Two granaries just outside the pasture.
        int n = 7 + rng.nextInt(2);
        double offset = rng.nextDouble() * Math.PI * 2;
        for (int i = 0; i < 2; i++) {
            // n, 7 or 8, is also the hut count used further down, and offset is shared with the
            // hut ring. The granaries sit at offset + π/n, half a hut spacing past the first hut
            // angle, and i * π puts the second directly opposite the first, both 16 blocks from
            // the centre.
            double ang = offset + Math.PI / n + i * Math.PI;
            int x = cx + (int) Math.round(Math.cos(ang) * 16);
            int z = cz + (int) Math.round(Math.sin(ang) * 16);
            // A blocked spot is skipped rather than moved, so the kraal can end up with one
            // granary or none.
            if (!lots.free(x, z, 3, 0)) continue;
            int gy = Lots.survey(g, x, z, 3)[0];
            int gd = BorderVillage.dirToward(x, z, cx, cz);
            // The granary seed is drawn here, outside the lambda, so the lambda never draws from
            // rng itself and the draw order stays tied to this loop.
            long gs = rng.nextLong();
            lots.add(x, z, 3, gy);
            // The box spans 24 below to 12 above the ground level gy with radius 4, one wider than
            // the reserved lot.
            p.add(Part.of(Box.around(x, z, 4, gy - 24, gy + 12), 20,
                    org -> Huts.granary(org, g, x, gy, z, gd, gs)));
        }

        // Fire pit with drums in front of the pasture.
        int fx = cx + B.rx(s.dir(), 0, 17);
        // The pit point comes from B.rx and B.rz with the site direction and the pair (0, 17); its
        // level fy is surveyed before the free check, so the survey runs even when the pit is
        // skipped.
        int fz = cz + B.rz(s.dir(), 0, 17);
        int fy = Lots.survey(g, fx, fz, 5)[0];
        if (lots.free(fx, fz, 5, 0)) {
            Kit.firePit(p, g, fx, fz, fy, "mud_brick_wall", "stripped_acacia_log");
            lots.add(fx, fz, 6, fy);
            p.add(Part.of(Box.around(fx, fz, 7, fy, fy + 3), 30, org -> {
                // One note block with brown carpet above is placed for each side value 0 to 3, at
                // the B.rx/B.rz offset of (0, 6) from the pit, one and two levels above fy.
                for (int side = 0; side < 4; side++) {
                    int u = B.rx(side, 0, 6);
                    int v = B.rz(side, 0, 6);
                    org.set(fx + u, fy + 1, fz + v, Blk.of("note_block"));
                    org.set(fx + u, fy + 2, fz + v, Blk.of("brown_carpet"));
                }
            }));
            // The villager stands 2.5 blocks along +x from the pit column and faces yaw 90.
            Kit.villager(p, fx + 2.5, fy + 1, fz + 0.5, "nitwit", "savanna", 90.0f);
        }

        // A baobab beside the pasture.
        int tx = cx + B.rx(s.dir(), 12, 14);
        int tz = cz + B.rz(s.dir(), 12, 14);
        if (lots.free(tx, tz, 4, 0)) {
            Kit.tree(p, g, tx, tz, "baobab", s.seed());
            lots.add(tx, tz, 4, 0);
        }

        // Herder's lookout platform on four log legs.
        int lx = cx + B.rx(s.dir(), -16, -12);
        int lz = cz + B.rz(s.dir(), -16, -12);
        // The lookout is built only when a radius-3 lot is free, and its level ly comes from a
        // smaller radius-2 survey.
        if (lots.free(lx, lz, 3, 0)) {
            int ly = Lots.survey(g, lx, lz, 2)[0];
            lots.add(lx, lz, 3, ly);
            p.add(Part.of(Box.around(lx, lz, 3, ly - 6, ly + 10), 20, org -> {
                // dx and dz step by 2 over -1 and 1, giving the four diagonal corner columns of
                // the 3x3 deck as legs, each passed to B.down from ly + 6 with 12.
                for (int dx = -1; dx <= 1; dx += 2)
                    for (int dz = -1; dz <= 1; dz += 2)
                        B.down(org, g, lx + dx, ly + 6, lz + dz, 12, Blk.log("acacia_log", 'y'));
                // The 3x3 deck sits at ly + 7, one above the leg tops at ly + 6.
                B.fill(org, lx - 1, ly + 7, lz - 1, lx + 1, ly + 7, lz + 1, Blk.of("acacia_planks"));
                // Railings go on the eight cells around the centre at ly + 8, leaving the centre
                // column empty up to the hay block at ly + 10.
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        if (dx != 0 || dz != 0) org.set(lx + dx, ly + 8, lz + dz, Blk.of("acacia_fence"));
                org.set(lx, ly + 10, lz, Blk.of("hay_block"));
                // Two opposite corners get a second fence at ly + 9 and a third corner a lantern;
                // the corner at (-1, +1) stays one fence high.
                org.set(lx + 1, ly + 9, lz + 1, Blk.of("acacia_fence"));
                org.set(lx - 1, ly + 9, lz - 1, Blk.of("acacia_fence"));
                org.set(lx + 1, ly + 9, lz - 1, Blk.of("lantern"));
                // The ladder runs from ly + 1 up to the deck level ly + 7 in the column at lz + 2,
                // one cell outside the deck's z range of lz - 1 to lz + 1.
                for (int y = ly + 1; y <= ly + 7; y++) org.set(lx, y, lz + 2, Blk.of("ladder[facing=south]"));
            }));
        }

        // Ring of round huts facing the centre.
        int made = 0;
        // Huts are spaced 2π/n apart starting at the same offset as the granaries, at a radius of
        // 22 to 25 drawn per hut.
        for (int i = 0; i < n; i++) {
            double ang = offset + i * Math.PI * 2 / n;
            int r = 22 + rng.nextInt(4);
            int x = cx + (int) Math.round(Math.cos(ang) * r);
            int z = cz + (int) Math.round(Math.sin(ang) * r);
            // Size is 4 when the draw is 0, otherwise 3; the survey and lot use sz + 2 so the yard
            // around the hut is included. The radius and size draws happen even for spots that are
            // then skipped, while the seed and yaw draws below happen only for built huts.
            int sz = 3 + (rng.nextInt(3) == 0 ? 1 : 0);
            int[] sv = Lots.survey(g, x, z, sz + 2);
            // A spot is rejected when the second survey value is above 6, the third or fourth is
            // positive, or the lot overlaps an earlier one at margin 1; rejected spots leave a gap
            // in the ring rather than being retried.
            if (sv[1] > 6 || sv[2] > 0 || sv[3] > 0 || !lots.free(x, z, sz + 2, 1)) continue;
            int dir = BorderVillage.dirToward(x, z, cx, cz);
            // seed & 3 is 0 to 3 even for a negative seed, so the index stays non-negative; for
            // example seed & 3 = 2 and i = 5 give 7 modulo the palette count.
            String[] pal = Huts.PALETTES[(int) ((i + (s.seed() & 3)) % Huts.PALETTES.length)];
            long hseed = rng.nextLong();
            int y = sv[0];
            lots.add(x, z, sz + 2, y);
            p.add(Part.of(Box.around(x, z, sz + 3, y - 24, y + 18), 20,
                    org -> Huts.round(org, g, x, y, z, sz, dir, pal, hseed)));
            // made counts only built huts, so professions follow build order: 0 butcher, 1
            // leatherworker, 2 and 3 shepherd, 4 butcher again.
            String prof = made % 4 == 0 ? "butcher" : made % 4 == 1 ? "leatherworker" : "shepherd";
            Kit.villager(p, x + 0.5, y + 1, z + 0.5, prof, "savanna", rng.nextInt(360));
            made++;
        }

        // Outlying livestock pens.
        for (int i = 0, k = 0; i < 8 && k < 2; i++) {
            double ang = rng.nextDouble() * Math.PI * 2;
            int r = 46 + rng.nextInt(10);
            int x = cx + (int) Math.round(Math.cos(ang) * r);
            int z = cz + (int) Math.round(Math.sin(ang) * r);
            int[] sv = Lots.survey(g, x, z, 7);
            // These pens use a stricter limit of 4 on the second survey value and a margin of 2 in
            // the free check.
            if (sv[1] > 4 || sv[2] > 0 || sv[3] > 0 || !lots.free(x, z, 7, 2)) continue;
            lots.add(x, z, 7, sv[0]);
            Kit.pen(p, g, x, z, 6, sv[0], BorderVillage.dirToward(x, z, cx, cz),
                    "acacia", new String[]{k == 0 ? "goat" : "cow", "sheep"}, 5, rng);
            k++;
        }

        // Fence and hedge ring around the whole site.
        int fr = 34;
        // ga is the angle of the offset B.rx/B.rz give for the site direction with the pair (0,
        // 1), used as the axis of the two gaps below.
        double ga = Math.atan2(B.rz(s.dir(), 0, 1), B.rx(s.dir(), 0, 1));
        p.add(Part.of(Box.around(cx, cz, fr + 1, y0 - 8, y0 + 12), 30, org -> {
            for (int dx = -fr; dx <= fr; dx++)
                for (int dz = -fr; dz <= fr; dz++) {
                    if (!B.onRing(dx, dz, fr)) continue;
                    double ang = Math.atan2(dz, dx);
                    // The sine is close to zero where the angle is near the gate direction or its
                    // opposite.
                    // That leaves two gaps on roughly opposite sides of the ring, each about 7
                    // degrees wide.
                    if (Math.abs(Math.sin(ang - ga)) < 0.06) continue;   // gaps in the ring
                    int x = cx + dx, z = cz + dz;
                    int y = g.height(x, z);
                    // Columns are skipped where g.water returns anything other than
                    // Integer.MIN_VALUE, where the column is reserved, or where the ground is more
                    // than 6 from y0, so the ring has breaks at those columns.
                    if (g.water(x, z) != Integer.MIN_VALUE || g.reserved(x, z) || Math.abs(y - y0) > 6)
                        continue;
                    // h takes the seed and the column rather than drawing from rng, so this
                    // pattern does not move when draws elsewhere are added. Values below 0.55 give
                    // a fence and the rest leaves, and any h above 0.8 already has leaves at y +
                    // 1, so those columns become a two-high hedge.
                    double h = Rng.unit(s.seed(), x, z);
                    org.set(x, y + 1, z, h < 0.55 ? Blk.of("dark_oak_fence")
                            : Blk.of("azalea_leaves[persistent=true]"));
                    if (h > 0.8) org.set(x, y + 2, z, Blk.of("azalea_leaves[persistent=true]"));
                }
        }));

        // The two horses stand on y0 at offsets turned by the site direction through B.rx/B.rz.
        p.spawn("horse", cx + B.rx(s.dir(), 4, 18) + 0.5, y0 + 1,
                cz + B.rz(s.dir(), 4, 18) + 0.5, 0.0f);
        p.spawn("horse", cx + B.rx(s.dir(), -4, 18) + 0.5, y0 + 1,
                cz + B.rz(s.dir(), -4, 18) + 0.5, 90.0f);
        // The shepherd offsets of 12 on z and on x are fixed and do not turn with the site
        // direction.
        Kit.villager(p, cx + 0.5, y0 + 1, cz + 12.5, "shepherd", "savanna", 0.0f);
        Kit.villager(p, cx + 12.5, y0 + 1, cz + 0.5, "shepherd", "savanna", 270.0f);

        // The kraal's entry path is 4 wide.
        gate(p, g, s, 4);
    }

    /**
     * Carves a level courtyard into the slope, then adds a curtain wall in four parts, a corner
     * tower, a barracks hall and the garrison. It keeps no Lots, so the tower and hall are fixed
     * offsets from the centre in the gate direction with no overlap check. R = 15 is the wall
     * radius.
     */
    static void peakFort(Plan p, Ground g) {
        Site s = p.site;
        Rng rng = new Rng(s.seed());
        int cx = s.x(), cz = s.z(), R = 15;
        int y0 = Lots.survey(g, cx, cz, 10)[0];
        Blk wall = Blk.of("stone_bricks"), mossy = Blk.of("mossy_stone_bricks");
        Blk cracked = Blk.of("cracked_stone_bricks"), floor = Blk.of("polished_andesite");
        Blk dark = Blk.of("spruce_planks"), log = Blk.log("spruce_log", 'y');

        // Carve into the slope: courtyard disc with a level floor at y0.
        p.add(Part.of(Box.around(cx, cz, R + 3, y0 - 26, y0 + 30), 0, org -> {
            for (int dx = -R - 2; dx <= R + 2; dx++)
                for (int dz = -R - 2; dz <= R + 2; dz++) {
                    // The disc of radius R + 2.5 adds a two-block apron outside the wall ring.
                    if (!B.inDisc(dx, dz, R + 2.5)) continue;
                    int x = cx + dx, z = cz + dz, h = g.height(x, z);
                    boolean in = B.inDisc(dx, dz, R);
                    // Inside radius R the top is the courtyard floor y0; in the apron it is the
                    // ground height capped at y0 - 1, so the apron never rises to floor level.
                    int top = in ? y0 : Math.min(h, y0 - 1);
                    // Together these two loops make the column solid stone from top - 24 to top -
                    // 1. For example inside the wall with h = y0 - 10, the first fills y0 - 11 and
                    // y0 - 12 and the second fills y0 - 24 through y0 - 1, so a low column is
                    // built up to the floor.
                    for (int y = Math.min(h, top) - 1; y >= top - 24 && y >= h - 2; y--)
                        org.set(x, y, z, Blk.of("stone"));
                    for (int y = Math.min(h, top - 24); y <= top - 1; y++) org.set(x, y, z, Blk.of("stone"));
                    // (dx + dz) & 3 is 0 on every fourth diagonal, negative sums included, giving
                    // andesite stripes in the polished floor.
                    org.set(x, top, z, in ? (((dx + dz) & 3) == 0 ? Blk.of("andesite") : floor)
                            : Blk.of("stone"));
                    // Clears from just above the top to two above the old ground, capped at top +
                    // 30; h = y0 + 12 inside the wall clears y0 + 1 through y0 + 14.
                    for (int y = top + 1; y <= Math.max(h, top) + 2 && y <= top + 30; y++)
                        org.set(x, y, z, B.AIR);
                }
        }));

        // Curtain wall, one part per quadrant, with a gate on the site's facing side.
        int gateDir = s.dir();
        for (int q = 0; q < 4; q++) {
            // The loop variable is copied to a final local because a lambda can only capture
            // effectively final values; each of the four parts draws only the ring cells whose
            // quadrant matches.
            final int qq = q;
            p.add(Part.of(Box.around(cx, cz, R + 1, y0, y0 + 7), 20, org -> {
                for (int dx = -R; dx <= R; dx++) for (int dz = -R; dz <= R; dz++) {
                    if (!B.onRing(dx, dz, R) || quadrant(dx, dz) != qq) continue;
                    // Gate cells are ring cells with |dx| ≤ 1 for even gateDir or |dz| ≤ 1 for
                    // odd, on one side: negative z for 0, positive z for 2, positive x for 1,
                    // negative x for 3. A zero offset on the gate axis has signum 0 and never
                    // matches.
                    boolean gate = gateDir % 2 == 0
                            ? Math.abs(dx) <= 1 && Integer.signum(dz) == (gateDir == 0 ? -1 : 1)
                            : Math.abs(dz) <= 1 && Integer.signum(dx) == (gateDir == 1 ? 1 : -1);
                    int x = cx + dx, z = cz + dz;
                    for (int y = y0 + 1; y <= y0 + 5; y++) {
                        // Gate cells keep their wall at y0 + 4 and y0 + 5 as a lintel over a
                        // three-high opening.
                        if (gate && y <= y0 + 3) continue;    // gate opening
                        // Seeding with seed + y varies the pattern per layer; values below 0.12
                        // give mossy bricks and 0.12 to 0.2 cracked ones.
                        double h = Rng.unit(s.seed() + y, x, z);
                        org.set(x, y, z, h < 0.12 ? mossy : h < 0.2 ? cracked : wall);
                    }
                    // Merlons stand on cells with even dx + dz, including above the gate.
                    if (((dx + dz) & 1) == 0) org.set(x, y0 + 6, z, wall);      // merlons
                }
            }));
        }

        // Corner watchtower with a lookout floor on top.
        int tx = cx + B.rx(gateDir, 5, -5), tz = cz + B.rz(gateDir, 5, -5);
        // The tower is a 7x7 shell from y0 + 1 to y0 + 18 with log corners, plank floors every six
        // levels inside and a roof deck at y0 + 19; the box of radius 4 reaching y0 + 22 holds the
        // roof items at y0 + 20.
        p.add(Part.of(Box.around(tx, tz, 4, y0, y0 + 22), 20, org -> {
            for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
                boolean edge = Math.abs(dx) == 3 || Math.abs(dz) == 3;
                boolean corner = Math.abs(dx) == 3 && Math.abs(dz) == 3;
                for (int y = y0 + 1; y <= y0 + 18; y++) {
                    int k = y - y0;
                    if (corner) org.set(tx + dx, y, tz + dz, Blk.log("spruce_log", 'y'));
                    else if (edge) {
                        // k counts levels above y0; windows open at k = 3, 9 and 15 in the middle
                        // cell of each side, and the door takes the two lowest levels of the
                        // middle cell on the dz = 3 side.
                        boolean window = k % 6 == 3 && (dx == 0 || dz == 0);
                        boolean door = k <= 2 && dz == 3 && dx == 0;
                        org.set(tx + dx, y, tz + dz, window || door ? B.AIR : wall);
                    } else if (k % 6 == 0) org.set(tx + dx, y, tz + dz,
                            dx == 1 && dz == 2 ? B.AIR : dark);
                    else org.set(tx + dx, y, tz + dz, B.AIR);
                    // Interior floors at k = 6, 12 and 18 leave the (1, 2) cell open, and this
                    // line then puts a ladder there on every level. The wall cell behind it at dz
                    // = 3 is solid all the way up, since the door and windows open only at dx = 0.
                    if (dx == 1 && dz == 2) org.set(tx + dx, y, tz + dz, Blk.of("ladder[facing=north]"));
                }
                // Edge cells with even dx + dz make crenels on the roof at y0 + 19. The inner 5x5
                // is floor, apart from the ladder cell.
                org.set(tx + dx, y0 + 19, tz + dz, edge ? ((dx + dz) & 1) == 0 ? wall : B.AIR
                        : dx == 1 && dz == 2 ? Blk.of("ladder[facing=north]") : floor);
            }
            // The roof centre gets a lit campfire and two opposite inner corners get banners, one
            // level above the roof deck.
            org.set(tx, y0 + 20, tz, Blk.of("campfire[lit=true]"));
            org.set(tx + 2, y0 + 20, tz + 2, Blk.of("white_banner"));
            org.set(tx - 2, y0 + 20, tz - 2, Blk.of("white_banner"));
        }));

        // Barracks hall inside the wall.
        int hx = cx + B.rx(gateDir, -5, 0), hz = cz + B.rz(gateDir, -5, 0);
        // The hall is 7 cells across (u) and 13 long (v) in the gate direction's frame, turned
        // through B.rx/B.rz; the box radius of 8 leaves room around it.
        int hu = 3, hv = 6;   // half width / half length
        p.add(Part.of(Box.around(hx, hz, 8, y0, y0 + 10), 20, org -> {
            for (int u = -hu; u <= hu; u++) for (int v = -hv; v <= hv; v++) {
                int x = hx + B.rx(gateDir, u, v), z = hz + B.rz(gateDir, u, v);
                boolean edge = Math.abs(u) == hu || Math.abs(v) == hv;
                // Posts stand on the long side walls where v is a multiple of 3, which includes
                // both ends v = ±6 and the middle v = 0.
                boolean post = Math.abs(u) == hu && Math.floorMod(v, 3) == 0;
                org.set(x, y0 + 1, z, edge ? Blk.of("cobblestone") : dark);
                for (int y = y0 + 2; y <= y0 + 4; y++) {
                    if (!edge) { org.set(x, y, z, B.AIR); continue; }
                    // The door is two high in the middle of the v = hv end; windows sit at y0 + 3
                    // on the side walls where v mod 3 is 1, that is v = -5, -2, 1 and 4, so they
                    // never fall on a post.
                    boolean door = v == hv && u == 0 && y <= y0 + 3;
                    boolean window = Math.abs(u) == hu && y == y0 + 3 && Math.floorMod(v, 3) == 1;
                    // + binds tighter than &, so the facing index is (gateDir + 1) & 3 on the u >
                    // 0 wall and (gateDir + 3) & 3 on the other; for gateDir 2 these are 3 and 1.
                    org.set(x, y, z, door ? B.AIR : post ? log
                            : window ? Blk.of("spruce_trapdoor[open=true,facing="
                            + Blk.FACE[gateDir + (u > 0 ? 1 : 3) & 3] + "]") : dark);
                }
                // The roof rises toward the ridge: |u| = 3 gives y0 + 5, 2 and 1 give y0 + 6, 0
                // gives y0 + 7. Even |u| take bottom slabs and odd top slabs, then |u| ≤ 1 is
                // overwritten with planks so the ridge is solid.
                int ry = y0 + 5 + (hu + 1 - Math.abs(u)) / 2;   // roofline
                org.set(x, ry, z, Math.abs(u) % 2 == 0 ? Blk.of("spruce_slab[type=bottom]")
                        : Blk.of("spruce_slab[type=top]"));
                if (Math.abs(u) <= 1) org.set(x, ry, z, Blk.of("spruce_planks"));
            }
            // u starts at -hu - 1 and steps by 2hu + 2, so it takes only -4 and 4: eave slabs one
            // cell beyond each side wall at y0 + 5.
            for (int u = -hu - 1; u <= hu + 1; u += 2 * hu + 2)
                for (int v = -hv; v <= hv; v++) {
                    int x = hx + B.rx(gateDir, u, v), z = hz + B.rz(gateDir, u, v);
                    org.set(x, y0 + 5, z, Blk.of("spruce_slab[type=top]"));
                }
            // The campfire sits one cell in from the far end v = -hv, opposite the door, on the
            // floor at y0 + 1.
            int fx = hx + B.rx(gateDir, 0, -hv + 1), fz = hz + B.rz(gateDir, 0, -hv + 1);
            org.set(fx, y0 + 2, fz, Blk.of("campfire[lit=true]"));
            int bx = hx + B.rx(gateDir, 2, 2), bz = hz + B.rz(gateDir, 2, 2);
            org.set(bx, y0 + 2, bz, Blk.of("barrel[facing=up]"));
            org.set(bx, y0 + 3, bz, Blk.of("lantern"));
        }));
        // The armorer stands at the hall centre at y0 + 2, on the hall floor; the weaponsmith at
        // tz + 4.5 is one cell beyond the tower's dz = 3 wall, outside its door.
        Kit.villager(p, hx + 0.5, y0 + 2, hz + 0.5, "armorer", "snow", 0.0f);
        Kit.villager(p, tx + 0.5, y0 + 1, tz + 4.5, "weaponsmith", "snow", 180.0f);

        // Garrison in the courtyard.
        Kit.villager(p, cx + 0.5, y0 + 1, cz + B.rz(gateDir, 0, 10) + 0.5, "armorer", "snow", 0.0f);
        Kit.villager(p, cx + 3.5, y0 + 1, cz + 0.5, "cartographer", "snow", 90.0f);
        // Four goats land at random angles on a circle of radius R + 10 = 25 around the centre,
        // one above the ground height at the truncated column.
        for (int i = 0; i < 4; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            p.spawn("goat", cx + Math.cos(a) * (R + 10) + 0.5,
                    g.height(cx + (int) (Math.cos(a) * (R + 10)), cz + (int) (Math.sin(a) * (R + 10))) + 1,
                    cz + Math.sin(a) * (R + 10) + 0.5, 0.0f);
        }
        gate(p, g, s, 4);
    }

    /**
     * Maps an offset to 0 for dx ≥ 0 and dz ≥ 0, 1 for dx < 0 and dz ≥ 0, 2 for dx ≥ 0 and dz < 0,
     * and 3 when both are negative. Zero offsets count as non-negative, so every cell falls in
     * exactly one quadrant and the four wall parts neither overlap nor leave cells out.
     */
    static int quadrant(int dx, int dz) {
        return (dx >= 0 ? 0 : 1) + (dz >= 0 ? 0 : 2);
    }

    /**
     * Digs an elliptical terraced pit behind the centre, hangs a rail and trolley across it, then
     * adds a processing shed, a road, ore cairns, worker huts and workers. The pit and shed are
     * reserved in Lots before the randomly placed huts, which check those lots.
     */
    static void quarry(Plan p, Ground g) {
        Site s = p.site;
        Rng rng = new Rng(s.seed());
        Lots lots = new Lots();
        int cx = s.x(), cz = s.z();
        // The pit sits behind the site centre.
        int qx = cx + B.rx(s.dir(), 0, -22), qz = cz + B.rz(s.dir(), 0, -22);
        // ry is the pit rim level from a radius-20 survey at the pit centre; every terrace depth
        // is measured from it.
        int ry = Lots.survey(g, qx, qz, 20)[0];
        int A = 30, Bv = 22, DEPTH = 30;     // ellipse semi-axes + pit depth
        // The pit lot uses radius A + 6 = 36 around the pit centre.
        lots.add(qx, qz, A + 6, ry);

        // Elliptical terraced pit with a spiral ramp and ore at the bottom.
        Part.field(p, new Box(qx - A - 4, ry - DEPTH - 2, qz - Bv - 4, qx + A + 4, ry + 24, qz + Bv + 4),
                5, (x, y, z) -> {
                    // du and dv scale offsets by the semi-axes, so d is 1 on the ellipse edge,
                    // below 1 inside, and up to 1.12 in the rim band.
                    double du = (double) (x - qx) / A, dv = (double) (z - qz) / Bv;
                    double d = Math.sqrt(du * du + dv * dv);
                    int h = g.height(x, z);
                    if (d > 1.12) return null;
                    // step is 0 at the edge and rises by one every sixth of the way in, each step
                    // lowering the floor by 5; d = 0.5 gives step 3 and a floor at ry - 15. step
                    // reaches 6, the full DEPTH, only at d = 0.
                    int step = (int) Math.floor((1 - Math.min(1, d)) * 6);
                    int floor = ry - Math.min(DEPTH, step * 5);
                    // A band midway across each terrace descends with the angle to form the ramp.
                    double ang = Math.atan2(dv, du);
                    double rampT = ((ang + Math.PI) / (Math.PI * 2) + step) / 6.0;
                    // ramp holds where the fractional part of (1 - d) * 6 lies within 0.18 of 0.5,
                    // the middle band of each terrace. There the floor follows rampT: for step 2
                    // at ang = 0, rampT = 2.5 / 6 and rampT * 30 = 12.5, which rounds to 13,
                    // putting the ramp at ry - 13 between terraces at ry - 10 and ry - 15.
                    boolean ramp = d < 1.0 && Math.abs((1 - Math.min(1, d)) * 6
                            - Math.floor((1 - Math.min(1, d)) * 6) - 0.5) < 0.18;
                    if (ramp) floor = ry - (int) Math.round(Math.min(DEPTH, rampT * 30.0));
                    // In the rim band, cells with d < 1.05 whose value is below 0.5 get a wall
                    // block at ry + 1, ground above ry is cleared and gaps below ry are filled
                    // with terracotta, levelling the band to ry.
                    if (d > 1.0) {
                        if (y == ry + 1 && d < 1.05)
                            return Rng.unit(s.seed(), x, z) < 0.5
                                    ? Blk.of("cobblestone_wall") : null;   // rim wall
                        if (y > ry && y <= h) return B.AIR;
                        if (y <= ry && y > h) return Blk.of("terracotta");
                        return null;
                    }
                    // Everything above the floor is cleared up to two above the higher of ground
                    // and rim.
                    if (y > floor && y <= Math.max(h, ry) + 2) return B.AIR;
                    if (y == floor) {
                        // bottom holds at the deepest floor, either the centre step or a ramp cell
                        // whose rampT * 30 rounds to 30; those cells get vibranium, raw blocks or
                        // water by k, the rest gravel. seed + 3 keeps k apart from the rim
                        // pattern, which uses the plain seed.
                        boolean bottom = step >= 6 || floor <= ry - DEPTH;
                        double k = Rng.unit(s.seed() + 3, x, z);
                        return bottom
                                ? (k < 0.12 ? Blk.of("melmelix:vibranium_vein")
                                : k < 0.22 ? Blk.of("melmelix:raw_vibranium_block")
                                : k < 0.30 ? Blk.of("water") : Blk.of("gravel"))
                                : (ramp ? Blk.of("dirt_path")
                                : k < 0.6 ? Blk.of("coarse_dirt") : Blk.of("gravel"));
                    }
                    // The five layers below each floor are banded two blocks thick by y / 2 modulo
                    // 5, so terrace walls show striped terracotta; cells whose per-layer value is
                    // below 0.04 become vibranium ore.
                    if (y < floor && y >= floor - 5) {
                        int band = Math.floorMod(y / 2, 5);
                        return Rng.unit(s.seed() + y, x, z) < 0.04
                                ? Blk.of("melmelix:vibranium_ore")
                                : band == 0 ? Blk.of("red_terracotta")
                                : band == 1 ? Blk.of("orange_terracotta")
                                : band == 2 ? Blk.of("terracotta")
                                : band == 3 ? Blk.of("brown_terracotta") : Blk.of("white_terracotta");
                    }
                    // Cells further down return null.
                    return null;
                });

        // Overhead trolley rail bridging the long axis of the pit.
        p.add(Part.of(new Box(qx - A - 2, ry, qz - 2, qx + A + 2, ry + 18, qz + 2), 30, org -> {
            // side takes -1 and 1, putting supports at qx ± 31, one past each end of the pit's
            // long axis; each gets two iron legs at qz ± 2 and iron bars every four levels on the
            // centre line between them.
            for (int side = -1; side <= 1; side += 2) {
                int lx = qx + side * (A + 1);
                for (int dz = -2; dz <= 2; dz += 4) {
                    B.down(org, g, lx, ry + 14, qz + dz, 20, Blk.of("iron_block"));
                    for (int y = ry + 1; y <= ry + 14; y += 4)
                        org.set(lx, y, qz, Blk.of("iron_bars"));
                }
            }
            // The rail deck at ry + 15 is an iron centre line flanked by top slabs, with lanterns
            // hung below where world x is a multiple of 6.
            for (int x = qx - A - 1; x <= qx + A + 1; x++) {
                org.set(x, ry + 15, qz - 1, Blk.of("smooth_stone_slab[type=top]"));
                org.set(x, ry + 15, qz + 1, Blk.of("smooth_stone_slab[type=top]"));
                org.set(x, ry + 15, qz, Blk.of("iron_block"));
                if (Math.floorMod(x, 6) == 0) org.set(x, ry + 14, qz, Blk.of("lantern[hanging=true]"));
            }
            // Trolley: chain down to a crate of ore.
            int trolley = qx + 6;
            // Set after the deck loop, so a lantern on this cell would be replaced. The trolley is
            // 6 along x from the pit centre, where d = 0.2 gives step 4 and a floor at ry - 20, so
            // the crate from ry - 17 to ry - 15 hangs two clear cells above it.
            org.set(trolley, ry + 14, qz, Blk.of("melmelix:wakandan_panel_dark"));
            for (int y = ry - 14; y <= ry + 13; y++) org.set(trolley, y, qz, Blk.of("chain[axis=y]"));
            B.fill(org, trolley - 1, ry - 17, qz - 1, trolley + 1, ry - 15, qz + 1,
                    Blk.of("barrel[facing=up]"));
            // The raw block replaces the centre top barrel, right under the lowest chain link at
            // ry - 14.
            org.set(trolley, ry - 15, qz, Blk.of("melmelix:raw_vibranium_block"));
        }));

        // Processing shed near the pit.
        int sx = cx + B.rx(s.dir(), 18, 14), sz = cz + B.rz(s.dir(), 18, 14);
        // The shed is 15 by 13 on a pad at sy, with a lot radius of 9 and walls on its ±7 and ±6
        // edges.
        int sy = Lots.survey(g, sx, sz, 8)[0];
        lots.add(sx, sz, 9, sy);
        p.add(Part.of(Box.around(sx, sz, 8, sy - 6, sy + 10), 20, org -> {
            B.pad(org, g, sx - 7, sz - 6, sx + 7, sz + 6, sy,
                    Blk.of("smooth_stone"), Blk.of("stone"), 9);
            for (int x = sx - 7; x <= sx + 7; x++) for (int z = sz - 6; z <= sz + 6; z++) {
                boolean edge = Math.abs(x - sx) == 7 || Math.abs(z - sz) == 6;
                // Posts fall every 3 cells along each wall, measured from the shed centre, and the
                // corners count as posts.
                boolean post = Math.abs(x - sx) == 7 && Math.floorMod(z - sz, 3) == 0
                        || Math.abs(z - sz) == 6 && Math.floorMod(x - sx, 3) == 0;
                for (int y = sy + 1; y <= sy + 5; y++) {
                    if (edge) {
                        // Both z walls, at sz - 6 and sz + 6, get a 3-wide, 3-high opening in the
                        // middle, so the shed has a doorway on each side.
                        boolean opening = Math.abs(z - sz) == 6 && Math.abs(x - sx) <= 1 && y <= sy + 3;
                        org.set(x, y, z, opening ? B.AIR
                                : post ? Blk.of("melmelix:wakandan_panel_dark")
                                : y == sy + 4 ? Blk.of("light_blue_stained_glass")
                                : Blk.of("smooth_stone"));
                    }
                }
                // The roof at sy + 6 covers the whole footprint, with a glass skylight row every
                // fourth x from the centre.
                org.set(x, sy + 6, z, Math.floorMod(x - sx, 4) == 0 ? Blk.of("glass")
                        : Blk.of("smooth_stone_slab"));
            }
            // Furnaces and the stonecutter line the sz - 3 row, barrels stack in one corner and a
            // 3x3 block of raw vibranium sits near the other.
            org.set(sx - 4, sy + 1, sz - 3, Blk.of("blast_furnace[facing=south]"));
            org.set(sx - 2, sy + 1, sz - 3, Blk.of("blast_furnace[facing=south]"));
            org.set(sx + 3, sy + 1, sz - 3, Blk.of("stonecutter"));
            org.set(sx + 5, sy + 1, sz + 3, Blk.of("barrel[facing=up]"));
            org.set(sx + 5, sy + 2, sz + 3, Blk.of("barrel[facing=up]"));
            B.fill(org, sx - 5, sy + 1, sz + 2, sx - 3, sy + 1, sz + 4,
                    Blk.of("melmelix:raw_vibranium_block"));
            org.set(sx, sy + 5, sz, Blk.of("lantern[hanging=true]"));
        }));

        // Road from the pit edge to the shed; three ore cairns beside the shed.
        int hx0 = qx + B.rx(s.dir(), 0, Bv + 3), hz0 = qz + B.rz(s.dir(), 0, Bv + 3);
        // The road starts Bv + 3 from the pit centre along the site direction, just past the short
        // semi-axis, and runs 3.0 wide to the shed centre.
        Kit.path(p, g, hx0, hz0, sx, sz, 3.0, new Blk[]{Blk.of("gravel"), Blk.of("coarse_dirt"),
                Blk.of("gravel")}, "spruce", s.seed());
        for (int i = 0; i < 3; i++) {
            // Each cairn steps 4 further on the first offset and 3 on the second; only the middle
            // one, i = 1, is rich.
            int ox = sx + B.rx(s.dir(), -10 - i * 4, -2 + i * 3);
            int oz = sz + B.rz(s.dir(), -10 - i * 4, -2 + i * 3);
            int oy = g.height(ox, oz);
            boolean rich = i == 1;
            p.add(Part.of(Box.around(ox, oz, 3, oy, oy + 4), 30, org -> {
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                    // Height is 3 minus the Chebyshev distance, a stepped pyramid of 3, 2 and 1
                    // levels; each column's top block is gravel, or raw vibranium for the rich
                    // cairn, with cobblestone beneath.
                    int hgt = 3 - Math.max(Math.abs(dx), Math.abs(dz));
                    for (int y = 1; y <= hgt; y++)
                        org.set(ox + dx, oy + y, oz + dz, rich && y == hgt
                                ? Blk.of("melmelix:raw_vibranium_block")
                                : y == hgt ? Blk.of("gravel") : Blk.of("cobblestone"));
                }
            }));
        }

        // Worker huts facing the centre, then the workers.
        for (int i = 0, made = 0; i < 14 && made < 6; i++) {
            // Up to 14 random spots in a band 10 to 35 ahead and -24 to 23 across are tried,
            // stopping after 6 huts.
            int u = -24 + rng.nextInt(48), v = 10 + rng.nextInt(26);
            int hx = cx + B.rx(s.dir(), u, v), hz = cz + B.rz(s.dir(), u, v);
            int r = 3;
            int[] sv = Lots.survey(g, hx, hz, r + 2);
            if (sv[1] > 6 || sv[2] > 0 || sv[3] > 0 || !lots.free(hx, hz, r + 2, 1)) continue;
            int dir = BorderVillage.dirToward(hx, hz, cx, cz);
            String[] pal = {"mud_bricks", "terracotta", "red_terracotta", "white_terracotta",
                    "brown_terracotta", "packed_mud"};
            long hseed = rng.nextLong();
            int y = sv[0];
            lots.add(hx, hz, r + 2, y);
            p.add(Part.of(Box.around(hx, hz, r + 3, y - 24, y + 18), 20,
                    org -> Huts.round(org, g, hx, y, hz, r, dir, pal, hseed)));
            // made % 3 == 2 makes every third built hut a librarian's, so a full set of six gives
            // four toolsmiths and two librarians.
            Kit.villager(p, hx + 0.5, y + 1, hz + 0.5,
                    made % 3 == 2 ? "librarian" : "toolsmith", "savanna", rng.nextInt(360));
            made++;
        }
        // The mason stands at the shed centre.
        Kit.villager(p, sx + 0.5, sy + 1, sz + 0.5, "mason", "savanna", 0.0f);
        // The first villager stands on the pit bottom at ry - DEPTH + 1, the second on the
        // terrace floor at ry - 20.
        Kit.villager(p, qx + 0.5, ry - DEPTH + 1, qz + 0.5, "toolsmith", "savanna", 0.0f);
        Kit.villager(p, qx + 6.5, ry - 20 + 1, qz + 2.5, "toolsmith", "savanna", 90.0f);
        // The donkey is in column sx + 9, two cells beyond the shed's x wall at sx + 7.
        p.spawn("donkey", sx + 9.5, sy + 1, sz + 0.5, 0.0f);

        gate(p, g, s, 4);
    }

    /**
     * Builds a walled 19 by 19 yard at a single level: pad, low mud wall with openings, a
     * hay-roofed shelter, a well, a trough and a stall, then the keepers and mounts. It draws no
     * Rng sequence; its variation comes only from Rng.unit on the seed and the column.
     */
    static void waystation(Plan p, Ground g) {
        Site s = p.site;
        int cx = s.x(), cz = s.z(), H = 9;
        int y0 = Lots.survey(g, cx, cz, H)[0];
        int d = s.dir();
        p.add(Part.of(Box.around(cx, cz, H + 2, y0 - 24, y0 + 10), 20, org -> {
            B.pad(org, g, cx - H - 1, cz - H - 1, cx + H + 1, cz + H + 1, y0,
                    Blk.of("packed_mud"), Blk.of("dirt"), 7);
            for (int dx = -H; dx <= H; dx++) for (int dz = -H; dz <= H; dz++) {
                int x = cx + dx, z = cz + dz;
                boolean edge = Math.abs(dx) == H || Math.abs(dz) == H;
                if (!edge) {
                    // Interior cells whose value is below 0.3 switch to coarse dirt.
                    if (Rng.unit(s.seed(), x, z) < 0.3)
                        org.set(x, y0, z, Blk.of("coarse_dirt"));
                    continue;
                }
                // The z walls at dz = ±H always have a 5-wide opening, and the x walls get one
                // only when the direction d is odd, so the yard has two or four openings.
                boolean opening = Math.abs(dx) <= 2 && Math.abs(dz) == H
                        || Math.abs(dz) <= 2 && Math.abs(dx) == H && (d & 1) == 1;
                if (opening) continue;
                // Posts come every fourth cell by floorMod(dx + dz, 4). Only corners that are
                // posts get a lantern: (9, -9) and (-9, 9) sum to 0, while (9, 9) and (-9, -9) sum
                // to ±18, which is 2 modulo 4.
                boolean post = Math.floorMod(dx + dz, 4) == 0;
                org.set(x, y0 + 1, z, Blk.of("mud_bricks"));
                org.set(x, y0 + 2, z, post ? Blk.of("mud_brick_wall")
                        : Blk.of("mud_brick_slab[type=bottom]"));
                if (post && Math.abs(dx) == H && Math.abs(dz) == H)
                    org.set(x, y0 + 3, z, Blk.of("lantern"));
            }
            // Post-and-slab shelter with a hay deck above.
            for (int dx = -4; dx <= 4; dx++) for (int dz = -3; dz <= 3; dz++) {
                // The shelter is 9 by 7 centred at cx - 2, with log posts at its four corners only
                // and a roof at y0 + 4: hay over the inner 7 by 5, slabs round the rim.
                int x = cx + dx - 2, z = cz + dz;
                if (Math.abs(dx) == 4 && Math.abs(dz) == 3)
                    for (int y = y0 + 1; y <= y0 + 3; y++) org.set(x, y, z, Blk.log("acacia_log", 'y'));
                org.set(x, y0 + 4, z, Math.abs(dx) <= 3 && Math.abs(dz) <= 2
                        ? Blk.of("hay_block") : Blk.of("acacia_slab[type=bottom]"));
            }
            // A second hay block crowns the roof; below, two pairs of stairs at cx - 4 and cx face
            // each other across a barrel table at cx - 2, with a lantern under the roof.
            org.set(cx - 2, y0 + 5, cz, Blk.of("hay_block"));
            org.set(cx - 4, y0 + 1, cz - 1, Blk.of("acacia_stairs[facing=east]"));
            org.set(cx - 4, y0 + 1, cz + 1, Blk.of("acacia_stairs[facing=east]"));
            org.set(cx - 0, y0 + 1, cz - 1, Blk.of("acacia_stairs[facing=west]"));
            org.set(cx - 0, y0 + 1, cz + 1, Blk.of("acacia_stairs[facing=west]"));
            org.set(cx - 2, y0 + 1, cz, Blk.of("barrel[facing=up]"));
            org.set(cx - 2, y0 + 3, cz, Blk.of("lantern[hanging=true]"));
            // Stone well with a small canopy.
            int wx = cx + 5, wz = cz - 4;
            // The 3x3 well is shafted from y0 - 4 to y0, water in the centre column and
            // cobblestone around it, with a wall ring at y0 + 1 leaving the centre open.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                for (int y = y0 - 4; y <= y0; y++)
                    org.set(wx + dx, y, wz + dz, dx == 0 && dz == 0 ? Blk.of("water")
                            : Blk.of("cobblestone"));
                if (dx != 0 || dz != 0) org.set(wx + dx, y0 + 1, wz + dz, Blk.of("cobblestone_wall"));
            }
            // Fences on two opposite corners carry the canopy slabs at y0 + 3.
            org.set(wx - 1, y0 + 2, wz - 1, Blk.of("oak_fence"));
            org.set(wx + 1, y0 + 2, wz + 1, Blk.of("oak_fence"));
            org.set(wx - 1, y0 + 3, wz - 1, Blk.of("oak_slab[type=bottom]"));
            org.set(wx + 1, y0 + 3, wz + 1, Blk.of("oak_slab[type=bottom]"));
            // Cauldron trough and a stall of barrels under a wool awning.
            for (int k = 0; k < 3; k++)
                org.set(wx - 3 + k, y0 + 1, wz + 3, Blk.of("water_cauldron[level=3]"));
            // The stall row at cz + 4 has a composter in the middle and barrels either side; the
            // awning at y0 + 4 spans that row and the next, orange where dx is even, and fence
            // poles at both ends of the back row hold its edge.
            int tx = cx + 5, tz = cz + 4;
            for (int dx = -2; dx <= 2; dx++) {
                org.set(tx + dx, y0 + 1, tz, dx == 0 ? Blk.of("composter")
                        : Blk.of("barrel[facing=up]"));
                org.set(tx + dx, y0 + 4, tz, Blk.of(Math.floorMod(dx, 2) == 0
                        ? "orange_wool" : "white_wool"));
                org.set(tx + dx, y0 + 4, tz + 1, Blk.of(Math.floorMod(dx, 2) == 0
                        ? "orange_wool" : "white_wool"));
            }
            org.set(tx - 2, y0 + 2, tz + 1, Blk.of("acacia_fence"));
            org.set(tx + 2, y0 + 2, tz + 1, Blk.of("acacia_fence"));
            org.set(tx - 2, y0 + 3, tz + 1, Blk.of("acacia_fence"));
            org.set(tx + 2, y0 + 3, tz + 1, Blk.of("acacia_fence"));
            // Tie rail.
            for (int dz = -3; dz <= 3; dz++)
                org.set(cx - 7, y0 + 1, cz + dz, Blk.of("acacia_fence"));
        }));

        // The fletcher stands in row cz + 5 under the back of the awning, the nitwit between the
        // west bench and the barrel, and the farmer just west of the well, which spans cx + 4 to
        // cx + 6.
        Kit.villager(p, cx + 5.5, y0 + 1, cz + 5.5, "fletcher", "savanna", 180.0f);
        Kit.villager(p, cx - 2.5, y0 + 1, cz + 0.5, "nitwit", "savanna", 270.0f);
        Kit.villager(p, cx + 3.5, y0 + 1, cz - 2.5, "farmer", "savanna", 90.0f);
        // Both mounts stand in column cx - 8, just west of the tie rail at cx - 7.
        p.spawn("horse", cx - 7.5, y0 + 1, cz - 1.5, 90.0f);
        p.spawn("donkey", cx - 7.5, y0 + 1, cz + 2.5, 90.0f);

        // The waystation's path is 3 wide, narrower than the other sites' 4.
        gate(p, g, s, 3);
    }

    /** Lays the entry path out to the site radius and records the gate point. */
    static void gate(Plan p, Ground g, Site s, int width) {
        // The path ends at the site radius along the site direction and starts at r - 2, capped at
        // 12; r = 40 runs from 12 to 40, r = 10 from 8 to 10.
        int ex = s.x() + B.rx(s.dir(), 0, s.r());
        int ez = s.z() + B.rz(s.dir(), 0, s.r());
        int sx = s.x() + B.rx(s.dir(), 0, Math.min(s.r() - 2, 12));
        int sz = s.z() + B.rz(s.dir(), 0, Math.min(s.r() - 2, 12));
        Kit.path(p, g, sx, sz, ex, ez, width, new Blk[]{Kit.PATH, Kit.COARSE,
                Kit.PATH}, "spruce", s.seed());
        // The gate point is the path end with the ground height there as its y.
        p.gate = new int[]{ex, g.height(ex, ez), ez};
    }
}
