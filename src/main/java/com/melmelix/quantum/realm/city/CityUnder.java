/*
 * Fills one 16 by 16 buffer column (origin buf.x0, buf.z0) with the structures that stand around
 * the world point (4150, -4900): the spindle with its lift shaft and station levels, the ring of
 * towers, the low bridges, the industry belt and the outer rises. Each builder reads only constant
 * tables and the buffer it writes, checks whether its footprint reaches the buffer, and clips its
 * loops to buf.x0..x0+15 and buf.z0..z0+15, so any buffer can be built on its own. Later builders
 * overwrite earlier blocks, so the call order in build decides which structure wins where they
 * overlap.
 */
package com.melmelix.quantum.realm.city;

import com.melmelix.quantum.realm.chronopolis.ChronoBuf;

/**
 * Structures around the city centre: the central spindle with its lift tube,
 * a ring of sky towers, low bridges at the station levels, an industry belt
 * and the outer rises.
 */
final class CityUnder {
    /**
     * Static-only holder; never instantiated.
     */
    private CityUnder() {
    }

    /**
     * The order matters: lowBridges must run after towers, because passage carves tunnels through
     * tower walls that towers would otherwise fill in again. The railing gaps drawn in spindle use
     * the same TOWERS and bridged test as lowBridges, so the gaps line up with the bridges.
     */
    static void build(ChronoBuf buf) {
        spindle(buf);
        towers(buf);
        lowBridges(buf);
        industry(buf);
        rises(buf);
    }

    // ---- die Erhebungen --------------------------------------------------

    static final int[][] RISES = com.melmelix.quantum.realm.city.CitySite.RISE_HINT;

    /** Sektoranzahl und Bandhöhe der Spindelwülste. */
    static final int SSEC = 14, SBAND = 13;

