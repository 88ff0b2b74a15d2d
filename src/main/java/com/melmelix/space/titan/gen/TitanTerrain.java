package com.melmelix.space.titan.gen;

import com.melmelix.world.asgard.gen.Noise;

import java.util.Arrays;

/**
 * Titan terrain: a flat city plateau at the centre that blends outward into natural
 * terrain with hills, ranges, terraced highlands and rivers.
 */
public final class TitanTerrain {

    private TitanTerrain() {}

    /** Sea level. */
    public static final int SEA = 62;
    /** City-block elevation on the central plateau. */
    public static final int CITY_Y = 74;
    /** Elevation of the plaza at the world centre. */
    public static final int PLAZA_Y = 70;

    public static final double PLAZA_R = 58;   // the flat centre disc
    public static final double STEPS_R = 70;   // where the plaza steps rise to city level

    public static final double LEVEL_R = 330;  // inside this radius the ground is flat at CITY_Y
    public static final double NATURE_R = 560; // beyond this radius the ground is fully natural

    public static final int MIN_Y = 1;
    public static final int MAX_Y = 1023;

    /** Per-thread direct-mapped memo of column heights, indexed by the low 6 bits of x and z. */
    private static final class Cache {
        /**
         * Long.MIN_VALUE marks an empty slot; a key equal to it would read as a hit with tops
         * still 0, returning 0 for that column.
         */
        final long[] keys = new long[4096];
        final int[] tops = new int[4096];

        Cache() {
            Arrays.fill(keys, Long.MIN_VALUE);
        }
    }

    /**
     * One cache per thread, so concurrent generation never shares the arrays and needs no locking.
     */
    private static final ThreadLocal<Cache> CACHE = ThreadLocal.withInitial(Cache::new);

    /** Deterministic surface top for a column. */
    public static int heightAt(int x, int z) {
        Cache cache = CACHE.get();
        // 4096 slots: 6 bits of x times 6 bits of z, so columns 64 apart on either axis evict each
        // other, e.g. (0,0) and (64,0) share slot 0.
        int i = ((x & 63) << 6) | (z & 63);
        // High 32 bits hold x and low 32 hold z masked unsigned, so a negative z cannot smear sign
        // bits into the x half.
        long k = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        if (cache.keys[i] == k) {
            return cache.tops[i];
        }
        int top = compute(x, z);
        cache.keys[i] = k;
        cache.tops[i] = top;
        return top;
    }

    private static int compute(int x, int z) {
        double r = Math.sqrt((double) x * x + (double) z * z);
        // Inside STEPS_R the plaza shape replaces the noise entirely, so natural() is never
        // evaluated there.
        if (r < STEPS_R) {
            return cityFloor(r);
        }
        double nat = natural(x, z, r);
        double blend = Noise.smoothstep(LEVEL_R, NATURE_R, r);
        // smoothstep is 0 for r up to LEVEL_R, so the whole plateau core sits exactly at CITY_Y.
        if (blend <= 0) {
            return CITY_Y; // deterministic plateau core — no noise there at all
        }
        // Linear mix from CITY_Y toward the natural height; floor rather than truncation keeps
        // fractional heights consistent below zero.
        return (int) Math.floor(CITY_Y + (nat - CITY_Y) * blend);
    }

    /** Plaza floor, rising in steps of one block every 3 blocks up to city level. */
    static int cityFloor(double r) {
        if (r < PLAZA_R) {
            return PLAZA_Y;
        }
        // One block up every 3 blocks past PLAZA_R, capped at 4: r=58 gives 71, r=64 gives 73,
        // r=67.9 gives 74, which equals CITY_Y.
        int k = Math.min(4, 1 + (int) ((r - PLAZA_R) / 3.0));
        return PLAZA_Y + k;
    }

    /** Domain warp offsets for the natural terrain noise. */
    private static double[] warp(int x, int z) {
        // fbm is shifted from [0,1] to [-1,1], so the warp moves each axis by up to 90 blocks.
        double wx = x + 90.0 * (Noise.fbm(x / 340.0, z / 340.0, 201L, 3) - 0.5) * 2;
        double wz = z + 90.0 * (Noise.fbm(x / 340.0 + 31.7, z / 340.0 - 11.3, 202L, 3) - 0.5) * 2;
        return new double[]{wx, wz};
    }

