/*
 * Builds the ground surface, surface blocks and placed growth for the four realm regions whose
 * ordinals run from CATH to PIL, plus scattered small life for every region that has a mix.
 * groundOf gives each column's height and column paints that column's top five blocks. structures
 * is the per-chunk entry point: it takes the strongest weight of each region over the supplied
 * weight arrays, then runs small life, cathedral pillars, bone arches, floating orbs and, in the
 * pillar region, bridges, rock spires, slabs and hanging towers. Every write goes through a Buf,
 * which drops anything outside the 16x16 chunk. Each chunk therefore redraws its slice of a large
 * feature from the same hashed grid cell. Orb and spire cells are cached in two shared maps that
 * worldletsNear and spiresNear also read.
 */
package com.melmelix.quantum.realm;

import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Surface relief, ground cover and landmark growth for the quantum realm's own
 * regions, plus the scattered small life every region grows by its mix.
 */
public final class QuantumFlora {

    private QuantumFlora() {}

    /**
     * Ordinals of the four regions this class shapes; mine() accepts every ordinal from CATH to
     * PIL, so it relies on OSSUARY_SANDS and ORB_SHOALS being declared between FUNGAL_CATHEDRAL
     * and PILLAR_VOID.
     */
    static final int CATH = QuantumRegion.FUNGAL_CATHEDRAL.ordinal();
    static final int OSS  = QuantumRegion.OSSUARY_SANDS.ordinal();
    static final int ORB  = QuantumRegion.ORB_SHOALS.ordinal();
    static final int PIL  = QuantumRegion.PILLAR_VOID.ordinal();
    /**
     * Region count; it sizes MIX and the per-chunk maximum array, and weight arrays from
     * QuantumRegions are indexed up to it.
     */
    private static final int N = QuantumRegion.ALL.length;
    /**
     * Shoal columns with ground below this height are flooded up to it by column, and small life
     * in ORB below it is treated as underwater.
     */
    public static final int SHOAL_POOL_Y = 40;
    public static final int VOID_FLOOR_Y = 6;
    /**
     * Kind indices used in MIX rows at offset one, so a kind's share sits in MIX[region][1 +
     * kind]; grow switches on them, and POLLEN has no case of its own, so it takes the default
     * branch.
     */
    static final int COLUMN = 0, PODS = 1, TUBES = 2, SPIRES = 3, SPONGE = 4, GARDEN = 5, VEIL = 6, ORBS = 7, POLLEN = 8;
    /**
     * Number of kinds; each MIX row holds the density plus one share per kind, KINDS + 1 slots.
     */
    private static final int KINDS = 9;

    /**
     * Short local names for the shared hash, fbm and smoothing helpers, so the formulas below stay
     * compact.
     */
    private static double hash(long x, long z, long seed) { return RealmNoise.hash(x, z, seed); }

    private static double fbm(double x, double z, double scale, int oct, long seed)   { return RealmNoise.fbm(x, z, scale, oct, seed); }

    private static double smooth(double e0, double e1, double v) { return QuantumRegions.smooth(e0, e1, v); }

    /* =========================================================== RELIEF ===== */

    static boolean mine(int region) { return region >= CATH && region <= PIL; }

    /**
     * Dell strength at a column: smooth applied over the 0.66 to 0.76 band of a two-octave fbm at
     * scale 84. groundOf sinks the ground by up to 5 blocks with it, column opens holes where it
     * passes 0.96, and pillars skips sites where it is above 0.7.
     */
    static double cathDell(int x, int z) { return smooth(0.66, 0.76, fbm(x, z, 84, 2, 29003L)); }

    /**
     * Surface height as a double. The cathedral starts at 65, adds fbm * 14 - 7 (fbm 0.5 gives
     * 65), lifts root ridges by (root - 0.84) * 24 (root 0.94 adds 2.4) and subtracts up to 5 in
     * dells. Any region that is not CATH, OSS or PIL falls through to the shoal formula at the
     * end, so a region outside this class also gets shoal heights. Pillar floors sit near y 6,
     * with 1.5 to 4.5 added for fbm 0 to 1.
     */
    static double groundOf(int region, int x, int z) {
        if (region == CATH) {
            // rolling ground raised along root ridges and sunk into dells
            double root = RealmNoise.ridge(x, z, 40, 29002L);
            return 65 + fbm(x, z, 130, 3, 29001L) * 14 - 7
                    + (root > 0.84 ? (root - 0.84) * 24 : 0) - 5 * cathDell(x, z);
        }
        if (region == OSS) {
            // dunes along a skewed ridge axis with a fine ripple on top
            double crest = RealmNoise.ridge(x * 0.8 + z * 0.3, z * 0.8 - x * 0.3, 120, 29011L);
            // The ridge is sampled on axes rotated and scaled by the 0.8/0.3 mix, so dune crests
            // do not run along x or z. Squaring the crest keeps low ridge values flat: crest 0.5
            // adds 2 blocks and crest 1 adds 8. The ripple adds at most 0.8 either way.
            return 60 + fbm(x, z, 240, 2, 29012L) * 8 + crest * crest * 8
                    + ripple(x, z) * 0.8;
        }
        // Pillar floor: a shallow, low floor near the bottom of the world.
        if (region == PIL)
            return 6 + fbm(x, z, 50, 2, 29031L) * 3 - 1.5;
        // Shoals: low ground with raised patches
        return 42 + fbm(x, z, 100, 3, 29021L) * 12 - 5
                + smooth(0.56, 0.66, fbm(x, z, 170, 2, 29022L)) * 9;
    }

    /**
     * A sine along the diagonal (0.62, 0.78), a direction of length about 0.996, divided by 2.6.
     * One full wave therefore spans about 2 * pi * 2.6 / 0.996, roughly 16.4 blocks, and fbm * 9
     * shifts its phase so the ripples bend. The result stays within -1 to 1. groundOf uses it for
     * height, and column puts a different top code in troughs below -0.55.
     */
    static double ripple(int x, int z) {
        return Math.sin((x * 0.62 + z * 0.78) / 2.6 + fbm(x, z, 60, 2, 29013L) * 9);
    }

    // Paints the top five blocks of a column; false when the region is not one of ours.
    static boolean column(byte[] c, int lx, int lz, int x, int z, int g, QuantumRegion r, float[] w) {
        // g is the ground height. Depth d runs from 0 at g down to 4 at g - 4, and w is this
        // column's region weight array, read only for the shoal flooding test.
        int o = r.ordinal();
        if (!mine(o)) return false;
        // Cathedral: root ridges above 0.88 show code 120 on the top four layers. Elsewhere the
        // top picks a rare 121 (hash under 0.007), else 105 where the fine fbm is under 0.24, else
        // 142. Depths 1 to 3 use 105 and depth 4 is 12.
        if (o == CATH) {
            double n = fbm(x, z, 9, 2, 29004L);
            double root = RealmNoise.ridge(x, z, 40, 29002L);
            for (int d = 0; d <= 4; d++)
                QuantumShape.set(c, lx, g - d, lz,
                        d == 0 ? (root > 0.88 ? 120 : hash(x, z, 29005L) < 0.007 ? 121 : n < 0.24 ? 105 : 142)
                               : d < 4 ? (root > 0.88 ? 120 : 105) : 12);
            // deep in a dell the surface opens onto a block below
            if (cathDell(x, z) > 0.96 && fbm(x, z, 15, 2, 29006L) > 0.52) {
                // These two writes come after the painting loop, so they override it: the top
                // block becomes air and the one below becomes 3, only deep in a dell (above 0.96)
                // where a second fbm is above 0.52.
                QuantumShape.set(c, lx, g, lz, 0);
                QuantumShape.set(c, lx, g - 1, lz, 3);
            }
            return true;
        }
        // Ossuary: top is a rare 133 (hash under 0.003), 146 in ripple troughs below -0.55, else
        // 135. Depths 1 and 2 are 135, depth 3 is 91 and depth 4 is 12.
        if (o == OSS) {
            double rp = ripple(x, z);
            for (int d = 0; d <= 4; d++)
                QuantumShape.set(c, lx, g - d, lz,
                        d == 0 ? (hash(x, z, 29014L) < 0.003 ? 133 : rp < -0.55 ? 146 : 135)
                               : d < 3 ? 135 : d < 4 ? 91 : 12);
            return true;
        }
        // Pillar floor: top 118 only along a thin ridge above 0.93. Otherwise depths 0 and 1 are 6
        // and depths 2 to 4 are 12.
        if (o == PIL) {
            for (int d = 0; d <= 4; d++)
                QuantumShape.set(c, lx, g - d, lz,
                        d == 0 && RealmNoise.ridge(x, z, 18, 29032L) > 0.93 ? 118 : d < 2 ? 6 : 12);
            return true;
        }
        // Shoal ground counts as wet only below the pool height and where the ORB weight exceeds
        // 0.30. Wet columns become 18 all the way down (19 on top where n > 0.74). Dry columns get
        // a rare 96, or 147 where n > 0.52, else 28 on top, then 28 and 12.
        boolean wet = g < SHOAL_POOL_Y && w[ORB] > 0.30f;
        double n = fbm(x, z, 12, 2, 29023L);
        for (int d = 0; d <= 4; d++)
            QuantumShape.set(c, lx, g - d, lz,
                    wet ? (d == 0 && n > 0.74 ? 19 : 18)
                        : d == 0 ? (hash(x, z, 29024L) < 0.008 ? 96 : n > 0.52 ? 147 : 28) : d < 4 ? 28 : 12);
        // low shoal ground is flooded up to the pool level
        if (wet) for (int y = g + 1; y <= SHOAL_POOL_Y; y++) QuantumShape.set(c, lx, y, lz, 17);
        // Every region reaching this point is ORB, since mine() limited the ordinals and the other
        // three returned earlier. Flooded columns hold 17 from g + 1 up to SHOAL_POOL_Y, which is
        // why Buf.wet lets growth replace 17.
        return true;
    }

    /** One chunk's block codes with its world origin; growth outside the chunk is dropped. */
    private static final class Buf {
        /**
         * codes is the chunk array and is written in place. x0 and z0 are the world coordinates of
         * its corner, and every method converts world x, z to chunk columns by subtracting them.
         */
        final byte[] codes;
        final int x0, z0;
        // when set, growth may replace code 17 as well as air
        boolean wet;
        // when set, overrides the estimated ground height
        int flat = Integer.MIN_VALUE;

        Buf(byte[] codes, int x0, int z0) {
            this.codes = codes;
            this.x0 = x0;
            this.z0 = z0;
        }

        /**
         * Box test of whether anything within reach of (x, z) can touch the chunk. With x0 = 32, a
         * centre at x = 20 with reach 12 passes, because 20 + 12 >= 32. Callers use it to skip
         * features early, before computing their shape.
         */
        boolean hits(double x, double z, double reach) {
            return x + reach >= x0 && x - reach < x0 + 16 && z + reach >= z0 && z - reach < z0 + 16;
        }

        /**
         * Exact test that a single column lies inside this chunk.
         */
        boolean in(int x, int z) {
            return x >= x0 && x < x0 + 16 && z >= z0 && z < z0 + 16;
        }

        /**
         * Does not test in() or the height range. Callers that read outside their own clamped
         * bounds test in() first.
         */
        int get(int x, int y, int z) {
            return QuantumShape.get(codes, x - x0, y, z - z0);
        }

        boolean open(int x, int y, int z) {
            if (!in(x, z)) return true;
            int k = get(x, y, z);
            return k == 0 || wet && k == 17;
        }

        /**
         * Unlike grow, put replaces whatever block is there and does not test in() or the height
         * range.
         */
        void put(int x, int y, int z, int code) {
            QuantumShape.set(codes, x - x0, y, z - z0, code);
        }

        /**
         * The only guarded write: it stays inside the chunk, within y 1 to 250, and fills only air
         * (or 17 while wet is set). Growth therefore never replaces terrain or earlier growth, and
         * the order in which features run decides which one keeps a contested cell.
         */
        void grow(int x, int y, int z, int code) {
            if (in(x, z) && y >= 1 && y <= 250) {
                int k = get(x, y, z);
                if (k == 0 || wet && k == 17) QuantumShape.set(codes, x - x0, y, z - z0, code);
            }
        }

        /**
         * Ground height used to seat growth. flat, when set, places things on surfaces that are
         * not terrain, such as orb floors and tops or flat spire tops. Callers set it before
         * growing and reset it to Integer.MIN_VALUE afterwards. Otherwise the height comes from
         * QuantumShape.groundEstimate at the floored position.
         */
        int ground(double x, double z) {
            return flat != Integer.MIN_VALUE ? flat
                    : QuantumShape.groundEstimate((int) Math.floor(x), (int) Math.floor(z));
        }
    }

    /** Picks a block code for one cell of a ball; a negative code leaves the cell alone. */
    @FunctionalInterface
    private interface Skin {
        /**
         * (nx, ny, nz) is the unit direction from the ball centre to the cell centre, or zero at
         * the very centre. depth is r minus that distance, so it is 0 on the surface and r at the
         * middle.
         */
        int code(int x, int y, int z, double nx, double ny, double nz, double depth);
    }

