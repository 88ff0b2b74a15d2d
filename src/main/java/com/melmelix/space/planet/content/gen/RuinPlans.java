package com.melmelix.space.planet.content.gen;

/**
 * Block plans for the ruin sites: the Neptune spire, and the scorched pyre used by every other ruin.
 */
final class RuinPlans {

    private RuinPlans() {}

    /** Neptune-themed ruins get the spire; all others get the pyre. */
    static Plan build(Poi p) {
        return p.theme() == Poi.Theme.NEPTUNE ? spire(p) : pyre(p);
    }

    // ── The scorched pyre: a sunken court with a lava basin, ringed by pillars and a broken wall,
    //    over an undercroft hall reached by a stair to the south. ──

    static Plan pyre(Poi p) {
        // All offsets below are relative to this floor; the undercroft floor sits 15 blocks under
        // it.
        int f = p.floor();      // surface datum
        int cf = f - 15;        // the undercroft floor
        // Bounds run v from -22 to 58 so the stair, hall and end chamber (v up to 56) fit south of
        // the 21-block court.
        Plan.Builder b = new Plan.Builder(p, -22, 22, cf - 2, f + 14, -22, 58);

        // A stair of twelve steps cut down southward from the court toward the undercroft.
        for (int i = 0; i < 12; i++)
            b.carve(-1, 1, f - 3 - i, f - i, 7 + i, 7 + i);

        // The passage at the stair's foot.
        b.carve(-1, 1, cf + 1, cf + 4, 19, 20);
        // The undercroft hall.
        b.carve(-3, 3, cf + 1, cf + 5, 21, 46);
        // Two pairs of side niches flanking the hall.
        for (int v : new int[] {29, 38}) {
            b.carve(-9, -5, cf + 1, cf + 4, v - 2, v + 2);
            b.carve(5, 9, cf + 1, cf + 4, v - 2, v + 2);
            // The one-block openings joining each niche to the hall.
            b.carve(-4, -4, cf + 1, cf + 3, v, v);
            b.carve(4, 4, cf + 1, cf + 3, v, v);
        }
        // The end chamber.
        b.carve(-5, 5, cf + 1, cf + 7, 47, 56);

        // The shell: left open over the sunken court, otherwise materials by face and depth.
        b.shell((lu, ly, lv, face) -> {
            // The court interior above f-3 within radius 9.6 stays open so the stepped rings and
            // basin placed later show.
            if (ly > f - 3 && Math.hypot(lu, lv) < 9.6) return null;
            if (face == 0) return (lu + lv) % 5 == 0 ? CMat.POLISHED_BASALT : CMat.SMOOTH_BASALT;
            if (face == 1) return lv % 4 == 0 ? CMat.CUT_COPPER
                : CMat.BLACKSTONE_BRICKS;
            // ly - cf <= 1 covers the undercroft floor and first wall row.
            if (ly - cf <= 1) return CMat.BLACKSTONE_BRICKS;      // bottom band of the undercroft
            if (Math.floorMod(lv, 5) == 0) return CMat.POLISHED_BASALT;
            return Plans.hash(p, lu * 31 + ly, lv) < 0.12
                    ? CMat.CHISELED_BLACKSTONE : CMat.POLISHED_BLACKSTONE;
        });

        // The broken outer terrace: patchy paving with cleared headroom.
        for (int u = -21; u <= 21; u++) for (int v = -21; v <= 21; v++) {
            double d = Math.hypot(u, v);
            // Cells inside a carved space are skipped so the terrace never plugs the stair or
            // hall.
            if (d > 20.5 || b.isInside(u, f, v)) continue;
            double h = Plans.hash(p, u, v);
            // Paving thins outward: the chance of a gap rises by 0.03 per block past 9.5, e.g. at
            // d = 19.5 a cell is skipped when h < 0.45.
            if (d > 9.5 && !(h < 0.15 + (d - 9.5) * 0.03)) {
                b.set(u, f, v, h < 0.3 ? CMat.BASALT
                        : ((u + v) % 4 == 0 ? CMat.POLISHED_BASALT : CMat.SMOOTH_BASALT));
                for (int y = f + 1; y <= f + 8; y++) b.set(u, y, v, CMat.AIR);
            }
        }
        // The sunken court: three stepped rings down to the centre.
        for (int u = -10; u <= 10; u++) for (int v = -10; v <= 10; v++) {
            double d = Math.hypot(u, v);
            if (d > 9.5) continue;
            // Ring floors: d in (8.5, 9.5] at f-1, (7.5, 8.5] at f-2, the centre at f-3, each two
            // blocks thick.
            int fy = d > 8.5 ? f - 1 : d > 7.5 ? f - 2 : f - 3;
            for (int y = fy - 1; y <= fy; y++) {
                if (b.isInside(u, y, v)) continue;
                b.set(u, y, v, d > 7.5 ? CMat.BLACKSTONE_BRICKS
                        : Math.abs(d - 5.0) < 0.5 ? CMat.CUT_COPPER
                        : (u + v) % 3 == 0 ? CMat.POLISHED_BASALT : CMat.SMOOTH_BASALT);
            }
            for (int y = fy + 1; y <= f + 10; y++) if (!b.isInside(u, y, v)) b.set(u, y, v, CMat.AIR);
        }

        // ── The lava basin at the court's centre, with four lit corner posts.
        int cf2 = f - 3;
        for (int u = -2; u <= 2; u++) for (int v = -2; v <= 2; v++) {
            boolean in = Math.abs(u) <= 1 && Math.abs(v) <= 1;
            b.set(u, cf2 - 1, v, CMat.SMOOTH_BASALT);
            b.set(u, cf2, v, in ? CMat.LAVA : CMat.POLISHED_BLACKSTONE);
            if (!in) b.set(u, cf2 + 1, v, Math.abs(u) == 2 && Math.abs(v) == 2
                    ? CMat.CHISELED_BLACKSTONE : CMat.BLACKSTONE_SLAB);
        }
        for (int[] c : new int[][] {{4, 4}, {-4, 4}, {4, -4}, {-4, -4}}) {
            b.set(c[0], f - 2, c[1], CMat.POLISHED_BASALT);
            b.set(c[0], f - 1, c[1], CMat.POLISHED_BASALT);
            b.set(c[0], f, c[1], CMat.CHISELED_BLACKSTONE);
            b.set(c[0], f + 1, c[1], CMat.SHROOMLIGHT);
        }

        // A ring of twelve pillars of varying height, two of them fallen.
        for (int k = 0; k < 12; k++) {
            // Twelve pillars 30 degrees apart on a radius-14 ring.
            double a = k * Math.PI / 6, px = 14 * Math.cos(a), pz = 14 * Math.sin(a);
            int u = (int) Math.round(px), v = (int) Math.round(pz);
            double h = Plans.hash(p, k, 7);
            if (k == 3 || k == 8) { // a fallen pillar lying along the ring
                // (-sin a, cos a) is the ring's tangent, so a fallen pillar lies along the ring
                // rather than toward the centre.
                int du = (int) Math.round(-Math.sin(a)), dv = (int) Math.round(Math.cos(a));
                for (int i = 0; i < 5; i++)
                    b.set(u + du * i, f + 1, v + dv * i,
                            i == 0 ? CMat.CHISELED_BLACKSTONE : CMat.POLISHED_BASALT);
                b.set(u, f, v, CMat.BLACKSTONE_BRICKS);
                continue;
            }
            // Height is 4 to 9; only 8 and 9 get a gilded top and slab cap.
            int hgt = 4 + (int) (h * 6);
            b.set(u, f, v, CMat.BLACKSTONE_BRICKS);
            for (int y = 1; y <= hgt; y++)
                b.set(u, f + y, v, y == 1 ? CMat.CHISELED_BLACKSTONE
                        : y == hgt && hgt >= 8 ? CMat.GILDED_BLACKSTONE : CMat.POLISHED_BASALT);
            if (hgt >= 8) b.set(u, f + hgt + 1, v, CMat.BLACKSTONE_SLAB);
        }

        // ── The broken outer wall: a ring whose height follows a wave around it, with gaps.
        for (int u = -21; u <= 21; u++) for (int v = -21; v <= 21; v++) {
            double d = Math.hypot(u, v);
            // A band about one block thick at radius 19; arc below -0.35 leaves a gap.
            if (d < 18.6 || d > 19.6) continue;
            double a = Math.atan2(v, u);
            double arc = Math.sin(a * 5 + 1.3) + 0.4 * Math.sin(a * 13);
            if (arc < -0.35) continue;
            // Wave height ranges about 1 to 6, e.g. arc 1.4 gives 1 + round(4.55 + up to 1.5).
            int hgt = 1 + (int) Math.round((arc + 0.35) * 2.6 + Plans.hash(p, u, v * 3) * 1.5);
            for (int y = 1; y <= hgt; y++) {
                double hh = Plans.hash3(p, u, y, v);
                b.set(u, f + y, v, y == 1 ? CMat.BLACKSTONE_BRICKS
                        : hh < 0.2 ? CMat.BLACKSTONE
                        : hh < 0.3 ? CMat.CHISELED_BLACKSTONE : CMat.BLACKSTONE_BRICKS);
            }
        }
        // Posts and lintel over the stair head.
        for (int y = f - 3; y <= f; y++) {
            b.set(-2, y, 7, CMat.POLISHED_BASALT);
            b.set(2, y, 7, CMat.POLISHED_BASALT);
        }
        b.fill(-2, 2, f + 1, f + 1, 7, 7, CMat.CHISELED_BLACKSTONE);
        // Lights along the hall.
        for (int v = 23; v <= 45; v += 5) { b.set(-3, cf + 4, v, CMat.SHROOMLIGHT);
            b.set(3, cf + 4, v, CMat.SHROOMLIGHT); }

        // ── Flame grates and trigger plates across the hall ──
        for (int u = -3; u <= 3; u++) for (int v = 25; v <= 28; v++) {
            // Grates on the even checkerboard squares; the odd squares in the middle two rows
            // become trigger plates.
            if ((u + v) % 2 == 0) { b.set(u, cf, v, CMat.COPPER_GRATE);
                b.mark(Plan.Type.FLAME, u, cf + 1, v, 0); }
            else if (v == 26 || v == 27) { b.set(u, cf, v, CMat.BASALT);
                b.mark(Plan.Type.TRIGGER, u, cf + 1, v, 0); }
        }

        // ── A collapsing floor over a magma pit near the end of the hall ──
        b.carve(-3, 3, cf - 1, cf - 1, 42, 43);
        for (int u = -3; u <= 3; u++) for (int v = 42; v <= 43; v++) {
            b.set(u, cf, v, CMat.BASALT);
            b.set(u, cf - 2, v, CMat.MAGMA);
            b.mark(Plan.Type.FALL, u, cf, v, 1);
        }

        // ── Ledges in the niches, each with a chest and a light ──
        for (int v : new int[] {29, 38}) for (int side = -1; side <= 1; side += 2) {
            // cu is -7 or 7, the niche centre, since niches span u 5 to 9 on each side.
            int cu = side * 7; // each ledge sits in its niche
            b.fill(cu - 1, cu + 1, cf + 1, cf + 1, v - 1, v - 1, CMat.POLISHED_BLACKSTONE);
            b.set(cu, cf + 2, v - 1, CMat.BLACKSTONE_SLAB);
            // Chests face back toward the hall: east on the west side, west on the east side.
            b.set(cu + side * 2, cf + 1, v + 1, side < 0 ? CMat.CHEST_E : CMat.CHEST_W);
            b.mark(Plan.Type.CHEST, cu + side * 2, cf + 1, v + 1, Plan.Loot.RUIN.ordinal());
            b.set(cu, cf + 4, v, CMat.SHROOMLIGHT);
        }

        // ── The altar in the end chamber ──
        b.fill(-1, 1, cf + 1, cf + 1, 54, 55, CMat.POLISHED_BLACKSTONE);
        b.set(0, cf + 2, 55, CMat.POLISHED_BASALT);
        b.set(0, cf + 3, 55, CMat.POLISHED_BASALT);
        b.set(-1, cf + 2, 55, CMat.CHISELED_BLACKSTONE);
        b.set(1, cf + 2, 55, CMat.CHISELED_BLACKSTONE);
        // ── A gilded band on the back wall, a light, and two chests ──
        for (int u = -3; u <= 3; u++) b.set(u, cf + 6, 56, Math.abs(u) == 3 ? CMat.POLISHED_BASALT : CMat.GILDED_BLACKSTONE);
        b.set(0, cf + 7, 51, CMat.SHROOMLIGHT);
        b.set(-4, cf + 1, 56, CMat.CHEST_N);
        b.set(4, cf + 1, 56, CMat.CHEST_N);
        b.mark(Plan.Type.CHEST, -4, cf + 1, 56, Plan.Loot.VAULT_CACHE.ordinal());
        b.mark(Plan.Type.CHEST, 4, cf + 1, 56, Plan.Loot.RUIN.ordinal());

        b.mark(Plan.Type.LORE, 0, cf + 1, 50, 0);

        // ── Sentries in the court and along the hall ──
        for (int[] g : new int[][] {{6, 0}, {-6, 0}, {0, -6}, {3, 5}}) b.mark(Plan.Type.SENTRY, g[0], f - 2, g[1], 0);
        b.mark(Plan.Type.SENTRY, 0, cf + 1, 33, 1);
        b.mark(Plan.Type.SENTRY, -2, cf + 1, 48, 1);
        b.mark(Plan.Type.SENTRY, 2, cf + 1, 48, 1);

        // The last argument appears to be a radius: 20 for entry and 22 for the arena, matching
        // the court and wall scale.
        b.mark(Plan.Type.ENTRY, 0, f + 1, 0, 20);
        b.mark(Plan.Type.ARENA, 0, f - 3, 0, 22);
        return b.build();
    }

