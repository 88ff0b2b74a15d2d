package com.melmelix.quantum.realm.city;

import com.melmelix.quantum.realm.chronopolis.ChronoBuf;

import java.util.List;

/**
 * The market arcade west of the centre (a street deck at y96 between two
 * shop rows, with a gate at its west end) and the ring-shaped bar around
 * the centre. Also lists the people placed in both: bartenders, patrons,
 * guards, stall vendors and shoppers.
 */
final class CityVenues {
    private CityVenues() {
    }

    static void build(ChronoBuf b) {
        market(b);
        bar(b);
    }

    static final int SHOP0 = -176;
    static final int SHOP1 = -52;
    static final short COPPER_SLAB = ChronoBuf.id("minecraft:waxed_cut_copper_slab[type=bottom]");
    static final short CHAIN_Z = ChronoBuf.id("minecraft:chain[axis=z]");

    // ... the market ..............................................

    // Deterministic bay queries shared by building and people placement.
    static boolean stall(int m, int side) {
        // These hashes are keyed only on bay and side, never on the chunk. Every chunk therefore
        // agrees on a bay's stall and height, and people() can repeat the query without the
        // buffer.
        return XM.h(m, side, 101L) < 0.72;
    }

    static int shopH(int m, int side) {
        // Height steps by 4 in three steps. If h lies in [0,1), that gives 10, 14 or 18, so roofs
        // line up with the every-fourth-block floors inside.
        return 10 + 4 * (int) (XM.h(m, side, 102L) * 3.0);
    }

    // The market arcade: a deck at y96 along the street (|lv| <= 8), shop
    // rows either side, and a gate at the west end.
    static void market(ChronoBuf b) {
        // Skip the whole market when this chunk misses its bounding box. The loops below are also
        // clamped to the chunk, so only in-chunk columns are written.
        if (!CityKit.hitsBox(b, 3950, -4916, 4106, -4884)) return;
        for (int x = Math.max(b.x0, 3964); x <= Math.min(b.x0 + 15, 4106); x++) {
            for (int z = Math.max(b.z0, -4915); z <= Math.min(b.z0 + 15, -4885); z++) {
                // lu and lv are offsets from the ring centre at (4150, -4900). The market spans lu
                // from -186 to -44 and lv from -15 to 15, so a shop row fills 9 <= |lv| <= 15.
                int lu = x - 4150, lv = z - -4900;
                int av = Math.abs(lv);
                int side = lv < 0 ? -1 : 1;
                // m is the 8-block bay index counted from lu = -178, and j is the position inside
                // that bay. For example, lu = -165 gives lu + 178 = 13, so m = 1 and j = 5.
                // floorDiv and floorMod keep this right for the negative offsets west of -178.
                int m = Math.floorDiv(lu - -178, 8);
                int j = Math.floorMod(lu - -178, 8);
                // Bays need lu in [SHOP0, SHOP1) and at least 8 blocks east of -178, so the first
                // bay is m = 1 (lu -170) and the last is m = 15 (lu -58 to -53). Stall vendors in
                // people() are placed from these same bay indices.
                boolean bays = lu >= SHOP0 && lu < SHOP1 && lu - -178 >= 8;
                // Deck exists under the street, under shop bays, and everywhere west of the gate
                // line. Columns that fail this are left untouched.
                boolean deck = av <= 8 || bays || lu <= -178;
                if (!deck) continue;

                // Deck surface, the hull band below it and ribs under that.
                b.set(x, 96, z, av <= 8 ? (lv == 0 && Math.floorMod(lu, 4) < 2 ? XM.MARK : XM.DECK) : XM.DECK);
                // The band under the deck is dark except along the outer hull edge (|lv| = 15) and
                // the street edges outside the bays. There it alternates window and hull every
                // third block.
                b.set(x, 95, z, av != 15 && (av != 8 || bays)
                        ? XM.DARK : (Math.floorMod(lu, 3) == 0 ? XM.WIN : XM.HULL));
                // Ribs run across at each bay boundary (j == 0), along the centre line and along
                // the outer edge.
                if (j == 0 || av == 15 || lv == 0) {
                    b.set(x, 94, z, (av == 15 && Math.floorMod(lu, 5) == 0)
                            ? XM.NEON_M : XM.RIB);
                }

                // West end: the gate.
                if (lu <= -178) {
                    // Gate columns do their own clearing and building, so the street and shop code
                    // must not run for them.
                    gate(b, x, z, lu, lv);
                    continue;
                }

                // Clear the air above the deck.
                b.column(x, z, 97, 116, XM.AIR);

                if (av <= 8) {
                    street(b, x, z, lu, lv, m, j, bays);
                } else {
                    shop(b, x, z, lu, av, side, m, j);
                }
            }
        }

        // Tapered hull spires hanging under the deck, each ending in a rod
        // with a neon tip.
        for (int k = 0; k < 5; k++) {
            int su = -62 - 26 * k, sv = k % 2 == 0 ? 6 : -6;
            int len = 20 + (int) (XM.h(k, 0L, 103L) * 22.0);
            // Radius 8 covers the 6-block spire half-width plus margin. Chunks far from a spire
            // skip the d loop entirely.
            if (!CityKit.hits(b, 4150 + su, -4900 + sv, 8.0)) continue;
            for (int x = Math.max(b.x0, 4150 + su - 6); x <= Math.min(b.x0 + 15, 4150 + su + 6); x++)
                for (int z = Math.max(b.z0, -4900 + sv - 6); z <= Math.min(b.z0 + 15, -4900 + sv + 6); z++) {
                    int du = Math.abs(x - 4150 - su), dv = Math.abs(z - -4900 - sv);
                    int mm = Math.max(du, dv);
                    for (int d = 1; d <= len + 6; d++) {
                        // The spire tapers linearly from half-width 6 to 1 over len blocks. For
                        // example, len = 24 and d = 12 give 6 - 72/24 = 3. Past len, half is 0, so
                        // only the centre column continues as the rod. The last of its 6 blocks is
                        // the neon tip.
                        int half = d > len ? 0 : Math.max(1, 6 - d * 6 / len);
                        if (mm > half) continue;
                        int y = 94 - d;
                        if (d > len) b.set(x, y, z, d == len + 6 ? XM.NEON_C : XM.ROD);
                        else if (mm == half) {
                            // The window hash is keyed on the coordinate running along the face
                            // being drawn. This keeps a face's pattern the same from whichever
                            // chunk it is built.
                            int sd = (du == half ? z : x);
                            b.set(x, y, z, (d % 3 == 1) ? (XM.h3(sd, y, k, 104L) < 0.6 ? XM.WIN : XM.WIN_DARK)
                                    : (d % 9 == 0 ? XM.RIB : XM.HULL));
                        } else if (d % 6 == 0) b.set(x, y, z, XM.DARK);
                    }
                }
        }

        // Hull pillars with neon rings near the gate end.
        for (int su : new int[]{-140, -168})
            for (int sv = -12; sv <= 12; sv += 24) {
                CityKit.cyl(b, 4150 + su + 0.5, -4900 + sv + 0.5, 2.4, 7, 93, XM.RIB);
                CityKit.cyl(b, 4150 + su + 0.5, -4900 + sv + 0.5, 3.4, 7, 10, XM.HULL);
                CityKit.ring(b, 4150 + su + 0.5, -4900 + sv + 0.5, 1.4, 2.4, 50, 50, XM.NEON_C);
            }
    }