    // Fills a ball (or a shell of the given thickness) inside the chunk, asking skin for each cell.
    private static void ball(Buf b, double cx, double cy, double cz, double r, double shell, Skin skin) {
        // The column range is clamped to the chunk, so balls centred in other chunks only touch
        // this chunk's cells.
        int xa = Math.max(b.x0, (int) Math.floor(cx - r));
        int xb = Math.min(b.x0 + 15, (int) Math.floor(cx + r));
        int za = Math.max(b.z0, (int) Math.floor(cz - r));
        int zb = Math.min(b.z0 + 15, (int) Math.floor(cz + r));
        // Inner radius of a shell. Cells closer than this are skipped: r = 6 with shell 2.4 keeps
        // distances 3.6 to 6. A shell of 0, or one thicker than r, gives a solid ball.
        double in = shell > 0 ? Math.max(0, r - shell) : 0;
        for (int x = xa; x <= xb; x++) {
            double dx = x + 0.5 - cx;
            for (int z = za; z <= zb; z++) {
                double dz = z + 0.5 - cz;
                // Columns outside the circle are skipped. Each remaining column only visits the y
                // range of its vertical half-chord: r = 3 and d2 = 0.5 give half = sqrt(8.5),
                // about 2.92 blocks above and below the centre.
                double d2 = dx * dx + dz * dz;
                if (d2 > r * r) continue;
                double half = Math.sqrt(r * r - d2);
                int ya = (int) Math.floor(cy - half);
                int yb = (int) Math.floor(cy + half);
                for (int y = ya; y <= yb; y++) {
                    double dy = y + 0.5 - cy;
                    double d = Math.sqrt(d2 + dy * dy);
                    // The y range is taken from floored chord ends, so the exact distance is
                    // checked again for each cell.
                    if (d > r || d < in) continue;
                    // Guards the division when the cell centre coincides with the ball centre; the
                    // direction is then reported as zero.
                    double inv = d < 1e-06 ? 0 : 1 / d;
                    int code = skin.code(x, y, z, dx * inv, dy * inv, dz * inv, r - d);
                    if (code >= 0) b.grow(x, y, z, code);
                }
            }
        }
    }

    /**
     * Solid ball of a single code.
     */
    private static void ball(Buf b, double cx, double cy, double cz, double r, int code) {
        ball(b, cx, cy, cz, r, 0, (x, y, z, nx, ny, nz, depth) -> code);
    }

    /**
     * A site is usable when QuantumBiomeLands.free accepts it, no camp pad lies within r + 3 and
     * QuantumLayout does not keep the area clear within r + 4.
     */
    static boolean free(double sx, double sz, double r) {
        return QuantumBiomeLands.free(sx, sz, r) && !QuantumCamps.padNear(sx, sz, r + 3)
                && !QuantumLayout.keptClear(sx, sz, r + 4);
    }

    /* ============================================= SMALL: composed life ===== */

    // per region: {density, share of each kind}
    private static final double[][] MIX = new double[N][];
    /**
     * Small life uses an 11-block grid with one candidate site per cell. Sites sit 1 to 9 blocks
     * into their cell, and a chunk scans every cell within 12 blocks of its edges.
     */
    private static final int FINE = 11, FINE_REACH = 12;
    /**
     * Garden hues chosen from when the region does not fix one.
     */
    private static final int[] HUES = { 139, 140, 141 };
    /**
     * Each feature family below has a square grid of CELL blocks with at most one feature per
     * cell. REACH bounds how far it can draw from its site, so a chunk scans the cells within
     * REACH of its edges. For pillars with x0 = 0, gx runs from floorDiv(-19, 24) = -1 to
     * floorDiv(34, 24) = 1.
     */
    private static final int PILLAR_CELL = 24;
    private static final int PILLAR_REACH = 19;
    private static final int BONE_CELL = 76;
    private static final int BONE_REACH = 36;
    private static final int ORB_CELL = 88;
    private static final int ORB_REACH = 48;
    /**
     * Orb cache keyed by the packed cell coordinates. Cells holding no orb store NONE, so empty
     * cells are cached too.
     */
    private static final Map<Long, Object> ORBS_BY_CELL = new ConcurrentHashMap<>();
    // cache marker for a cell that holds nothing
    private static final Object NONE = new Object();
    /**
     * Public because the spire grid size is read outside this class.
     */
    public static final int SPIRE_CELL = 46;
    private static final int SPIRE_REACH = 16;
    private static final Map<Long, Object> SPIRE_BY_CELL = new ConcurrentHashMap<>();
    private static final int SLAB_CELL = 104;
    private static final int SLAB_REACH = 22;
    private static final int HANG_CELL = 128;
    private static final int HANG_REACH = 20;

    static {
        // Regions with no mix call keep a null row, and small life skips them. The density is the
        // highest hash a small-life cell may have to grow in that region, so 0.24 accepts cells
        // whose hash is at most 0.24. The shares are normalised by mix.
        mix(QuantumRegion.GILDED_GROVE,   0.24, COLUMN, .22, PODS, .34, TUBES, .24, SPIRES, .14, VEIL, .06);
        mix(QuantumRegion.SPORE_MEADOW,   0.17, COLUMN, .30, PODS, .40, TUBES, .30);
        mix(QuantumRegion.TIDAL_EXPANSE,  0.12, SPONGE, .5, ORBS, .18, SPIRES, .12, TUBES, .2);
        mix(QuantumRegion.PRISMATIC_PLAIN,0.09, GARDEN, .7, VEIL, .3);
        mix(QuantumRegion.SHARDWOOD,      0.09, GARDEN, .6, PODS, .4);
        mix(QuantumRegion.AMBER_HOLLOWS,  0.13, GARDEN, .4, SPONGE, .3, VEIL, .3);
        mix(QuantumRegion.AMBER_TENDRILS, 0.11, VEIL, .4, SPONGE, .3, SPIRES, .3);
        mix(QuantumRegion.STILL_HOUR,     0.06, GARDEN, 1);
        mix(QuantumRegion.QUICKSTEP_FLATS,0.06, SPIRES, .5, ORBS, .5);
        mix(QuantumRegion.GALE_REACH,     0.09, TUBES, .6, ORBS, .4);
        mix(QuantumRegion.PROBABILITY_SEA,0.15, SPONGE, .6, PODS, .25, TUBES, .15);
        mix(QuantumRegion.FLOATING_MESAS, 0.10, GARDEN, .5, TUBES, .3, SPONGE, .2);
        mix(QuantumRegion.GRAVEWELL,      0.05, VEIL, .6, ORBS, .4);
        mix(QuantumRegion.SCARLET_WASTES, 0.05, SPIRES, .6, SPONGE, .4);
        mix(QuantumRegion.FUNGAL_CATHEDRAL,0.62, TUBES, .26, SPIRES, .22, PODS, .24, SPONGE, .08,
                VEIL, .10, COLUMN, .10);
        mix(QuantumRegion.OSSUARY_SANDS,  0.10, ORBS, .45, SPIRES, .15, SPONGE, .12, TUBES, .20, POLLEN, .08);
        mix(QuantumRegion.ORB_SHOALS,     0.24, PODS, .36, TUBES, .20, GARDEN, .22, VEIL, .14, SPONGE, .08);
    }

    /** What a region's land grows, as {kind, share} pairs after a density;
     *  the shares are normalised to sum to 1. */
    private static void mix(QuantumRegion r, double density, double... shares) {
        // m[0] holds the density and m[1 + kind] the kind's share divided by the total of all
        // shares passed. Shares 2 and 1 would become 0.667 and 0.333. The kind arrives as a double
        // and is truncated to an index. A trailing unpaired value is ignored. A repeated kind
        // keeps only its last share, but every copy still counts in the total.
        double[] m = new double[KINDS + 1];
        m[0] = density;
        double sum = 0;
        for (int i = 0; i + 1 < shares.length; i += 2) sum += shares[i + 1];
        for (int i = 0; i + 1 < shares.length; i += 2)
            m[1 + (int) shares[i]] = shares[i + 1] / sum;
        MIX[r.ordinal()] = m;
    }

    /** Kinds a region actually grows, heaviest first. */
    public static int[] kinds(QuantumRegion r) {
        // Returns an empty array for a region with no mix. Kinds with a zero share are left out.
        // List.sort is stable, so equal shares keep ascending kind order.
        double[] m = MIX[r.ordinal()];
        if (m == null) return new int[0];
        List<Integer> out = new ArrayList<>();
        for (int k = 0; k < KINDS; k++) if (m[1 + k] > 0) out.add(k);
        out.sort((p, q) -> Double.compare(m[1 + q], m[1 + p]));
        int[] a = new int[out.size()];
        for (int i = 0; i < a.length; i++) a[i] = out.get(i);
        return a;
    }

    /**
     * c is the chunk's code array with its world corner x0, z0, and ws holds region weight arrays
     * sampled over the chunk. most[i] is the largest weight of region i in any of them. Because
     * grow only fills air, features that run earlier keep any cells a later feature would also
     * claim, so small life wins over pillars, pillars over bones, and so on.
     */
    static void structures(byte[] c, int x0, int z0, int[] ground, float[][] ws) {
        float[] most = new float[N];
        for (float[] w : ws) for (int i = 0; i < N; i++) if (w[i] > most[i]) most[i] = w[i];

        Buf b = new Buf(c, x0, z0);
        // small life runs at the highest density of any region present in the chunk
        double dens = 0;
        // Only regions reaching a weight above 0.08 somewhere in the chunk count. dens is just the
        // scan cut-off; small still tests each site against its own region's density.
        for (int i = 0; i < N; i++) if (MIX[i] != null && most[i] > 0.08f)
            dens = Math.max(dens, MIX[i][0]);
        if (dens > 0) small(b, dens);

        // Each family runs only where its region (or, for bones and orbs, a listed neighbour) is
        // present with at least the stated weight. Each one still tests weights at its own sites.
        if (most[CATH] > 0.05f) {
            pillars(b);
        }
        if (most[OSS] > 0.05f || most[QuantumRegion.TIDAL_EXPANSE.ordinal()] > 0.20f
                || most[QuantumRegion.QUICKSTEP_FLATS.ordinal()] > 0.20f
                || most[QuantumRegion.GALE_REACH.ordinal()] > 0.20f) {
            bones(b);
        }
        if (most[ORB] > 0.02f || most[OSS] > 0.20f || most[PIL] > 0.20f) {
            worldlets(b);
        }
        if (most[PIL] > 0.02f) {
            citySpans(b);
            rockSpires(b);
            slabs(b);
            hangingSpires(b);
        }
    }

    /**
     * Visits every 11-block cell whose site could draw into the chunk. A cell is skipped early
     * when its hash k exceeds the chunk-wide density, then again when k exceeds its own region's
     * density. The site is placed by two more hashes: gx = 2 with a hash of 0.5 gives sx = 22 + 1
     * + 4 = 27.
     */
    private static void small(Buf b, double dens) {
        int x0 = b.x0, z0 = b.z0;
        for (int gx = Math.floorDiv(x0 - FINE_REACH, FINE); gx <= Math.floorDiv(x0 + 15 + FINE_REACH, FINE); gx++)
        for (int gz = Math.floorDiv(z0 - FINE_REACH, FINE); gz <= Math.floorDiv(z0 + 15 + FINE_REACH, FINE); gz++) {
            double k = hash(gx, gz, 29100L);
            if (k > dens) continue;
            int sx = gx * FINE + 1 + (int) (hash(gx, gz, 29101L) * (FINE - 2));
            int sz = gz * FINE + 1 + (int) (hash(gx, gz, 29102L) * (FINE - 2));
            float[] w = QuantumRegions.weights(sx, sz);
            int ri = 0;
            // The site's region is the one with the largest weight; ties go to the lower ordinal.
            for (int i = 1; i < N; i++) if (w[i] > w[ri]) ri = i;
            double[] m = MIX[ri];
            // The site needs a region with a mix, a dominant weight of at least 0.55, a cell hash
            // within that region's density, and a clear area of radius 6.
            if (m == null || w[ri] < 0.55f || k > m[0] || !free(sx, sz, 6)) continue;
            double pick = hash(gx, gz, 29103L);
            int kind = -1;
            // Weighted pick: the shares are subtracted from the hash until it drops below zero.
            // For SPORE_MEADOW (COLUMN .3, PODS .4, TUBES .3), a pick of 0.5 leaves 0.2 after
            // COLUMN and -0.2 after PODS, so PODS grows. If rounding leaves the pick above the
            // total, kind stays -1 and the site is dropped.
            for (int i = 0; i < KINDS; i++) if ((pick -= m[1 + i]) < 0) { kind = i; break; }
            if (kind < 0) continue;
            int gy = (int) Math.round(QuantumShape.ground(w, sx, sz));
            // Per-cell seed, so each site grows the same shape whichever chunk draws it.
            long seed = (gx * 668265263L) ^ (gz * 374761393L) ^ 0x229f1L;
            // under water only sponge, pods and tubes grow
            boolean water = (ri == QuantumRegion.PROBABILITY_SEA.ordinal() && gy < 58)
                    || (ri == QuantumBiomeLands.MESAS && gy < 31)
                    || (ri == ORB && gy < SHOAL_POOL_Y);
            // Underwater sites (sea below 58, mesas below 31, shoals below the pool height) grow
            // only sponge, pods or tubes; any other pick is turned into sponge.
            if (water && kind != SPONGE && kind != PODS && kind != TUBES) kind = SPONGE;
            // Mesa sites above 44 grow nothing, and grove sites deep in a dell allow only pods and
            // veils.
            if (ri == QuantumBiomeLands.MESAS && gy > 44) continue;
            if (ri == QuantumBiomeLands.GROVE && QuantumBiomeLands.dell(sx, sz) > 0.5
                    && kind != PODS && kind != VEIL) continue;
            // wet is set just for this site's growth, so only underwater life may replace 17; it
            // is cleared before the next cell.
            b.wet = water;
            grow(b, kind, ri, sx, gy, sz, seed);
            b.wet = false;
        }
    }

