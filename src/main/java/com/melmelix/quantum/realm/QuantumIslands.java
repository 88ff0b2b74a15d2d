/*
 * Places floating islands in the quantum realm and writes them either into chunk block arrays or
 * into standalone drift forms, deciding everything from hashes of grid coordinates. isleOf picks
 * fixed islands, one per 36-block cell. It reads the region weights and the settings table built
 * in the static block, drops sites near protected areas or drift volumes through clear, and rolls
 * kind, height and waterfall. raster then gathers the islands around a chunk and paints them
 * through span, rock, blob and landing. makeDrift picks drifting islands per 72-block cell;
 * driftOf memoises them per thread, pos moves them over time, and shape and boxes turn them into
 * blocks and collision boxes.
 */
package com.melmelix.quantum.realm;

import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.List;

/**
 * Floating islands of the quantum realm.
 *
 * Two kinds ride this plan:
 *
 *   FIXED  at most one island per {@link #CELL}-block grid cell, placed in the
 *          height band of the dominant region.
 *
 *   DRIFTING  a second, larger island on a {@link #DCELL} grid that moves on an
 *          orbit around its anchor and bobs up and down over time.
 *
 * Fixed islands come in five shapes: mesa, slab, spire, debris field and crystal.
 */
public final class QuantumIslands {
    /** A mesa: a saucer with a deep, toothed keel. */
    public static final int MESA = 0;
    /** A thin, tilted slab. */
    public static final int SLAB = 1;
    /** A narrow, tall spire. */
    public static final int SPIRE = 2;
    /** A cluster of loose fragments. */
    public static final int DEBRIS = 3;
    /** A small rock blob with crystal shafts growing out of it. */
    public static final int CRYSTAL = 4;

    /** Fixed-island grid cell, in blocks. */
    public static final int CELL = 36;
    /** Drifting-island grid cell, in blocks. */
    public static final int DCELL = 72;

    /** Search margin around a chunk when collecting fixed islands. */
    static final int REACH = 30;

    /**
     * Ceiling for island blocks: span clamps column tops to it and put drops any block above it.
     */
    static final int TOP_Y = 236;

    /**
     * Only static members, so no instances are ever made.
     */
    private QuantumIslands() {}

    /** The island settings of one region. */
    public static final class Biome {
        /** Odds a cell grows a fixed island. */
        public double density = 0.55;
        /** Fixed-island height band. */
        public int lo = 104;
        /**
         * Upper end of the fixed band; isleOf widens it to at least the raised floor plus 24.
         */
        public int hi = 200;
        /** Shape mix over {@link #MESA}..{@link #CRYSTAL}. */
        public double[] kinds = {0.30, 0.16, 0.20, 0.20, 0.14};
        /** Odds an island gets a waterfall. */
        public double falls = 0.60;
        /** Surface block code; 0 = the default surface. */
        public int top;

        /** Odds a drift cell grows a drifting island; 0 disables them. */
        public double drift = 0.50;
        /**
         * Floor of the drift band; makeDrift raises it to the highest dLo among regions weighing
         * more than 0.12 at the anchor or at its four probes.
         */
        public int dLo = 96;
        /**
         * Upper end of the drift band, widened in makeDrift to at least the raised floor plus 20.
         */
        public int dHi = 150;
        /** Drift speed multiplier. */
        public double flow = 1.0;
    }

    /**
     * One settings object per region, filled once by the static block and indexed by ordinal;
     * biome hands out these same instances, so a change to one affects every later island of that
     * region.
     */
    private static final Biome[] BIOMES = new Biome[QuantumRegion.ALL.length];

    /**
     * Same value as the literal limit of 10 that boxes uses.
     */
    public static final int MAX_BOXES = 10;

    static {
        // Each region starts from the Biome defaults and overrides only the fields named in its
        // case.
        for (QuantumRegion r : QuantumRegion.ALL) {
            Biome b = new Biome();
            switch (r) {
                case AMBER_TENDRILS     -> { b.lo = 142; b.hi = 205; b.density = 0.44; b.dLo = 140; b.dHi = 180; b.drift = 0.35; b.falls = 0.30; }
                // A replacement kinds array gives weights for MESA..CRYSTAL in that order; isleOf
                // walks their running sum, so any share left above the total falls to CRYSTAL.
                case VIOLET_CANYON      -> { b.lo = 174; b.hi = 222; b.density = 0.39; b.dLo = 176; b.dHi = 205; b.drift = 0.40; b.kinds = new double[]{0.20, 0.15, 0.30, 0.20, 0.15}; }
                // Only lo changes, so the band runs from 98 to the default hi of 200 and the drift
                // settings stay at their defaults.
                case PRISMATIC_PLAIN    -> { b.lo = 98;  b.density = 0.57; b.kinds = new double[]{0.24, 0.16, 0.18, 0.18, 0.24}; }
                case LATTICE_VOID       -> { b.lo = 198; b.hi = 228; b.density = 0.23; b.dLo = 198; b.dHi = 222; b.drift = 0.22; b.falls = 0.15; }
                // Slow drifts.
                case STILL_HOUR         -> { b.lo = 100; b.density = 0.47; b.top = 15; b.flow = 0.06; b.falls = 0.18; }
                case PROBABILITY_SEA    -> { b.lo = 92; b.density = 0.39; b.dLo = 86; b.dHi = 140; }
                case SHARDWOOD          -> { b.lo = 116; b.top = 20; b.dLo = 112; b.dHi = 160; b.kinds = new double[]{0.24, 0.14, 0.16, 0.16, 0.30}; }
                case SPORE_MEADOW       -> { b.lo = 116; b.top = 27; b.dLo = 112; b.dHi = 160; }
                case DRIFT_ISLES        -> { b.lo = 152; b.hi = 212; b.density = 0.31; b.top = 27; b.dLo = 152; b.dHi = 190; b.drift = 0.60; }
                // Fast drifts.
                case QUICKSTEP_FLATS    -> { b.lo = 96; b.flow = 1.8; b.kinds = new double[]{0.20, 0.30, 0.20, 0.20, 0.10}; }
                // The lowest band.
                case GRAVEWELL          -> { b.lo = 72; b.hi = 120; b.density = 0.26; b.dLo = 70; b.dHi = 96; b.drift = 0.25; b.flow = 0.5; b.kinds = new double[]{0.20, 0.30, 0.10, 0.35, 0.05}; }
                case GALE_REACH         -> { b.lo = 118; b.dLo = 116; b.dHi = 165; b.flow = 1.4; b.kinds = new double[]{0.20, 0.30, 0.15, 0.25, 0.10}; }
                case SCARLET_WASTES     -> { b.lo = 110; b.top = 35; b.dLo = 108; b.dHi = 160; b.falls = 0.50; }
                case BLOOD_CANYON       -> { b.lo = 118; b.dLo = 116; b.dHi = 165; b.falls = 0.60; }
                case INFERNAL_DEPTHS    -> { b.lo = 84; b.hi = 190; b.dLo = 80; b.dHi = 135; b.falls = 0.70; b.kinds = new double[]{0.30, 0.10, 0.30, 0.25, 0.05}; }
                case BURNING_BADLANDS   -> { b.lo = 118; b.dLo = 116; b.dHi = 165; b.falls = 0.60; }
                case ASH_WASTES         -> { b.lo = 100; b.density = 0.52; b.kinds = new double[]{0.16, 0.18, 0.20, 0.40, 0.06}; }
                case SHATTERED_REACH    -> { b.lo = 100; b.density = 0.52; b.kinds = new double[]{0.16, 0.18, 0.20, 0.40, 0.06}; }
                case GILDED_GROVE       -> { b.lo = 128; b.hi = 206; b.density = 0.65; b.dLo = 126; b.dHi = 170; b.drift = 0.60; b.falls = 0.55; }
                case FLOATING_MESAS     -> { b.lo = 186; b.hi = 228; b.density = 0.60; b.dLo = 188; b.dHi = 215; b.drift = 0.55; b.falls = 0.60; b.kinds = new double[]{0.20, 0.15, 0.25, 0.25, 0.15}; }
                case TIDAL_EXPANSE      -> { b.lo = 96; b.dLo = 90; b.dHi = 145; }
                case AMBER_HOLLOWS      -> { b.lo = 142; b.hi = 206; b.density = 0.47; b.dLo = 140; b.dHi = 180; b.kinds = new double[]{0.22, 0.14, 0.18, 0.16, 0.30}; }
                // No islands at all.
                case CHRONOPOLIS        -> { b.density = 0.0; b.drift = 0.0; }
                case FUNGAL_CATHEDRAL   -> { b.lo = 178; b.hi = 226; b.density = 0.22; b.dLo = 176; b.dHi = 210; b.drift = 0.20; }
                // With density and drift at 0, the pick >= density test in isleOf and the pick >=
                // drift test in makeDrift reject every non-negative pick.
                case ORB_SHOALS         -> { b.density = 0.0; b.drift = 0.0; }
                case PILLAR_VOID        -> { b.lo = 84; b.hi = 216; b.density = 0.60; b.dLo = 84; b.dHi = 190; b.drift = 0.60; b.falls = 0.60; }
                // Sparse, mostly crystal, no waterfalls.
                case NANITE_REEF        -> { b.lo = 150; b.hi = 210; b.density = 0.12; b.kinds = new double[]{0.05, 0.05, 0.20, 0.20, 0.50}; b.falls = 0.0; b.drift = 0.15; b.dLo = 140; b.dHi = 180; }
                case OSSUARY_SANDS      -> { b.lo = 132; b.dLo = 130; b.dHi = 175; b.density = 0.25; }
                // Regions without a case keep every default.
                default -> {}
            }
            // isleOf and makeDrift index this table with positions in the weights array, so those
            // positions are taken to be region ordinals.
            BIOMES[r.ordinal()] = b;
        }
    }

