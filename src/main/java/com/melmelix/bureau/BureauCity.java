/*
 * Computes the blocks of one world column (ax, az) of a city scene from static tables of towers,
 * hanging towers, spires, viaducts, bridges and ceiling wells. fill() runs one generator per
 * feature in a fixed order. Each generator measures the column's horizontal distance to its shape
 * and returns early when out of range; otherwise it writes y ranges into the shared BureauPlan.Col
 * through set and fill. Viaducts and bridges address towers by index into TOWERS. Hanging towers
 * reuse the Tower record but run from their top up to y 438, into the ceiling layer at 436 to 447.
 */
package com.melmelix.bureau;

/** Bureau of Infinite Services — skyline and hanging silhouette geometry. */
public final class BureauCity {
    private BureauCity() {}

    // ---- Skyline -----------------------------------------------------------
    static final int RING_W = 9;            // ring-building width per ring

    /**
     * One tower: center x, z, shaft radius r, top y, a saucer size used by the crown and by
     * reach(), and the y levels of its rings. Ring levels at even indices, or equal to P, become
     * decks; the rest become ring buildings spanning ry to ry+8.
     */
    public record Tower(int x, int z, int r, int top, int saucer, int... rings) {
        /**
         * Horizontal radius past which a tower cannot touch a column, used as an early-out in
         * tower(). For r=9 and saucer 26 this gives max(26, 9+9+4)+1 = 27.
         */
        public int reach() { return Math.max(saucer, r + RING_W + 4) + 1; }
    }

    /**
     * A ring level equal to P always becomes a deck, and bridges run at this height; towers 0 to
     * 4, which BRIDGES targets, each list P as their first ring.
     */
    static final int P = 99;                // plaza pavement y
    /**
     * VIADUCTS and BRIDGES refer to these entries by array index, so inserting or reordering
     * towers changes what they connect.
     */
    public static final Tower[] TOWERS = {
        new Tower(-300,   60, 9, 236, 26, 99, 148, 190),
        new Tower( 300,  -40, 9, 256, 28, 99, 158, 208),
        new Tower(   0,  340, 8, 196, 24, 99, 150),
        new Tower(-250, -118, 6, 162, 16, 99, 128),
        new Tower( 262,  206, 6, 154, 15, 99, 122),
        new Tower(-330,  310, 8, 206, 22, 124, 166),
        new Tower( 340,  330, 10, 276, 30, 160, 214),
        new Tower(-560, -120, 10, 296, 32, 180, 240),
        new Tower( 580,  160, 9, 246, 26, 134, 192),
        new Tower(-610, -420, 11, 326, 34, 200, 262),
        new Tower( 620, -430, 10, 306, 32, 172, 236),
        new Tower(-180,  530, 7, 176, 18, 110),
        new Tower( 240,  570, 9, 266, 28, 150, 204),
        new Tower(-630,  390, 8, 216, 22, 120, 170),
        new Tower( 600,  630, 9, 236, 26, 142),
        new Tower(-420,  650, 10, 286, 30, 160, 222),
        new Tower(-700,  140, 9, 256, 28, 150, 200),
        new Tower( 700, -140, 9, 226, 24, 130, 180),
        new Tower(   60, 700, 10, 300, 32, 180, 240),
    };
    /** spire: x, z, r, top. */
    static final int[][] SPIRES = {
        {-460, 150, 3, 372}, {560, -300, 3, 396}, {-480, 230, 2, 330},
        {380, 470, 3, 352}, {-120, 640, 3, 410}, {-680, -250, 3, 420},
        {690, 400, 3, 380},
    };
    /** elevated viaducts: towerA, towerB, yA, yB, glass(0/1). */
    static final int[][] VIADUCTS = {
        {0, 7, 190, 180, 0}, {7, 9, 240, 200, 0}, {1, 8, 158, 134, 0},
        {8, 10, 192, 172, 0}, {6, 12, 160, 150, 0}, {5, 15, 166, 160, 0},
        {12, 14, 204, 142, 0}, {0, 5, 148, 124, 0}, {2, 11, 150, 110, 0},
        {1, 6, 158, 160, 0}, {3, 0, 128, 148, 1}, {4, 1, 122, 158, 1},
        {13, 16, 170, 150, 0}, {10, 17, 236, 180, 0},
        {12, 18, 204, 180, 0}, {2, 18, 150, 180, 1},
        {9, 16, 200, 200, 0},
    };
    /** high bridges: tower, startX, startZ (plaza edge to tower). */
    static final int[][] BRIDGES = {
        {0, -200, 60}, {1, 199, -40}, {2, 0, 199}, {3, -200, -118}, {4, 199, 199},
    };
    // ---- Hanging silhouettes ------------------------------------------------
    public static final Tower[] HANGING = {
        new Tower(-210,  -60, 8, 352, 24, 400),
        new Tower( 230,   90, 9, 332, 28, 380, 410),
        new Tower( -80,  270, 7, 372, 20, 408),
        new Tower( 340, -120, 8, 346, 22, 396),
        new Tower(-370,  250, 9, 322, 26, 372, 404),
        new Tower( 130, -135, 6, 384, 16, 414),
        new Tower(-330, -120, 7, 362, 20, 402),
        new Tower( 390,  390, 8, 340, 24, 388),
        new Tower(-120,  520, 8, 336, 26, 386),
        new Tower( 560,  300, 9, 326, 28, 376, 406),
        new Tower(-560,   20, 8, 350, 24, 398),
        new Tower( 160,  640, 7, 356, 20, 402),
    };
    /** ceiling wells: x, z, r — openings in the ceiling, rimmed with light. */
    static final int[][] WELLS = {
        {-250, 120, 36}, {270, -60, 32}, {40, 340, 40}, {-520, -60, 30}, {520, 520, 34},
    };

