/*
 * Builds deterministic block terrain for each solid body from noise, so the same body and column
 * always give the same surface. The dispatcher `surface` runs the body's height function and then
 * blends registered landing pads into it. It can also fill an `Info` with material drivers such as
 * crater masks, rays, dark areas and fluid basins. `heightAt` floors and clamps that height and
 * caches it per thread; the cache is flushed whenever `reserve` bumps the shared pad version.
 * `generateChunk` walks the 16×16 columns of a chunk. For each column it gathers the drivers,
 * derives the top and local slope, and asks `mat` for a material at every y; it then fills basin
 * fluid, opens vents and melt holes, and scatters boulders across the whole chunk last.
 */
package com.melmelix.space.planet.gen;

import com.melmelix.world.asgard.gen.Noise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Deterministic procedural surface terrain for every body, composed from the
 * {@link Noise} primitives. A height is a function of (body, x, z) and the
 * registered landing pads.
 *
 * <p>{@link Info} carries the drivers (crater bowls and rims, ray strength,
 * per-body signals) so {@link #mat} can pick materials without re-deriving
 * the terrain.
 */
public final class PlanetTerrain {

    /**
     * No instances: all state is static (the pad table and the per-thread height caches).
     */
    private PlanetTerrain() {}

    /**
     * Receives every block placement. The same position can be set more than once, e.g. a vent
     * shaft on Enceladus re-sets the top blocks of an already filled column to AIR.
     */
    @FunctionalInterface
    public interface Sink { void set(int x, int y, int z, PMat mat); }

    // ---- landing pads ----------------------------------------------------

    /**
     * A flattened landing disc. {@code y} is the pad's top surface.
     */
    private record Pad(int x, int z, int r, int y) {}

    /**
     * One pad list per body, indexed by `PBody.ordinal()`. Each slot holds an immutable list that
     * `reserve` replaces whole, so `surface` always iterates a complete snapshot. The array of a
     * generic type needs the unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static final List<Pad>[] PADS = new List[PBody.values().length];
    /** Bumped whenever a pad is added, so every thread's height cache can drop old tops. */
    private static volatile int padVersion;
    static {
        // Every slot starts as an empty list, so `surface` can loop over the pads of any body
        // without a null check.
        for (int i = 0; i < PADS.length; i++) {
            PADS[i] = List.of();
        }
    }

    /**
     * Reserves a flat landing pad on a body; terrain within the disc (plus a
     * blend ring) settles to {@code floorY}.
     */
    public static synchronized void reserve(String body, int x, int z, int radius, int floorY) {
        // An unknown body name returns without recording anything and without bumping the pad
        // version.
        PBody b = PBody.of(body);
        if (b == null) {
            return;
        }
        // Copy, append, then publish a fresh `List.copyOf`. The old list is never changed in
        // place, so a thread still iterating it in `surface` is not disturbed.
        var list = new ArrayList<>(PADS[b.ordinal()]);
        // Radius is raised to at least 2. For example, radius 0 stores r = 2, and the blend ring
        // then reaches 2*1.6+2 = 5.2 blocks from the centre.
        list.add(new Pad(x, z, Math.max(2, radius), floorY));
        PADS[b.ordinal()] = List.copyOf(list);
        // Any cache whose stored version differs from this new value wipes all its keys on its
        // next `heightAt`. Tops computed before the pad therefore cannot be served again.
        padVersion++;
        // Clears the calling thread's cache. Other threads clear theirs on their next lookup,
        // once they see the new pad version.
        CACHE.remove();
    }

    // ---- queries ---------------------------------------------------------

    /** Surface top y at (x,z), or -1 for unknown or gas bodies. */
    public static int height(String body, int x, int z) {
        // Gas bodies have no solid surface, so they report -1 instead of a computed height, as do
        // names `PBody.of` does not resolve.
        PBody b = PBody.of(body);
        return b == null || b.gas() ? -1 : heightAt(b, x, z);
    }

    /** The ocean surface y for a body, or -1 for dry worlds. */
    public static int seaLevel(String body) {
        PBody b = PBody.of(body);
        // Only Neptune reports a sea. Every other body gets -1, including Europa, whose
        // `EUROPA_OCEAN` is used only to pick deep ice in `mat`.
        return b == PBody.NEPTUNE ? NEPTUNE_SEA : -1;
    }

    /**
     * `MARS_CANYON_FLOOR` is both the flat canyon floor height and the base the terraced walls
     * rise from. `NEPTUNE_SEA` is the level Neptune's spot tops must clear. `EUROPA_OCEAN` + 6 is
     * the y below which Europa's interior turns to blue ice.
     */
    public static final int MARS_CANYON_FLOOR = 64;
    public static final int NEPTUNE_SEA = 319;
    public static final int EUROPA_OCEAN = 87;

    // ---- per-thread height cache -----------------------------------------

    private static final class Cache {
        /**
         * Direct-mapped table of 4096 slots. The full key is stored beside each top, so two
         * columns sharing a slot only cause a miss and recompute. `Long.MIN_VALUE` marks a slot as
         * empty.
         */
        final long[] keys = new long[4096];
        final int[] tops = new int[4096];
        /**
         * A new cache starts at the current pad version, so it is not flushed needlessly on its
         * first lookup.
         */
        int version = padVersion;
        Cache() {
            Arrays.fill(keys, Long.MIN_VALUE);
        }
    }
    /**
     * Each thread owns its own cache, so lookups and stores need no locking. Each thread's cache
     * is flushed separately, when it next reads a changed `padVersion`.
     */
    private static final ThreadLocal<Cache> CACHE = ThreadLocal.withInitial(Cache::new);

    /**
     * Cached integer surface top for a column, always computed without an `Info`. `column` calls
     * it five times per column (centre and four neighbours), so neighbouring columns mostly hit
     * the cache.
     */
    public static int heightAt(PBody b, int x, int z) {
        Cache cache = CACHE.get();
        int v = padVersion;
        // The volatile read of `padVersion` is compared against the cache's copy. A mismatch
        // clears every key before any lookup, so stale pad-free tops are never returned.
        if (cache.version != v) {
            Arrays.fill(cache.keys, Long.MIN_VALUE);
            cache.version = v;
        }
        int mask = 4096 - 1;
        // Slot from the low 6 bits of x and z. For example, x = 70 and z = -3 give 6 and 61, so
        // slot (6<<6)|61 = 445. Columns 64 blocks apart share a slot, and the stored key tells
        // them apart.
        int i = (((x & 63) << 6) | (z & 63)) & mask;
        // The key mixes x in the high word, z in the low word and the body ordinal. The same slot
        // therefore misses when it holds a different body's column at the same coordinates.
        long key = ((((long) x << 32) ^ ((long) z & 0xFFFFFFFFL)) * 31L) + b.ordinal();
        if (cache.keys[i] == key) {
            return cache.tops[i];
        }
        // Passing a null `Info` skips all driver bookkeeping. It also lets `craters` drop any
        // crater beyond 1.7 radii instead of 6.
        double d = Math.floor(surface(b, x, z, null));
        int top = (int) d;
        // keep the top between just above the body's floor and a fixed ceiling
        top = Math.max(b.floor() + 2, Math.min(940, top));
        cache.keys[i] = key;
        cache.tops[i] = top;
        return top;
    }

    /**
     * Drivers reported alongside the height. One instance is reused across
     * the columns of a chunk.
     */
    static final class Info {
        /** Dark-material mask 0..1 (maria, basin surroundings, dark plains). */
        double dark;
        /** Ray strength 0..1 (fresh crater ejecta). */
        double ray;
        /** Crater-bowl interior mask 0..1. */
        double bowl;
        /** Crater-rim proximity 0..1. */
        double rim;
        /** Generic per-body signal: lineae, tesserae, canyon walls, bright terrain, etc. */
        double signal;
        /** Secondary per-body signal: volcano flank proximity, frozen lakes. */
        double shade;
        /** Third per-body signal: mountain mask, chaos terrain, dune lowlands. */
        double slopeMask;
        /** Top y of the fluid filling a basin, 0 if none. */
        int fluidTop;
        /** Fluid that fills up to {@link #fluidTop}; null if none. */
        PMat fluid;
        /** Bare ground: basins, basin rims and landing pads. */
        boolean bare;
    }

    /**
     * `sq` squares; `ss` is `Noise.smoothstep`. It is used both rising (a < b) and falling (a >
     * b): `ss(0.95, 0.6, d)` is 0 at d ≥ 0.95 and reaches 1 by d ≤ 0.6.
     */
    private static double sq(double v) { return v * v; }
    private static double ss(double a, double b, double x) { return Noise.smoothstep(a, b, x); }

    /** Signed fbm noise at the given scale, roughly [-1,1). */
    private static double noise(double x, double z, double scale, long seed, int o) {
        // Recentres fbm around zero and doubles it. For example, an fbm of 0.75 gives 0.5 and one
        // of 0.25 gives -0.5. Scale divides the coordinates, so larger scales give broader
        // features.
        return (Noise.fbm(x / scale, z / scale, seed, o) - 0.5) * 2.0;
    }

    /** Crater contribution at (x,z). Adds depth-scaled bowls + a raised rim. */
    static double craters(double x, double z, long seed,
                          double cell, double probability, double rMin, double rMax,
                          double depthFactor, double depthCap, double rayProb, Info info) {
        // Grid cell holding the point. At most one crater is placed per cell, and only this cell
        // and its eight neighbours are examined.
        long cx = (long) Math.floor(x / cell);
        long cz = (long) Math.floor(z / cell);
        double dh = 0.0;
        for (long gx = cx - 1; gx <= cx + 1; gx++) {
            for (long gz = cz - 1; gz <= cz + 1; gz++) {
                // A cell holds a crater only when its first hash is at or below `probability`.
                // Higher values therefore give denser cratering.
                if (Noise.hash(gx, gz, seed) > probability) {
                    continue; // this cell has no crater
                }
                // The centre lies in the middle half of its cell. For example, cell 900, gx = 2
                // and hash 0.5 put px at (2+0.25+0.25)*900 = 2250.
                double px = (gx + 0.25 + 0.5 * Noise.hash(gx, gz, seed + 1)) * cell;
                double pz = (gz + 0.25 + 0.5 * Noise.hash(gx, gz, seed + 2)) * cell;
                // Squaring the hash favours small radii. For example, rMin 70, rMax 190 and hash
                // 0.5 give 70+120*0.25 = 100, not 130.
                double r = rMin + (rMax - rMin) * sq(Noise.hash(gx, gz, seed + 3));
                double dist = Math.sqrt(sq(x - px) + sq(z - pz));
                double ang = Math.atan2(z - pz, x - px);
                // organic rim perturbation with a fixed angular frequency
                r *= 1.0 + 0.08 * Noise.angular(ang, seed + gx * 31 + gz, 2.5);
                // `d` is the distance in crater radii: 1.0 is the rim, and under 1 is inside the
                // bowl.
                double d = dist / r;
                // Without `Info` only the height matters, and the rim terms become negligible
                // beyond 1.7 radii. With `Info`, craters out to 6 radii still contribute ray
                // streaks.
                if (d > 1.7 && (info == null || d > 6.0)) {
                    continue; // beyond this crater's reach
                }
                // Depth grows with radius up to the cap. For example, r = 100, factor 0.22 and cap
                // 34 give min(34, 22) = 22.
                double depth = Math.min(depthCap, r * depthFactor);
                if (d < 1.0) {
                    // bowl: -depth at center, 0 at rim; big craters get a flat
                    // floor plus a small central peak.
                    double bowl = depth * (d * d - 1.0);
                    // Parabolic bowl d²-1 scaled by depth; with depth 22 and d = 0.5 it is -16.5.
                    // Radii above 26 also clamp the bowl at -0.78 depth, giving a flat floor, and
                    // add a peak inside d < 0.24.
                    if (r > 26.0) {
                        bowl = Math.max(bowl, -depth * 0.78); // flat floor
                        bowl += depth * 0.55 * ss(0.24, 0.0, d); // central peak
                    }
                    dh += bowl;
                    if (info != null) {
                        // Bowl mask is 0 near the rim (d ≥ 0.95) and 1 well inside (d ≤ 0.6). The
                        // max keeps the strongest bowl among overlapping craters.
                        info.bowl = Math.max(info.bowl, ss(0.95, 0.6, d));
                    }
                }
                // raised rim just outside the radius
                double rim = depth * 0.32 * Math.exp(-sq((d - 1.0) / 0.2));
                if (d > 1.0) {
                    // Beyond the rim a low exponential apron adds 6% of depth at the rim, decaying
                    // outward.
                    rim += depth * 0.06 * Math.exp(-(d - 1.0) * 2.0); // ejecta blanket
                }
                dh += rim;
                if (info != null) {
                    // A narrower Gaussian than the height rim (width 0.14 versus 0.2), so the
                    // material mask hugs the crest.
                    info.rim = Math.max(info.rim, Math.exp(-sq((d - 1.0) / 0.14)));
                    // A crater is a ray crater when its fifth hash falls below `rayProb`. It marks
                    // rays only out to 6 radii, the same reach as the culling above.
                    if (d < 6.0 && Noise.hash(gx, gz, seed + 4) < rayProb) {
                        // fresh ray crater: bright rim + angular ejecta streaks
                        // anchored at the crater center.
                        double rays = Noise.angular(ang, seed + 77 + gx * 13 + gz, 34.0)
                                + 0.35 * Noise.angular(ang + d * 0.08, seed + 78 + gx * 13 + gz, 90.0);
                        // Falloff is 1 inside 1.2 radii and 0 beyond 5. It is scaled by a per-band
                        // hash on floor(d*3), so streak brightness steps every third of a radius.
                        double fall = ss(5.0, 1.2, d)
                                * (0.6 + 0.4 * Noise.hash3((long) (d * 3.0), gx, gz, seed + 5));
                        // Streaks count only where the angular value passes about 0.55–0.85.
                        // Inside 1.5 radii a bright halo worth up to 0.7 is added.
                        double v = ss(0.55, 0.85, rays) * fall
                                + (d < 1.5 ? ss(1.5, 1.05, d) * 0.7 : 0.0); // bright rim
                        info.ray = Math.max(info.ray, v);
                    }
                }
            }
        }
        // Sum of every crater's bowl and rim in the 3×3 block of cells, so overlapping craters add
        // together.
        return dh;
    }

    /**
     * Soft terrace quantization: each step dwells on a flat shelf and rises
     * over the last part of the step, starting at {@code sharpness}.
     */
    static double terrace(double t, int levels, double sharpness) {
        // Example: t = 0.6, 4 levels, sharpness 0.5 gives v = 2.4, so fl = 2 and fr = 0.4. Since
        // fr is below 0.5 the ease is 0, and the result is 2/4 = 0.5, a flat shelf. Near fr = 0.97
        // it reaches 3/4.
        double v = t * levels;
        double fl = Math.floor(v);
        double fr = v - fl;
        // ease only the last (1-sharpness) of the step: [sharpness..1] -> [0..1]
        double eased = fl + ss(sharpness, 0.97, fr);
        // The cap keeps t = 1 (v = levels, fr = 0) from exceeding 1.
        return Math.min(1.0, eased / levels);
    }

    /** Worley (cellular) distance helper: returns F1,F2. */
    static double[] worley(double x, double z, double cell, long seed) {
        // One feature point per cell, placed anywhere in it. F1 and F2 are the nearest and
        // second-nearest of the nine points around the query, returned in a new two-element array.
        long cx = (long) Math.floor(x / cell);
        long cz = (long) Math.floor(z / cell);
        // Starting at 1e9 lets the first real distance replace both values.
        double f1 = 1e9;
        double f2 = 1e9;
        for (long gx = cx - 1; gx <= cx + 1; gx++) {
            for (long gz = cz - 1; gz <= cz + 1; gz++) {
                double px = (gx + Noise.hash(gx, gz, seed)) * cell;
                double pz = (gz + Noise.hash(gx, gz, seed + 1)) * cell;
                double d = Math.sqrt(sq(x - px) + sq(z - pz));
                // A new nearest point demotes the old nearest to second. Otherwise it can only
                // replace the second, so F1 ≤ F2 always holds.
                if (d < f1) {
                    f2 = f1;
                    f1 = d;
                } else if (d < f2) {
                    f2 = d;
                }
            }
        }
        return new double[]{f1, f2};
    }

    /**
     * Sparse fluid-filled basins with a raised rim. The height dips below the
     * fluid level; {@link #column} then fills the fluid up to that level.
     */
    static double basins(PBody b, double x, double z, double h, long seed,
                         double cell, double prob, double rMin, double rMax,
                         PMat liquid, Info info) {
        // Same 3×3 cell scan as `craters`. It returns a modified height instead of a delta,
        // because bowls clamp h down and rims clamp it up.
        long cx = (long) Math.floor(x / cell);
        long cz = (long) Math.floor(z / cell);
        for (long gx = cx - 1; gx <= cx + 1; gx++) {
            for (long gz = cz - 1; gz <= cz + 1; gz++) {
                if (Noise.hash(gx, gz, seed) > prob) {
                    continue;
                }
                // Basin centres sit in the middle 40% of their cell.
                double px = (gx + 0.3 + 0.4 * Noise.hash(gx, gz, seed + 1)) * cell;
                double pz = (gz + 0.3 + 0.4 * Noise.hash(gx, gz, seed + 2)) * cell;
                // Basins whose centre is within 140 blocks of the origin are skipped entirely.
                if (sq(px) + sq(pz) < sq(140)) {
                    continue;
                }
                // Radius is linear in the hash, unlike the squared bias in `craters`. The outline
                // wobbles ±15% times the angular noise.
                double r = rMin + (rMax - rMin) * Noise.hash(gx, gz, seed + 3);
                double dist = Math.sqrt(sq(x - px) + sq(z - pz));
                double ang = Math.atan2(z - pz, x - px);
                double rr = r * (1.0 + 0.15 * Noise.angular(ang, seed + gx * 7 + gz, 2.0));
                double d = dist / rr;
                if (d > 1.6) {
                    continue;
                }
                // The fluid level is taken from the smooth base level at the basin centre, not at
                // the column. The whole basin therefore shares one flat surface.
                int rim = (int) Math.floor(baseLevel(b, px, pz));
                int level = rim - 3; // fluid sits a few blocks below the plain
                if (d < 1.0) {
                    // Bowl floor sits 1 to 5 blocks below the level. For example, a base of 90
                    // gives level 87, a centre floor of 82 and an edge of 86, and `column` fills
                    // 83–87 with fluid.
                    double bowl = level - 1 - 4.0 * (1.0 - d * d);
                    // Taking the minimum only deepens terrain, so higher noise inside the disc
                    // cannot poke above the fluid.
                    h = Math.min(h, bowl);
                    if (info != null) {
                        info.fluidTop = level;
                        info.fluid = liquid;
                        info.bare = true;
                    }
                } else if (d < 1.3) {
                    // The rim band 1.0–1.3 radii lifts the ground to at least level+1.2, plus up
                    // to 1.5 more near d = 1.05. The fluid is thereby contained.
                    h = Math.max(h, level + 1.2 + 1.5 * ss(1.3, 1.05, d));
                    if (info != null) {
                        info.bare = true;
                        info.rim = Math.max(info.rim, 1.0);
                    }
                }
                if (info != null) {
                    // Basin surroundings are darkened from 1.6 radii inward.
                    info.dark = Math.max(info.dark, ss(1.6, 1.0, d));
                }
            }
        }
        return h;
    }

    /**
     * For IO and VENUS this repeats the first noise term of `io` and `venus` with the same scale
     * and seed, so basin levels follow the broad plain. Other bodies fall back to 80.
     */
    private static double baseLevel(PBody b, double x, double z) {
        return switch (b) {
            case IO -> 92 + 10 * noise(x, z, 900, 9101, 3);
            case VENUS -> 88 + 8 * noise(x, z, 700, 2101, 3);
            default -> 80;
        };
    }

    /**
     * Height before flooring, with drivers written into `info` when it is not null. Bodies without
     * a case, which includes gas bodies, get 0.
     */
    static double surface(PBody b, double x, double z, Info info) {
        double h = switch (b) {
            case MERCURY -> mercury(x, z, info);
            case MOON -> moon(x, z, info);
            case MARS -> mars(x, z, info);
            case PHOBOS -> phobos(x, z, info);
            case DEIMOS -> deimos(x, z, info);
            case IO -> io(x, z, info);
            case EUROPA -> europa(x, z, info);
            case GANYMEDE -> ganymede(x, z, info);
            case CALLISTO -> callisto(x, z, info);
            case VENUS -> venus(x, z, info);
            case RHEA -> rhea(x, z, info);
            case ENCELADUS -> enceladus(x, z, info);
            case TITANIA -> titania(x, z, info);
            case OBERON -> oberon(x, z, info);
            case TRITON -> triton(x, z, info);
            case NEPTUNE -> neptune(x, z, info);
            default -> 0.0;
        };
        // landing pads: blend the terrain inside the disc onto the pad floor
        for (Pad pad : PADS[b.ordinal()]) {
            double d = Math.sqrt(sq(x - pad.x) + sq(z - pad.z));
            if (d < pad.r * 1.6 + 2) {
                // Weight is 1 inside the pad radius and 0 at 1.6r+2. For example, r = 10 gives an
                // outer edge of 18, and at d = 14 the weight is halfway, so h moves half way to
                // the pad floor.
                double w = ss(pad.r * 1.6 + 2, pad.r, d);
                // The extra 0.5 lets `Math.floor` in `heightAt` land exactly on `pad.y` where the
                // weight is 1, despite rounding.
                h = h + (pad.y + 0.5 - h) * w;
                if (info != null) {
                    info.bare |= w > 0.05;
                    if (w > 0.5) {
                        // Only the inner part of the blend ring, where w > 0.5, clears basin
                        // fluid. The outer ring can still hold fluid over the blended ground.
                        info.fluidTop = 0; // pads stand dry
                    }
                }
            }
        }
        return h;
    }

    // =========================================================== MOON ======

    private static double moon(double x, double z, Info info) {
        // `hi` shapes the highlands. `mare` is a 0–1 mask that becomes 1 once the offset noise
        // exceeds 0.30.
        double hi = noise(x, z, 1300, 3001, 4);
        double mare = ss(0.12, 0.30, noise(x + 400, z - 900, 1700, 3002, 3));
        double h = 96 + 26 * hi + 7 * noise(x, z, 160, 3003, 3);
        h -= 18 * mare;                                            // seas sit low
        // Inside maria the height is pulled toward a flat level near 78 by up to 70%, on top of
        // the 18-block drop above.
        h = h * (1 - mare * 0.7) + (78 + 1.5 * noise(x, z, 300, 3004, 2)) * mare * 0.7;
        // Where mare is 1, only 40% of the crater relief remains.
        double k = 1 - 0.6 * mare; // craters are thinner in the flat maria
        h += k * craters(x, z, 3010, 900, 0.55, 70, 190, 0.22, 34, 0.35, info);
        h += k * craters(x, z, 3011, 260, 0.60, 18, 60, 0.30, 18, 0.12, info);
        h += k * craters(x, z, 3012, 70, 0.55, 4, 16, 0.38, 6, 0.04, info);
        // The smallest crater layer passes no `Info`, so it shapes height without marking bowls,
        // rims or rays.
        h += 0.7 * craters(x, z, 3013, 24, 0.35, 1.5, 4.5, 0.45, 2, 0, null);
        if (info != null) {
            info.dark = mare;
        }
        return h;
    }

    // ======================================================= MERCURY ======

    private static double mercury(double x, double z, Info info) {
        // Broad rolling base plus finer detail, then scarps and four crater layers.
        double h = 92 + 14 * noise(x, z, 1100, 1001, 4) + 4 * noise(x, z, 140, 1002, 3);
        // lobate scarps: sharp steps
        double s = noise(x, z, 1500, 1003, 3) + 0.15 * noise(x, z, 230, 1004, 2);
        // The scarp field `s` produces two sharp steps: +9 where s crosses 0 and a further +7
        // where it crosses 0.4.
        h += 9 * ss(-0.02, 0.02, s) + 7 * ss(0.38, 0.42, s);
        h += craters(x, z, 1010, 800, 0.65, 60, 170, 0.22, 32, 0.30, info);
        h += craters(x, z, 1011, 220, 0.70, 16, 55, 0.30, 16, 0.15, info);
        h += craters(x, z, 1012, 60, 0.60, 4, 14, 0.38, 6, 0.05, info);
        h += 0.7 * craters(x, z, 1013, 22, 0.35, 1.5, 4, 0.45, 2, 0, null);
        if (info != null) {
            // hollows: patches on crater floors
            info.signal = info.bowl * ss(0.62, 0.70, Noise.fbm(x / 60.0, z / 60.0, 1014, 2));
            info.dark = ss(0.10, 0.35, noise(x, z, 900, 1015, 3));
        }
        return h;
    }

    // ========================================================== VENUS ======

    private static double venus(double x, double z, Info info) {
        // These first two terms share the large-scale term with `baseLevel` for Venus, which basin
        // levels follow.
        double h = 88 + 8 * noise(x, z, 700, 2101, 3) + 2.5 * noise(x, z, 90, 2102, 2);
        // tessera: ridged, rugged uplands
        double tess = ss(0.25, 0.42, noise(x - 900, z + 300, 1400, 2103, 3));
        // Ridged noise is only evaluated where the tessera mask is nonzero.
        if (tess > 0) {
            double rid = Noise.ridged(x / 110.0, z / 110.0, 2104, 4);
            h += tess * (22 + 34 * rid * rid);
        }
        // broad volcanic shields
        h += shield(x, z, 2105, 2600, 0.50, 260, 560, 70, 110, info);
        // scattered tall conical volcanoes
        long cx = (long) Math.floor(x / 340);
        long cz = (long) Math.floor(z / 340);
        // Same 3×3 cell scan as the other feature placers, with 340-block cells and presence when
        // the hash is at most 0.45.
        for (long gx = cx - 1; gx <= cx + 1; gx++) {
            for (long gz = cz - 1; gz <= cz + 1; gz++) {
                if (Noise.hash(gx, gz, 2106) > 0.45) {
                    continue;
                }
                double px = (gx + 0.25 + 0.5 * Noise.hash(gx, gz, 2107)) * 340;
                double pz = (gz + 0.25 + 0.5 * Noise.hash(gx, gz, 2108)) * 340;
                // Cone radius ranges from 34 to 74 blocks depending on the hash.
                double r = 34 + 40 * Noise.hash(gx, gz, 2109);
                double d = Math.sqrt(sq(x - px) + sq(z - pz)) / r;
                if (d < 1.1) {
                    double tall = 12 + 10 * Noise.hash(gx, gz, 2110);
                    // Rises by `tall` between d = 1.05 and 0.82, then dips 5 blocks in the centre
                    // below d = 0.22 to form a shallow crater.
                    h += tall * ss(1.05, 0.82, d) - 5 * ss(0.22, 0.0, d); // shallow summit crater
                    if (info != null) {
                        // Signal is 1 on the cone body inside 0.9 radii, and `mat` turns it to
                        // tuff there.
                        info.signal = Math.max(info.signal, ss(1.05, 0.90, d));
                    }
                }
            }
        }
        h += 0.6 * craters(x, z, 2111, 1200, 0.25, 30, 90, 0.18, 14, 0, info);
        // Basins are carved last, after craters, so lava bowls cut through everything above.
        h = basins(PBody.VENUS, x, z, h, 2112, 420, 0.32, 12, 30, PMat.LAVA, info);
        if (info != null) {
            info.dark = Math.max(info.dark, ss(-0.10, 0.40, noise(x, z, 400, 2113, 3))); // lava plains
        }
        return h;
    }

    /** Sparse volcanic shields: at most one cone per grid cell. */
    private static double shield(double x, double z, long seed, double cell, double prob,
                                 double rMin, double rMax, double hMin, double hMax, Info info) {
        // Shields sum the cones of the surrounding cells. A cell's cone is skipped unless its hash
        // is at most `prob`.
        long cx = (long) Math.floor(x / cell);
        long cz = (long) Math.floor(z / cell);
        double dh = 0.0;
        for (long gx = cx - 1; gx <= cx + 1; gx++) {
            for (long gz = cz - 1; gz <= cz + 1; gz++) {
                if (Noise.hash(gx, gz, seed) > prob) {
                    continue;
                }
                double px = (gx + 0.3 + 0.4 * Noise.hash(gx, gz, seed + 1)) * cell;
                double pz = (gz + 0.3 + 0.4 * Noise.hash(gx, gz, seed + 2)) * cell;
                double r = rMin + (rMax - rMin) * Noise.hash(gx, gz, seed + 3);
                double tall = hMin + (hMax - hMin) * Noise.hash(gx, gz, seed + 4);
                // The per-cell seed gives each cone its own outline and ridge pattern.
                dh += cone(x, z, px, pz, r, tall, seed + gx * 3 + gz, info);
            }
        }
        return dh;
    }

    /** A volcanic cone with a wobbly outline, flank ridges and a summit caldera. */
    private static double cone(double x, double z, double px, double pz, double r, double tall,
                               long seed, Info info) {
        double dist = Math.sqrt(sq(x - px) + sq(z - pz));
        double ang = Math.atan2(z - pz, x - px);
        // Outline wobbles by 12% times the angular noise. `d` is 0 at the summit and 1 at the
        // wobbly base.
        double d = dist / (r * (1.0 + 0.12 * Noise.angular(ang, seed, 3.0)));
        if (d >= 1.0) {
            return 0.0;
        }
        // Concave profile. For example, tall 300 at d = 0.5 gives 300*0.5^1.7 ≈ 92.
        double v = tall * Math.pow(1.0 - d, 1.7);
        // Flank ridges scale with d(1-d)*4. They vanish at the summit and the base and peak at
        // mid-slope, d = 0.5.
        v += tall * 0.04 * Noise.angular(ang, seed + 5, 14.0) * (1.0 - d) * d * 4.0; // flank ridges
        double caldera = 0.09;
        // Inside 9% of the radius the summit drops by up to 16% of the height, and the whole
        // caldera counts as bowl.
        if (d < caldera) {
            v -= tall * 0.16 * ss(caldera, caldera * 0.75, d);
            if (info != null) {
                info.bowl = 1.0;
            }
        }
        if (info != null) {
            // Shade is 1 at the summit and 0 at the base. It drives the flank colours on Io and
            // Venus.
            info.shade = Math.max(info.shade, 1.0 - d);
        }
        return v;
    }

    // =========================================================== MARS ======

    private static double mars(double x, double z, Info info) {
        // `plain` is kept apart from `h`. The later dune test compares against the level after
        // craters, channels and the volcano.
        double plain = 112 + 12 * noise(x, z, 900, 4001, 4) + 3 * noise(x, z, 120, 4002, 3);
        double h = plain;
        h += craters(x, z, 4010, 700, 0.45, 50, 150, 0.20, 26, 0, info);
        h += craters(x, z, 4011, 200, 0.50, 12, 40, 0.28, 12, 0, info);
        h += 0.8 * craters(x, z, 4012, 50, 0.40, 3, 10, 0.38, 4, 0, null);
        // narrow dry channels, kept away from the canyon
        double ch = Math.abs(Noise.fbm(x / 520.0, z / 520.0, 4003, 3) - 0.5);
        // Channels follow the fbm 0.5 contour, full depth where the distance is under 0.004. They
        // are suppressed within 170 blocks of the canyon line and reach full depth beyond 260.
        double gully = ss(0.016, 0.004, ch) * ss(170, 260, Math.abs(z - canyonZ(x)));
        h -= 6 * gully;
        // one giant shield volcano
        h += cone(x, z, 1900, -1500, 820, 300, 4004, info);
        // dunes in the lowlands
        double low = ss(112, 100, h);
        // `low` is 1 at or below y 100 and 0 at or above 112. The dunes are a warped sine ridge
        // pattern 9 blocks in scale, added only in those low areas.
        double dune = Math.abs(Math.sin((x * 0.82 + z * 0.57) / 9.0 + 3 * noise(x, z, 120, 4005, 2)));
        h += low * 2.6 * (1 - dune);
        // the canyon: flat floor, terraced walls and a raised rim
        double dz = Math.abs(z - canyonZ(x));
        // The canyon half-width is 36 ± 10, varying with x only. The outer wall edge sits another
        // 80 ± 20 beyond it.
        double half = 36 + 10 * noise(x, 0, 400, 4006, 2);
        double outer = half + 80 + 20 * noise(x, 0, 300, 4007, 2);
        // Within 30 blocks beyond the outer edge the rim lifts up to 10 blocks. The walls are then
        // cut down from that raised height.
        if (dz < outer + 30) {
            double rimLift = 10 * ss(outer + 30, outer, dz);
            h += rimLift;
            double t = ss(half, outer, dz);
            // `t` is 0 at the canyon edge and 1 at the outer edge. The wall descends in four
            // terrace steps from the surrounding height to the floor.
            double wall = MARS_CANYON_FLOOR + (h - MARS_CANYON_FLOOR) * terrace(t, 4, 0.5);
            double floor = MARS_CANYON_FLOOR + 1.2 * noise(x, z, 40, 4008, 2) * ss(half * 0.4, half, dz);
            // Inside the half-width the floor replaces the height outright. Its noise fades to 0
            // in the central 40%, so the middle is exactly 64.
            h = dz < half ? floor : Math.min(h, wall);
            if (info != null) {
                // Signal is 1 at the floor edge and 0 past the outer edge. `mat` reads it to band
                // the walls.
                info.signal = ss(outer, half, dz);
            }
        }
        if (info != null) {
            info.dark = ss(0.15, 0.45, noise(x, z, 600, 4009, 3));
            // Dune mask: high on the dune crests of low ground. `mat` avoids dark dust there.
            info.slopeMask = low * (1 - dune);
        }
        return h;
    }

    /** Canyon center line z at x, shifted so that it passes through the origin. */
    public static double canyonZ(double x) {
        // Subtracting the curve at x = 0 makes canyonZ(0) exactly 0, so the canyon always runs
        // through the origin.
        return canyonCurve(x) - canyonCurve(0.0);
    }

    private static double canyonCurve(double x) {
        return 70 * Math.sin(x / 640.0) + 90 * (Noise.fbm(x / 380.0, 0.5, 4020, 3) - 0.5) * 2.0;
    }

    // ========================================================= PHOBOS ======

    private static double phobos(double x, double z, Info info) {
        // Rolling base, grooves, one fixed giant crater and two crater layers.
        double h = 84 + 10 * noise(x, z, 500, 5001, 4) + 3 * noise(x, z, 80, 5002, 2);
        // parallel grooves
        double g = Math.abs(Math.sin((z + 14 * noise(x, z, 600, 5003, 2)) / 13.0));
        // Sine grooves 13 blocks apart along z, warped by noise. The height drops 2.2 at each
        // groove line.
        h -= 2.2 * ss(0.25, 0.0, g);
        // one huge crater with a central peak
        double d = Math.sqrt(sq(x - 520) + sq(z - 80)) / 300.0;
        // Fixed crater of radius 300 at (520, 80). At the centre the bowl is max(-44, -60) = -44,
        // plus a 22-block peak, giving -22. A rim of 14 sits at d = 1.
        if (d < 1.8) {
            h += d < 1.0 ? Math.max(-44, 60 * (d * d - 1.0)) + 22 * ss(0.22, 0.0, d) : 0.0;
            h += 14 * Math.exp(-sq((d - 1.0) / 0.2));
        }
        h += craters(x, z, 5010, 220, 0.70, 14, 50, 0.32, 16, 0, info);
        h += craters(x, z, 5011, 50, 0.70, 3, 11, 0.40, 5, 0, info);
        if (info != null) {
            info.dark = ss(0.0, 0.4, noise(x, z, 300, 5004, 3));
        }
        return h;
    }

    // ========================================================= DEIMOS ======

    private static double deimos(double x, double z, Info info) {
        // Gentle base with two damped crater layers. The smaller layer passes no `Info`.
        double h = 82 + 9 * noise(x, z, 600, 6001, 4) + 2 * noise(x, z, 100, 6002, 2);
        h += 0.55 * craters(x, z, 6010, 260, 0.60, 16, 60, 0.25, 12, 0, info);
        h += 0.5 * craters(x, z, 6011, 60, 0.50, 3, 10, 0.35, 4, 0, null);
        if (info != null) {
            info.dark = ss(0.1, 0.5, noise(x, z, 400, 6003, 3));
        }
        return h;
    }

    // ========================================================== IO ========

    private static double io(double x, double z, Info info) {
        // The first term matches `baseLevel` for Io, so lava basin levels track this plain.
        double h = 92 + 10 * noise(x, z, 900, 9101, 3) + 2 * noise(x, z, 90, 9102, 2);
        // Mountain mask from 0.38 to 0.55 of offset noise. Ridged noise squared can add up to 190
        // blocks.
        double m = ss(0.38, 0.55, noise(x + 1300, z, 1600, 9103, 3));
        if (m > 0) {
            double rid = Noise.ridged(x / 260.0, z / 260.0, 9104, 4);
            h += m * (40 + 150 * rid * rid);
        }
        // Shields write `shade` and `bowl` into `info`, which `mat` uses for flanks and rims.
        h += shield(x, z, 9105, 1300, 0.35, 140, 300, 30, 60, info);
        // Basins come last, so lava bowls cut into mountains and shields too.
        h = basins(PBody.IO, x, z, h, 9106, 360, 0.50, 14, 42, PMat.LAVA, info);
        if (info != null) {
            // Signal is raw fbm, not a mask. `mat` maps it into colour bands at 0.40, 0.47, 0.58
            // and 0.64.
            info.signal = Noise.fbm(x / 210.0, z / 210.0, 9107, 4); // surface color field
            info.slopeMask = m;
        }
        return h;
    }

    // ======================================================= EUROPA =======

    private static double europa(double x, double z, Info info) {
        // Nearly flat icy base, then lineae, chaos blocks and sparse craters.
        double h = 100 + 2.5 * noise(x, z, 500, 7001, 3) + noise(x, z, 60, 7002, 2);
        // lineae: three families of troughs/ridges, fbm-warped
        double line = 0.0;
        // Three families at scales 300, 560 and 820, each with its own offset and seed, so their
        // lines cross.
        for (int k = 0; k < 3; k++) {
            double s = 300 + 260 * k;
            double ox = 1000 * k, oz = -700 * k;
            // Distance from the fbm 0.5 contour, scaled back to blocks by multiplying with the
            // scale.
            double v = Math.abs(Noise.fbm((x + ox) / s, (z + oz) / s, 7003 + k, 3) - 0.5) * s;
            double w = 2.6 + 1.2 * k;
            // Within 1.6 widths of the line a ridge pair rises either side of a narrow central
            // trough. Wider families (k = 2, w 5.0) have higher ridges.
            if (v < w * 1.6) {
                // raised ridge flanks + a central trough
                double ridge = Math.exp(-sq((v - w * 0.55) / (w * 0.32)));
                double trough = Math.exp(-sq(v / (w * 0.22)));
                line = Math.max(line, ss(w * 1.6, w * 0.3, v));
                h += (3.5 + k) * ridge - 2.2 * trough;
            }
        }
        // chaos terrain: tilted blocks and gaps in 9-block cells
        double chaos = ss(0.30, 0.45, noise(x + 700, z + 2200, 1100, 7004, 3));
        if (chaos > 0) {
            // `floorDiv` keeps the 9-block cells aligned for negative coordinates. For example, x
            // = -1 falls in cell -1, which spans -9 to -1.
            long cx = Math.floorDiv((long) Math.floor(x), 9);
            long cz = Math.floorDiv((long) Math.floor(z), 9);
            double off = (Noise.hash(cx, cz, 7005) - 0.5) * 7;
            double tx = (Noise.hash(cx, cz, 7006) - 0.5) * 0.9;
            double tz = (Noise.hash(cx, cz, 7007) - 0.5) * 0.9;
            double lx = x - cx * 9 - 4.5, lz = z - cz * 9 - 4.5;
            // For integer columns, lx runs from -4.5 to 3.5. Only lx = -4.5, the column where x
            // mod 9 is 0, exceeds 3.8, so gaps are one block wide on one side of each cell.
            boolean gap = Math.abs(lx) > 3.8 || Math.abs(lz) > 3.8;
            // Blocks shift by ±3.5 and tilt by up to ±0.45 per block across the cell, all scaled
            // by the chaos mask.
            h += chaos * (gap ? -3.0 : off + tx * lx + tz * lz);
        }
        h += 0.5 * craters(x, z, 7010, 1400, 0.30, 20, 70, 0.20, 10, 0, info);
        if (info != null) {
            info.signal = line;          // dark lineae
            info.slopeMask = chaos;      // chaos terrain
        }
        return h;
    }

    /** Melt holes: sparse round shafts through the ice, left empty by {@link #column}. */
    static boolean meltHole(double x, double z) {
        // Scans a 3×3 neighbourhood of 380-block cells. It reports whether the column lies inside
        // any hole disc.
        double cell = 380;
        long cx = (long) Math.floor(x / cell);
        long cz = (long) Math.floor(z / cell);
        for (long gx = cx - 1; gx <= cx + 1; gx++) {
            for (long gz = cz - 1; gz <= cz + 1; gz++) {
                if (Noise.hash(gx, gz, 7020) > 0.40) {
                    continue;
                }
                double px = (gx + 0.2 + 0.6 * Noise.hash(gx, gz, 7021)) * cell;
                double pz = (gz + 0.2 + 0.6 * Noise.hash(gx, gz, 7022)) * cell;
                // Holes whose centre lies within 100 blocks of the origin are skipped.
                if (sq(px) + sq(pz) < sq(100)) {
                    continue; // the area around the origin stays intact
                }
                // Hole radius is 4 + 6×hash. The test compares squared distances.
                double r = 4 + 6 * Noise.hash(gx, gz, 7023);
                if (sq(x - px) + sq(z - pz) < r * r) {
                    return true;
                }
            }
        }
        return false;
    }

    // ====================================================== GANYMEDE ======

    private static double ganymede(double x, double z, Info info) {
        // Albedo mask: 0 on dark terrain and 1 on bright grooved terrain. Bright ground sits up to
        // 4 blocks lower.
        double bright = ss(-0.05, 0.12, noise(x, z, 1200, 8001, 3)); // dark vs groove terrain
        double h = 94 + 8 * noise(x, z, 800, 8002, 3) - 4 * bright;
        // grooved terrain in Worley cells: parallel ridges and furrows
        if (bright > 0) {
            long cx = (long) Math.floor(x / 500);
            long cz = (long) Math.floor(z / 500);
            double[] w = worley(x, z, 500, 8003);
            // Each 500-block square cell gets a groove direction from its hash, bent slowly by
            // noise.
            double a = Noise.hash(cx, cz, 8004) * Math.PI;
            a += 0.6 * noise(x, z, 700, 8005, 2); // bend the groove direction
            double u = x * Math.cos(a) + z * Math.sin(a);
            double g = Math.sin(u / 7.0);
            // Grooves are squared sines at period 7π plus a long 31-block swell. They fade to zero
            // within 30 blocks of a Worley cell border, where F2-F1 is small.
            h += bright * (2.6 * g * g + 1.5 * Math.sin(u / 31.0)) * ss(0, 30, w[1] - w[0]);
        }
        h += craters(x, z, 8010, 700, 0.50, 40, 130, 0.22, 22, 0.40, info);
        h += craters(x, z, 8011, 160, 0.60, 8, 30, 0.30, 9, 0.20, info);
        if (info != null) {
            info.signal = bright; // bright vs dark albedo drives color
        }
        return h;
    }

    // ====================================================== CALLISTO ======

    private static double callisto(double x, double z, Info info) {
        // Densest crater layers of any body. Its `Info` gets only crater drivers, so `mat` works
        // from rims and rays.
        double h = 90 + 6 * noise(x, z, 900, 8101, 3) + 2 * noise(x, z, 100, 8102, 2);
        h += craters(x, z, 8110, 600, 0.75, 50, 150, 0.20, 24, 0.25, info);
        h += craters(x, z, 8111, 170, 0.85, 12, 45, 0.28, 12, 0.20, info);
        h += craters(x, z, 8112, 46, 0.80, 3, 12, 0.36, 5, 0.10, info);
        h += 0.7 * craters(x, z, 8113, 18, 0.50, 1.5, 4, 0.45, 2, 0, null);
        return h;
    }

    // ========================================================= RHEA =======

    private static double rhea(double x, double z, Info info) {
        // Base, three crater layers, then thin fracture troughs.
        double h = 92 + 9 * noise(x, z, 900, 8201, 3) + 2 * noise(x, z, 90, 8202, 2);
        h += craters(x, z, 8210, 650, 0.60, 50, 160, 0.22, 26, 0.20, info);
        h += craters(x, z, 8211, 170, 0.75, 10, 40, 0.30, 11, 0.10, info);
        h += 0.8 * craters(x, z, 8212, 40, 0.60, 2.5, 9, 0.38, 4, 0, null);
        // wispy fractures: thin sinuous troughs
        double v = Math.abs(Noise.fbm(x / 700.0, z / 700.0, 8203, 3) - 0.5);
        // Shifts the distance up by 0.002, so v is never below 0.002. The trough depth is 6 blocks
        // only where the true distance is near 0.
        v += 0.002; // keeps the troughs thin and rare
        h -= 6 * ss(0.01, 0.002, v);
        if (info != null) {
            // Signal is nonzero below 0.014, slightly wider than the trough cut.
            info.signal = ss(0.014, 0.0, v);
        }
        return h;
    }

    // ===================================================== ENCELADUS ======

    private static double enceladus(double x, double z, Info info) {
        // Gentle base, tiger-stripe rifts, then craters kept away from the rifts.
        double h = 92 + 6 * noise(x, z, 700, 8301, 3) + 1.5 * noise(x, z, 70, 8302, 2);
        // tiger-stripe rifts: four parallel wavy furrows
        double zs = z - 200 - 30 * Math.sin(x / 340.0) - 20 * noise(x, 0, 500, 8303, 2);
        double best = 1e9;
        for (int k = 0; k < 4; k++) {
            // `best` is the distance to the nearest of the four rift lines.
            best = Math.min(best, Math.abs(zs - k * 130.0));
        }
        // Rifts are full strength for |x| up to 1800 and gone beyond 2600.
        double span = ss(2600, 1800, Math.abs(x)); // rifts fade at the flanks
        // Within 20 blocks of a rift the ground gets 4-block ridges about 9 out and an 11-block
        // furrow on the line itself.
        if (best < 20 && span > 0) {
            double trough = Math.exp(-sq(best / 4.5));
            double flank = Math.exp(-sq((best - 9.0) / 4.0));
            h += span * (4.0 * flank - 11.0 * trough);
            if (info != null) {
                info.signal = span * ss(9, 3, best);
            }
        }
        // Crater relief is scaled down to zero within 150 of the zs = -100 line, ramping back to
        // full by 600.
        h += 0.6 * craters(x, z, 8310, 500, 0.45, 25, 90, 0.22, 14, 0, info)
                * ss(150, 600, Math.abs(zs + 100));
        h += 0.6 * craters(x, z, 8311, 120, 0.40, 6, 20, 0.30, 6, 0, null)
                * ss(150, 600, Math.abs(zs + 100));
        return h;
    }

    /** Vents: sparse geyser shafts along the rifts. */
    public static boolean vent(int x, int z) {
        // must match the rift trace in enceladus()
        double zs = z - 200 - 30 * Math.sin(x / 340.0) - 20 * noise(x, 0, 500, 8303, 2);
        // `vent` uses the same `zs` expression as `enceladus`, so shafts stay on the rift lines.
        // Only columns within 1.2 of a line are checked further.
        for (int k = 0; k < 4; k++) {
            double off = Math.abs(zs - k * 130.0);
            if (off >= 1.2) {
                continue;
            }
            // One vent candidate per 70-block x cell and per rift. It sits 10 to 60 blocks into
            // the cell depending on the hash.
            long cellX = Math.floorDiv(x, 70);
            double vx = cellX * 70 + 10 + 50 * Noise.hash(cellX, k, 8304);
            // Vents stop at |x| = 2000, inside the 2600 fade of the rifts.
            if (Math.abs(x - vx) < 1.2 && Math.abs(x) < 2000) {
                return true;
            }
        }
        return false;
    }

    // ====================================================== TITANIA =======

    private static double titania(double x, double z, Info info) {
        // Base, two crater layers, then terraced fault scarps.
        double h = 96 + 9 * noise(x, z, 800, 8401, 3) + 2 * noise(x, z, 90, 8402, 2);
        h += craters(x, z, 8410, 650, 0.50, 40, 130, 0.22, 22, 0.15, info);
        h += craters(x, z, 8411, 160, 0.60, 8, 30, 0.30, 9, 0.10, info);
        // long fault scarps, terraced
        double v = Math.abs(Noise.fbm(x / 1500.0, z / 1500.0, 8403, 2) - 0.5) * 1500.0;
        // Distance in blocks from the fbm 0.5 contour at scale 1500. Faults affect a 90-block
        // band.
        if (v < 90) {
            double t = ss(28, 75, v);
            // The wall steps down toward y 62 in two terraces. The minimum only cuts terrain,
            // never raises it.
            h = Math.min(h, 62 + (h - 62) * terrace(t, 2, 0.60));
            if (info != null) {
                info.signal = ss(75, 30, v);
            }
        }
        return h;
    }

    // ======================================================= OBERON =======

    private static double oberon(double x, double z, Info info) {
        // Base, three crater layers and one peak. The peak passes no `Info`, so it sets no shade
        // or bowl.
        double h = 92 + 8 * noise(x, z, 900, 8501, 3) + 2 * noise(x, z, 90, 8502, 2);
        h += craters(x, z, 8510, 600, 0.65, 40, 140, 0.22, 24, 0.30, info);
        h += craters(x, z, 8511, 150, 0.70, 8, 30, 0.30, 9, 0.15, info);
        h += 0.7 * craters(x, z, 8512, 36, 0.50, 2, 7, 0.40, 3, 0, null);
        // one lonely tall peak
        h += cone(x, z, 900, 350, 420, 150, 8503, null);
        return h;
    }

    // ======================================================= TRITON =======

    private static double triton(double x, double z, Info info) {
        // Low base, then cantaloupe cells, frozen lakes and sparse craters.
        double h = 90 + 5 * noise(x, z, 900, 8601, 3);
        // cantaloupe cells: slightly raised domes separated by shallow furrows
        double cant = ss(-0.10, 0.15, noise(x - 800, z, 1300, 8602, 3));
        // Small 34-block Worley cells give the cantaloupe pattern.
        double[] w = worley(x, z, 34, 8603);
        // Domes rise with F1 up to 17 blocks from the cell point. Cell borders, where F2-F1 is
        // under 6, add a ridge, and the -3 offsets the sum.
        h += cant * (5 * ss(0, 17, w[0]) + 3 * ss(6, 0, w[1] - w[0]) - 3);
        // cryo-lakes: frozen-flat, a touch lower than the plain
        double lake = noise(x + 300, z - 1800, 1000, 8604, 3);
        // Lakes are flattened to 86 where the lake noise passes 0.47. A ring between 0.34 and 0.42
        // is raised by up to 5 outside the lake.
        double lk = ss(0.42, 0.47, lake);
        h = h * (1 - lk) + 86 * lk + 5 * ss(0.34, 0.42, lake) * (1 - lk);
        h += 0.4 * craters(x, z, 8610, 900, 0.20, 20, 60, 0.20, 8, 0, info);
        if (info != null) {
            info.signal = cant;          // cantaloupe terrain
            info.shade = lk;             // lakes
            // dark streaks along a slanted direction
            double sx = x * 0.94 + z * 0.34, sz = -x * 0.34 + z * 0.94;
            // Stretched fbm along a slanted axis gives thin streaks. They are suppressed on lakes.
            info.dark = ss(0.66, 0.72, Noise.fbm(sx / 60.0, sz / 9.0, 8605, 3)) * (1 - lk);
        }
        return h;
    }

    // ======================================================= NEPTUNE ======

    private static double neptune(double x, double z, Info info) {
        // low rolling sea floor
        double h = 36 + 8 * noise(x, z, 300, 9301, 3);
        // sparse spots rising above the sea
        long cx = (long) Math.floor(x / 700);
        // Same 3×3 cell scan with 700-block cells and presence when the hash is at most 0.33.
        long cz = (long) Math.floor(z / 700);
        for (long gx = cx - 1; gx <= cx + 1; gx++) {
            for (long gz = cz - 1; gz <= cz + 1; gz++) {
                // Cell (0, 0) always has a spot whatever its hash.
                if (Noise.hash(gx, gz, 9302) > 0.33 && !(gx == 0 && gz == 0)) {
                    continue;
                }
                double px = (gx + 0.3 + 0.4 * Noise.hash(gx, gz, 9303)) * 700;
                double pz = (gz + 0.3 + 0.4 * Noise.hash(gx, gz, 9304)) * 700;
                // The origin cell's random centre is overridden with (120, 90).
                if (gx == 0 && gz == 0) {
                    // the origin cell always holds a spot at a fixed place near spawn
                    px = 120;
                    pz = 90;
                }
                // Spot radius runs from 16 to 46. The outline wobbles by up to 25% times the
                // angular noise.
                double r = 16 + 30 * Noise.hash(gx, gz, 9305);
                double dist = Math.sqrt(sq(x - px) + sq(z - pz));
                double ang = Math.atan2(z - pz, x - px);
                double d = dist / (r * (1.0 + 0.25 * Noise.angular(ang, 9306 + gx * 5 + gz, 2.5)));
                // Out to 2.6 radii a slope rises toward 313, which is below the sea level of 319.
                if (d < 2.6) {
                    // broad slope rising toward the spot, staying below sea level
                    double base = 313 * ss(2.6, 1.0, d);
                    // the spot's top reaches above the sea
                    double top = NEPTUNE_SEA + 2
                            + (6 + 10 * Noise.hash(gx, gz, 9307)) * (1.0 - d * d)
                            + 3 * noise(x, z, 14, 9308, 2);
                    // Inside 1 radius the top is at least 321 plus a dome of 6–16 blocks and small
                    // noise. Max with the slope keeps the shoulder continuous.
                    double v = d < 1.0 ? Math.max(base, top) : base;
                    // Spots only raise the sea floor. Where spots overlap, the higher one wins.
                    h = Math.max(h, v);
                    if (info != null) {
                        // Signal holds a per-spot hash, max over spots. `neptuneColumn` makes
                        // spots with signal over 0.5 icy.
                        info.signal = Math.max(info.signal, Noise.hash(gx, gz, 9309));
                    }
                }
            }
        }
        return h;
    }

    // =================================================== generation =======

    /** Builds one chunk's terrain into {@code out}. */
    public static void generateChunk(PBody b, int cx, int cz, Sink out) {
        // Gas bodies produce no blocks at all.
        if (b.gas()) {
            return;
        }
        // Chunks are 16×16 columns. For example, cx = -2 gives block x from -32 to -17.
        int ox = cx << 4;
        int oz = cz << 4;
        // One `Info` is shared by all 256 columns. `column` resets every field first.
        Info info = new Info();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = ox + dx;
                int z = oz + dz;
                column(b, x, z, info, out);
            }
        }
        // Boulders come after all columns, so their blocks go on top of already placed ground.
        boulders(b, cx, cz, out);
    }

    private static void column(PBody b, int x, int z, Info info, Sink out) {
        // Every field is cleared because `craters` and others only raise masks with max and leave
        // unset fields untouched.
        info.slopeMask = 0;
        info.shade = 0;
        info.signal = 0;
        info.rim = 0;
        info.bowl = 0;
        info.ray = 0;
        info.dark = 0;
        info.fluidTop = 0;
        info.fluid = null;
        info.bare = false;
        // Called only for its side effects on `info`; the returned height is taken from the cache
        // instead.
        surface(b, x, z, info);
        // The pad-blended and clamped top from the cache. It equals floor(surface) unless clamped.
        int top = heightAt(b, x, z);
        int floor = b.floor();
        // slope from the 4-neighborhood drives cliff exposure
        int slope = 0;
        // Largest step to the four direct neighbours. `mat` treats 3 or more as steep. Neighbours
        // outside the chunk are computed through the same cache.
        slope = Math.max(slope, Math.abs(heightAt(b, x + 1, z) - top));
        slope = Math.max(slope, Math.abs(heightAt(b, x - 1, z) - top));
        slope = Math.max(slope, Math.abs(heightAt(b, x, z + 1) - top));
        slope = Math.max(slope, Math.abs(heightAt(b, x, z - 1) - top));
        // A melt-hole column is left with no blocks from floor to top.
        if (b == PBody.EUROPA && meltHole(x, z)) {
            return; // melt holes stay empty all the way down
        }
        // Neptune uses its own layering and skips fluid filling and vents.
        if (b == PBody.NEPTUNE) {
            neptuneColumn(x, z, top, info, out);
            return;
        }
        // Every y from the body floor up to the top inclusive gets a material, so `depth` in `mat`
        // runs from top-floor down to 0.
        for (int y = floor; y <= top; y++) {
            out.set(x, y, z, mat(b, x, y, z, top, slope, info));
        }
        // fill basins with their fluid
        if (info.fluidTop > top && info.fluid != null) {
            for (int y = top + 1; y <= info.fluidTop; y++) {
                out.set(x, y, z, info.fluid);
            }
        }
        // Enceladus vents: open a shaft below each vent
        if (b == PBody.ENCELADUS && vent(x, z)) {
            // Replaces the top seven blocks with AIR. These are set after the ground, so the shaft
            // cuts through it.
            for (int y = top - 6; y <= top; y++) {
                out.set(x, y, z, PMat.AIR);
            }
        }
    }

    /**
     * Layering is decided by absolute y, not depth.
     */
    private static void neptuneColumn(int x, int z, int top, Info info, Sink out) {
        // Sediment and deepslate up to y 44; above it spots with a strong signal
        // are ice, the others prismarine.
        boolean storm = info.signal > 0.5;
        // Loop runs from Neptune's floor up to top inclusive.
        for (int y = PBody.NEPTUNE.floor(); y <= top; y++) {
            PMat m;
            // Up to y 44 the surface layers are gravel or clay. Anything more than 3 below the top
            // is deepslate.
            if (y <= 44) {
                m = Noise.hash3(x, y, z, 9310) < 0.5 ? PMat.GRAVEL : PMat.CLAY; // sea-floor sediment
                if (y < top - 3) {
                    m = PMat.DEEPSLATE;
                }
            } else if (storm) {
                // Icy spots: snow tops and packed ice above y 319. Below that, blue ice from 300
                // to 319 and packed ice deeper.
                m = y > 319
                        ? (y == top ? PMat.SNOW : PMat.PACKED_ICE)   // above sea level
                        : (y > 299 ? PMat.BLUE_ICE : PMat.PACKED_ICE); // below sea level
            } else {
                // Other spots: a gravel cap only on tops above 320. Dark prismarine from y 290 up,
                // deepslate beneath.
                m = y > 320 && y == top ? PMat.GRAVEL
                        : (y > 289 ? PMat.DARK_PRISMARINE : PMat.DEEPSLATE);
                // About a quarter of the blocks between 290 and 319, by hash, become prismarine.
                if (y <= 319 && y > 289 && Noise.hash3(x, y, z, 9311) < 0.25) {
                    m = PMat.PRISMARINE; // flecks below sea level
                }
            }
            out.set(x, y, z, m);
        }
    }

    /** Material by depth, slope and body signals. */
    static PMat mat(PBody b, int x, int y, int z, int top, int slope, Info i) {
        // `depth` is 0 at the surface block and grows downward.
        int depth = top - y;
        // Steep means the largest neighbour step is at least 3 blocks.
        boolean steep = slope >= 3;
        // Per-block hash, so mixed materials vary both between columns and down a column.
        double jit = Noise.hash3(x, y, z, 99); // per-block jitter
        switch (b) {
            // Checks run in order, so earlier rules take priority. Bare basin rims win first, then
            // the surface colour rules, shallow crust and deep rock.
            case IO -> {
                // dark rock on bare basin rims
                if (i.rim > 0.5 && i.bare && depth < 3) {
                    return jit < 0.6 ? PMat.BLACKSTONE : PMat.BASALT;
                }
                if (depth == 0 && !steep) {
                    if (i.dark > 0.35) {
                        return jit < 0.5 ? PMat.RED_TERRACOTTA : PMat.BLACKSTONE;
                    }
                    if (i.shade > 0.8) {
                        return PMat.ORANGE_TERRACOTTA; // volcano flanks
                    }
                    // surface color bands from the color field
                    double s = i.signal + 0.05 * (jit - 0.5);
                    // The jitter shifts the signal by at most ±0.025. For example, signal 0.5 and
                    // jit 0.5 give 0.5, which falls in the 0.47–0.58 band: yellow powder.
                    return s < 0.40 ? PMat.WHITE_POWDER
                            : s < 0.47 ? PMat.YELLOW_TERRACOTTA
                            : s < 0.58 ? PMat.YELLOW_POWDER
                            : s < 0.64 ? PMat.ORANGE_TERRACOTTA
                            : PMat.YELLOW_TERRACOTTA;
                }
                if (depth < 3) {
                    return steep && i.slopeMask > 0.3 ? PMat.TERRACOTTA : PMat.YELLOW_TERRACOTTA;
                }
                // basalt with rare magma pockets
                return jit < 0.10 ? PMat.MAGMA : PMat.BASALT;
            }
            case VENUS -> {
                // Bare ground with dark over 0.6 in its top two layers turns to magma and
                // blackstone. In practice these are lava basin surroundings.
                if (i.bare && i.dark > 0.6 && depth < 2) {
                    return jit < 0.3 ? PMat.MAGMA : PMat.BLACKSTONE;
                }
                if (depth == 0) {
                    if (i.shade > 0.75) {
                        return PMat.BLACKSTONE;
                    }
                    if (i.signal > 0.5) {
                        return PMat.TUFF;
                    }
                    // volcanic plains in 5-block patches with dark seams
                    long px = Math.floorDiv(x, 5), pz = Math.floorDiv(z, 5);
                    // One hash per 5×5 patch picks the plain material for the whole patch.
                    double patch = Noise.hash(px, pz, 2120);
                    // In patches hashing under 0.25, the column where x mod 5 is 0 becomes a
                    // blackstone seam.
                    if (Math.floorMod(x, 5) == 0 && patch < 0.25) {
                        return PMat.BLACKSTONE;
                    }
                    return patch < 0.45 ? PMat.SMOOTH_BASALT
                            : patch < 0.88 ? PMat.BASALT
                            : i.dark > 0.5 ? PMat.BROWN_TERRACOTTA : PMat.TERRACOTTA;
                }
                if (depth < 4) {
                    return PMat.BASALT;
                }
                return jit < 0.04 ? PMat.MAGMA : PMat.BLACKSTONE;
            }
            case MERCURY -> {
                // Hollows take priority over rays, and rays over the dark or light plain mix.
                if (depth == 0 && !steep) {
                    if (i.signal > 0.4) {
                        return PMat.LIGHT_BLUE_TERRACOTTA; // hollows
                    }
                    if (i.ray > 0.5) {
                        return PMat.LIGHT_GRAY_POWDER;     // fresh bright ejecta
                    }
                    return i.dark > 0.5
                            ? (jit < 0.7 ? PMat.GRAY_POWDER : PMat.TUFF) // dark smooth plain
                            : (jit < 0.75 ? PMat.TUFF : PMat.GRAVEL);
                }
                if (depth < 3) {
                    return steep ? PMat.LIGHT_GRAY_TERRACOTTA : PMat.TUFF;
                }
                return jit < 0.20 ? PMat.DEEPSLATE : PMat.STONE;
            }
            case MOON -> {
                if (depth == 0 && !steep) {
                    // On flat surface blocks rays win over maria, so ejecta crosses the dark seas.
                    if (i.ray > 0.5) {
                        return jit < 0.7 ? PMat.WHITE_POWDER : PMat.CALCITE; // fresh ejecta
                    }
                    if (i.dark > 0.5) {
                        return jit < 0.85 ? PMat.GRAY_POWDER : PMat.SMOOTH_BASALT; // mare regolith
                    }
                    return jit < 0.90 ? PMat.LIGHT_GRAY_POWDER : PMat.ANDESITE;   // highland dust
                }
                if (depth < 3) {
                    return i.dark > 0.5 ? PMat.SMOOTH_BASALT
                            : (steep && jit < 0.3 ? PMat.TUFF : PMat.ANDESITE);
                }
                // Maria are basalt down to 11 blocks deep. Below that, and in highlands, it is
                // stone with tuff flecks.
                return (i.dark > 0.5 && depth < 12) ? PMat.BASALT
                        : jit < 0.15 ? PMat.TUFF : PMat.STONE;
            }
            case MARS -> {
                // banded strata on the canyon walls above the floor
                if (i.signal > 0.05 && (steep || depth > 0) && y > MARS_CANYON_FLOOR) {
                    // Strata repeat every 11 blocks of y, wobbling by up to ±2 with noise. For
                    // example, y 70 with noise 0 gives band 4, which is terracotta.
                    int band = Math.floorMod((int) Math.floor(y + 2 * noise(x, z, 90, 4030, 2)), 11);
                    // A flat surface block on the wall gets sand instead of strata.
                    if (depth == 0 && !steep) {
                        return jit < 0.85 ? PMat.RED_SAND : PMat.GRAVEL;
                    }
                    return switch (band) {
                        case 0, 1 -> PMat.RED_TERRACOTTA;
                        case 2, 3, 4 -> PMat.TERRACOTTA;
                        case 5 -> PMat.BROWN_TERRACOTTA;
                        case 6, 7 -> PMat.ORANGE_TERRACOTTA;
                        case 8 -> PMat.RED_SANDSTONE;
                        default -> PMat.GRANITE;
                    };
                }
                if (depth == 0) {
                    if (steep) {
                        return jit < 0.5 ? PMat.TERRACOTTA : PMat.RED_TERRACOTTA;
                    }
                    // Dark dust appears only off the dune crests.
                    if (i.dark > 0.6 && i.slopeMask < 0.5) {
                        return jit < 0.5 ? PMat.BROWN_POWDER : PMat.RED_SAND; // dark dust
                    }
                    return jit < 0.92 ? PMat.RED_SAND : PMat.GRAVEL;
                }
                if (depth < 3) {
                    return steep ? PMat.TERRACOTTA : PMat.RED_SANDSTONE;
                }
                if (depth < 14) {
                    return jit < 0.5 ? PMat.TERRACOTTA : PMat.RED_TERRACOTTA;
                }
                return jit < 0.15 ? PMat.BASALT : PMat.GRANITE;
            }
            case PHOBOS, DEIMOS -> {
                if (depth == 0 && !steep) {
                    return i.dark > 0.5 ? PMat.GRAY_TERRACOTTA
                            : (jit < 0.7 ? PMat.BROWN_POWDER : PMat.GRAVEL);
                }
                if (depth < 3) {
                    return PMat.LIGHT_GRAY_TERRACOTTA;
                }
                return jit < 0.30 ? PMat.BLACKSTONE : PMat.TUFF;
            }
            case EUROPA -> {
                if (depth == 0) {
                    // Lineae take priority over chaos, and both over the snow plain.
                    if (i.signal > 0.35) {
                        return jit < 0.7 ? PMat.BROWN_TERRACOTTA : PMat.BROWN_POWDER; // dark lineae
                    }
                    if (i.slopeMask > 0.4) {
                        return jit < 0.5 ? PMat.BLUE_ICE : PMat.PACKED_ICE;           // chaos blocks
                    }
                    return steep ? PMat.PACKED_ICE
                            : (jit < 0.93 ? PMat.SNOW : PMat.WHITE_TERRACOTTA);
                }
                // dark lineae reach a few blocks into the crust
                if (i.signal > 0.35 && depth < 3) {
                    return PMat.BROWN_TERRACOTTA;
                }
                // deeper ice turns to blue ice
                return y < EUROPA_OCEAN + 6 ? PMat.BLUE_ICE : PMat.PACKED_ICE;
            }
            case GANYMEDE -> {
                if (depth == 0 && !steep) {
                    if (i.ray > 0.5) {
                        return PMat.SNOW;
                    }
                    return i.signal > 0.5
                            ? (jit < 0.7 ? PMat.CALCITE : PMat.SNOW)
                            : (jit < 0.6 ? PMat.TUFF : PMat.BROWN_TERRACOTTA);
                }
                if (depth < 3) {
                    return i.signal > 0.5 ? PMat.DIORITE : PMat.TUFF;
                }
                return jit < 0.40 ? PMat.PACKED_ICE : PMat.STONE;
            }
            case CALLISTO -> {
                if (depth == 0) {
                    // Crater rims and rays glow white. Everything else is brown and grey.
                    if (i.rim > 0.55 || i.ray > 0.6) {
                        return jit < 0.7 ? PMat.SNOW : PMat.CALCITE;
                    }
                    return steep ? PMat.TUFF
                            : (jit < 0.6 ? PMat.BROWN_TERRACOTTA
                            : jit < 0.85 ? PMat.TUFF : PMat.GRAY_TERRACOTTA);
                }
                if (depth < 3) {
                    return PMat.TUFF;
                }
                return jit < 0.35 ? PMat.PACKED_ICE : PMat.COBBLED_DEEPSLATE;
            }
            case RHEA -> {
                if (depth == 0) {
                    if (i.signal > 0.4 || i.ray > 0.6) {
                        return PMat.WHITE_CONCRETE;
                    }
                    return steep ? PMat.PACKED_ICE
                            : (jit < 0.7 ? PMat.SNOW : PMat.LIGHT_GRAY_POWDER);
                }
                return depth < 3 ? PMat.PACKED_ICE : (jit < 0.30 ? PMat.STONE : PMat.PACKED_ICE);
            }
            case ENCELADUS -> {
                // Near the rifts the top two layers are blue ice, regardless of steepness.
                if (i.signal > 0.3 && depth < 2) {
                    return PMat.BLUE_ICE; // tiger-stripe furrow walls
                }
                if (depth == 0) {
                    return steep ? PMat.PACKED_ICE : (jit < 0.85 ? PMat.SNOW : PMat.WHITE_CONCRETE);
                }
                return depth < 4 ? PMat.SNOW : PMat.PACKED_ICE;
            }
            case TITANIA -> {
                if (depth == 0 && !steep) {
                    if (i.ray > 0.5) {
                        return PMat.CALCITE;
                    }
                    return jit < 0.6 ? PMat.LIGHT_GRAY_TERRACOTTA
                            : (jit < 0.85 ? PMat.ANDESITE : PMat.GRAVEL);
                }
                // Scarps and steep ground show rock below the surface too, not just on top.
                if (i.signal > 0.2 || steep) {
                    return jit < 0.5 ? PMat.TUFF : PMat.ANDESITE; // fault scarps show rock
                }
                return depth < 3 ? PMat.ANDESITE : (jit < 0.30 ? PMat.PACKED_ICE : PMat.STONE);
            }
            case OBERON -> {
                if (depth == 0 && !steep) {
                    if (i.bowl > 0.6) {
                        return PMat.BLACKSTONE; // dark crater floors
                    }
                    if (i.ray > 0.6) {
                        return PMat.DIORITE;    // ejecta rays
                    }
                    return jit < 0.6 ? PMat.GRAY_TERRACOTTA
                            : (jit < 0.85 ? PMat.LIGHT_GRAY_TERRACOTTA : PMat.TUFF);
                }
                return depth < 3 ? PMat.TUFF : (jit < 0.30 ? PMat.PACKED_ICE : PMat.DEEPSLATE);
            }
            case TRITON -> {
                if (depth == 0) {
                    // Lakes take priority over dark streaks, then steep slopes, then the plain
                    // patches.
                    if (i.shade > 0.5) {
                        return jit < 0.6 ? PMat.PACKED_ICE : PMat.ICE; // cryo-lakes
                    }
                    if (i.dark > 0.5) {
                        return PMat.GRAY_POWDER;                         // dark streaks
                    }
                    if (steep) {
                        return PMat.PINK_TERRACOTTA;
                    }
                    // plains: mostly snow, pale and pink patches
                    return i.signal > 0.5
                            ? (jit < 0.7 ? PMat.WHITE_TERRACOTTA : PMat.PINK_TERRACOTTA)
                            : (jit < 0.8 ? PMat.SNOW : PMat.WHITE_TERRACOTTA);
                }
                return depth < 3 ? PMat.WHITE_TERRACOTTA : PMat.PACKED_ICE;
            }
            default -> {
                return PMat.STONE;
            }
        }
    }

    /** Scatters small boulders on dry, non-bare ground. */
    private static void boulders(PBody b, int cx, int cz, Sink out) {
        // Chance per 7-block cell. Mars is the rockiest, and unlisted bodies get none.
        double chance = switch (b) {
            case MOON, MERCURY, CALLISTO -> 0.14;
            case IO, VENUS -> 0.12;
            case MARS -> 0.20;
            case GANYMEDE, RHEA, TITANIA -> 0.10;
            case OBERON -> 0.14;
            case EUROPA, ENCELADUS, TRITON -> 0.05;
            case PHOBOS, DEIMOS -> 0.10;
            default -> 0.0;
        };
        if (chance <= 0.0) {
            return;
        }
        int cell = 7;
        int ox = cx << 4, oz = cz << 4;
        Info info = new Info();
        // Cells covering the chunk plus 4 blocks each side. For example, ox = 0 gives cells -1 to
        // 2. A boulder centred in a neighbour chunk can spill in, and each chunk recomputes the
        // same boulder independently.
        for (int gx = Math.floorDiv(ox - 4, cell); gx <= Math.floorDiv(ox + 19, cell); gx++) {
            for (int gz = Math.floorDiv(oz - 4, cell); gz <= Math.floorDiv(oz + 19, cell); gz++) {
                // Presence uses a seed offset by body ordinal. Position, size and material seeds
                // are shared across bodies.
                if (Noise.hash(gx, gz, 5555 + b.ordinal()) > chance) {
                    continue;
                }
                // Centre anywhere inside the 7-block cell, truncated to an integer column.
                int px = gx * cell + (int) (Noise.hash(gx, gz, 5556) * cell);
                int pz = gz * cell + (int) (Noise.hash(gx, gz, 5557) * cell);
                // Only `bare` and `fluidTop` are reset, and only those two are read afterwards.
                info.bare = false;
                info.fluidTop = 0;
                surface(b, px, pz, info);
                // Boulders are skipped on bare ground (basins, rims and pads), anywhere `fluidTop`
                // is positive, and over Europa melt holes.
                if (info.bare || info.fluidTop > 0 || b == PBody.EUROPA && meltHole(px, pz)) {
                    continue; // never place a rock in fluid, on bare ground or over a melt hole
                }
                double big = Noise.hash(gx, gz, 5558);
                // Radius from 0.8 to 1.8. Cells whose size hash exceeds 0.9 reach up to 3.0.
                double r = 0.8 + (big > 0.9 ? 2.2 : 1.0) * Noise.hash(gx, gz, 5559);
                // Same cached top as the column, so the boulder's base meets the ground.
                int top = heightAt(b, px, pz);
                PMat m = boulderMat(b, Noise.hash(gx, gz, 5560));
                int ri = (int) Math.ceil(r);
                for (int dx = -ri; dx <= ri; dx++) {
                    for (int dz = -ri; dz <= ri; dz++) {
                        int x = px + dx, z = pz + dz;
                        // Only blocks inside this chunk are written. A boulder crossing a border
                        // is completed when the neighbour chunk runs the same computation.
                        if (x < ox || x > ox + 15 || z < oz || z > oz + 15) {
                            continue;
                        }
                        // Starts at dy = -1, so the lowest layer replaces the surface block at
                        // `top`.
                        for (int dy = -1; dy <= ri; dy++) {
                            // Ellipsoid test with the vertical axis squashed to 80% of the radius,
                            // giving flattened rocks.
                            double e = sq(dx / r) + sq(dy / (r * 0.8)) + sq(dz / r);
                            if (e <= 1.0) {
                                out.set(x, top + 1 + dy, z, m);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * `h` is the boulder's own hash, so one boulder gets a single material.
     */
    private static PMat boulderMat(PBody b, double h) {
        return switch (b) {
            case MOON -> h < 0.5 ? PMat.ANDESITE : PMat.STONE;
            case MERCURY -> h < 0.5 ? PMat.TUFF : PMat.DEEPSLATE;
            case MARS -> h < 0.45 ? PMat.BASALT : (h < 0.8 ? PMat.GRANITE : PMat.BLACKSTONE);
            case PHOBOS, DEIMOS -> PMat.BLACKSTONE;
            case IO -> h < 0.6 ? PMat.BASALT : PMat.YELLOW_TERRACOTTA;
            case EUROPA, ENCELADUS -> h < 0.5 ? PMat.PACKED_ICE : PMat.BLUE_ICE;
            case GANYMEDE, CALLISTO -> h < 0.5 ? PMat.TUFF : PMat.PACKED_ICE;
            case VENUS -> h < 0.6 ? PMat.BASALT : PMat.BLACKSTONE;
            case RHEA, TITANIA -> h < 0.5 ? PMat.PACKED_ICE : PMat.ANDESITE;
            case OBERON -> PMat.DEEPSLATE;
            case TRITON -> PMat.PACKED_ICE;
            default -> PMat.STONE;
        };
    }
}
