package com.melmelix.quantum.realm;

import com.melmelix.quantum.story.trail.TrailSites;
import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wandering camps: the realm's smallest settlements, at most one per
 * cell of their own grid, so each camp is derived from its cell alone.
 */
public final class QuantumCamps {
    private QuantumCamps() {
    }

    /** One wandering camp, reconstructed from its cell alone. */
    public record Camp(int x, int y, int z, int r, QuantumRegion region, long seed, int size) {
    }

    /** Cell size, and the band camp centres fall in: [44, 316) of every cell. */
    public static final int CELL = 360;
    private static final int MIN = 44;
    private static final int SPAN = 272;
    /** How many blocks the flat platform eases into the surrounding ground. */
    public static final int EASE = 10;
    /** Below this value a cell grows a camp. */
    private static final double PROB = 0.46;

    /**
     * Cells with no camp are cached as the NONE sentinel, because ConcurrentHashMap cannot hold
     * null values.
     */
    private static final Map<Long, Object> CELLS = new ConcurrentHashMap<>();
    private static final Object NONE = new Object();

    private static double v(long cx, long cz, long salt) {
        return RealmNoise.hash(cx, cz, salt);
    }

    /** Regions a camp may stand in. */
    public static boolean habitable(QuantumRegion r) {
        return switch (r) {
            case PROBABILITY_SEA, DRIFT_ISLES, LATTICE_VOID,
                 VIOLET_CANYON, CHRONOPOLIS, ASH_WASTES,
                 BLOOD_CANYON, BURNING_BADLANDS, INFERNAL_DEPTHS,
                 FLOATING_MESAS, PILLAR_VOID, NANITE_REEF -> false;
            default -> true;
        };
    }

    /** The camp of a cell (memoized), or {@code null}. */
    public static Camp camp(int gx, int gz) {
        // The same packing as the biome cache, so negative gz does not spill into the gx half.
        long key = ((long) gx << 32) ^ (gz & 0xFFFFFFFFL);
        Object o = CELLS.get(key);
        if (o == null) {
            o = make(gx, gz);
            if (o == null) {
                o = NONE;
            }
            // The whole memo is dropped once it grows past 4096 cells; camps are rebuilt from
            // their cell alone, so clearing only costs recomputation.
            if (CELLS.size() > 4096) {
                CELLS.clear();
            }
            CELLS.put(key, o);
        }
        return o == NONE ? null : (Camp) o;
    }