    /**
     * COLUMN reuses the cathedral pillar at small size: radius 1.4 to 2.4, height 11 to 25 and
     * shelves at 0.62 scale. Tubes and spires in the cathedral are scaled up. POLLEN and any other
     * unlisted kind go to QuantumBiomeLands.stalk, which is handed the raw code array rather than
     * the Buf, so Buf.wet has no say over it.
     */
    private static void grow(Buf b, int kind, int region, int sx, int gy, int sz, long seed) {
        switch (kind) {
            case COLUMN: pillar(b, sx, gy, sz, seed,
                    1.4 + hash(seed, 1, 29110L) * 1.0, 11 + (int)(hash(seed, 2, 29110L) * 15), 0.62); break;
            case PODS:   pods(b, sx, gy, sz, seed); break;
            case TUBES:  tubes(b, sx, gy, sz, seed, region == CATH ? 1.25 : 1.0); break;
            case SPIRES: spires(b, sx, gy, sz, seed, region == CATH ? 1.3 : 1.0); break;
            case SPONGE: sponge(b, sx, gy, sz, seed); break;
            case GARDEN: garden(b, sx, gy, sz, seed, hue(region, seed)); break;
            case VEIL:   veil(b, sx, gy, sz, seed); break;
            case ORBS:   orbs(b, sx, gy, sz, seed); break;
            default: if (b.hits(sx, sz, FINE_REACH))
                    QuantumBiomeLands.stalk(b.codes, b.x0, b.z0, sx, gy, sz, seed, false);
        }
    }

    /** Garden colour: fixed for some regions, otherwise picked from the seed. */
    private static int hue(int region, long seed) {
        // Shardwood, Still Hour with mesas, and hollows each fix one hue. Other regions pick from
        // HUES by seed, and the modulo keeps the index within 0 to 2 even if the product reaches
        // 3.
        if (region == QuantumRegion.SHARDWOOD.ordinal()) return 141;
        if (region == QuantumRegion.STILL_HOUR.ordinal() || region == QuantumBiomeLands.MESAS) return 139;
        if (region == QuantumBiomeLands.HOLLOWS) return 140;
        return HUES[(int) (hash(seed, 9, 29111L) * HUES.length) % HUES.length];
    }

    /** A cluster of leaning stalks, some thickened at the base, some forked. */
    static void tubes(Buf b, int sx, int gy, int sz, long seed, double scale) {
        // Three to seven stalks with feet scattered up to 3.5 blocks from the site centre. Height
        // is (3 + pick^2 * 11) * scale: pick 0.5 gives 5, and pick 1 in the cathedral gives 17.
        // Only stalks taller than 8 may thicken, and only those taller than 6 may fork.
        int n = 3 + (int) (hash(seed, 1, 29120L) * 5);
        for (int i = 0; i < n; i++) {
            double fx = sx + 0.5 + (hash(seed, 10 + i, 29120L) - 0.5) * 7;
            double fz = sz + 0.5 + (hash(seed, 20 + i, 29120L) - 0.5) * 7;
            // A reach of 9 allows for how far a stalk can lean before its foot's chunk is ruled
            // out.
            if (!b.hits(fx, fz, 9)) continue;
            int base = b.ground(fx, fz);
            double pick = hash(seed, 30 + i, 29120L);
            int height = (int) ((3 + pick * pick * 11) * scale);
            boolean thick = height > 8 && hash(seed, 40 + i, 29120L) < 0.5;
            boolean fork = height > 6 && hash(seed, 50 + i, 29120L) < 0.35;
            double a = hash(seed, 60 + i, 29120L) * 6.28;
            double bend = 0.15 + hash(seed, 70 + i, 29120L) * 0.45;
            // Offsetting the seed by i * 977 gives every stalk its own heading wander.
            stalk(b, fx, base + 1, fz, height, a, bend, thick, seed + i * 977L);
            if (fork) {
                // a second stalk branches off halfway up
                int at = (int) (height * 0.5);
                double t = at / (double) height;
                // Estimates where the main stalk is at height at. The stalk leans by bend * (y /
                // height) * 1.3 per step, and summing that over at steps gives about 1.3 * at^2 /
                // (2 * height), which is 0.65 * at * t. The heading wander is ignored, so the fork
                // starts near the stalk rather than exactly on it.
                double ox = fx + Math.cos(a) * bend * t * at * 0.65;
                double oz = fz + Math.sin(a) * bend * t * at * 0.65;
                // The branch turns 2.3 radians away, bends 0.25 more, stays thin and is 55% as
                // tall.
                stalk(b, ox, base + 1 + at, oz, (int) (height * 0.55), a + 2.3,
                        bend + 0.25, false, seed + i * 977L + 5);
            }
        }
    }

    /**
     * Each step moves the stalk by cos/sin(a) * bend * t * 1.3, so the foot rises nearly straight
     * and the lean builds toward the top. The heading drifts up to 0.25 radians either way per
     * step. The top block is 130 and the rest 129. Thick stalks add the +x, +z and diagonal
     * neighbours over their lower 55%.
     */
    private static void stalk(Buf b, double fx, int y0, double fz, int height,
                              double a, double bend, boolean thick, long seed) {
        double x = fx, z = fz;
        for (int y = 0; y < height; y++) {
            double t = y / (double) height;
            // the lean grows with height and the heading wanders
            x += Math.cos(a) * bend * t * 1.3;
            z += Math.sin(a) * bend * t * 1.3;
            a += (hash(seed, y, 29121L) - 0.5) * 0.5;
            int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
            b.grow(bx, y0 + y, bz, y == height - 1 ? 130 : 129);
            if (thick && t < 0.55) {
                b.grow(bx + 1, y0 + y, bz, 129);
                b.grow(bx, y0 + y, bz + 1, 129);
                b.grow(bx + 1, y0 + y, bz + 1, 129);
            }
        }
    }

    /** Straight leaning spires, widened at the foot when tall. */
    static void spires(Buf b, int sx, int gy, int sz, long seed, double scale) {
        // Two to six spires within 4 blocks of the site, height (3 + pick^2 * 12) * scale. Each
        // leans a fixed amount of up to 0.15 block per layer, so a 15-tall spire drifts about 2
        // blocks at its tip.
        int n = 2 + (int) (hash(seed, 1, 29130L) * 5);
        for (int i = 0; i < n; i++) {
            double fx = sx + 0.5 + (hash(seed, 10 + i, 29130L) - 0.5) * 8;
            double fz = sz + 0.5 + (hash(seed, 20 + i, 29130L) - 0.5) * 8;
            if (!b.hits(fx, fz, 4)) continue;
            int base = b.ground(fx, fz);
            double pick = hash(seed, 30 + i, 29130L);
            int height = (int) ((3 + pick * pick * 12) * scale);
            double lx = (hash(seed, 40 + i, 29130L) - 0.5) * 0.3;
            double lz = (hash(seed, 50 + i, 29130L) - 0.5) * 0.3;
            for (int y = 0; y < height; y++) {
                int bx = (int) Math.floor(fx + lx * y), bz = (int) Math.floor(fz + lz * y);
                b.grow(bx, base + 1 + y, bz, 144);
                // Spires taller than 7 get +x and +z blocks over their lower 40%, and -x and -z
                // too over the lowest 20%, so the foot widens to a plus shape.
                if (height > 7 && y < height * 0.4) {
                    b.grow(bx + 1, base + 1 + y, bz, 144);
                    b.grow(bx, base + 1 + y, bz + 1, 144);
                    if (y < height * 0.2) {
                        b.grow(bx - 1, base + 1 + y, bz, 144);
                        b.grow(bx, base + 1 + y, bz - 1, 144);
                    }
                }
            }
        }
    }

    /** Short stems carrying round heads; the biggest heads glow at the core. */
    static void pods(Buf b, int sx, int gy, int sz, long seed) {
        // Three to eight pods within 4.5 blocks, with a stem of 0 to 4 blocks and a head radius of
        // 0.6 to 2.7. Squaring the pick keeps most heads small.
        int n = 3 + (int) (hash(seed, 1, 29140L) * 6);
        for (int i = 0; i < n; i++) {
            double fx = sx + 0.5 + (hash(seed, 10 + i, 29140L) - 0.5) * 9;
            double fz = sz + 0.5 + (hash(seed, 20 + i, 29140L) - 0.5) * 9;
            if (!b.hits(fx, fz, 4)) continue;
            int base = b.ground(fx, fz);
            int stem = (int) (hash(seed, 30 + i, 29140L) * 5);
            double pick = hash(seed, 40 + i, 29140L);
            double r = 0.6 + pick * pick * 2.1;
            int bx = (int) Math.floor(fx), bz = (int) Math.floor(fz);
            for (int y = 1; y <= stem; y++) b.grow(bx, base + y, bz, 129);
            // The head centre sits max(0.5, 0.8 r) above the block past the stem, so the ball's
            // bottom dips 0.2 r into the stem top. Heads under radius 1 become a single block
            // instead.
            double cy = base + 1 + stem + Math.max(0.5, r * 0.8);
            if (r < 1.0) {
                b.grow(bx, base + 1 + stem, bz, 125);
                continue;
            }
            // Heads over 1.7 glow at the core: cells within 0.8 of the centre (depth > r - 0.8)
            // get 96, and the rest get 125.
            boolean lit = r > 1.7;
            ball(b, bx + 0.5, cy, bz + 0.5, r, 0,
                    (x, y, z, nx, ny, nz, depth) -> lit && depth > r - 0.8 ? 96 : 125);
        }
    }

    /** Half-sunk pitted lumps with tips on top, plus a few winding fans. */
    static void sponge(Buf b, int sx, int gy, int sz, long seed) {
        // Two to four lumps of radius 1.5 to 3.4 within 3 blocks of the site. Each centre sits
        // only 0.35 r above base + 0.5, so most of the ball falls below the surface, where grow
        // leaves the existing ground alone. Outer-layer cells (depth under 0.9) whose hash is
        // under 0.13 are left empty as pits.
        int n = 2 + (int) (hash(seed, 1, 29150L) * 3);
        for (int i = 0; i < n; i++) {
            double fx = sx + 0.5 + (hash(seed, 10 + i, 29150L) - 0.5) * 6;
            double fz = sz + 0.5 + (hash(seed, 20 + i, 29150L) - 0.5) * 6;
            double r = 1.5 + hash(seed, 30 + i, 29150L) * 1.9;
            if (!b.hits(fx, fz, r + 1)) continue;
            int base = b.ground(fx, fz);
            double cy = base + 0.5 + r * 0.35;
            ball(b, fx, cy, fz, r, 0,
                (x1, y1, z1, nx, ny, nz, depth) ->
                    depth < 0.9 && hash(x1 * 31L + y1, z1, 29151L) < 0.13 ? -1 : 131);
            // tips on some of the top surface
            int ri = (int) Math.ceil(r);
            // Tips go on columns within the lump's circle whose hash is at most 0.22. Each is
            // placed one above the floored top of the sphere at that column, and only where that
            // top cell really became 131, so pits and blocked cells get no tip.
            for (int dx = -ri; dx <= ri; dx++) for (int dz = -ri; dz <= ri; dz++) {
                int x = (int) Math.floor(fx) + dx, z = (int) Math.floor(fz) + dz;
                if (!b.in(x, z) || hash(x, z, 29152L) > 0.22 || dx*dx + dz*dz > r*r) continue;
                int top = (int) Math.floor(cy + Math.sqrt(Math.max(0, r*r - dx*dx - dz*dz)));
                if (b.get(x, top, z) == 131) b.grow(x, top + 1, z, 132);
            }
        }
        // One to three fans climb one block per step. On roughly half the steps (hash under 0.5) a
        // fan also moves one block along a wandering heading and fills the block it stepped into.
        // The middle step adds a tip two blocks behind, and the last block is a tip.
        int fans = 1 + (int) (hash(seed, 2, 29150L) * 3);
        for (int i = 0; i < fans; i++) {
            double x = sx + 0.5 + (hash(seed, 40 + i, 29150L) - 0.5) * 4;
            double z = sz + 0.5 + (hash(seed, 50 + i, 29150L) - 0.5) * 4;
            if (!b.hits(x, z, 7)) continue;
            double a = hash(seed, 60 + i, 29150L) * 6.28;
            int len = 4 + (int) (hash(seed, 70 + i, 29150L) * 6);
            int y = b.ground(x, z) + 1;
            for (int s = 0; s < len; s++) {
                b.grow((int) Math.floor(x), y, (int) Math.floor(z), s == len - 1 ? 132 : 131);
                y++;
                if (hash(seed + s, 80 + i, 29150L) < 0.5) {
                    x += Math.cos(a); z += Math.sin(a);
                    a += (hash(seed + s, 90 + i, 29150L) - 0.5) * 1.4;
                    b.grow((int) Math.floor(x), y - 1, (int) Math.floor(z), 131);
                    if (s == len / 2) b.grow((int) Math.floor(x - Math.cos(a)*2),
                            y, (int) Math.floor(z - Math.sin(a)*2), 132);
                }
            }
        }
    }