    /**
     * Each RISES row is read as [angle in degrees, distance from the spindle axis, half width, top
     * height, style 0, 1 or 2]. The centre is the polar point rounded down. For example, angle 0
     * and distance 300 give rx = 4450 and rz = -4900.
     */
    static void rises(ChronoBuf buf) {
        for (int ri = 0; ri < RISES.length; ri++) {
            int[] rh = RISES[ri];
            double ang = Math.toRadians(rh[0]);
            double ca = Math.cos(ang), sa = Math.sin(ang);
            int rx = 4150 + (int) Math.floor(ca * rh[1]);
            int rz = -4900 + (int) Math.floor(sa * rh[1]);
            // The deck walk from the spindle at radius 186.5 to the near face of the rise comes
            // before the hits test. A buffer that only the walkway crosses still gets its deck.
            int half = rh[2], top = rh[3], style = rh[4];
            // Deck-Steg von der Spindel zur Erhebung
            CityKit.walk(buf, 4150.0 + ca * 186.5, -4900.0 + sa * 186.5, 96,
                    rx + .5 + ca * (half - 1), rz + .5 + sa * (half - 1), 96, 1.6, XM.DECK, true, false);
            if (!CityKit.hits(buf, rx, rz, half + 4)) continue;

            // The trim cycles by index. For ri = 4: 4 % 3 = 1 gives DARK skin and NEON_C, and 4 %
            // 4 = 0 gives WIN windows.
            short skin = (ri % 3 == 0) ? XM.HULL : XM.DARK;
            short win = (ri % 4 == 1) ? XM.WIN_BLUE : XM.WIN;
            short neon = ri % 3 == 0 ? XM.NEON_M : ri % 3 == 1 ? XM.NEON_C : XM.NEON_G;

            // The margin of 3 beyond the half width covers the round style, whose radius can grow
            // by 1.3 past half.
            for (int x = Math.max(buf.x0, rx - half - 3); x <= Math.min(buf.x0 + 15, rx + half + 3); x++)
                for (int z = Math.max(buf.z0, rz - half - 3); z <= Math.min(buf.z0 + 15, rz + half + 3); z++) {
                    int dx = Math.abs(x - rx), dz = Math.abs(z - rz);
                    // sq is the Chebyshev distance, used for the square styles. eu is the
                    // Euclidean distance, used for the round style.
                    int sq = Math.max(dx, dz);
                    double eu = Math.hypot(x - rx, z - rz);
                    // y from top+1 to top+14 is the crown. Only the centre column and, for the
                    // round style, a neon ring at top+3 are set there.
                    for (int y = 7; y <= top + 14; y++) {
                        int h = top - y;
                        if (y > top) { // Krone
                            if (dx == 0 && dz == 0)
                                buf.set(x, y, z, y == top + 14 ? neon : y > top + 8 ? XM.ROD : XM.RIB);
                            else if (style == 1 && y == top + 3
                                    && eu >= half - 2.2 && eu < half - 1.2)
                                buf.set(x, y, z, neon);
                            else if (style == 1 && y <= top + 3 && sq == 0)
                                buf.set(x, y, z, XM.RIB);
                            // The crown cells never reach the body logic below.
                            continue;
                        }
                        boolean in, edge;
                        // The round radius is half + 0.3. It shrinks by 2 in the top 10 blocks and
                        // bulges by 1 on a two-block band every 30 blocks from y = 6. For half =
                        // 12 and y = 66, (66 - 6) % 30 = 0, so hh = 13.3 and the wall is the shell
                        // with eu > 12.1.
                        if (style == 1) { // rund
                            double hh = half + 0.3 - (h < 10 ? 2 : 0) + ((y - 6) % 30 < 2 ? 1 : 0);
                            in = eu <= hh;
                            edge = eu > hh - 1.2;
                        } else if (style == 2) { // Megabau
                            int hw = half - (h < 14 && x < rx ? 0 : 0);
                            // The slot is a 3-wide cut along dz <= 1. It is solid only on the rows
                            // where floorMod(y, 24) <= 2, which leaves a crossbar every 24 blocks.
                            // The half with z < rz stops 16 blocks lower. dz == 2 counts as edge
                            // so the cut gets a lined wall.
                            boolean slot = dz <= 1 && Math.floorMod(y, 24) > 2;
                            boolean flank = z < rz;
                            int cap = flank ? top - 16 : top;
                            in = sq <= hw && !slot && y <= cap;
                            edge = sq == hw || dz == 2 || y == cap || slot;
                        } else { // Blocksturm, leicht verjüngt
                            // The block tower tapers: half-4 in the top 12 blocks, half-2 down to
                            // 40 below the top, and full width beneath. The setback rows h == 0,
                            // 12 and 40 are treated as edge so each one becomes a solid facade
                            // slab.
                            int hw = h < 12 ? half - 4 : h < 40 ? half - 2 : half;
                            in = sq <= hw;
                            edge = sq == hw || h == 0 || h == 12 || h == 40;
                        }
                        if (!in) continue;
                        // The lobby occupies y 97..100. Its inside is hollowed out, while the deck
                        // at 96 and the light ceiling at 101 stay.
                        boolean lobby = y > 96 && y <= 100; // Lobby
                        if (lobby && !edge) {
                            buf.set(x, y, z, XM.AIR);
                            continue;
                        } else if (lobby && Math.abs((x - rx) * -sa + (z - rz) * ca) < 1.6
                                && (x - rx) * ca + (z - rz) * sa > 0) {
                            buf.set(x, y, z, XM.AIR); // Stichstraße mittig
                            continue;
                        }
                        // Cells inside the body are written only at 96 (deck), 101 (lamps on a 3
                        // by 3 grid, DARK between) and every 16th level (floor slabs). Everything
                        // else is left as it was.
                        if (!edge) {
                            if (y == 96 || y == 101) { // Decken / Lobby-Licht
                                buf.set(x, y, z, y == 96 ? XM.DECK
                                        : (dx % 3 == 0 && dz % 3 == 0) ? XM.LAMP : XM.DARK);
                            } else if (Math.floorMod(y, 16) == 0) {
                                buf.set(x, y, z, XM.DARK); // Boden
                            }
                            continue;
                        }
                        // Außenhaut
                        int seg = style == 1 ? (int) Math.floor(Math.atan2(z - rz, x - rx) * half)
                                : (dx >= dz ? z : x);
                        short mat;
                        // Every 30 blocks from y = 6, a RIB row is followed by a neon row. These
                        // bands line up with the radius bulge of the round style.
                        if (Math.floorMod(y - 6, 30) < 2) {
                            mat = Math.floorMod(y - 6, 30) == 0 ? XM.RIB : neon;
                        } else if (style != 1 && Math.floorMod(seg, 5) == 0) {
                            mat = XM.RIB;
                        } else if (style == 0 && dx == dz) {
                            mat = XM.RIB;
                        } else if (Math.floorMod(y, 3) == 1) {
                            double p = 0.35 + 0.4 * XM.h(ri, Math.floorDiv(y, 12), 55L);
                            mat = XM.h3(seg, y, ri, 56L) < p ? win : XM.WIN_DARK;
                        } else if (y > 104 && y < top - 14 && Math.floorMod(seg, 5) == 2
                                && Math.floorMod(y, 40) > 22
                                && (dx >= dz) == (ri % 2 == 0)) {
                            mat = XM.SIGN;
                        } else {
                            mat = skin;
                        }
                        buf.set(x, y, z, mat);
                    }
                }
        }
    }