    // The street between the shop rows: hanging lights, holo posts and
    // the stalls in front of the shops.
    private static void street(ChronoBuf b, int x, int z, int lu, int lv, int m, int j, boolean bays) {
        int av = Math.abs(lv);
        int side = lv < 0 ? -1 : 1;
        // A holo post on both sides of the street every 13 blocks.
        if (av == 4 && Math.floorMod(lu - -178, 13) == 6) {
            b.set(x, 97, z, XM.VENT); // post base
            b.column(x, z, 98, 105, XM.HOLO); // sign face
            return;
        }
        // Overhead pipes and chains with lanterns, alternating every 13
        // blocks along the street.
        int g = Math.floorMod(lu - -178, 26);
        if (g == 13) {
            b.set(x, 108, z, XM.PIPES);
            if (av == 4 || lv == 0) b.set(x, 107, z, XM.LANTERN);
        } else if (g == 0) {
            b.set(x, 106, z, CHAIN_Z);
            // Only lv values with lv mod 4 == 3 get a hanging light, that is lv -5, -1, 3 and 7.
            // The one at lv 3 is a soul lantern.
            if (Math.floorMod(lv, 4) == 3)
                b.set(x, 105, z, lv == 3 ? XM.SOUL : XM.LANTERN);
        }
        if (!bays) {
            // Outside the bay stretch, the street edge at |lv| 8 gets a railing in place of
            // stalls.
            if (av == 8) b.set(x, 97, z, XM.rail(false, false, true, false, true));
            return;
        }
        // The middle of the street (|lv| < 5) is kept clear for walking.
        if (av < 5) return;

        if (stall(m, side)) {
            // kind picks the stall's dressing (barrel, soul lantern, drinks or carpet colour). It
            // uses a different salt from stall() so the two choices are independent.
            int kind = (int) (XM.h(m, side, 105L) * 4.0);
            // Counter + awning.
            if (av == 6 && j >= 2 && j <= 5) {
                b.set(x, 97, z, (j == 2 && kind == 1) ? XM.BARREL : XM.CRATE);
                if (j == 3) b.set(x, 99, z, kind == 2 ? XM.SOUL : XM.LANTERN);
                else if (j == 5 && kind == 3) b.set(x, 98, z, XM.DRINKS);
            }
            if (av >= 5 && av <= 7 && j >= 1 && j <= 6) b.set(x, 100, z, XM.AWNING);
            // Awning posts and a carpet in front of the stall.
            if (av == 5 && (j == 1 || j == 6)) {
                b.column(x, z, 97, 99, XM.rail(false, false, false, false, false));
            }
            if (av == 8 && j >= 2 && j <= 5) {
                b.set(x, 97, z, kind == 0 ? XM.CARPET_R : kind == 1 ? XM.CARPET_C
                        : kind == 2 ? XM.CARPET_P : XM.CARPET_O);
            }
        } else if (av >= 6 && (j == 2 || j == 5)) {
            // A bay without a stall: some barrels or a pot.
            double q = XM.h3(lu, lv, 0L, 106L);
            if (q < 0.4) {
                b.set(x, 97, z, XM.BARREL);
                if (q < 0.15) b.set(x, 98, z, XM.LANTERN_UP);
            } else if (q < 0.55) b.set(x, 97, z, XM.POT);
        }
    }

