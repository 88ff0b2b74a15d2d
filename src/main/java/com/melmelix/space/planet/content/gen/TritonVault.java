package com.melmelix.space.planet.content.gen;

/** Triton's vault: an icy antechamber, a shaft down past two ledge runs, a lever hall,
 *  a champion gallery, an arena and a reliquary. */
final class TritonVault {
    private TritonVault() {}

    /**
     * Lays out the whole vault in floor-relative coordinates and returns the finished plan. Later
     * writes overwrite earlier ones, so carving happens before the ice, traps, seals and lamps
     * placed into the carved space.
     */
    static Plan build(Poi p) {
        VaultPlans.Stone s = VaultPlans.stone(p.theme());
        int f = p.floor();
        // three levels below the gate floor, 14 blocks apart
        int l1 = f - 14;
        int l2 = f - 28;
        int l3 = f - 42;
        // The plan box spans u -20..20 and v -10..156, and y from 8 below the lowest level to 14
        // above the gate floor. For f = 64 that is y 14..78.
        VaultKit k = new VaultKit(p, s, -20, 20, l3 - 8, f + 14, -10, 156);
        Plan.Builder b = k.b;

        // ── antechamber ──
        k.gateStair(l1);
        k.room(-2, 2, l1, 5, 15, 31); k.room(4, 6, l1, 3, 28, 30);
        // The shaft runs from just above the bottom level up to six blocks over the first, so all
        // three levels open onto it.
        b.carve(-3, 3, l3 + 1, l1 + 6, 32, 70);          // the descent shaft

        // ── side shrine and lever hall ──
        b.carve(-4, -4, l3 + 1, l3 + 3, 40, 42);
        k.room(-9, -5, l3, 4, 39, 43);                    // side shrine
        k.leverHall(0, l3, 71);
        k.room(-1, 1, l3, 4, 87, 92); k.room(-7, 7, l3, 7, 93, 107);
        // the doorway east into the exit passage
        b.carve(8, 8, l3 + 1, l3 + 3, 99, 101);
        k.room(9, 11, l3, 4, 10, 101);

        // ── arena ──
        k.room(-1, 1, l3, 4, 108, 112);
        // The arena is centered at v 126 with radius 13, so it spans v 113..139. The rooms at v
        // 108..112 and 139..141 join it to the lever hall and the reliquary.
        k.arena(0, 126, l3, 13, 11, Math.PI / 6);
        k.room(-1, 1, l3, 4, 139, 141);

        // ── reliquary ──
        k.reliquary(0, l3, 142, 151);
        k.room(5, 7, l3, 3, 146, 148);   // passage to the spiral stair

        // ── shell, gate, light ──
        k.shell(l1, null);
        VaultPlans.gate(b, s, f);
        b.mark(Plan.Type.ENTRY, 0, f + 1, 0, 12);
        k.chest(-1, l1 + 1, 16, CMat.CHEST_E, Plan.Loot.VAULT_CACHE);
        // Bits 0..3 of the glyph key light the four niches, which alternate sides: u -3, 3, -3, 3
        // at v 18, 22, 26, 30.
        for (int i = 0; i < 4; i++) {
            int side = (i & 1) == 0 ? -1 : 1;
            k.glyph(i, side * 3, l1 + 3, 18 + i * 4, side); // the glyph puzzle
        }

        // ── the ice gauntlet: packed ice around a flame trap ──
        for (int v = 19; v <= 29; v++)
            for (int u = -2; u <= 2; u++) if (v < 23 || v > 25) b.set(u, l1, v, CMat.PACKED_ICE);
        k.flames(1, -2, 2, l1, 23, 25);
        for (int v = 17; v <= 31; v += 7) k.lamp(0, l1 + 6, v);
        k.cracked(3, l1 + 2, 29); k.chest(5, l1 + 1, 29, CMat.CHEST_W, Plan.Loot.VAULT_HOARD);
        k.lore(1, 0, l1 + 1, 17);

        // ── ledges down from the antechamber ──
        for (int u = -2; u <= 3; u++) { ledge(k, u, u, l1, 32); ledge(k, u, u, l1, 33);
            if (u < 2) b.set(u, l1 + 1, 33, CMat.IRON_BARS); } // railing
        // Each v step drops the ledge one block, so v 34..47 ends at l1 - 14 = l2, the blue-ice
        // landing.
        int y = l1 - 1;
        for (int v = 34; v <= 47; v++) {                  // descending ledge run
            ledge(k, 2, 3, y, v); if (v < 46) b.set(2, y + 1, v, CMat.IRON_BARS); y--; }

        // ── second level: a blue-ice landing and another ledge run ──
        by: { int l2f = l2;
            for (int u = -3; u <= 3; u++) { b.set(u, l2f, 48, CMat.BLUE_ICE); b.set(u, l2f, 49, CMat.BLUE_ICE); }
            y = l2f - 1;
            for (int v = 50; v <= 62; v++) {
                // The second run starts at l2 - 1 and drops 13 blocks over v 50..62, ending one
                // block above l3.
                ledge(k, -3, -2, y, v); if (v > 51) b.set(-2, y + 1, v, CMat.IRON_BARS); y--; }
        }
        // ── the shaft floor: snow flecked with packed ice ──
        for (int v = 32; v <= 62; v++)
            for (int u = -3; u <= 3; u++) b.set(u, l3, v, (u * 3 + v) % 5 == 0 ? CMat.PACKED_ICE : CMat.SNOW);
        k.ladder(-3, l3, l1 + 1, 32, CMat.LADDER_E); // the ladder back up
        // ── lamps on alternating sides, ice shards hanging from the top ──
        for (int v = 35; v <= 69; v += 5) {
            // v/5 runs 7..13 over the loop, so the side flips each step, starting at +1 for v =
            // 35. Each level's lamp sits on the opposite side from the one below it.
            int side = ((v / 5) % 2 == 0) ? -1 : 1;
            k.lamp(side * 4, l3 + 3, v);
            k.lamp(-side * 4, l2 + 4, v);
            k.lamp(side * 4, l1 + 2, v);
            // Icicle length is 2..4 from v mod 3. They hang down from l1 + 6, the shaft ceiling.
            int len = 2 + (v % 3);
            b.fill(side, side, l1 + 7 - len, l1 + 6, v, v, CMat.BLUE_ICE);
        }
        k.pack(0, l3, 0, 40, -2, 50, 2, 56);

        // ── the side shrine, opened by lever 8 ──
        k.lever(2, l3 + 2, 60, 8, CMat.LEVER_W);
        // The seal reuses the doorway cells carved at u -4, v 40..42, so the shrine opens when
        // lever 8 is pulled.
        k.seal(8, -4, -4, l3 + 1, l3 + 3, 40, 42);
        k.chest(-8, l3 + 1, 40, CMat.CHEST_E, Plan.Loot.VAULT_HOARD);
        k.chest(-8, l3 + 1, 42, CMat.CHEST_E, Plan.Loot.VAULT_HOARD);
        k.lamp(-6, l3 + 4, 41);
        k.lore(2, 0, l3 + 1, 64);

        // ── lever hall pilasters and the champion gallery ──
        for (int v = 73; v <= 83; v += 5)
            for (int u : new int[]{-5, 5}) {
                b.set(u, l3 + 1, v, s.band()); b.set(u, l3 + 2, v, CMat.BLUE_ICE); b.set(u, l3 + 3, v, CMat.BLUE_ICE);
                b.set(u, l3 + 4, v, CMat.SOUL_LANTERN);
            }
        for (int v = 88; v <= 92; v += 2) k.lamp(-1, l3 + 4, v);
        k.flames(4, -6, 6, l3, 96, 97);
        k.flames(4, -6, 6, l3, 102, 103);
        for (int v = 94; v <= 106; v += 6) {
            k.pillar(-6, l3 + 1, l3 + 7, v, CMat.BLUE_ICE);   // ice pillars
            k.pillar(6, l3 + 1, l3 + 7, v, CMat.BLUE_ICE);
            if (v + 3 <= 107) { k.lamp(-7, l3 + 4, v + 3); k.lamp(7, l3 + 4, v + 3); }       // lamps set into the side walls
        }

        // ── the gallery champion and the exit passage ──
        k.champion(0, 0, l3, 100);
        k.chest(-6, l3 + 1, 107, CMat.CHEST_N, Plan.Loot.VAULT_CACHE);
        // seal 16 closes the doorway into the exit passage
        k.seal(16, 8, 8, l3 + 1, l3 + 3, 99, 101);
        for (int v = 14; v <= 98; v += 8) k.lamp(11, l3 + 4, v);
        k.wayUp(10, 9, l3, CMat.LADDER_S);   // ladder up to the surface
        k.lore(3, 10, l3 + 1, 50);
        for (int v = 109; v <= 111; v += 2) k.lamp(-1, l3 + 4, v);

        // ── arena floor: packed ice scattered in a ring around the center ──
        for (int du = -12; du <= 12; du++)
            for (int dv = -12; dv <= 12; dv++) {
                double d = Math.hypot(du, dv);
                // The ring covers distances strictly between 6.5 and 12, inside the radius-13
                // arena. The mod-11 test keeps about 4 of every 11 cells.
                if (d > 6.5 && d < 12.0 && Math.floorMod(du * 7 + dv * 3, 11) < 4) b.set(du, l3, 126 + dv, CMat.PACKED_ICE);
            }
        // a crown of ice and amethyst hanging over the center
        for (int step = 0; step < 8; step++) {
            double ang = step * Math.PI / 4.0;
            // Radius 3.5 rounded gives eight points around the center, each two to four blocks
            // out, such as (4,0) and (2,2).
            int du = (int) Math.round(3.5 * Math.cos(ang));
            int dv = (int) Math.round(3.5 * Math.sin(ang));
            b.set(du, l3 + 14, 126 + dv, CMat.BLUE_ICE);
            b.set(du, l3 + 13, 126 + dv, CMat.AMETHYST_CLUSTER);
        }
        b.fill(-1, 1, l3 + 15, l3 + 15, 125, 127, CMat.BLUE_ICE);
        b.set(0, l3 + 14, 126, CMat.SOUL_LANTERN);
        k.lore(4, 0, l3 + 1, 114);

        // ── the reliquary seal and the spiral stair home ──
        k.relicSeal(0, l3, 140);
        k.wayUp(8, 147, l3, null);
        return k.build();
    }

    /**
     * Sets floor tiles over u0..u1 at one height, alternating floor2 and floor on a checker of u +
     * v.
     */
    static void ledge(VaultKit k, int u0, int u1, int y, int v) {
        for (int u = u0; u <= u1; u++) k.b.set(u, y, v, Math.floorMod(u + v, 2) == 0 ? k.s.floor2() : k.s.floor());
    }
}
