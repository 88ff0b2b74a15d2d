package com.melmelix.space.planet.content.gen;

/**
 * Europa vault plan: an airlock, a flooded garden hall, a stair down to a
 * ringed arena, a sealed hall with prize chests and a reliquary surrounded
 * by a water ring.
 */
final class EuropaVault {
    static final int CV = 118;
    static final int CR = 15;

    private EuropaVault() {}

    static Plan build(Poi poi) {
        VaultPlans.Stone stone = VaultPlans.stone(poi.theme());
        int y0 = poi.floor();
        // Each level sits 14 blocks below the one above, e.g. with floor 64: aquarium 50, trench
        // 36, reef 22.
        int aquarium = y0 - 14, trench = y0 - 28, reef = y0 - 42;
        // This repeats CV; the arena, seals, gallery and reef ring are all placed around this z
        // value, so changing one without the other shifts them apart.
        int centerV = 118;
        // The kit's bounds run from reef - 8 up to y0 + 14 and from z -10 to centerV + 30; every
        // cell set below has to fall inside this box.
        VaultKit k = new VaultKit(poi, stone, -24, 18, reef - 8, y0 + 14, -10, centerV + 30);
        Plan.Builder b = k.b;

        k.gateStair(aquarium);

        k.room(-2, 2, aquarium, 5, 15, 40);                       // airlock
        k.leverHall(0, aquarium, 41);

        k.room(-1, 1, aquarium, 4, 57, 62);                       // feed gate
        k.room(-6, 6, aquarium, 6, 63, 85);                       // planted aquarium
        b.carve(-6, -5, aquarium, aquarium, 64, 84);              // tall flanks
        b.carve(5, 6, aquarium, aquarium, 64, 84);
        k.room(8, 10, aquarium, 3, 73, 75);                       // cache alcove
        k.stairV(0, 2, aquarium, 86, 1, 14, 4);

        k.room(-2, 2, trench, 4, 100, 102);                       // trench head
        k.arena(0, centerV, reef, 15, 22, Math.PI / 6.0);         // boss arena
        b.carve(-16, -16, trench + 1, trench + 3, centerV - 1, centerV + 1);
        k.room(-19, -17, trench, 4, 20, centerV + 1);             // side gallery
        b.carve(-1, 1, trench + 1, trench + 3, 133, 134);         // hall bridge
        k.room(-3, 3, trench, 4, 135, 139);                       // boss hall
        k.room(-1, 1, reef, 4, 133, 135);                         // reliquary entry
        k.reliquary(0, reef, 136, 145);
        k.room(5, 7, reef, 3, 140, 142);                          // way out

        k.shell(aquarium, null);
        VaultPlans.gate(b, stone, y0);
        b.mark(Plan.Type.ENTRY, 0, y0 + 1, 0, 12);

        // airlock 15..40
        k.chest(1, aquarium + 1, 16, CMat.CHEST_W, Plan.Loot.VAULT_CACHE);
        for (int i = 0; i < 4; i++) {
            int u = (i % 2 == 0 ? -1 : 1) * 3;
            k.glyph(i, u, aquarium + 3, 19 + i * 6, u < 0 ? -1 : 1);
        }
        k.darts(0, -2, 2, aquarium, 21, 22, -3, 3, 21, 24);
        k.fall(2, -2, 2, aquarium, 27, 29, 6, stone.floor());
        k.flood(-2, 2, aquarium - 5, aquarium - 2, 27, 29, CMat.WATER);
        // airlock lamps, side windows and a barred slit
        for (int v = 17; v <= 39; v += 6) k.lamp(0, aquarium + 6, v);
        for (int v = 22; v <= 34; v += 12) {                      // side windows
            window(k, -3, aquarium + 2, v, -1, 2);
            window(k, 3, aquarium + 2, v, 1, 2);
        }
        for (int v = 33; v <= 36; v++) {                          // barred slit
            b.set(-2, aquarium + 1, v, CMat.IRON_BARS);
        }
        k.lore(1, 0, aquarium + 1, 17);

        // aquarium 64..84 — flooded flanks, copper planters and hanging lanterns
        k.flood(-6, -5, aquarium, aquarium, 64, 84, CMat.WATER);
        k.flood(5, 6, aquarium, aquarium, 64, 84, CMat.WATER);
        for (int v = 65; v <= 83; v += 6) {
            for (int u : new int[]{-1, 1}) {                      // planters
                k.pillar(u * 4, aquarium + 1, aquarium + 5, v, CMat.CUT_COPPER);
                b.set(u * 4, aquarium + 6, v, CMat.OXIDIZED_COPPER);
                b.set(u * 5, aquarium + 3, v, CMat.CHAIN);
                b.set(u * 5, aquarium + 2, v, CMat.LANTERN_HANG);
            }
            for (int u = -3; u <= 3; u++) {
                b.set(u, aquarium + 6, v, CMat.OXIDIZED_COPPER);
            }
        }
        for (int v = 67; v <= 83; v += 4) {                       // tall side windows
            window(k, -7, aquarium + 2, v, -1, 3);
            window(k, 7, aquarium + 2, v, 1, 3);
        }
        k.pack(1, aquarium, -2, 70, 2, 74, 0, 80);
        k.cracked(7, aquarium + 2, 74);                           // wall to the cache alcove
        k.chest(9, aquarium + 1, 74, CMat.CHEST_W, Plan.Loot.VAULT_HOARD);
        k.lamp(10, aquarium + 3, 74);
        k.lore(2, 0, aquarium + 1, 84);

        // stair lamps descending to the trench level
        for (int v = 88; v <= 98; v += 5) {
            k.lamp(-3, aquarium + 2 - (v - 86), v);
            k.lamp(3, aquarium + 2 - (v - 86), v);
        }
        // arena ring floor with a barred inner edge
        for (int u = -16; u <= 16; u++) {
            for (int v = -16; v <= 16; v++) {
                double d = Math.hypot(u, v);
                // Only the annulus from radius 12 to 15 is paved, and only where the arena already
                // holds open space one block above the trench floor, so solid rock around the
                // arena is left alone.
                if (d < 12.0 || d > 15.0 || !b.isInside(u, trench + 1, centerV + v)) continue;
                b.set(u, trench, centerV + v,
                        Math.floorMod(u + v, 3) == 0 ? stone.floor2() : stone.floor());
                // Only the innermost band, radius 12 to 12.6, gets bars, which forms a rail on the
                // ring's inner edge.
                if (d < 12.6) b.set(u, trench + 1, centerV + v, CMat.IRON_BARS);
            }
        }
        for (int i = 0; i < 14; i++) {                            // ramp from the trench down to the reef
            // Each step drops one block and moves one block in z, so the 14 steps run from trench
            // down to trench - 13, starting 8 blocks before the arena center.
            int ry = trench - i, rz = centerV - 8 + i;
            b.fill(10, 12, reef + 1, ry, rz, rz,
                    i % 2 == 0 ? stone.floor2() : stone.floor());
            // This clears the cells above each step up to one block over the trench floor so the
            // ring pass does not leave bars or stone in the way of the ramp.
            for (int u = 10; u <= 12; u++) {
                for (int y = ry + 1; y <= trench + 1; y++) b.set(u, y, rz, CMat.AIR);
            }
            b.set(9, ry + 1, rz, CMat.IRON_BARS);
        }
        for (int u = 10; u <= 12; u++) {                          // ramp headroom
            b.set(u, trench + 1, centerV - 9, CMat.AIR);
        }
        for (int ay = 0; ay < 12; ay++) {                         // glass posts and lanterns around the arena
            // Angles 90, 180 and 270 degrees are skipped, which leaves those ring openings free of
            // posts; zero degrees still gets one.
            if (ay == 3 || ay == 6 || ay == 9) continue;
            double ang = ay * Math.PI / 6.0;
            for (int rad = 15; rad <= 16; rad++) {
                int u = (int) Math.round(rad * Math.cos(ang));
                int v = (int) Math.round(rad * Math.sin(ang));
                // Glass is only set where the cell lies outside the carved arena, so the posts
                // stay in the wall and never block the ring floor.
                if (!b.isInside(u, trench + 3, centerV + v)) {
                    for (int h = trench + 2; h <= trench + 4; h++) {
                        b.set(u, h, centerV + v, CMat.LIGHT_BLUE_GLASS);
                    }
                }
            }
            // A radius of 18 puts the lanterns three blocks beyond the ring edge, e.g. at zero
            // degrees, u = 18 and z = centerV.
            int u18 = (int) Math.round(18.0 * Math.cos(ang));
            int v18 = (int) Math.round(18.0 * Math.sin(ang));
            b.set(u18, trench + 3, centerV + v18, CMat.SEA_LANTERN);
        }
        k.champion(0, -13, trench, centerV);                      // arena champion
        k.seal(16, -16, -16, trench + 1, trench + 3, centerV - 1, centerV + 1);  // gallery passage
        for (int v = 24; v <= 118; v += 8) k.lamp(-19, trench + 4, v);   // gallery lamps
        k.wayUp(-18, 19, trench, CMat.LADDER_S);
        k.lore(3, -18, trench + 1, 60);

        // lever and the hall bridge seal share channel 8
        k.lever(12, trench + 2, centerV + 8, 8, CMat.LEVER_W);
        k.seal(8, -1, 1, trench + 1, trench + 3, 133, 134);

        // boss hall 135..139 — prize chests
        k.chest(-2, trench + 1, 139, CMat.CHEST_N, Plan.Loot.VAULT_HOARD);
        k.chest(2, trench + 1, 139, CMat.CHEST_N, Plan.Loot.VAULT_HOARD);
        window(k, 0, trench + 2, 140, 0, 3);                      // end window
        k.lamp(-3, trench + 3, 137);

        // reef level — a water ring around the center, crossed by stone spans
        for (int u = -12; u <= 12; u++) {
            for (int v = -12; v <= 12; v++) {
                double d = Math.hypot(u, v);
                // Stone spans keep the crossings within one block of either axis, which gives four
                // dry paths to the center.
                boolean bridge = Math.abs(v) <= 1 || Math.abs(u) <= 1;
                // Open water is kept between radius 8.5 and 11.5 and only where the reef floor is
                // carved, so the ring cannot cut into solid rock.
                if (d < 8.5 || d >= 11.5 || !b.isInside(u, reef + 1, 118 + v)) continue;
                if (bridge) {
                    b.set(u, reef, 118 + v, stone.band());
                } else {
                    // The cell is carved before water is set, so the water replaces open space
                    // rather than sitting in stone.
                    b.carveCell(u, reef, 118 + v);
                    b.set(u, reef, 118 + v, CMat.WATER);
                }
            }
        }
        k.pack(2, reef, -5, 123, 5, 123, 0, 112);

        k.lore(4, 0, reef + 1, 106);
        k.relicSeal(0, reef, 134);
        k.wayUp(8, 141, reef, null);
        return k.build();
    }

    /**
     * Stacks h panes of glass upward from y. A lantern goes one block up: two blocks out along du
     * for side windows, or two blocks further in v when du is 0.
     */
    static void window(VaultKit k, int u, int y, int v, int du, int h) {
        for (int i = 0; i < h; i++) k.b.set(u, y + i, v, CMat.LIGHT_BLUE_GLASS);
        k.b.set(u + (du == 0 ? 0 : du * 2), y + 1,
                v + (du == 0 ? 2 : 0), CMat.SEA_LANTERN);
    }
}
