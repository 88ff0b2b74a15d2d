/*
 * Picks a civic building for a lot and defines four variants of it. `build` chooses the variant
 * from the lot's district and a hash of the lot seed. Each variant extends `Families.Bld` and
 * answers `build(u, v, h)` with the block at lot-local column (u, v) and height h above the lot
 * base. Derived sizes are fixed in the constructor, and the per-block method works only from those
 * fields and its arguments, so it can be evaluated in any order.
 */
package com.melmelix.world.wakanda.city.gen;

/**
 * Civic building archetypes, chosen per lot by district.
 */
final class Civic {
    private Civic() {
    }

    /**
     * `r` is derived only from the lot seed, so a lot always gets the same variant. For example,
     * an INNOVATION lot with r = 0.85 becomes a Ziggurat, and an unlisted district with r = 0.5
     * also becomes a Ziggurat. GUARD lots ignore r and are always an Armory.
     */
    static CPiece build(CityPlan plan, CityPlan.Lot lot, Style st) {
        double r = CNoise.hash(lot.seed, 31, 3);
        CityPlan.District d = lot.district;
        if (d == CityPlan.District.GUARD) return new Armory(lot, st);
        if (d == CityPlan.District.INNOVATION)
            return r < 0.8 ? new Lab(lot, st) : new Ziggurat(lot, st);
        if (d == CityPlan.District.ROYAL || d == CityPlan.District.CULTURE
                || d == CityPlan.District.NORTH_TRIANGLE)
            return r < 0.7 ? new Hall(lot, st) : new Ziggurat(lot, st);
        return r < 0.35 ? new Hall(lot, st) : r < 0.65 ? new Ziggurat(lot, st) : new Lab(lot, st);
    }

    /** Great hall on a podium: a colonnaded outer ring, a walled core and a dome on a drum. */
    static final class Hall extends Families.Bld {
        final int top;
        final double domeR;
        final CMat domeMat;

        Hall(CityPlan.Lot lot, Style st) {
            // The height passed to the superclass must cover podium, walls, drum and dome. For a
            // 30×40 lot of height 20 it is max(12, 14) + (int)(30 × 0.40) + 4 = 30, and `top`
            // below becomes max(9, 2 × 4 + 1) = 9.
            super(lot, st, Math.max(12, lot.height / 2 + 4)
                            + (int) (Math.min(lot.x1 - lot.x0, lot.z1 - lot.z0) * 0.40) + 4);
            this.top = Math.max(9, (lot.height / 8) * 4 + 1);
            // With a 30-block side this gives a dome radius of 8.4.
            this.domeR = Math.min(W, D) * 0.28;
            CMat[] dm = {CMat.GOLD, CMat.COPPER, CMat.COPPER_OXIDIZED,
                    CMat.PATTERN_GLASS, CMat.THATCH};
            domeMat = dm[(int) (r(5) * dm.length)];
        }

