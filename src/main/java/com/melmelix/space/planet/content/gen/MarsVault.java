/*
 * Builds the Mars vault plan on three levels below the entry floor e: the spine at y1 = e-14, the
 * bridge and champion hall at y2 = e-28, and the great vault floor at y3 = e-42. build first
 * carves every room and shaft through the shared VaultKit, which owns the builder b, and then
 * dresses them. Dressing is written after carving, and the rim posts after the rim's air layer, so
 * those later writes land on top. rampY ties the levels together: the helical ramp starts at y1
 * beside the lever-hall corridor and ends near y3. The same function also places the ramp's lamps
 * and sentry marks.
 */
package com.melmelix.space.planet.content.gen;

/** The Mars vault: a gate stair, a spine of trial rooms, a helical ramp well descending to a
 * pillared great vault with a golden sun mosaic and a warden, and a sealed champion hall. */
final class MarsVault {

    /**
     * Axis of the well along v. It must match the 85.0 passed to carveCylinder in build, because
     * the ramp, bridge, mosaic and rim all use this constant.
     */
    static final int WELL_V = 85;
    /**
     * Shaft radius, and the radius of the ramp's outer edge and the mosaic disc. It must match the
     * 14.0 passed to carveCylinder.
     */
    static final int WELL_R = 14;
    /** Ramp start angle, in radians. */
    static final double START = -Math.PI / 2;

    private MarsVault() {
    }