    // ---- Spindel ---------------------------------------------------------

    static final int[][] SAUCERS = com.melmelix.quantum.realm.city.CitySite.SAUCER_HINT;

    /** Spindelaußenradius je Höhe. */
    static double baseR(int y) {
        // Below -150 the base flares by 0.3 per block. It stays at 24 up to y = 62, then widens
        // linearly, reaching 24 + 34 * 0.647 = 46 at y = 96.
        if (y <= -150) return 30 + (-150 - y) * 0.3;
        if (y <= 62) return 24;
        if (y <= 96) return 24 + (y - 62) * 0.6470588235294118;
        // Above the main station deck the spindle narrows to 13. Rings of radius 15 are two blocks
        // high every 24 blocks. Each SAUCERS row [centre height, radius] adds a disk that falls
        // off with d squared. For d = 2 the radius is sc[1] - 3.6, and it vanishes beyond d = 3.
        if (y <= 196) {
            double r = 13 + (((y - 96) % 24) < 2 ? 2 : 0);
            for (int[] sc : SAUCERS) {
                int d = Math.abs(y - sc[0]);
                if (d <= 3) r = Math.max(r, sc[1] - d * d * 0.9);
            }
            return r;
        }
        // The top flares by about 1.64 per block. At y = 209 that gives 13 + 13 * 1.643 = 34.4,
        // inside the 47-block limit of spindle.
        return 13 + (y - 196) * 1.6428571428571428;
    }

    /**
     * A stop covers seven levels, s..s+6: the floor, five clear rows and the ceiling. The first
     * STOPS entry whose window holds y wins. Integer.MIN_VALUE means no station at this height.
     */
    static int stopAt(int y) {
        for (int s : com.melmelix.quantum.realm.city.CitySite.STOPS)
            if (y >= s && y <= s + 6) return s;
        return Integer.MIN_VALUE;
    }

    /** Wulstradius - nie auf einer Haltestelle. */
    static double radius(int y, int sector, double frac) {
        // Bulges exist only from -149 to 57, in 13-block bands counted from -150.
        double r = baseR(y);
        if (y <= -150 || y >= 58) return r;
        int band = Math.floorDiv(y + 150, 13);
        int y0 = -150 + band * 13;
        boolean free = true;
        // A band is skipped when any station window s..s+6 comes within one block of y0..y0+13.
        // This keeps bulges from closing off the station halls.
        for (int s : com.melmelix.quantum.realm.city.CitySite.STOPS) free &= (s + 7) < y0 || s > y0 + 13 + 1;
        if (!free) return r;
        // A per sector and band hash below 0.5 selects a bulge. Further hashes fix its top (y0+5
        // up to y0+11), its angular half width around the sector middle (0.30 upward) and its
        // extra radius (4 upward).
        double h = XM.h(sector, band, 31L);
        if (h >= 0.5) return r;
        int top = y0 + 5 + (int) (XM.h(sector, band, 32L) * 7);
        double width = 0.30 + XM.h(sector, band, 33L) * 0.20;
        if (y >= y0 + 1 && y <= top && Math.abs(frac - 0.5) < width)
            r += 4 + XM.h(sector, band, 34L) * 8;
        return r;
    }