    /** Height of the spire's tower above its base. */
    static final int SPIRE_H = 58;

    /**
     * neptune_spire: a hollow prismarine tower on a round platform held up by eight piles, with a
     * spiral stair inside, two landings, and a walled roof carrying the relic.
     */
    static Plan spire(Poi p) {
        // Fixed sea level; the Poi floor for neptune_spire is 321, two above it, so the piles
        // reach 22 below sea.
        int sea = 319;
        int base = p.floor();           // the platform level
        int top = base + SPIRE_H;       // the roof level
        Plan.Builder b = new Plan.Builder(p, -14, 14, sea - 22, top + 8, -14, 14);

        // ── Eight 2x2 piles from below the sea up to the platform, banded every six blocks ──
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            int cu = (int) Math.round(10 * Math.cos(a)), cv = (int) Math.round(10 * Math.sin(a));
            for (int y = sea - 22; y < base; y++)
                b.fill(cu, cu + 1, y, y, cv, cv + 1, y % 6 == 0 ? CMat.DARK_PRISMARINE : CMat.PRISMARINE_BRICKS);
        }

        // ── The platform, its outer edge ragged ──
        for (int u = -13; u <= 13; u++) for (int v = -13; v <= 13; v++) {
            double d = Math.hypot(u, v);
            if (d > 12.5 || (d > 10.5 && Plans.hash(p, u, v) < 0.35)) continue;
            b.set(u, base, v, Math.abs(d - 9.0) < 0.5 ? CMat.PRISMARINE
                    : d > 9.5 ? CMat.DARK_PRISMARINE
                    : (u + v) % 4 == 0 ? CMat.PRISMARINE : CMat.PRISMARINE_BRICKS);
            b.set(u, base - 1, v, CMat.DARK_PRISMARINE);
        }