    // ---- Per-block fill ------------------------------------------------------

    public static void fill(BureauPlan.Col c, int ax, int az) {
        // The generators run in this order, so where two features write the same y, the later call
        // here touches the Col last; the ceiling comes after everything.
        for (Tower t : TOWERS) tower(c, ax, az, t, false);
        for (Tower t : HANGING) tower(c, ax, az, t, true);
        for (int[] s : SPIRES) spire(c, ax, az, s);
        for (int[] v : VIADUCTS) viaduct(c, ax, az, v);
        for (int[] b : BRIDGES) bridge(c, ax, az, b);
        ceiling(c, ax, az);
    }

    private static void tower(BureauPlan.Col c, int ax, int az, Tower t, boolean hang) {
        double dx = ax - t.x(), dz = az - t.z();
        double rr = Math.hypot(dx, dz);
        if (rr > t.reach()) return;
        // Upright towers rise from the world floor at -64 to top; hanging ones run from top up to
        // 438.
        int yRoot = hang ? t.top() : -64;
        int yEnd = hang ? 438 : t.top();
        // Central shaft — fluted: pilasters with window bands between.
        if (rr <= t.r() + 0.5) {
            // Cells more than 1.3 inside the radius are solid core; the fluting is only on the
            // skin between r-1.3 and r+0.5.
            if (rr <= t.r() - 1.3) {
                c.fill(yRoot, yEnd, BureauCodes.BROWN);
            } else {
                // Adding π puts the angle in 0..2π; scaling by 8 and adding 0.5 before floor
                // centers each of 8 sectors on a multiple of 45°, and floorMod folds 8 back to 0.
                // Due east (dz 0) gives floor(0.5*8+0.5) = 4, band 4.
                int band = Math.floorMod((int) Math.floor(
                    (Math.atan2(dz, dx) + Math.PI) / (Math.PI * 2) * 8 + 0.5), 8);
                // Even bands are pilasters and odd bands windows, four of each around the shaft.
                boolean pilaster = (band & 1) == 0;
                for (int y = yRoot; y <= yEnd; y++) {
                    // ph is 0 at top and every 6 blocks from it, so the copper courses line up
                    // with the tower's top rather than with absolute y.
                    int ph = Math.floorMod(y - t.top(), 6);
                    if (pilaster) {
                        c.set(y, ph == 0 ? BureauCodes.COPPER_EXP : BureauCodes.CREAM);
                    } else {
                        // Window bands keep two brown rows out of every 6. The bay is seeded by
                        // the tower's x and band and by y/6, which truncates toward zero, so rows
                        // -5 to 5 share index 0.
                        c.set(y, ph <= 1 ? BureauCodes.BROWN : BureauPlan.bay(
                            BureauPlan.bayLook((long) t.x() * 31 + band, y / 6, 51L)));
                    }
                }
            }
        }
        // Decks and ring buildings.
        for (int i = 0; i < t.rings().length; i++) {
            int ry = t.rings()[i];
            // For rings {99, 148, 190}, 99 at index 0 is a deck, 148 at index 1 is a building and
            // 190 at index 2 is a deck.
            if ((i & 1) == 1 && ry != P) {
                ringBuilding(c, t, dx, dz, rr, ry, hang);
            } else {
                ringDeck(c, t, dx, dz, rr, ry, hang);
            }
        }
        // The saucer crown.
        int sy = t.top();
        // The second size is max(5, saucer/4), so a saucer of 26 gives 6; the last flag is true
        // only for upright towers with a saucer of at least 24.
        BureauPlan.crown(c, ax, az, t.x(), t.z(), sy, t.saucer(),
            Math.max(5, t.saucer() / 4), !hang && t.saucer() >= 24);
        // Hanging towers end in a lamp below the crown.
        if (hang && rr <= 4.0 && t.saucer() >= 20) {
            // The lamp is two blocks just under sy - saucer/4; for top 352 and saucer 24 it fills
            // 344 to 345, amber within 2 of the axis and copper out to 4.
            int dx2 = sy - t.saucer() / 4 - 2;
            c.fill(dx2, sy - t.saucer() / 4 - 1,
                rr <= 2.0 ? BureauCodes.AMBER_LIGHT : BureauCodes.COPPER_EXP);
        }
    }