    static void spindle(ChronoBuf buf) {
        // The footprint is tested with radius 48. Columns beyond 47 from the axis are skipped.
        if (!CityKit.hits(buf, 4150.0, -4900.0, 48.0)) return;
        for (int x = buf.x0; x < buf.x0 + 16; x++)
            for (int z = buf.z0; z < buf.z0 + 16; z++) {
                int dx = x - 4150, dz = z - -4900;
                double u = dx + .5, v = dz + .5;
                double rr = Math.sqrt(u * u + v * v);
                if (rr > 48 - 1.0) continue;
                double ang = CityKit.ang(u, v);
                // The full turn is split into SSEC sectors; frac is the position within the
                // sector, 0..1, which radius uses to centre the bulge.
                double ss = ang / (2 * Math.PI) * SSEC;
                int sec = (int) Math.floor(ss);
                double frac = ss - sec;
                // arc is an angular index, ang * 12, that shell uses for its window and rib
                // patterns.
                int arc = (int) Math.floor(ang * 24.0 / 2.0);
                // The 5 by 5 shaft is split into a 3 by 3 LIFT core and a one-block wall ring.
                // spoke marks the four axis lines, where the doors go. spokeZone is the 3-wide
                // band around them, where the station entrances go.
                boolean shaftCol = Math.abs(dx) <= 2 && Math.abs(dz) <= 2;
                boolean coreCol = Math.abs(dx) <= 1 && Math.abs(dz) <= 1;
                boolean spoke = dx == 0 || dz == 0;
                boolean spokeZone = Math.abs(dx) <= 1 || Math.abs(dz) <= 1;
                // Three radii roll upward (y-1, y, y+1), so radius is evaluated once per level.
                // skinNear also fires where the radius steps between levels, which gives the
                // horizontal ledges of a bulge a surface instead of leaving them open.
                double rPrev = radius(-184, sec, frac), rHere = radius(-183, sec, frac);
                for (int y = -183; y <= 209; y++) {
                    double rUp = radius(y + 1, sec, frac);
                    int stop = stopAt(y);
                    if (shaftCol && y > -110) {
                        if (coreCol) {
                            buf.set(x, y, z, XM.LIFT);
                        } else {
                            // Shaft doors are cleared at stop+1..stop+3 on the spoke cells, one on
                            // each side. (y & 7) == 0 equals floorMod(y, 8) == 0 for negative y as
                            // well, so neon rings fall every 8 blocks.
                            boolean door = stop != Integer.MIN_VALUE && y > stop && y <= stop + 3 && spoke;
                            buf.set(x, y, z, door ? XM.AIR : (y & 7) == 0 ? XM.NEON_C : XM.DARK);
                        }
                        // The radius window must advance before the continue, or later levels
                        // would read stale radii.
                        rPrev = rHere;
                        rHere = rUp;
                        continue;
                    }
                    if (rr <= rHere) {
                        boolean skinNear = rr > rHere - 1.3 || rr > rUp || rr > rPrev;
                        short mat;
                        // Inside a station window, rows stop+1..stop+5 are cleared. The skin
                        // stays, except in the spoke bands up to stop+4, which leaves four 3-wide
                        // entrances.
                        if (stop != Integer.MIN_VALUE && y > stop && y < stop + 6) {
                            mat = (skinNear && !(spokeZone && y <= stop + 4))
                                    ? shell(x, y, z, arc, sec, rr > rHere - 1.3) : XM.AIR;
                        } else if (stop != Integer.MIN_VALUE) {
                            // The station floor is DECK with MARK where (dx + dz) & 3 == 0. The
                            // ceiling row stop+6 gets lamps on a 4 by 4 grid, more than 5 from the
                            // axis.
                            mat = y == stop ? (((dx + dz) & 3) == 0 ? XM.MARK : XM.DECK)
                                    : (!skinNear && rr > 5 && (dx & 3) == 0 && (dz & 3) == 0 ? XM.LAMP
                                       : XM.DARK);
                        } else if (skinNear) {
                            mat = shell(x, y, z, arc, sec, rr > rHere - 1.3);
                        } else {
                            // -9: Innenraum unverändert lassen
                            mat = (Math.floorMod(y - -184, 14) == 0 || y > 204) ? XM.DARK : (short) -9;
                        }
                        if (mat != -9) buf.set(x, y, z, mat);
                    } else if (stop != Integer.MIN_VALUE && stop != 96 && stop != 210
                            && rr <= baseR(stop) + 5 && y == stop) {
                        buf.set(x, y, z, rr > baseR(stop) + 4 ? XM.RIB : XM.DECK);
                    }
                    rPrev = rHere;
                    rHere = rUp;
                }
            }
        // Geländer am Stationsring, mit Lücken an den Brücken
        for (int stop : new int[]{-110, -40, 40}) {
            double r = baseR(stop) + 4.0;
            CityKit.Pred on = (x, z) -> {
                double rr = Math.hypot(x + .5 - 4150.0, z + .5 - -4900.0);
                return rr >= r && rr < r + 1.3 && !gap(stop, x - 4150, z - -4900);
            };
            for (int x = buf.x0; x < buf.x0 + 16; x++)
                for (int z = buf.z0; z < buf.z0 + 16; z++)
                    if (on.at(x, z)) CityKit.rail(buf, x, stop + 1, z, false, on);
        }
    }