        @Override
        CMat build(int u, int v, int h) {
            // `e` is the distance in blocks from the nearest lot edge, 0 on the border.
            int e = Math.min(Math.min(u, W - 1 - u), Math.min(v, D - 1 - v));
            if (h == 0) return e < 1 ? CMat.SMOOTH_STONE : st.base;
            // Layer 1 fills columns with e ≥ 1 and layer 2 fills those with e ≥ 2, so each podium
            // step sits one block further in.
            if (h <= 2) {                                        // podium steps inward
                if (e >= h) return st.base == CMat.BLACKSTONE
                        ? CMat.BLACKSTONE : CMat.CUT_SANDSTONE;
                return CMat.AIR;
            }
            int hb = h - 2;
            // The walled core is inset 5 blocks. The ring between e = 2 and the core is the open
            // colonnade.
            int x0 = 5, z0 = 5, x1 = W - 6, z1 = D - 6;
            boolean inCore = u >= x0 && u <= x1 && v >= z0 && v <= z1;
            if (!inCore && e >= 2) {                             // the colonnaded outer ring
                if (hb == top) return st.band;
                if (hb == top + 1) return e == 2 ? st.trim : CMat.AIR;
                if (hb < top) {
                    // A column stands wherever (u + v) is a multiple of 3 on the e = 2 line. It
                    // has trim at its foot and just under the band.
                    boolean col = e == 2 && (u + v) % 3 == 0;
                    if (col) return (hb == 1 || hb == top - 1) ? st.trim : st.wall;
                    return CMat.AIR;
                }
                return CMat.AIR;
            }
            if (!inCore) return CMat.AIR;                    // open margin around the podium
            // The interior shell.
            int a = ring(u, v, x0, z0, x1, z1);
            if (hb <= top) {
                if (a >= 0) {
                    int fa = fa(u, v), len = frontLen();
                    // Both branches of the choice compare with 5, so the entrance is cut in the
                    // shell column at front distance 5 whatever the front side.
                    boolean frontWall = fd(u, v) == (lot.front == 0 || lot.front == 3 ? 5 : 5);
                    // This gives a three-wide doorway (fa within 1 of len/2) open for hb 1 to 3,
                    // with a trim lintel at hb 4.
                    if (frontWall && Math.abs(fa - len / 2) <= 1 && hb <= 4)
                        return hb == 4 ? st.trim : CMat.AIR;     // entrance
                    if (hb == top) return st.band;
                    // Going around the shell, position 0 mod 4 is a trim pilaster and 2 mod 4 is a
                    // window.
                    if (a % 4 == 2 && hb >= 2 && hb <= top - 2) return st.window;
                    return a % 4 == 0 ? st.trim : st.wall;
                }
                if (hb == top) {                                 // the dome's base ring
                    // This layer is the roof of the core, with a round opening just inside the
                    // dome radius where the drum rises.
                    double dd = Math.hypot(u - (W - 1) / 2.0, v - (D - 1) / 2.0);
                    return dd < domeR - 0.5 ? CMat.AIR : st.floor;
                }
                if (hb == 1) {
                    // Barrels or bookshelves along the walls, pillars and carpet between.
                    boolean byWall = u == x0 + 1 || u == x1 - 1 || v == z0 + 1 || v == z1 - 1;
                    if (byWall && (u + v) % 2 == 0)
                        return lot.district == CityPlan.District.NORTH_TRIANGLE || r(8) < 0.5
                                ? CMat.BOOKSHELF : CMat.BARREL;
                    // Pillars stand on a 5-block grid, offset 3 from the core's corner.
                    if ((u - x0) % 5 == 3 && (v - z0) % 5 == 3) return CMat.CHISELED_SANDSTONE;
                    return (u + v) % 4 == 0 ? CMat.CARPET_RED : CMat.AIR;
                }
                if (hb == 2 && (u - x0) % 5 == 3 && (v - z0) % 5 == 3) {
                    CMat[] ex = {CMat.CANDLE, CMat.POTTED_FERN, CMat.LANTERN,
                            CMat.RAW_GOLD, CMat.COPPER_BULB};   // display plinths
                    // The exhibit depends only on the column and the piece seed, so every chunk
                    // picks the same one.
                    return ex[(int) (hash(u, v, s) * ex.length)];
                }
                if (hb == top - 1 && (u + v) % 6 == 0) return CMat.LANTERN_HANG;
                return CMat.AIR;
            }
            // ---- The dome above the ring. ----
            double cu = (W - 1) / 2.0, cv = (D - 1) / 2.0;
            double dd = Math.hypot(u - cu, v - cv);
            int hd = hb - top;
            // The drum's shell lies between domeR − 0.7 and domeR + 0.5 from the centre. A slab
            // ledge sits just outside it on the middle layer.
            if (hd <= 2) {                                       // the drum
                if (dd <= domeR + 0.5 && dd > domeR - 0.7)
                    return hd == 2 ? st.band : st.wall2;
                if (hd == 1 && dd <= domeR + 1.5 && dd > domeR + 0.5) return CMat.SANDSTONE_SLAB;
                return CMat.AIR;
            }
            // The dome's radius narrows along an ellipse whose vertical semi-axis is 0.95 × domeR.
            // With domeR 8.4 the radius is 8.4 at hd 3 and about 7.27 at hd 7. The shell is 1.4
            // blocks thick.
            double rr = domeR * Math.sqrt(Math.max(0, 1 - Math.pow((hd - 3) / (domeR * 0.95), 2)));
            if (dd <= rr && dd > rr - 1.4)
                return domeMat;
            // With domeR 8.4 the finial fills hd 10 and 11. If a side is even, the centre falls
            // between blocks, and the four nearest columns (about 0.71 away) pass the 0.8 test.
            if ((hd - 3) >= (int) (domeR * 0.95) && (hd - 3) <= (int) (domeR * 0.95) + 1 && dd < 0.8)
                return CMat.GOLD;                            // the finial column
            return CMat.AIR;
        }
    }