    /**
     * Returns the shared settings object for the region, not a copy.
     */
    public static Biome biome(QuantumRegion r) {
        return BIOMES[r.ordinal()];
    }

    /**
     * Every random choice in this class goes through this single hash of two coordinates and a
     * salt; callers compare the result with odds and scale it as a fraction.
     */
    private static double unitHash(long a, long b, long seed) {
        return RealmNoise.hash(a, b, seed);
    }

    /**
     * One fixed island, built by isleOf and read by span, rock, clear and the raster painters.
     */
    public static final class Isle {
        public int gx, gz;       // owning cell
        public int x, y, z;      // center
        public int kind;         // MESA..CRYSTAL
        public double r;         // radius along the main axis
        public double rz;        // radius along the cross axis
        public double cos;       // rotation of the footprint
        public double sin;
        /**
         * How far below y the body reaches: keel scale for mesas, thickness for slabs, length for
         * spires, 8 for debris and r for crystals.
         */
        public double depth;
        public double tiltX;     // surface slope for slabs
        public double tiltZ;
        /**
         * Seeds the per-island noise in span, rock, body, debris and crystal; isleOf mixes it from
         * the cell coordinates.
         */
        public long seed;
        public QuantumRegion region;
        public int top;          // surface block code
        /**
         * Set only when isleOf found a column under the chosen source; fx, fy, fz and fallWidth
         * are filled at the same time.
         */
        public boolean fall;
        public int fx, fy, fz;   // waterfall source
        public double fallWidth;
    }

    /**
     * Index of the largest weight; on a tie the lower index is kept, and a single-element array
     * gives 0.
     */
    private static int dominant(float[] w) {
        int best = 0;
        for (int i = 1; i < w.length; i++) if (w[i] > w[best]) best = i;
        return best;
    }

    /** Highest band floor among the regions noticeably present in the weights. */
    private static int floorOf(float[] w, boolean drift) {
        // Starts at 0, so weights with no region above 0.12 give a floor of 0.
        int lo = 0;
        for (int i = 0; i < w.length; i++) {
            // Example: weight 0.5 on a region with lo 98 and 0.2 on one with lo 174 give a floor
            // of 174, even though the first region dominates.
            if (w[i] > 0.12f) lo = Math.max(lo, drift ? BIOMES[i].dLo : BIOMES[i].lo);
        }
        return lo;
    }

