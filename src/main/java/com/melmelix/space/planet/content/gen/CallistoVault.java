/*
 * Builds a two-level underground vault plan beneath a point of interest. Both level floors and the
 * library walkway height are derived from the point's floor. Rooms, passages and the shell are
 * laid out through a VaultKit first, and then each section is decorated in order from the entrance
 * to the gate. Kit calls and direct b.set, b.fill and b.carve calls all write into the one shared
 * builder, which build() turns into the returned plan.
 */
package com.melmelix.space.planet.content.gen;

final class CallistoVault {
    /**
     * Equals the z of the gate frame and of the opening carved through the gate chamber's far
     * wall.
     */
    static final int GATE_V = 152;

    private CallistoVault() {}

    static Plan build(Poi p) {
        VaultPlans.Stone s = VaultPlans.stone(p.theme());
        // Worked example: a floor of 64 puts level 1 at 50, level 2 at 36 and the walkway at 56.
        int y0 = p.floor();

        final int floorL1 = y0 - 14;       // level 1: entrance, library hall and side vaults
        final int floorL2 = y0 - 28;       // level 2: arena, reliquary and gate chamber
        final int core = floorL1 + 6;      // raised walkway level of the library hall

        VaultKit k = new VaultKit(p, s, -24, 28, floorL2 - 8, y0 + 14, -10, 158);
        // The kit's own builder, so direct writes and kit calls land in the same plan.
        Plan.Builder b = k.b;

        // ---- layout: rooms and passages
        k.gateStair(floorL1);
        k.room(-2, 2, floorL1, 5, 15, 29);
        k.room(-6, -4, floorL1, 3, 26, 28);
        k.room(-14, 14, floorL1, 11, 30, 60);             // library hall
        // A one-block-wide doorway at walkway height from the hall's east edge into the east side
        // vault; the seal call further down closes this exact range.
        b.carve(15, 15, core + 1, core + 3, 57, 59);
        k.room(16, 22, core, 4, 55, 60);
        k.room(23, 25, core, 4, 10, 60);
        // The matching doorway on the west side at floor level, closed by the lever-paired seal
        // below.
        b.carve(-15, -15, floorL1 + 1, floorL1 + 3, 56, 58);
        k.room(-20, -16, floorL1, 4, 55, 59);
        k.leverHall(0, floorL1, 61);
        k.room(-1, 1, floorL1, 4, 77, 82);
        k.stairV(0, 1, floorL1, 83, 1, 14, 4);            // descent to level 2
        k.room(-1, 1, floorL2, 4, 97, 99);
        k.arena(0, 112, floorL2, 13, 10, 0.5235987755982988);
        k.room(-1, 1, floorL2, 4, 125, 127);
        k.reliquary(0, floorL2, 128, 137);
        k.room(-1, 1, floorL2, 4, 138, 140);
        k.room(-5, 5, floorL2, 8, 141, 151);              // gate chamber
        // Opens x -1..1, y +3..+5 at z 152, the same cells the frame loop leaves unset inside the
        // amethyst frame.
        b.carve(-1, 1, floorL2 + 3, floorL2 + 5, 152, 152);
        k.room(6, 8, floorL2, 3, 144, 146);

        k.shell(floorL1, null);

        VaultPlans.gate(b, s, y0);
        b.mark(Plan.Type.ENTRY, 0, y0 + 1, 0, 12);

        // ---- entrance corridor
        k.chest(1, floorL1 + 1, 16, CMat.CHEST_W, Plan.Loot.VAULT_CACHE);

        // glyphs alternate between the west and east walls
        for (int i = 0; i < 4; i++) k.glyph(i, (i & 1) == 0 ? -3 : 3, floorL1 + 3, 18 + i * 3, (i & 1) == 0 ? -1 : 1);

        k.darts(0, -2, 2, floorL1, 19, 20, -3, 3, 19, 22);
        k.fall(2, -2, 2, floorL1, 23, 25, 5, s.floor());
        // Places lamps at z 17, 23 and 29.
        for (int z = 17; z <= 29; z += 6) k.lamp(0, floorL1 + 6, z);

        k.cracked(-3, floorL1 + 2, 27);

        k.chest(-5, floorL1 + 1, 27, CMat.CHEST_E, Plan.Loot.VAULT_HOARD);
        k.lore(1, 0, floorL1 + 1, 17);

        // ---- library hall: shelf rows with aisles at the centre and at |x| = 6
        for (int z = 34; z <= 58; z += 6) {
            // Covers the rows z 34, 40, 46, 52 and 58; skipping |x| <= 1 and |x| == 6 leaves three
            // aisles through each row.
            for (int x = -11; x <= 11; x++) {
                if (Math.abs(x) <= 1 || Math.abs(x) == 6) continue;   // aisles
                b.set(x, floorL1 + 1, z, CMat.BOOKSHELF);
                b.set(x, floorL1 + 2, z, CMat.BOOKSHELF);

                // floorMod keeps the pattern regular for negative x: copper lands at x -9, -3, 3
                // and 9, since -6, 0 and 6 are aisles.
                b.set(x, floorL1 + 3, z, (Math.floorMod(x, 3) == 0) ? CMat.OXIDIZED_COPPER : s.band());
            }
            // k.lamp here is the kit's field, not its lamp method.
            b.set(0, floorL1 + 12, z, k.lamp);
        }

        for (int z = 37; z <= 57; z += 10) {
            k.bigPillar(-8, floorL1 + 1, floorL1 + 11, z);
            k.bigPillar(7, floorL1 + 1, floorL1 + 11, z);
            b.set(-8, floorL1 + 5, z, CMat.COPPER_BULB);
            b.set(8, floorL1 + 5, z, CMat.COPPER_BULB);
        }

        // raised walkway along the walls, across the middle and at both ends, with railings
        for (int z = 30; z <= 60; z++) {
            for (int x = -14; x <= 14; x++) {
                // The wall strip leaves a gap at x <= -12 for z 32..36, where the corner stair
                // climbs; rows 47 and 48 form the rib across the middle.
                boolean wall = Math.abs(x) >= 12 && !(x < 0 && z >= 32 && z <= 36);
                boolean rib = z == 47 || z == 48;
                boolean caps = z >= 59 || z <= 31;
                if (wall || rib || caps)
                    b.set(x, core, z, Math.floorMod(x + z, 3) == 0 ? CMat.OXIDIZED_COPPER : s.floor2());
                // Rails run along x = ±11 except on the rib and end rows, and across the hall on
                // the rows just inside them (46, 49, 32, 58). For example, at z 47 and x 11 the
                // rib is true, so no bar is placed.
                if ((Math.abs(x) == 11 && !rib && !caps) || (z == 46 || z == 49) && Math.abs(x) < 11
                        || (z == 32 || z == 58) && Math.abs(x) < 11)
                    b.set(x, core + 1, z, CMat.IRON_BARS);
            }
        }
        // stair up to the walkway in the north-west corner
        for (int i = 0; i < 6; i++) {
            // Step i sits at z 32+i and is filled up to floorL1+1+i, so the sixth step reaches
            // core height at z 37, where the wall walkway resumes.
            b.fill(-14, -12, floorL1 + 1, floorL1 + 1 + i, 32 + i, 32 + i, i % 2 == 0 ? s.floor2() : s.floor());
            b.set(-11, floorL1 + 2 + i, 32 + i, CMat.IRON_BARS);
        }
        for (int x = -14; x <= -12; x++) b.set(x, core + 1, 32, CMat.AIR);

        k.pack(0, floorL1, -4, 38, 4, 44, 0, 56);
        k.pack(1, core, 13, 40, -13, 52);
        k.champion(0, 13, core, 58);

        // ---- east side vault, reached from the walkway
        k.seal(16, 15, 15, core + 1, core + 3, 57, 59);
        for (int x = 17; x <= 21; x += 2) { b.set(x, core + 1, 55, CMat.BOOKSHELF); b.set(x, core + 2, 55, CMat.BOOKSHELF); }
        k.chest(21, core + 1, 60, CMat.CHEST_N, Plan.Loot.VAULT_HOARD);
        k.lamp(22, core + 3, 58);
        k.lore(2, 19, core + 1, 58);
        // Lights the x 25 passage at z 14, 22, 30, 38, 46 and 54.
        for (int z = 14; z <= 58; z += 8) k.lamp(25, core + 4, z);

        k.wayUp(24, 9, core, CMat.LADDER_S);

        // ---- west side vault, opened by the lever
        k.lever(-11, floorL1 + 2, 59, 8, CMat.LEVER_E);
        k.seal(8, -15, -15, floorL1 + 1, floorL1 + 3, 56, 58);
        for (int x = -19; x <= -17; x++) { b.set(x, floorL1 + 1, 55, CMat.BOOKSHELF); b.set(x, floorL1 + 2, 55, CMat.BOOKSHELF); }
        k.chest(-19, floorL1 + 1, 59, CMat.CHEST_N, Plan.Loot.VAULT_HOARD);
        k.chest(-17, floorL1 + 1, 59, CMat.CHEST_N, Plan.Loot.VAULT_HOARD);
        b.set(-18, floorL1 + 1, 57, CMat.AMETHYST);
        b.set(-18, floorL1 + 2, 57, CMat.AMETHYST_CLUSTER);
        k.lamp(-20, floorL1 + 3, 57);

        // ---- descent lighting
        for (int z = 78; z <= 82; z += 2) k.lamp(-1, floorL1 + 4, z);
        for (int z = 85; z <= 95; z += 5) {
            // Lamp height drops one block per block of z past 83: z 85 gives floorL1, z 90 gives
            // floorL1-5 and z 95 gives floorL1-10.
            k.lamp(-2, floorL1 + 2 - (z - 83), z);
            k.lamp(2, floorL1 + 2 - (z - 83), z);
        }

        // ---- arena crown: two copper rings, a crystal at the top and chains at the diagonals
        ring(b, 0, 112, floorL2 + 9, 8.5);
        ring(b, 0, 112, floorL2 + 12, 5.0);
        b.set(0, floorL2 + 13, 112, CMat.AMETHYST);
        b.set(0, floorL2 + 12, 112, CMat.AMETHYST_CLUSTER);
        for (int a = 0; a < 4; a++) {
            double ang = a * Math.PI / 2.0 + Math.PI / 4.0;
            int dx = (int) Math.round(8.5 * Math.cos(ang));
            // At 45° this rounds 6.01 to 6, so the chains sit at (±6, ±6), whose distance of 8.49
            // lies on the outer ring.
            int dz = (int) Math.round(8.5 * Math.sin(ang));
            b.set(dx, floorL2 + 10, 112 + dz, CMat.CHAIN);
            b.set(dx, floorL2 + 11, 112 + dz, CMat.CHAIN);
        }

        k.lore(3, 0, floorL2 + 1, 100);
        k.relicSeal(0, floorL2, 126);

        // ---- gate chamber
        for (int z = 147; z <= 151; z++)
            b.fill(-5, 5, floorL2 + 1, floorL2 + 1, z, z, z == 147 ? s.band() : CMat.PURPUR);
        for (int x = -4; x <= 4; x += 4) b.set(x, floorL2 + 2, 149, CMat.AMETHYST_CLUSTER);
        // Pillars and end rods stand at z 142, 146 and 150 on both side walls.
        for (int z = 142; z <= 150; z += 4) {
            k.pillar(-5, floorL2 + 1, floorL2 + 7, z, CMat.PURPUR_PILLAR);
            k.pillar(5, floorL2 + 1, floorL2 + 7, z, CMat.PURPUR_PILLAR);
            b.set(-5, floorL2 + 5, z, CMat.END_ROD);
            b.set(5, floorL2 + 5, z, CMat.END_ROD);
        }
        // amethyst frame at z = 152, crying obsidian filling one block behind it
        for (int x = -2; x <= 2; x++) {
            for (int y = floorL2 + 2; y <= floorL2 + 6; y++) {
                // The frame is the outer cells of the 5×5 square, with clusters at its two top
                // corners; the 3×3 interior is filled one block back at z 153.
                boolean frame = Math.abs(x) == 2 || y == floorL2 + 2 || y == floorL2 + 6;
                if (frame)
                    b.set(x, y, 152, Math.abs(x) == 2 && y == floorL2 + 6 ? CMat.AMETHYST_CLUSTER : CMat.AMETHYST);
                else
                    b.set(x, y, 153, CMat.CRYING_OBSIDIAN);
            }
        }
        // Replaces the centre obsidian block behind the opening.
        b.set(0, floorL2 + 4, 153, CMat.SEA_LANTERN);
        b.set(0, floorL2 + 7, 152, CMat.END_ROD);
        b.mark(Plan.Type.GATE, 0, floorL2 + 3, 152, 0);
        k.lore(4, 0, floorL2 + 2, 148);
        k.wayUp(10, 145, floorL2, null);
        return k.build();
    }

    /**
     * Scans a square one cell wider than ceil(r), which covers every cell within r + 0.55, and
     * keeps the cells whose distance from the centre is within 0.55 of r. For r = 5, (5,0) and
     * (4,3) are kept while (3,3), at 4.24, is dropped. Cells where dx+dz is a multiple of 4 get
     * cut copper.
     */
    static void ring(Plan.Builder b, int cx, int cz, int y, double r) {
        int n = (int) Math.ceil(r) + 1;
        for (int dx = -n; dx <= n; dx++)
            for (int dz = -n; dz <= n; dz++) {
                double d = Math.hypot(dx, dz);
                if (Math.abs(d - r) < 0.55)
                    b.set(cx + dx, y, cz + dz, Math.floorMod(dx + dz, 4) == 0 ? CMat.CUT_COPPER : CMat.OXIDIZED_COPPER);
            }
    }
}