    /** Stems crowned by lobed leaf balls in one hue, with short sprigs around. */
    static void garden(Buf b, int sx, int gy, int sz, long seed, int hue) {
        // Two to five plants within 4.5 blocks. The stem is 2 to 9 tall and leans up to 0.12 per
        // block, and the head radius 1.2 + pick * 1.5 comes from the same pick, so tall stems
        // carry big heads.
        int n = 2 + (int) (hash(seed, 1, 29160L) * 4);
        for (int i = 0; i < n; i++) {
            double fx = sx + 0.5 + (hash(seed, 10 + i, 29160L) - 0.5) * 9;
            double fz = sz + 0.5 + (hash(seed, 20 + i, 29160L) - 0.5) * 9;
            if (!b.hits(fx, fz, 5)) continue;
            int base = b.ground(fx, fz);
            double pick = hash(seed, 30 + i, 29160L);
            int stem = 2 + (int) (pick * pick * 8);
            double lx = (hash(seed, 40 + i, 29160L) - 0.5) * 0.24;
            double lz = (hash(seed, 50 + i, 29160L) - 0.5) * 0.24;
            for (int y = 1; y <= stem; y++)
                b.grow((int) Math.floor(fx + lx * y), base + y,
                       (int) Math.floor(fz + lz * y), 145);
            double hx = fx + lx * stem, hz = fz + lz * stem;
            double hy = base + stem + 1.2;
            double r = 1.2 + pick * 1.5;
            // a ring of lobes around the head, then a central ball
            int lobes = 3 + (int) (hash(seed, 60 + i, 29160L) * 3);
            // Three to five lobes sit evenly around the head with up to 1.2 radians of jitter,
            // each 0.6 r out with radius 0.55 to 0.85 r, but at least 1. About 6% of lobe cells
            // (hash under 0.06) are 96. A central ball of 0.7 r, again at least 1, fills the
            // middle.
            for (int l = 0; l < lobes; l++) {
                double a = 6.283185307179586 * l / lobes + hash(seed, 70 + i, 29160 + l) * 1.2;
                double lr = r * (0.55 + 0.3 * hash(seed, 80 + i, 29160 + l));
                double off = r * 0.6;
                long ls = seed + l * 131L;
                ball(b, hx + Math.cos(a) * off,
                        hy + (hash(ls, i, 29161L) - 0.3) * r * 0.7,
                        hz + Math.sin(a) * off, Math.max(1, lr), 0,
                        (x, y, z, nx, ny, nz, depth) ->
                            hash(x * 31L + y, z, 29162L) < 0.06 ? 96 : hue);
            }
            ball(b, hx, hy + r * 0.25, hz, Math.max(1, r * 0.7), hue);
        }
        // Four to eight sprigs within 6 blocks, each only in a column inside the chunk. Height 1 +
        // (int)(hash * 2.2) is 1 for hashes under 0.455, 2 under 0.909, else 3.
        int bits = 4 + (int)(hash(seed, 2, 29160L) * 5);
        for (int i = 0; i < bits; i++) {
            double fx = sx + 0.5 + (hash(seed, 100 + i, 29160L) - 0.5) * 12;
            double fz = sz + 0.5 + (hash(seed, 120 + i, 29160L) - 0.5) * 12;
            if (!b.in((int)Math.floor(fx), (int)Math.floor(fz))) continue;
            int base = b.ground(fx, fz);
            int up = 1 + (int)(hash(seed, 140 + i, 29160L) * 2.2);
            for (int y = 1; y <= up; y++)
                b.grow((int)Math.floor(fx), base + y, (int)Math.floor(fz), hue);
        }
    }

    /** A ribbed dome shell over a single block set into the ground at its centre. */
    static void veil(Buf b, int sx, int gy, int sz, long seed) {
        // A hollow dome of radius 2.6 to 5.2 with walls 1.15 thick, centred 0.6 above the ground.
        // The skin drops every cell at or below the ground height, so only the arch above the
        // surface is built.
        double r = 2.6 + hash(seed, 1, 29170L) * 2.6;
        if (!b.hits(sx, sz, r + 1)) return;
        int base = b.ground(sx + 0.5, sz + 0.5);
        int ribs = 3 + (int) (hash(seed, 2, 29170L) * 3);
        double ph = hash(seed, 3, 29170L) * 6.28;
        ball(b, sx + 0.5, base + 0.6, sz + 0.5, r, 1.15,
                (x, y, z, nx, ny, nz, depth) -> {
                    if (y <= base) return -1;
                    // a is the cell's heading around the vertical axis. |sin| repeats every pi, so
                    // |sin(a * ribs / 2 + ph)| < 0.2 marks ribs bands in one turn. The cap (ny >
                    // 0.93) shares the rib code 138, and everything else is 143.
                    double a = Math.atan2(nz, nx);
                    return Math.abs(Math.sin(a * ribs * 0.5 + ph)) < 0.2 || ny > 0.93
                            ? 138 : 143;
                });
        // The centre ground block is overwritten with 3 by put, ignoring what was there, then 96
        // is grown above it, and 125 above that on domes wider than 4.
        b.put(sx, base, sz, 3);
        b.grow(sx, base + 1, sz, 96);
        if (r > 4.0) b.grow(sx, base + 2, sz, 125);
    }

    /** A chain of orbs, each placed against the one before, with a bright eye spot. */
    static void orbs(Buf b, int sx, int gy, int sz, long seed) {
        // Two to five orbs of radius 1.7 to 4. The first rests on the ground at the site with its
        // centre 0.5 + 0.7 r above it, so its lower part is buried. Each later orb is either
        // stacked on its predecessor (hash under 0.4: 0.45 of the summed radii sideways, 0.7 up)
        // or placed beside it on the ground 0.8 of the summed radii away. Radii 2 and 3 therefore
        // sit 4 blocks apart and overlap.
        int n = 2 + (int) (hash(seed, 1, 29180L) * 4);
        double px = sx + 0.5, pz = sz + 0.5;   // previous orb's centre
        double py = 0, pr = 0;
        for (int i = 0; i < n; i++) {
            double r = 1.7 + hash(seed, 10 + i, 29180L) * 2.3;
            double cx, cz, cy;
            // orb 0 sits on the ground; the rest sit beside or on top of the previous one
            if (i == 0) {
                cx = px; cz = pz;
                cy = b.ground(cx, cz) + 0.5 + r * 0.7;
            } else {
                double a = hash(seed, 20 + i, 29180L) * 6.28;
                boolean up = hash(seed, 30 + i, 29180L) < 0.4;
                double d = (pr + r) * (up ? 0.45 : 0.8);
                cx = px + Math.cos(a) * d;
                cz = pz + Math.sin(a) * d;
                cy = up ? py + (pr + r) * 0.7 : b.ground(cx, cz) + 0.5 + r * 0.7;
            }
            // The chain position advances before the hits test, so an orb outside this chunk still
            // anchors the next one and every chunk computes the same chain.
            px = cx; pz = cz; py = cy; pr = r;
            if (!b.hits(cx, cz, r + 1)) continue;
            double ea = hash(seed, 40 + i, 29180L) * 6.28;
            // The eye direction is a unit vector: 0.96^2 + 0.28^2 = 1. Surface cells whose normal
            // lies within dot 0.94 of it are 143, a ring out to 0.86 is 138, and the rest are 136
            // with 5% 137. The core deeper than 1.6 is 138.
            double ex = Math.cos(ea) * 0.96, ez = Math.sin(ea) * 0.96, ey = 0.28;
            ball(b, cx, cy, cz, r, 0,
                (x, y, z, nx, ny, nz, depth) -> {
                    if (depth > 1.6) return 138;
                    double dot = nx*ex + ny*ey + nz*ez;
                    return dot > 0.94 ? 143 : dot > 0.86 ? 138
                            : hash(x * 31L + y, z, 29181L) < 0.05 ? 137 : 136;
                });
        }
    }

    /* ========================================================= PILLARS ===== */

    /** The cathedral pillar in a grid cell as {x, z, radius * 100, height}, or null. */
    public static int[] pillarOf(int gx, int gz) {
        // About one cell in five holds no pillar (hash above 0.8). The site lies 4 to 19 blocks
        // into its 24-block cell. Radius 2.6 + pick^2 * 4.4 (2.6 to 7.0) and height 30 + pick * 44
        // + hash * 24 (30 to 97) share the pick, so wide pillars run tall. The radius is returned
        // times 100, so 3.85 is stored as 385.
        if (hash(gx, gz, 29200L) > 0.8) return null;
        int sx = gx * PILLAR_CELL + 4 + (int) (hash(gx, gz, 29201L) * 16);
        int sz = gz * PILLAR_CELL + 4 + (int) (hash(gx, gz, 29202L) * 16);
        double pick = hash(gx, gz, 29203L);
        double rad = 2.6 + pick * pick * 4.4;
        int height = 30 + (int) (pick * 44 + hash(gx, gz, 29204L) * 24);
        return new int[] { sx, sz, (int) (rad * 100), height };
    }

    /**
     * Pillars need a clear area of radius 9, a cathedral weight of at least 0.5 and a site that is
     * not deep in a dell.
     */
    private static void pillars(Buf b) {
        int x0 = b.x0, z0 = b.z0;
        for (int gx = Math.floorDiv(x0 - PILLAR_REACH, PILLAR_CELL); gx <= Math.floorDiv(x0 + 15 + PILLAR_REACH, PILLAR_CELL); gx++)
        for (int gz = Math.floorDiv(z0 - PILLAR_REACH, PILLAR_CELL); gz <= Math.floorDiv(z0 + 15 + PILLAR_REACH, PILLAR_CELL); gz++) {
            int[] p = pillarOf(gx, gz);
            if (p == null || !b.hits(p[0], p[1], PILLAR_REACH) || !free(p[0], p[1], 9)) continue;
            float[] w = QuantumRegions.weights(p[0], p[1]);
            if (w[CATH] < 0.5f || cathDell(p[0], p[1]) > 0.7) continue;
            int gy = (int) Math.round(QuantumShape.ground(w, p[0], p[1]));
            // pillars shorten toward the region's edge
            double edge = smooth(0.5, 0.85, w[CATH]);
            // Height is scaled by 0.55 + 0.45 * edge, from 55% where edge is 0 to full where it is
            // 1, so pillars shorten toward the region's rim. The seed comes from the cell.
            pillar(b, p[0], gy, p[1], gx * 362437L ^ gz * 1000003L ^ 0x229c0L, p[2] / 100.0,
                    (int) (p[3] * (0.55 + 0.45 * edge)), 1.0);
        }
    }