    static double natural(int x, int z, double r) {
        double[] w = warp(x, z);
        double wx = w[0], wz = w[1];

        // Continent and hills.
        double cont = Noise.fbm(wx / 760.0, wz / 760.0, 203L, 4);
        double h = 66 + (cont - 0.45) * 120;
        double hill = Noise.fbm(wx / 170.0, wz / 170.0, 204L, 4);
        h += (hill - 0.5) * 26;
        // Detail noise samples the unwarped x and z, so it is not stretched along with the larger
        // shapes.
        h += (Noise.fbm(x / 41.0, z / 41.0, 208L, 2) - 0.5) * 3; // fine detail noise

        // Rim ring (roughly 480–2700 out): raised ranges.
        double rim = Noise.smoothstep(480, 980, r) * (1 - Noise.smoothstep(1500, 2700, r));
        h += rim * (14 + 34 * Noise.fbm(wx / 230.0, wz / 230.0, 209L, 3));

        // Highlands on large noise swells: terraced mountains.
        double high = Noise.smoothstep(0.5, 0.66, Noise.fbm(x / 1150.0 + 7.3, z / 1150.0 - 3.1, 205L, 3) + 0.10 * rim);
        if (high > 0) {
            double rid = Noise.ridged(wx / 320.0, wz / 320.0, 206L, 4);
            // Squaring the ridge value sharpens peaks; the 18*high term lifts the whole highland
            // even where rid is zero.
            double m = 95 * rid * rid * high + 18 * high;
            double step = 10;
            double tq = m / step, fl = Math.floor(tq), fr = tq - fl;
            // Quantises m into 10-block terraces whose riser occupies only the top 0.72–0.97 of
            // each step, e.g. m=27 gives tq=2.7, fr=0.7 and terr=20.
            double terr = (fl + Noise.smoothstep(0.72, 0.97, fr)) * step;
            // A small share of the unquantised m keeps terrace tops from being perfectly flat.
            h += terr * 0.88 + m * 0.12;
        }

        // Rivers between the hills (kept away from the city ring).
        double rv = Math.abs(Noise.fbm(wx / 640.0, wz / 640.0, 207L, 3) - 0.5);
        double keep = Noise.smoothstep(390, 620, r);
        // smoothstep with edge0 greater than edge1 rises as rv falls, so valley grows toward the
        // centre line where rv is 0.
        double valley = Noise.smoothstep(0.075, 0.012, rv) * keep;
        if (valley > 0) {
            // Only lowers ground above 64.5 and never raises lower ground; the extra min(1,
            // 1.4*valley) factor softens the valley edges.
            h += (64.5 - h) * valley * Math.min(1, valley * 1.4) * (h > 64.5 ? 1 : 0);
        }
        double width = 0.0105;
        // Channel cut only where rv is within 0.0105 and well clear of the city ring; depth runs
        // 61.5 at the bank down to 57 at the centre line.
        if (rv < width && keep > 0.3) {
            double t = 1 - rv / width;
            h = Math.min(h, 61.5 - 4.5 * Math.sqrt(t) * keep);
        }
        // Floors natural terrain at 48 so that rivers and the continent noise cannot dig deeper.
        return Math.max(48, h);
    }

    /** Four orthogonal neighbour offsets (E/W/S/N). */
    private static final int[][] N4 = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** Max height difference to the four neighbours. */
    static int slope(int x, int z, int top) {
        int s = 0;
        for (int[] n : N4) {
            // Each neighbour goes through heightAt, so slope on a column near a slot edge may also
            // evict cached neighbours.
            s = Math.max(s, Math.abs(heightAt(x + n[0], z + n[1]) - top));
        }
        return s;
    }

    /** Fill one column (surface top + water) into the writer. */
    public static void generateColumn(TVox out, int x, int z, TitanLayout city) {
        int top = heightAt(x, z);
        double r = Math.sqrt((double) x * x + (double) z * z);
        // City surfaces are queried only out to 10 blocks past LEVEL_R; beyond that surf is always
        // null.
        TitanLayout.Surf surf = r < LEVEL_R + 10 ? city.surfaceAt(x, z) : null;

        int slope = slope(x, z, top);
        // Soil depth runs 3–4 blocks as the noise value varies.
        int soil = 3 + (int) (2 * Noise.value(x / 9.0, z / 9.0, 211L));
        boolean beach = top <= SEA + 1 && top >= SEA - 3 && surf == null && r > LEVEL_R;

        for (int y = 1; y <= top; y++) {
            TMat m;
            int d = top - y;
            // Below 24 the ground is always rock with deepslate under a noisy boundary at 8–10,
            // whatever the surface.
            if (y < 24) {
                m = (y < 8 + (int) (3 * Noise.hash(x, z, 212L))) ? TMat.DEEPSLATE : TMat.STONE;
            } else if (top < SEA - 1 && surf == null) {
                double u = Noise.value(x / 13.0, z / 13.0, 213L);
                m = d < 2 ? (u < 0.3 ? TMat.CLAY : u < 0.65 ? TMat.SAND : TMat.GRAVEL)
                          : d < 4 ? TMat.SAND : TMat.STONE;
            } else if (beach) {
                m = d < 3 ? TMat.SAND : d < 5 ? TMat.SANDSTONE : TMat.STONE;
            } else if (slope >= 3 && surf == null) {
                // Cliff faces show rock strata.
                m = strata(x, y, z);
                if (d == 0 && slope <= 4 && Noise.hash(x, z, 214L) < 0.35) {
                    m = TMat.MOSSY_STONE;
                }
            } else if (d == 0) {
                m = TMat.GRASS;
            } else if (d < soil) {
                m = TMat.DIRT;
            } else {
                m = strata(x, y, z);
            }
            out.set(x, y, z, m);
        }
        if (surf != null) {
            // City columns get no water fill and no flora; the layout paints everything above the
            // top.
            surf.paint(out, x, z, top);
        } else {
            for (int y = top + 1; y <= SEA; y++) {
                out.set(x, y, z, TMat.WATER);
            }
            flora(out, x, z, top, slope, r);
        }
    }