    /**
     * Draws a flat deck from the shaft out to r+RING_W. Its underside is amber on the outer 1.5
     * blocks, and the outermost half-block gets a copper lip and a rail or lamp.
     */
    private static void ringDeck(BureauPlan.Col c, Tower t, double dx, double dz, double rr, int ry, boolean hang) {
        double outer = t.r() + RING_W;
        if (rr <= t.r() || rr > outer + 0.5) return;
        int y = ry; // deck top
        c.set(y - 1, rr > outer - 1.5 ? BureauCodes.AMBER_LIGHT : BureauCodes.COPPER_EXP);
        c.set(y, rr > outer - 0.5 ? BureauCodes.COPPER : BureauCodes.CREAM);
        if (rr > outer - 0.5) {
            int seg = Math.floorMod((int) Math.floor(
                (Math.atan2(dz, dx) + Math.PI) / (Math.PI * 2) * 16 + 0.5), 16);
            // Lamps need an even one of 16 sectors and an angle within 0.06 rad of its center,
            // giving 8 narrow lamp posts. IEEEremainder wraps the difference so that angles near
            // 2π still match sector 0.
            boolean lamp = (seg & 1) == 0
                && Math.abs(Math.IEEEremainder((Math.atan2(dz, dx) + Math.PI) - seg * (Math.PI / 8),
                    Math.PI * 2)) < 0.06;
            if (lamp) {
                c.set(y + 1, BureauCodes.COPPER_EXP);
                c.set(y + 2, BureauCodes.LANTERN);
            } else {
                c.set(y + 1, BureauCodes.IRON_BARS | BureauCodes.CALL); // rail
            }
        }
    }