    // A shop block beside the street: pillars between the bays, an open
    // ground floor, a sign band at y+5, windows above and roof clutter.
    private static void shop(ChronoBuf b, int x, int z, int lu, int av, int side, int m, int j) {
        int top = shopH(m, side);
        int style = (int) (XM.h(m, side, 107L) * 3.0); // 0 hull, 1 dark, 2 hull with blue windows
        // front, back and alley are the shop's street wall (|lv| 9), rear wall (|lv| 15) and the
        // side walls on bay boundaries (j 0 or 7). Each wall keeps its own material rules below.
        boolean front = av == 9, back = av == 15, alley = j == 0 || j == 7;
        short skin = style == 0 ? XM.HULL : style == 1 ? XM.DARK : XM.HULL;
        short win = style == 2 ? XM.WIN_BLUE : XM.WIN;
        for (int hy = 1; hy <= top; hy++) {
            short mat = XM.AIR;
            // The top layer is the roof, with rib edges on the walls.
            if (hy == top) {
                mat = (front || back || alley) ? XM.RIB : XM.DARK;
            } else if (alley) {
                // The alley sign hash has no height input, so a given bay either has a full sign
                // column above y+5 on its street corner or none.
                mat = (front && hy > 5 && XM.h(m, side, 108L) < 0.5) ? XM.SIGN
                        : (front || back ? XM.RIB : skin);
            } else if (hy <= 4) {
                // Ground floor: open to the street, goods stacked toward
                // the back wall.
                if (back) mat = (hy == 2) ? win : skin;
                else if (!front && av >= 13 && hy <= 2 && XM.h3(lu, hy, side, 109L) < 0.6)
                    mat = XM.h3(lu, hy, side, 110L) < 0.3 ? XM.BARREL : XM.CRATE;
                else if (!front && av == 13 && hy == 3 && XM.h3(lu, 3L, side, 109L) < 0.3)
                    mat = XM.DRINKS;
            } else if (hy == 5) {
                // The sign band at y+5 is a sign over the doorway (j 2 to 5), with neon on the
                // corners. Inside, one lamp hangs at j 3, |lv| 12.
                mat = front ? (j >= 2 && j <= 5 ? XM.SIGN
                        : (style == 1 ? XM.NEON_M : XM.NEON_G))
                        : (back || j != 3 || av != 12 ? XM.DARK : XM.LAMP);
            } else if (!front && !back) {
                // Inside: a floor every four blocks.
                if (hy % 4 == 1) mat = XM.DARK;
            } else {
                // Upper walls put a window row at every fourth level. The side factor differs for
                // back walls, so front and back windows do not mirror each other.
                mat = hy % 4 == 0
                        ? (XM.h3(lu, hy, side * (back ? 2 : 1), 111L) < 0.62 ? win : XM.WIN_DARK)
                        : (hy % 4 == 2 && j % 3 == 1 ? XM.PIPES : skin);
            }
            b.set(x, 96 + hy, z, mat);
        }

        // Roof clutter: tanks, vents and neon masts.
        if (alley || front || back) return;
        // Only interior roof columns get clutter. About 10% of them get something, if the hash is
        // uniform.
        double q = XM.h3(lu, av, side, 112L);
        if (q < 0.05) b.column(x, z, 96 + top + 1, 96 + top + 3, XM.TANK);
        else if (q < 0.08) b.set(x, 96 + top + 1, z, XM.VENT);
        else if (q < 0.10) {
            b.column(x, z, 96 + top + 1, 96 + top + 5, XM.ROD);
            b.set(x, 96 + top + 6, z, XM.NEON_M);
        }
    }

    // The gate at the west end of the market: towers either side of the
    // opening and a sign band across it.
    private static void gate(ChronoBuf b, int x, int z, int lu, int lv) {
        int av = Math.abs(lv);
        // Clear the space above the deck.
        b.column(x, z, 97, 116, XM.AIR);
        // The gate is only the 5 blocks from lu -182 to -178. Deck further west stays open, with
        // only cleared air.
        if (lu < -182) return;
        if (av >= 10) {
            // Gate towers: windowed hull on the edges, dark inside, neon on top.
            for (int hy = 1; hy <= 22; hy++) {
                // Tower faces are the outer edges of the 10..15 band and the two gate lines.
                // Inside them it is dark fill.
                boolean span = av == 10 || av == 15 || lu == -178 || lu == -182;
                short mat = hy == 22 ? XM.NEON_G
                        : (!span ? XM.DARK
                        : (hy % 4 == 2 ? XM.WIN : (hy % 8 == 0 ? XM.RIB : XM.HULL)));
                b.set(x, 96 + hy, z, mat);
            }
            return;
        }
        // A holo column in the opening and the sign band over it.
        if (lu == -180) b.column(x, z, 104, 109, XM.HOLO);
        for (int hy = 14; hy <= 17; hy++) {
            short mat = (lu == -178 || lu == -182) ? (hy == 14 || hy == 17
                    ? XM.NEON_G : XM.SIGN) : XM.DARK;
            b.set(x, 96 + hy, z, mat);
        }
    }