    /** A fluted, leaning column with shelves up its side, a crown of shelves and a tip. */
    static void pillar(Buf b, int sx, int gy, int sz, long seed, double rad, int height, double shelfScale) {
        // The reach covers the radius, the flared foot and the shelves, which can stretch 8.5 *
        // shelfScale blocks. The lean is up to 0.035 block per layer.
        if (!b.hits(sx, sz, rad + 3 + 8.5 * shelfScale)) return;
        double lx = (hash(seed, 1, 29210L) - 0.5) * 0.07;
        double lz = (hash(seed, 2, 29210L) - 0.5) * 0.07;
        int flutes = 5 + (int) (hash(seed, 3, 29210L) * 5);
        double ph = hash(seed, 4, 29210L) * 6.28;
        int top = Math.min(gy + height, 236);
        height = top - gy;
        // The top is capped at 236 and height recomputed from it, so pillars that would end under
        // 6 tall are dropped.
        if (height < 6) return;
        // The shaft starts two blocks below the ground to sink its foot; up is negative there, and
        // t is clamped to 0.
        for (int y = gy - 2; y <= top; y++) {
            int up = y - gy;
            // The radius tapers to 70% at the top and flares over the lowest six layers by (6 -
            // up) * 0.11 * rad + 0.3. For rad 4 at the ground that is 4 + 2.64 + 0.3 = 6.94.
            double t = (double) Math.max(0, up) / height;
            double px = sx + 0.5 + lx * up;
            double pz = sz + 0.5 + lz * up;
            // tapers upward and flares over the lowest blocks
            double r = rad * (1 - 0.3 * t) + (up < 6 ? (6 - up) * 0.11 * rad + 0.3 : 0);
            int xa = Math.max(b.x0, (int) Math.floor(px - r - 1.5));
            int xb = Math.min(b.x0 + 15, (int) Math.floor(px + r + 1.5));
            int za = Math.max(b.z0, (int) Math.floor(pz - r - 1.5));
            int zb = Math.min(b.z0 + 15, (int) Math.floor(pz + r + 1.5));
            for (int x = xa; x <= xb; x++) for (int z = za; z <= zb; z++) {
                double dx = x + 0.5 - px, dz = z + 0.5 - pz;
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r + 1.5) continue;
                double rr = r;
                // Only columns thicker than radius 2 get flutes (an 11% cosine swell around the
                // axis, twisting slowly with height) and up to 0.45 of noise. The small COLUMN
                // kind stays round.
                if (rad > 2)
                    rr = r * (1 + 0.11 * Math.cos(flutes * Math.atan2(dz, dx) + ph + up * 0.04))
                            + (RealmNoise.value(x + y * 0.6, z - y * 0.4, 4, 29211L) - 0.5) * 0.9;
                if (d > rr) continue;
                // The skin is the outer 1.3 blocks. On thick columns above the foot, skin cells
                // with q above 0.93 are left as pits, and q under 0.05 makes a 121 fleck.
                boolean skin = d > rr - 1.3;
                double q = hash(x * 73L + y * 19L, z, 29212L);
                // pits in the skin of thick columns above the foot
                if (skin && rad > 2 && up > 3 && q > 0.93) continue;
                b.grow(x, y, z, skin && q < 0.05 ? 121 : 120);
            }
        }
        // One shelf group per 6.5 blocks of height, at least one. Groups are spread from 5 blocks
        // up over the next height - 9 blocks, each shifted by up to 0.7 of a slot.
        int n = Math.max(1, (int) (height / 6.5));
        for (int i = 0; i < n; i++) {
            int up = 5 + (int) ((height - 9) * (i + hash(seed, 20 + i, 29210L) * 0.7) / n);
            double t = (double) up / height;
            // Each group turns 2.4 radians from the last, close to the golden angle, so the
            // shelves spiral without stacking, with up to 1.3 radians of jitter.
            double a = i * 2.4 + hash(seed, 40 + i, 29210L) * 1.3 + ph;
            double r = rad * (1 - 0.3 * t);
            // Shelf reach is 3 to 7.2 blocks, shrinking 35% toward the top, plus 0.3 of the column
            // radius, all times shelfScale.
            double sr = ((3 + hash(seed, 60 + i, 29210L) * 4.2) * (1 - 0.35 * t) + rad * 0.3) * shelfScale;
            int tiers = 1 + (int) (hash(seed, 80 + i, 29210L) * 2.7);
            boolean pale = hash(seed, 100 + i, 29210L) < 0.3;
            double px = sx + 0.5 + lx * up;
            double pz = sz + 0.5 + lz * up;
            // One to three tiers, each 2 blocks higher, turned 0.3 radians and 20% smaller,
            // anchored 0.8 inside the column surface so they join it.
            for (int k = 0; k < tiers; k++) {
                double ak = a + k * 0.3;
                shelf(b, px + Math.cos(ak) * (r - 0.8), gy + up + k * 2, pz + Math.sin(ak) * (r - 0.8), ak,
                        sr * (1 - 0.2 * k), seed + i * 31L + k, pale);
            }
            // a ball on the opposite side from the shelves
            if (rad > 2 && hash(seed, 120 + i, 29210L) < 0.5) {
                // Half the groups on thick columns add a ball of radius 1 to 1.9 on the side
                // facing away from the shelves, half sunk into the column.
                double pr = 1 + hash(seed, 140 + i, 29210L) * 0.9;
                ball(b, px - Math.cos(a) * (r + pr * 0.5), gy + up + 1.5, pz - Math.sin(a) * (r + pr * 0.5), pr, 125);
            }
        }
        // The crown is centred on the leaned top. Small columns get three shelves and large ones
        // four to six, alternating between top - 1 and top - 3, with every third shelf pale.
        double cx = sx + 0.5 + lx * height;
        double cz = sz + 0.5 + lz * height;
        double cr = rad * 0.7;
        int fan = shelfScale < 1 ? 3 : 4 + (int) (hash(seed, 5, 29210L) * 3);
        for (int i = 0; i < fan; i++) {
            double a = ph + 6.283185307179586 * i / fan;
            shelf(b, cx + Math.cos(a) * (cr - 0.6), top - 1 - i % 2 * 2, cz + Math.sin(a) * (cr - 0.6), a,
                    (4.2 + hash(seed, 160 + i, 29210L) * 3.2 + rad * 0.3) * shelfScale, seed + 900L + i, i % 3 == 0);
        }
        // narrowing discs above the top
        int spike = (int) (rad * 2.2) + 2;
        // spike = rad * 2.2 + 2 discs above the top, radius falling linearly from 0.7 rad. For rad
        // 4 that is 10 discs, the first 2.55 across and the last 0.25. The + 0.3 keeps
        // single-block discs.
        for (int k = 1; k <= spike; k++) {
            double r = cr * (1 - (double) k / (spike + 1));
            int ri = (int) Math.ceil(r);
            for (int dx = -ri; dx <= ri; dx++) for (int dz = -ri; dz <= ri; dz++)
                if (dx * dx + dz * dz <= r * r + 0.3)
                    b.grow((int) Math.floor(cx) + dx, top + k, (int) Math.floor(cz) + dz, 120);
        }
    }

    /** A flat shelf jutting out in direction a, with a drooping rim and hanging strands. */
    private static void shelf(Buf b, double ax, int y, double az, double a, double sr, long seed, boolean pale) {
        // Shelves smaller than 1.2 are skipped. The search box is clamped to the chunk.
        if (sr < 1.2 || !b.hits(ax, az, sr + 1)) return;
        int cap = pale ? 123 : 122;
        double dirx = Math.cos(a), dirz = Math.sin(a);
        int xa = Math.max(b.x0, (int) Math.floor(ax - sr - 1));
        int xb = Math.min(b.x0 + 15, (int) Math.floor(ax + sr + 1));
        int za = Math.max(b.z0, (int) Math.floor(az - sr - 1));
        int zb = Math.min(b.z0 + 15, (int) Math.floor(az + sr + 1));
        for (int x = xa; x <= xb; x++) for (int z = za; z <= zb; z++) {
            double dx = x + 0.5 - ax, dz = z + 0.5 - az;
            double d = Math.sqrt(dx * dx + dz * dz);
            // The outline radius varies 0.86 to 1.14 of sr with noise seeded by the shelf. Cells
            // more than 1.2 blocks behind the anchor along the heading are dropped, so the shelf
            // juts out from the column instead of wrapping round it.
            double edge = sr * (0.86 + 0.28 * RealmNoise.value(x, z, 3, 29220L + (seed & 0x3ffL)));
            // nothing behind the anchor point
            if (d > edge || dx * dirx + dz * dirz < -1.2) continue;
            // The rim is the outer 1.3 blocks and droops one block on shelves wider than 2.4.
            // Cells within 0.4 sr of the anchor gain a second layer beneath.
            boolean rim = d > edge - 1.3;
            int yy = y - (rim && sr > 2.4 ? 1 : 0);
            b.grow(x, yy, z, cap);
            if (d < sr * 0.4) b.grow(x, yy - 1, z, cap);
            double q = hash(x * 31L + seed, z, 29221L);
            // About 15% of rim cells (q under 0.15) hang a strand of 2 to 10 blocks of 124,
            // written with put one block at a time while the cell below is air, so it stops at the
            // first solid block. Inner cells with high q get a 125 beneath (q above 0.955) or on
            // top (q between 0.93 and 0.955).
            if (rim && q < 0.15) {
                int len = 2 + (int) (hash(x, z * 17L + seed, 29222L) * 9);
                for (int j = 1; j <= len && b.get(x, yy - j, z) == 0; j++) b.put(x, yy - j, z, 124);
            } else if (!rim && q > 0.955) {
                b.grow(x, yy - 1 - (d < sr * 0.4 ? 1 : 0), z, 125);
            } else if (!rim && q > 0.93) {
                b.grow(x, yy + 1, z, 125);
            }
        }
    }

    /* =========================================================== BONES ===== */

    private static double boneDensity(int region) {
        // Highest cell hash that grows bones in each region; other regions get 0. Since bones
        // already skips hashes above 0.78, the sands' value passes every cell that survives that
        // cut.
        return region == OSS ? 0.78
                : region == QuantumRegion.TIDAL_EXPANSE.ordinal() ? 0.22
                : region == QuantumRegion.QUICKSTEP_FLATS.ordinal() ? 0.18
                : region == QuantumRegion.GALE_REACH.ordinal() ? 0.14 : 0;
    }

    /** Bone arches: a single arch (sometimes crossed), a ribcage row, or broken ribs. */
    private static void bones(Buf b) {
        // Sites lie 6 to 69 blocks into a 76-block cell and need a clear radius of 30. The
        // dominant region must have at least 0.6 weight. The axis angle spans only 0 to pi because
        // an arch drawn from either end has the same shape.
        int x0 = b.x0, z0 = b.z0;
        for (int gx = Math.floorDiv(x0 - BONE_REACH, BONE_CELL); gx <= Math.floorDiv(x0 + 15 + BONE_REACH, BONE_CELL); gx++)
        for (int gz = Math.floorDiv(z0 - BONE_REACH, BONE_CELL); gz <= Math.floorDiv(z0 + 15 + BONE_REACH, BONE_CELL); gz++) {
            double k = hash(gx, gz, 29300L);
            if (k > 0.78) continue;
            int sx = gx * BONE_CELL + 6 + (int) (hash(gx, gz, 29301L) * 64);
            int sz = gz * BONE_CELL + 6 + (int) (hash(gx, gz, 29302L) * 64);
            if (!b.hits(sx, sz, BONE_REACH) || !free(sx, sz, 30)) continue;
            float[] w = QuantumRegions.weights(sx, sz);
            int ri = 0;
            for (int i = 1; i < N; i++) if (w[i] > w[ri]) ri = i;
            if (w[ri] < 0.6f || k > boneDensity(ri)) continue;
            long seed = gx * 2654435761L ^ gz * 40503L ^ 0x229b0L;
            double a = hash(seed, 1, 29310L) * Math.PI;
            double ux = Math.cos(a), uz = Math.sin(a);
            double kind = hash(seed, 2, 29310L);
            // About 40% of sites (kind under 0.4) get a single arch with a half-span of 12 to 27,
            // a rise of 0.9 to 1.4 times that and thickness 2 + 0.07 half. Half of those add a
            // crossing arch turned 0.9 radians, 60% as long, shifted 4 blocks along the main axis.
            if (kind < 0.4) {
                double half = 12 + hash(seed, 3, 29310L) * 15;
                arch(b, sx - ux * half, sz - uz * half, sx + ux * half, sz + uz * half,
                        half * (0.9 + hash(seed, 4, 29310L) * 0.5), 2 + half * 0.07, 1, seed);
                if (hash(seed, 5, 29310L) < 0.5) {
                    double h2 = half * 0.6;
                    double a2 = a + 0.9;
                    double vx = Math.cos(a2), vz = Math.sin(a2);
                    arch(b, sx - vx * h2 + ux * 4, sz - vz * h2 + uz * 4, sx + vx * h2 + ux * 4,
                            sz + vz * h2 + uz * 4, h2 * 1.1, 1.6, 1, seed + 7L);
                }
            } else if (kind < 0.78) {
                // a row of ribs across the axis, tallest in the middle
                int n = 5 + (int) (hash(seed, 3, 29310L) * 5);
                // The ribcage has five to nine ribs, 5 blocks apart along the axis, each spanning
                // across it. The taper is 1 in the middle and 1 - 0.55 (n - 1) / n at the ends,
                // 0.56 for n = 5. About 30% of ribs (hash under 0.3) stop at 0.5 to 0.75 of their
                // length.
                double wide = 9 + hash(seed, 4, 29310L) * 10;
                for (int i = 0; i < n; i++) {
                    double off = (i - (n - 1) / 2.0) * 5;
                    double taper = 1 - 0.55 * Math.abs(i - (n - 1) / 2.0) / (n / 2.0);
                    double hw = wide * taper;
                    double mx = sx + ux * off, mz = sz + uz * off;
                    double end = hash(seed, 20 + i, 29310L) < 0.3 ? 0.5 + hash(seed, 40 + i, 29310L) * 0.25 : 1;
                    arch(b, mx + uz * hw, mz - ux * hw, mx - uz * hw, mz + ux * hw, hw * 1.15,
                            1.25 + taper * 0.5, end, seed + i * 13L);
                }
            } else {
                // loose broken ribs
                int n = 2 + (int) (hash(seed, 3, 29310L) * 3);
                // Two to four ribs at random headings within 9 blocks of the site. Each starts at
                // its foot and runs 2 * half toward an end it never reaches, stopping at 0.45 to
                // 0.65 of the way.
                for (int i = 0; i < n; i++) {
                    double ha = hash(seed, 20 + i, 29310L) * 6.28;
                    double half = 8 + hash(seed, 40 + i, 29310L) * 10;
                    double ox = sx + (hash(seed, 60 + i, 29310L) - 0.5) * 18;
                    double oz = sz + (hash(seed, 80 + i, 29310L) - 0.5) * 18;
                    arch(b, ox, oz, ox + Math.cos(ha) * half * 2, oz + Math.sin(ha) * half * 2,
                            half * 1.3, 1.5 + half * 0.07, 0.45 + hash(seed, 100 + i, 29310L) * 0.2,
                            seed + i * 17L);
                }
            }
        }
    }

    /** A knuckled arch from a to b; end below 1 stops it partway, tapering to a point. */
    private static void arch(Buf b, double ax, double az, double bx, double bz, double rise, double thick,
                             double end, long seed) {
        // Both feet are set 2 blocks below the ground so they are buried. An arch that stops
        // partway reuses the start height for the far end rather than sampling ground it never
        // reaches.
        double mx = (ax + bx) * 0.5, mz = (az + bz) * 0.5;
        double half = Math.hypot(bx - ax, bz - az) * 0.5;
        if (!b.hits(mx, mz, half + thick + 2)) return;
        int ay = b.ground(ax, az) - 2;
        int by = end >= 1 ? b.ground(bx, bz) - 2 : ay;
        // The path is a straight line in x and z with a parabolic rise of rise * 4t(1 - t),
        // peaking at t = 0.5. Steps run about 1.4 per block of half * 2 + rise * 1.6: half 15 with
        // rise 20 gives 88 steps.
        double len = half * 2 + rise * 1.6;
        int steps = (int) (len * 1.4) + 2;
        int knuckles = 2 + (int) (hash(seed, 1, 29320L) * 3);
        for (int s = 0; s <= steps * end; s++) {
            double t = (double) s / steps;
            double x = ax + (bx - ax) * t, z = az + (bz - az) * t;
            double y = ay + (by - ay) * t + rise * 4 * t * (1 - t);
            // Thickness runs from 0.6 in the middle to 1.0 at the feet, with knuckle bumps where
            // the sine passes 0.6. A partial arch stops at t = end and its thickness has halved by
            // then, tapering to a point.
            double r = thick * (0.6 + 0.4 * Math.abs(2 * t - 1)
                    + 0.22 * Math.max(0, Math.sin(t * Math.PI * knuckles * 2) - 0.6));
            if (end < 1) r *= 1 - 0.5 * t / end;
            if (!b.hits(x, z, r + 1)) continue;
            // Underside skin cells (ny < -0.35, within 1.2 of the surface) along a ridge above
            // 0.72 are 134; the rest is 133.
            ball(b, x, y, z, Math.max(1, r), 0,
                    (px, py, pz, nx, ny, nz, depth) -> ny < -0.35 && depth < 1.2
                            && RealmNoise.ridge(px + py * 0.5, pz - py * 0.3, 7, 29321L) > 0.72 ? 134 : 133);
        }
    }

    /* ======================================================= WORLDLETS ===== */

    public record Worldlet(double x, double y, double z, double r, int kind, long seed) {}

    /**
     * The key puts gx in the high 32 bits and gz in the low 32. When the map passes 4096 entries
     * it is emptied before the insert, so repeated lookups may rebuild cells already seen.
     */
    public static Worldlet worldletOf(int gx, int gz) {
        long key = ((long) gx << 32) ^ (gz & 0xffffffffL);
        Object o = ORBS_BY_CELL.get(key);
        if (o == null) {
            o = makeWorldlet(gx, gz);
            if (o == null) o = NONE;
            if (ORBS_BY_CELL.size() > 4096) ORBS_BY_CELL.clear();
            ORBS_BY_CELL.put(key, o);
        }
        return o == NONE ? null : (Worldlet) o;
    }

    /**
     * About 14% of cells hold nothing (hash above 0.86). The site lies 8 to 80 blocks into its
     * 88-block cell and needs a clear radius of 20. Deeps (PIL weight of at least 0.6) count as
     * shoal for half their cells. Otherwise orbs appear only in strong sands (OSS at least 0.7)
     * for cell hashes up to 0.12.
     */
    private static Worldlet makeWorldlet(int gx, int gz) {
        double k = hash(gx, gz, 29400L);
        if (k > 0.86) return null;
        double sx = gx * ORB_CELL + 8 + hash(gx, gz, 29401L) * 72;
        double sz = gz * ORB_CELL + 8 + hash(gx, gz, 29402L) * 72;
        if (!free(sx, sz, 20)) return null;
        float[] w = QuantumRegions.weights(sx, sz);
        boolean deeps = w[PIL] >= 0.6f;
        boolean shoal = w[ORB] >= 0.5f || deeps && k < 0.5;
        if (!shoal && (w[OSS] < 0.7f || k > 0.12)) return null;
        if (deeps && nearSpire(sx, sz, 22)) return null;
        double pick = hash(gx, gz, 29403L);
        // Radius: deeps 5 to 13, shoal 6.5 to 19.5, sands 4 to 8. Shoal orbs float at an absolute
        // 84 to 188; the others hang 22 to 62 above the ground. About 14% of shoal orbs are set
        // with their centre 0.35 r above ground, half sunk.
        double r = deeps ? 5 + pick * 8 : shoal ? 6.5 + pick * 13 : 4 + pick * 4;
        double g = QuantumShape.ground(w, (int) sx, (int) sz);
        double y = shoal ? 84 + hash(gx, gz, 29404L) * 104 : g + 22 + hash(gx, gz, 29404L) * 40;
        // a few shoal orbs rest half-sunk in the ground
        if (shoal && hash(gx, gz, 29405L) < 0.14) y = g + r * 0.35;
        // The cap keeps the top of every orb at or below 224.
        y = Math.min(y, 224 - r);
        // Kind 3 marks every deeps orb and sands orbs are plain. Shoal orbs of at least radius 9
        // are hollow for kk under 0.34. Orbs of at least 7.5 are mossy for kk under 0.72, which
        // also takes large orbs with kk from 0.34 to 0.72. All others are plain.
        double kk = hash(gx, gz, 29406L);
        // 0 plain, 1 hollow, 2 mossy, 3 deep-void stone
        int kind = deeps ? 3 : !shoal ? 0 : r >= 9 && kk < 0.34 ? 1 : r >= 7.5 && kk < 0.72 ? 2 : 0;
        return new Worldlet(sx, y, sz, r, kind, gx * 805459861L ^ gz * 1220703125L ^ 0x2290bL);
    }

    /**
     * Cells are scanned by floored division, which also rounds negative positions down. Only orbs
     * whose centre lies within reach are returned, even if their body extends further.
     */
    public static List<Worldlet> worldletsNear(double x, double z, double reach) {
        List<Worldlet> out = new ArrayList<>();
        for (int gx = (int) Math.floor((x - reach) / ORB_CELL); gx <= (int) Math.floor((x + reach) / ORB_CELL); gx++)
        for (int gz = (int) Math.floor((z - reach) / ORB_CELL); gz <= (int) Math.floor((z + reach) / ORB_CELL); gz++) {
            Worldlet o = worldletOf(gx, gz);
            if (o != null && Math.hypot(o.x - x, o.z - z) < reach) out.add(o);
        }
        return out;
    }

    private static void worldlets(Buf b) {
        int x0 = b.x0, z0 = b.z0;
        for (int gx = Math.floorDiv(x0 - ORB_REACH, ORB_CELL); gx <= Math.floorDiv(x0 + 15 + ORB_REACH, ORB_CELL); gx++)
        for (int gz = Math.floorDiv(z0 - ORB_REACH, ORB_CELL); gz <= Math.floorDiv(z0 + 15 + ORB_REACH, ORB_CELL); gz++) {
            // Cheap pre-test before building the cell: an orb centre lies within 36 blocks of the
            // cell centre on each axis, and 36 + ORB_REACH = 84 fits inside 92, so no cell that
            // could qualify is skipped.
            if (!b.hits(gx * ORB_CELL + 44.0, gz * ORB_CELL + 44.0, 92)) continue;
            Worldlet o = worldletOf(gx, gz);
            if (o != null && b.hits(o.x, o.z, ORB_REACH)) worldlet(b, o.x, o.y, o.z, o.r, o.kind, o.seed, 0);
        }
    }

    // a negative seed marks the deep-void stone skin
    private static int orbSkin(int x, int y, int z, double ny, double depth, boolean mossy, long seed) {
        if (depth > 1.4) return 138;
        if (seed < 0) {
            double v = RealmNoise.value(x + y * 0.6, z - y * 0.5, 5, 29412L);
            if (v > 0.66) return v > 0.8 ? 118 : 137;
            return 136;
        }
        if (mossy && ny > 0.5) return 147;
        if (RealmNoise.ridge(x + y * 0.7, z - y * 0.45, 9, 29410L + (seed & 0xffL)) > 0.85) return 137;
        return ny > 0.8 && hash(x, z, 29411L) < 0.3 ? 147 : 136;
    }

    /** A floating orb with hanging strands and, for the first two levels, tethered satellites. */
    private static void worldlet(Buf b, double cx, double cy, double cz, double r, int kind, long seed, int depthLevel) {
        // Orbs over radius 5 are shells 2.4 thick, and smaller ones are solid. The opening
        // direction is close to a unit vector (0.97^2 + 0.24^2 is about 0.999). Stone orbs get a
        // skin seed of -1 minus its low 16 bits, always negative, and the others a value from 0 to
        // 65535, so orbSkin can tell them apart by sign.
        double shell = r > 5 ? 2.4 : 0;
        double oa = hash(seed, 1, 29420L) * 6.28;
        double ox = Math.cos(oa) * 0.97, oz = Math.sin(oa) * 0.97, oy = 0.24;
        boolean hollow = kind == 1;
        boolean mossy = kind == 2;
        long skinSeed = kind == 3 ? -1L - (seed & 0xffffL) : seed & 0xffffL;
        if (b.hits(cx, cz, r + 1)) {
            ball(b, cx, cy, cz, r, shell, (x1, y1, z1, nx, ny, nz, depth) -> {
                if (hollow) {
                    // an opening on one side, rimmed
                    double dot = nx * ox + ny * oy + nz * oz;
                    // The opening covers surface directions within dot 0.84 of the opening, about
                    // 33 degrees, and a rim band down to dot 0.76 is 137.
                    if (dot > 0.84) return -1;
                    if (dot > 0.76) return 137;
                }
                return orbSkin(x1, y1, z1, ny, depth, mossy, skinSeed);
            });
            if (hollow) {
                // a floor inside the shell with a garden on it and a hanging lamp
                double in = r - 2.4;
                // in is the shell's inner radius. The floor sits 0.45 in below the centre, and its
                // radius is the chord there, in * sqrt(1 - 0.45^2), about 0.89 in. For r = 12, in
                // is 9.6, so the floor is 4.3 below the centre and 8.6 across.
                double fy = cy - in * 0.45;
                double fr = Math.sqrt(in * in - in * 0.45 * (in * 0.45));
                int floor = (int) Math.floor(fy);
                int xa = Math.max(b.x0, (int) Math.floor(cx - fr));
                int xb = Math.min(b.x0 + 15, (int) Math.floor(cx + fr));
                int za = Math.max(b.z0, (int) Math.floor(cz - fr));
                int zb = Math.min(b.z0 + 15, (int) Math.floor(cz + fr));
                for (int x = xa; x <= xb; x++) for (int z = za; z <= zb; z++)
                    if (Math.hypot(x + 0.5 - cx, z + 0.5 - cz) <= fr + 0.6)
                        b.grow(x, floor, z, hash(x, z, 29421L) < 0.04 ? 96 : 147);
                // flat seats the garden and pods on the floor and is reset right after. Pods need
                // an inner radius over 8, so only orbs wider than 10.4 get them.
                b.flat = floor;
                garden(b, (int) Math.floor(cx), floor, (int) Math.floor(cz), seed + 3L,
                        HUES[(int) (hash(seed, 2, 29420L) * 3) % 3]);
                if (in > 8) pods(b, (int) Math.floor(cx - ox * 3), floor, (int) Math.floor(cz - oz * 3), seed + 5L);
                b.flat = Integer.MIN_VALUE;
                // A 124 strand runs down from just under the roof to a lamp ball of radius 1.3 set
                // 0.35 in above the centre.
                int roof = (int) Math.floor(cy + in) - 1;
                int lamp = (int) Math.floor(cy + in * 0.35);
                for (int y = roof; y > lamp; y--) b.grow((int) Math.floor(cx), y, (int) Math.floor(cz), 124);
                ball(b, cx, lamp, cz, 1.3, 96);
            }
            if (mossy) {
                // small life on top of the orb
                b.flat = (int) Math.floor(cy + r) - 1;
                // Two plus r / 4 plants, each within 0.42 r of the axis. flat is reset per plant
                // to the sphere's top above that spot, at least 0.9 r above the centre, so each
                // plant sits on the curved surface.
                int n = 2 + (int) (r / 4);
                for (int i = 0; i < n; i++) {
                    double a = hash(seed, 30 + i, 29420L) * 6.28;
                    double d = hash(seed, 40 + i, 29420L) * r * 0.42;
                    int px = (int) Math.floor(cx + Math.cos(a) * d);
                    int pz = (int) Math.floor(cz + Math.sin(a) * d);
                    int kindOf = (int) (hash(seed, 50 + i, 29420L) * 4);
                    b.flat = (int) Math.floor(cy + Math.sqrt(Math.max(1, r * r - d * d))) - 1;
                    // Kind 0 hands the raw code array and b.flat straight to
                    // QuantumBiomeLands.stalk, and only when the plant is within 12 of the chunk.
                    if (kindOf == 0 && b.hits(px, pz, 12)) {
                        QuantumBiomeLands.stalk(b.codes, b.x0, b.z0, px, b.flat, pz, seed + i * 7L, false);
                    } else if (kindOf == 1) {
                        tubes(b, px, b.flat, pz, seed + i * 7L, 1.0);
                    } else if (kindOf == 2) {
                        pods(b, px, b.flat, pz, seed + i * 7L);
                    } else {
                        garden(b, px, b.flat, pz, seed + i * 7L, HUES[i % 3]);
                    }
                }
                b.flat = Integer.MIN_VALUE;
            }
        }
        // strands hanging from the underside, stopping at anything solid
        int strands = depthLevel == 0 ? 3 + (int) (hash(seed, 3, 29420L) * 5) : 1 + (int) (hash(seed, 3, 29420L) * 2);
        // Top-level orbs hang three to seven strands and satellites one or two. Each starts under
        // the sphere at up to 0.7 r from the axis, is 0.8 to 3 r long and swings wider as it
        // descends.
        for (int i = 0; i < strands; i++) {
            double a = hash(seed, 60 + i, 29420L) * 6.28;
            double d = hash(seed, 70 + i, 29420L) * r * 0.7;
            double tx = cx + Math.cos(a) * d, tz = cz + Math.sin(a) * d;
            if (!b.hits(tx, tz, 5)) continue;
            int from = (int) Math.floor(cy - Math.sqrt(Math.max(0, r * r - d * d)));
            int len = (int) (r * (0.8 + hash(seed, 80 + i, 29420L) * 2.2));
            double ph = hash(seed, 90 + i, 29420L) * 6.28;
            double sway = 1 + hash(seed, 100 + i, 29420L) * 2;
            for (int j = 0; j <= len; j++) {
                double t = (double) j / len;
                int x = (int) Math.floor(tx + Math.sin(t * 4.2 + ph) * sway * t);
                int z = (int) Math.floor(tz + Math.cos(t * 3.4 + ph) * sway * t);
                int y = from - j;
                // A strand stops above y 3, or when it meets a non-air cell in this chunk after
                // its first two blocks; those first blocks may pass through the orb's own shell.
                // The last block is 128.
                if (y < 3 || b.in(x, z) && j > 2 && b.get(x, y, z) != 0) break;
                b.grow(x, y, z, j == len ? 128 : 138);
            }
        }
        // Only levels 0 and 1 get satellites, never orbs under radius 4.4, and level-1 orbs over
        // 6.2 get none. Level 0 gets (int)(hash * 3.6), 0 to 3, and level 1 gets one for 60% of
        // hashes (under 0.6).
        if (depthLevel >= 2 || r < 4.4 || depthLevel == 1 && r > 6.2) return;
        int sats = depthLevel == 0 ? (int) (hash(seed, 4, 29420L) * 3.6) : hash(seed, 4, 29420L) < 0.6 ? 1 : 0;
        for (int i = 0; i < sats; i++) {
            double a = hash(seed, 110 + i, 29420L) * 6.28 + i * 2.1;
            double el = (hash(seed, 120 + i, 29420L) - 0.5) * 1.1;
            // A satellite has radius 0.36 to 0.52 r, at least 2.2. It sits 2 to 5.5 blocks clear
            // of the parent's surface at up to 0.55 radians of elevation. It is dropped if it
            // would rise above 242 or dip below 50.
            double sr = Math.max(2.2, r * (0.36 + 0.16 * hash(seed, 130 + i, 29420L)));
            double dist = r + sr + 2 + hash(seed, 140 + i, 29420L) * 3.5;
            double dx = Math.cos(a) * Math.cos(el), dy = Math.sin(el), dz = Math.sin(a) * Math.cos(el);
            double sx = cx + dx * dist, sy = cy + dy * dist, sz = cz + dz * dist;
            if (sy + sr > 242 || sy - sr < 50) continue;
            // a tether of balls, thinnest in the middle
            double nr = 1 + r * 0.07;
            // The tether runs from 1.5 inside the parent's surface to 1.5 inside the satellite (q
            // ends at dist - sr + 1.5). Its radius is 1 + 0.07 r and thins to 70% at mid-length.
            int steps = (int) ((dist - r - sr + 3) * 1.5) + 1;
            for (int s = 0; s <= steps; s++) {
                double q = r - 1.5 + (dist - r - sr + 3) * s / steps;
                double x = cx + dx * q, z = cz + dz * q;
                if (b.hits(x, z, nr + 1))
                    ball(b, x, cy + dy * q, z, nr * (1 - 0.3 * Math.sin(Math.PI * s / steps)), 138);
            }
            // Satellites of stone orbs stay stone and every other satellite is plain. The seed
            // times 31 plus the index gives each its own shape.
            worldlet(b, sx, sy, sz, sr, kind == 3 ? 3 : 0, seed * 31L + i + 1L, depthLevel + 1);
        }
    }

    /* ====================================================== ROCK SPIRES ===== */

    public record Spire(int x, int z, double r, int top, boolean flat, long seed) {}

    /**
     * Same cache scheme as worldletOf, emptied past 8192 entries.
     */
    public static Spire spireOf(int gx, int gz) {
        long key = ((long) gx << 32) ^ (gz & 0xffffffffL);
        Object o = SPIRE_BY_CELL.get(key);
        if (o == null) {
            o = makeSpire(gx, gz);
            if (o == null) o = NONE;
            if (SPIRE_BY_CELL.size() > 8192) SPIRE_BY_CELL.clear();
            SPIRE_BY_CELL.put(key, o);
        }
        return o == NONE ? null : (Spire) o;
    }

    /**
     * About 18% of cells hold nothing. The site lies 10 to 35 blocks into its 46-block cell and
     * must be clear within 14 by the layout and biome-land checks, without the camp-pad test of
     * free. The PIL weight must be at least 0.45, and the radius is 4.5 to 11.
     */
    private static Spire makeSpire(int gx, int gz) {
        if (hash(gx, gz, 29500L) > 0.82) return null;
        int sx = gx * SPIRE_CELL + 10 + (int) (hash(gx, gz, 29501L) * (SPIRE_CELL - 20));
        int sz = gz * SPIRE_CELL + 10 + (int) (hash(gx, gz, 29502L) * (SPIRE_CELL - 20));
        if (QuantumLayout.keptClear(sx, sz, 14) || !QuantumBiomeLands.free(sx, sz, 14)) return null;
        float[] w = QuantumRegions.weights(sx, sz);
        if (w[PIL] < 0.45f) return null;
        double pick = hash(gx, gz, 29503L);
        boolean flat = hash(gx, gz, 29504L) < 0.42; // flat-topped spire
        double r = 4.5 + pick * pick * 6.5;
        // Flat tops stand 82 to 111 high, and pointed ones 120 to 233. Both are scaled by 0.45 +
        // 0.55 * smooth of the PIL weight, then capped at 240. A pointed top of 200 with the
        // smoothed weight at 0.5 drops to 145.
        int top = flat ? 82 + (int)(hash(gx, gz, 29505L) * 30)
                : 120 + (int)(pick * 70 + hash(gx, gz, 29505L) * 44);
        // lower toward the region's edge
        top = (int)(top * (0.45 + 0.55 * smooth(0.45, 0.8, w[PIL])));
        return new Spire(sx, sz, r, Math.min(top, 240), flat, gx * 97531L ^ gz * 86243L ^ 0x2295aL);
    }

    public static List<Spire> spiresNear(double x, double z, double reach) {
        List<Spire> out = new ArrayList<>();
        for (int gx = (int) Math.floor((x - reach) / SPIRE_CELL); gx <= (int) Math.floor((x + reach) / SPIRE_CELL); gx++)
        for (int gz = (int) Math.floor((z - reach) / SPIRE_CELL); gz <= (int) Math.floor((z + reach) / SPIRE_CELL); gz++) {
            Spire s = spireOf(gx, gz);
            if (s != null && Math.hypot(s.x - x, s.z - z) < reach) out.add(s);
        }
        return out;
    }

    /**
     * The search reach adds 12 to the margin so spires up to radius 12 are found, and the test
     * then measures from each spire's edge rather than its centre.
     */
    private static boolean nearSpire(double x, double z, double margin) {
        for (Spire s : spiresNear(x, z, margin + 12))
            if (Math.hypot(s.x - x, s.z - z) < s.r + margin) return true;
        return false;
    }

    private static double spireRadius(Spire s, int y) {
        // t runs from 0 at the floor height 6 to 1 at the top. The shaft swell sin(min(1, 1.25 t)
        // * pi) is 0 at the base, 1 at t = 0.4 and 0 again from t = 0.8 upward, so the base factor
        // 0.62 peaks at 1.0 and falls back, with a 0.16 wobble by height.
        double t = (y - 6) / (double) Math.max(1, s.top - 6);
        // swell then taper, with wander; flat tops flare at the cap
        double shaft = 0.62 + 0.38 * Math.sin(Math.min(1, t * 1.25) * Math.PI)
                + 0.16 * Math.sin(y * 0.19 + (s.seed & 63));
        // Pointed spires stay at full width until t is about 0.71, then narrow linearly to 6% at
        // the top. Flat spires flare to 1.25 over their top 6%.
        double tip = s.flat ? (t > 0.94 ? 1.25 : 1.0) : Math.min(1, (1 - t) * 3.2 + 0.06);
        return s.r * shaft * tip;
    }

    private static void rockSpires(Buf b) {
        int x0 = b.x0, z0 = b.z0;
        int ga = Math.floorDiv(x0 - SPIRE_REACH, SPIRE_CELL), gb = Math.floorDiv(x0 + 15 + SPIRE_REACH, SPIRE_CELL);
        // The scan starts one cell further back in x and z. Spans join each cell to its +x and +z
        // neighbours, so a span from a cell left of the range can still cross this chunk. Bodies
        // are drawn only for cells within the range.
        int ha = Math.floorDiv(z0 - SPIRE_REACH, SPIRE_CELL), hb = Math.floorDiv(z0 + 15 + SPIRE_REACH, SPIRE_CELL);
        // one cell further back so spans from the previous row and column are drawn
        for (int gx = ga - 1; gx <= gb; gx++)
        for (int gz = ha - 1; gz <= hb; gz++) {
            Spire s = spireOf(gx, gz);
            if (s == null) continue;
            if (gx >= ga && gz >= ha && b.hits(s.x, s.z, SPIRE_REACH)) spire(b, s);
            // spans to the next spire in x and in z
            for (int d = 0; d < 2; d++) {
                // A link is drawn for hashes up to 0.72. Its near end is 70 to 97 high but at
                // least 6 below that spire's top. The far end is within 7 of that and 6 below the
                // other top. Links with either end under 40 are dropped.
                Spire t = spireOf(gx + (d == 0 ? 1 : 0), gz + (d == 0 ? 0 : 1));
                if (t == null || hash(gx * 2L + d, gz, 29510L) > 0.72) continue;
                int ya = Math.min(s.top - 6, 70 + (int)(hash(gx, gz, 29511 + d) * 28));
                int yb = Math.min(t.top - 6, ya + (int)((hash(gx, gz, 29513 + d) - 0.5) * 14));
                if (ya < 40 || yb < 40) continue;
                span(b, s.x + 0.5, ya, s.z + 0.5, t.x + 0.5, yb, t.z + 0.5,
                        1.7 + hash(gx, gz, 29515 + d) * 0.9);
            }
        }
    }

    /** Spans from outer spires inward toward a fixed centre point. */
    private static void citySpans(Buf b) {
        // Spires within 314 of the fixed centre, at least 236 from it, with tops of 82 or more,
        // and with a seed hash up to 0.8 each get a span. It runs from the spire at min(top - 5,
        // 102) to the point 192 from the centre on the same line, at height 96. A spire 256 away
        // gets k = 0.75, so its span is 64 long.
        double cx = 4150.5, cz = -4899.5, reach = 314;
        if (!b.hits(cx, cz, reach + 4)) return;
        for (Spire s : spiresNear(cx, cz, reach)) {
            double d = Math.hypot(s.x + 0.5 - cx, s.z + 0.5 - cz);
            if (d < 236 || s.top < 82) continue;
            if (hash(s.seed, 7, 29540L) > 0.8) continue;
            double k = 192 / d;
            span(b, s.x + 0.5, Math.min(s.top - 5, 102), s.z + 0.5,
                    cx + (s.x + 0.5 - cx) * k, 96, cz + (s.z + 0.5 - cz) * k, 2.2);
        }
    }

    private static void spire(Buf b, Spire s) {
        // The low 10 bits of the seed shift the axis wander and the rock noise between spires.
        long sd = s.seed & 1023;
        for (int y = 1; y <= s.top; y++) {
            double r = spireRadius(s, y);
            // the axis wanders with height
            double px = s.x + 0.5 + Math.sin(y * 0.031 + sd) * 2.2;
            // The axis drifts up to 2.2 blocks with slow sines; 0.031 per layer repeats about
            // every 203 blocks.
            double pz = s.z + 0.5 + Math.cos(y * 0.027 + sd) * 2.2;
            // The search box is 3 wider than the radius because noise can push the surface out: rr
            // is 0.78 to 1.2 r plus up to 1.2.
            int xa = Math.max(b.x0, (int) Math.floor(px - r - 3));
            int xb = Math.min(b.x0 + 15, (int) Math.floor(px + r + 3));
            int za = Math.max(b.z0, (int) Math.floor(pz - r - 3));
            int zb = Math.min(b.z0 + 15, (int) Math.floor(pz + r + 3));
            for (int x = xa; x <= xb; x++) for (int z = za; z <= zb; z++) {
                double dx = x + 0.5 - px, dz = z + 0.5 - pz;
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r + 3) continue;
                double n1 = RealmNoise.value(x + y * 0.55, z - y * 0.35, 6, 29520L + sd);
                double n2 = RealmNoise.value(x - y * 0.3, z + y * 0.65, 3.2, 29521L);
                double rr = r * (0.78 + 0.42 * n1) + (n2 - 0.5) * 2.4;
                if (d > rr) continue;
                // On flat spires the last two layers form the top: 147 on the top layer and 115
                // under it. Below that, grooves are cut into the outer 2.4 blocks along a ridge
                // above 0.9, but only above y 12.
                boolean top = s.flat && y >= s.top - 1;
                double depth = rr - d;
                // grooves cut into the outer skin above the base
                if (!top && depth < 2.4 && RealmNoise.ridge(x + y * 0.8, z + y * 0.45, 7, 29522L) > 0.9 && y > 12)
                    continue;
                // Skin cells (depth under 1.1) are 116 where n2 is under 0.30 and rarely 118. The
                // core deeper than 2.6 is 116, and the band between is 115.
                b.grow(x, y, z, top
                        ? (y == s.top ? 147 : 115)
                        : (depth < 1.1 && n2 < 0.30 ? 116
                        : (depth < 1.1 && hash(x * 31L + y, z, 29523L) < 0.012 ? 118
                        : (depth > 2.6 ? 116 : 115))));
            }
        }
        // something grows or stands on a flat top
        if (!s.flat || !b.hits(s.x, s.z, s.r + 8)) return;
        // The plant or ruin is centred on the axis at the top height, using the same wander as the
        // body. Kinds 0 to 2 grow garden, tubes or pods. Kind 3 builds a ruin only on spires wider
        // than 6, and kind 4 leaves the top bare.
        b.flat = s.top;
        int cx = s.x + (int) Math.round(Math.sin(s.top * 0.031 + sd) * 2.2);
        int cz = s.z + (int) Math.round(Math.cos(s.top * 0.027 + sd) * 2.2);
        int kind = (int) (hash(s.seed, 1, 29524L) * 5);
        if (kind == 0) garden(b, cx, s.top, cz, s.seed, 139);
        else if (kind == 1) tubes(b, cx, s.top, cz, s.seed, 0.8);
        else if (kind == 2) pods(b, cx, s.top, cz, s.seed);
        else if (kind == 3 && s.r > 6) ruin(b, cx, s.top, cz, s.seed);
        b.flat = Integer.MIN_VALUE;
    }

    /** A sagging bridge between two points, thicker underneath, with occasional drops. */
    private static void span(Buf b, double ax, double ay, double az,
                             double bx, double by, double bz, double r) {
        // Steps run 1.3 per block of horizontal length. The span sags by sin(t * pi) * len * 0.05,
        // 3.2 blocks at the middle of a 64-block span. Each step is drawn as a disc whose radius
        // varies 0.85 to 1.15 r.
        double len = Math.hypot(bx - ax, bz - az);
        if (!b.hits((ax + bx) * 0.5, (az + bz) * 0.5, len * 0.5 + r + 2)) return;
        int steps = (int) (len * 1.3) + 1;
        for (int s = 0; s <= steps; s++) {
            double t = s / (double) steps;
            double x = ax + (bx - ax) * t, z = az + (bz - az) * t;
            double y = ay + (by - ay) * t - Math.sin(t * Math.PI) * len * 0.05;
            if (!b.hits(x, z, r + 2)) continue;
            double rr = r * (0.85 + 0.3 * RealmNoise.value(x, z, 5, 29530L));
            int top = (int) Math.floor(y);
            int ri = (int) Math.ceil(rr);
            for (int dx = -ri; dx <= ri; dx++) for (int dz = -ri; dz <= ri; dz++) {
                double d = Math.hypot(dx, dz);
                if (d > rr) continue;
                int px = (int) Math.floor(x) + dx, pz = (int) Math.floor(z) + dz;
                // Depth below the top grows toward the centre line: rr 2 at d 0 gives round(3.6) =
                // 4 extra layers. The top layer is 115 and those below 116.
                int under = (int) Math.round(1 + (rr - d) * 1.3);
                for (int k = 0; k <= under; k++)
                    b.grow(px, top - k, pz, k == 0 ? 115 : 116);
                // About 5% of centre cells (hash under 0.05) drip a further 2 to 7 blocks, ending
                // in 118.
                if (d < 0.8 && hash(px, pz, 29531L) < 0.05) {
                    int n = 2 + (int) (hash(px, pz, 29532L) * 6);
                    for (int k = 1; k <= n; k++)
                        b.grow(px, top - under - k, pz, k == n ? 118 : 116);
                }
            }
        }
    }

    /** A round broken-walled building with window gaps and a door on one side. */
    private static void ruin(Buf b, int cx, int gy, int cz, long seed) {
        // The ruin fits within 4 blocks of its centre. Height is 6 to 14 and radius 2.6 to 3.8.
        if (!b.hits(cx, cz, 5)) return;
        int height = 6 + (int) (hash(seed, 2, 29540L) * 9);
        double r = 2.6 + hash(seed, 3, 29540L) * 1.2;
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            double d = Math.hypot(dx, dz);
            if (d > r + 0.5) continue;
            // The wall is the outer 0.7 of the circle, and each wall column loses up to 3 blocks
            // for a broken top. The floor is written with put, so it replaces whatever is there.
            boolean wall = d > r - 0.7;
            int hh = wall ? height - (int) (hash(seed + dx, dz, 29541L) * 4) : 0;
            b.put(cx + dx, gy, cz + dz, 30); // floor
            for (int y = 1; y <= hh; y++) {
                // Windows open on layers 2, 6, 10 and so on, where 3 dx + 5 dz is a multiple of 4.
                // The door is the two lowest layers at dx = 0 on the +z side. Every fourth layer
                // is 38, and a single 45 stands at the centre.
                boolean window = y % 4 == 2 && Math.floorMod(dx * 3 + dz * 5, 4) == 0;
                boolean door = y <= 2 && dx == 0 && dz > 0;
                if (window || door) continue;
                b.grow(cx + dx, gy + y, cz + dz, y % 4 == 0 ? 38 : 30);
            }
        }
        b.grow(cx, gy + 1, cz, 45);
    }

    /* ============================================================ SLABS ===== */

    /** Floating oval slabs with ruins, a ring of posts near the rim and a mast. */
    private static void slabs(Buf b) {
        int x0 = b.x0, z0 = b.z0;
        for (int gx = Math.floorDiv(x0 - SLAB_REACH, SLAB_CELL); gx <= Math.floorDiv(x0 + 15 + SLAB_REACH, SLAB_CELL); gx++)
        for (int gz = Math.floorDiv(z0 - SLAB_REACH, SLAB_CELL); gz <= Math.floorDiv(z0 + 15 + SLAB_REACH, SLAB_CELL); gz++) {
            // Half the cells (hash up to 0.5) are candidates. The site lies 24 to 79 into a
            // 104-block cell. It needs a clear area, a PIL weight of at least 0.7 and a 16-block
            // gap from any spire.
            if (hash(gx, gz, 29600L) > 0.50) continue;
            int sx = gx * SLAB_CELL + 24 + (int) (hash(gx, gz, 29601L) * (SLAB_CELL - 48));
            int sz = gz * SLAB_CELL + 24 + (int) (hash(gx, gz, 29602L) * (SLAB_CELL - 48));
            if (!b.hits(sx, sz, SLAB_REACH)) continue;
            if (QuantumLayout.keptClear(sx, sz, 24) || !QuantumBiomeLands.free(sx, sz, 20)) continue;
            if (QuantumRegions.weights(sx, sz)[PIL] < 0.7f) continue;
            if (nearSpire(sx, sz, 16)) continue;
            long seed = gx * 48271L ^ gz * 69621L ^ 0x22951L;
            // The slab floats at 112 to 171. Its ellipse has rx 10 to 18 and rz 0.6 to 1.0 rx,
            // turned by ca. The edge noise divides the extent by up to 0.85, so the widest slab
            // reaches 18 / 0.85, about 21.2, inside the 22-block loop.
            int y = 112 + (int) (hash(gx, gz, 29603L) * 60);
            double rx = 10 + hash(gx, gz, 29604L) * 8;
            double rz = rx * (0.6 + hash(gx, gz, 29605L) * 0.4);
            double ca = hash(gx, gz, 29606L) * Math.PI;        // rotation of the oval
            double cs = Math.sin(ca), cc = Math.cos(ca);
            for (int x = Math.max(x0, sx - SLAB_REACH); x <= Math.min(x0 + 15, sx + SLAB_REACH); x++)
            for (int z = Math.max(z0, sz - SLAB_REACH); z <= Math.min(z0 + 15, sz + SLAB_REACH); z++) {
                double dx = x + 0.5 - sx, dz = z + 0.5 - sz;
                double ux = dx * cc - dz * cs, uz = dx * cs + dz * cc;
                // d is the rotated elliptical distance, below 1 inside, scaled by noise so the
                // outline is ragged.
                double d = Math.sqrt(ux * ux / (rx * rx) + uz * uz / (rz * rz));
                d *= 0.85 + 0.3 * RealmNoise.value(x, z, 6, 29607L);
                if (d >= 1) continue;
                // thickest under the middle
                int under = (int) (2 + (1 - d)
                        * (7 + 6 * RealmNoise.value(x, z, 4, 29608L)));
                // Depth below the top is 2 + (1 - d) * (7 to 13), up to 15 under the middle. The
                // top is 30 inside d 0.72 and 115 on the margin, the next two layers are 115 and
                // the rest 116. Posts of 45 stand on the ring from 0.62 to 0.72 where x + z is a
                // multiple of 6.
                for (int k = 0; k <= under; k++)
                    b.grow(x, y - k, z, k == 0 ? (d < 0.72 ? 30 : 115) : (k < 3 ? 115 : 116));
                if (d > 0.62 && d < 0.72 && Math.floorMod(x + z, 6) == 0) b.grow(x, y + 1, z, 45);
            }
            // One to three ruins stand within 3 to 3 + 0.4 rz of the centre, their floors at the
            // slab top. A 10- to 19-block mast rises at the centre: 38, then 43 for its last four
            // blocks below a 45 tip.
            int n = 1 + (int) (hash(seed, 1, 29609L) * 2.4);
            for (int i = 0; i < n; i++) {
                double a = hash(seed, 10 + i, 29609L) * 6.28;
                double d = 3 + hash(seed, 20 + i, 29609L) * rz * 0.4;
                ruin(b, sx + (int) Math.round(Math.cos(a) * d),
                        y, sz + (int) Math.round(Math.sin(a) * d), seed + i * 7L);
            }
            int mast = 10 + (int) (hash(seed, 2, 29609L) * 10);
            for (int k = 1; k <= mast; k++)
                b.grow(sx, y + k, sz, k == mast ? 45 : (k > mast - 5 ? 43 : 38));
        }
    }

    /* ============================================== HANGING SPIRES ============= */

    /** The hanging tower in a grid cell as {x, z, top, length, half-width}, or null. */
    public static int[] hangingOf(int gx, int gz) {
        // 55% of cells (hash up to 0.55) hold a tower, sited 24 to 103 into its 128-block cell.
        // Its top is 226 to 237, its length 50 to 125 and its half-width 4 to 6.
        if (hash(gx, gz, 29700L) > 0.55) return null;
        int sx = gx * HANG_CELL + 24 + (int) (hash(gx, gz, 29701L) * (HANG_CELL - 48));
        int sz = gz * HANG_CELL + 24 + (int) (hash(gx, gz, 29702L) * (HANG_CELL - 48));
        return new int[] { sx, sz,
                226 + (int) (hash(gx, gz, 29703L) * 12),
                50 + (int) (hash(gx, gz, 29704L) * 76),
                4 + (int) (hash(gx, gz, 29705L) * 3) };
    }

    /** Towers hanging down from a flattened mass high up, with smaller side towers. */
    private static void hangingSpires(Buf b) {
        // Sites need a clear area and a PIL weight of at least 0.7.
        int x0 = b.x0, z0 = b.z0;
        for (int gx = Math.floorDiv(x0 - HANG_REACH, HANG_CELL); gx <= Math.floorDiv(x0 + 15 + HANG_REACH, HANG_CELL); gx++)
        for (int gz = Math.floorDiv(z0 - HANG_REACH, HANG_CELL); gz <= Math.floorDiv(z0 + 15 + HANG_REACH, HANG_CELL); gz++) {
            int[] o = hangingOf(gx, gz);
            if (o == null || !b.hits(o[0], o[1], HANG_REACH)) continue;
            if (QuantumLayout.keptClear(o[0], o[1], 24) || !QuantumBiomeLands.free(o[0], o[1], 20)) continue;
            if (QuantumRegions.weights(o[0], o[1])[PIL] < 0.7f) continue;
            // The mass is a radius-15 ball centred 7 above the tower top, cut to the 14 layers
            // from top to top + 13, so a thick slice hangs over the towers with 116 on the outer
            // 1.5 of its underside. Two to four side towers of half-width 2 stand 7 to 12 away.
            // They start at top + 2, inside the mass, so only their parts below it are built. Each
            // is 25 to 55% of the main length.
            long seed = gx * 16807L ^ gz * 2147483629L ^ 0x2297aL;
            // a slice of a large ball as the mass the towers hang from
            ball(b, o[0] + 0.5, o[2] + 7, o[1] + 0.5, 15, 0,
                    (x, y, z, nx, ny, nz, depth) ->
                            y > o[2] + 13 || y < o[2] ? -1
                            : (depth < 1.5 && ny < 0 ? 116 : 115));
            tower(b, o[0], o[1], o[2], o[3], o[4], seed);
            int side = 2 + (int) (hash(seed, 1, 29710L) * 3);
            for (int i = 0; i < side; i++) {
                double a = hash(seed, 10 + i, 29710L) * 6.28;
                double d = 7 + hash(seed, 20 + i, 29710L) * 5;
                int sx = o[0] + (int) Math.round(Math.cos(a) * d);
                int sz = o[1] + (int) Math.round(Math.sin(a) * d);
                tower(b, sx, sz, o[2] + 2,
                        (int) (o[3] * (0.25 + 0.3 * hash(seed, 30 + i, 29710L))), 2, seed + i * 11L + 1);
            }
        }
    }

    /** A square tower hanging down from top, narrowing as it goes, with a pole and tip below. */
    private static void tower(Buf b, int cx, int cz, int top, int len, int half, long seed) {
        // The width shrinks from half to 15% of it at the bottom, but never below 1: half 6 at
        // mid-length gives round(3.45) = 3.
        if (!b.hits(cx, cz, half + 4)) return;
        for (int k = 0; k < len; k++) {
            int y = top - k;
            double t = k / (double) len;
            int w = Math.max(1, (int) Math.round(half * (1 - t * 0.85)));
            // wider decks at intervals on the larger towers
            boolean deck = half > 2 && k > 6 && k % 17 == 9 && t < 0.8;
            // On towers of half-width above 2, a deck two wider is laid at k = 9, 26, 43 and so on
            // while t < 0.8. The deck is solid 38 with 45 posts on edge cells where dx + dz is a
            // multiple of 3.
            int ww = deck ? w + 2 : w;
            for (int dx = -ww; dx <= ww; dx++) for (int dz = -ww; dz <= ww; dz++) {
                int ax = Math.abs(dx), az = Math.abs(dz);
                boolean edge = ax == ww || az == ww;
                // hollow: only the walls, plus a full floor every sixth layer
                if (!edge && !deck && w > 1 && k % 6 != 0) continue;
                // Only walls are filled, except on every sixth layer (solid 30 floors), on decks
                // and where w is 1. Corners are 38. About 40% of wall cells on the third and
                // fourth layers of each six-layer storey (hash under 0.4) are 53, and other walls
                // are 51.
                int code;
                if (deck)
                    code = edge && (dx + dz) % 3 == 0 ? 45 : 38;
                else if (ax == w && az == w) code = 38;
                else if (edge && k % 6 >= 2 && k % 6 <= 3
                        && hash(seed + k / 6, dx * 7L + dz, 29720L) < 0.4) code = 53;
                else code = k % 6 == 0 ? 30 : 51;
                b.grow(cx + dx, y, cz + dz, code);
            }
        }
        // A pole of 4 + 2 half blocks hangs below the tower: 38 down to k = 2 + half, then 43,
        // with a 45 tip under its last block. For half 2 that is 38 for k 0 to 4, 43 for k 5 to 7,
        // and the tip at top - len - 8.
        for (int k = 0; k < 4 + half * 2; k++)
            b.grow(cx, top - len - k, cz, k > 2 + half ? 43 : 38);
        b.grow(cx, top - len - 4 - half * 2, cz, 45);
    }
}