    /** Lücken im Geländer: an den Brückenpfeilern bzw. an den Turmbrücken. */
    static boolean gap(int stop, int dx, int dz) {
        // The angle difference is wrapped through atan2(sin, cos) into -pi..pi, so angles on
        // either side of zero compare correctly. For arc 6.25 against 0.35 the wrapped difference
        // is about -0.38, not 5.9.
        double arc = CityKit.ang(dx + .5, dz + .5);
        // The stop at 40 opens gaps within 0.10 rad of each PIER_A angle. The other stops open
        // gaps within 0.085 rad of each tower that bridged accepts.
        if (stop == 40) {
            for (double ang : com.melmelix.quantum.realm.city.CitySite.PIER_A)
                if (Math.abs(Math.atan2(Math.sin(arc - ang), Math.cos(arc - ang))) < 0.10) return true;
            return false;
        }
        for (double[] t : TOWERS) {
            if (!bridged(stop, t)) continue;
            if (Math.abs(Math.atan2(Math.sin(arc - t[0]), Math.cos(arc - t[0]))) < 0.085) return true;
        }
        return false;
    }

    /** Außenhaut der Spindel. */
    static short shell(int x, int y, int z, int arc, int sec, boolean outward) {
        // band is the 7-block band index counted from -184.
        int band = Math.floorDiv(y - -184, 7);
        if (y > 96) {
            // Above 96 the shell shows a two-block running ring every 24 blocks, neon on even y.
            // Saucer rows show windows and gold on the centre row and LAND three rows up.
            // Elsewhere there are ribs every third arc and windows on rows where yy % 3 == 1.
            int yy = (y - 96) % 24;
            if (yy < 2) return y % 2 == 0 ? XM.NEON_C : XM.RIB; // Laufring
            for (int[] sc : SAUCERS)
                if (Math.abs(y - sc[0]) <= 3)
                    return y == sc[0] ? (arc % 2 == 0 ? XM.WIN : XM.GOLD)
                            : y == sc[0] + 3 ? XM.LAND : XM.HULL;
            return arc % 3 == 0 ? XM.RIB
                    : yy % 3 == 1 ? (XM.h3(arc, y, 0L, 41L) < 0.6 ? XM.WIN : XM.WIN_DARK)
                    : XM.DARK;
        }
        // The tracery rows every 14 blocks match the inner floors set in spindle.
        if (Math.floorMod(y - -184, 14) == 0) return XM.RIB; // tracery
        if (arc % 9 == 4 || arc % 17 == 8) return XM.PIPES; // pipe strips
        double h = XM.h(arc / 3, band, 42L);
        // Window rows sit at the fourth level of each 7-block band, where the band hash is below
        // 0.55. A rarer hash picks blue glass. A hash above 0.93 gives vents, and the rest is DARK
        // or HULL in coarser patches.
        if (Math.floorMod(y - -184, 7) == 3 && h < 0.55)
            return XM.h3(arc, y, 0L, 43L) < 0.7
                    ? (XM.h(arc / 3, band, 44L) < 0.22 ? XM.WIN_BLUE : XM.WIN)
                    : XM.WIN_DARK;
        if (h > 0.93) return XM.VENT;
        return XM.h(arc / 4, band / 2, 45L) < 0.45 ? XM.DARK : XM.HULL;
    }

    // ---- TÜRME -----------------------------------------------------------

    /** Turm: [Winkel, Radius, Halbbreite, Höhe, Stil]. */
    static final double[][] TOWERS = {
            {0.35, 74, 9, -70, 0}, {1.31, 80, 8, 30, 1}, {2.27, 72, 10, -20, 2}, {3.32, 78, 8, 62, 0},
            {4.10, 73, 9, -100, 1}, {5.06, 80, 10, 10, 2}, {5.93, 76, 8, 48, 1},
    };

    /** Anzahl der Industrie-Standorte je Ring. */
    static final int ISEC = 30;
    /** Ob der Turm hoch genug über die Haltestelle ragt, um eine Brücke zu erhalten. */
    static boolean bridged(int stop, double[] t) {
        // For stop -110, the tower with top -100 qualifies because -100 > -102. For stop -40, the
        // tower with top -70 does not, because -70 <= -32.
        return t[3] > stop + 8;
    }