    // ... the bar ...................................................

    static final double[][] TABLES = {
            {21, -70}, {21, -50}, {21, -30}, {21, -10}, {21, 10}, {21, 30}, {21, 50}, {21, 70},
            {30, -80}, {30, -65}, {30, -50}, {30, -35}, {30, -20}, {30, -5}, {30, 10}, {30, 25},
            {30, 40}, {30, 55}, {30, 70}, {30, 84},
    }; // {r, off in face-deg}

    static final double[][] TIER_TABLES = {{42, -54}, {42, -42}, {42, -18}, {42, -6}, {42, 6}, {42, 18}, {42, 42}, {42, 54}}; // on the outer tier

    static final short COPPER = ChronoBuf.id("minecraft:waxed_cut_copper");
    static final short BLACK = ChronoBuf.id("minecraft:polished_blackstone");

    static final int[][] LOUNGE = {{-25, 6}, {-6, 25}, {-27, -9}, {9, 27}};
    static final int GLOBE_U = -17, GLOBE_V = 17;
    static final double FACE = Math.atan2(CitySite.TV, CitySite.TU);
    static final double STAIR = Math.toRadians(30.0); // stair lanes at +-30 off face
    static final double TIER_HALF = Math.toRadians(62.0); // tier edges at +-62 off face

    static double off(double a) { // signed angle from the face direction
        // Wraps the difference into (-pi, pi], so angles either side of the face compare by
        // magnitude.
        return Math.atan2(Math.sin(a - FACE), Math.cos(a - FACE));
    }

    static int[] tableAt(double[] t) {
        double a = FACE + Math.toRadians(t[1]);
        // floor, not a cast, so negative offsets round the same way as the block grid. Table
        // positions here must match those used for patrons in people().
        return new int[]{(int) Math.floor(Math.cos(a) * t[0]), (int) Math.floor(Math.sin(a) * t[0])};
    }

    static boolean stairLane(double a, double r) {
        // Converts the angular gap from the +-30 degree lanes into an arc length at radius r. The
        // lane is therefore about 3.4 blocks wide at any radius.
        return Math.abs(Math.abs(off(a)) - STAIR) * r < 1.7;
    }