    /** Laboratory block: storeys of window bands, a roof pad and a mast. */
    static final class Lab extends Families.Bld {
        final int top;

        Lab(CityPlan.Lot lot, Style st) {
            // `top` is a multiple of 4 and at least 12, and the piece extends 7 more for pad and
            // mast. Lot height 30 gives top 28 and a height of 35.
            super(lot, st, Math.max(12, (lot.height / 4) * 4) + 7);
            this.top = Math.max(12, (lot.height / 4) * 4);
        }

        @Override
        CMat build(int u, int v, int h) {
            // The shell is inset one block. The outer ring is only floor at h 0 and air above.
            int x0 = 1, z0 = 1, x1 = W - 2, z1 = D - 2;
            boolean in = u >= x0 && u <= x1 && v >= z0 && v <= z1;
            if (h == 0) return !in ? CMat.SMOOTH_STONE
                    : ((u + v) % 2 == 0 ? CMat.POLISHED_DEEPSLATE : CMat.SMOOTH_STONE);
            if (!in) return h == 0 ? CMat.SMOOTH_STONE : CMat.AIR;
            int a = ring(u, v, x0, z0, x1, z1);
            // Storeys are 4 blocks tall. k is the layer within a storey, and k = 3 coincides with
            // the floor slabs at h % 4 == 0.
            int k = (h - 1) % 4, storey = (h - 1) / 4;
            if (h > top) {
                // Roof pad and mast above the top floor.
                int hh = h - top;
                double cu = (W - 1) / 2.0, cv = (D - 1) / 2.0;
                double dd = Math.hypot(u - cu, v - cv);
                double pr = Math.min(W, D) * 0.30;
                if (hh == 1) {
                    if (a >= 0) return CMat.TRIM;
                    // The pad is a disc of radius 0.30 × min(W, D), edged with a one-block light
                    // rim. Yellow marks its two centre axes and black fills the rest.
                    if (dd <= pr) return dd > pr - 1.0 ? CMat.LIGHT_STRIP
                            : ((Math.abs(u - cu) < 0.6 || Math.abs(v - cv) < 0.6)
                            ? CMat.TC_YELLOW : CMat.TC_BLACK);
                }
                // The mast stands at one inner corner: iron bars for hh 1 to 3, capped by an end
                // rod at hh 4.
                if (hh <= 4 && u == x1 - 1 && v == z0 + 1) return hh == 4 ? CMat.END_ROD : CMat.IRON_BARS;
                return CMat.AIR;
            }
            if (a >= 0) {                                        // the shell
                int fa = fa(u, v), len = frontLen();
                boolean frontWall = fd(u, v) == 1;
                // The doorway is three wide and three tall in the shell column at front distance
                // 1.
                if (frontWall && Math.abs(fa - len / 2) <= 1 && h <= 3) return CMat.AIR;
                boolean corner = (u == x0 || u == x1) && (v == z0 || v == z1);
                // Trim runs up every corner and every seventh ring position. The k = 3 band
                // alternates between `st.band` and trim on each storey.
                if (corner || (a % 7 == 0)) return CMat.TRIM;
                if (k == 3) return storey % 2 == 0
                        ? (CMat.LIGHT_STRIP.equals(st.band) ? CMat.TRIM : st.band) : CMat.TRIM;
                return k == 0 ? CMat.POLISHED_DEEPSLATE : st.window;
            }
            // Interior: a ladder shaft in one corner through every floor and the roof.
            if (h == top) return (u == x1 - 1 && v == z1 - 1) ? CMat.AIR : CMat.SMOOTH_STONE;
            // The ladder check comes before the floor-slab check, so the shaft stays open through
            // every floor.
            if (u == x1 - 1 && v == z1 - 1) return ladder(1, 0);
            if (h % 4 == 0) return CMat.SMOOTH_STONE;        // floor slabs
            if (h % 4 == 1) {                                    // bench rows with props
                boolean bench = (v - z0) % 5 == 2 && u > x0 + 2 && u < x1 - 2;
                if (bench) {
                    double q = hash3(u, h, v, s);
                    // Props by hash: 20% smithing table, 15% lectern, 15% cauldron, and the
                    // remaining 50% trim counter.
                    return q < 0.20 ? CMat.SMITHING : (q < 0.35 ? CMat.LECTERN
                            : (q < 0.50 ? CMat.CAULDRON : CMat.TRIM));
                }
            }
            if (h % 4 == 3 && (v - z0) % 5 == 2 && u > x0 + 2 && u < x1 - 2 && u % 4 == 0)
                return CMat.LIGHT_STRIP;                     // ceiling lights
            return CMat.AIR;
        }
    }