    /**
     * Rebuilds the island of a cell on every call, with no caching, and returns null when the cell
     * stays empty.
     */
    public static Isle isleOf(int gx, int gz) {
        // Seed mixed from the cell coordinates; overflow in the long products just wraps.
        long s = gx * 73856093L ^ gz * 19349663L ^ 0x2270F1L;
        double pick = unitHash(gx, gz, 22700L);
        // Picks above 0.86 end here. The same pick is later compared with the density, so a
        // density above 0.86 acts like 0.86.
        if (pick > 0.86) return null;
        // The center lands 6 to 29 blocks into the 36-block cell, keeping 6 blocks from either
        // edge; for gx = -1 the range is -30 to -7.
        int x = gx * CELL + 6 + (int) (unitHash(gx, gz, 22701L) * 24);
        int z = gz * CELL + 6 + (int) (unitHash(gx, gz, 22702L) * 24);
        // Keep the area around the origin clear.
        if ((double) x * x + (double) z * z < 60.0 * 60.0) return null;
        // Weights are read at the jittered center, not at the cell corner.
        float[] w = QuantumRegions.weights(x, z);
        // Any Chronopolis weight above 0.02, or nearness to the listed layouts, drops the island
        // before the density is even looked at.
        if (w[QuantumRegion.CHRONOPOLIS.ordinal()] > 0.02f
                || QuantumLayout.nearChronopolis(x, z, 140)
                || QuantumLayout.nearConstruct(x, z, 140)
                || QuantumLayout.neoCityDist(x, z) < 266.0) return null;

        // Only the dominant region supplies density, shape mix, top block and waterfall odds; the
        // floor below may still come from a weaker region.
        int ri = dominant(w);
        Biome b = BIOMES[ri];
        // The density check reuses pick, so at the same cell a dense region accepts picks that a
        // sparse one rejects.
        if (pick >= b.density) return null;

        // Islands near a pad are raised above it.
        int lo = floorOf(w, false);
        // Near a pad the floor becomes at least 150, whatever the regions say.
        if (QuantumSettlements.padNear(x, z, 70)) lo = Math.max(lo, 150);
        // Keeps the band at least 24 tall. Example: floor 174 with hi 200 keeps hi at 200, but
        // floor 190 with hi 200 gives hi 214.
        int hi = Math.max(b.hi, lo + 24);
        Isle o = new Isle();
        o.gx = gx;
        o.gz = gz;
        o.x = x;
        o.z = z;
        o.seed = s;
        o.region = QuantumRegion.ALL[ri];
        // A top of 0 falls back to 115, the same code rock uses for banded stone.
        o.top = b.top != 0 ? b.top : 115;

        // Roulette pick over the cumulative weights. With the default mix, k = 0.40 passes 0.30
        // and stops at 0.46, giving SLAB.
        double k = unitHash(gx, gz, 22703L);
        double acc = 0;
        // Preset so that a k above the total weight still gets a kind.
        o.kind = CRYSTAL;
        for (int i = 0; i < b.kinds.length; i++) {
            acc += b.kinds[i];
            if (k < acc) {
                o.kind = i;
                break;
            }
        }

        // Heights lean towards the bottom of the band.
        double q = unitHash(gx, gz, 22704L), size = unitHash(gx, gz, 22705L);
        // Raising q to the power 1.5 pulls heights down. Example: q = 0.5 gives 0.35 of the band,
        // so lo 104 and hi 200 give y 137. The cap of 230 stays below TOP_Y.
        o.y = Math.min(230, lo + (int) (Math.pow(q, 1.5) * (hi - lo)));
        // Half a turn is enough because an ellipse looks the same after a 180-degree rotation.
        double a = unitHash(gx, gz, 22706L) * Math.PI;
        o.cos = Math.cos(a);
        o.sin = Math.sin(a);

        switch (o.kind) {
            case MESA -> {
                // Mostly small, with a rare large one.
                o.r = unitHash(gx, gz, 22707L) < 0.16 ? 19 + size * 7 : 6 + size * 10;
                // With size 0.5, a small mesa gets r 11 and a rare large one r 22.5. The cross
                // radius is 62 to 100 percent of r.
                o.rz = o.r * (0.62 + unitHash(gx, gz, 22708L) * 0.38);
                o.depth = o.r * (0.75 + unitHash(gx, gz, 22709L) * 0.70);
            }
            case SLAB -> {
                o.r = 7 + size * 10;
                o.rz = o.r * (0.50 + unitHash(gx, gz, 22708L) * 0.40);
                // Slabs are only 2 to 3.6 blocks thick at the center; span thins them further
                // toward the rim.
                o.depth = 2 + unitHash(gx, gz, 22709L) * 1.6;
                // Tilt of up to 0.11 blocks per block on each axis, applied in the rotated frame
                // by span.
                o.tiltX = (unitHash(gx, gz, 22710L) - 0.5) * 0.22;
                o.tiltZ = (unitHash(gx, gz, 22711L) - 0.5) * 0.22;
            }
            case SPIRE -> {
                o.r = 2.4 + size * 2.8;
                o.rz = o.r * (0.80 + unitHash(gx, gz, 22708L) * 0.20);
                // Spires hang 15 to 41 blocks deep under a radius of only 2.4 to 5.2.
                o.depth = 15 + unitHash(gx, gz, 22709L) * 26;
            }
            case DEBRIS -> {
                // r is the radius of the fragment field.
                o.r = 9 + size * 5;
                o.rz = o.r;
                // debris scatters its fragments up to 8 blocks above and below y.
                o.depth = 8;
            }
            // CRYSTAL: a core of radius 3 to 4.6, from which crystal grows shafts outward.
            default -> {
                o.r = 3 + size * 1.6;
                o.rz = o.r;
                o.depth = o.r;
            }
        }

        // Runs after sizing because clear needs the radius and depth; an island that reaches into
        // a drift's swept volume is dropped entirely.
        if (!clear(o)) return null;

        // Only solid bodies get a waterfall; slabs less often.
        if ((o.kind == MESA || o.kind == SLAB || o.kind == SPIRE)
                && unitHash(gx, gz, 22712L) < b.falls * (o.kind == SLAB ? 0.6 : 1.0)) {
            // The source lies within 35 percent of the shorter radius from the center, or exactly
            // on the axis for spires.
            double fr = o.kind == SPIRE ? 0 : 0.35 * Math.min(o.r, o.rz);
            double fa = unitHash(gx, gz, 22713L) * Math.PI * 2;
            // Both offsets use hash 22714, so the source sits at a single random fraction of fr
            // along angle fa.
            o.fx = x + (int) Math.round(Math.cos(fa) * fr * unitHash(gx, gz, 22714L));
            o.fz = z + (int) Math.round(Math.sin(fa) * fr * unitHash(gx, gz, 22714L));
            // span can still reject the source because of rim noise; fall then stays false.
            int[] sp = span(o, o.fx, o.fz);
            if (sp != null) {
                o.fall = true;
                // fy is the underside of the source column, where the water leaves the island.
                o.fy = sp[0];
                // Example: a mesa with r 11 and rz 8 gets width 1.6 + 1.6 = 3.2; the cap of 5
                // takes over once the shorter radius passes 17.
                o.fallWidth = o.kind == SPIRE ? 1.5 + o.r * 0.30 : Math.min(5.0, 1.6 + Math.min(o.r, o.rz) * 0.20);
            }
        }
        return o;
    }

