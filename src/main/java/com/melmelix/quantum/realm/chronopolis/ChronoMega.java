package com.melmelix.quantum.realm.chronopolis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The vertical city's large pieces: towers, arches, hoops, halos and monuments.
 *
 * <p>Each piece places its blocks chunk by chunk and also describes itself as a list of
 * simple solids, so the same shapes can be drawn outside the block world.
 */
public final class ChronoMega {

    private ChronoMega() {}

    public record Solid(
            int kind, double x, double z, double y0, double y1, double r0, double r1,
            double a0, double a1, int sides, int rgb, int glow, double gx, double gz) {}

    // 0 frustum   1 ring   2 slab   3 arch   4 hoop   5 beam

    public static final int FRUSTUM = 0, RING = 1, SLAB = 2, ARCH = 3, HOOP = 4, BEAM = 5;
    public static final int C_DARK = 0x363A42, C_PALE = 0x5C666E, C_TRIM = 0x24272D,
            C_BLUE = 0x8FE6FF, C_AMBER = 0xFFC46A, C_GOLD = 0xB89454, C_HULL = 0x5A5148;

    // Disc towers

    /** A south-facing ladder, as a block state id. */
    static final short LADDER = ChronoBuf.id("minecraft:ladder[facing=south]");

    /**
     * The undercarriage beneath a tower that stands over the deep: a toothed landing deck,
     * the clad shaft down, hanging terraces along it and a stepped cap at the bottom.
     */
    static void under(ChronoBuf b, int x, int z, double d, double a, double shaft,
                      int maxR, int cx, int cz) {

        // The landing deck reaches 9 blocks beyond the widest plate, so it shows from below every
        // tower.
        double dR = maxR + 9;
        // Teeth: alternate arcs reach further out, so the rim is a pattern from the ground.
        int arc = (int) Math.floor((a + Math.PI) * dR / 5);
        double tooth = ((arc & 1) == 0) ? 2.2 : 0;

        if (d <= dR + tooth) {
            // The rim is the last 1.3 blocks before the edge. On untoothed arcs the band is also
            // measured back from dR itself, so the rim stays continuous where the teeth step in.
            boolean rim = d > dR + tooth - 1.3 || (tooth == 0 && d > dR - 1.3);
            b.set(x, 68, z, rim ? CM.TRIM
                    : Math.abs(d - (dR - 4)) < 0.7
                    ? (ChronopolisPlan.dash(a * dR) ? CM.CHANNEL : CM.TRIM)
                    : (Math.floorMod((int) d, 6) == 0 ? CM.TRIM : CM.ROAD2)); // landing deck
            b.set(x, 67, z, rim ? CM.RIM : CM.DARK);
            b.set(x, 66, z, rim ? CM.TRIM : CM.DARK);
            if (d <= dR - 3) {                         // ribbed underside with a few seeded studs
                b.set(x, 65, z, CM.h(x, z, 411) < 0.03 ? CM.AMBER
                        : Math.floorMod((int) d, 5) == 0 ? CM.TRIM : CM.DARK);
            }
        }

        // The shaft is a 1.8-block shell ring rather than a solid core. It runs from y -183 up to
        // 64, just under the deck layers.
        if (d <= shaft + 0.3 && d > shaft - 1.5) {     // the shaft they hang on
            for (int y = -183; y <= 64; y++) {
                b.set(x, y, z, ChronopolisPlan.clad(x, y, z, a, shaft * 2.5));
            }
        }

        // Hanging terraces down the shaft, alternating wide and narrow, each with a toothed rim.
        int phase = Math.floorMod(cx * 7 + cz * 13, 16);
        for (int k = 1; k < 9; k++) {
            // With k running from 1 to 8 and the phase at most 15, the y values run from 54-15-30
            // = -1 down. The break stops each stack before it reaches the cap at -183.
            int y = 54 - phase - k * 30;              // 30 blocks apart, phased per tower
            if (y < -170) break;
            double R = maxR * ((k & 1) == 0 ? 0.95 : 0.62) + 2;
            double t2 = ((int) Math.floor((a + Math.PI) * R / 4) & 1) == 0 ? 1.8 : 0;
            // The terrace is annular. It starts just outside the shaft's shell, so it never
            // overwrites the shaft.
            if (d > R + t2 || d < shaft - 1.0) continue;
            boolean rim = d > R + t2 - 1.3 || (t2 == 0 && d > R - 1.3);
            b.set(x, y + 3, z, rim ? CM.TRIM
                    : (Math.floorMod((int) d, 5) == 0 ? CM.TRIM : CM.ROAD2));
            b.set(x, y + 2, z, rim ? ((k & 1) == 0 ? CM.RIM : CM.WINDOW) : CM.DARK);
            b.set(x, y + 1, z, rim ? CM.TRIM : CM.DARK);
            if (d <= R - 2.5) {
                b.set(x, y, z, CM.h(x, z, 412 + k) < 0.04 ? CM.AMBER : CM.DARK);
            }
        }

        // A stepped cap plugs the shaft's bottom end.
        if (d <= shaft + 6) {
            for (int y = -183; y <= -178; y++) {
                // Each layer up the cap shrinks its radius by one block. For example, at y = -183
                // the limit is shaft + 6, and at y = -178 it is shaft + 1.
                if (d > shaft + 6 - (y + 183)) continue;
                b.set(x, y, z, (y == -178 || d > shaft + 5 - (y + 183)) ? CM.BRONZE : CM.HULL);
            }
        }
    }

    /** A flat bridge from a tower out to the nearest deck. */
    static final class Spur extends ChronopolisPlan.Piece {

        final double ax, az, bx, bz;
        final double keep;

        Spur(double ax, double az, double bx, double bz, double keep) {

            this.ax = ax; this.az = az; this.bx = bx; this.bz = bz; this.keep = keep;
            // The bounds are padded 4 blocks past both ends, which covers the 3.2-block half-width
            // and the 1-block overrun past t = len.
            bounds((int) Math.floor(Math.min(ax, bx)) - 4, (int) Math.floor(Math.min(az, bz)) - 4,
                    (int) Math.ceil(Math.max(ax, bx)) + 4, (int) Math.ceil(Math.max(az, bz)) + 4);
        }

