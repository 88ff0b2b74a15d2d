package com.melmelix.space.planet.content.gen;

/**
 * The Venus relic vault: three levels below the gate, linked by a lava shaft
 * with descending ledges, ending in a lava-ringed arena and the reliquary.
 */
final class VenusVault {
    private VenusVault() {
    }

    static Plan build(Poi p) {
        VaultPlans.Stone s = VaultPlans.stone(p.theme());
        final int B = p.floor();
        // The levels step down 14 blocks each from the surface floor B. The kit bounds below run
        // from l3 - 10 up to B + 14 and must contain all three levels and the gate crown.
        final int l1 = B - 14;
        final int l2 = B - 28;
        final int l3 = B - 42;
        VaultKit k = new VaultKit(p, s, -42, 26, l3 - 10, B + 14, -10, 118);
        Plan.Builder b = k.b;

        // ===== L1 ===========================================================
        k.gateStair(l1);
        k.room(-2, 2, l1, 5, 15, 40);        // entry hall
        k.room(-9, 9, l1, 7, 41, 59);        // lava-channel hall
        k.room(11, 13, l1, 3, 49, 51);       // side nook
        k.leverHall(0, l1, 60);              // lever hall
        b.carve(-8, -8, l1 + 1, l1 + 3, 62, 62);   // lever niche
        b.carve(-8, -8, l1 + 1, l1 + 3, 70, 70);   // sealed door
        k.room(-14, -9, l1, 4, 68, 72);      // hoard room behind the seal
        k.room(-1, 1, l1, 4, 76, 82);        // corridor to the shaft
        // The shaft runs from three blocks below l3 up to l1 + 8. The flood, the lava column and
        // the descending ledges all rely on this span.
        b.carve(-7, 7, l3 - 3, l1 + 8, 83, 97);    // the lava shaft
        b.carve(8, 8, l2 + 1, l2 + 3, 95, 97);     // opening to the champion room
        k.room(9, 19, l2, 5, 92, 100);       // champion room
        b.carve(20, 20, l2 + 1, l2 + 3, 95, 97);   // sealed door
        k.room(21, 23, l2, 4, 20, 97);       // long corridor with the way up
        k.room(-10, -8, l3, 4, 88, 90);      // passage to the arena
        // The arena centre (-24, 89) must match the moat offsets used further down. The angle is
        // π/12 radians.
        k.arena(-24, 89, l3, 13, 9, 0.2617993877991494);
        k.room(-25, -23, l3, 4, 102, 104);   // relic vestibule
        k.reliquary(-24, l3, 105, 114);      // relic alcove
        k.room(-20, -17, l3, 3, 109, 111);   // exit passage
        // Shell comes after the room carving and before the gate. Gate skips cells where isInside
        // is true, so the layout has to exist before gate runs.
        k.shell(l1, null);
        VaultPlans.gate(b, s, B);

        // ===== dressing =====================================================
        b.mark(Plan.Type.ENTRY, 0, B + 1, 0, 12);
        k.chest(1, l1 + 1, 16, CMat.CHEST_W, Plan.Loot.VAULT_CACHE);
        for (int i = 0; i < 4; i++) {
            int sx = i % 2 == 0 ? -1 : 1;
            k.glyph(i, sx * 3, l1 + 3, 19 + i * 6, sx);
        }
        // entry hall traps: flames, darts and a drop onto magma
        k.flames(1, -2, 2, l1, 21, 24);
        k.darts(0, -2, 2, l1, 27, 28, -3, 3, 27, 30);
        k.fall(2, -2, 2, l1, 33, 35, 6, CMat.MAGMA);
        for (int lz = 17; lz <= 39; lz += 6) k.glow(0, l1 + 6, lz);

        // ===== trap hall =====================================================
        for (int lz = 43; lz <= 57; lz++) {
            for (int lx = -1; lx <= 1; lx++) {
                // Only rows 46, 51 and 56 are solid walkways across the three-wide lava channel,
                // so a player has to step across the gaps.
                boolean walk = lz == 46 || lz == 51 || lz == 56;
                b.set(lx, l1, lz, walk ? s.band() : CMat.LAVA);
            }
        }
        for (int lz = 45; lz <= 57; lz += 6) {
            k.bigPillar(-7, l1 + 1, l1 + 7, lz);
            k.bigPillar(6, l1 + 1, l1 + 7, lz);
        }
        for (int lz = 44; lz <= 56; lz += 4) {
            b.set(-8, l1 + 1, lz, CMat.ANVIL);
            b.set(8, l1 + 1, lz, CMat.ANVIL);
            for (int y = l1 + 5; y <= l1 + 7; y++) {
                b.set(-4, y, lz, CMat.CHAIN);
                b.set(4, y, lz, CMat.CHAIN);
            }
            b.set(-4, l1 + 4, lz, CMat.LANTERN_HANG);
            b.set(4, l1 + 4, lz, CMat.LANTERN_HANG);
        }
        k.lamp(-9, l1 + 4, 50);
        k.lamp(9, l1 + 4, 54);
        k.pack(0, l1, -5, 47, 5, 50, -4, 55);
        k.lore(1, 0, l1 + 1, 44);

        // ===== side nook, lever and sealed hoard ============================
        k.cracked(10, l1 + 2, 50);
        k.chest(12, l1 + 1, 50, CMat.CHEST_W, Plan.Loot.VAULT_HOARD);
        k.lamp(13, l1 + 3, 50);
        k.lever(-8, l1 + 2, 62, 8, CMat.LEVER_E);
        k.seal(8, -8, -8, l1 + 1, l1 + 3, 70, 70);
        k.chest(-13, l1 + 1, 69, CMat.CHEST_E, Plan.Loot.VAULT_HOARD);
        k.chest(-13, l1 + 1, 71, CMat.CHEST_E, Plan.Loot.VAULT_HOARD);
        k.lamp(-11, l1 + 4, 70);
        for (int lz = 77; lz <= 81; lz += 2) k.lamp(-1, l1 + 4, lz);

        // ===== the lava shaft: a lava pool and a glass-cased lava column
        k.flood(-7, 7, l3 - 3, l3 - 1, 83, 97, CMat.LAVA);
        // The glass-cased lava column stands at the shaft centre (0, 90). It starts at the pool
        // surface, l3 - 1, and reaches the top of the shaft.
        for (int y = l3 - 1; y <= l1 + 8; y++) {
            for (int lx = -1; lx <= 1; lx++) {
                for (int lz = -1; lz <= 1; lz++) {
                    b.set(lx, y, 90 + lz,
                            lx == 0 && lz == 0 ? CMat.LAVA : CMat.ORANGE_GLASS);
                }
            }
        }
        // top ledge with an iron-bar railing
        int y = l1;
        ledge(k, -7, 7, l1, 83, 84);
        for (int lx = -7; lx <= 4; lx++) b.set(lx, l1 + 1, 84, CMat.IRON_BARS);
        // descending east ledge
        for (int lz = 85; lz <= 97; lz++) {
            ledge(k, 5, 7, y, lz, lz);
            if (lz <= 94) b.set(5, y + 1, lz, CMat.IRON_BARS);
            if (lz % 5 == 0) k.lamp(7, y + 3, lz);
            // 13 east steps take y from l1 to l1 - 13. The 12 south steps follow, then 3 west
            // steps, for 28 steps in all, ending at l1 - 28, which is level l2. The west landing
            // itself sits at l3, 42 below l1, so the drop from the last step to the landing is the
            // remaining 14 blocks.
            y--;
        }
        // descending south ledge
        for (int lx = 4; lx >= -7; lx--) {
            ledge(k, lx, lx, y, 95, 97);
            if (lx >= -4) b.set(lx, y + 1, 95, CMat.IRON_BARS);
            if (lx % 4 == 0) k.lamp(lx, y + 3, 97);
            y--;
        }
        // descending west ledge, then the landing at level l3
        for (int lz = 94; lz >= 92; lz--) { ledge(k, -7, -5, y, lz, lz); y--; }
        // This landing is placed at l3 directly and is not taken from y. The spiral's final height
        // of l1 - 28 does not reach l3.
        ledge(k, -7, -5, l3, 84, 91);
        for (int lz = 84; lz <= 94; lz++) b.set(-5, l3 + 1, lz, CMat.IRON_BARS);
        k.pack(1, l3, -6, 86, -6, 90);
        for (int lz = 84; lz <= 96; lz += 4) {
            k.glow(-7, l1 + 6, lz);
            k.glow(7, l1 + 6, lz);
        }

        // ===== L2: champion room and corridor ===============================
        b.fill(11, 17, l2 + 1, l2 + 1, 92, 93, CMat.MAGMA);
        for (int lx = 10; lx <= 18; lx += 4) b.set(lx, l2 + 1, 100, CMat.ANVIL);
        b.set(12, l2 + 1, 100, CMat.BARREL);
        b.set(16, l2 + 1, 100, CMat.BARREL);
        k.lamp(9, l2 + 4, 96);
        k.lamp(19, l2 + 4, 96);
        k.champion(0, 14, l2, 96);
        k.chest(18, l2 + 1, 96, CMat.CHEST_W, Plan.Loot.VAULT_CACHE);
        k.seal(16, 20, 20, l2 + 1, l2 + 3, 95, 97);
        for (int lz = 24; lz <= 96; lz += 8) k.lamp(23, l2 + 4, lz);
        k.wayUp(22, 19, l2, CMat.LADDER_S);
        k.lore(2, 22, l2 + 1, 60);

        // ===== arena moat: a lava ring crossed by three causeways ===========
        for (int lx = -14; lx <= 14; lx++) {
            for (int lz = -14; lz <= 14; lz++) {
                double r = Math.hypot(lx, lz);
                // Causeways lie along +x, -x and +z. The -z side, where |lz| ≤ 1 and lz < 0, keeps
                // the moat unbroken.
                boolean cross = Math.abs(lz) <= 1 && lx > 0 || Math.abs(lz) <= 1 && lx < 0
                        || Math.abs(lx) <= 1 && lz > 0;
                // The moat is cut only where the cell above lies inside the arena, so the lava
                // does not spill into solid rock around it.
                if (r >= 8.5 && r < 11.5 && !cross && b.isInside(-24 + lx, l3 + 1, 89 + lz)) {
                    b.carveCell(-24 + lx, l3, 89 + lz);
                    b.set(-24 + lx, l3, 89 + lz, CMat.LAVA);
                } else if (r >= 8.5 && r < 11.5 && cross) {
                    b.set(-24 + lx, l3, 89 + lz, s.band());
                }
            }
        }
        k.lore(3, -12, l3 + 1, 89);
        k.relicSeal(-24, l3, 103);

        k.wayUp(-16, 110, l3, null);
        return k.build();
    }

    /** A checkered floor span on one level. */
    private static void ledge(VaultKit k, int x0, int x1, int y, int z0, int z1) {
        for (int lx = Math.min(x0, x1); lx <= Math.max(x0, x1); lx++) {
            for (int lz = z0; lz <= z1; lz++) {
                // Alternating on (lx + lz) parity gives a checkerboard. floorMod keeps the pattern
                // correct at negative x.
                k.b.set(lx, y, lz, Math.floorMod(lx + lz, 2) == 0 ? k.s.floor2() : k.s.floor());
            }
        }
    }
}