    /** Rock by horizontal bands, offset by noise. */
    static TMat strata(int x, int y, int z) {
        double off = 6 * Noise.value(x / 31.0, z / 31.0, 215L);
        // floorMod keeps bands in 0–8 for negative values; each band is 3 blocks thick, so the
        // pattern repeats every 27 blocks.
        int band = Math.floorMod((int) Math.floor((y + off) / 3.0), 9);
        return switch (band) {
            case 1, 2 -> TMat.ANDESITE;
            case 5 -> TMat.TUFF;
            // x>>3 and z>>3 make granite appear in 8x8 patches instead of per column.
            case 7 -> Noise.hash(x >> 3, z >> 3, 216L) < 0.5 ? TMat.GRANITE : TMat.STONE;
            default -> TMat.STONE;
        };
    }

    // ------------------------------------------------------------------
    // Flora
    // ------------------------------------------------------------------

    static void flora(TVox out, int x, int z, int top, int slope, double r) {
        if (top < SEA) {
            if (top < SEA - 1 && Noise.hash(x, z, 220L) < 0.35) {
                out.set(x, top + 1, z, TMat.SEAGRASS);
            }
            // Lily pads go one block above SEA, resting on the top water block written at SEA.
            if (top >= SEA - 3 && Noise.hash(x, z, 221L) < 0.06) {
                out.set(x, SEA + 1, z, TMat.LILY_PAD);
            }
            return;
        }
        // Gentle ground on the plateau, or natural ground clearly above the waterline; the negated
        // comparison also takes this branch when r is NaN.
        if (slope < 3 && (top > SEA + 1 || !(r > LEVEL_R))) {
            double forest = TitanTrees.forest(x, z);
            double h = Noise.hash(x, z, 224L);
            double meadow = Noise.value(x / 23.0, z / 23.0, 225L);

            if (forest > 0.5) {
                if (h < 0.18) {
                    out.set(x, top + 1, z, TMat.FERN);
                } else if (h < 0.42) {
                    out.set(x, top + 1, z, TMat.SHORT_GRASS);
                } else if (h < 0.45) {
                    out.set(x, top + 1, z, TMat.MOSS_CARPET);
                }
                return;
            }

            // Meadow: short grass mostly, occasional wildflower patches and pink petals.
            double grassy = 0.3 + 0.35 * meadow;
            // Tall grass takes the lowest 16% of the grassy share, so it always stays rarer than
            // short grass.
            if (h < grassy * 0.16) {
                out.set(x, top + 1, z, TMat.TALL_GRASS_LO);
                out.set(x, top + 2, z, TMat.TALL_GRASS_HI);
            } else if (h < grassy) {
                out.set(x, top + 1, z, TMat.SHORT_GRASS);
            } else {
                double patch = Noise.value(x / 11.0, z / 11.0, 226L);
                if (patch > 0.68 && h < grassy + 0.14) {
                    double kind = Noise.value(x / 37.0, z / 37.0, 227L);
                    var f = kind < 0.16 ? TMat.POPPY : kind < 0.30 ? TMat.DANDELION
                        : kind < 0.45 ? TMat.CORNFLOWER : kind < 0.58 ? TMat.OXEYE
                        : kind < 0.70 ? TMat.ALLIUM : kind < 0.82 ? TMat.BLUET : TMat.PINK_TULIP;
                    if (f == TMat.ALLIUM && Noise.hash(x, z, 228L) < 0.30) {
                        out.set(x, top + 1, z, TMat.LILAC_LO);
                        out.set(x, top + 2, z, TMat.LILAC_HI);
                    } else {
                        out.set(x, top + 1, z, f);
                    }
                } else if (patch < 0.2 && h > 0.93) {
                    out.set(x, top + 1, z, TMat.PINK_PETALS);
                }
            }
            return;
        }
        // Only level shore columns that did not match the flora branch above reach this point.
        if (top == SEA) {
            // shore: cane next to lower neighbouring water
            for (int[] n : N4) {
                // The chance test uses this column's hash alone, so either every neighbour check
                // can pass or none can.
                if (heightAt(x + n[0], z + n[1]) < SEA && Noise.hash(x, z, 222L) < 0.25) {
                    int hgt = 1 + (int) (3 * Noise.hash(x, z, 223L));
                    for (int k = 1; k <= hgt; k++) {
                        out.set(x, top + k, z, TMat.CANE);
                    }
                    return;
                }
            }
        }
    }
}