    static void towers(ChronoBuf buf) {
        for (int ti = 0; ti < TOWERS.length; ti++) {
            double[] t = TOWERS[ti];
            double tx = 4150.0 + Math.cos(t[0]) * t[1];
            double tz = -4900.0 + Math.sin(t[0]) * t[1];
            int half = (int) t[2], top = (int) t[3], style = (int) t[4];
            if (!CityKit.hits(buf, tx, tz, half + 3)) continue;
            int cx = (int) Math.floor(tx), cz = (int) Math.floor(tz);
            // The loop margin of 2 beyond half is enough because hw never exceeds half.
            for (int x = Math.max(buf.x0, cx - half - 2); x <= Math.min(buf.x0 + 15, cx + half + 2); x++)
                for (int z = Math.max(buf.z0, cz - half - 2); z <= Math.min(buf.z0 + 15, cz + half + 2); z++) {
                    int dx = Math.abs(x - cx), dz = Math.abs(z - cz);
                    int sq = Math.max(dx, dz), diamond = dx + dz;
                    for (int y = -183; y <= top + 12; y++) {
                        int h = top - y; // little setbacks skyward
                        // hw is -1 above the top, so every cell there fails the body test. The
                        // width steps in by 4 in the top 6 blocks and by 2 down to 18 below the
                        // top.
                        int hw = h < 0 ? -1 : (h < 6 ? half - 4 : h < 18 ? half - 2 : half);
                        if (y > top) {
                            if (dx == 0 && dz == 0)
                                buf.set(x, y, z, y == top + 12 ? XM.NEON_M : y > top + 6 ? XM.ROD : XM.RIB);
                            continue;
                        }
                        // The diamond test chamfers the corners. For hw = 9 the limit is 13.95, so
                        // the corner (9, 9) with sum 18 is cut. A cell with sum 13 is kept and
                        // counts as edge because 13 > 12.95.
                        if (sq > hw || diamond > hw * 1.55) continue;
                        boolean edge = sq == hw || diamond > hw * 1.55 - 1 || h == 0 || h == 6 || h == 18;
                        if (!edge) {
                            if (Math.floorMod(y, 12) == 0) buf.set(x, y, z, XM.DARK);
                            continue;
                        }
                        int seg = (dx == hw) ? z : x;
                        short mat;
                        // The setback rows draw a neon rim on the outer ring and a dark slab
                        // inside.
                        if (h == 0 || h == 6 || h == 18) mat = sq < hw ? XM.DARK
                                : (style == 2 ? XM.NEON_M : XM.NEON_C);
                        else if (Math.floorMod(y, 12) == 0) mat = XM.RIB;
                        else if (Math.floorMod(seg, 4) == 0) mat = style == 1 ? XM.PIPES : XM.RIB;
                        else if (Math.floorMod(y, 3) == 1)
                            mat = XM.h3(seg, y, ti, 51L) < 0.55
                                    ? (style == 2 ? XM.WIN_BLUE : XM.WIN) : XM.WIN_DARK;
                        else mat = style == 0 ? XM.HULL : XM.DARK;
                        buf.set(x, y, z, mat);
                    }
                }
        }
    }

    // ---- LOW BRIDGES ------------------------------------------------------

    /** Brücken auf Haltestellenhöhe von der Spindel durch die Türme nach außen. */
    static void lowBridges(ChronoBuf buf) {
        // Bridges exist only for stops -110 and -40, and only to towers that pass bridged. This is
        // the same set that gap leaves open in the railings.
        for (int stop : new int[]{-110, -40}) {
            for (double[] t : TOWERS) {
                if (!bridged(stop, t)) continue;
                double ca = Math.cos(t[0]), sa = Math.sin(t[0]);
                double r0 = baseR(stop) + 4.5;
                // The path runs in order: a deck from the platform edge at baseR + 4.5 to the
                // tower's near face, a tunnel from one block before that face to one block past
                // the far face, a deck on to radius 116.5, and a final tunnel from 115 to 123.
                CityKit.walk(buf, 4150.0 + ca * r0, -4900.0 + sa * r0, stop,
                        4150.0 + ca * (t[1] - t[2] - .5), -4900.0 + sa * (t[1] - t[2] - .5), stop,
                        1.6, XM.DECK, true, true);
                // Durchgang durch den Turm
                passage(buf,
                        4150.0 + ca * (t[1] - t[2] - 1), -4900.0 + sa * (t[1] - t[2] - 1),
                        4150.0 + ca * (t[1] + t[2] + 1), -4900.0 + sa * (t[1] + t[2] + 1),
                        stop);
                CityKit.walk(buf, 4150.0 + ca * (t[1] + t[2] + .5), -4900.0 + sa * (t[1] + t[2] + .5), stop,
                        4150.0 + ca * 116.5, -4900.0 + sa * 116.5, stop,
                        1.6, XM.DECK, true, true);
                passage(buf, 4150.0 + ca * 115, -4900.0 + sa * 115,
                        4150.0 + ca * 123, -4900.0 + sa * 123, stop);
            }
        }
    }