    static void bar(ChronoBuf b) {
        if (!CityKit.hits(b, 4150, -4900, 49)) return;
        CityKit.Pred rail = (x, z) -> {
            double u = x + 0.5 - 4150, v = z + 0.5 - -4900;
            double r = Math.hypot(u, v), a = Math.atan2(v, u);
            double t = u * CitySite.TU + v * CitySite.TV; // along-face coordinate
            // The main ring's rail only runs outdoors (t >= -2). Indoors the glass wall stands at
            // the same radius.
            if (r >= 34.6 && r < 36.0) return t >= -2.0 && !stairLane(a, r); // outer rail of the main ring, open at the stair lanes
            return (Math.abs(off(a)) < TIER_HALF && r >= 45.6 && r < 47.0) // outer tier rim and its side edges
                    || (r >= 36.0 && r < 47.0 && Math.abs(Math.abs(off(a)) - TIER_HALF) * r < 0.75);
        };
        for (int x = b.x0; x < b.x0 + 16; x++)
            for (int z = b.z0; z < b.z0 + 16; z++) {
                int iu = x - 4150, iv = z - -4900;
                double u = iu + 0.5, v = iv + 0.5;
                double r = Math.hypot(u, v);
                if (r > 48) continue;
                double a = Math.atan2(v, u);
                double t = u * CitySite.TU + v * CitySite.TV;
                double s = u * -CitySite.TV + v * CitySite.TU;
                double oa = off(a);
                // 18 cells per radian, about 113 around the ring, about 3.2 degrees each. Several
                // patterns take this modulo 2, 3, 5, 6, 7 or 9.
                int arc = (int) Math.floor((a + Math.PI) * 36 / 2); // angular cell index
                boolean indoors = t < -2;

                if (r <= 36) {
                    // The main ring deck with the lift tube in its centre.
                    boolean tube = Math.abs(iu) <= 2 && Math.abs(iv) <= 2;
                    boolean shaft = Math.abs(iu) <= 1 && Math.abs(iv) <= 1;
                    b.set(x, 209, z, r > 34.7 ? XM.GOLD : XM.DARK);
                    // 36 spokes of 10 degrees measured from the face. sf is the position inside a
                    // spoke, so sf near 0.5 marks its centre line.
                    int spoke = (int) Math.floor((oa + Math.PI) / Math.toRadians(10));
                    double sf = (oa + Math.PI) / Math.toRadians(10) - spoke;
                    // Gold inlay: two rings, the rim and the outdoor spokes.
                    boolean line = Math.abs(r - 12.5) < 0.6 || Math.abs(r - 25.5) < 0.6
                            || r > 34.6 || (!indoors && r > 18 && Math.abs(sf - 0.5) * r * 0.175 < 0.55);
                    b.set(x, 210, z, shaft ? XM.LIFT : (line ? XM.GOLD : (indoors ? XM.TERRACE
                            : (r > 25.5 ? (spoke % 2 == 0 ? COPPER : XM.TERRACE)
                            : (r > 18 ? (spoke % 3 == 0 ? BLACK : XM.TERRACE) : XM.TERRACE)))));
                    if (r > 34.7) {
                        b.set(x, 208, z, arc % 3 == 0 ? XM.LAMP : XM.GOLD);
                        b.set(x, 207, z, XM.GOLD);
                    }
                    if (tube) {
                        // The lift tube: dark walls with a neon band, two
                        // door openings and a gold cap.
                        for (int y = 211; y <= 214; y++) {
                            // Doors are the east and north faces of the tube, at the y211..213
                            // openings.
                            boolean door = y <= 213 && ((iu == 2 && iv == 0) || (iv == -2 && iu == 0));
                            b.set(x, y, z, y == 214 ? XM.GOLD
                                    : (shaft ? XM.LIFT : (door ? XM.AIR
                                    : (y == 212 ? XM.NEON_C : XM.DARK))));
                        }
                    } else furnish(b, x, z, iu, iv, r, a, t, s, arc, indoors);
                    // The crown runs for tube columns too, so the drum and spire over the lift are
                    // built.
                    crown(b, x, z, iu, iv, r, a, oa, t, arc, indoors);
                } else if (Math.abs(oa) < TIER_HALF + 0.02) {
                    // The outer tier on the face side, four blocks below
                    // the main ring.
                    b.set(x, 206, z, r > 45.6 || Math.abs(r - 41.5) < 0.6 ? XM.GOLD : XM.TERRACE);
                    b.set(x, 205, z, r > 45.6 ? (arc % 3 == 0 ? XM.LAMP : XM.GOLD) : XM.DARK);
                    if (r < 44) b.set(x, 204, z, r < 41 ? XM.DARK : XM.GOLD);
                    // Stairs down from the main ring, half a block per
                    // block outward.
                    if (stairLane(a, r) && r < 44.5) {
                        // The stairs drop half a block per block. For example, r = 36 gives 210
                        // and r = 44 gives 206, the tier floor. The +0.01 stops values a hair
                        // under a whole number from losing a block. When the remaining half is at
                        // least 0.49, a bottom slab covers it.
                        double h = 210 - (r - 36) * 0.5;
                        int fy = (int) Math.floor(h + 0.01);
                        b.column(x, z, 207, fy, XM.GOLD);
                        if (h - fy >= 0.49) b.set(x, fy + 1, z, COPPER_SLAB);
                    }
                }

                // Railings along the ring edges, left out at the stair lanes.
                if (rail.at(x, z)) {
                    int y = r < 36 ? 211 : 207;
                    // A rail is only placed into air or an unset (-1) cell, so furniture, tables
                    // and stairs are never overwritten.
                    if (b.get(x, y, z) == XM.AIR || b.get(x, y, z) == -1)
                        CityKit.rail(b, x, y, z, true, rail);
                }
            }

        // Tables with chairs on the main ring and the outer tier.
        for (double[] t : TABLES) {
            int[] c = tableAt(t);
            // The seed must stay the same as in people(), or patrons end up beside missing chairs.
            table(b, 4150 + c[0], 211, -4900 + c[1], (int) (t[0] * 7 + t[1]));
        }
        for (double[] t : TIER_TABLES) {
            int[] c = tableAt(t);
            table(b, 4150 + c[0], 207, -4900 + c[1], (int) (t[0] * 7 + t[1]));
        }

        // Gold arches over the terrace, with a lantern ring along their crown.
        for (int x = b.x0; x < b.x0 + 16; x++)
            for (int z = b.z0; z < b.z0 + 16; z++) {
                double u = x + 0.5 - 4150, v = z + 0.5 - -4900;
                double r = Math.hypot(u, v), oa = off(Math.atan2(v, u));
                if (r < 18 || r > 34.6 || Math.abs(oa) > Math.toRadians(80)) continue;
                double deg = Math.toDegrees(oa);
                double mm = (deg % 20 + 20) % 20;
                // Distance to the nearest multiple of 20 degrees, measured as arc length at radius
                // r, so ribs stay about 1.2 blocks thick at every radius.
                boolean rib = Math.min(mm, 20 - mm) * Math.PI / 180 * r < 0.62; // one arch every 20 degrees
                double q = (r - 26.25) / 7.9;
                // A parabolic arch peaking at r = 26.25, 7.4 blocks above the deck, so top reaches
                // 218. It falls to 211 at r of about 18.35 and 34.15.
                int top = 211 + (int) Math.round(7.4 * Math.max(0, 1 - q * q));
                int arc = (int) Math.floor((oa + Math.PI) * 26);
                if (rib) {
                    // Fill down to the lowest neighbour height (r +-1) so steep flanks come out
                    // solid rather than as single blocks.
                    double q0 = (r - 1 - 26.25) / 7.9, q1 = (r + 1 - 26.25) / 7.9;
                    int lo = Math.min(top, 211 + (int) Math.round(7.4 * Math.max(0,
                            1 - Math.max(q0 * q0, q1 * q1))) + 1);
                    b.column(x, z, Math.max(211, Math.min(lo, top)), top, XM.GOLD);
                    // Lanterns hang only where the arch is at least 5 high.
                    if (top >= 216 && (int) r % 3 == 0)
                        b.set(x, top - 1, z, XM.LANTERN);
                } else if (r >= 25.75 && r < 26.9) {
                    // The ring at r about 26 runs along the arch crowns at y218.
                    b.set(x, 218, z, XM.GOLD);
                    if (arc % 3 == 0) b.set(x, 217, z, arc % 6 == 0 ? XM.SOUL : XM.LANTERN);
                }
            }

        // A skiff moored by the outer tier.
        CityDecks.skiff(b, 4190, 208, -4877, 1, 0);

        // Rail posts on the outer tier at the face and 50 degrees either side.
        for (int k = -1; k <= 1; k++) {
            double a = FACE + Math.toRadians(50 * k);
            int mx = 4150 + (int) Math.floor(Math.cos(a) * 40.5);
            int mz = -4900 + (int) Math.floor(Math.sin(a) * 40.5);
            b.column(mx, mz, 207, 216, XM.rail(true, false, false, false, false));
        }
    }

