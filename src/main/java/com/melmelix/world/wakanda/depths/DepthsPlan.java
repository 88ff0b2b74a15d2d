package com.melmelix.world.wakanda.depths;

import com.melmelix.quantum.realm.chronopolis.ChronoBuf;

/**
 * Deterministic construction plan for the depths. Every column of the
 * sub-areas is expressed as direct block writes into a {@link ChronoBuf}
 * covering one chunk.
 *
 * <p>Lattice -> site: u = x - 900, v = z - 1216 (u east+, v south+).</p>
 */
public final class DepthsPlan {

    private DepthsPlan() {
    }

    /** Whether a chunk could contain anything - a cheap reject against the
     *  site footprint (u -236..236, v -70..484). */
    public static boolean touches(int cx, int cz) {
        // Chunk index to block: cx 41 gives x0 656, and its span 656..671 reaches 664 = 900-236,
        // so it passes.
        int x0 = cx << 4;
        int z0 = cz << 4;
        return x0 + 15 >= 664
                && x0 <= 1136
                && z0 + 15 >= 1146
                && z0 <= 1700;
    }

    /** Ground height at a lattice column. */
    public interface Ground {
        int h(int x, int z);
    }

    /** A chunk buffer with site-coordinate helpers. */
    static final class P {
        final ChronoBuf b;
        final int u0;
        final int v0;

        P(ChronoBuf b) {
            this.b = b;
            u0 = b.x0 - 900;
            v0 = b.z0 - 1216;
        }

        boolean hit(int ua, int va, int ub, int vb) {
            return ub >= u0 && ua <= u0 + 15
                    && vb >= v0 && va <= v0 + 15;
        }

        boolean in(int u, int v) {
            return u >= u0 && u <= u0 + 15
                    && v >= v0 && v <= v0 + 15;
        }

        void set(int u, int y, int v, short id) {
            b.set(900 + u, y, 1216 + v, id);
        }

        short get(int u, int y, int v) {
            return b.get(900 + u, y, 1216 + v);
        }

        void col(int u, int v, int y0, int y1, short id) {
            b.column(900 + u, 1216 + v, y0, y1, id);
        }

        void box(int ua, int ya, int va, int ub, int yb, int vb, short id) {
            b.box(900 + ua, ya, 1216 + va,
                    900 + ub, yb, 1216 + vb, id);
        }

        void cyl(int cu, int cv, double r, int y0, int y1, short id) {
            int ri = (int) Math.ceil(r);
            // This skips the whole loop when the bounding square misses this chunk. Writes that
            // still land outside the chunk go through b.set unfiltered.
            if (!hit(cu - ri, cv - ri, cu + ri, cv + ri)) {
                return;
            }
            for (int u = cu - ri; u <= cu + ri; u++) {
                for (int v = cv - ri; v <= cv + ri; v++) {
                    // The 0.3 slack rounds the disc outward. For r = 2, columns at distance
                    // squared 4 pass and those at 5 fail.
                    if ((u - cu) * (u - cu) + (v - cv) * (v - cv) <= r * r + 0.3) {
                        col(u, v, y0, y1, id);
                    }
                }
            }
        }

        void ring(int cu, int cv, double r0, double r1, int y, short id) {
            int ri = (int) Math.ceil(r1);
            if (!hit(cu - ri, cv - ri, cu + ri, cv + ri)) {
                return;
            }
            for (int u = cu - ri; u <= cu + ri; u++) {
                for (int v = cv - ri; v <= cv + ri; v++) {
                    double d = Math.hypot(u - cu, v - cv);
                    // The interval is half open (r0, r1], so adjacent rings that share a radius do
                    // not both write a cell.
                    if (d > r0 && d <= r1) {
                        set(u, y, v, id);
                    }
                }
            }
        }
    }

    // ==================================================================
    // SHAPE (pure site math)
    // ==================================================================

    /** Canyon floor half-width at a site v; widens smoothly northward. */
    static double canyonHalf(int x, int v) {
        // t is 0 at v -8 and 1 at v -54, then smoothstepped. The half-width runs about 9.5 to 24.5
        // before noise.
        double t = Math.max(0.0, Math.min(1.0, (-v - 8) / 46.0));
        t = t * t * (3.0 - 2.0 * t);
        return 9.5 + 15.0 * t
                + 1.6 * DM.N.fbm(x * 0.2, v * 7.0, 20.0, 2);
    }