    /** False when the island would overlap the space of a nearby drifting island. */
    private static boolean clear(Isle o) {
        // The drift cell holding the island center; the loops check it and its eight neighbours.
        int dgx = Math.floorDiv(o.x, DCELL), dgz = Math.floorDiv(o.z, DCELL);
        // Horizontal half-extent of the island, padded; debris gets more because fragments can sit
        // out at r.
        double reach = o.kind == DEBRIS ? o.r + 3 : Math.max(o.r, o.rz) + 1;
        double up = o.kind == CRYSTAL ? o.r + 9 : o.kind == DEBRIS ? 11 : 6;
        // Extent below y: mesas and spires get 1.5 times depth plus 16 to allow for teeth and
        // noise.
        double down = o.kind == CRYSTAL ? o.r + 9 : o.kind == DEBRIS ? 11 : o.kind == SLAB ? 8 : o.depth * 1.5 + 16;
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                Drift d = driftOf(dgx + i, dgz + j);
                if (d == null) continue;
                // Two axis tests against a box that covers the whole orbit: anchor, plus orbit
                // radius, plus deck half-width, plus 3.
                if (Math.abs(o.x - d.ax) >= reach + d.ra + d.half + 3) continue;
                if (Math.abs(o.z - d.az) >= reach + d.rb + d.half + 3) continue;
                // Separated vertically if the island top is 3 below the drift's lowest keel point,
                // or its bottom is above the drift's highest point plus 8. The 1.4 bob covers
                // pos's largest swing of 1.35 bob.
                if (o.y + up <= d.ay - d.bob * 1.4 - d.keel - 3) continue;
                if (o.y - down >= d.ay + d.bob * 1.4 + 8) continue;
                // All four separation tests failed, so the two volumes may overlap.
                return false;
            }
        }
        return true;
    }

    /**
     * Bottom and top of one column of an island, or null outside it. The
     * returned array is shared per thread.
     */
    static int[] span(Isle o, int x, int z) {
        // The +0.5 terms cancel, leaving dx = x - o.x measured between block centers.
        double dx = x + 0.5 - (o.x + 0.5), dz = z + 0.5 - (o.z + 0.5);
        // Rotates into the island frame, so r lies along ux and rz along uz.
        double ux = dx * o.cos - dz * o.sin, uz = dx * o.sin + dz * o.cos;
        // Elliptic distance, 1 on the nominal rim. Example: r 10, rz 5, ux 6, uz 4 gives sqrt(0.36
        // + 0.64) = 1.
        double d = Math.sqrt((ux / o.r) * (ux / o.r) + (uz / o.rz) * (uz / o.rz));
        // Cheap early exit before any noise is sampled.
        if (d >= 1.25) return null;

        // Past the 1.25 cutoff a column is dropped even where noise could have pushed the rim
        // further, so 1.25 is the hard outer limit of every footprint.
        long s = o.seed;
        // Sampled at half resolution, so the ragged rim changes in two-block steps.
        double n = RealmNoise.value(x >> 1, z >> 1, 3.1, s + 1);
        n = 1.0 + 0.42 * (n - 0.5) + 0.12 * (unitHash(x >> 1, z >> 1, s + 2L) - 0.5);
        double edge = d * n;
        // From here edge replaces d: 0 at the center, reaching 1 at the noisy rim.
        if (edge >= 1) return null;

        int top, bottom;
        switch (o.kind) {
            case MESA -> {
                double mound = RealmNoise.value(x, z, 9.0, s + 3L);
                // Small mounds add one or two blocks, but only well inside the rim.
                top = o.y + (mound > 0.72 && edge < 0.8 ? 2 : mound > 0.58 && edge < 0.9 ? 1 : 0);
                // Depth falls off as (1 - edge)^0.62, so the keel stays deep most of the way out.
                // Example: depth 10 at edge 0.5 gives 6.5 before the 0.7 to 1.3 noise factor.
                double keel = o.depth * Math.pow(1.0 - edge, 0.62) * (0.7 + 0.6 * RealmNoise.value(x, z, 5.0, s + 4L));
                // Occasional teeth hanging under the keel.
                double tooth = RealmNoise.value(x >> 1, z >> 1, 1.7, s + 5L);
                if (tooth > 0.7) {
                    // Teeth add up to 12 blocks, scaled by how far the tooth noise is above 0.7
                    // and by closeness to the center.
                    keel += (3.0 + 9.0 * unitHash(x >> 1, z >> 1, s + 6L)) * (1.05 - edge) * (tooth - 0.7) / 0.3;
                }
                // The bottom is at least one below y even when the keel rounds to 0.
                bottom = o.y - 1 - (int) Math.round(keel);
            }
            case SLAB -> {
                // Tilt is applied along the rotated axes, so the top rises and falls across the
                // slab.
                top = o.y + (int) Math.round(o.tiltX * ux + o.tiltZ * uz);
                // Thickness shrinks to 40 percent at the rim; rare noise patches add up to 3 more
                // toward the center.
                double th = o.depth * (1.0 - edge * edge * edge * 0.6)
                        + (RealmNoise.value(x >> 1, z >> 1, 2.3, s + 5L) > 0.76 ? 3.0 * (1.0 - edge) : 0);
                bottom = top - (int) Math.round(th);
            }
            default -> {
                // Cone: thick middle, thin edge.
                top = o.y + (int) Math.round((1.0 - edge) * o.r * 0.70);
                // For spires the top rises up to 0.7 r above y at the center, and the underside
                // tapers as (1 - edge)^1.25.
                bottom = o.y - 1 - (int) Math.round(o.depth * Math.pow(1.0 - edge, 1.25)
                        * (0.85 + 0.30 * unitHash(x, z, s + 4L)));
            }
        }

        // Clamp to the ceiling, then keep bottom from lying above top, which a clamped or tilted
        // top could cause.
        if (top > TOP_Y) top = TOP_Y;
        if (bottom > top) bottom = top;

        // One array per thread: a caller must read both values before its next span call on the
        // same thread, as body and isleOf do.
        int[] out = SPAN.get();
        out[0] = bottom;
        out[1] = top;
        return out;
    }

    /**
     * Per-thread buffer behind span's result, so no array is allocated per column.
     */
    private static final ThreadLocal<int[]> SPAN = ThreadLocal.withInitial(() -> new int[2]);

    /** Block code for one rock voxel: surface on top, banded stone, darker stone underneath. */
    private static int rock(Isle o, int x, int y, int z, int bottom, int top) {
        long s = o.seed;
        // The top block of a column always takes the island's surface code.
        if (y == top) return o.top;
        // Undersides below a wavy line use the dark stone.
        int line = o.y - 2 - (int) (3.5 * RealmNoise.value(x >> 1, z >> 1, 3.3, s + 7L))
                - (o.kind == SPIRE ? 2 : 0);
        // Dark below the wavy line. Also dark in the two lowest layers of a thin column, as long
        // as they stay at least two below its top.
        boolean dark = y < line || y <= bottom + 1 && y < top - 1;
        if (dark) {
            // Thin veins through the dark stone.
            if (RealmNoise.ridge(x + y * 0.7, z - y * 0.4, 9.0, s + 8L) > 0.94 && y < line - 1) return 117;
            return 116;
        }
        // Upper rock is banded: every sixth layer, shifted by noise, is 116 instead of 115.
        return (Math.floorMod(y + (int) (2.5 * RealmNoise.value(x >> 2, z >> 2, 2.1, s + 9L)), 6) == 0) ? 116 : 115;
    }

    /**
     * Collects fixed islands from every cell overlapping the rectangle widened by reach; each
     * island is rebuilt on each call.
     */
    public static List<Isle> islesNear(int x0, int z0, int x1, int z1, int reach) {
        List<Isle> out = new ArrayList<>();
        // floorDiv rounds toward negative infinity, so negative coordinates land in the correct
        // cell.
        for (int gx = Math.floorDiv(x0 - reach, CELL); gx <= Math.floorDiv(x1 + reach, CELL); gx++) {
            for (int gz = Math.floorDiv(z0 - reach, CELL); gz <= Math.floorDiv(z1 + reach, CELL); gz++) {
                Isle o = isleOf(gx, gz);
                if (o != null) out.add(o);
            }
        }
        return out;
    }

    /**
     * Paints every island near the 16x16 chunk at x0, z0 into c. REACH lets islands centred
     * outside the chunk still add their overhanging parts. ground holds surface heights indexed lx
     * * 16 + lz.
     */
    static void raster(byte[] c, int x0, int z0, int[] ground) {
        for (Isle o : islesNear(x0, z0, x0 + 15, z0 + 15, REACH)) {
            switch (o.kind) {
                case MESA, SLAB, SPIRE -> body(c, x0, z0, o);
                case DEBRIS -> debris(c, x0, z0, o);
                default -> crystal(c, x0, z0, o);
            }
            // Runs right after each island's own blocks, so landing sees that island's rock.
            if (o.fall) landing(c, x0, z0, ground, o);
        }
    }

    private static void body(byte[] c, int x0, int z0, Isle o) {
        // Scan box matches span's 1.25 cutoff plus one, clipped to the chunk's local range 0..15.
        int reach = (int) Math.ceil(Math.max(o.r, o.rz) * 1.25) + 1;
        int ax = Math.max(0, o.x - reach - x0), bx = Math.min(15, o.x + reach - x0);
        int az = Math.max(0, o.z - reach - z0), bz = Math.min(15, o.z + reach - z0);
        long s = o.seed;

        for (int lx = ax; lx <= bx; lx++) {
            for (int lz = az; lz <= bz; lz++) {
                int x = x0 + lx, z = z0 + lz;
                int[] sp = span(o, x, z);
                if (sp == null) continue;

                int bottom = sp[0], top = sp[1];
                // Runs bottom to top inclusive, so every accepted column gets at least one block.
                for (int y = bottom; y <= top; y++) {
                    QuantumShape.setIfAir(c, lx, y, lz, rock(o, x, y, z, bottom, top));
                }

                // Mark the rock under the waterfall source with 117.
                if (o.fall && Math.abs(x - o.fx) + Math.abs(z - o.fz) <= 1) {
                    // The exact source column is marked for three layers from its bottom and its
                    // neighbours for one, never reaching the top layer.
                    for (int y = bottom; y <= Math.min(top - 1, bottom + (x == o.fx && z == o.fz ? 2 : 0)); y++) {
                        // Only rock codes are replaced, so other blocks already in place keep
                        // their code.
                        if (isRock(QuantumShape.get(c, lx, y, lz))) QuantumShape.set(c, lx, y, lz, 117);
                    }
                }

                // Spires get no surface decorations.
                if (o.kind == SPIRE) continue;
                double k = unitHash(x, z, s + 11L);
                // A hash below 0.012 gives a column of 2 to 4 blocks of 118; a hash from 0.012 up
                // to 0.05 gives a single 119.
                if (k < 0.012) {
                    // A short column of 118 on the surface.
                    int n = 2 + (int) (unitHash(x, z, s + 12L) * 3);
                    for (int y = 1; y <= n; y++) QuantumShape.setIfAir(c, lx, top + y, lz, 118);
                } else if (k < 0.05) {
                    QuantumShape.setIfAir(c, lx, top + 1, lz, 119);
                }
            }
        }
    }

    /**
     * The three codes rock produces; waterfall marks replace only these.
     */
    static boolean isRock(int code) {
        return code == 115 || code == 116 || code == 117;
    }

    private static void put(byte[] c, int x0, int z0, int x, int y, int z, int code) {
        // Drops blocks above TOP_Y; x and z arrive in world coordinates and are made local here.
        if (y <= TOP_Y) QuantumShape.setIfAir(c, x - x0, y, z - z0, code);
    }

    /**
     * One lump: a squashed sphere with a hashed outline. Skips at once when it
     * cannot touch the chunk.
     */
    private static void blob(byte[] c, int x0, int z0, int bx, int by, int bz, double r, long s, int top) {
        // n is the integer half-size of the cube that is scanned.
        int n = (int) Math.ceil(r);
        // Skips the lump when its cube misses the chunk in x or z.
        if (bx + n < x0 || bx - n > x0 + 15 || bz + n < z0 || bz - n > z0 + 15) return;
        for (int dx = -n; dx <= n; dx++) {
            for (int dz = -n; dz <= n; dz++) {
                for (int dy = -n; dy <= n; dy++) {
                    // The vertical term is weighted by 1.5, so lumps come out flatter than they
                    // are wide.
                    double d = Math.sqrt(dx * dx + dy * dy * 1.5 + dz * dz) / r;
                    double wob = 0.8 + 0.4 * unitHash(bx + dx, (long) (bz + dz) * 31 + by + dy, s);
                    // A per-voxel wobble of 0.8 to 1.2 roughens the outline; y is folded into the
                    // hash's second input.
                    if (d * wob >= 0.92) continue;
                    // Upper layers get the surface block, lower ones stone.
                    int code = dy < 1 ? (r < 1.4 && dy >= 0 ? top : (dy < 0 ? 116 : 115)) : top;
                    // Layers with dy >= 1 get top. In tiny lumps (r < 1.4) the middle layer gets
                    // top as well; in larger ones it gets 115, and everything below the middle
                    // gets 116.
                    put(c, x0, z0, bx + dx, by + dy, bz + dz, code);
                }
            }
        }
    }

    private static void debris(byte[] c, int x0, int z0, Isle o) {
        long s = o.seed;
        // 6 to 14 fragments, counted from the cell hash.
        int n = 6 + (int) (unitHash(o.gx, o.gz, 22720L) * 9);
        for (int i = 0; i < n; i++) {
            double a = unitHash(i, s, 22721L) * Math.PI * 2;
            // The square root of the hash spreads fragments evenly over the disc instead of
            // crowding the center.
            double rr = Math.sqrt(unitHash(i, s, 22722L)) * o.r;
            int bx = o.x + (int) Math.round(Math.cos(a) * rr);
            int bz = o.z + (int) Math.round(Math.sin(a) * rr);
            int by = o.y + (int) Math.round((unitHash(i, s, 22723L) - 0.5) * 16);
            // The product of two hashes skews radii small, from 0.9 up to 3.5.
            double r = 0.9 + unitHash(i, s, 22724L) * unitHash(i, s, 22725L) * 2.6;
            // Each fragment gets its own seed, s + i, so outlines differ. ceil(r) is the top of
            // blob's cube, which the outline never fills, so the optional 119 below sits just
            // above the fragment.
            blob(c, x0, z0, bx, by, bz, r, s + i, o.top);

            // Some fragments carry a 119 block on top.
            if (unitHash(i, s, 22726L) < 0.2) put(c, x0, z0, bx, by + (int) Math.ceil(r), bz, 119);
        }
    }

    private static void crystal(byte[] c, int x0, int z0, Isle o) {
        long s = o.seed;
        // Passing 115 as the surface code makes the whole core stone rather than the region's
        // surface block.
        blob(c, x0, z0, o.x, o.y, o.z, o.r, s, 115);

        // 6 to 10 shafts.
        int n = 6 + (int) (unitHash(o.gx, o.gz, 22730L) * 5);
        for (int i = 0; i < n; i++) {
            double a = unitHash(i, s, 22731L) * Math.PI * 2;
            double up = unitHash(i, s, 22732L) * 2 - 1;
            // The signed square root pushes directions away from the horizontal; the factor 0.95
            // keeps them off vertical, so hz stays above about 0.31.
            up = Math.signum(up) * Math.sqrt(Math.abs(up)) * 0.95;
            double hz = Math.sqrt(1 - up * up);
            double vx = Math.cos(a) * hz, vz = Math.sin(a) * hz;
            // Shafts start at half the core radius, inside the core, and end 3 to 9 blocks beyond
            // it.
            double len = o.r + 3 + unitHash(i, s, 22733L) * 6;
            boolean thick = unitHash(i, s, 22734L) < 0.4;
            // Half-block steps leave no gaps in diagonal shafts.
            for (double t = o.r * 0.5; t <= len; t += 0.5) {
                int px = o.x + (int) Math.round(vx * t);
                int py = o.y + (int) Math.round(up * t);
                int pz = o.z + (int) Math.round(vz * t);
                put(c, x0, z0, px, py, pz, 118);
                // Thick shafts get three extra blocks over their inner 60 percent.
                if (thick && t < len * 0.6) {
                    put(c, x0, z0, px + 1, py, pz, 118);
                    put(c, x0, z0, px, py, pz + 1, 118);
                    put(c, x0, z0, px, py - 1, pz, 118);
                }
            }
        }
    }

    /**
     * Marks the ground under a waterfall: a small diamond around the fall
     * column, where the first solid block below the fall becomes 117.
     */
    private static void landing(byte[] c, int x0, int z0, int[] ground, Isle o) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int lx = o.fx + dx - x0, lz = o.fz + dz - z0;
                int m = Math.abs(dx) + Math.abs(dz);
                // Keeps a diamond of Manhattan radius 2, clipped to the chunk.
                if (lx < 0 || lx > 15 || lz < 0 || lz > 15 || m > 2) continue;
                // Cells on the outer ring survive on half the hash range, which roughens the edge.
                if (m == 2 && unitHash(o.fx + dx, o.fz + dz, o.seed + 13L) < 0.5) continue;

                // Scans down from just below the fall source, skipping air (0) and 119
                // decorations.
                for (int y = o.fy - 1; y >= 1; y--) {
                    int code = QuantumShape.get(c, lx, y, lz);
                    if (code == 0 || code == 119) continue;
                    // Marks the first hit only if it is island rock, or the terrain surface with a
                    // code other than 17; either way the scan stops there.
                    if (y == ground[lx * 16 + lz] && code != 17 || isRock(code)) QuantumShape.set(c, lx, y, lz, 117);
                    break;
                }
            }
        }
    }

    // ==== Drifting islands =========================================================

    public static final class Drift {
        public int gx, gz;
        public long seed;
        public double ax, ay, az; // anchor
        public double ra, rb;     // orbit radii
        public double w, ph;      // orbit rate and phase
        /**
         * pos swings the drift up to 1.35 times bob above or below ay.
         */
        public double bob, bobW, bobPh;
        /**
         * makeDrift fixes these at 8 and 13; clear uses them as an envelope that does not depend
         * on the block form built by shape.
         */
        public double half, keel; // deck half-width and keel depth
        public QuantumRegion region;
        public boolean fall;
        public int top;
        public double fallWidth;
    }

    /**
     * Direct-mapped cache of 64 slots; has tells an empty slot apart from a cached null.
     */
    private static final class DriftCache {
        final long[] key = new long[64];
        final Drift[] val = new Drift[64];
        final boolean[] has = new boolean[64];
    }

    /**
     * One cache per thread, so lookups need no locking and each thread builds its own entries.
     */
    private static final ThreadLocal<DriftCache> DRIFTS = ThreadLocal.withInitial(DriftCache::new);

    public static Drift driftOf(int gx, int gz) {
        // Packs both coordinates into one key; masking gz keeps its sign bits from clobbering gx.
        long k = ((long) gx << 32) ^ ((long) gz & 0xFFFFFFFFL);
        // The top 6 bits of a multiplicative hash choose one of 64 slots; a colliding cell
        // replaces the previous entry.
        int slot = (int) ((k * 0x9E3779B97F4A7C15L) >>> 58);
        DriftCache dc = DRIFTS.get();
        // Null results are cached too, because has is set either way.
        if (dc.has[slot] && dc.key[slot] == k) return dc.val[slot];
        Drift d = makeDrift(gx, gz);
        dc.key[slot] = k;
        dc.val[slot] = d;
        dc.has[slot] = true;
        return d;
    }

    private static Drift makeDrift(int gx, int gz) {
        double pick = unitHash(gx, gz, 22750L);
        // Picks above 0.66 end here, before any region lookup.
        if (pick > 0.66) return null;

        // The anchor jitter is limited so the orbit stays inside the cell.
        double ra = 8 + unitHash(gx, gz, 22751L) * 11;
        double rb = 8 + unitHash(gx, gz, 22752L) * 11;
        // Jitter limit: half the 72-block cell minus the orbit radius minus 9. Example: ra 15
        // gives jx 12, so the orbit plus 9 blocks of margin reaches exactly the cell edge.
        double jx = DCELL / 2.0 - ra - 9;
        double jz = DCELL / 2.0 - rb - 9;
        double ax = gx * DCELL + DCELL / 2.0 + (unitHash(gx, gz, 22753L) * 2 - 1) * jx;
        double az = gz * DCELL + DCELL / 2.0 + (unitHash(gx, gz, 22754L) * 2 - 1) * jz;
        // Drifts keep 80 blocks from the origin, against 60 for fixed islands.
        if (ax * ax + az * az < 80.0 * 80.0) return null;

        float[] w0 = QuantumRegions.weights(ax, az);
        int ri = dominant(w0);
        Biome b = BIOMES[ri];
        // As in isleOf, the same pick serves both the 0.66 cut and the region's drift odds.
        if (pick >= b.drift) return null;

        // Sample four points around the anchor: reject near protected areas and
        // raise the floor to the highest band found.
        int lo = floorOf(w0, true);
        // Four probes, 34 blocks out along +x, -x, +z and -z; any probe near a protected area
        // drops the drift.
        for (int i = 0; i < 4; i++) {
            double px = ax + (i == 0 ? 34 : i == 1 ? -34 : 0);
            double pz = az + (i == 2 ? 34 : i == 3 ? -34 : 0);
            float[] w = QuantumRegions.weights(px, pz);
            if (w[QuantumRegion.CHRONOPOLIS.ordinal()] > 0.02f
                    || QuantumLayout.nearChronopolis(px, pz, 140)
                    || QuantumLayout.nearConstruct(px, pz, 140)
                    || QuantumLayout.neoCityDist(px, pz) < 296.0) return null;
            // The probes use a distance of 296 to the city, 30 more than isleOf, and each probe
            // can raise the floor.
            lo = Math.max(lo, floorOf(w, true));
        }

        // Drifts near a pad are raised above it.
        if (QuantumSettlements.padNear(ax, az, 80)) lo = Math.max(lo, 150);
        // Keeps the band at least 20 tall above the raised floor.
        int hi = Math.max(b.dHi, lo + 20);

        Drift d = new Drift();
        d.gx = gx;
        d.gz = gz;
        d.seed = gx * 83492791L ^ gz * 49979687L ^ 0x2275D1L;
        d.region = QuantumRegion.ALL[ri];
        d.ax = ax;
        d.az = az;
        d.ra = ra;
        d.rb = rb;
        // ay lifts the floor by 1.4 bob so the lowest swing stays above it. Example: floor 140,
        // bob 1.0, hash 0.5 and hi 180 give ay 141.4 + 20 = 161.4.
        d.bob = 0.7 + unitHash(gx, gz, 22755L) * 0.9;
        // The lowest point of the bob stays above the floor.
        d.ay = lo + d.bob * 1.4 + unitHash(gx, gz, 22756L) * (hi - lo);
        // Linear speed of 0.020 to 0.035 per time unit, scaled by flow; dividing by the larger
        // radius turns it into an angular rate, and a random sign picks the direction.
        double speed = (0.020 + unitHash(gx, gz, 22757L) * 0.015) * b.flow;
        d.w = (speed / Math.max(ra, rb)) * (unitHash(gx, gz, 22758L) < 0.5 ? 1 : -1);
        d.ph = unitHash(gx, gz, 22759L) * Math.PI * 2;
        // Bob period of 260 to 420 time units, sped up or slowed by flow clamped to 0.1..1.5.
        d.bobW = (Math.PI * 2) / (260 + unitHash(gx, gz, 22760L) * 160) * Math.min(1.5, Math.max(0.1, b.flow));
        d.bobPh = unitHash(gx, gz, 22761L) * Math.PI * 2;
        d.top = b.top != 0 ? b.top : 115;
        // Waterfall odds come straight from the region, with no reduction by shape as for fixed
        // slabs.
        d.fall = unitHash(gx, gz, 22762L) < b.falls;
        d.fallWidth = 1.4 + unitHash(gx, gz, 22763L) * 0.8;
        d.half = 8;
        d.keel = 13;
        return d;
    }

    /** Position of a drift at the given time. */
    public static void pos(Drift d, double time, double[] out) {
        double a = d.w * time + d.ph;
        double b = d.bobW * time + d.bobPh;
        // An ellipse around the anchor with radii ra and rb; the sign of w sets the direction of
        // travel.
        out[0] = d.ax + d.ra * Math.cos(a);
        // A second sine at 2.7 times the rate roughens the bob; the total offset stays within 1.35
        // times bob.
        out[1] = d.ay + d.bob * (Math.sin(b) + 0.35 * Math.sin(b * 2.7 + 1.3));
        out[2] = d.az + d.rb * Math.sin(a);
    }

    /**
     * Keeps drifts whose anchor lies in the square of half-side reach; the orbit's current
     * position is not considered.
     */
    public static List<Drift> driftsNear(double x, double z, double reach) {
        List<Drift> out = new ArrayList<>();
        // Flooring before the integer cast keeps negative fractional bounds in the correct cell.
        for (int gx = Math.floorDiv((int) Math.floor(x - reach), DCELL); gx <= Math.floorDiv((int) Math.floor(x + reach), DCELL); gx++) {
            for (int gz = Math.floorDiv((int) Math.floor(z - reach), DCELL); gz <= Math.floorDiv((int) Math.floor(z + reach), DCELL); gz++) {
                Drift d = driftOf(gx, gz);
                if (d != null && Math.abs(d.ax - x) <= reach && Math.abs(d.az - z) <= reach) out.add(d);
            }
        }
        return out;
    }

    // ==== Drift form ===============================================================

    /** The block form of a drifting island, with its collision boxes. */
    public static final class Shape {
        public int sx, sy, sz; // local size; xz centred on the anchor
        public int deck;       // y of the walking surface
        /**
         * Flat array indexed (x * sy + y) * sz + z; code returns 0 outside the bounds.
         */
        public byte[] codes;
        public double[][] boxes; // minx,miny,minz,maxx,maxy,maxz, at most MAX_BOXES
        public double fallX, fallY, fallZ; // waterfall source, relative to the anchor
        /**
         * Count of written blocks, decorations included.
         */
        public int blocks;

        public int code(int x, int y, int z) {
            if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return 0;
            return codes[(x * sy + y) * sz + z];
        }

        /**
         * ox and oz centre coordinates on the anchor; oy puts the top face of the deck layer at 0.
         */
        public double ox(int x) { return x - sx / 2.0; }
        public double oy(int y) { return y - deck - 1; }
        public double oz(int z) { return z - sz / 2.0; }
    }

    /**
     * Builds the form of a drift: a footprint of overlapping rectangles, a keel
     * that is deeper towards the interior, and an optional column on top.
     */
    public static Shape shape(Drift d) {
        long s = d.seed;
        // A hash below 0.55 makes a medium form with half-size 4 to 6; otherwise a small one with
        // half-size 2 to 3.
        boolean medium = unitHash(s, 1L, 22770L) < 0.55;
        int half = medium ? 4 + (int) (unitHash(s, 2L, 22770L) * 3) : 2 + (int) (unitHash(s, 3L, 22770L) * 2);
        // Odd side length, so the anchor falls on the middle column.
        int n = 2 * half + 1;
        // Footprint: the first rectangle is wide in x, the second in z.
        boolean[][] plan = new boolean[n][n];
        // Medium forms use 3 or 4 rectangles, small ones 2.
        int rects = medium ? 3 + (int) (unitHash(s, 4L, 22770L) * 2) : 2;
        int[][] rc = new int[rects][];
        for (int i = 0; i < rects; i++) {
            // Half-extents of 45 to 100 percent of half, at least 1.
            int hx = Math.max(1, (int) Math.round(half * (0.45 + 0.55 * unitHash(s, 10 + i, 22771L))));
            int hz = Math.max(1, (int) Math.round(half * (0.45 + 0.55 * unitHash(s, 20 + i, 22771L))));
            if (i == 0) hx = Math.max(hx, half - 1);
            else if (i == 1) hz = Math.max(hz, half - 1);
            // Offset from the centre but kept inside the grid.
            int cx = half + (int) Math.round((unitHash(s, 30 + i, 22771L) - 0.5) * 2 * (half - hx));
            int cz = half + (int) Math.round((unitHash(s, 40 + i, 22771L) - 0.5) * 2 * (half - hz));
            rc[i] = new int[]{cx - hx, cz - hz, cx + hx, cz + hz};
            for (int x = cx - hx; x <= cx + hx; x++) {
                for (int z = cz - hz; z <= cz + hz; z++) plan[x][z] = true;
            }
        }

        // How interior each column is: the number of erosion passes it survives.
        int[][] in = new int[n][n];
        int deepest = 1;
        // Footprint columns start at level 1, empty ones at 0.
        for (int x = 0; x < n; x++) for (int z = 0; z < n; z++) in[x][z] = plan[x][z] ? 1 : 0;
        // Like repeated erosion: each pass raises a column by one when it and its four neighbours
        // all reached the previous level. Border columns stay at 1, and the loop ends at the first
        // pass with no change.
        for (int pass = 2; pass <= n; pass++) {
            boolean any = false;
            for (int x = 1; x < n - 1; x++) for (int z = 1; z < n - 1; z++) {
                if (in[x][z] == pass - 1
                        && in[x + 1][z] >= pass - 1 && in[x - 1][z] >= pass - 1
                        && in[x][z + 1] >= pass - 1 && in[x][z - 1] >= pass - 1) {
                    in[x][z] = pass;
                    any = true;
                }
            }
            if (!any) break;
            deepest = pass;
        }
        deepest = Math.max(1, deepest);
        // Keel of 5 to 9 for medium forms, 3 to 5 for small ones.
        int keel = medium ? 5 + (int) (unitHash(s, 5L, 22770L) * 5) : 3 + (int) (unitHash(s, 6L, 22770L) * 3);

        Shape sh = new Shape();
        sh.sx = n;
        sh.sz = n;
        // dp is capped at keel + 2, so deck - dp never drops below 0.
        sh.deck = keel + 2;
        // Four layers above deck + 1 leave room for the 119 decoration and for the 118 column of
        // at most three blocks.
        sh.sy = sh.deck + 1 + 4; // room above the deck
        sh.codes = new byte[n * sh.sy * n];
        // Fall column: the most interior, deepest column.
        int fx = n / 2;
        int fz = n / 2;
        int best = -1;
        int[][] depth = new int[n][n];
        for (int x = 0; x < n; x++) {
            for (int z = 0; z < n; z++) {
                if (!plan[x][z]) continue;
                // Columns get deeper towards the interior.
                double k = (double) (in[x][z] - 1) / deepest;
                // Depth grows with interior level as keel * k^0.8 times a 0.7 to 1.2 jitter, plus
                // 1 for interior columns and sometimes 2. Example: keel 6, k 1, jitter 1.0,
                // interior column: 1 + 7 = 8, exactly the keel + 2 cap.
                int dp = 1 + (int) Math.round(keel * Math.pow(k, 0.8) * (0.7 + 0.5 * unitHash(x, z, s + 1L))
                        + (in[x][z] > 1 ? 1 : 0) + (unitHash(x, z, s + 2L) < 0.12 ? 2 : 0));
                dp = Math.min(dp, keel + 2);
                depth[x][z] = dp;
                // Interior level outweighs depth in the score, so the most interior column wins
                // and depth breaks ties; on equal scores the first one found stays.
                if (in[x][z] * 100 + dp > best) {
                    best = in[x][z] * 100 + dp;
                    fx = x;
                    fz = z;
                }
            }
        }
        for (int x = 0; x < n; x++) {
            for (int z = 0; z < n; z++) {
                int dp = depth[x][z];
                // Columns outside the footprint have depth 0 and stay empty.
                if (dp == 0) continue;
                for (int i = 0; i <= dp; i++) {
                    int y = sh.deck - i;
                    int code;
                    // Layer 0 is the surface. The next one or two layers are 115, unless that
                    // layer is the bottom of a column deeper than 1. Everything below is 116, with
                    // a hash under 0.06 giving 117.
                    if (i == 0) code = d.top;
                    else if (i < 2 + (int) (unitHash(x >> 1, z >> 1, s + 3L) * 2) && !(i == dp && dp > 1)) code = 115;
                    else code = unitHash(x * 31L + y, z, s + 4L) < 0.06 ? 117 : 116;
                    // Under a fall, the bottom block of the source column and its four neighbours
                    // become 117.
                    if (d.fall && Math.abs(x - fx) + Math.abs(z - fz) <= 1 && i == dp && i > 0) code = 117;
                    sh.codes[(x * sh.sy + y) * n + z] = (byte) code;
                    sh.blocks++;
                }
                double k = unitHash(x, z, s + 5L);
                // in is at least 1 for every painted column, so any footprint column with a hash
                // below 0.07 gets a 119 above the deck.
                if (k < 0.07 && in[x][z] >= 1) {
                    sh.codes[(x * sh.sy + (sh.deck + 1)) * n + z] = 119;
                    sh.blocks++;
                }
            }
        }

        // A column of 118 on top of the first rectangle.
        if (medium && unitHash(s, 7L, 22770L) < 0.6) {
            // Places the column inside the first rectangle's range, off its edges when the
            // rectangle is wide enough.
            int cx = rc[0][0] + 1 + (int) (unitHash(s, 8L, 22770L) * Math.max(1, rc[0][2] - rc[0][0] - 1));
            int cz = rc[0][1] + 1 + (int) (unitHash(s, 9L, 22770L) * Math.max(1, rc[0][3] - rc[0][1] - 1));
            int hgt = 2 + (int) (unitHash(s, 11L, 22770L) * 2);
            for (int i = 1; i <= hgt; i++) sh.codes[(cx * sh.sy + sh.deck + i) * n + cz] = 118;
            sh.blocks += hgt;
        }

        // Source at the centre of the fall column; fallY is the lower face of that column's bottom
        // block.
        sh.fallX = sh.ox(fx) + 0.5;
        sh.fallZ = sh.oz(fz) + 0.5;
        sh.fallY = sh.oy(sh.deck - depth[fx][fz]);
        // Built last, because boxes reads the finished codes.
        sh.boxes = boxes(sh, rc);
        return sh;
    }

    private static boolean solid(Shape sh, int x, int y, int z) {
        // 119 decorations get no collision.
        int c = sh.code(x, y, z);
        return c != 0 && c != 119;
    }

    /**
     * Greedy box decomposition of the solid blocks. The footprint rectangles
     * are claimed first (at most 8), then the remaining solid blocks are
     * covered top-down until 10 boxes are used.
     */
    private static double[][] boxes(Shape sh, int[][] rects) {
        List<double[]> out = new ArrayList<>();
        boolean[] covered = new boolean[sh.codes.length];
        for (int[] r : rects) {
            // The footprint pass stops at 8 boxes, leaving at least two for the second pass.
            if (out.size() >= 8) break;
            int y0 = sh.deck;
// Lowers y0 while every column of the rectangle is solid one layer down, so the box reaches down
// to the shallowest keel under it.
scan:       for (; y0 > 0; y0--) {
                for (int x = r[0]; x <= r[2]; x++) {
                    for (int z = r[1]; z <= r[3]; z++) {
                        if (!solid(sh, x, y0 - 1, z)) break scan;
                    }
                }
            }
            add(sh, out, covered, r[0], y0, r[1], r[2], sh.deck, r[3]);
        }
        // Top-down greedy pass over uncovered solid blocks that ends at 10 boxes; blocks not yet
        // covered by then get no box.
        for (int y = sh.sy - 1; y >= 0 && out.size() < 10; y--) {
            for (int x = 0; x < sh.sx && out.size() < 10; x++) {
                for (int z = 0; z < sh.sz && out.size() < 10; z++) {
                    if (!solid(sh, x, y, z) || covered[(x * sh.sy + y) * sh.sz + z]) continue;
                    int x1 = x, z1 = z, y0 = y;
                    while (x1 + 1 < sh.sx && solid(sh, x1 + 1, y, z)) x1++;
// The run is first extended in x, then grown in z while the whole x run stays solid, then lowered
// while the whole rectangle stays solid.
grow:               while (z1 + 1 < sh.sz) {
                        for (int i = x; i <= x1; i++) {
                            if (!solid(sh, i, y, z1 + 1)) break grow;
                        }
                        z1++;
                    }
down:               for (; y0 > 0; y0--) {
                        for (int i = x; i <= x1; i++) {
                            for (int j = z; j <= z1; j++) {
                                if (!solid(sh, i, y0 - 1, j)) break down;
                            }
                        }
                    }
                    add(sh, out, covered, x, y0, z, x1, y, z1);
                }
            }
        }
        return out.toArray(new double[0][]);
    }

    /**
     * Marks the voxels covered and stores the box in anchor-centred coordinates, using x1 + 1 and
     * the like as max corners so whole blocks are enclosed. Example: sx 9 and x0 = x1 = 0 give
     * -4.5 to -3.5.
     */
    private static void add(Shape sh, List<double[]> out, boolean[] covered, int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            covered[(x * sh.sy + y) * sh.sz + z] = true;
        }
        out.add(new double[]{sh.ox(x0), sh.oy(y0), sh.oz(z0), sh.ox(x1 + 1), sh.oy(y1 + 1), sh.oz(z1 + 1)});
    }
}