    private static Camp make(int gx, int gz) {
        if (v(gx, gz, 29300) > PROB) {
            return null;
        }
        // Example: cell 2 with a hash of 0.5 gives 720 + 44 + 136 = 900.
        int x = gx * CELL + MIN + (int) (v(gx, gz, 29301) * SPAN);
        int z = gz * CELL + MIN + (int) (v(gx, gz, 29302) * SPAN);
        double pick = v(gx, gz, 29303);
        // Size probabilities are 50% small, 36% medium and 14% large, with radii 14-17, 18-21 and
        // 23-26.
        int size = pick < 0.5 ? 0 : pick < 0.86 ? 1 : 2;
        int r = size == 0 ? 14 + (int) (v(gx, gz, 29304) * 4)
                : size == 1 ? 18 + (int) (v(gx, gz, 29304) * 4)
                        : 23 + (int) (v(gx, gz, 29304) * 4);
        // Keep clear of the centre, the chronopolis, cities and settlement pads.
        if ((double) x * x + (double) z * z < 900.0 * 900.0
                || QuantumLayout.chronoDist(x, z) < 1278
                || QuantumLayout.cityAt(x, z, r + 150) != null
                || QuantumSettlements.padNear(x, z, r + 90)) {
            return null;
        }
        // Clear of outskirt sites.
        if (QuantumOutskirts.siteNear(x, z, r + 160) || QuantumOutskirts.near(x, z)) {
            return null;
        }
        // Clear of built trail sites.
        if (TrailSites.nearBuilt(x, z, r + 120)) {
            return null;
        }
        // Never where the layout keeps the ground clear.
        if (QuantumLayout.keptClear(x, z, r + 60)) {
            return null;
        }
        float[] weights = QuantumRegions.weights(x, z);
        int best = 0;
        for (int i = 1; i < weights.length; i++) {
            if (weights[i] > weights[best]) {
                best = i;
            }
        }
        QuantumRegion region = QuantumRegion.ALL[best];
        // The camp needs a single dominant region, at least 80% of the blend.
        if (weights[best] < 0.80f || !habitable(region)) {
            return null;
        }
        // No camps on hillsides: ring samples must stay in the same
        // region and lie within 9 blocks of each other in height.
        double lo = Double.MAX_VALUE;
        double hi = -Double.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8;
            int px = x + (int) Math.round(Math.cos(a) * (r + 6));
            int pz = z + (int) Math.round(Math.sin(a) * (r + 6));
            float[] sampleWeights = QuantumRegions.weights(px, pz);
            if (sampleWeights[best] < 0.70f) {
                return null;
            }
            double g = QuantumShape.rawGround(sampleWeights, px, pz);
            lo = Math.min(lo, g);
            hi = Math.max(hi, g);
        }
        if (hi - lo > 9) {
            return null;
        }
        // Height is taken from the raw ground before any camp easing, which keeps flatten from
        // depending on its own output.
        int y = (int) Math.round(QuantumShape.rawGround(weights, x, z));
        // Not on low ground, except in gravewell and orb shoals.
        if (y < 44 && region != QuantumRegion.GRAVEWELL
                && region != QuantumRegion.ORB_SHOALS) {
            return null;
        }
        if (region == QuantumRegion.ORB_SHOALS) {
            y = Math.max(y, 42);
        }
        // The seed depends only on the cell, so a camp is rebuilt the same way in every session.
        return new Camp(x, y, z, r, region, gx * 83492791L ^ gz * 2971215073L ^ 0x229CA9L, size);
    }

    /** Camps whose radius plus the margin reaches (x,z). */
    public static List<Camp> near(double x, double z, double margin) {
        List<Camp> out = new ArrayList<>(2);
        int gx = (int) Math.floor(x / CELL);
        int gz = (int) Math.floor(z / CELL);
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                Camp c = camp(gx + i, gz + j);
                if (c != null && Math.hypot(x - c.x, z - c.z) < c.r + margin) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    /** Camps whose centre lies in this chunk. */
    public static List<Camp> inChunk(int cx, int cz) {
        List<Camp> out = new ArrayList<>(1);
        // Corners (0,0) and (15,15) of the chunk cover every cell the chunk overlaps, since a
        // chunk is far smaller than a 360-block cell; d != c avoids adding the same camp twice.
        Camp c = camp(Math.floorDiv(cx << 4, CELL), Math.floorDiv(cz << 4, CELL));
        if (c != null && (c.x >> 4) == cx && (c.z >> 4) == cz) {
            out.add(c);
        }
        Camp d = camp(Math.floorDiv((cx << 4) + 15, CELL), Math.floorDiv((cz << 4) + 15, CELL));
        if (d != null && d != c && (d.x >> 4) == cx && (d.z >> 4) == cz) {
            out.add(d);
        }
        return out;
    }

    /** Whether a camp's radius plus the margin reaches (x,z). */
    public static boolean padNear(double x, double z, double margin) {
        // Camps never stand within 900 blocks of the origin, so this test, with slack, skips the
        // cell lookup entirely.
        if (x * x + z * z < 800.0 * 800.0) {
            return false;
        }
        int gx = (int) Math.floor(x / CELL);
        int gz = (int) Math.floor(z / CELL);
        int fx = (int) Math.floor(x - gx * (double) CELL);
        int fz = (int) Math.floor(z - gz * (double) CELL);
        int reach = 30 + (int) margin;
        // Neighbour cells are checked only when the point lies within 30 + margin of a cell edge.
        for (int i = fx < reach ? -1 : 0; i <= (fx > CELL - reach ? 1 : 0); i++) {
            for (int j = fz < reach ? -1 : 0; j <= (fz > CELL - reach ? 1 : 0); j++) {
                Camp c = camp(gx + i, gz + j);
                if (c != null && Math.hypot(x - c.x, z - c.z) < c.r + margin) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clear up to 40 blocks of the column above the ground inside each
     * nearby camp, and fill an empty ground block from two below.
     */
    static void sweep(byte[] c, int x0, int z0, int[] ground) {
        for (Camp k : near(x0 + 8, z0 + 8, 12)) {
            for (int lx = 0; lx < 16; lx++) {
                for (int lz = 0; lz < 16; lz++) {
                    double d = Math.hypot(x0 + lx + 0.5 - k.x, z0 + lz + 0.5 - k.z);
                    if (d > k.r) {
                        continue;
                    }
                    int g = ground[lx * 16 + lz];
                    for (int y = g + 1; y <= g + 40; y++) {
                        QuantumShape.set(c, lx, y, lz, 0);
                    }
                    // A hole left at the ground level is filled with the block from two below, so
                    // the platform has no gaps.
                    if (QuantumShape.get(c, lx, g, lz) == 0) {
                        QuantumShape.set(c, lx, g, lz, QuantumShape.get(c, lx, g - 2, lz));
                    }
                }
            }
        }
    }

    /** Ease the ground height toward a nearby camp's platform height. */
    static double flatten(double g, int x, int z) {
        if ((double) x * x + (double) z * z < 800.0 * 800.0) {
            return g; // no site lies within reach
        }
        int gx = Math.floorDiv(x, CELL);
        int gz = Math.floorDiv(z, CELL);
        int fx = x - gx * CELL;
        int fz = z - gz * CELL;
        // Camp centres lie at least 44 into a cell, and a radius of 26 plus EASE stays under 44;
        // so only points near a cell edge can fall inside a neighbour's easing ring.
        for (int i = fx < MIN - 24 ? -1 : 0; i <= (fx >= CELL - 20 ? 1 : 0); i++) {
            for (int j = fz < MIN - 24 ? -1 : 0; j <= (fz >= CELL - 20 ? 1 : 0); j++) {
                Camp c = camp(gx + i, gz + j);
                if (c != null) {
                    double d = Math.hypot(x + 0.5 - c.x, z + 0.5 - c.z);
                    if (d < c.r + EASE) {
                        // The platform is fully level out to radius r, then blends back into the
                        // natural ground over EASE blocks.
                        g += (c.y - g) * (1 - QuantumRegions.smooth(c.r, c.r + EASE, d));
                    }
                }
            }
        }
        return g;
    }
}
