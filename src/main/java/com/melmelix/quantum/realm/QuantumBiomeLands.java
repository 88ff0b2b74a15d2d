/*
 * Builds the terrain of five realm regions: per-region ground-height curves (groundOf), five-block
 * surface columns written into a chunk byte array (column), and a per-chunk decoration pass
 * (structures) that scatters grove plants, floating mesas with waterfalls, tidal spires and pools,
 * and roofed hollows with crystals. Every feature hangs off a grid cell and takes its size, place
 * and shape from hash or fbm noise keyed by the cell and a fixed salt, so each chunk that overlaps
 * a feature recomputes it alone and writes its own share. The free() check keeps features away
 * from sites placed by the layout, settlement, outskirts, trail and camp classes. Per-column
 * arrays (ground heights, region weights) are indexed lx*16+lz.
 */
package com.melmelix.quantum.realm;

import com.melmelix.quantum.story.trail.TrailSites;
import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.List;

/**
 * Ground curves, surface columns and structures of the Gilded Grove, Floating
 * Mesas, Tidal Expanse and Amber Hollows, plus the Chronopolis surface column.
 * {@link #structures} adds the forms of each land, keeping clear of cities,
 * pads, sites and camps.
 */
public final class QuantumBiomeLands {

    private QuantumBiomeLands() {}

    /**
     * Ordinals index the per-column weight arrays; mine() treats every ordinal from GROVE through
     * CHRONO as owned, so it depends on their declaration order in QuantumRegion.
     */
    static final int GROVE = QuantumRegion.GILDED_GROVE.ordinal();
    static final int MESAS = QuantumRegion.FLOATING_MESAS.ordinal();
    static final int TIDAL = QuantumRegion.TIDAL_EXPANSE.ordinal();
    static final int HOLLOWS = QuantumRegion.AMBER_HOLLOWS.ordinal();
    static final int CHRONO = QuantumRegion.CHRONOPOLIS.ordinal();

    /** The fill level of the Mesas' low basins. */
    public static final int MESA_POOL_Y = 31;

    /** The base height of the underside of the Hollows' roof. */
    public static final int HOLLOW_ROOF_Y = 98;

    /**
     * Grove scatter cell in blocks: each 12x12 cell holds at most one form.
     */
    private static final int GROVE_CELL = 12;

    /**
     * Thin wrappers over the realm noise helpers and the region smoothing step; every feature
     * below passes its own numeric salt so its noise streams stay apart.
     */
    private static double hashNoise(long cx, long cz, long salt) {
        return RealmNoise.hash(cx, cz, salt);
    }

    private static double fbm(double x, double z, double scale, int oct, long salt) {
        return RealmNoise.fbm(x, z, scale, oct, salt);
    }

    private static double smooth(double lo, double hi, double v) {
        return QuantumRegions.smooth(lo, hi, v);
    }

    /**
     * True for an ordinal in the inclusive range GROVE..CHRONO, the lands column() writes;
     * column() returns false without writing for any other.
     */
    static boolean mine(int region) { return region >= GROVE && region <= CHRONO; }

    /** The ground curve of a biome-owned land. */
    static double groundOf(int region, int x, int z) {
        // Each land adds noise terms to a fixed base; with every fbm term at 0.5 the Tidal base is
        // 63, the Hollows 56 + 8 - 6 = 58 and the fallback 68, before the dune and bump terms.
        if (region == GROVE) return groundGrove(x, z);
        if (region == MESAS) return groundMesas(x, z);
        if (region == TIDAL) {
            // The same sine drives column()'s Tidal ripple, so the ripple is exactly this dune
            // divided by two and the surface code follows the dune troughs.
            double dune = Math.sin((x * 0.5 + z * 0.86) / 13.0
                    + fbm(x, z, 70, 2, 22521) * 5.0) * 2.0;
            return 63 + fbm(x, z, 170, 2, 22522) * 6.0 - 3.0 + dune;
        }
        if (region == HOLLOWS) {
            // Only ridge values above 0.9 raise the ground, scaled by 40: a ridge of 0.95 adds 2
            // blocks, giving sharp knolls on an otherwise gentle floor.
            double bump = RealmNoise.ridge(x, z, 34, 22532);
            return 56 + fbm(x, z, 80, 3, 22531) * 16.0 - 6.0
                    + (bump > 0.9 ? (bump - 0.9) * 40.0 : 0.0);
        }
        // Any owned region not matched above, the Chronopolis among them, gets this flat curve of
        // 68 plus or minus 2.
        return 68 + fbm(x, z, 120, 2, 22551) * 4.0 - 2.0;
    }

    /** The strength (0..1) of the Grove's spring dells, zero within 90 blocks
     * of the origin and fading in over the next 40. */
    static double dell(int x, int z) {
        // The result is the noise step times a linear fade; at d = 110 the fade is (110 - 90) / 40
        // = 0.5, and from d = 130 on the step passes through unchanged.
        double d = Math.sqrt((double) x * x + (double) z * z);
        if (d < 90) return 0.0;
        return smooth(0.63, 0.74, fbm(x, z, 96, 2, 22502))
                * Math.min(1.0, (d - 90) / 40.0);
    }

    static double groundGrove(int x, int z) {
        double d = Math.sqrt((double) x * x + (double) z * z);
        // Dells sink the ground by up to 5.5 blocks; since dell() is zero inside 90 blocks, this
        // term never meets the flattening below.
        double g = 66 + fbm(x, z, 120, 3, 22501) * 10.0 - 5.0 - 5.5 * dell(x, z);
        // Within 70 blocks the ground is pulled toward 65.5: where the smooth step returns 0 it is
        // exactly 65.5, where it returns 1 it is left as is, giving a level plaza around the
        // origin.
        if (d < 70) {
            g += (65.5 - g) * (1.0 - smooth(26, 70, d));
        }
        return g;
    }

    static double groundMesas(int x, int z) {
        // The canyon floor runs from 27 upward by up to 11 with the noise, so it can dip below
        // MESA_POOL_Y and take the pool fill in column().
        double floor = 27 + fbm(x, z, 60, 3, 22511) * 11.0;
        double m = fbm(x, z, 120, 3, 22512);
        // The square root of the pillar step makes the rise steep at the pillar's rim: a step
        // value of 0.25 already lifts half the full pillar height. With every fbm at 0.5 and a
        // full step, the ground is 32.5 + 77 = 109.5.
        double pillar = smooth(0.585, 0.635, m);
        return floor + Math.sqrt(pillar) * (62 + fbm(x, z, 40, 2, 22513) * 30.0);
    }