    /**
     * Draws a ring building from ry to ry+8: a brown drum against the shaft, a windowed facade at
     * the outer edge, and hollow floors between.
     */
    private static void ringBuilding(BureauPlan.Col c, Tower t, double dx, double dz, double rr, int ry, boolean hang) {
        double inner = t.r() + 1;
        // The ring building reaches 4 further than a deck. reach() (r+RING_W+4, plus 1) covers
        // the outermost cells.
        double outer = t.r() + RING_W + 4;
        if (rr <= t.r() || rr > outer + 0.5) return;
        int y0 = ry;
        int y1 = ry + 8;
        // Inner wall — drum hugging the shaft; outer facade — fluted mullions
        // with bays (window seams), accented by bands.
        if (rr <= inner) { c.fill(y0, y1, BureauCodes.BROWN); return; }
        // The facade is the outer 1.3 blocks. The circle splits into 40 segments and every fifth
        // is a cream mullion, so there are 8 mullions; the others take a bay seeded by the tower's
        // z, the segment and ry.
        if (rr > outer - 1.3) {
            int seg = (int) Math.floor((Math.atan2(dz, dx) + Math.PI) / (Math.PI * 2) * 40);
            boolean mullion = seg % 5 == 0;
            c.set(y0, BureauCodes.COPPER_EXP);
            c.fill(y0 + 1, y1 - 1, mullion ? BureauCodes.CREAM
                : BureauPlan.bay(BureauPlan.bayLook((long) t.z() * 17 + seg, ry, 61L)));
            c.set(y1, BureauCodes.COPPER);
            c.set(y1 + 1, BureauCodes.IRON_BARS | BureauCodes.CALL);
            c.set(y0 - 1, BureauCodes.AMBER_LIGHT); // ring lighting, warm daylight
            return;
        }
        // Interior: floor and ceiling slabs with open air between.
        c.set(y0, BureauCodes.CREAM_CUT);
        c.fill(y0 + 1, y1 - 1, BureauCodes.AIR);
        c.set(y1, BureauCodes.CREAM_CUT);
        // A slab ring is added where floor(rr) is a multiple of 6 inside outer-3; for r 9 (outer
        // 22) that covers rr 12 to 13 and 18 to 19. Other interior cells get NONE there.
        c.set(y1 + 1, (int) Math.floor(rr) % 6 == 0 && rr < outer - 3.0
            ? BureauCodes.CREAM_SLAB : BureauCodes.NONE);
    }

    private static void spire(BureauPlan.Col c, int ax, int az, int[] s) {
        double rr = Math.hypot(ax - s[0], az - s[1]);
        if (rr > s[2] + 0.5) return;
        int top = s[3];
        for (int y = -64; y <= top; y++) {
            // The taper grows linearly from 0 at top-40 to r-1 at top, so the radius ends at 1;
            // for r 3 and top 372, y 352 gives taper 1 and radius 2.
            double taper = y > top - 40 ? (y - (top - 40)) / 40.0 * (s[2] - 1) : 0;
            double rU = s[2] - taper;
            if (rr <= rU + 0.5) {
                // Every y divisible by 16 is amber across the whole section. Otherwise the outer
                // 1.2 blocks alternate terracotta and copper in runs of 8 rows, and the core is
                // brown; negative y yields a negative remainder, so those rows take terracotta.
                c.set(y, y % 16 == 0 ? BureauCodes.AMBER_LIGHT
                    : rr > rU - 1.2 ? (y % 16 < 8 ? BureauCodes.PALE_TERRA : BureauCodes.COPPER_EXP)
                    : BureauCodes.BROWN);
            }
        }
        if (rr < 1.0) c.fill(top + 1, top + 2, BureauCodes.END_ROD | BureauCodes.AX_Y);
    }