    /** Spire fields in site frame: {u, v, base radius, lift}. */
    static final int[][] SPIRES = {
            {-33, -54, 7, 30},
            {35, -48, 8, 40},
            {-37, -31, 9, 46},
            {38, -25, 8, 34},
            {-27, -10, 7, 24},
            {29, -7, 8, 30},
            {-56, -60, 6, 22},
            {58, -52, 7, 27},
            {-52, -8, 8, 36},
            {55, -2, 7, 28},
            {-18, 8, 6, 22},
            {21, 10, 7, 26},
    };

    /** Chimney in the cavern roof - center (site), radius and extra rise. */
    static final int CHIM_U = 26;
    static final int CHIM_V = 116;
    static final int CHIM_R = 10;
    static final int CHIM_RISE = 30;

    /** Spire lift at a column: ragged discs melting into the base ground. */
    static int spire(int x, int z, int u, int v) {
        double best = 0.0;
        for (int[] s : SPIRES) {
            double d = Math.hypot(u - s[0], v - s[1]);
            double r = s[2] * (1.0 + 0.25 * DM.N.fbm(x + s[0] * 9, z, 9.0, 2));
            if (d < r) {
                // The falloff is 1 at the spire centre and 0 at radius r. Exponent 1.7 keeps the
                // top broad. With the 0.8..1.2 hash factor, a lift-40 spire peaks at 32..48
                // blocks.
                double k = 1.0 - Math.pow(d / r, 1.7);
                best = Math.max(best, s[3] * k * (0.8 + 0.4 * DM.h(x >> 1, z >> 1, 9L)));
            }
        }
        // The strongest spire wins (max, not sum), so overlapping fields never stack higher than
        // one lift.
        return (int) Math.round(best);
    }

    /**
     * Normalized elliptical distance of a column from the cavern center
     * (site 0, 140); below 1.0 is inside the cavern.
     */
    static double cavD(int x, int z) {
        double du = (x - 900 - 0) / 80.0;
        double dv = (z - 1216 - 140) / 64.0;
        return Math.sqrt(du * du + dv * dv) + 0.09 * DM.N.fbm(x, z, 38.0, 3);
    }

    static int cavFloor(int x, int z, double d) {
        // d is capped at 1.2, so the rim term is at most 16*1.2^5 ≈ 39.8. At d 1 it is 16, giving
        // a floor near 50.
        return (int) Math.round(34.0
                + 16.0 * Math.pow(Math.min(d, 1.2), 5.0)
                + 3.5 * DM.N.fbm(x, z + 900, 30.0, 3));
    }

    public static int cavFloor(int x, int z) {
        return cavFloor(x, z, cavD(x, z));
    }

    static int cavRoof(int x, int z, double d) {
        // The roof reaches 102 at the centre (d 0) and falls to 54 at d ≥ 1, before noise.
        double t = Math.max(0.0, 1.0 - d * d);
        double roof = 54.0
                + 48.0 * Math.pow(t, 0.45)
                + 5.0 * DM.N.fbm(x + 500, z, 24.0, 3);
        // Chimney bulge - the roof rises over the chimney.
        double dc = Math.hypot(x - 900 - CHIM_U, z - 1216 - CHIM_V);
        if (dc < CHIM_R) {
            // This is a parabolic bulge: the full 30-block rise at the chimney centre, 22.5 at
            // half radius, and 0 at the edge.
            roof += CHIM_RISE * (1.0 - dc / CHIM_R * (dc / CHIM_R));
        }
        return (int) Math.round(roof);
    }

    /** Free-standing stone pillars inside the cavern: {u, v, r}. */
    static final int[][] PILLARS = {
            {-60, 118, 6},
            {54, 108, 7},
            {62, 170, 6},
            {-24, 188, 5},
            {34, 184, 6},
            {-66, 150, 5},
            {-14, 100, 4},
    };