    /** Deckband mit freigeräumtem Tunnel, Deckenlicht und Randrippen. */
    static void passage(ChronoBuf buf, double ax, double az, double bx, double bz, int y) {
        // The 3.0 margin covers the outer band, which reaches 2.7 from the segment.
        if (!CityKit.hitsSeg(buf, ax, az, bx, bz, 3.0)) return;
        for (int x = buf.x0; x < buf.x0 + 16; x++)
            for (int z = buf.z0; z < buf.z0 + 16; z++) {
                double d = CityKit.segDist(x + .5, z + .5, ax, az, bx, bz, null);
                // The core, under 1.7 from the centre line, gets a deck, four rows of air and a
                // ceiling at y+5 with lamps along the middle.
                if (d < 1.7) {
                    buf.set(x, y, z, XM.DECK);
                    buf.column(x, z, y + 1, y + 4, XM.AIR);
                    buf.set(x, y + 5, z, d < 0.75 ? XM.LAMP : XM.DARK);
                } else if (d < 2.7) {
                    for (int yy = y; yy <= y + 5; yy++)
                        if (buf.get(x, yy, z) != XM.AIR && buf.get(x, yy, z) != -1)
                            buf.set(x, yy, z, yy == y + 2 ? XM.NEON_G : XM.RIB);
                }
            }
    }

    // ---- INDUSTRY BELT ---------------------------------------------------