    private static void furnish(ChronoBuf b, int x, int z, int iu, int iv, double r,
                                double a, double t, double s, int arc, boolean indoors) {
        int y = 211;
        // The curved bar counter.
        if (r >= 9 && r < 10.4 && t < 1.5) {
            // The counter wraps only the part of the ring with t < 1.5. Returning here keeps
            // stools and decor from stacking on it.
            b.set(x, y, z, XM.COUNTER);
            if (arc % 2 == 0) b.set(x, y + 1, z, XM.DRINKS);
            return;
        }
        // Back bars against the lift tube.
        if ((iu == -3 && Math.abs(iv) <= 2) || (iv == 3 && Math.abs(iu) <= 2)) {
            b.set(x, y, z, XM.COUNTER);
            b.set(x, y + 1, z, XM.DRINKS);
            b.set(x, y + 2, z, XM.NEON_M);
            b.set(x, y + 3, z, XM.SIGN);
            return;
        }
        // Bar stools.
        if (r >= 11.7 && r < 12.7 && t < -1 && arc % 2 == 1) {
            b.set(x, y, z, XM.seat(Math.abs(iu) > Math.abs(iv)
                    ? (iu > 0 ? "west" : "east") : (iv > 0 ? "north" : "south")));
            return;
        }

        if (!indoors) {
            // Outdoor bar on the terrace: a gold platform with a counter
            // and stools.
            double oa = off(a);
            if (r >= 11 && r < 17.4 && Math.abs(oa) < Math.toRadians(34)) {
                // The outer rows at the platform's edge become slabs, as a step down to the
                // terrace.
                b.set(x, y, z, (r > 16.4 || Math.abs(oa) > Math.toRadians(34) - 1 / r) ? COPPER_SLAB : XM.GOLD);
                if (r >= 13.4 && r < 14.8 && Math.abs(oa) < Math.toRadians(27)) {
                    b.set(x, y + 1, z, XM.COUNTER);
                    if (arc % 2 == 0) b.set(x, y + 2, z, XM.DRINKS);
                } else if (r >= 15.2 && r < 16.2 && Math.abs(oa) < Math.toRadians(27) && arc % 2 == 1) {
                    b.set(x, y + 1, z, XM.seat(Math.abs(iu) > Math.abs(iv)
                            ? (iu > 0 ? "west" : "east") : (iv > 0 ? "north" : "south")));
                } else if (r < 12 && arc % 3 == 0) b.set(x, y + 1, z, XM.NEON_M);
                return;
            }
            // Open terraces: carpets and planters.
            if (b.get(x, y, z) == XM.AIR || b.get(x, y, z) == -1) {
                int band = r > 19 && r < 23.5 ? 1 : (r > 27.6 && r < 32.4 ? 2 : 0);
                // Carpet colour changes every 20 degrees in the inner band and every 15 in the
                // outer. The +0.5 centres a cell on the face line.
                int cell = (int) Math.floor(Math.toDegrees(oa) / (band == 1 ? 20 : 15) + 0.5);
                if (band != 0 && Math.abs(Math.toDegrees(oa)) < 86) {
                    b.set(x, y, z, Math.floorMod(cell + band, 3) == 0 ? XM.CARPET_P
                            : Math.floorMod(cell + band, 3) == 1 ? XM.CARPET_R : XM.CARPET_C);
                } else if (r >= 24.2 && r < 25.2 && arc % 9 == 4 && Math.abs(oa) < Math.toRadians(80)) {
                    int kind = (arc / 9) % 3; // flowering planters
                    b.set(x, y, z, XM.GOLD);
                    b.set(x, y + 1, z, kind == 0 ? XM.AMETHYST : kind == 1 ? XM.SHROOM : XM.LEAVES);
                    if (kind == 2) { b.set(x, y + 2, z, XM.LEAVES); b.set(x, y + 3, z, XM.END_ROD); }
                }
            }

            // Planters along the outer edge, kept off the stair lanes.
            if (r >= 33 && r < 34.5 && arc % 6 == 2 && t > 1 && !stairLane(a, r + 3)) {
                b.set(x, y, z, XM.GOLD);
                b.set(x, y + 1, z, XM.LEAVES);
            }
            return;
        }

        // Interior.
        if (r >= 34.6) {
            // Glass outer wall with gold mullions and a gold band at y215.
            for (int yy = 211; yy <= 218; yy++)
                b.set(x, yy, z, (arc % 5 == 0 || yy == 215) ? XM.GOLD : XM.GLASS);
            return;
        }
        // Gold pillars along the front of the indoor part, every 8 blocks.
        if (t > -3.4 && r > 14 && Math.floorMod((int) Math.floor(s), 8) == 0) {
            b.column(x, z, y, 218, XM.GOLD);
            return;
        }

        // The globe: a neon core inside holo and blue glass shells.
        double gd = Math.hypot(iu - GLOBE_U, iv - GLOBE_V);
        if (gd < 4.2) {
            if (gd < 1.2) b.set(x, y, z, XM.GOLD); // base
            for (int yy = 212; yy <= 218; yy++) {
                // Distance in 3D from the globe centre at y215. The shells are core below 1.6,
                // holo to 2.4 and blue glass to 3.4.
                double d = Math.sqrt(gd * gd + (yy - 215) * (yy - 215));
                if (d < 3.4) b.set(x, yy, z, d < 1.6 ? XM.NEON_C
                        : (d > 2.4 ? XM.BLUE_GLASS : XM.HOLO));
            }
            return;
        }
        // Lounges: a table on a carpet with seats around it.
        for (int[] ld : LOUNGE) {
            // Chebyshev distance gives a 5x5 lounge. The return ends the search at the first
            // lounge that contains this cell.
            int du = iu - ld[0], dv = iv - ld[1], m = Math.max(Math.abs(du), Math.abs(dv));
            if (m > 2) continue;
            if (m == 0) b.set(x, y, z, XM.TABLE);
            else if (m == 1) b.set(x, y, z, ((ld[0] + ld[1]) & 1) == 0 ? XM.CARPET_P : XM.CARPET_R);
            else if (Math.abs(du) == 2 && Math.abs(dv) <= 1)
                b.set(x, y, z, XM.seat(du > 0 ? "west" : "east"));
            else if (Math.abs(dv) == 2 && Math.abs(du) <= 1 && dv * (ld[1] > ld[0] ? 1 : -1) > 0)
                b.set(x, y, z, XM.seat(dv > 0 ? "north" : "south"));
            return;
        }
        if (r >= 33 && r < 34.4 && arc % 7 == 3) { // indoor planters by the glass
            b.set(x, y, z, XM.GOLD);
            b.set(x, y + 1, z, XM.LEAVES);
        }
    }