    static Plan build(Poi poi) {
        VaultPlans.Stone st = VaultPlans.stone(poi.theme());
        int e = poi.floor();
        int y1 = e - 14;
        int y2 = e - 28;
        int y3 = e - 42;
        // The box runs from y3-8 up to e+14 and over v -10..122. It must hold every write below,
        // including the way up at u=30 and the champion hall ending at v=113.
        VaultKit k = new VaultKit(poi, st, -26, 36, y3 - 8, e + 14, -10, 122);
        Plan.Builder b = k.b;

        // ── carve the layout: spine rooms, lever hall, well shaft and the lower halls ──
        k.gateStair(y1);
        k.room(-2, 2, y1, 5, 15, 32);
        k.room(-6, -4, y1, 3, 29, 31);
        k.room(-8, 8, y1, 6, 33, 47);
        // A one-wide doorway at u=9, v 45..46 joins the pillared hall to the side room at u
        // 10..14. The seal placed later fills exactly this box.
        b.carve(9, 9, y1 + 1, y1 + 3, 45, 46);
        k.room(10, 14, y1, 4, 43, 47);
        k.leverHall(0, y1, 48);
        k.room(-1, 1, y1, 4, 64, 71);
        // Cuts an alcove every second v along both hall walls at u=±9. A later loop puts a band
        // block under each alcove and terracotta behind it.
        for (int v = 34; v <= 46; v += 2) {
            b.carveCell(-9, y1 + 2, v);
            b.carveCell(9, y1 + 2, v);
        }
        // The shaft is cut from just above the vault floor y3 to e+12, so it opens at the surface.
        b.carveCylinder(0.0, 85.0, 14.0, y3 + 1, e + 12);
        // Gap from the bridge end at v 99..100 into the champion hall, which starts at v 101.
        b.carve(-1, 1, y2 + 1, y2 + 4, 99, 100);
        k.room(-6, 6, y2, 5, 101, 113);
        b.carve(7, 7, y2 + 1, y2 + 3, 106, 108);
        k.room(8, 10, y2, 4, 106, 108);
        // This passage room starts where the vault disc ends on the v=85 axis. It leads to the
        // reliquary at u=22 and a further room at u 27..28.
        k.room(14, 17, y3, 4, 84, 86);
        k.reliquary(22, y3, 80, 90);
        k.room(27, 28, y3, 3, 84, 86);
        // The predicate picks cells above e+1 within 17 blocks of the well axis, which is the area
        // the rim wall (out to 16.5) and its posts cover.
        k.shell(y1, (u, y, v) -> y > e + 1 && Math.hypot(u, v - WELL_V) <= 17.0);
        VaultPlans.gate(b, st, e);
        b.mark(Plan.Type.ENTRY, 0, e + 1, 0, 12);

        // ── spine ──
        k.chest(1, y1 + 1, 16, CMat.CHEST_W, Plan.Loot.VAULT_CACHE);
        for (int i = 0; i < 4; i++) {
            // Even i go to u=-3 and odd i to u=+3, at v 18, 22, 26 and 30, with the sign also
            // passed as the last argument.
            int side = i % 2 == 0 ? -1 : 1;
            k.glyph(i, side * 3, y1 + 3, 18 + i * 4, side);
        }
        // trial 1 — dart run
        k.darts(0, -2, 2, y1, 20, 21, -3, 3, 20, 23);
        // trial 2 — a falling-sand drop
        k.fall(2, -2, 2, y1, 24, 26, 5, CMat.RED_SAND);
        k.pack(0, y1 - 5, -1, 25, 1, 25);
        k.darts(1, -2, 2, y1, 28, 29, -3, 3, 28, 31);
        for (int v = 17; v <= 31; v += 7) {
            k.lamp(0, y1 + 6, v);
        }
        k.cracked(-3, y1 + 2, 30);
        k.chest(-5, y1 + 1, 30, CMat.CHEST_E, Plan.Loot.VAULT_HOARD);
        k.lore(1, 0, y1 + 1, 17);
        // pillared hall
        for (int v = 35; v <= 45; v += 5) {
            for (int u : new int[]{-5, 4}) {
                k.bigPillar(u, y1 + 1, y1 + 6, v);
            }
            k.lamp(-8, y1 + 4, v + 2);
            k.lamp(8, y1 + 4, v + 2);
        }
        // Dresses the alcoves carved at u=±9, y1+2: a band block sits beneath each alcove and
        // terracotta behind it at u=±10.
        for (int v = 34; v <= 46; v += 2) {
            for (int side : new int[]{-1, 1}) {
                b.set(side * 10, y1 + 2, v, CMat.TERRACOTTA);
                b.set(side * 9, y1 + 1, v, st.band());
            }
        }
        k.pack(1, y1, -2, 37, 2, 41, 0, 45);
        // The lever passes 8, the same first argument as the seal over the side-room doorway on
        // the next line.
        k.lever(7, y1 + 2, 46, 8, CMat.LEVER_W);
        k.seal(8, 9, 9, y1 + 1, y1 + 3, 45, 46);
        k.chest(13, y1 + 1, 44, CMat.CHEST_N, Plan.Loot.VAULT_HOARD);
        k.chest(13, y1 + 1, 46, CMat.CHEST_N, Plan.Loot.VAULT_HOARD);
        b.set(11, y1 + 1, 44, CMat.BARREL);
        k.lamp(12, y1 + 4, 45);
        for (int v = 65; v <= 69; v += 2) {
            k.lamp(-1, y1 + 4, v);
        }
        // ── well: the winding descent around WELL_V ──
        for (int u = -WELL_R; u <= WELL_R; u++) {
            for (int v = -WELL_R; v <= WELL_R; v++) {
                double dist = Math.hypot(u, v);
                if (dist < WELL_R - 3.5 || dist > WELL_R) {
                    continue;
                }
                // Each annulus cell gets one step per turn. Turn 0 runs from y1 down to about y2,
                // and turn 1 continues on toward y3.
                for (int turn = 0; turn < 2; turn++) {
                    int y = rampY(u, v, turn, y1);
                    // Near the end of turn 1, rampY reaches y1-28, which is y3, so those steps are
                    // dropped rather than written into the vault floor level.
                    if (y <= y3) {
                        continue;
                    }
                    // The outer edge (dist above 13.3) gets a band checkerboard. The rest uses
                    // floor, with floor2 on every third diagonal.
                    b.set(u, y, WELL_V + v, dist > WELL_R - 0.7 && Math.floorMod(u + v, 2) == 0
                            ? st.band() : Math.floorMod(u + v, 3) == 0 ? st.floor2() : st.floor());
                    // Bars stand only along the inner edge (dist below 11.5), on a sparse diagonal
                    // pattern.
                    if (dist < WELL_R - 2.5 && Math.floorMod(u * 3 + v * 5, 7) == 0) {
                        b.set(u, y + 1, WELL_V + v, CMat.IRON_BARS);
                    }
                }
            }
        }
        // Sixteen lamp positions, 22.5 degrees apart on the shaft radius, three blocks above each
        // turn's step. Lamps within one block of y3 are skipped.
        for (int a = 0; a < 16; a++) {
            double ang = a * Math.PI / 8;
            int u = (int) Math.round(WELL_R * Math.cos(ang));
            int v = (int) Math.round(WELL_R * Math.sin(ang));
            for (int turn = 0; turn < 2; turn++) {
                int y = rampY(u, v, turn, y1);
                if (y > y3 + 1) {
                    b.set(u, y + 3, WELL_V + v, k.lamp);
                }
            }
        }
        // Each sentry stands one block above a ramp step. For u=12, v=0 the angle is 90 degrees
        // past START, so a=0.25 and turn 0 gives y1-round(3.5) = y1-4, putting the mark at y1-3.
        // The last two marks sit on the mirrored side, on turn 1.
        b.mark(Plan.Type.SENTRY, WELL_R - 2, rampY(WELL_R - 2, 0, 0, y1) + 1, WELL_V, 2);
        b.mark(Plan.Type.SENTRY, WELL_R - 3, rampY(WELL_R - 3, 4, 0, y1) + 1, WELL_V + 4, 2);
        b.mark(Plan.Type.SENTRY, -(WELL_R - 2), rampY(-(WELL_R - 2), 0, 1, y1) + 1, WELL_V, 3);
        b.mark(Plan.Type.SENTRY, -(WELL_R - 3), rampY(-(WELL_R - 3), -4, 1, y1) + 1, WELL_V - 4, 3);
        // ── bridge across the well ──
        for (int v = WELL_V - 14; v <= WELL_V + 14; v++) {
            for (int u = -1; u <= 1; u++) {
                b.set(u, y2, v, Math.floorMod(v, 4) == 0 ? st.band() : st.pillar());
            }
            // v stays positive here, so % behaves like floorMod. Bars land at v 72, 78, 84, 90 and
            // 96.
            if (v % 6 == 0) {
                b.set(-2, y2 + 1, v, CMat.IRON_BARS);
                b.set(2, y2 + 1, v, CMat.IRON_BARS);
            }
        }
        k.champion(0, 0, y2, WELL_V);
        k.lore(2, 0, y2 + 1, WELL_V - 10);
        // ── the rim wall around the top of the well ──
        for (int u = -(WELL_R + 3); u <= WELL_R + 3; u++) {
            for (int v = -(WELL_R + 3); v <= WELL_R + 3; v++) {
                double dist = Math.hypot(u, v);
                // The ring just outside the shaft (radius 14 to 16.5) is walled from e-6 to e+1,
                // with a patterned top course. The air at e+2 clears whatever sits on the rim.
                if (dist > WELL_R && dist <= WELL_R + 2.5) {
                    for (int y = e - 6; y <= e + 1; y++) {
                        b.set(u, y, WELL_V + v, y == e + 1
                                ? (Math.floorMod(u + v, 3) == 0 ? st.pillar() : st.band()) : st.wall());
                    }
                    b.set(u, e + 2, WELL_V + v, CMat.AIR);
                }
            }
        }
        for (int a = 0; a < 8; a++) { // rim posts with lights
            // Posts sit at radius 15.5, offset 22.5 degrees from the axes. They are written after
            // the rim's air layer, so they replace it at e+2.
            double ang = a * Math.PI / 4 + Math.PI / 8;
            int u = (int) Math.round((WELL_R + 1.5) * Math.cos(ang));
            int v = (int) Math.round((WELL_R + 1.5) * Math.sin(ang));
            b.set(u, e + 2, WELL_V + v, st.pillar());
            b.set(u, e + 3, WELL_V + v, CMat.OCHRE_LIGHT);
        }
        // ── the great vault at the bottom ──
        for (int u = -WELL_R; u <= WELL_R; u++) { // sun mosaic floor
            for (int v = -WELL_R; v <= WELL_R; v++) {
                double dist = Math.hypot(u, v);
                if (dist > WELL_R) {
                    continue;
                }
                double ang = Math.atan2(v, u);
                // sin(4·angle) is zero every 45 degrees, so this draws eight gold rays along the
                // axes and diagonals, between radius 3 and 12.
                boolean ray = dist > 3 && dist < 12 && Math.abs(Math.sin(ang * 4)) < 0.18;
                b.set(u, y3, WELL_V + v, ray ? CMat.GOLD_BLOCK
                        : Math.floorMod(u + v, 4) == 0 ? st.floor2()
                        : dist > 12.5 ? CMat.RED_SAND : st.floor());
            }
        }
        for (int a = 0; a < 6; a++) { // pillars with glow
            // Six pillars, 60 degrees apart on radius 8.5, starting at 30 degrees. For example,
            // a=0 gives u=round(7.36)=7 and v=round(4.25)=4.
            double ang = a * Math.PI / 3 + Math.PI / 6;
            int u = (int) Math.round(8.5 * Math.cos(ang));
            int v = (int) Math.round(8.5 * Math.sin(ang));
            k.bigPillar(u, y3 + 1, y3 + 10, WELL_V + v);
            k.glow(u, y3 + 6, WELL_V + v);
        }
        k.glyphRing(0, WELL_V, y3, 5.5);
        // A 3x3 gold dais at the centre; the warden mark sits on top of it at y3+2.
        b.fill(-1, 1, y3 + 1, y3 + 1, WELL_V - 1, WELL_V + 1, CMat.GOLD_BLOCK);
        b.mark(Plan.Type.WARDEN, 0, y3 + 2, WELL_V, 0);
        b.mark(Plan.Type.ARENA, 0, y3 + 1, WELL_V, 13);
        k.lore(3, 0, y3 + 1, WELL_V + 12);
        // champion's hall
        for (int u = -6; u <= 6; u++) {
            // Same box as the champion room carved at y2. Floor goes where u*u+v is a multiple of
            // 5, red sand everywhere else.
            for (int v = 101; v <= 113; v++) {
                b.set(u, y2, v, Math.floorMod(u * u + v, 5) == 0 ? st.floor() : CMat.RED_SAND);
            }
        }
        k.darts(4, -6, 6, y2, 105, 106, -7, 7, 104, 108);
        for (int v = 102; v <= 112; v += 5) {
            k.lamp(-6, y2 + 4, v);
            k.lamp(6, y2 + 4, v);
        }
        k.chest(-5, y2 + 1, 112, CMat.CHEST_E, Plan.Loot.VAULT_CACHE);
        k.chest(5, y2 + 1, 112, CMat.CHEST_W, Plan.Loot.VAULT_HOARD);
        // Seals the doorway at u=7, v 106..108 carved earlier into the side room at u 8..10.
        k.seal(16, 7, 7, y2 + 1, y2 + 3, 106, 108);
        k.wayUp(11, 107, y2, CMat.LADDER_W);
        // the sealed passage off the vault floor
        k.seal(1, 15, 15, y3 + 1, y3 + 4, 84, 86);
        k.lamp(16, y3 + 4, 85);
        // and the way back up
        k.wayUp(WELL_R + 16, WELL_V, y3, null);
        return k.build();
    }

    /** Two-turn helical ramp: y(angle, turn) descends evenly around the shaft. */
    static int rampY(int u, int v, int turn, int y1) {
        // The angle is measured from START (pointing toward -v), rounded to whole degrees and
        // wrapped into 0..359, so a runs over [0,1). The drop is (turn + a)/2 of 28 blocks. At
        // u=0, v=-14, a=0, giving y1 for turn 0 and y1-14 for turn 1. At u=14, v=0, a=0.25, giving
        // y1-4 and y1-18.
        double ang = Math.atan2(v, u);
        double a = Math.floorMod((int) Math.round(Math.toDegrees(ang - START)), 360) / 360.0;
        return y1 - (int) Math.round((turn + a) / 2.0 * 28);
    }
}