    /** Rift center line u at a site v - a slow wobble that fades out at the south end. */
    static double riftMid(int v) {
        // The fade factor is 1 until v 244 and reaches 0 at v 258, so the wobble ends there. It
        // turns negative past v 258, which mirrors the sine.
        return 5.0 * Math.sin((v - 198) / 13.0)
                * Math.min(1.0, (258 - v) / 14.0);
    }

    /** Rift half-width. */
    static double riftHalf(int x, int z) {
        return 8.5 + 2.5 * DM.N.fbm(x, z + 300, 18.0, 2);
    }

    /** Rift floor y at a site v - falls from 44 to 30. */
    static int riftFloor(int v) {
        double t = Math.max(0.0, Math.min(1.0, (v - 198) / 30.0));
        t = t * t * (3.0 - 2.0 * t);
        // Smoothstep over v 198..228: the floor is 44 at v ≤ 198, 37 at v 213, and 30 from v 228.
        return (int) Math.round(44.0 + -14.0 * t);
    }

    public static void build(ChronoBuf b, Ground g) {
        P p = new P(b);
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = b.x0 + lx;
                int z = b.z0 + lz;
                int u = x - 900;
                int v = z - 1216;
                // Same footprint as touches(): u -236..236, v -70..484; columns outside it get no
                // writes from this loop.
                if (u < -236 || u > 236 || v < -70 || v > 484) {
                    continue;
                }
                // The v bands overlap on purpose: v 1..16 gets both surface and hall, v 60..96
                // gets hall and cavern, and v 198..210 gets cavern and rift. Later calls overwrite
                // or fill around earlier writes, so this order matters.
                if (v <= 16) {
                    surface(p, g, x, z, u, v);
                }
                if (v >= 1 && v <= 96) {
                    hall(p, x, z, u, v);
                }
                if (v >= 60 && v <= 210) {
                    cavern(p, x, z, u, v);
                }
                if (v >= 198 && v < 263) {
                    rift(p, x, z, u, v);
                }
                // Runs for every column after the sub-area writers above and before the lab and
                // arena, so the lab and arena columns are written after it.
                DeepPlan.column(p, x, z, u, v);
                if (v >= 263 && v <= 352) {
                    lab(p, x, z, u, v);
                }
                if (v >= 290) {
                    ArenaPlan.column(p, x, z, u, v);
                }
            }
        }
        // Prop families.
        DepthsProps.build(p, g);
        DeepPlan.props(p);
        ArenaPlan.props(p);
    }

    /** Canyon surface: spires on the ground, terracing north of the shelf
     *  and the canyon floor with its sloped walls to the south. */
    private static void surface(P p, Ground g, int x, int z, int u, int v) {
        int h = g.h(x, z);
        // Spire overlay on the raised terrain.
        int lift = spire(x, z, u, v);
        int top = h + lift;
        if (lift > 0) {
            for (int y = h + 1; y <= top; y++) {
                p.set(u, y, v, DM.crag(x, y, z));
            }
        }
        if (v > 0) {
            // Fill rock up over the hall entrance.
            if (Math.abs(u) <= 26 && v <= 10) {
                // The fill target is 120 at the centre, dropping one block per two of |u| and one
                // per v. Only y above ground h is written, from 90 upward.
                int need = 120 - Math.abs(u) / 2 - v;
                for (int y = Math.min(h, 90); y <= Math.max(need, 90); y++) {
                    if (y > h) {
                        p.set(u, y, v, DM.crag(x, y, z));
                    }
                }
            }
            return;
        }
        if (v < -70) {
            return;
        }
        double w = canyonHalf(x, v);
        double a = Math.abs(u);
        int fy = 90;
        if (v < -62) {
            // The floor ramps up to the ground and widens at the canyon mouth.
            double t = (-62 - v) / 8.0;
            fy = (int) Math.round(90.0 + (h - 90) * t);
            w += 4.0 * t;
        }
        if (a <= w) {
            // Canyon floor over a rock skirt.
            for (int y = Math.min(h, fy) - 2; y < fy; y++) {
                if (y > h - 3) {
                    p.set(u, y, v, DM.crag(x, y, z));
                }
            }
            double k = DM.h(x, z, 11L);
            double patch = DM.N2.fbm(x, z, 7.0, 2);
            short f;
            if (a <= 3.0 && v >= -60) {
                // Central walkway with a channel along its centerline.
                f = (a == 3.0 ? DM.PLATE
                        : (u == 0 && Math.floorMod(v, 6) < 3)
                        ? (k < 0.3 ? DM.PLATE : DM.CHANNEL)
                        : DM.FLOOR);
                if (patch > 0.42) {
                    f = (k < 0.5 ? DM.BLACK : DM.WRECK);
                }
            } else {
                f = patch > 0.36 ? (k < 0.5 ? DM.BLACK : DM.COAL)
                        : k < 0.35 ? DM.GRAVEL
                        : k < 0.6 ? DM.COARSE
                        : (k < 0.8 ? DM.ANDESITE : DM.STONE);
            }
            p.set(u, fy, v, f);
            // Clears 16 blocks above the higher of the spire top and the floor, so spires standing
            // in the canyon are cut away.
            p.col(u, v, fy + 1, Math.max(top, fy) + 16, DM.AIR);
        } else if (a <= w + 26.0) {
            // Sloped canyon walls up to the ground.
            int wy = fy + (int) Math.round((a - w) * 3.4
                    + 2.5 * DM.N.fbm(x * 1.5, z * 1.5, 6.0, 2));
            // A wall step is placed only while it stays below the ground top. Beyond that the
            // ground is left as is.
            if (wy < top) {
                p.set(u, wy, v, DM.crag(x, wy, z));
                if (DM.h(x, z, 12L) < 0.05) {
                    p.set(u, wy, v, DM.VEIN);
                }
                p.col(u, v, wy + 1, top + 16, DM.AIR);
            }
        }
    }

    /** The hall: a built tunnel from the canyon shelf south, then a rough
     *  rock hall opening into the cavern. */
    private static void hall(P p, int x, int z, int u, int v) {
        int a = Math.abs(u);
        if (v <= 68) {
            if (a > 9) {
                return;
            }
            int fy = DepthsSite.hallFloor(v);
            int rise = a <= 4 ? 11 : (a <= 6 ? 10 : 8);
            if (a <= 7) {
                // Walkway shell on the floor line.
                p.col(u, v, fy - 2, fy - 1, DM.PLATE);
                boolean dead = DM.h(x, z, 21L) < 0.3;
                p.set(u, fy, v, a == 7 ? DM.PLATE
                        : a == 5 ? (dead ? DM.PLATE : DM.CHANNEL)
                        : DM.FLOOR);
                p.col(u, v, fy + 1, fy + rise, DM.AIR);
                // Ceiling with lights along the centerline.
                p.col(u, v, fy + rise + 1, fy + rise + 2,
                        (a <= 1 && Math.floorMod(v, 4) < 2
                                && DM.h(0, v >> 2, 22L) > 0.35)
                                ? DM.LIGHT : DM.PLATE);
                // Slab on each one-block step down.
                if (v > 8 && fy > 70 && DepthsSite.hallFloor(v - 1) == fy + 1 && a < 7) {
                    p.set(u, fy + 1, v, DM.SLAB);
                }
            } else {
                // Side walls: ribs on a grid, panels and lights at the shoulders.
                boolean rib = Math.floorMod(v, 8) == 0;
                // The wall runs to fy+13, which matches the tallest ceiling at fy+rise+2 with rise
                // 11.
                for (int y = fy - 2; y <= fy + 11 + 2; y++) {
                    short s = rib ? DM.PLATE
                            : (y == fy + 4 && a == 8)
                            ? (DM.h(0, v >> 3, 23L) < 0.3 ? DM.PANEL : DM.LIGHT)
                            : a == 8 ? DM.PANEL
                            : DM.rock(x, y, z, 0.03);
                    p.set(u, y, v, s);
                }
            }
            return;
        }
        if (a > 22) {
            return;
        }
        double edge = 20.0 + 1.5 * DM.N.fbm(x, z, 9.0, 2);
        int roof = 83 - (a > 14 ? a - 14 : 0)
                + (int) Math.round(3.0 * DM.N.fbm(x + 40, z, 12.0, 2));
        if (a <= edge) {
            p.col(u, v, 71, roof, DM.AIR);
            // Ceiling skin.
            for (int y = roof + 1; y <= roof + 3; y++) {
                p.set(u, y, v, DM.rock(x, y, z, 0.07));
            }
        } else {
            // Wall rock where nothing has been written yet.
            for (int y = 69; y <= roof + 3; y++) {
                // -1 is what get() returns for an unwritten cell here. Rock only fills those
                // cells, so air already carved by this hall is kept.
                if (p.get(u, y, v) == -1) {
                    p.set(u, y, v, DM.rock(x, y, z, 0.07));
                }
            }
        }
    }

    /** The cavern: floor and roof crust with deposits, stalactites, the
     *  shaft, stone pillars and the rock mass under the deck. */
    private static void cavern(P p, int x, int z, int u, int v) {
        double d = cavD(x, z);
        if (d >= 1.0) {
            return;
        }
        int floor = cavFloor(x, z, d);
        int roof = cavRoof(x, z, d);
        // Hall mouth: keep the roof at least as high as the hall's.
        if (v <= 96 && Math.abs(u) <= 19) {
            roof = Math.max(roof, 83 - (Math.abs(u) > 14 ? Math.abs(u) - 14 : 0)
                    + (int) Math.round(3.0 * DM.N.fbm(x + 40, z, 12.0, 2)));
        }
        double ds = Math.hypot(u - -42, v - 156);
        boolean shaft = ds <= 11.0;
        if (shaft) {
            // Inside the shaft disc the floor goes down to y -34. The shaft wall below covers the
            // ring from 11 to 12.7.
            floor = -34;
        }
        // The column is skipped when noise pinches the floor and roof together.
        if (roof <= floor + 1) {
            return;
        }
        double glit = 0.065;
        double dep = DM.N2.fbm(x, z, 14.0, 2);
        int crystal = 0;
        if (shaft) {
            // Shaft bottom.
            p.set(u, floor, v, DM.h(x, z, 31L) < 0.4 ? DM.CORE
                    : DM.DEPOSIT);
            p.set(u, floor - 1, v, DM.rock(x, floor - 1, z, 0.2));
        } else {
            for (int y = floor - 2; y <= floor; y++) {
                p.set(u, y, v, (dep > 0.36 && y == floor)
                        ? DM.DEPOSIT
                        : DM.rock(x, y, z, dep > 0.3 ? 0.25 : glit));
            }
            if (dep > 0.38) {
                crystal = (int) ((dep - 0.38) * 26.0 * DM.h(x, z, 32L));
            }
        }
        p.col(u, v, floor + 1, roof, DM.AIR);
        for (int y = floor + 1; y <= floor + Math.min(crystal, 7); y++) {
            p.set(u, y, v, DM.DEPOSIT);
        }
        // Roof crust + stalactites.
        double rdep = DM.N2.fbm(x + 300, z - 200, 12.0, 2);
        boolean chim = Math.hypot(u - CHIM_U, v - CHIM_V) < CHIM_R;
        for (int y = roof + 1; y <= roof + 3; y++) {
            p.set(u, y, v, (chim && y == roof + 1 && DM.h(x, z, 33L) < 0.55)
                    ? (DM.h(x, z, 34L) < 0.3 ? DM.CORE : DM.DEPOSIT)
                    : (rdep > 0.38 && y == roof + 1) ? DM.DEPOSIT
                    : DM.rock(x, y, z, rdep > 0.3 ? 0.25 : glit + 0.03));
        }
        double k = DM.h(x, z, 35L);
        int hang = rdep > 0.4 ? (int) ((rdep - 0.4) * 30.0 * k)
                : (k < 0.025 ? 2 + (int) (DM.h(x, z, 36L) * 6.0) : 0);
        // Stalactites are capped at 8 blocks and always stop above floor+6.
        for (int y = roof; y > roof - Math.min(hang, 8) && y > floor + 6; y--) {
            p.set(u, y, v, (rdep > 0.4) ? DM.DEPOSIT : DM.rock(x, y, z, 0.1));
        }

        // Shaft wall below the cavern floor, with a light every ten blocks.
        if (!shaft && ds <= 12.7) {
            for (int y = -35; y < floor - 2; y++) {
                p.set(u, y, v, (Math.floorMod(y, 10) == 0 && ds <= 12.0)
                        ? DM.LIGHT
                        : DM.rock(x, y, z, 0.14));
            }
        }
        // ---- Stone pillars: round shafts, narrowest at mid-height. ----
        for (int[] q : PILLARS) {
            double dq = Math.hypot(u - q[0], v - q[1]);
            // 1.9·r bounds the widest pillar section, (0.72+1.1)·r plus noise, so columns farther
            // out never enter the y loop.
            if (dq < q[2] * 1.9) {
                double mid = (floor + roof) * 0.5;
                double half = Math.max(4.0, (roof - floor) * 0.5);
                for (int y = floor + 1; y <= roof; y++) {
                    double rr = q[2] * (0.72 + 1.1 * Math.pow(Math.abs(y - mid) / half, 2.2))
                            + 0.8 * DM.N.fbm(x * 2 + y, z * 2 - y, 5.0, 1);
                    if (dq < rr) {
                        p.set(u, y, v, DM.rock(x, y, z, 0.1));
                    }
                }
            }
        }

        // Tapering rock mass from the floor up to just below the first deck.
        double dsp = Math.hypot(u - 0, v - 140);
        if (dsp < 14.0) {
            for (int y = floor + 1; y <= DepthsSite.SP_DECK_Y[0] - 2; y++) {
                // This is a cone: radius 7.5 just under the deck, growing 0.45 per block downward.
                // The 14 bound limits the columns it tests.
                double rr = 7.5 + (DepthsSite.SP_DECK_Y[0] - y) * 0.45
                        + 0.8 * DM.N.fbm(x * 2 + y, z * 2, 5.0, 1);
                if (dsp < rr) {
                    p.set(u, y, v, DM.rock(x, y, z, 0.12));
                }
            }
        }
    }

    /** The rift - a winding slot south of the cavern, narrowing toward its
     *  roof and splaying open at its south end, with light bands in its walls. */
    private static void rift(P p, int x, int z, int u, int v) {
        double mid = riftMid(v);
        double hw = riftHalf(x, z);
        if (v > 252) {
            hw += (v - 252) * 0.6;
        }
        double a = Math.abs(u - mid);
        if (a > hw + 3.0) {
            return;
        }
        int floor = riftFloor(v);
        int roof = 86 - (int) Math.round(5.0 * Math.abs(DM.N.fbm(x, z - 700, 16.0, 2)));
        // For v 198..207 the rift overlaps the cavern band. Raising the roof to cavRoof keeps the
        // slot from capping the cavern where the two meet.
        if (v < 208) {
            // Near the cavern the roof lifts to the cavern roof so the two join.
            double d = cavD(x, z);
            if (d < 1.0) {
                roof = Math.max(roof, cavRoof(x, z, d));
            }
        }
        for (int y = floor - 2; y <= roof + 3; y++) {
            // The divisor roof - floor is at least 86-5-44 = 37 for the shown formulas, so it is
            // never zero.
            double t = (double) (y - floor) / (roof - floor);
            // -1 stops any open slot at or below the floor and above the roof. Those y values fall
            // through to the wall branch and become floor or roof rock.
            double wy = (y <= floor) ? -1.0
                    : (y > roof) ? -1.0
                    : hw * (1.0 - 0.42 * t * t) + 1.2 * DM.N.fbm(x + y * 3, z + y, 7.0, 1);
            if (a <= wy) {
                // Open slot, with light bands at y 46 and 60 in the side walls.
                boolean wallSide = a > wy - 1.6;
                if (wallSide && (y == 46 || y == 60) && v > 206) {
                    p.set(u, y, v, (Math.floorMod(v, 6) == 0)
                            ? DM.LIGHT : DM.CONDUIT);
                } else if (p.get(u, y, v) == -1 || y > floor + 1) {
                    p.set(u, y, v, DM.AIR);
                }
            } else if (a <= wy + 3.0 || y <= floor || y > roof) {
                // Walls, floor and roof where nothing has been written yet.
                short cur = p.get(u, y, v);
                if (cur == -1) {
                    double dep = DM.N2.fbm(x + y, z, 10.0, 2);
                    p.set(u, y, v, (dep > 0.4 && y > floor)
                            ? DM.DEPOSIT
                            : DM.rock(x, y, z, 0.08));
                }
            }
        }
    }

    /** The lab: a walled main room with a stair up at its south end, then a
     *  smaller upper room beyond it, kept clear of the circle around site (0, 352). */
    private static void lab(P p, int x, int z, int u, int v) {
        int a = Math.abs(u);
        double rAx = Math.hypot(u - 0, v - 352);
        if (v <= 319) {
            if (a > 39) {
                return;
            }
            boolean wall = a == 39 || v == 263 || v == 319;
            int top = -80;
            if (wall) {
                boolean rib = a == 39 ? Math.floorMod(v, 9) == 0 : Math.floorMod(u, 9) == 0;
                // Doorways are 7 wide (|u| ≤ 3). The north one is y -97..-91 and the south one is
                // y -85..-81 at the stair head.
                boolean door = v == 263 && a <= 3 || v == 319 && a <= 3;
                for (int y = -100; y <= top + 2; y++) {
                    short s = rib ? DM.PLATE : (y != -94 && y != -84 ? DM.PANEL : DM.LIGHT);
                    // Doorways: the north one at floor level, the south one at the stair top.
                    if (door && v == 263 && y > -98 && y <= -91) {
                        s = DM.AIR;
                    }
                    if (door && v == 319 && y > -86 && y <= -81) {
                        s = DM.AIR;
                    }
                    p.set(u, y, v, s);
                }
                return;
            }
            p.col(u, v, -100, -99, DM.PLATE);
            boolean line = a == 9 || Math.floorMod(v - 264, 18) == 9 && a > 9;
            p.set(u, -98, v, line ? DM.CHANNEL : ((u + v & 7) == 0 ? DM.PLATE : DM.FLOOR));
            p.col(u, v, -97, top, DM.AIR);
            boolean lamp = Math.floorMod(u, 6) == 0 && Math.floorMod(v - 264, 6) == 3;
            p.set(u, top + 1, v, lamp ? DM.LIGHT : DM.PLATE);
            p.set(u, top + 2, v, DM.PLATE);
            // Stair up to the south doorway.
            if (a <= 3 && v >= 307) {
                // The stair rises one block per v from y -97 at v 307. It reaches -86 at v 318,
                // and beyond that the landing is flat at -86.
                int sy = -98 + (v - 307) + 1;
                if (sy <= -86) {
                    p.col(u, v, -97, sy - 1, DM.PLATE);
                    p.set(u, sy, v, a == 3 ? DM.PLATE : DM.stairs("south"));
                    if (a == 3) {
                        p.set(u, sy + 1, v, DM.LIGHT);
                    }
                } else {
                    p.col(u, v, -97, -87, DM.PLATE);
                    p.set(u, -86, v, DM.FLOOR);
                }
            }
            return;
        }
        // Upper-room columns inside radius 18.5 of (0, 352) are left to the arena writer.
        if (a <= 14 && v >= 320 && v <= 339 && !(rAx <= 18.5)) {
            // The north wall is open for |u| ≤ 3, matching the main room's south door, and the
            // lintel below closes it above y -81.
            boolean wall = a == 14 || v == 320 && a > 3 || v == 339;
            int top = -77;
            if (wall) {
                for (int y = -88; y <= top + 2; y++) {
                    p.set(u, y, v, y == -83 ? DM.LIGHT : (Math.floorMod(v + u, 5) == 0 ? DM.PLATE : DM.PANEL));
                }
                return;
            }
            p.col(u, v, -88, -87, DM.PLATE);
            p.set(u, -86, v, a != 5 && a != 13 ? DM.FLOOR : DM.CHANNEL);
            p.col(u, v, -85, top, DM.AIR);
            p.set(u, top + 1, v, a <= 1 && Math.floorMod(v, 3) == 0 ? DM.LIGHT : DM.PLATE);
            p.set(u, top + 2, v, DM.PLATE);
            // Lintel above the doorway from the main room.
            if (v == 320 && a <= 3) {
                p.col(u, v, -80, top, DM.PLATE);
            }
            return;
        }
    }
}