    static boolean column(byte[] c, int lx, int lz, int x, int z, int g,
            QuantumRegion r, float[] w) {
        // Writes five blocks from g down to g - 4 in column (lx, lz) of the chunk; w is the region
        // weight array of this column, used only by the Mesas pool fill.
        int o = r.ordinal();
        if (!mine(o)) return false;
        if (o == GROVE) {
            // In the Grove, dell strength above 0.55 selects the dell palette for the top and the
            // three layers below it; elsewhere the top code comes from a fine noise with rare
            // hash-picked specks.
            double dl = dell(x, z);
            double n = fbm(x, z, 11, 2, 22503);
            for (int depth = 0; depth <= 4; depth++) {
                int code;
                if (depth == 0) {
                    if (dl > 0.55) {
                        code = RealmNoise.ridge(x, z, 22, 22504) > 0.9 ? 5 : 4;
                    } else {
                        code = n > 0.7 ? 92 : (n < 0.27 ? 91 : (hashNoise(x, z, 22505) < 0.012 ? 53 : 90));
                    }
                } else {
                    // Depths 1 to 3 take the dell or normal filler and depth 4 always gets code
                    // 12.
                    code = depth < 4 ? (dl > 0.55 ? 6 : 91) : 12;
                }
                QuantumShape.set(c, lx, g - depth, lz, code);
            }
            // In the deepest dell cores, where a second noise is also high, the top block is
            // cleared to 0 and the block below recoded to 3, so the surface drops one block there.
            if (dl > 0.97 && fbm(x, z, 17, 2, 22506) > 0.64) {
                QuantumShape.set(c, lx, g, lz, 0);
                QuantumShape.set(c, lx, g - 1, lz, 3);
            }
            return true;
        }
        if (o == MESAS) {
            // Ground above 62 is treated as mesa top, with a code-9 surface and rare code-103
            // specks; everything else in the column is code 110.
            boolean high = g > 62;
            for (int depth = 0; depth <= 4; depth++) {
                int code;
                if (high) {
                    code = depth == 0
                            ? (hashNoise(x, z, 22514) < 0.03 ? 103 : 9)
                            : 110;
                } else {
                    code = depth == 0
                            ? (fbm(x, z, 9, 2, 22515) > 0.64 ? 59 : 110)
                            : 110;
                }
                QuantumShape.set(c, lx, g - depth, lz, code);
            }
            // Slopes between 45 and 62 get banded tops: g / 3 % 3 == 0 holds for one 3-block step
            // in every 9, e.g. g = 45 gives 15 % 3 = 0 and code 9, while g = 48 gives 16 % 3 = 1
            // and code 110.
            if (g > 44 && g <= 62) {
                QuantumShape.set(c, lx, g, lz, (g / 3) % 3 == 0 ? 9 : 110);
            }
            // Floors below the pool level fill up to it
            if (g < MESA_POOL_Y && w[MESAS] > 0.30f) {
                // The weight test above keeps the fill out of the region's fringe; the range g +
                // 1..MESA_POOL_Y is empty when g is 31 or more, which the g test already excludes.
                for (int y = g + 1; y <= MESA_POOL_Y; y++) {
                    QuantumShape.set(c, lx, y, lz, 17);
                }
                // About 2% of pooled floors get code 45 in place of their top block.
                if (hashNoise(x, z, 22516) < 0.02) {
                    QuantumShape.set(c, lx, g, lz, 45);
                }
            }
            return true;
        }
        if (o == TIDAL) {
            // Ripple below -0.72 marks the dune troughs, which take code 104; elsewhere the top is
            // a rare code-108 hash speck, a noise patch of 113, or the 105 filler.
            double ripple = Math.sin((x * 0.5 + z * 0.86) / 13.0
                    + fbm(x, z, 70, 2, 22521) * 5.0);
            for (int depth = 0; depth <= 4; depth++) {
                int code = depth == 0
                        ? (ripple < -0.72 ? 104
                                : (hashNoise(x, z, 22523) < 0.015 ? 108
                                        : (fbm(x, z, 15, 2, 22524) > 0.7 ? 113 : 105)))
                        : (depth < 4 ? 105 : 12);
                QuantumShape.set(c, lx, g - depth, lz, code);
            }
            return true;
        }
        if (o == HOLLOWS) {
            // One fine noise value picks the Hollows top: above 0.72 code 94, below 0.30 code 103,
            // otherwise 93, with about 1.4% hash specks of 96 taking precedence.
            double n = fbm(x, z, 10, 2, 22533);
            for (int depth = 0; depth <= 4; depth++) {
                int code = depth == 0
                        ? (hashNoise(x, z, 22534) < 0.014 ? 96
                                : (n > 0.72 ? 94 : (n < 0.30 ? 103 : 93)))
                        : (depth < 4 ? 104 : 12);
                QuantumShape.set(c, lx, g - depth, lz, code);
            }
            return true;
        }
        // The Chronopolis surface
        for (int depth = 0; depth <= 4; depth++) {
            QuantumShape.set(c, lx, g - depth, lz,
                    depth == 0 ? 37 : (depth < 4 ? 6 : 12));
        }
        return true;
    }

    /**
     * Converts world x and z to chunk-local by subtracting the chunk origin; y is already
     * absolute. Forms that overhang the chunk pass coordinates whose local value lies outside
     * 0..15.
     */
    private static void put(byte[] c, int x0, int z0, int x, int y, int z, int code) {
        QuantumShape.set(c, x - x0, y, z - z0, code);
    }

    /**
     * Same conversion as put(), but writes only where QuantumShape.setIfAir allows, so forms keep
     * whatever terrain or earlier form already fills a cell.
     */
    private static void putIfAir(byte[] c, int x0, int z0, int x, int y, int z, int code) {
        QuantumShape.setIfAir(c, x - x0, y, z - z0, code);
    }

    /** True where a form of radius r stays clear of the origin, the
     * Chronopolis, cities, settlement pads, outskirts sites, trail sites and
     * camps. */
    static boolean free(double sx, double sz, double r) {
        // Both distance margins grow with r: for r = 5 the point must lie more than 20 blocks from
        // the origin and chronoDist must exceed 1113. Each site check then widens r by its own
        // margin of 3 to 6 blocks.
        boolean betweenLands = sx * sx + sz * sz > (15 + r) * (15 + r)
                && QuantumLayout.chronoDist(sx, sz) > 1100 + r + 8;
        return betweenLands
                && QuantumLayout.cityAt(sx, sz, r + 6) == null
                && !QuantumSettlements.padNear(sx, sz, r + 4)
                && !QuantumOutskirts.siteNear(sx, sz, r + 6)
                && !TrailSites.nearBuilt(sx, sz, r + 4)
                && !QuantumCamps.padNear(sx, sz, r + 3);
    }

    /**
     * Forms use this estimate where their footprint reaches columns beyond the chunk, for which
     * the ground array holds no entry.
     */
    private static int groundAt(int x, int z) {
        return QuantumShape.groundEstimate(x, z);
    }

    /** Rolls the biome forms into the chunk. */
    static void structures(byte[] c, int x0, int z0, int[] ground, float[][] ws) {
        // Takes each land's strongest weight over every column of the chunk, so a pass runs if any
        // single column passes its threshold.
        float grove = 0, mesas = 0, tidal = 0, hollows = 0;
        for (float[] w : ws) {
            grove = Math.max(grove, w[GROVE]);
            mesas = Math.max(mesas, w[MESAS]);
            tidal = Math.max(tidal, w[TIDAL]);
            hollows = Math.max(hollows, w[HOLLOWS]);
        }
        if (grove > 0.10f) grove(c, x0, z0);
        // The Mesas threshold is low because the pass filters again per mesa at the cap centre,
        // and caps centred well inside the region can overhang chunks at its fringe.
        if (mesas > 0.02f) floatingMesas(c, x0, z0);
        if (tidal > 0.30f) tidal(c, x0, z0, ground);
        if (hollows > 0.10f) hollows(c, x0, z0, ground, ws);
    }