        // ── The tower wall: a door on the +v side, window slits, and a crumbling top ──
        for (int u = -7; u <= 7; u++) for (int v = -7; v <= 7; v++) {
            double d = Math.hypot(u, v);
            if (d > 6.6) continue;
            double a = Math.atan2(v, u);
            for (int y = base + 1; y <= top; y++) {
                int h = y - base;
                if (d >= 5.4) {
                    boolean door = h <= 3 && v > 0 && Math.abs(u) <= 1;
                    // Slits occur at heights 3 and 4 of each 8-block band above h 4, and only on
                    // six bearings 60 degrees apart; IEEEremainder gives the angular offset to the
                    // nearest bearing, scaled by d into blocks.
                    boolean slit = h % 8 >= 3 && h % 8 <= 4
                            && Math.abs(Math.IEEEremainder(a, Math.PI / 3)) * d < 0.5 && h > 4;
                    double crumble = Plans.hash3(p, u, y, v);
                    // Above h 52 about 8 percent of wall blocks are left out to crumble the top.
                    if (!door && !slit && (h <= 52 || !(crumble < 0.08))) {
                        b.set(u, y, v, h % 8 == 0 ? CMat.DARK_PRISMARINE
                                : crumble < 0.1 ? CMat.PRISMARINE : CMat.PRISMARINE_BRICKS);
                    } else {
                        b.set(u, y, v, CMat.AIR);
                    }
                } else {
                    b.set(u, y, v, CMat.AIR);
                }
            }
        }

