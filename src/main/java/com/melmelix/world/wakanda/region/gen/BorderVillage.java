/*
 * Lays out the border village on a Plan around the site centre. Every placed feature is recorded
 * in one shared Lots, so later features test lots.free against earlier ones; placement order is
 * therefore pen, fire pit and tree, then hut compounds with granaries, rim fields, two watches,
 * and last the road, whose far end becomes p.gate. All random choices draw from one Rng seeded
 * from the site seed, in call order. Structures are either queued as Parts holding a building
 * lambda or handed to Kit and Watch helpers.
 */
package com.melmelix.world.wakanda.region.gen;

/** The border village: central pen, hut compounds, outlying fields, watches and a road to the gate. */
final class BorderVillage {
    private BorderVillage() {}

    /** Professions handed out to hut villagers in turn. */
    static final String[] PROFS = {"farmer", "shepherd", "leatherworker", "butcher",
            "toolsmith", "fletcher", "farmer"};

    static void build(Plan p, Ground g) {
        Site s = p.site;
        Rng rng = new Rng(s.seed());
        Lots lots = new Lots();
        int cx = s.x(), cz = s.z();

        // Element 0 of a survey is used as the build level; elsewhere elements 1 to 3 decide
        // rejection.
        int y0 = Lots.survey(g, cx, cz, 8)[0];
        Kit.pen(p, g, cx, cz, 6, y0, s.dir(), "acacia",
                new String[]{"cow", "cow", "goat", "sheep"}, 7, rng);
        lots.add(cx, cz, 8, y0);

        // The offset (0, 13) is turned by the site direction: for dir 0, rx gives 0 and rz gives
        // -13, so the pit sits 13 blocks toward -z; for dir 1 it sits 13 toward +x.
        int fx = cx + B.rx(s.dir(), 0, 13);
        int fz = cz + B.rz(s.dir(), 0, 13);
        int fy = Lots.survey(g, fx, fz, 5)[0];
        Kit.firePit(p, g, fx, fz, fy, "mud_brick_wall", "stripped_acacia_log");
        lots.add(fx, fz, 6, fy);

        int tx = cx + B.rx(s.dir(), 9, 9);
        int tz = cz + B.rz(s.dir(), 9, 9);
        Kit.tree(p, g, tx, tz, "baobab", s.seed());
        lots.add(tx, tz, 4, 0);
        Kit.villager(p, fx + 2.5, fy + 1, fz + 0.5, "nitwit", "savanna", 90.0F);

        // hut compounds in a ring around the centre
        int compounds = 3 + rng.nextInt(2);
        int huts = 0;
        double a0 = rng.nextDouble() * Math.PI * 2;
        for (int c = 0; c < compounds; c++) {
            // Compounds are spread evenly on a circle, for example 2π/3 apart when there are
            // three, each nudged by up to 0.4 radians.
            double a = a0 + c * Math.PI * 2 / compounds + rng.nextDouble() * 0.4;
            int d = rng.range(26, 34);
            int kx = cx + (int) Math.round(Math.cos(a) * d);
            int kz = cz + (int) Math.round(Math.sin(a) * d);
            int[] sv = Lots.survey(g, kx, kz, 10);
            // A rejected compound places nothing, not even its path, and skips the draws its huts
            // would have made.
            if (sv[1] > 9 || sv[2] > 0 || sv[3] > 0) continue;
            int n = 3 + rng.nextInt(2);
            double b0 = rng.nextDouble() * Math.PI * 2;
            for (int i = 0; i < n; i++) {
                double b = b0 + i * Math.PI * 2 / n;
                int r = rng.range(3, 4);
                // Huts stand on a circle of radius r + 6 around the compound centre, facing inward
                // via dirToward.
                int hx = kx + (int) Math.round(Math.cos(b) * (r + 6));
                int hz = kz + (int) Math.round(Math.sin(b) * (r + 6));
                int[] hs = Lots.survey(g, hx, hz, r + 2);
                if (hs[1] > 6 || hs[2] > 0 || hs[3] > 0 || !lots.free(hx, hz, r + 2, 1)) continue;
                int dir = dirToward(hx, hz, kx, kz);
                String[] pal = Huts.PALETTES[rng.nextInt(Huts.PALETTES.length)];
                long hseed = rng.nextLong();
                int hy = hs[0];
                lots.add(hx, hz, r + 2, hy);
                p.add(Part.of(Box.around(hx, hz, r + 3, hy - 24, hy + 18), 20,
                        o -> Huts.round(o, g, hx, hy, hz, r, dir, pal, hseed)));
                // Professions cycle with both hut count and compound index: huts 4 and c 1 give
                // index 5, a fletcher.
                Kit.villager(p, hx + 0.5, hy + 1, hz + 0.5, PROFS[(huts + c) % PROFS.length], "savanna", rng.nextInt(360));
                huts++;
            }
            // granary on the gap between two huts
            int gx = kx + (int) Math.round(Math.cos(b0 + Math.PI / n) * 4);
            // The angle b0 + π/n lies midway between the first two huts, four blocks out.
            int gz = kz + (int) Math.round(Math.sin(b0 + Math.PI / n) * 4);
            if (lots.free(gx, gz, 3, 0)) {
                int gy = Lots.survey(g, gx, gz, 3)[0];
                int gd = dirToward(gx, gz, kx, kz);
                long gs = rng.nextLong();
                lots.add(gx, gz, 3, gy);
                p.add(Part.of(Box.around(gx, gz, 4, gy - 24, gy + 12), 20,
                        o -> Huts.granary(o, g, gx, gy, gz, gd, gs)));
            }
            p.spawn("chicken", kx + 0.5, sv[0] + 1, kz + 0.5, 0.0F);
            p.spawn("chicken", kx + 1.5, sv[0] + 1, kz - 0.5, 0.0F);
            lots.add(kx, kz, 3, sv[0]);
            Kit.path(p, g, kx, kz, cx, cz, 3.0,
                    new Blk[]{Kit.PATH, Kit.PATH, Kit.COARSE}, "acacia", s.seed());
        }

        // fields at the rim
        String[][] crops = {{"wheat[age=7]", "wheat[age=5]"}, {"carrots[age=7]", "potatoes[age=7]"},
                {"beetroots[age=3]", "wheat[age=7]"}, {"melon_stem[age=7]", "pumpkin_stem[age=7]"}};
        int made = 0;
        // At most 18 attempts, stopping once four fields exist.
        for (int i = 0; i < 18 && made < 4; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            int d = rng.range(44, 60);
            int hx = cx + (int) Math.round(Math.cos(a) * d);
            int hz = cz + (int) Math.round(Math.sin(a) * d);
            int hu = rng.range(5, 8), hv = rng.range(5, 9);
            // The reserve radius covers the larger half-size plus 2: hu 6 and hv 9 give 11.
            int r = Math.max(hu, hv) + 2;
            int[] sv = Lots.survey(g, hx, hz, r);
            if (sv[1] > 4 || sv[2] > 0 || sv[3] > 0 || !lots.free(hx, hz, r, 2)) continue;
            lots.add(hx, hz, r, sv[0]);
            Kit.field(p, g, hx, hz, hu, hv, rng.nextInt(4), sv[0], crops[made % crops.length],
                    "acacia_fence", rng.nextLong());
            made++;
        }

        // two watches further out, on dry unreserved ground
        for (int i = 0; i < 2; i++) {
            // The first watch sits in the angular gap after the first compound, the second
            // directly opposite, both 64 blocks out.
            double a = a0 + Math.PI / compounds + i * Math.PI;
            int wx = cx + (int) Math.round(Math.cos(a) * 64);
            int wz = cz + (int) Math.round(Math.sin(a) * 64);
            // A watch is placed only where g.water returns Integer.MIN_VALUE and the spot is not
            // reserved.
            if (!lots.free(wx, wz, 7, 2) || g.water(wx, wz) != Integer.MIN_VALUE || g.reserved(wx, wz)) continue;
            lots.add(wx, wz, 7, 0);
            // XOR with 2 flips to the opposite face (1 becomes 3, 0 becomes 2), so the watch faces
            // away from the centre.
            Watch.add(p, g, wx, wz, i == 0, rng.nextLong(), dirToward(wx, wz, cx, cz) ^ 2);
        }

        // road to the gate
        int ex = cx + B.rx(s.dir(), 0, s.r());
        int ez = cz + B.rz(s.dir(), 0, s.r());
        int sx = cx + B.rx(s.dir(), 0, 9), sz = cz + B.rz(s.dir(), 0, 9);
        Kit.path(p, g, sx, sz, ex, ez, 4.0,
                new Blk[]{Kit.PATH, Kit.COARSE, Kit.PATH, Blk.of("gravel")},
                "acacia", s.seed());
        p.gate = new int[]{ex, g.height(ex, ez), ez};
    }

    /**
     * The axis with the larger distance wins, and ties go to z: dx 5, dz -5 gives 0, matching the
     * N=-z convention of Blk.dz.
     */
    static int dirToward(int x, int z, int tx, int tz) {
        int dx = tx - x, dz = tz - z;
        if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? 1 : 3;
        return dz > 0 ? 2 : 0;
    }
}