    // --- Gilded Grove ------------------------------------------------------

    private static void grove(byte[] c, int x0, int z0) {
        // Scans every cell whose area comes within 13 blocks of the chunk, so forms rooted in
        // neighbouring chunks still draw their overhanging parts here; for x0 = 0 the cells run
        // from floorDiv(-13, 12) = -2 to floorDiv(28, 12) = 2.
        int reach = 13;
        // Rifts within 40 blocks of the chunk centre; forms whose root lies within 12 blocks of
        // one, measured on entries 0 and 2, are dropped below.
        List<int[]> rifts = QuantumShape.riftsNear(x0 + 8, z0 + 8, 40);
        for (int gx = Math.floorDiv(x0 - reach, GROVE_CELL);
             gx <= Math.floorDiv(x0 + 15 + reach, GROVE_CELL); gx++) {
            for (int gz = Math.floorDiv(z0 - reach, GROVE_CELL);
                 gz <= Math.floorDiv(z0 + 15 + reach, GROVE_CELL); gz++) {
                // k gates the cell (above 0.86 it stays empty) and, further down, chooses the
                // form, so one hash decides both.
                double k = hashNoise(gx, gz, 22560);
                if (k > 0.86) continue;
                // The root sits 2 to 9 blocks into its cell for hash values in [0, 1).
                int sx = gx * GROVE_CELL + 2 + (int) (hashNoise(gx, gz, 22561) * 8);
                int sz = gz * GROVE_CELL + 2 + (int) (hashNoise(gx, gz, 22562) * 8);
                if (!free(sx, sz, 5)) continue;
                boolean nearRift = false;
                for (int[] r : rifts) {
                    if (Math.hypot(sx - r[0], sz - r[2]) < 12) { nearRift = true; break; }
                }
                if (nearRift) continue;
                float[] w = QuantumRegions.weights(sx, sz);
                if (w[GROVE] < 0.55f) continue;
                // Uses the full blended ground at the root, not the estimate, so the trunk foot
                // matches the terrain written by column().
                int gy = (int) Math.round(QuantumShape.ground(w, sx, sz));
                // Per-cell seed that every form method expands with its own salts into radii,
                // angles and counts.
                long seed = (long) gx * 912367L ^ (long) gz * 40503L;
                double dl = dell(sx, sz);
                // In dells only tubes grow, for k below 0.62; elsewhere k below 0.34 gives a stalk
                // tree (13% of them big), 0.34 to 0.50 spheres, 0.50 to 0.68 coral and the rest
                // nothing. For example k = 0.40 outside a dell gives spheres.
                if (dl > 0.5) {
                    if (k < 0.62) tubes(c, x0, z0, sx, gy, sz, seed);
                } else if (k < 0.34) {
                    boolean big = hashNoise(gx, gz, 22563) < 0.13;
                    stalk(c, x0, z0, sx, gy, sz, seed, big);
                } else if (k < 0.50) {
                    spheres(c, x0, z0, sx, gy, sz, seed);
                } else if (k < 0.68) {
                    coral(c, x0, z0, sx, gy, sz, seed);
                }
            }
        }
    }