    private static void crown(ChronoBuf b, int x, int z, int iu, int iv, double r,
                              double a, double oa, double t, int arc, boolean indoors) {
        int roof = 219;
        // Indoor ceiling with a lamp grid and neon along the rim.
        if (indoors) {
            // Lamps sit on a 5-block grid. The strip just behind the front (t > -3.2) is gold.
            b.set(x, roof, z, r > 34.6 ? XM.GOLD
                    : ((Math.floorMod(iu, 5) == 0 && Math.floorMod(iv, 5) == 0) ? XM.LAMP
                    : (t > -3.2 ? XM.GOLD : XM.DARK)));
            if (r > 34.6) b.set(x, roof + 1, z, XM.NEON_M);
            else if (r > 8 && XM.h(iu, iv, 121L) < 0.012)
                b.set(x, roof + 1, z, XM.VENT);
        }

        if (r < 6.5) {
            // A glass drum over the lift with a spire on top.
            for (int y = roof; y <= roof + 6; y++) {
                boolean outer = y == roof || y == roof + 6;
                b.set(x, y, z, outer ? XM.GOLD
                        : (r > 4.8 && r < 5.9 ? (arc % 3 == 0 ? XM.GOLD : XM.GLASS)
                        : (r <= 2.5 ? XM.LAMP : (r >= 5.9 ? XM.AIR : XM.AIR))));
            }
            if (r < 1.5) {
                for (int y = roof + 7; y <= 250; y++) {
                    b.set(x, y, z, y == 250 ? XM.NEON_M
                            : (y > 238 ? (iu == 0 && iv == 0 ? XM.ROD : XM.AIR)
                            : ((y - roof) % 8 == 0 ? XM.NEON_C : XM.RIB)));
                }
            }
            return;
        }
        // Glass awnings radiating over the terrace.
        if (indoors) return;
        for (int k = -1; k <= 1; k++) {
            double d = Math.abs(oa - Math.toRadians(50 * k));
            // Awnings narrow with radius and vanish at r = 41.5. They also step down about one
            // block per four outward.
            double hw = Math.toRadians(21) * (1 - (r - 6.5) / 35);
            if (hw > 0 && d < hw) {
                int y = roof + 5 - (int) Math.floor((r - 6.5) * 0.24);
                b.set(x, y, z, (hw - d) * r < 1.1 ? XM.GOLD : XM.CANOPY);
            }
        }
    }

    // A table with up to four chairs; the seed may leave one chair out.
    private static final String[] FACING = {"west", "east", "north", "south"}; // by chair direction