        @Override
        void build(ChronoBuf b) {

            double ex = bx - ax, ez = bz - az, len = Math.sqrt(ex * ex + ez * ez);
            // The span is taken as degenerate below one block. Returning here also keeps the
            // division by len from running on zero.
            if (len < 1) return;

            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++) {
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {

                    double px = x + 0.5 - ax, pz = z + 0.5 - az;
                    // Here t is the signed distance along the span from the tower end, and lat is
                    // the perpendicular distance from the centre line. Both are in blocks because
                    // the vector is divided by len.
                    double t = (px * ex + pz * ez) / len;       // along the span
                    double lat = Math.abs(-px * ez + pz * ex) / len;

                    // Skip the tower's own footprint and anything off the span.
                    if (t < keep - 1 || t > len + 1 || lat > 3.2) continue;

                    // The deck: trim edges, a dashed channel down the middle.
                    b.set(x, 68, z, lat < 0.6
                            ? (ChronopolisPlan.dash(t) ? CM.CHANNEL : CM.TRIM)
                            : (lat > 2.2 ? CM.TRIM : CM.ROAD));

                    // A lamp every eight blocks in the layer below the deck.
                    b.set(x, 67, z, Math.floorMod((int) t, 8) == 0 && lat < 1.5 ? CM.AMBER : CM.TRIM);

                    // A railing along the edges, except where the bridge crosses a platform.
                    if (lat > 2.2 && t > keep + 2 &&
                            !ChronopolisPlan.platform(x + 0.5 - 5376.0, z + 0.5 + 5936.0)) {
                        b.set(x, 69, z, Math.floorMod((int) t, 7) == 0 ? CM.RIM : CM.TRIM);
                    }
                }
            }
        }
    }

    static final class DiscTower extends ChronopolisPlan.Piece {

        final int cx, cz, stem, top;
        final int style;
        int maxR;
        final int[] dy, dr, dt; // disc runs: base y, max radius, thickness
        final boolean chest;

        /** A tower at DECK level does not hang BELOW the ground, so its undercarriage is skipped. */
        boolean grounded;

        /**
         * This must run before build, because the constructor never sets the flag.
         */
        DiscTower grounded() { grounded = true; return this; }

        DiscTower(int cx, int cz, int maxR, int height, int style, Random rng) {
            this.cx = cx; this.cz = cz; this.style = style;
            // The stem is about 0.36 of maxR, but never thinner than 3. For example, maxR 30 gives
            // 11.
            this.stem = Math.max(3, (int) Math.round(maxR * 0.36));
            // The top is capped at 240, which leaves room for the 11-block crown and beacon under
            // 254.
            this.top = Math.min(240, 68 + height);

            // There are at least three plates, so n - 1 is never zero in the spacing below.
            int n = Math.max(3, height / 15);
            dy = new int[n]; dr = new int[n]; dt = new int[n];
            // A taper with a mid-tower swell -- the single widest plate is roughly two thirds up.
            int big = Math.max(1, (int) Math.round(n * 0.66));
            for (int i = 0; i < n; i++) {
                // The plates are spread evenly from y 80 up to 80 + height - 18. The last plate's
                // base is that top value.
                dy[i] = 80 + (int) ((height - 18) * ((double) i / (n - 1)));
                double k = i == big ? 1.0
                        : i == n - 1 ? 0.62
                        : (i % 3 == 0 ? 0.82 : 0.60) + rng.nextDouble() * 0.08;
                // Every plate is at least 3 blocks wider than the stem, so the plate bands never
                // sink inside it.
                dr[i] = Math.max(stem + 3, (int) Math.round(maxR * k));
                // Thicker discs on the big plates than on the small ones.
                dt[i] = i == big ? 7 : (dr[i] >= 18 ? 6 : (dr[i] >= 11 ? 5 : 4));
            }
            this.chest = rng.nextDouble() < 0.4;
            this.maxR = maxR;
            // The 13-block margin covers the undercarriage deck at maxR + 9, plus its 2.2 teeth
            // and rounding.
            bounds(cx - maxR - 13, cz - maxR - 13, cx + maxR + 13, cz + maxR + 13);
        }

        /** Index of the widest plate. */
        int big() {
            int best = 0;
            for (int i = 1; i < dr.length; i++) if (dr[i] > dr[best]) best = i;
            return best;
        }

        @Override
        void build(ChronoBuf b) {
            // CM.body is given the same style as solids(), so the block colour and the drawn
            // colour stay matched.
            short body = CM.body(style);

            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++) {
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {

                    // Both the cell and the centre are offset by 0.5, so this reduces to x - cx.
                    // It is written this way to match the other pieces.
                    double du = x + 0.5 - (cx + 0.5), dv = z + 0.5 - (cz + 0.5);
                    double d = Math.sqrt(du * du + dv * dv);
                    double a = Math.atan2(dv, du);

                    // The undercarriage, unless the tower stands on the deck.
                    if (!grounded) {
                        // The shaft is one block wider than the stem, so it wraps the stem's
                        // shell.
                        ChronoMega.under(b, x, z, d, a, stem + 1.0, maxR, cx, cz);
                    }

                    // One flared foot, bonded into the deck around it.
                    if (d <= stem + 4.5) {
                        int h = d <= stem + 2.5 ? 3 : (d <= stem + 3.5 ? 2 : 1);
                        for (int y = 69; y <= 68 + h; y++) {
                            b.set(x, y, z, y == 68 + h ? CM.TRIM : CM.DARK);
                        }
                    }

                    // The stem -- a seamed shell with a channel on two sides and a window band
                    // every six blocks.
                    if (d <= stem + 0.3) {
                        boolean shell = d > stem - 1.1;
                        // Since |sin a| · stem < 0.7 is only true near a = 0 or π, this makes a
                        // channel down the east and west faces.
                        boolean channel = shell && Math.abs(Math.sin(a)) * stem < 0.7;
                        for (int y = 69; y <= top; y++) {
                            short m = CM.DARK;
                            if (shell) {
                                int k = (y - 68) % 6;
                                m = channel ? (((y - 68) % 8) < 2 ? CM.CHANNEL : CM.TRIM)
                                        : k == 0 ? CM.TRIM
                                        : k == 3 ? (CM.h3((int) (a * stem), y, 0, 301) < 0.3
                                                ? CM.WINDOW : CM.WINDOW_DARK)
                                        : body;
                            }
                            b.set(x, y, z, m);
                        }
                    }

                    // The plates: a floor, a roof and a walled band between them, filled dark inside.
                    for (int i = 0; i < dy.length; i++) {

                        if (d > dr[i] + 0.3) continue;

                        int t = dt[i];
                        for (int k = 0; k < t; k++) {
                            // The floor is set in 2.5 blocks and the roof in 1 block, while the
                            // walls run full width. This gives each plate a stepped, overhanging
                            // edge.
                            double rr = dr[i] - (k == 0 ? 2.5 : (k == t - 1 ? 1.0 : 0)) + 0.3;
                            if (d > rr) continue;
                            boolean rim = d > rr - 1.2;

                            short m;
                            if (k == 0) {
                                // A solid floor with a few seeded amber lights.
                                if (rim) m = CM.TRIM;
                                else m = CM.h(x, z, 302 + i) < 0.02 ? CM.AMBER : CM.DARK;
                            } else if (k == t - 1) {
                                // The roof: a trim rim and rings every six blocks.
                                m = rim ? CM.TRIM
                                        : (Math.floorMod((int) Math.round(d), 6) == 0 ? CM.TRIM : body);
                            } else if (rim) {
                                boolean mid = k == t / 2;
                                // Windows by ARC LENGTH, so they read the same size on the
                                // narrow plates as on the wide ones.
                                int seg = (int) Math.floor((a + Math.PI) * dr[i] / 3);
                                m = !mid ? body
                                        : (dr[i] == dr[big()] && dr[i] >= 14 ? CM.GLYPH
                                        : (seg % 5 != 0 ? CM.RIM : CM.WINDOW));
                            } else m = CM.DARK;
                            b.set(x, dy[i] + k, z, m);
                        }
                    }

                    // The crown and beacon.
                    if (d <= 1.3) {
                        // The crown starts just above the last plate's roof. The loop also starts
                        // no lower than top + 1, so the stem below is never overwritten.
                        int crown = dy[dy.length - 1] + dt[dt.length - 1];
                        for (int y = Math.max(top + 1, crown); y <= Math.min(254, crown + 11); y++) {
                            b.set(x, y, z, y >= crown + 11 ? CM.AMBER
                                    : (d <= 0.8 || y < crown + 5 ? CM.TRIM : CM.AIR));
                        }
                    }
                }
            }

            if (chest) {
                // The chest sits two blocks east of the stem's surface, on a trim block at the
                // foot.
                int sx = cx + stem + 2;
                b.set(sx, 71, cz, CM.TRIM);
                b.chest(sx, 72, cz, "east");
            }
        }

        @Override
        void solids(List<Solid> out) {
            int body = style == 1 ? C_PALE : style == 2 ? C_DARK : C_HULL;
            out.add(new Solid(FRUSTUM, cx + 0.5, cz + 0.5, 68, top, stem, stem, 0, 0, 6, body, 0, cx, cz));
            for (int i = 0; i < dy.length; i++) {
                out.add(new Solid(FRUSTUM, cx + 0.5, cz + 0.5, dy[i], dy[i] + dt[i],
                        dr[i] - 2, dr[i], 0, 0, dr[i] >= 18 ? 12 : 8, body,
                        i == big() && dr[i] >= 14 ? C_BLUE : 0, cx, cz));
            }
        }
    }

    /**
     * Towers built as stacked cylinders that narrow as they rise, each tier with its own
     * rooms, a deck on top and a lit crown on the last.
     */
    static final class DrumTower extends ChronopolisPlan.Piece {

        final int cx, cz;
        final int style;
        final int tiers;
        int maxR;
        boolean grounded;

        /** Set after construction, like {@link DiscTower#grounded()}. */
        DrumTower grounded() { grounded = true; return this; }
        final int[] ty, tr; // each tier's top y and radius

        DrumTower(int cx, int cz, int maxR, int height, int style, Random rng) {
            this.cx = cx; this.cz = cz; this.style = style;
            // There are 2 to 6 tiers, at about one per 20 blocks of height.
            this.tiers = Math.max(2, Math.min(6, height / 20));
            ty = new int[tiers]; tr = new int[tiers];

            // Stacked cylinders: each tier is narrower than the one below it.
            double r = maxR - 3;
            int y = 68;
            for (int i = 0; i < tiers; i++) {
                // The bottom tier is 1.25 times the average height and the top tier 0.8 times. For
                // example, a height of 100 over 5 tiers gives 25, 20, 20, 20, 16.
                int h = (int) ((double) height / tiers * (i == 0 ? 1.25 : (i == tiers - 1 ? 0.8 : 1.0)));
                // Each tier is at least 8 blocks tall, and tier tops are capped at 238 so the
                // 14-block crown mast stays under 254. Once the cap is hit, later tiers collapse
                // onto the same y.
                y = Math.min(238, y + Math.max(8, h));
                ty[i] = y;
                tr[i] = (int) Math.round(r);
                // Taper upward, but never below a workable room.
                r = Math.max(4, r * (0.66 + rng.nextDouble() * 0.16));
            }
            this.maxR = maxR;
            bounds(cx - maxR - 13, cz - maxR - 13, cx + maxR + 13, cz + maxR + 13);
        }

        @Override
        void build(ChronoBuf b) {
            short body = CM.body(style);

            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++) {
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {

                    double du = x - cx, dv = z - cz;
                    double d = Math.sqrt(du * du + dv * dv);
                    double a = Math.atan2(dv, du);

                    // Undercarriage, its shaft sized from the bottom tier.
                    if (!grounded) ChronoMega.under(b, x, z, d, a, Math.max(4, tr[0] * 0.55), maxR, cx, cz);

                    // One room per tier; a ladder column just south of the axis runs through
                    // every level.
                    int base = 69;
                    // This single column south of the axis carries the ladder through every room
                    // and every deck except the top one.
                    boolean ladder = (x == cx && z == cz + 1);

                    for (int i = 0; i < tiers; i++) {
                        int r = tr[i], top = ty[i];
                        int arc = (int) Math.floor((a + Math.PI) * r / 2);

                        // THE WALL -- one shell per tier, so the column reads as rings, and doors
                        // on the bottom tier.
                        if (d <= r + 0.3) {
                            boolean shell = d > r - 1.1;
                            boolean rib = Math.floorMod(arc, 8) == 0;
                            // The doors are 3-wide cuts on the four axes of the bottom tier, and
                            // only up to y 71.
                            boolean door = i == 0 && (Math.abs(du) <= 1 || Math.abs(dv) <= 1);
                            for (int y = base; y <= top - 3; y++) {
                                short m;
                                if (shell) {
                                    int k = (y - base) % 6;
                                    m = door && y <= 71 ? CM.AIR
                                            : rib ? CM.TRIM : k == 0 ? CM.TRIM
                                            : k == 3 ? (CM.h3(arc / 2, y, i, 321) < 0.34
                                            ? CM.WINDOW : CM.WINDOW_DARK)
                                            : k == 5 && CM.h(arc / 4, y, 322) < 0.3 ? CM.GRILLE
                                            : body;
                                } else {
                                    // room() can place a chest itself and then return what is now
                                    // in that cell. That way the set below rewrites the chest's
                                    // own state instead of erasing it.
                                    m = room(b, x, y, z, d, a, r, ladder);
                                }
                                b.set(x, y, z, m);
                            }
                        }

                        // THE DECK -- its own slab at the top of each tier, wider than the wall.
                        double fr = r + 2.3 + (i == 0 ? 1 : 0);
                        if (d <= fr) {
                            boolean rim = d > fr - 1.2;
                            boolean up = ladder && i < tiers - 1;
                            b.set(x, top - 2, z, up ? LADDER
                                    : (d > fr - 2.4 ? CM.TRIM : CM.DARK));
                            b.set(x, top - 1, z, up ? LADDER
                                    : (rim ? (i == tiers - 1 ? CM.GLYPH : CM.RIM) : CM.DARK));
                            b.set(x, top, z, up ? LADDER
                                    : (rim ? CM.TRIM : (Math.floorMod((int) Math.round(d), 5) == 0 ? CM.TRIM : CM.ROAD2)));
                            if (rim && Math.floorMod(arc, 12) == 0 && i < tiers - 1) {
                                b.set(x, top + 1, z, CM.AMBER); // lamps along the rim
                            }
                        }

                        // The next tier's wall starts just above this tier's deck.
                        base = top + 1;
                    }

                    // THE CROWN: a short drum with a window band, and a beacon mast above it.
                    int crown = ty[tiers - 1];
                    if (d <= 2.3) {
                        for (int y = crown + 1; y <= crown + 5; y++) {
                            b.set(x, y, z, y == crown + 3 && d > 1.2 ? CM.WINDOW : body);
                        }
                    }
                    if (d <= 0.8) {
                        for (int y = crown + 6; y <= Math.min(254, crown + 14); y++) {
                            b.set(x, y, z, y == crown + 14 ? CM.AMBER : CM.TRIM);
                        }
                    }
                }
            }
        }

        /** The room inside a tier, and what stands in it. */
        short room(ChronoBuf b, int x, int y, int z, double d, double a, int r, boolean ladder) {

            int rel = y - 69;
            int fy = Math.floorMod(rel, 6);   // y within this room
            // Floors are counted from y 69 in 6-block steps, no matter which tier holds them.
            int floor = Math.floorDiv(rel, 6); // which floor of the tower

            // The axis column.
            if (d < 0.7) return CM.TRIM;

            // The ladder lane: one cell, from foot to roof.
            if (ladder) return LADDER;

            // The room's ceiling: a trim ring and amber lamps at mid-radius.
            if (fy == 5) {
                return Math.abs(d - r * 0.5) < 0.7 && Math.floorMod((int) Math.floor(a * r), 4) == 0
                        ? CM.AMBER
                        : (Math.abs(d - (r - 2)) < 0.7 ? CM.TRIM : CM.ROAD);
            }
            // The lowest room stays empty, as do the top rows and the space round the axis.
            if (floor == 0 || fy > 3 || d < 2.5) return CM.AIR;

            // Furnish by a seeded theme, so neighbouring rooms read differently.
            int theme = (int) (CM.h(cx + floor * 31, cz, 441) * 5);
            int q = (int) Math.floor((a + Math.PI) * (r - 3) / 2.5); // slot along the wall
            boolean wallRing = Math.abs(d - (r - 2.6)) < 0.75;

            switch (theme) {
                // The themed cases have no break, so a case that places nothing falls through to
                // the next. Case 0 can end up in the lantern ring, and so on. Reordering the cases
                // changes what rooms contain.
                case 0 -> { // a dormitory wall: bunks two-high against the curve
                    if (wallRing && fy == 0) return q % 3 == 0 ? CM.GRILLE : CM.SLAB_BOT;
                    if (wallRing && fy == 2 && q % 3 != 0) return CM.SLAB_BOT;
                }
                case 1 -> { // a stores room: crate walls with chests worked into them
                    if (wallRing && fy == 0) {
                        if (q % 5 == 0 && CM.h(x, z, 442 + floor) < 0.5) {
                            b.chest(x, y, z, "north");
                            return b.get(x, y, z);
                        }
                        return q % 2 == 0 ? CM.GRILLE : CM.AIR;
                    }
                    if (wallRing && fy == 1 && q % 4 == 0) return CM.GRILLE;
                }
                case 2 -> { // a gallery: channel and glyph blocks behind tinted glass along the wall
                    if (wallRing && q % 6 != 0) return fy == 0 ? CM.DARK
                            : fy == 1 ? (q % 2 == 0 ? CM.CHANNEL : CM.GLYPH)
                            : fy == 2 ? CM.TINTED : CM.AIR;
                }
                case 3 -> { // a forge: anvils and blast furnaces along the wall
                    if (wallRing && fy == 0) {
                        return q % 7 == 0 ? ANVIL : q % 7 == 3 ? FURNACE
                                : (q % 2 == 0 ? CM.TRIM : CM.AIR);
                    }
                }
                default -> { // lanterns: lit glass columns in a ring round the middle
                    double rr = r * 0.55;
                    int q2 = (int) Math.floor((a + Math.PI) * rr / 4);
                    // ca is the centre angle of the lantern's slot. Taking the distance to that
                    // point makes each lantern a round column rather than an arc.
                    double ca = (q2 + 0.5) * 4 / rr - Math.PI;
                    double dd = Math.hypot(x - cx - Math.cos(ca) * rr, z - cz - Math.sin(ca) * rr);
                    if (dd < 1.6 && r >= 9) return fy == 0 || fy == 3 ? CM.BRONZE
                            : (dd < 0.8 ? CM.LIGHT : CM.DEEP_GLASS);
                }
            }
            return CM.AIR;
        }

        static final short ANVIL = ChronoBuf.id("minecraft:anvil");
        static final short FURNACE = ChronoBuf.id("minecraft:blast_furnace");

        @Override
        void solids(List<Solid> out) {
            int body = style == 1 ? C_PALE : style == 2 ? C_DARK : C_HULL;
            int base = 68;
            for (int i = 0; i < tiers; i++) {
                out.add(new Solid(FRUSTUM, cx + 0.5, cz + 0.5, base, ty[i] - 3,
                        tr[i], tr[i], 0, 0, tr[i] >= 14 ? 12 : 8, body, C_AMBER, cx, cz));
                out.add(new Solid(FRUSTUM, cx + 0.5, cz + 0.5, ty[i] - 3, ty[i],
                        tr[i] + 2, tr[i] + 2, 0, 0, tr[i] >= 14 ? 12 : 8, C_DARK,
                        i == tiers - 1 ? C_BLUE : 0, cx, cz));
                base = ty[i];
            }
        }
    }

    // Hoops

    /** A standing ring, extruded through its thickness and turned to an angle. */
    static final class Hoop extends ChronopolisPlan.Piece {

        final double x, z, ang, R, band;
        final int thick;

        Hoop(double x, double z, double ang, double R, double band, int thick) {

            this.x = x; this.z = z; this.ang = ang; this.R = R; this.band = band; this.thick = thick;
            // This covers the ring's outer radius, plus 4 blocks for the thickness and the
            // rotation.
            int e = (int) (R + band + 4);
            bounds((int) x - e, (int) z - e, (int) x + e, (int) z + e);
        }

        /**
         * The centre sits 0.62·R above the deck, so the bottom 0.38·R of the ring is buried below
         * it.
         */
        double cy() { return 68 + R * 0.62; } // centre height; the lower part sinks below the deck

        @Override
        void build(ChronoBuf b) {

            double du = Math.cos(ang), dv = Math.sin(ang);

            for (int bx = Math.max(x0, b.x0); bx <= Math.min(x1, b.x0 + 15); bx++) {
                for (int bz = Math.max(z0, b.z0); bz <= Math.min(z1, b.z0 + 15); bz++) {

                    double u = bx + 0.5 - x, v = bz + 0.5 - z;
                    double along = Math.abs(u * du + v * dv); // distance through the ring's thickness
                    double s = -u * dv + v * du;              // position across it

                    if (along > thick + 0.5 || Math.abs(s) > R + band) continue;
                    boolean edge = along > thick - 0.6;

                    // The rows are clamped to the world's build range of -183 to 254.
                    for (int y = Math.max(-183, (int) (cy() - R - band));
                            y <= Math.min(254, (int) (cy() + R + band)); y++) {

                        double q = Math.hypot(s, y + 0.5 - cy());
                        if (q < R || q > R + band) continue;

                        boolean in = q < R + 1.1, outr = q > R + band - 1.1;
                        int arc = (int) Math.floor(Math.atan2(y - cy(), s) * R / 2);
                        short m = in ? (edge ? CM.BRONZE : (arc % 3 != 0 ? CM.WINDOW : CM.TRIM))
                                : outr ? (edge ? CM.BRONZE : (arc % 9 == 0 ? CM.AMBER : CM.TRIM))
                                : (edge ? (Math.abs(q - R - band / 2) < 0.6 ? CM.GLYPH : CM.HULL) : CM.DARK);
                        b.set(bx, y, bz, m);
                    }
                }
            }
        }

        @Override
        void solids(List<Solid> out) {
            out.add(new Solid(HOOP, x, z, cy(), cy() + R + band, R + 0.5, band - 1, ang, thick - 0.5,
                    0, C_HULL, C_AMBER, x, z));
        }
    }

    // Great slabs

    /** An annular sector -- one piece of the deck standing up out of it. */
    static final class Slab extends ChronopolisPlan.Piece {

        final double rc, w, ac, half;
        final int height;
        final int style;

        Slab(double rc, double w, double ac, double half, int height, int style) {

            this.rc = rc; this.w = w; this.ac = ac; this.half = half;
            this.height = height; this.style = style;

            // The sector's extent is sampled at 9 angles on both the inner and outer radius. The
            // 2-block pad covers any bulge between the samples.
            double x0 = 1e9, z0 = 1e9, x1 = -1e9, z1 = -1e9;
            for (int i = 0; i <= 8; i++) {
                double a = ac - half + 2 * half * i / 8;
                for (double r : new double[] {rc - w, rc + w}) {
                    x0 = Math.min(x0, Math.cos(a) * r);
                    x1 = Math.max(x1, Math.cos(a) * r);
                    z0 = Math.min(z0, Math.sin(a) * r);
                    z1 = Math.max(z1, Math.sin(a) * r);
                }
            }
            bounds((int) Math.floor(5376.0 + x0) - 2, (int) Math.floor(-5936.0 + z0) - 2,
                    (int) Math.ceil(5376.0 + x1) + 2, (int) Math.ceil(-5936.0 + z1) + 2);
        }

        @Override
        void build(ChronoBuf b) {
            short body = CM.body(style);

            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++) {
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {

                    double u = x + 0.5 - 5376.0, v = z + 0.5 + 5936.0;
                    double r = Math.sqrt(u * u + v * v);
                    // Wrapping the angle keeps da in the principal range, so sectors that straddle
                    // ±π still match.
                    double da = CM.wrap(Math.atan2(v, u) - ac);
                    double dr = Math.abs(r - rc);
                    double arc = Math.abs(da) * rc;
                    double end = half * rc;

                    if (dr > w || arc > end) continue;

                    // Height steps down toward the ends so the wall has a silhouette.
                    double e = (end - arc) / end;
                    int top = 68 + (int) (height * (e < 0.12 ? 0.45 : (e < 0.3 ? 0.72 : 1.0)));

                    boolean face = dr > w - 1.05 || arc > end - 1.05;
                    int along = (int) Math.floor(da * rc / 3);
                    for (int y = 69; y <= top; y++) {
                        short m = CM.DARK;
                        int k = (y - 68) % 5;
                        if (y == top) m = face ? CM.TRIM : (dr < 0.7 ? CM.TRIM : body);
                        else if (face) {
                            m = k == 0 ? CM.TRIM
                                    : k == 2 ? window(x, y, z, along, body)
                                    : body;
                        }
                        b.set(x, y, z, m);
                    }

                    // A beacon on the taller parts so the great slabs read from across the city.
                    if (e >= 0.3 && dr < 1.6 && Math.floorMod(along, 14) == 0 && top + 6 <= 254) {
                        for (int y = top + 1; y <= top + 6; y++) {
                            b.set(x, y, z, y == top + 6 ? CM.AMBER : CM.TRIM);
                        }
                    }
                }
            }
        }

        static short window(int x, int y, int z, int along, short body) {

            // Every seventh window slot is left as a body-coloured mullion.
            if (Math.floorMod(along, 7) == 0) return body;
            double h = CM.h3(along / 2, y / 5, 7, 311);
            return h < 0.3 ? CM.WINDOW : (h < 0.8 ? CM.WINDOW_DARK : CM.GRILLE);
        }

        @Override
        void solids(List<Solid> out) {
            double gx = 5376.0 + Math.cos(ac) * rc;
            double gz = -5936.0 + Math.sin(ac) * rc;
            // The full-height middle of the arc.
            out.add(new Solid(SLAB, 5376.0, -5936.0, 68, 68 + height,
                    rc - w, rc + w, ac - half * 0.7, ac + half * 0.7, 0,
                    style == 1 ? C_PALE : style == 2 ? C_DARK : C_HULL, C_AMBER, gx, gz));
            // The lower run over the whole arc.
            out.add(new Solid(SLAB, 5376.0, -5936.0, 68, 68 + height * 0.6,
                    rc - w, rc + w, ac - half, ac + half, 0,
                    style == 1 ? C_PALE : style == 2 ? C_DARK : C_HULL, 0, gx, gz));
        }
    }

    // Monuments

    /** A square obelisk tapering to an amber tip. */
    static final class Obelisk extends ChronopolisPlan.Piece {

        final int cx, cz, base, height;

        Obelisk(int cx, int cz, int base, int height) {

            // The height is capped at 184, so the tip at 68 + height stays at or below 252.
            this.cx = cx; this.cz = cz; this.base = base; this.height = Math.min(height, 184);
            bounds(cx - base - 2, cz - base - 2, cx + base + 2, cz + base + 2);
        }

        @Override
        void build(ChronoBuf b) {

            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++) {
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {

                    int du = Math.abs(x - cx), dv = Math.abs(z - cz);
                    int d = Math.max(du, dv); // square section, hard corners

                    if (d <= base + 2) {
                        b.set(x, 69, z, d == base + 2 ? CM.TRIM : CM.DARK);
                    }
                    for (int y = 70; y <= 68 + height; y++) {
                        double t = (double) (y - 68) / height;
                        double half = base * (1 - 0.88 * t) + 0.3;
                        // The half-width only shrinks as y rises, so once a column falls outside
                        // it, no higher block can be inside.
                        if (d > half) break;

                        boolean shell = d > half - 1.0;
                        short m = CM.DARK;
                        if (shell) {
                            // Channel stripes down the middle of each face; glyph bands every 24 blocks.
                            boolean stripe = Math.min(du, dv) == 0;
                            m = stripe
                                    ? ((y - 68) % 10 < 2 ? CM.CHANNEL : CM.TRIM)
                                    : ((y - 68) % 24 == 12 ? CM.GLYPH : CM.HULL);
                        }
                        // This is set after the shell choice, so the top two rows are always
                        // amber, inside and out.
                        if (y >= 68 + height - 1) m = CM.AMBER; // the tip
                        b.set(x, y, z, m);
                    }
                }
            }
        }

        @Override
        void solids(List<Solid> out) {
            out.add(new Solid(FRUSTUM, cx + 0.5, cz + 0.5, 68, 68 + height, base * 1.25, base * 0.2,
                    Math.PI / 4, 0, 4, C_DARK, 0, cx, cz));
        }
    }

    /** An elliptical arch standing across an avenue. */
    static final class Arch extends ChronopolisPlan.Piece {

        final double du, dv; // the avenue's direction
        final double r0, span, rise;
        final double ang;
        final int thick;

        Arch(int avenue, double r0, double span, double rise, int thick) {

            double[] d = ChronopolisPlan.avenueDir(avenue);
            this.du = d[0]; this.dv = d[1]; this.ang = Math.atan2(dv, du);
            this.r0 = r0; this.span = span;
            // The rise is capped so the outer curve, rise + thick + 2 above 68, stays under 254.
            this.rise = Math.min(rise, 186 - thick - 2);
            this.thick = thick;

            double cu = du * r0, cv = dv * r0;
            double ex = Math.abs(dv) * span + Math.abs(du) * thick + 8;
            double ez = Math.abs(du) * span + Math.abs(dv) * thick + 8;
            bounds((int) Math.floor(5376.0 + cu - ex), (int) Math.floor(-5936.0 + cv - ez),
                    (int) Math.ceil(5376.0 + cu + ex), (int) Math.ceil(-5936.0 + cv + ez));
        }

        /** Height of the arch's soffit at an along-span offset. */
        double yAt(double s) {
            double t = Math.min(1, Math.abs(s) / span);
            return 68 + rise * Math.sqrt(Math.max(0, 1 - t * t));
        }

        @Override
        void build(ChronoBuf b) {

            double band = thick + 2;
            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++) {
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {

                    double u = x + 0.5 - 5376.0, v = z + 0.5 + 5936.0;
                    double along = Math.abs(u * du + v * dv - r0);
                    double s = -u * dv + v * du;            // position along the span
                    double as = Math.abs(s);
                    if (along > thick + 0.5 || as > span + band + 0.5) continue;

                    double so = span + band, ro = rise + band;
                    double to = as / so;
                    if (to > 1) continue;
                    // yo is the outer ellipse, widened by band in both span and rise. yi is the
                    // soffit. Beyond the span the soffit is taken as the world floor, so the legs
                    // run down through the deep.
                    int yo = (int) Math.floor(68 + ro * Math.sqrt(1 - to * to));
                    int yi = as >= span ? -184 : (int) Math.ceil(yAt(s));
                    boolean edge = along > thick - 0.6;

                    for (int y = Math.max(-183, yi); y <= Math.min(254, yo); y++) {
                        boolean under = y <= yi + 1 && as < span;
                        boolean over = y >= yo - 1;

                        short m;
                        if (under && !edge) {
                            // The underside: windows with trim every third pair.
                            m = Math.floorMod((int) Math.floor(s / 2), 3) != 0 ? CM.WINDOW : CM.TRIM;
                        } else if (edge && !under && !over && Math.abs(y - yi - (yo - yi) / 2) <= 0
                                && yo - yi >= 3) {
                            m = CM.GLYPH; // a glyph line halfway up each face
                        } else if (edge) {
                            m = (over || under) ? CM.BRONZE : CM.HULL;
                        } else {
                            m = over && Math.floorMod((int) Math.floor(s / 3), 5) == 0
                                    ? CM.AMBER : CM.HULL;
                        }
                        b.set(x, y, z, m);
                    }
                }
            }
        }

        @Override
        void solids(List<Solid> out) {
            double x = 5376.0 + du * r0, z = -5936.0 + dv * r0;
            out.add(new Solid(ARCH, x, z, 68, 68 + rise + 0.5, span + 0.5, thick + 1, ang, thick - 0.5,
                    0, C_DARK, C_BLUE, x, z));
        }
    }

    // City machines

    /** A ring hung around the city centre, held up on legs or on spokes from a hub. */
    static final class Halo extends ChronopolisPlan.Piece {

        final int y, h, spokes;
        final double rIn, rOut, rHub;
        final boolean legs;

        Halo(int y, int h, double rIn, double rOut, int spokes, double rHub, boolean legs) {

            this.y = y; this.h = h; this.rIn = rIn; this.rOut = rOut; this.spokes = spokes;
            this.rHub = rHub; this.legs = legs;
            int r = (int) rOut + 2;
            bounds(5376 - r, -5936 - r, 5376 + r, -5936 + r);
        }

        @Override
        void build(ChronoBuf b) {

            double mid = (rIn + rOut) / 2;
            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++) {
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {

                    double u = x + 0.5 - 5376.0, v = z + 0.5 + 5936.0;
                    double r = Math.sqrt(u * u + v * v);
                    if (r > rOut + 0.3) continue;

                    double a = Math.atan2(v, u);
                    // The spokes are centred half a step off angle 0, and off is the angle to the
                    // nearest one. This divides by spokes, so a halo with 0 spokes would make the
                    // step infinite.
                    double step = Math.PI * 2 / spokes;
                    double off = CM.wrap(a - (Math.round((a - step / 2) / step) * step + step / 2));
                    double lat = Math.abs(Math.sin(off)) * r; // distance off the nearest spoke

                    if (r >= rIn - 0.3) {
                        // The rim.
                        for (int k = 0; k < h; k++) {
                            boolean outer = r > rOut - 1.0, inner = r < rIn + 0.7;
                            short m;
                            if (k == 0) {
                                m = (Math.abs(r - mid) < 0.7 && Math.floorMod((int) Math.floor(a * mid / 2), 4) == 0)
                                        ? CM.CHANNEL : CM.TRIM;
                            } else if (k == h - 1) {
                                m = (outer || inner) ? CM.BRONZE : CM.DARK; // walkable roof
                            } else if (outer) {
                                m = (k == h / 2 || (h >= 6 && k == h / 2 + 1)) ? CM.GLYPH : CM.DARK;
                            } else if (inner) {
                                m = (k == h / 2)
                                        ? (Math.floorMod((int) Math.floor(a * rIn / 2), 3) == 0 ? CM.WINDOW : CM.WINDOW_DARK)
                                        : CM.HULL;
                            } else {
                                m = CM.DARK;
                            }
                            b.set(x, y + k, z, m);
                        }

                        // Legs down to the deck so the ring is actually held up.
                        if (legs && lat < 2.6 && Math.abs(r - mid) < 2.6) {
                            for (int yy = 69; yy < y; yy++) {
                                boolean shell = lat > 1.5 || Math.abs(r - mid) > 1.5;
                                b.set(x, yy, z, shell
                                        ? ((yy - 68) % 8 == 0 ? CM.TRIM
                                        : ((lat < 0.6 || Math.abs(r - mid) < 0.6) && (yy - 68) % 8 == 4
                                        ? CM.AMBER : CM.DARK)) : CM.DARK);
                            }
                        }
                    } else if (!legs && r >= rHub) {
                        // Spokes from the hub out to the rim.
                        if (lat < 1.6) {
                            b.set(x, y + h / 2, z, CM.TRIM);
                            b.set(x, y + h / 2 - 1, z, lat < 0.6 && Math.floorMod((int) r, 6) == 0
                                    ? CM.CHANNEL : CM.DARK);
                        }
                    }
                }
            }
        }

        @Override
        void solids(List<Solid> out) {
            out.add(new Solid(RING, 5376.0, -5936.0, y + 0.5, y + h - 0.5,
                    rIn + 1, rOut - 1, 0, 0, 32, C_DARK, C_BLUE,
                    5376.0, -5936.0));
        }
    }

    /** A shaft rising from the floor of the deep, with toothed terraces and a lamp mast on top. */
    static final class DeepTower extends ChronopolisPlan.Piece {

        final int cx, cz, maxR, top;
        final int style;
        final double shaft;

        DeepTower(int cx, int cz, int maxR, int top, int style) {

            this.cx = cx; this.cz = cz; this.maxR = maxR; this.top = top; this.style = style;
            this.shaft = Math.max(3, maxR * 0.42);
            bounds(cx - maxR - 4, cz - maxR - 4, cx + maxR + 4, cz + maxR + 4);
        }

        @Override
        void build(ChronoBuf b) {
            short body = CM.body(style);

            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++) {
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {

                    double du = x - cx, dv = z - cz;
                    double d = Math.sqrt(du * du + dv * dv);
                    double a = Math.atan2(dv, du);
                    if (d > maxR + 3) continue;

                    int arc = (int) Math.floor((a + Math.PI) * shaft);

                    // The shaft wall, from the floor of the deep up to the top.
                    if (d <= shaft + 0.3) {
                        boolean shell = d > shaft - 1.3;
                        for (int y = -183; y <= top; y++) {
                            if (shell) {
                                int k = Math.floorMod(y, 8);
                                b.set(x, y, z, Math.floorMod(arc, 6) == 0 ? (k < 2 ? CM.CHANNEL : CM.TRIM)
                                        : k == 0 ? CM.BRONZE
                                        : k == 4 ? (CM.h3(arc / 2, y, cx, 421) < 0.35 ? CM.WINDOW : CM.WINDOW_DARK)
                                        : body);
                            }
                        }
                    }

                    // Terraces every 26 blocks, alternating narrow and wide, and a full-width top.
                    int n = Math.max(2, (top + 184) / 26);
                    for (int i = 0; i <= n; i++) {
                        int y = i == n ? top - 1 : -170 + i * 26 + Math.floorMod(cx + cz, 9);
                        // Terraces phased above the top are skipped, so the shaft never gets a
                        // terrace hanging over its own end.
                        if (y > top - 1) continue;
                        double R = i == n ? maxR : maxR * ((i & 1) == 0 ? 0.6 : 0.85);
                        double t2 = ((int) Math.floor((a + Math.PI) * R / 4) & 1) == 0 ? 1.8 : 0;
                        if (d > R + t2) continue;
                        boolean rim = d > R + t2 - 1.3 || (t2 == 0 && d > R - 1.3);
                        if (d <= R - 2.5 || i == n) {
                            b.set(x, y - 1, z, CM.h(x, z, 422 + i) < 0.04 ? CM.AMBER : CM.DARK);
                        }
                        b.set(x, y, z, rim ? CM.TRIM : CM.DARK);
                        b.set(x, y + 1, z, rim ? (i == n ? CM.GLYPH : (i & 1) == 0 ? CM.RIM : CM.WINDOW) : CM.DARK);
                        b.set(x, y + 2, z, rim ? CM.TRIM
                                : i == n && Math.abs(d - R * 0.5) < 0.7 ? CM.CHANNEL
                                : (Math.floorMod((int) d, 5) == 0 ? CM.TRIM : CM.ROAD2));
                    }

                    // The lamp mast.
                    if (d <= 1.3) {
                        for (int y = top + 2; y <= top + 9; y++) {
                            b.set(x, y, z, y >= top + 8 ? CM.LIGHT : CM.TRIM);
                        }
                    }

                    // A stepped bronze foot on the floor of the deep.
                    if (d <= shaft + 5) {
                        for (int y = -183; y <= -179; y++) {
                            if (d <= shaft + 5 - (y + 183)) {
                                b.set(x, y, z, CM.BRONZE);
                            }
                        }
                    }
                }
            }
        }
    }

    /** A free-floating toothed disc with a lit underside. */
    static final class FloatDisc extends ChronopolisPlan.Piece {

        final int cx, cz, y, R;

        FloatDisc(int cx, int cz, int y, int R) {

            this.cx = cx; this.cz = cz; this.y = y; this.R = R;
            bounds(cx - R - 3, cz - R - 3, cx + R + 3, cz + R + 3);
        }

        @Override
        void build(ChronoBuf b) {

            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++) {
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {

                    double du = x - cx, dv = z - cz;
                    double d = Math.sqrt(du * du + dv * dv);
                    double a = Math.atan2(dv, du);
                    double t2 = ((int) Math.floor((a + Math.PI) * R / 4) & 1) == 0 ? 1.6 : 0;
                    if (d > R + t2) continue;

                    boolean rim = d > R + t2 - 1.3 || (t2 == 0 && d > R - 1.3);
                    b.set(x, y + 2, z, rim ? CM.TRIM
                            : Math.abs(d - R * 0.6) < 0.7 ? CM.CHANNEL
                            : (Math.floorMod((int) d, 4) == 0 ? CM.TRIM : CM.ROAD2));
                    b.set(x, y + 1, z, rim ? CM.RIM : CM.DARK);
                    if (d <= R - 2) {
                        b.set(x, y, z, d < R * 0.3 ? CM.LIGHT
                                : Math.floorMod((int) d, 3) == 0 ? CM.TRIM : CM.HULL);
                    }
                    if (d <= R * 0.5) {
                        b.set(x, y - 1, z, d < R * 0.2 ? CM.LIGHT : CM.BRONZE);
                    }
                    // A mast with a lamp on the larger discs.
                    if (d <= 1.2 && R >= 8) {
                        for (int yy = y + 3; yy <= y + 3 + R / 2; yy++) {
                            b.set(x, yy, z, yy == y + 3 + R / 2 ? CM.AMBER : CM.TRIM);
                        }
                    }
                }
            }
        }

        @Override
        void solids(List<Solid> out) {
            // Discs at or below the deck level are left out of the drawn solids.
            if (y > 68) {
                out.add(new Solid(FRUSTUM, cx + 0.5, cz + 0.5, y, y + 3, R - 2, R, 0, 0, 10,
                        C_DARK, C_BLUE, cx, cz));
            }
        }
    }

    /** A standing caped figure on a round plinth, modelled as a distance field of capsules. */
    static final class Statue extends ChronopolisPlan.Piece {

        final int cx, cz, height, facing;

        Statue(int cx, int cz, int height, int facing) {

            this.cx = cx; this.cz = cz; this.height = height; this.facing = facing;
            int e = (int) (height * 0.3) + 3;
            bounds(cx - e, cz - e, cx + e, cz + e);
        }

        /** Signed distance from a point to a capsule from a to b with radius r. */
        static double cap(double px, double py, double pz, double ax, double ay, double az,
                          double bx, double by, double bz, double r) {
            double bax = bx - ax, bay = by - ay, baz = bz - az;
            double pax = px - ax, pay = py - ay, paz = pz - az;
            // h is clamped to [0, 1], so the nearest point stays on the segment. The two ends make
            // the capsule's round caps. Endpoints that coincide would divide by zero.
            double h = Math.max(0, Math.min(1,
                    (pax * bax + pay * bay + paz * baz) / (bax * bax + bay * bay + baz * baz)));
            double dx = pax - bax * h, dy = pay - bay * h, dz = paz - baz * h;
            return Math.sqrt(dx * dx + dy * dy + dz * dz) - r;
        }

        /**
         * Distance to the figure in unit space, and in {@code part[0]} which material it is:
         * 0 body, 1 bronze fittings, 2 eyes, 3 cape.
         */
        static double figure(double x, double y, double z, int[] part) {
            double legs = Math.min(cap(x, y, z, -0.13, 0.05, 0, -0.13, 0.92, 0, 0.125),
                    cap(x, y, z, 0.13, 0.05, 0, 0.13, 0.92, 0, 0.125));
            double torso = cap(x, y, z, 0, 1.0, 0, 0, 1.4, 0, 0.25);
            double shoulders = cap(x, y, z, -0.3, 1.47, 0, 0.3, 1.47, 0, 0.14);
            double arms = Math.min(Math.min(cap(x, y, z, -0.36, 1.42, 0.02, -0.34, 1.18, 0.16, 0.105),
                            cap(x, y, z, 0.36, 1.42, 0.02, 0.34, 1.18, 0.16, 0.105)),
                    Math.min(cap(x, y, z, -0.34, 1.18, 0.18, 0.2, 1.22, 0.27, 0.1),
                            cap(x, y, z, 0.34, 1.16, 0.2, -0.2, 1.12, 0.29, 0.1)));
            double head = cap(x, y, z, 0, 1.72, 0, 0, 1.82, 0, 0.17);
            // The cape is a box slab behind the figure that widens and moves back as y falls. It
            // spans y 0.08 to 1.5.
            double cape = Math.max(Math.max(Math.abs(x) - (0.3 + 0.08 * (1.5 - y)),
                            Math.abs(z + 0.25 + 0.06 * (1.5 - y)) - 0.05),
                    Math.max(y - 1.5, 0.08 - y));
            double d = Math.min(Math.min(Math.min(legs, torso), Math.min(shoulders, arms)), Math.min(head, cape));
            // The part is found by exact equality with the winning distance. The cape is checked
            // first, so it wins ties.
            part[0] = d == cape ? 3
                    : d == head && z > 0.07 && y > 1.66 && y < 1.84 && Math.abs(x) < 0.1 ? 2
                    : d == shoulders || (d == torso && y > 1.02 && y < 1.1) || (d == legs && y < 0.3) ? 1
                    : 0;
            return d;
        }

        @Override
        void build(ChronoBuf b) {

            // The figure is about 1.95 units tall, so this makes it fill the requested height in
            // blocks.
            double s = height / 1.95;
            int[] part = new int[1];
            int pr = (int) (height * 0.2);
            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++) {
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {

                    double du = x + 0.5 - (cx + 0.5), dv = z + 0.5 - (cz + 0.5);
                    double d = Math.sqrt(du * du + dv * dv);

                    // The stepped plinth, with a glyph band round the top tier.
                    if (d <= pr + 2) {
                        int h = d <= pr ? 7 : (d <= pr + 1 ? 4 : 2);
                        for (int y = 69; y <= 68 + h; y++) {
                            b.set(x, y, z, d > pr - 1.2 && d <= pr && (y == 72 || y == 73) ? CM.GLYPH
                                    : y == 68 + h ? CM.BRONZE : CM.HULL);
                        }
                    }

                    // Turn into the figure's own frame for its facing.
                    double lx = facing == 0 ? du : facing == 1 ? dv : facing == 2 ? -du : -dv;
                    double lz = facing == 0 ? dv : facing == 1 ? -du : facing == 2 ? -dv : du;
                    for (int y = 76; y <= Math.min(254, 76 + height); y++) {
                        // This samples the figure from 8 blocks above the deck, on top of the
                        // 7-block plinth.
                        double fy = (y - 68 - 8 + 0.5) / s;
                        // The signed distance is 0 or less inside the figure.
                        if (figure(lx / s, fy, lz / s, part) > 0) continue;
                        short m = part[0] == 2 ? CM.LIGHT
                                : part[0] == 1 ? CM.BRONZE
                                : part[0] == 3 ? CM.DARK
                                : (Math.floorMod(y, 9) == 0 ? CM.TRIM : CM.HULL);
                        b.set(x, y, z, m);
                    }
                }
            }
        }

        @Override
        void solids(List<Solid> out) {
            out.add(new Solid(FRUSTUM, cx + 0.5, cz + 0.5, 76, 76 + height * 0.75,
                    height * 0.12, height * 0.17, 0, 0, 6, C_HULL, 0, cx, cz));
            out.add(new Solid(FRUSTUM, cx + 0.5, cz + 0.5, 76 + height * 0.75, 76 + height,
                    height * 0.1, height * 0.07, 0, 0, 6, C_HULL, 0, cx, cz));
        }
    }

    /** The spire: a toothed platform with a tapering needle up to the build limit. */
    static final class Spire extends ChronopolisPlan.Piece {

        final int cx, cz, R;

        Spire(int cx, int cz, int R) {

            this.cx = cx; this.cz = cz; this.R = R;
            bounds(cx - R - 4, cz - R - 4, cx + R + 4, cz + R + 4);
        }

        /** The needle's radius at a height. */
        static double needle(int y) {
            // At y 68 the needle is 16.2 wide, and at y 254 (t = 1) it is 1.2.
            double t = (y - 68) / 186.0;
            return 15 * Math.pow(1 - t, 1.6) + 1.2;
        }

        @Override
        void build(ChronoBuf b) {

            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++) {
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {

                    double du = x - cx, dv = z - cz;
                    double d = Math.sqrt(du * du + dv * dv);
                    double a = Math.atan2(dv, du);
                    int arc = (int) Math.floor((a + Math.PI) * R / 6);
                    double tooth = (arc & 1) == 0 ? 3.0 : 0;

                    // The platform, with a bowl-shaped underside.
                    if (d <= R + tooth) {
                        boolean rim = d > R + tooth - 1.4 || (tooth == 0 && d > R - 1.4);
                        // The bowl is 14 blocks deep at the centre and rises to y 64 at the rim.
                        // For example, at d = R/2 it is 64 - 14·0.5^1.2, about 58.
                        int under = 64 - (int) (14 * Math.pow(Math.max(0, 1 - d / R), 1.2));
                        b.column(x, z, under + 1, 67, CM.DARK);
                        b.set(x, under, z, Math.floorMod((int) d, 8) == 0 ? CM.AMBER : CM.TRIM);
                        if (rim) {
                            b.set(x, 67, z, CM.RIM);
                            b.set(x, 65, z, CM.GLYPH);
                            b.set(x, 69, z, tooth > 0 ? CM.TRIM : CM.AIR);
                        }
                        b.set(x, 68, z, rim ? CM.BRONZE
                                : (Math.abs(d - 40) < 0.7 || Math.abs(d - 24) < 0.7)
                                ? (ChronopolisPlan.dash(a * d) ? CM.CHANNEL : CM.TRIM)
                                : Math.abs(Math.sin(a * 6)) * d < 0.7 ? CM.TRIM
                                : (Math.floorMod((int) d, 8) == 0 ? CM.TRIM : CM.ROAD2));
                    }

                    // The shaft below the platform.
                    if (d <= 15.3 && d > 13.6) {
                        for (int y = -183; y < 50; y++) {
                            b.set(x, y, z, ChronopolisPlan.clad(x, y, z, a, 40.0));
                        }
                    }

                    // The needle, with collars every 34 blocks on its lower part.
                    for (int y = 69; y <= 254; y++) {
                        double rn = needle(y);
                        int hy = y - 68;
                        // The collars are the top 4 of every 34 rows, and only in the lower 150
                        // rows.
                        boolean collar = hy % 34 >= 30 && hy < 150;
                        double rr = rn + (collar ? 3.5 : 0);
                        if (d > rr + 0.3) {
                            // Past a collar's reach, and far outside even a thinner needle, no
                            // higher row can be hit, so the loop stops.
                            if (!collar && d > rn + 4) break;
                            continue;
                        }
                        boolean shell = d > rr - 1.3;
                        short m = CM.DARK;
                        if (shell) {
                            int ar = (int) Math.floor((a + Math.PI) * rr / 2);
                            m = collar ? (hy % 34 == 32 ? CM.RIM : CM.BRONZE)
                                    : Math.abs(Math.sin(a * 2)) * d < 0.8 ? (hy % 6 < 2 ? CM.CHANNEL : CM.TRIM)
                                    : hy % 8 == 4 ? (CM.h3(ar / 2, y, 9, 431) < 0.4 ? CM.WINDOW : CM.WINDOW_DARK)
                                    : hy % 8 == 0 ? CM.TRIM : CM.HULL;
                        }
                        if (y >= 253) m = CM.LIGHT; // the tip
                        b.set(x, y, z, m);
                    }
                }
            }
        }

        @Override
        void solids(List<Solid> out) {
            out.add(new Solid(FRUSTUM, cx + 0.5, cz + 0.5, 64, 68, R - 2, R, 0, 0, 16, C_DARK, C_BLUE, cx, cz));
            int n = 6;
            for (int i = 0; i < n; i++) {
                int y0 = 68 + 186 * i / n;
                int y1 = 68 + 186 * (i + 1) / n;
                out.add(new Solid(FRUSTUM, cx + 0.5, cz + 0.5, y0, y1, needle(y0) - 0.5, needle(y1) - 0.5,
                        0, 0, 8, C_HULL, i % 2 == 0 ? C_AMBER : 0, cx, cz));
            }
        }
    }

    static void plan(ChronopolisPlan.Plan p, Random rng) {

        // Three halos, higher and narrower toward the centre.
        p.pieces.add(new Halo(126, 7, 198, 208, 16, 0, true));
        p.pieces.add(new Halo(186, 5, 120, 128, 8, 60, false));
        p.pieces.add(new Halo(232, 4, 68, 74, 8, 24, false));

        // Arches across the avenues.
        p.pieces.add(new Arch(0, 524, 92, 150, 4));
        p.pieces.add(new Arch(4, 330, 60, 124, 3));
        // One over each odd avenue.
        for (int i = 1; i < 8; i += 2) {
            p.pieces.add(new Arch(i, 408, 50, 112, 3));
        }
        p.pieces.add(new Arch(2, 480, 44, 96, 3));
        p.pieces.add(new Arch(6, 480, 44, 96, 3));

        // Four hoops, each with a lot kept clear round it.
        double[][] hoops = {
                {-176, 470, 0.35, 86}, {176, 470, -0.35, 86},
                {-330, -330, 0.8, 96}, {330, -330, -0.8, 96},
        };
        for (double[] h : hoops) {
            p.pieces.add(new Hoop(5376.0 + h[0], -5936.0 + h[1],
                    h[2], h[3], 6, 3));
            p.lots.add(new double[] {5376.0 + h[0], -5936.0 + h[1], 12});
        }

        // THE SPIRE, 440 blocks north of the centre.
        p.pieces.add(new Spire(5376, -6376, 62));
        p.lots.add(new double[] {5376.0, -6376.0, 68});

        // The statues from the site list, each with a lot round its plinth.
        for (int[] st : ChronopolisSite.STATUES) {
            p.pieces.add(new Statue(5376 + st[0], -5936 + st[1], st[2], st[3]));
            p.lots.add(new double[] {5376 + st[0], -5936 + st[1], st[2] * 0.22 + 3});
        }

        // ---- Towers: five concentric rows.

        double[][] rows = {
                // ring,  max radius, min height, max height
                {303, 34, 90, 150},
                {352, 20, 70, 124},
                {463, 30, 64, 116},
                {505, 18, 50, 92},
                {585, 14, 30, 62},
        };

        // Placed towers, as discs that later pieces must keep clear of.
        List<double[]> towers = new ArrayList<>();

        for (double[] row : rows) {
            double r = row[0];
            int maxR = (int) row[1];
            // The pitch is the angle one tower's footprint plus a 28-block gap takes up at this
            // ring. For example, at ring 303 with maxR 34 it is 96/303, about 0.317 rad, which
            // gives floor(2π/0.317) = 19 plots.
            double pitch = (2 * maxR + 28) / r;
            // The floor rounds down, so the plots are always at least one pitch apart and the last
            // slot never crowds the first.
            int n = (int) Math.floor(Math.PI * 2 / pitch);

            for (int i = 0; i < n; i++) {
                // Each plot sits at the middle of its angular slot, jittered by at most a tenth of
                // the pitch either way, so neighbouring plots never swap order round the ring.
                double a = (i + 0.5) * (Math.PI * 2 / n) + (rng.nextDouble() - 0.5) * 0.2 * pitch;
                double u = Math.cos(a) * r, v = Math.sin(a) * r;

                // Drawn before the checks, so every plot consumes the same random numbers.
                int rad = maxR - rng.nextInt(Math.max(1, maxR / 3));
                // The height, the style roll and the tower kind are all drawn before any
                // rejection, so whether a plot is skipped never shifts the random sequence for the
                // plots after it. Reordering these draws, or moving them below the checks,
                // reshuffles the whole city.
                int height = (int) (row[2] + rng.nextDouble() * (row[3] - row[2]));
                double roll = rng.nextDouble();

                int style = rng.nextInt(3);

                // Towers on the outer ring stand on the deck. Every other ring hangs over the deep
                // and gets an undercarriage and a spur.
                boolean grounded = r >= 540; // reaches the deck
                // 11.5 is taken as the avenue half-width here (nearestDeck uses the same figure).
                // Add the footprint and a 14-block margin, and no tower or its bounds ever reaches
                // an avenue.
                if (ChronopolisPlan.avenueDist(u, v) < 11.5 + maxR + 14) continue;
                // Hanging towers also keep clear of the 408 ring and must stay inside 538 at their
                // outer edge, so their undercarriage teeth (maxR + 9 + 2.2) stay over the deep.
                if (open(u, v, maxR + 14) || (!grounded && (
                        Math.abs(r - 408) < maxR + 22 || r + maxR + 13 > 538))) continue;
                // The spire stands at (0, -440) relative to the centre, and 62 is its platform
                // radius, so this keeps the tower footprint off the spire platform.
                if (Math.hypot(u - 0, v - (-440)) < 62 + maxR + 20) continue;

                // Skip any plot whose footprint would strike a hoop.
                int x = (int) Math.round(5376.0 + u);
                int z = (int) Math.round(-5936.0 + v);
                boolean clear = true;
                for (double[] h : hoops) {
                    double hu = 5376.0 + h[0] - x, hv = -5936.0 + h[1] - z;
                    // The tower centre is projected into the hoop's own frame: "al" runs through
                    // the hoop's thickness and "sd" runs across its face. The tower is clear if it
                    // is far enough off either axis.
                    double al = Math.abs(hu * Math.cos(h[2]) + hv * Math.sin(h[2]));
                    double sd = Math.abs(-hu * Math.sin(h[2]) + hv * Math.cos(h[2]));
                    clear &= al > maxR + 16 || sd > h[3] + maxR + 20;
                }
                // Every accepted tower is recorded with a radius of maxR + 12. Later rows, deep
                // towers and float discs all test against this same list, so the order of
                // placement decides which piece wins a contested spot.
                if (!clear || !free(towers, x, z, maxR + 13)) continue;

                if (grounded) {
                    // The outer row stands on the deck itself, with no undercarriage.
                    p.pieces.add(new DrumTower(x, z, rad, height, style, rng).grounded());
                } else {
                    p.pieces.add(roll < 0.4
                            ? new DiscTower(x, z, rad, height, style, rng)
                            : new DrumTower(x, z, rad, height, style, rng));
                    // A bridge to the nearest deck.
                    double[] to = nearestDeck(u, v);
                    // The spur starts at the tower's cell centre and skips its first maxR + 6
                    // blocks, so the bridge begins outside the tower's widest plate.
                    p.pieces.add(new Spur(
                            x + 0.5, z + 0.5,
                            5376.0 + to[0], -5936.0 + to[1],
                            maxR + 6));
                }
                p.lots.add(new double[] {x, z, maxR + 12});
                towers.add(new double[] {x, z, maxR + 12});
            }
        }

        // ---- Deep towers: shafts rising from the floor of the deep.

        double[][] deep = {
                {276, 14}, {338, 18}, {404, 16}, {436, 20}, {488, 18}, {528, 12},
        };
        for (double[] row : deep) {
            double r = row[0];
            int maxR = (int) row[1];
            double pitch = (2 * maxR + 26) / r;
            int n = (int) Math.floor(Math.PI * 2 / pitch);
            for (int i = 0; i < n; i++) {
                // The 0.3 offset, rather than 0.5, staggers deep-tower angles against the tower
                // rows.
                double a = (i + 0.3) * (Math.PI * 2 / n) + (rng.nextDouble() - 0.5) * 0.3 * pitch;
                double u = Math.cos(a) * r, v = Math.sin(a) * r;
                int x = (int) Math.round(5376.0 + u);
                int z = (int) Math.round(-5936.0 + v);

                // The random draws come before the checks here too, so rejected plots leave the
                // sequence for later plots unchanged. The top falls somewhere in -150 to 39.
                int top = -150 + rng.nextInt(190);

                // Drawn before the checks, so every plot consumes the same random numbers.
                int rad = maxR - rng.nextInt(5);

                int style = rng.nextInt(3);

                if (ChronopolisPlan.avenueDist(u, v) < 11.5 + rad + 4) continue;
                // A deep tower must fit wholly between radius 206 and 534, under the hanging
                // city's annulus.
                if (r - rad < 206 || r + rad > 534) continue;
                if (!free(towers, x, z, rad + 4)) continue;
                if (Math.hypot(u - 0, v - (-440)) < 22 + rad) continue;

                p.pieces.add(new DeepTower(x, z, rad, top, style));
                // Deep towers record rad + 3 rather than their full bounds margin, so float discs
                // may come closer to them than to the tower rows.
                towers.add(new double[] {x, z, rad + 3});
            }
        }

        // ---- Float discs: scattered through the void.

        for (int i = 0; i < 150; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            double r = 276 + rng.nextDouble() * 240;
            double u = Math.cos(a) * r, v = Math.sin(a) * r;
            int x = (int) Math.round(5376.0 + u);
            int z = (int) Math.round(-5936.0 + v);
            int rad = 6 + rng.nextInt(17);

            // Mostly deep-space discs, with a few hanging up in the sky over the city.
            boolean high = rng.nextDouble() < 0.22;
            // High discs sit at y 82 to 151, above the deck. Low discs sit at y -154 to 37, in the
            // deep.
            int y = high ? 82 + rng.nextInt(70) : -154 + rng.nextInt(192);

            if (!free(towers, x, z, rad + 3)) continue;
            if (Math.hypot(u - 0, v - (-440)) < 62 + rad + 6) continue;
            // Discs low in the deep may go anywhere; higher ones keep out of the avenues,
            // the open ground and the 408 ring.
            if (y <= 28 || (ChronopolisPlan.avenueDist(u, v) >= 11.5 + rad + 6
                    && !open(u, v, rad + 6) && Math.abs(r - 408) >= rad + 14)) {
                p.pieces.add(new FloatDisc(x, z, y, rad));
                towers.add(new double[] {x, z, rad + 2});
            }
        }
    }

    /** True if a disc of radius {@code rad} at (x, z) overlaps none of the taken discs. */
    static boolean free(List<double[]> taken, int x, int z, double rad) {
        for (double[] t : taken) {
            if (Math.hypot(x - t[0], z - t[1]) < t[2] + rad) return false;
        }
        return true;
    }

    /** The ring or avenue deck point nearest a point, relative to the city centre. */
    static double[] nearestDeck(double u, double v) {
        double r = Math.sqrt(u * u + v * v);
        double best = 1e9, tu = u, tv = v;
        // These radii are the ring decks a spur may land on. The point is projected straight out
        // onto the nearest one.
        for (double rr : new double[] {250, 403, 413, 542}) {
            if (Math.abs(r - rr) < best) {
                best = Math.abs(r - rr);
                tu = u / r * rr;
                tv = v / r * rr;
            }
        }
        for (int i = 0; i < 8; i++) {
            double[] d = ChronopolisPlan.avenueDir(i);
            double along = u * d[0] + v * d[1];
            // Avenues are only taken as decks beyond 252 from the centre.
            if (along < 252) continue;
            // The lateral gap is measured from the avenue edge at 11.5, with 2 subtracted. The
            // landing point is set 9.5 off the centre line on the tower's side.
            double lat = Math.abs(-u * d[1] + v * d[0]) - 11.5 + 2;
            if (lat < best) {
                best = lat;
                double side = Math.signum(-u * d[1] + v * d[0]);
                tu = d[0] * along - d[1] * side * 9.5;
                tv = d[1] * along + d[0] * side * 9.5;
            }
        }
        return new double[] {tu, tv};
    }

    /** True if the point, or any of eight points {@code margin} away, lies in a parade or field. */
    static boolean open(double u, double v, double margin) {
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            if (ChronopolisSite.inParade(u + Math.cos(a) * margin, v + Math.sin(a) * margin)
                    || ChronopolisSite.inField(u + Math.cos(a) * margin, v + Math.sin(a) * margin)) {
                return true;
            }
        }
        // Sampling eight compass points at the margin approximates a disc test against parades and
        // fields.
        return ChronopolisSite.inParade(u, v) || ChronopolisSite.inField(u, v);
    }

    /** Every planned piece, as solids. */
    public static List<Solid> solids() {
        List<Solid> out = new ArrayList<>();
        for (ChronopolisPlan.Piece p : ChronopolisPlan.plan().pieces) p.solids(out);
        return out;
    }
}