    /** One stalk tree — banded trunk, shelves with hanging strands, and a crown. */
    static void stalk(byte[] c, int x0, int z0, int sx, int gy, int sz,
            long seed, boolean big) {
        // For hash values in [0, 1), big trees stand 30 to 45 blocks and small ones 11 to 24;
        // trunk radius is 2.2 for big and 1.5 or 1.0 for small.
        int height = big ? 30 + (int) (hashNoise(seed, 1, 22570) * 16)
                : 11 + (int) (hashNoise(seed, 1, 22570) * 14);
        double rad = big ? 2.2 : (hashNoise(seed, 2, 22570) < 0.4 ? 1.5 : 1.0);
        // Lean is at most 0.08 blocks per level on each axis, and sway adds a sine offset that
        // grows with t, so the foot stays on the root column.
        double lx = (hashNoise(seed, 3, 22570) - 0.5) * 0.16;
        double lz = (hashNoise(seed, 4, 22570) - 0.5) * 0.16;
        double sway = (hashNoise(seed, 5, 22570) - 0.5) * (big ? 3.0 : 1.6);
        double ph = hashNoise(seed, 6, 22570) * 6.28;
        int band = 4 + (int) (hashNoise(seed, 7, 22570) * 3);
        double px = sx + 0.5;
        double pz = sz + 0.5;
        // After this loop px and pz hold the trunk centre at y = height, which the crown code
        // below builds around.
        for (int y = 0; y <= height; y++) {
            double t = (double) y / height;
            px = (sx + 0.5) + lx * y + Math.sin(t * 3.1 + ph) * sway * t;
            pz = (sz + 0.5) + lz * y + Math.cos(t * 2.6 + ph) * sway * t;
            // The foot flares by 0.45 per level below y = 3 (1.35 extra at y = 0) and the trunk
            // thins by a quarter of rad toward the top.
            double r = rad + (y < 3 ? (3 - y) * 0.45 : 0.0) - t * rad * 0.25;
            // Shelves fall where y % (2 * band + 1) == band and clear of both ends; with band 4
            // that is y = 13, 22, 31, since y = 4 fails the y > 4 test.
            boolean shelf = y > 4 && y < height - 3 && y % (band * 2 + 1) == band;
            if (shelf) r += 1.0;
            int ri = (int) Math.ceil(r);
            for (int dx = -ri; dx <= ri; dx++) {
                for (int dz = -ri; dz <= ri; dz++) {
                    double d = Math.hypot(dx, dz);
                    if (d > r + 0.15) continue;
                    // The outer ring of a shelf gets code 122; other cells band between 120 and
                    // 126, the per-band hash shifting the band line by 0 or 1 level.
                    int code = shelf && d > r - 1.1 ? 122
                            : ((y + (int) (hashNoise(seed, y / band, 22571) * 2)) % band == 0
                                    ? 120 : 126);
                    int bx = (int) Math.floor(px) + dx;
                    int bz = (int) Math.floor(pz) + dz;
                    putIfAir(c, x0, z0, bx, gy + 1 + y, bz, code);
                    // About 30% of shelf rim cells drop a strand of code 124, up to 4 blocks on
                    // small trees or 7 on big ones, stopping at the first cell that does not read
                    // 0.
                    if (shelf && d > r - 0.9
                            && hashNoise(seed + y, dx * 7 + dz, 22572) < 0.3) {
                        int len = 1 + (int) (hashNoise(seed + y, dx * 11 + dz, 22573)
                                * (big ? 7 : 4));
                        for (int j = 1; j <= len
                                && QuantumShape.get(c, bx - x0, gy + 1 + y - j, bz - z0) == 0; j++) {
                            put(c, x0, z0, bx, gy + 1 + y - j, bz, 124);
                        }
                    }
                }
            }
        }
        int top = gy + 1 + height;
        // The crown has 5 to 8 branches, or 9 to 12 on big trees, spaced evenly round the circle
        // from a0 with up to 0.25 radians of jitter each.
        int n = big ? 9 + (int) (hashNoise(seed, 8, 22570) * 4)
                : 5 + (int) (hashNoise(seed, 8, 22570) * 4);
        double a0 = hashNoise(seed, 9, 22570) * 6.28;
        for (int i = 0; i < n; i++) {
            double a = a0 + Math.PI * 2 * i / n
                    + (hashNoise(seed, 20 + i, 22570) - 0.5) * 0.5;
            double len = (big ? 9.0 : 4.5) + hashNoise(seed, 40 + i, 22570)
                    * (big ? 6.0 : 3.5);
            // Branches reach out 55% to 80% of their length, sampled about 2.2 times per block so
            // consecutive samples touch.
            double out = len * (0.55 + 0.25 * hashNoise(seed, 60 + i, 22570));
            int steps = (int) (len * 2.2);
            for (int s = 0; s <= steps; s++) {
                double t = (double) s / steps;
                // The outward reach follows a quarter sine while the height follows a parabola
                // starting 0.6 below the top, so branches spread first and then curl up; for len 6
                // at t = 0.5 the rise is 6 * 0.25 * 1.05 - 0.3, rounding to 1 block.
                double rr = out * Math.sin(t * Math.PI / 2) + rad * 0.5;
                double yy = len * t * t * 1.05 - (1 - t) * 0.6;
                int bx = (int) Math.floor(px + Math.cos(a) * rr);
                int bz = (int) Math.floor(pz + Math.sin(a) * rr);
                int by = top + (int) Math.round(yy);
                // The last tenth of each branch gets the tip code 128; big trees also thicken the
                // inner 60% downward and toward +x.
                int code = t > 0.9 ? 128 : 127;
                putIfAir(c, x0, z0, bx, by, bz, code);
                if (big && t < 0.6) {
                    putIfAir(c, x0, z0, bx, by - 1, bz, 127);
                    putIfAir(c, x0, z0, bx + 1, by, bz, 127);
                }
            }
        }
        // A 3x3 pad caps the trunk top, with a single tip block above its centre.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                putIfAir(c, x0, z0,
                        (int) Math.floor(px) + dx, top, (int) Math.floor(pz) + dz, 127);
            }
        }
        putIfAir(c, x0, z0, (int) Math.floor(px), top + 1, (int) Math.floor(pz), 128);
    }

    /** A small cluster of spheres. */
    static void spheres(byte[] c, int x0, int z0, int sx, int gy, int sz, long seed) {
        // One to four spheres: the first, radius 2 to 4.2, sits on the root; the others, radius
        // 1.2 to 2.6, sit 2.5 to 5.5 blocks away at a random angle on the estimated ground.
        int n = 1 + (int) (hashNoise(seed, 1, 22580) * 3.5);
        for (int i = 0; i < n; i++) {
            double r = i == 0 ? 2.0 + hashNoise(seed, 2, 22580) * 2.2
                    : 1.2 + hashNoise(seed, 10 + i, 22580) * 1.4;
            double a = hashNoise(seed, 20 + i, 22580) * 6.28;
            double dd = i == 0 ? 0.0 : 2.5 + hashNoise(seed, 30 + i, 22580) * 3.0;
            double cx = sx + 0.5 + Math.cos(a) * dd;
            double cz = sz + 0.5 + Math.sin(a) * dd;
            // Centres rise 0.55 r above the ground block, so the lower part of each sphere meets
            // terrain, which putIfAir leaves in place.
            double cy = (i == 0 ? gy : groundAt((int) Math.floor(cx), (int) Math.floor(cz)))
                    + 0.5 + r * 0.55;
            int ri = (int) Math.ceil(r);
            for (int dx = -ri; dx <= ri; dx++) {
                for (int dy = -ri; dy <= ri; dy++) {
                    for (int dz = -ri; dz <= ri; dz++) {
                        int bx = (int) Math.floor(cx) + dx;
                        int by = (int) Math.floor(cy) + dy;
                        int bz = (int) Math.floor(cz) + dz;
                        double d = Math.sqrt(Math.pow(bx + 0.5 - cx, 2)
                                + Math.pow(by + 0.5 - cy, 2) + Math.pow(bz + 0.5 - cz, 2));
                        if (d > r) continue;
                        double sp = hashNoise(bx * 31L + by, bz, 22581);
                        // Seed parity fixes the palette for the whole cluster: even seeds fill
                        // with 125 apart from 5% specks of 96, odd seeds mix 95 with some 97 and
                        // the same specks.
                        boolean pod = (seed & 1) == 0;
                        putIfAir(c, x0, z0, bx, by, bz,
                                sp < 0.05 ? 96 : (pod ? 125 : (sp < 0.22 ? 97 : 95)));
                    }
                }
            }
        }
    }

    /** Coral — short wandering stalks, each ending in a tip block. */
    static void coral(byte[] c, int x0, int z0, int sx, int gy, int sz, long seed) {
        // Three to six stalks, each 3 to 8 blocks tall, rooted within 1.5 blocks of the cell root
        // on the estimated ground; the top block of each gets code 8.
        int n = 3 + (int) (hashNoise(seed, 1, 22590) * 4);
        for (int i = 0; i < n; i++) {
            double x = sx + 0.5 + (hashNoise(seed, 10 + i, 22590) - 0.5) * 3.0;
            double z = sz + 0.5 + (hashNoise(seed, 20 + i, 22590) - 0.5) * 3.0;
            double a = hashNoise(seed, 30 + i, 22590) * 6.28;
            int len = 3 + (int) (hashNoise(seed, 40 + i, 22590) * 6);
            int y = groundAt((int) Math.floor(x), (int) Math.floor(z)) + 1;
            for (int s = 0; s < len; s++) {
                putIfAir(c, x0, z0, (int) Math.floor(x), y, (int) Math.floor(z), s == len - 1 ? 8 : 7);
                y++;
                // At about 45% of levels a stalk steps one block along its heading, which then
                // turns by up to 0.6 radians; the block set at the new spot on the level just
                // placed keeps the stalk joined sideways.
                if (hashNoise(seed + s, 50 + i, 22590) < 0.45) {
                    x += Math.cos(a) * 1.0;
                    z += Math.sin(a) * 1.0;
                    a += (hashNoise(seed + s, 60 + i, 22590) - 0.5) * 1.2;
                    putIfAir(c, x0, z0, (int) Math.floor(x), y - 1, (int) Math.floor(z), 7);
                }
            }
        }
    }

    /**
     * Palette the tubes cycle through along their length.
     */
    private static final int[] TUBE = {100, 99, 7, 101, 98, 114};

    /** Arching tubes rising from the dell floors. */
    static void tubes(byte[] c, int x0, int z0, int sx, int gy, int sz, long seed) {
        // Three to six arches per root, each with span 5 to 14, rise 4 to 13 and a foot within 3
        // blocks of the root; 40% are hooks that stop at 72% of the arch, 30% are thickened.
        int n = 3 + (int) (hashNoise(seed, 1, 22600) * 4);
        for (int i = 0; i < n; i++) {
            double a = hashNoise(seed, 10 + i, 22600) * 6.28;
            double span = 5.0 + hashNoise(seed, 20 + i, 22600) * 9.0;
            double rise = 4.0 + hashNoise(seed, 30 + i, 22600) * 9.0;
            double fx = sx + 0.5 + (hashNoise(seed, 40 + i, 22600) - 0.5) * 6.0;
            double fz = sz + 0.5 + (hashNoise(seed, 50 + i, 22600) - 0.5) * 6.0;
            boolean hook = hashNoise(seed, 60 + i, 22600) < 0.4;
            boolean thick = hashNoise(seed, 70 + i, 22600) < 0.3;
            int hue = (int) (hashNoise(seed, 80 + i, 22600) * TUBE.length);
            // Steps scale with the path length so samples stay denser than one per block; repeats
            // of the same cell are skipped below.
            int steps = (int) ((span + rise * 2.0) * 1.6);
            int base = groundAt((int) Math.floor(fx), (int) Math.floor(fz));
            // The foot block is overwritten with code 5 unconditionally, unlike the rest of the
            // tube.
            put(c, x0, z0, (int) Math.floor(fx), base, (int) Math.floor(fz), 5);
            double end = hook ? 0.72 : 1.0;
            int ly = Integer.MIN_VALUE, lbx = 0, lbz = 0;
            for (int s = 0; s <= steps * end; s++) {
                double t = (double) s / steps;
                double x = fx + Math.cos(a) * span * t;
                double z = fz + Math.sin(a) * span * t;
                // 4t(1 - t) peaks at t = 0.5, so the arch's highest point is rise blocks above
                // base + 1; full arches also sink half a block by the end, e.g. rise 8 gives base
                // + 8.75 at the middle.
                double y = base + 1 + rise * 4.0 * t * (1 - t) - (hook ? 0.0 : t * 0.5);
                int bx = (int) Math.floor(x);
                int by = (int) Math.floor(y);
                int bz = (int) Math.floor(z);
                if (by == ly && bx == lbx && bz == lbz) continue;
                ly = by; lbx = bx; lbz = bz;
                // Only the final step of a hook gets the tip code 8.
                boolean tip = hook && s >= steps * end - 1;
                // The hue advances seven palette slots over a full arch, wrapping by floorMod, so
                // each tube shows a run of colours from its own starting hue.
                int code = tip ? 8 : TUBE[Math.floorMod(hue + (int) (t * 7), TUBE.length)];
                putIfAir(c, x0, z0, bx, by, bz, code);
                if (thick) {
                    putIfAir(c, x0, z0, bx, by + 1, bz, code);
                    putIfAir(c, x0, z0, bx + 1, by, bz, code);
                }
            }
        }
    }

    // --- Floating Mesas ----------------------------------------------------

    public static final int MESA_CELL = 112;
    private static final int POOL_CELL = 96;

    /** The field key of a mesa: cap center, cap radius, top, waterfall flag,
     * and the falls' edge point. Null where none stands. */
    public static int[] mesaOf(int gx, int gz) {
        // About 80% of cells are candidates; every later check draws only from (gx, gz), so
        // fallsNear and floatingMesas recompute the same mesa for a cell.
        if (hashNoise(gx, gz, 22610) > 0.80) return null;
        // Radius is 22 to 78 for hashes in [0, 1), skewed small because one hash scales the other.
        int r = 22 + (int) (hashNoise(gx, gz, 22613) * (0.35 + 0.65
                * hashNoise(gx, gz, 22614)) * 56);
        int x = gx * MESA_CELL + 10 + (int) (hashNoise(gx, gz, 22611) * 92);
        int z = gz * MESA_CELL + 10 + (int) (hashNoise(gx, gz, 22612) * 92);
        // Both the weight and the site checks use the cap centre and full radius, with a wider
        // Chronopolis margin of 1198 + r than free() applies.
        if (QuantumRegions.weights(x, z)[MESAS] < 0.60f) return null;
        if (!free(x, z, r) || QuantumLayout.chronoDist(x, z) < 1198 + r) return null;
        // Cap top lies 112 to 189; the waterfall edge is a point on the nominal circle of radius r
        // at a random angle, not on the wobbled outline drawn by mesa().
        int top = 112 + (int) (hashNoise(gx, gz, 22615) * 78);
        double fa = hashNoise(gx, gz, 22617) * Math.PI * 2;
        boolean fall = hashNoise(gx, gz, 22616) < 0.62;
        return new int[]{x, z, r, top, fall ? 1 : 0,
                x + (int) Math.round(Math.cos(fa) * r),
                z + (int) Math.round(Math.sin(fa) * r)};
    }

    /** Waterfall edges near a point: edge x, edge z, mesa top, and the ground
     * under the edge. */
    public static List<int[]> fallsNear(int x, int z, int reach) {
        // The cell scan is widened by 80 blocks so mesas whose centre lies far from the edge point
        // are still checked; the edge test itself is a square of half-width reach around (x, z).
        List<int[]> out = new ArrayList<>(2);
        for (int gx = Math.floorDiv(x - reach - 80, MESA_CELL);
             gx <= Math.floorDiv(x + reach + 80, MESA_CELL); gx++) {
            for (int gz = Math.floorDiv(z - reach - 80, MESA_CELL);
                 gz <= Math.floorDiv(z + reach + 80, MESA_CELL); gz++) {
                int[] m = mesaOf(gx, gz);
                if (m != null && m[4] == 1
                        && Math.abs(m[5] - x) <= reach && Math.abs(m[6] - z) <= reach) {
                    // Each entry holds edge x, edge z, mesa top and the estimated ground under the
                    // edge.
                    out.add(new int[]{m[5], m[6], m[3], groundAt(m[5], m[6])});
                }
            }
        }
        return out;
    }

    private static void floatingMesas(byte[] c, int x0, int z0) {
        // Cells are scanned up to 84 blocks around the chunk; each mesa is then kept only if its
        // padded box meets the chunk.
        int reach = 84;
        for (int gx = Math.floorDiv(x0 - reach, MESA_CELL);
             gx <= Math.floorDiv(x0 + 15 + reach, MESA_CELL); gx++) {
            for (int gz = Math.floorDiv(z0 - reach, MESA_CELL);
                 gz <= Math.floorDiv(z0 + 15 + reach, MESA_CELL); gz++) {
                int[] m = mesaOf(gx, gz);
                if (m == null) continue;
                // Skip mesas whose cap, widened by r/10 + 4 to cover the radius wobble (up to
                // 1.1r + 2.5), cannot reach this chunk's 16x16 footprint on x.
                int pad = m[2] / 10 + 4;
                if (m[0] + m[2] + pad < x0 || m[0] - m[2] - pad > x0 + 15) continue;
                if (m[1] + m[2] + pad < z0 || m[1] - m[2] - pad > z0 + 15) continue;
                // Per-mesa seed for the outline wobble phases.
                mesa(c, x0, z0, m, gx * 1299721L ^ gz * 15485863L);
            }
        }
        // Small floating islets high over the canyon
        int cell = 38;
        // Islet cells are 38 blocks; with centres 8 to 29 blocks into a cell and radii at most
        // 7.5, scanning 9 blocks beyond the chunk edges is enough.
        for (int gx = Math.floorDiv(x0 - 9, cell); gx <= Math.floorDiv(x0 + 24, cell); gx++) {
            for (int gz = Math.floorDiv(z0 - 9, cell); gz <= Math.floorDiv(z0 + 24, cell); gz++) {
                if (hashNoise(gx, gz, 22630) > 0.40) continue;
                int sx = gx * cell + 8 + (int) (hashNoise(gx, gz, 22631) * (cell - 16));
                int sz = gz * cell + 8 + (int) (hashNoise(gx, gz, 22632) * (cell - 16));
                if (QuantumRegions.weights(sx, sz)[MESAS] < 0.70f) continue;
                if (!free(sx, sz, 8)) continue;
                // Islet radius 2.5 to 7.5 and top height 74 to 193.
                double r = 2.5 + hashNoise(gx, gz, 22633) * 5.0;
                int cy = 74 + (int) (hashNoise(gx, gz, 22634) * 120);
                int ri = (int) Math.ceil(r);
                for (int dx = -ri; dx <= ri; dx++) {
                    for (int dz = -ri; dz <= ri; dz++) {
                        double d = Math.hypot(dx, dz) / r;
                        if (d > 1) continue;
                        // Each column hangs down in an inverted dome: r = 4 at the centre with a
                        // noise factor of 0.9 gives round(4 * 1.5 * 0.9) = 5 blocks below the
                        // code-9 top.
                        int down = (int) Math.round(r * 1.5 * (1 - d * d)
                                * (0.6 + 0.6 * hashNoise(sx + dx, sz + dz, 22635)));
                        for (int y = cy - down; y <= cy; y++) {
                            putIfAir(c, x0, z0, sx + dx, y, sz + dz,
                                    y == cy ? 9 : 110);
                        }
                    }
                }
            }
        }
    }

    private static void mesa(byte[] c, int x0, int z0, int[] m, long seed) {
        int cx = m[0], cz = m[1], r = m[2], top = m[3];
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = x0 + lx, z = z0 + lz;
                double dx = x + 0.5 - cx;
                double dz = z + 0.5 - cz;
                double ang = Math.atan2(dz, dx);
                // The outline wobbles by a 3-lobe and a 7-lobe sine plus noise, so the local
                // radius ranges from 0.46 r to 1.1 r give or take 2.5 blocks.
                double rr = r * (0.78 + 0.22 * Math.sin(ang * 3.0
                        + hashNoise(seed, 1, 22620) * 6.28)
                        + 0.10 * Math.sin(ang * 7.0 + hashNoise(seed, 2, 22620) * 6.28))
                        + (fbm(x, z, 9, 2, 22621) - 0.5) * 5.0;
                // The divisor is at least 4, so even where the wobble dips very low the normalized
                // distance stays finite.
                double d = Math.hypot(dx, dz) / Math.max(4, rr);
                if (d >= 1) continue;
                // The underside hangs deepest at the centre: r = 40, d = 0 and fbm 0.5 give 40 *
                // 0.85 * 1.0 = 34 blocks. Spikes share one hash over 2x2 blocks and hit about 7%
                // of those groups.
                double body = Math.min(r, 46) * 0.85 * Math.pow(1 - d, 0.75)
                        * (0.55 + 0.9 * fbm(x, z, 14, 2, 22622));
                double spike = hashNoise(x >> 1, z >> 1, 22623) < 0.07
                        ? 3.0 + hashNoise(x >> 1, z >> 1, 22624) * r * 0.45 * (1 - d) : 0.0;
                int down = 3 + (int) Math.round(body + spike);
                int lift = d < 0.8 && fbm(x, z, 12, 2, 22625) > 0.72 ? 1 : 0;
                // The underside is never drawn below y = 61, and a 1-block lift raises parts of
                // the interior surface.
                for (int y = Math.max(61, top - down); y <= top + lift; y++) {
                    int depth = (top + lift) - y;
                    int code;
                    // Layers counted from the top: surface code 9 (2% code 103), two layers of
                    // 110, 12% code-10 specks on the lowest block, and a body of ridged code-9
                    // veins over 4-block bands where one in four is 59.
                    if (depth == 0) {
                        code = hashNoise(x, z, 22626) < 0.02 ? 103 : 9;
                    } else if (depth < 3) {
                        code = 110;
                    } else if (y == top - down && hashNoise(x, z, 22627) < 0.12) {
                        code = 10;
                    } else {
                        code = RealmNoise.ridge(x + y * 0.4, z - y * 0.3, 15, 22628) > 0.93
                                ? 9 : ((y / 4) % 4 == 0 ? 59 : 110);
                    }
                    // setIfAir keeps blocks written earlier, such as another cap overlapping this
                    // one.
                    QuantumShape.setIfAir(c, lx, y, lz, code);
                }
            }
        }
        // The waterfall: a channel cut into the top, the falling column at the
        // edge, and a basin where it lands.
        if (m[4] == 1) {
            int fx = m[5];
            int fz = m[6];
            int wide = r > 36 ? 2 : 1;
            // The cut channel
            double ux = (double) (cx - fx) / r;
            double uz = (double) (cz - fz) / r;
            for (double s = 0; s < r * 0.5; s += 0.5) {
                int bx = (int) Math.floor(fx + 0.5 + ux * s) - x0;
                int bz = (int) Math.floor(fz + 0.5 + uz * s) - z0;
                for (int ox = 0; ox <= (wide == 2 ? 1 : 0); ox++) {
                    // Only solid top cells with nothing above are recoded to 3, so the channel
                    // follows the cap's surface.
                    if (QuantumShape.get(c, bx + ox, top, bz) != 0
                            && QuantumShape.get(c, bx + ox, top + 1, bz) == 0) {
                        QuantumShape.set(c, bx + ox, top, bz, 3);
                    }
                }
            }
            // The column and basin reach at most 6 blocks from the edge point, so chunks farther
            // off stop after the channel.
            if (fx + 6 < x0 || fx - 6 > x0 + 15 || fz + 6 < z0 || fz - 6 > z0 + 15) return;
            // The falls land on the estimated ground at the nominal edge point, the same value
            // fallsNear reports.
            int g = groundAt(fx, fz);
            // The falling column from the ground up to the top
            for (int dx = -wide; dx <= wide; dx++) {
                for (int dz = -wide; dz <= wide; dz++) {
                    if (wide == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2) continue;
                    for (int y = g + 1; y <= top + 1; y++) {
                        put(c, x0, z0, fx + dx, y, fz + dz, 112);
                    }
                }
            }
            // The basin under the falls
            for (int dx = -5; dx <= 5; dx++) {
                for (int dz = -5; dz <= 5; dz++) {
                    double d = Math.hypot(dx, dz);
                    if (d > 5.2) continue;
                    int lx = fx + dx - x0;
                    int lz = fz + dz - z0;
                    if (lx < 0 || lx > 15 || lz < 0 || lz > 15) continue;
                    for (int y = g + 1; y <= g + 6; y++) {
                        if (QuantumShape.get(c, lx, y, lz) != 112) {
                            QuantumShape.set(c, lx, y, lz, 0);
                        }
                    }
                    // The top of the basin floor is code 3 inside 4.2 blocks and 9 at the rim; the
                    // max(1, ...) keeps the fill off y = 0.
                    for (int y = Math.max(1, g - 6); y <= g; y++) {
                        QuantumShape.set(c, lx, y, lz,
                                y == g ? (d < 4.2 ? 3 : 9) : 110);
                    }
                }
            }
        }
    }

    // --- Tidal Expanse -----------------------------------------------------

    private static void tidal(byte[] c, int x0, int z0, int[] ground) {
        // Scattered tall spires and short capped stalks
        int cell = 17;
        // Half the 17-block cells hold a form; roots lie 2 to 14 into the cell.
        for (int gx = Math.floorDiv(x0 - 6, cell); gx <= Math.floorDiv(x0 + 21, cell); gx++) {
            for (int gz = Math.floorDiv(z0 - 6, cell); gz <= Math.floorDiv(z0 + 21, cell); gz++) {
                double k = hashNoise(gx, gz, 22640);
                if (k > 0.50) continue;
                int sx = gx * cell + 2 + (int) (hashNoise(gx, gz, 22641) * (cell - 4));
                int sz = gz * cell + 2 + (int) (hashNoise(gx, gz, 22642) * (cell - 4));
                // Roots more than 5 blocks outside the chunk are dropped: a spire leans at most
                // 0.25 per level over at most 20 levels, i.e. 5 blocks.
                if (sx < x0 - 5 || sx > x0 + 20 || sz < z0 - 5 || sz > z0 + 20) continue;
                float[] w = QuantumRegions.weights(sx, sz);
                if (w[TIDAL] < 0.60f) continue;
                if (!free(sx, sz, 4)) continue;
                // Forms are kept out of any pool's radius plus 4.
                if (poolAt(sx, sz) != null) continue;
                int gy = groundAt(sx, sz);
                // k below 0.06 of the 0.50 kept range, about 12% of forms, gives a tall spire of 7
                // to 20 levels; the rest are short capped stalks.
                if (k < 0.06) {
                    int height = 7 + (int) (hashNoise(gx, gz, 22643) * 14);
                    double lx = (hashNoise(gx, gz, 22644) - 0.5) * 0.5;
                    double lz = (hashNoise(gx, gz, 22645) - 0.5) * 0.5;
                    for (int y = 0; y <= height; y++) {
                        int bx = sx + (int) Math.round(lx * y);
                        int bz = sz + (int) Math.round(lz * y);
                        // The top two levels get code 109 and every fifth level code 108; the
                        // lower 45% is thickened toward +x and +z.
                        int code = y > height - 2 ? 109
                                : (y % 5 == 4 ? 108 : 104);
                        putIfAir(c, x0, z0, bx, gy + 1 + y, bz, code);
                        if (y < height * 0.45) {
                            putIfAir(c, x0, z0, bx + 1, gy + 1 + y, bz, code);
                            putIfAir(c, x0, z0, bx, gy + 1 + y, bz + 1, code);
                        }
                    }
                } else {
                    // One to three stalk blocks of code 107, a code-106 cap above, and for heights
                    // over 1 a four-armed ring of 106 one level below the cap.
                    int height = 1 + (int) (hashNoise(gx, gz, 22646) * 2.6);
                    for (int y = 1; y <= height; y++) {
                        putIfAir(c, x0, z0, sx, gy + y, sz, 107);
                    }
                    int top = gy + height + 1;
                    putIfAir(c, x0, z0, sx, top, sz, 106);
                    if (height > 1) {
                        putIfAir(c, x0, z0, sx + 1, top - 1, sz, 106);
                        putIfAir(c, x0, z0, sx - 1, top - 1, sz, 106);
                        putIfAir(c, x0, z0, sx, top - 1, sz + 1, 106);
                        putIfAir(c, x0, z0, sx, top - 1, sz - 1, 106);
                    }
                }
            }
        }
        // The pools
        for (int gx = Math.floorDiv(x0 - 16, 96); gx <= Math.floorDiv(x0 + 31, 96); gx++) {
            for (int gz = Math.floorDiv(z0 - 16, 96); gz <= Math.floorDiv(z0 + 31, 96); gz++) {
                int[] p = poolOf(gx, gz);
                if (p == null) continue;
                for (int lx = 0; lx < 16; lx++) {
                    for (int lz = 0; lz < 16; lz++) {
                        int x = x0 + lx, z = z0 + lz;
                        // The distance is jittered by up to 1.5 blocks so shorelines are ragged.
                        double d = Math.hypot(x - p[0], z - p[1])
                                + (fbm(x, z, 6, 1, 22655) - 0.5) * 3.0;
                        if (d > p[2] + 2) continue;
                        int g = ground[lx * 16 + lz];
                        int level = p[3];
                        // Rim columns between r and r + 2 are built up with code 105 to the water
                        // level; where the ground is already at or above it nothing changes.
                        if (d > p[2]) {
                            // The rim: raised up to the pool level
                            for (int y = g + 1; y <= level; y++) {
                                QuantumShape.set(c, lx, y, lz, 105);
                            }
                        } else {
                            // The pool: cleared above the water, filled one
                            // or two deep
                            int deep = d < p[2] * 0.55 ? 2 : 1;
                            for (int y = level + 1; y <= g + 3; y++) {
                                QuantumShape.set(c, lx, y, lz, 0);
                            }
                            for (int y = level - deep + 1; y <= level; y++) {
                                QuantumShape.set(c, lx, y, lz, 17);
                            }
                            // The bed under the water
                            for (int y = Math.min(g, level - deep) - 2;
                                 y <= level - deep; y++) {
                                QuantumShape.set(c, lx, y, lz,
                                        y == level - deep
                                                ? (hashNoise(x, z, 22656) < 0.10 ? 45 : 109)
                                                : 105);
                            }
                        }
                    }
                }
            }
        }
    }

    /** The pool of a grid cell: center, radius and water level. Null where
     * none stands. */
    static int[] poolOf(int gx, int gz) {
        // About 55% of 96-block cells are candidates, with radius 5 to 12 and a centre 16 to 79
        // blocks into the cell.
        if (hashNoise(gx, gz, 22650) > 0.55) return null;
        int r = 5 + (int) (hashNoise(gx, gz, 22653) * 8);
        int x = gx * 96 + 16 + (int) (hashNoise(gx, gz, 22651) * 64);
        int z = gz * 96 + 16 + (int) (hashNoise(gx, gz, 22652) * 64);
        // The high weight threshold and the free() margin of r + 4 keep pools well inside the
        // region; the water level is one below the estimated ground at the centre.
        if (QuantumRegions.weights(x, z)[TIDAL] < 0.85f) return null;
        if (!free(x, z, r + 4)) return null;
        return new int[]{x, z, r, groundAt(x, z) - 1};
    }

    private static int[] poolAt(int x, int z) {
        // Checks the point's cell and its eight neighbours and returns the first pool whose radius
        // plus 4 covers the point, or null.
        int gx = Math.floorDiv(x, 96);
        int gz = Math.floorDiv(z, 96);
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                int[] p = poolOf(gx + i, gz + j);
                if (p != null && Math.hypot(x - p[0], z - p[1]) < p[2] + 4) return p;
            }
        }
        return null;
    }

    // --- Amber Hollows -----------------------------------------------------

    private static final int[] CRYSTAL = {7, 101, 99, 111, 7, 102};

    /** A crystal hue chosen by noise drifting with height, so a column walks
     * through several colors. */
    private static int crystal(int x, int y, int z) {
        // The noise coordinates shift with y, so moving up a column walks through the noise; n =
        // 0.5 gives (int) 7, floorMod 1, code 101. Code 7 fills two slots, so it comes up about
        // twice as often.
        double n = fbm(x + y * 0.7, z - y * 0.4, 13, 2, 22665);
        return CRYSTAL[Math.floorMod((int) (n * 14), CRYSTAL.length)];
    }

    private static void hollows(byte[] c, int x0, int z0, int[] ground, float[][] ws) {
        // The roof: noise shelves and ridged ribs, with hanging spikes and
        // pillars down to the floor.
        boolean sites = !free(x0 + 8, z0 + 8, 16);
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = x0 + lx, z = z0 + lz, i = lx * 16 + lz;
                float w = ws[i][HOLLOWS];
                if (w < 0.35f) continue;
                if (sites && !free(x, z, 2)) continue;
                int g = ground[i];
                // The thresholds below rise by up to 0.9 as weight falls: at w = 0.5 a shelf needs
                // roofN above 0.95, so the roof breaks up toward the rim.
                double edge = (1 - w) * 0.90; // the roof thins out near the rim
                double roofN = fbm(x, z, 76, 3, 22660);
                double rib = RealmNoise.ridge(x + fbm(x, z, 40, 2, 22662) * 30, z,
                        58, 22661);
                boolean shelf = roofN > 0.50 + edge;
                boolean ribbed = rib > 0.875 + edge;
                if (!shelf && !ribbed) continue;
                // With the fbm at 0.5 the underside sits at 98 + 3 = 101; ribs without a shelf are
                // lowered by (rib - 0.875) * 60, e.g. 4.5 blocks at rib 0.95.
                int under = HOLLOW_ROOF_Y + (int) Math.round(
                        fbm(x, z, 48, 2, 22663) * 22 - 8
                                - (ribbed && !shelf ? (rib - 0.875) * 60 : 0));
                // Shelves are 3 to 16 blocks thick, ribs 2 and up, plus up to 2 from a fine noise.
                int thick = (shelf ? 3 + (int) Math.min(13, (roofN - 0.50 - edge) * 60)
                        : 2 + (int) ((rib - 0.875 - edge) * 40))
                        + (int) (fbm(x, z, 7, 1, 22664) * 3);
                for (int y = under; y <= under + thick; y++) {
                    int code;
                    // The underside has 5% code-96 and 4% code-46 specks over crystal, one more
                    // crystal layer above, code 104 inside and code 93 or 94 on the topmost layer.
                    if (y == under) {
                        int v = hashNoise(x, z, 22666) < 0.05 ? 96
                                : (hashNoise(x, z, 22667) < 0.04 ? 46 : crystal(x, y, z));
                        code = v;
                    } else if (y == under + thick) {
                        code = fbm(x, z, 8, 2, 22668) > 0.6 ? 94 : 93;
                    } else {
                        code = y - under < 2 ? crystal(x, y, z) : 104;
                    }
                    QuantumShape.setIfAir(c, lx, y, lz, code);
                }
                // A crystal spike hanging from the roof
                if (hashNoise(x, z, 22669) < 0.022) {
                    // Spike length 2 + h1 * h2 * 16 runs 2 to 17, skewed short; the loop stops
                    // before the spike comes within 3 blocks of the floor, and only a full-length
                    // spike gets the code-8 tip.
                    int len = 2 + (int) (hashNoise(x, z, 22670) * hashNoise(x, z, 22671) * 16);
                    for (int k = 1; k <= len && under - k > g + 3; k++) {
                        QuantumShape.setIfAir(c, lx, under - k, lz,
                                k == len ? 8 : crystal(x, under - k, z));
                    }
                }
                // A pillar from the floor to the roof where the column noise is
                // high, narrowing toward its middle
                double col = fbm(x, z, 24, 2, 22672);
                // Pillars only grow under shelves less than 70 blocks above the floor.
                if (shelf && col > 0.80 && under - g < 70) {
                    for (int y = g + 1; y < under; y++) {
                        double t = (double) (y - g) / (under - g);
                        // The required column noise is 0.80 at floor and roof and 0.87 halfway, so
                        // columns with noise between those values fill only near the ends and the
                        // pillar narrows at its middle.
                        double need = 0.80 + 0.07 * Math.sin(t * Math.PI);
                        if (col > need) {
                            QuantumShape.setIfAir(c, lx, y, lz,
                                    (y / 5) % 3 == 0 ? 103 : crystal(x, y, z));
                        }
                    }
                }
            }
        }
        // Crystal clusters on the floor
        int cell = 10;
        // Half the 10-block cells hold a cluster rooted 1 to 8 blocks into the cell; roots more
        // than 3 blocks outside the chunk are dropped, as shards stray only about 2.5 blocks.
        for (int gx = Math.floorDiv(x0 - 4, cell); gx <= Math.floorDiv(x0 + 19, cell); gx++) {
            for (int gz = Math.floorDiv(z0 - 4, cell); gz <= Math.floorDiv(z0 + 19, cell); gz++) {
                if (hashNoise(gx, gz, 22680) > 0.50) continue;
                int sx = gx * cell + 1 + (int) (hashNoise(gx, gz, 22681) * (cell - 2));
                int sz = gz * cell + 1 + (int) (hashNoise(gx, gz, 22682) * (cell - 2));
                if (sx < x0 - 3 || sx > x0 + 18 || sz < z0 - 3 || sz > z0 + 18) continue;
                if (QuantumRegions.weights(sx, sz)[HOLLOWS] < 0.60f) continue;
                if (!free(sx, sz, 3)) continue;
                // Two to five shards, each 1 to 9 tall and skewed short, with one palette code per
                // shard; shards taller than 2 end in code 96.
                int n = 2 + (int) (hashNoise(gx, gz, 22683) * 4);
                for (int s = 0; s < n; s++) {
                    int bx = sx + (int) Math.round((hashNoise(gx * 7L + s, gz, 22684) - 0.5) * 5);
                    int bz = sz + (int) Math.round((hashNoise(gx, gz * 7L + s, 22685) - 0.5) * 5);
                    int gy = groundAt(bx, bz);
                    int height = 1 + (int) (hashNoise(gx + s, gz - s, 22686)
                            * hashNoise(gx - s, gz + s, 22687) * 9);
                    int kind = CRYSTAL[(int) (hashNoise(gx, gz + s, 22688) * CRYSTAL.length)];
                    for (int y = 1; y <= height; y++) {
                        putIfAir(c, x0, z0, bx, gy + y, bz,
                                y == height && height > 2 ? 96 : kind);
                    }
                }
            }
        }
    }
}