    /** Stepped pyramid with planted terraces. */
    static final class Ziggurat extends Families.Bld {
        final int step;
        final int tiers;

        Ziggurat(CityPlan.Lot lot, Style st) {
            // Lot height 30 gives tiers = 30 / 8 = 3, filling h 1 to 24, inside a piece height of
            // 36. The tier count is clamped to 2..5.
            super(lot, st, Math.max(16, lot.height) + 6);
            this.step = 8;
            this.tiers = Math.max(2, Math.min(5, Math.max(16, lot.height) / step));
        }

        @Override
        CMat build(int u, int v, int h) {
            int e = Math.min(Math.min(u, W - 1 - u), Math.min(v, D - 1 - v));
            if (h == 0) return e < 1 ? CMat.SMOOTH_STONE : st.floor;
            int tier = (h - 1) / step;
            if (tier >= tiers) return CMat.AIR;
            // The inset grows by 3 per tier: 1, 4, 7, and so on.
            int inset = 1 + tier * 3;
            int top = (tier + 1) * step;
            if (e < inset) {
                // On a tier's first layer, the three-wide strip it steps back from the tier below
                // becomes a terrace. The outer edge is trim, and the rest is azalea below 0.35,
                // grass up to 0.5, a flower up to 0.56, otherwise open.
                if (tier > 0 && h == tier * step + 1 && e >= inset - 3) {   // the terrace ledge
                    if (e == inset - 3) return st.trim;
                    double q = hash(lot.x0 + u, lot.z0 + v, s + h);
                    return q < .35 ? CMat.AZALEA_LEAVES : (q < .5 ? CMat.SHORT_GRASS
                            : (q < .56 ? Families.flower(q) : CMat.AIR));
                }
                return CMat.AIR;
            }
            int x0 = inset, z0 = inset, x1 = W - 1 - inset, z1 = D - 1 - inset;
            int a = ring(u, v, x0, z0, x1, z1);
            int k = (h - 1) % 4;
            if (a >= 0) {                                        // the tier's wall
                int fa = fa(u, v), len = frontLen();
                // Only the ground tier gets a doorway, cut where front distance equals its inset.
                if (tier == 0 && fd(u, v) == inset && Math.abs(fa - len / 2) <= 1 && h <= 3)
                    return CMat.AIR;
                if (h == top) return st.band;
                boolean corner = (u == x0 || u == x1) && (v == z0 || v == z1);
                if (corner || a % 5 == 0) return st.trim;
                return k == 3 ? st.wall2 : (k == 0 ? st.wall : st.window);
            }
            // Interior.
            int cu = W / 2, cv = D / 2;
            // A trim column rises at the centre with a ladder beside it, through every floor.
            if (u == cu && v == cv) return st.trim;              // the central column
            if (u == cu - 1 && v == cv) return ladder(1, 0);
            if (h == top) {
                if (tier == tiers - 1) return st.wall2;          // platform roof at the top
                // Lower tiers roof the terrace band (e below inset + 3) with grass beneath the
                // planted ledge and floor the rest. The last tier gets a solid platform.
                return e < inset + 3 ? CMat.GRASS : st.floor;
            }
            if (h % 4 == 0) return st.floor;
            // Each floor scatters barrels in about 5% of its columns.
            if (h % 4 == 1 && hash3(u, h, v, s) < 0.05) return CMat.BARREL;
            return CMat.AIR;
        }
    }

    /** Walled training yard with targets in front of a roofed hall. */
    static final class Armory extends Families.Bld {
        final int top;