        // ── The central column, lit every six blocks ──
        for (int y = base + 1; y < top; y++)
            b.set(0, y, 0, (y - base) % 6 == 0 ? CMat.SEA_LANTERN : CMat.DARK_PRISMARINE);

        // ── The spiral stair around the column ──
        double rise = 3.819718634205488; // blocks of climb per radian: 24 per full turn
        for (int u = -5; u <= 5; u++) for (int v = -5; v <= 5; v++) {
            double d = Math.hypot(u, v);
            if (d < 3.2 || d > 5.0) continue;
            double a = Math.atan2(v, u);
            // Angle shifted to [0, 2 pi) so each turn's height is continuous and nonnegative.
            if (a < 0) a += 2 * Math.PI;
            for (int turn = 0; turn < 4; turn++) {
                int y = base + 1 + (int) Math.floor((a + turn * 2 * Math.PI) * rise);
                if (y < top) b.set(u, y, v, CMat.PRISMARINE_BRICKS);
            }
        }

        // ── Two landings, each with a chest and a sentry ──
        int[] landings = {base + 22, base + 42};
        for (int i = 0; i < landings.length; i++) {
            int ly = landings[i];
            for (int u = -3; u <= 3; u++) for (int v = -3; v <= 3; v++) {
                double d = Math.hypot(u, v);
                // Landings are rings from radius 1 to 3.2, leaving the column and the stair band
                // at 3.2 and beyond clear.
                if (d >= 1.0 && d < 3.2)
                    b.set(u, ly, v, (u + v) % 2 == 0 ? CMat.DARK_PRISMARINE : CMat.PRISMARINE);
            }
            b.set(2, ly + 1, -1, CMat.CHEST_W);
            b.mark(Plan.Type.CHEST, 2, ly + 1, -1, Plan.Loot.RUIN.ordinal());
            b.mark(Plan.Type.SENTRY, -2, ly + 1, 1, i + 1);
        }