    private static void viaduct(BureauPlan.Col c, int ax, int az, int[] v) {
        Tower a = TOWERS[v[0]], b = TOWERS[v[1]];
        // Distance from the segment drives the rail section; no rotation needed —
        // iterate by projection.
        double fx = a.x(), fz = a.z(), tx = b.x(), tz = b.z();
        double dvx = tx - fx, dvz = tz - fz;
        double len2 = dvx * dvx + dvz * dvz;
        // t0 is 0 at tower A and 1 at tower B, and columns projecting past either end are skipped.
        // No table entry joins a tower to itself, so len2 is nonzero.
        double t0 = ((ax + 0.5 - fx) * dvx + (az + 0.5 - fz) * dvz) / len2;
        if (t0 < 0 || t0 > 1) return;
        double px = fx + dvx * t0, pz = fz + dvz * t0;
        double d = Math.hypot(ax + 0.5 - px, az + 0.5 - pz);
        // Decks use d up to 1.5 and sides up to 2.5; the band from 2.5 to 3.5 is left unwritten.
        if (d > 3.5) return;
        double alongTiles = t0 * Math.sqrt(len2);
        // Skip the stretch inside either tower's shaft.
        if (alongTiles < a.r() || alongTiles > Math.sqrt(len2) - b.r()) return;
        // The height runs linearly from yA to yB, less a sag of 24·t0·(1−t0) that is at most 6 at
        // midspan; for {0, 7, 190, 180} the middle sits at 185 − 6 = 179.
        double yA = v[2] + ((v[3] - v[2]) * t0) - 24.0 * t0 * (1 - t0); // arch sag
        int yy = (int) Math.round(yA);
        // tick counts whole tiles from tower A and spaces the frames, posts and lamps; it is never
        // negative because shorter distances returned above.
        int tick = (int) Math.floor(alongTiles);
        boolean glass = v[4] == 1;
        if (d <= 1.5) {
            if (glass) {
                // Walkway: enclosed glass tube with a lit roof strip.
                c.set(yy, BureauCodes.CREAM);
                c.fill(yy + 1, yy + 3, BureauCodes.AIR);
                c.set(yy + 4, tick % 6 == 0 ? BureauCodes.COPPER_EXP
                    : d < 0.8 ? BureauCodes.AMBER_LIGHT : BureauCodes.GLASS);
                c.set(yy - 1, BureauCodes.COPPER_EXP);
            } else {
                // Open decks have a dark oak spine within 0.6 of the center and copper slabs
                // outward, with an amber light under the spine every 24 tiles.
                c.set(yy, d < 0.6 ? BureauCodes.DARK_OAK
                    : BureauCodes.COPPER_EXP_SLAB | BureauCodes.TOP);
                c.set(yy - 1, BureauCodes.DEEPSLATE);
                if (d < 0.6 && tick % 24 == 0) c.set(yy - 2, BureauCodes.AMBER_LIGHT);
            }
        } else if (d <= 2.5) {
            // Glass sides are three-high walls framed in copper every 6 tiles; open sides get an
            // amber-capped copper post every 12 tiles and a rail elsewhere.
            if (glass) {
                c.set(yy, BureauCodes.COPPER_EXP);
                c.fill(yy + 1, yy + 3, tick % 6 == 0 ? BureauCodes.COPPER_EXP : BureauCodes.GLASS);
                c.set(yy + 4, BureauCodes.COPPER_EXP);
            } else if (tick % 12 == 0) {
                c.set(yy, BureauCodes.COPPER_EXP);
                c.fill(yy + 1, yy + 3, BureauCodes.COPPER_EXP);
                c.set(yy + 4, BureauCodes.AMBER_LIGHT);
            } else {
                c.set(yy, BureauCodes.IRON_BARS | BureauCodes.CALL);
                c.set(yy - 1, BureauCodes.COPPER_EXP);
            }
        }
    }