        Armory(CityPlan.Lot lot, Style st) {
            super(lot, st, 18);
            this.top = 9;
        }

        @Override
        CMat build(int u, int v, int h) {
            int fdist = fd(u, v);
            // `depth` is the lot's extent away from the front, D for fronts 0 and 2, otherwise W.
            // A depth of 30 gives a 10-block yard.
            int depth = lot.front == 0 || lot.front == 2 ? D : W;
            // The front third of the lot is an open yard.
            int yard = depth / 3;
            int fa = fa(u, v), len = frontLen();
            if (fdist < yard) {
                // The yard is sand, bordered in blackstone along the front edge and both sides,
                // with a one-high wall along the sides.
                if (h == 0) return fdist == 0 || fa == 0 || fa == len - 1
                        ? CMat.BLACKSTONE : CMat.SAND;
                if (h == 1 && (fa == 0 || fa == len - 1)) return CMat.BLACKSTONE_WALL;
                // Three targets stand halfway into the yard at the front centre and 4 blocks to
                // either side: hay for two layers, a target on the third.
                if ((fa == len / 2 || fa == len / 2 - 4 || fa == len / 2 + 4) && fdist == yard / 2)
                    return h <= 2 ? CMat.HAY : (h == 3 ? CMat.TARGET : CMat.AIR);
                return CMat.AIR;
            }
            // The roofed hall.
            int x0 = 0, z0 = 0, x1 = W - 1, z1 = D - 1;
            // The hall's rectangle gives up the yard side of the lot.
            switch (lot.front) {
                case 0 -> z0 = yard;
                case 1 -> x1 = W - 1 - yard;
                case 2 -> z1 = D - 1 - yard;
                default -> x0 = yard;
            }
            // The shell is inset one block on the three far sides but not on the yard side, so the
            // front wall stands at front distance `yard`.
            int ix0 = x0 + (lot.front == 3 ? 0 : 1), iz0 = z0 + (lot.front == 0 ? 0 : 1);
            int ix1 = x1 - (lot.front == 1 ? 0 : 1), iz1 = z1 - (lot.front == 2 ? 0 : 1);
            int a = ring(u, v, ix0, iz0, ix1, iz1);
            // Columns outside the shell are paved at ground level and open above.
            if (u < ix0 || u > ix1 || v < iz0 || v > iz1) return h == 0 ? CMat.SMOOTH_STONE : CMat.AIR;
            if (h == 0) return CMat.DEEPSLATE_TILES;
            if (h > top) {                                       // parapet on the roof edge
                // Around the roof edge, every other shell position carries a wall block as the
                // parapet.
                if (h == top + 1 && a >= 0) return a % 2 == 0 ? st.wall : CMat.AIR;
                return CMat.AIR;
            }
            if (a >= 0) {
                boolean frontWall = fd(u, v) == yard;
                if (frontWall && Math.abs(fa - len / 2) <= 1 && h <= 4) return CMat.AIR;
                // Java's remainder is negative for negative operands. With len 30, fa = 18 gives 3
                // and gets a panel, but fa = 12 gives −3 and does not.
                if (frontWall && h >= 4 && h <= 7 && (fa - len / 2) % 6 == 3)
                    return CMat.WOOL_PURPLE;                 // wool panels on the front wall
                if (h == top) return st.band;
                if (a % 5 == 0) return CMat.BLACKSTONE_BRICKS;
                // Shell positions 2 mod 5 are barred windows at h 5 and 6, and 0 mod 5 are
                // blackstone brick pilasters.
                if (h >= 5 && h <= 6 && a % 5 == 2) return CMat.IRON_BARS;
                return st.wall;
            }
            // Smithing tables and anvils along the walls, carpet between.
            if (h == top) return CMat.DEEPSLATE_TILES;
            if (h == 1) {
                boolean byWall = u == x0 + 2 || u == x1 - 2 || v == z0 + 1 || v == z1 - 2;
                if (byWall && (u + v) % 3 == 0) return (u + v) % 2 == 0 ? CMat.SMITHING : CMat.ANVIL;
                return (u + v) % 5 == 0 ? CMat.CARPET_PURPLE : CMat.AIR;
            }
            if (h == top - 1 && (u + v) % 5 == 0) return CMat.LANTERN_HANG;
            return CMat.AIR;
        }
    }
}