    /** Zwei Ringe von Industrieanlagen: Tanks, Schlote, Hallen, Chemieblöcke und Containerlager. */
    static void industry(ChronoBuf buf) {
        // There are two rings of 30 sites at radius 134 or 164, jittered by up to 6 either way.
        // Each angle is jittered within its slot, and the outer ring is turned by 0.1 rad.
        for (int row = 0; row < 2; row++) {
            for (int i = 0; i < 30; i++) {
                double ang = (i + 0.2 + 0.6 * XM.h(i, row, 61L)) * Math.PI * 2 / 30 + row * 0.1;
                double rr = (row == 0 ? 134 : 164) + (XM.h(i, row, 62L) - 0.5) * 12;
                double ix = 4150.0 + Math.cos(ang) * rr, iz = -4900.0 + Math.sin(ang) * rr;
                if (!CityKit.hits(buf, ix, iz, 12.0)) continue;
                int cx = (int) Math.floor(ix), cz = (int) Math.floor(iz);
                // k is unique per site because row < 7. Kind values 0 to 4 pick the cases below,
                // and anything else falls to the container heap.
                int kind = (int) (XM.h(i, row, 63L) * 6);
                long k = i * 7L + row;
                switch (kind) {
                    case 0 -> { // Tankanlage: vier Tanks
                        for (int u = 0; u < 4; u++) {
                            // The four tanks sit on a 2 by 2 grid with offsets -3 and 4. Each has
                            // a rib cap one above its top and a neon light two above.
                            int ox = (u & 1) * 7 - 3, oz = (u >> 1) * 7 - 3;
                            int tank = 8 + (int) (XM.h(k, u, 64L) * 9);
                            CityKit.cyl(buf, cx + ox + .5, cz + oz + .5, 2.9, 7, 6 + tank, XM.TANK);
                            CityKit.cyl(buf, cx + ox + .5, cz + oz + .5, 1.9, 6 + tank + 1, 6 + tank + 1, XM.RIB);
                            buf.set(cx + ox, 6 + tank + 2, cz + oz, XM.NEON_M);
                        }
                    }
                    case 1 -> { // Schlot
                        // The chimney is built as a rib plinth, then a shell from 13 to its top.
                        // The shell is hollowed with air from 14, closed by a vent plate 3 below
                        // the top, and trimmed with a rib collar and a neon ring halfway up.
                        int stack = 38 + (int) (XM.h(k, 0L, 65L) * 30);
                        CityKit.cyl(buf, ix, iz, 4.4, 7, 12, XM.RIB);
                        CityKit.cyl(buf, ix, iz, 3.2, 13, 6 + stack, XM.STACK);
                        CityKit.cyl(buf, ix, iz, 2.1, 14, 6 + stack, XM.AIR);
                        CityKit.cyl(buf, ix, iz, 2.1, 6 + stack - 3, 6 + stack - 3, XM.VENT);
                        CityKit.ring(buf, ix, iz, 3.2, 4.3, 6 + stack - 1, 6 + stack, XM.RIB);
                        CityKit.ring(buf, ix, iz, 3.2, 4.3, 6 + stack / 2, 6 + stack / 2, XM.NEON_M);
                    }
                    // Kind 3 halls get blue windows and dark skin; kind 2 halls get plain windows
                    // and hull.
                    case 2, 3 -> { // hall blocks, block skins
                        int hw = 4 + (int) (XM.h(k, 1L, 66L) * 3);
                        int hh = 22 + (int) (XM.h(k, 2L, 66L) * 40);
                        for (int x = Math.max(buf.x0, cx - hw); x <= Math.min(buf.x0 + 15, cx + hw); x++)
                            for (int z = Math.max(buf.z0, cz - hw); z <= Math.min(buf.z0 + 15, cz + hw); z++) {
                                int dx = Math.abs(x - cx), dz = Math.abs(z - cz);
                                boolean edge = dx == hw || dz == hw, corner = dx == hw && dz == hw;
                                for (int y = 7; y <= 6 + hh; y++) {
                                    if (!edge) {
                                        // The roof is dark with a single lamp over the centre. The
                                        // inside below is left untouched.
                                        if (y == 6 + hh) buf.set(x, y, z, (dx | dz) == 0 ? XM.LAMP : XM.DARK);
                                        continue;
                                    }
                                    int seg = dx == hw ? z : x;
                                    // Walls are RIB at corners and along the roof line. Window
                                    // rows fall where (y - 6) % 3 == 2, and a per-cell hash picks
                                    // lit or dark.
                                    buf.set(x, y, z, corner || y == 6 + hh ? XM.RIB
                                            : ((y - 6) % 3 == 2
                                               ? (XM.h3(seg, y, k, 67L) < 0.5
                                                  ? (kind == 3 ? XM.WIN_BLUE : XM.WIN) : XM.WIN_DARK)
                                               : (kind == 3 ? XM.DARK : XM.HULL)));
                                }
                            }
                        buf.column(cx, cz, 6 + hh + 1, 6 + hh + 5, XM.ROD); // the beacon
                    }
                    case 4 -> { // Chemieblock
                        // The chemistry block is an 11 by 7 hull with a pipe deck on top and a
                        // window band at y = 9: lit on the north side, dark on the south.
                        CityKit.box(buf, cx - 5, 7, cz - 3, cx + 5, 11, cz + 3, XM.HULL);
                        CityKit.box(buf, cx - 4, 12, cz - 2, cx + 4, 12, cz + 2, XM.PIPES);
                        CityKit.box(buf, cx - 5, 9, cz - 3, cx + 5, 9, cz - 3, XM.WIN);
                        CityKit.box(buf, cx - 5, 9, cz + 3, cx + 5, 9, cz + 3, XM.WIN_DARK);
                        buf.set(cx, 11, cz - 3, XM.LAMP);
                    }
                    default -> { // container heap
                        for (int u = 0; u < 5; u++) {
                            // Five container stacks stand at hashed offsets around the centre,
                            // each a short CARGO column from y = 7.
                            int ox = (int) (XM.h(k, u, 68L) * 9) - 4, oz = (int) (XM.h(k, u, 69L) * 9) - 4;
                            buf.column(cx + ox, cz + oz, 7, 7 + (int) (XM.h(k, u, 70L) * 3),
                                    XM.CARGO);
                        }
                        buf.column(cx, cz, 7, 12, XM.WALL); // Mast
                        buf.set(cx, 13, cz, XM.LAMP);
                    }
                }
            }
        }
    }
}