        // ── The roof: open where the stair comes through, ringed by a parapet with posts ──
        for (int u = -7; u <= 7; u++) for (int v = -7; v <= 7; v++) {
            double d = Math.hypot(u, v);
            if (d > 6.6) continue;
            double a = Math.atan2(v, u);
            if (a < 0) a += 2 * Math.PI;
            boolean hole = false;
            // The roof is opened only over stair steps that land within three blocks below it, so
            // the climb exits onto the roof.
            if (d >= 3.2 && d <= 5.0) {
                for (int turn = 0; turn < 4; turn++) {
                    int ys = base + 1 + (int) Math.floor((a + turn * 2 * Math.PI) * rise);
                    hole |= ys >= top - 3 && ys < top;
                }
            }
            b.set(u, top, v, hole ? CMat.AIR
                    : d >= 5.4 ? CMat.DARK_PRISMARINE : d < 1.5 ? CMat.SEA_LANTERN : CMat.PRISMARINE_BRICKS);
            if (d >= 5.4) {
                // Posts stand every 45 degrees, where the parapet's angular offset times radius is
                // under 0.8 blocks.
                boolean post = Math.abs(Math.IEEEremainder(a, Math.PI / 4)) * d < 0.8;
                for (int h = 1; h <= 5; h++)
                    if (post || h == 5) b.set(u, top + h, v, h == 5 ? CMat.DARK_PRISMARINE : CMat.PRISMARINE_BRICKS);
                if (post) b.set(u, top + 6, v, CMat.PRISMARINE);
            }
        }

        // ── The relic on the roof, with a chest and two sentries ──
        b.set(0, top + 1, 0, CMat.DARK_PRISMARINE);
        b.set(0, top + 2, 0, CMat.LODESTONE);
        b.mark(Plan.Type.RELIC, 0, top + 3, 0, 0);
        b.set(-3, top + 1, 2, CMat.CHEST_E);
        b.mark(Plan.Type.CHEST, -3, top + 1, 2, Plan.Loot.VAULT_CACHE.ordinal());
        b.mark(Plan.Type.SENTRY, 3, top + 1, 2, 3);
        b.mark(Plan.Type.SENTRY, -2, top + 1, -3, 3);

        // ── Three sentries on the platform around the tower ──
        for (int k = 0; k < 3; k++) {
            double a = k * 2 * Math.PI / 3 + 0.4;
            b.mark(Plan.Type.SENTRY, (int) Math.round(9 * Math.cos(a)), base + 1, (int) Math.round(9 * Math.sin(a)), 0);
        }
        b.mark(Plan.Type.ENTRY, 0, base + 1, 0, 18);
        b.mark(Plan.Type.LORE, 0, base + 1, 7, 0);
        return b.build();
    }
}