    /**
     * Draws a straight bridge at P from a start point to tower bp[0], using the viaduct projection
     * but with endpoints offset by half a block.
     */
    private static void bridge(BureauPlan.Col c, int ax, int az, int[] bp) {
        Tower t = TOWERS[bp[0]];
        double sx = bp[1] + 0.5, sz = bp[2] + 0.5;
        double tx = t.x() + 0.5, tz = t.z() + 0.5;
        double dvx = tx - sx, dvz = tz - sz;
        double len2 = dvx * dvx + dvz * dvz;
        double t0 = ((ax + 0.5 - sx) * dvx + (az + 0.5 - sz) * dvz) / len2;
        if (t0 < 0 || t0 > 1) return;
        double px = sx + dvx * t0, pz = sz + dvz * t0;
        double d = Math.hypot(ax + 0.5 - px, az + 0.5 - pz);
        if (d > 3.5) return;
        double ta = t0 * Math.sqrt(len2);
        // The bridge stops r+RING_W-1 from the tower center, about one block into the deck rim, so
        // it meets the deck rather than the shaft.
        if (ta > Math.sqrt(len2) - t.r() - RING_W + 1) return;
        int along = (int) Math.floor(ta);
        if (d <= 2.5) {
            int yy = P;
            // The walkway is about 5 wide. A cut-sandstone mark crosses its center at offsets 6,
            // 18 and so on, with copper under the middle 3 and amber under the edges.
            c.set(yy, d < 0.7 && along % 12 == 6 ? BureauCodes.CREAM_CUT : BureauCodes.CREAM);
            c.set(yy - 1, d <= 1.5 ? BureauCodes.COPPER_EXP : BureauCodes.AMBER_LIGHT);
            c.fill(yy + 1, yy + 3, BureauCodes.AIR);
            if (d > 1.5) {
                c.set(yy + 1, along % 12 == 0 ? BureauCodes.COPPER_EXP
                    : BureauCodes.IRON_BARS | BureauCodes.CALL);
                if (along % 12 == 0) c.set(yy + 2, BureauCodes.LANTERN);
            }
        } else if (along % 24 == 0) {
            // Outside the walkway, a copper hanger runs four blocks down under P every 24 blocks.
            c.fill(P - 4, P - 1, BureauCodes.COPPER_EXP);
        }
    }

    /**
     * Writes the ceiling layer from 436 to 447 over a square of half-width 420 around the origin,
     * leaving round wells open and hanging a dome at the center.
     */
    private static void ceiling(BureauPlan.Col c, int ax, int az) {
        if (Math.max(Math.abs(ax), Math.abs(az)) > 420) return;
        int y = 436;
        // The first well in table order that contains or rims the column decides it: inside leaves
        // no ceiling there, and the 2.5-block rim becomes a lit collar through the whole layer.
        for (int[] w : WELLS) {
            double rr = Math.hypot(ax - w[0], az - w[1]);
            if (rr <= w[2]) return; // open to the sky
            if (rr <= w[2] + 2.5) {
                c.fill(y, 447, rr <= w[2] + 1.5 ? BureauCodes.AMBER_LIGHT : BureauCodes.COPPER_EXP);
                return;
            }
        }
        double r = Math.hypot(ax, az);
        // Ceiling panel grid and ring bands lit in amber.
        boolean daylight = Math.floorMod(ax, 24) == 0 || Math.floorMod(az, 24) == 0
            || Math.abs(r - 150) < 1.5 || Math.abs(r - 230) < 1.5;
        c.set(y, daylight ? BureauCodes.AMBER_LIGHT
            : r < 90 ? BureauCodes.QUARTZ
            : ((Math.floorMod(ax, 24) < 12) == (Math.floorMod(az, 24) < 12)
            ? BureauCodes.DEEPSLATE : BureauCodes.DEEPSLATE_TILE));
        // Shell plenum between ceiling and hanging towers' roots.
        c.fill(y + 1, 447, BureauCodes.BROWN);
        // The great pendant dome at the Bureau's heart, hung upside down.
        if (r < 90) {
            // The depth is 10 at the center and falls to 0 at radius 90; at r 54, sqrt(1 − 0.36) ×
            // 10 = 8, so the dome reaches down to 428.
            double dome = Math.sqrt(1.0 - (r / 90) * (r / 90)) * 10;
            int dy = (int) Math.floor(y - dome);
            c.fill(dy, y - 1, BureauCodes.BROWN);
            // The lowest dome cell is amber beyond radius 84, copper where floor(r) is a multiple
            // of 12, and quartz otherwise.
            c.set(dy, r > 84 ? BureauCodes.AMBER_LIGHT
                : (int) Math.floor(r) % 12 == 0 ? BureauCodes.COPPER_EXP : BureauCodes.QUARTZ);
        }
    }
}