    static void table(ChronoBuf b, int x, int y, int z, int seed) {
        if (!CityKit.hits(b, x, z, 2.0)) return;
        b.set(x, y, z, XM.TABLE);
        int[][] d = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // skip runs 0..5, so values 4 and 5 leave all four chairs.
        int skip = (int) (XM.h(seed, 0L, 131L) * 6.0);
        for (int i = 0; i < 4; i++)
            if (i != skip) b.set(x + d[i][0], y, z + d[i][1], XM.seat(FACING[i]));
    }

    // ... the people ................................................

    static void people(List<CityPlan.Person> out) {
        // The bar: bartenders, patrons and guards.
        out.add(new CityPlan.Person("bartender", 4150 - 5.5, 211, -4900 + 1.5, 100f, 1));
        out.add(new CityPlan.Person("bartender", 4150 - 1.5, 211, -4900 + 6.5, 170f, 2));
        // A bartender at the terrace bar.
        out.add(new CityPlan.Person("bartender", 4150 + Math.floor(Math.cos(FACE) * 12.3) + 0.5, 212,
                -4900 + Math.floor(Math.sin(FACE) * 12.3) + 0.5, -135f, 3));
        int n = 0;
        // Same order as d and FACING in table(). The yaws turn each patron toward the table.
        float[] faceY = {90f, -90f, 180f, 0f}; // NPC yaw per chair (minecraft: south = 0)
        int[][] dd = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int k = 0; k < TABLES.length + TIER_TABLES.length; k++) {
            double[] t = k < TABLES.length ? TABLES[k] : TIER_TABLES[k - TABLES.length];
            int[] c = tableAt(t);
            int seed = (int) (t[0] * 7 + t[1]);
            // The same hash as in table(), so the skipped chair gets no patron.
            int skip = (int) (XM.h(seed, 0L, 131L) * 6.0);
            // y is the floor level, and the patron stands at y + 2, which is the top of the seat.
            int y = k < TABLES.length ? 210 : 206; // floor of each level
            for (int i = 0; i < 4; i++) {
                // About 62% of the remaining chairs get a patron.
                if (i == skip || XM.h(seed, i, 132L) >= 0.62) continue;
                out.add(new CityPlan.Person("patron", 4150 + c[0] + dd[i][0] + 0.5, y + 2,
                        -4900 + c[1] + dd[i][1] + 0.5, faceY[i], 10 + n++));
            }
        }
        for (int[] ld : LOUNGE) { // two patrons at each lounge
            out.add(new CityPlan.Person("patron", 4150 + ld[0] + 2.5, 212, -4900 + ld[1] + 0.5, 90f, 10 + n++));
            out.add(new CityPlan.Person("patron", 4150 + ld[0] - 1.5, 212, -4900 + ld[1] + 1.5, -90f, 10 + n++));
        }
        // Patrons on every third bar stool.
        int stool = 0;
        for (int iu = -13; iu <= 13; iu++) for (int iv = -13; iv <= 13; iv++) {
            double u = iu + 0.5, v = iv + 0.5;
            double r = Math.hypot(u, v), t = u * CitySite.TU + v * CitySite.TV;
            int arc = (int) Math.floor((Math.atan2(v, u) + Math.PI) * 36 / 2);
            // The same test as the stools in furnish(). stool++ counts matches in iu-then-iv
            // order, so every third match gets a patron.
            if (r >= 11.7 && r < 12.7 && t < -1 && arc % 2 == 1 && stool++ % 3 == 0) {
                out.add(new CityPlan.Person("patron", 4150 + u, 212, -4900 + v,
                        Math.abs(iu) > Math.abs(iv) ? (iu > 0 ? 90f : -90f) : (iv > 0 ? 180f : 0f), 10 + n++));
            }
        }
        out.add(new CityPlan.Person("guard", 4150 + 4.5, 211, -4900 + 2.5, -90f, 90));
        out.add(new CityPlan.Person("guard", 4150 - 1.5, 211, -4900 - 3.5, 180f, 91));
        // Guards at the market gate.
        out.add(new CityPlan.Person("guard", 3965 + 0.5, 97, -4900 - 6.5, 90f, 92));
        out.add(new CityPlan.Person("guard", 3965 + 0.5, 97, -4900 + 6.5, 90f, 93));

        // A vendor at each market stall, and shoppers along the street.
        for (int m = 1; m <= 15; m++) for (int side = -1; side <= 1; side += 2) {
            if (!stall(m, side)) continue;
            // 3950 + 22 is lu -178, so each vendor stands 4 blocks into bay m, behind the counter
            // on its side.
            out.add(new CityPlan.Person("vendor", 3950 + 22 + m * 8 + 4.0, 97,
                    -4900 + side * 7.5 + 0.5, side < 0 ? 0f : 180f, 200 + m * 2 + (side + 1) / 2));
        }
        for (int i = 0; i < 22; i++) {
            // 22 shoppers are spread along lu -172 to -48, each jittered inside its own slot. v
            // stays within 3 blocks of the centre line.
            double u = -172.0 + 124.0 * (i + XM.h(i, 0L, 141L)) / 22.0;
            double v = (XM.h(i, 1L, 141L) - 0.5) * 6;
            out.add(new CityPlan.Person("shopper", 4150 + u, 97, -4900 + v + 0.5,
                    (float) (XM.h(i, 2L, 141L) * 360), 300 + i));
        }
    }
}
