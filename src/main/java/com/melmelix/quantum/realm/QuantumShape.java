/*
 * Generates the realm's terrain one 16x16 chunk at a time as a flat byte array of block codes,
 * indexed ((lx * 16 + lz) * 256 + y). build first fills each column up to a ground height blended
 * from per-region noise grounds, then runs a fixed order of feature passes, with the landing pad
 * and rift rings last. Feature anchors come from hashes of coarse grid cells, so every chunk
 * recomputes the same anchors and draws only the blocks that fall inside itself. Each thread
 * caches its most recently built chunk and that chunk's clamped ground heights, which at, chunk
 * and groundY read.
 */
package com.melmelix.quantum.realm;

import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.List;

/**
 * Ground-shaping and structures. Every column: a ground height blended from
 * the per-region grounds; a per-region surface fill; then the feature passes.
 *
 * Per-chunk output is CACHED in a thread-local — terrain is asked for column-
 * by-column and an uncached build would recompute per column.
 */
public final class QuantumShape {

    /** Block codes. */
    public static final int AIR = 0, PRISM_CRUST = 1, PRISM_CRYSTAL = 2, LUMEN = 3,
            EMBER_CRUST = 4, EMBER_CORE = 5, CINDER = 6, TENDRIL = 7, TENDRIL_TIP = 8,
            FLOATSTONE = 9, VIOLET_CRYSTAL = 10, PLASMA = 11, VOID_SLATE = 12,
            LATTICE = 13, LATTICE_FRAME = 14, TIMEGLASS = 15, FROZEN_SHARD = 16,
            WATER = 17, BRINE_SILT = 18, ABYSS_BLOOM = 19,
            GLINT_TURF = 20, SHARD_TRUNK = 21, SHARD_LEAF = 22, SPORE_TURF = 23,
            FUNGAL_STEM = 24, GLOWCAP = 25, SPORE_GILL = 26, DRIFT_MOSS = 27,
            MIST_STONE = 28, HASTE_SAND = 29, CHRONO_STONE = 30, DENSE_MATTER = 31,
            GRAVITON = 32, WIND_SHALE = 33, RIBBON_GRASS = 34, RED_CRUST = 35,
            FULGURITE = 36, ASH_PLATE = 37, RUIN_ALLOY = 38, UPFALL_STONE = 39,
            SCRAP_PLATE = 40, GUST_VENT = 41,
            CHEST = 42, IRON_BARS = 43, CHAIN = 44, SEA_LANTERN = 45, SHROOMLIGHT = 46,
            RED_CLOTH = 47, CAMPFIRE = 48, BONE = 49, SMOOTH_SLAB = 50,
            POLISHED_BLACKSTONE = 51, HAY = 52, CANDLE_GLOW = 53,
            ASH_POWDER = 54, ASH_DARK = 55, TUFF = 56, BASALT = 57, SMOOTH_BASALT = 58,
            BLACKSTONE = 59, MAGMA = 60, LAVA = 61, NETHERRACK = 62, CRIMSON_NYLIUM = 63,
            RED_TERRACOTTA = 64, TERRACOTTA = 65, RED_SANDSTONE = 66, RED_NETHER_BRICKS = 67,
            NETHER_BRICKS = 68, OBSIDIAN = 69, CRYING_OBSIDIAN = 70, SOUL_SOIL = 71,
            FIRE = 72, SOUL_FIRE = 73, NETHER_WART_BLOCK = 74, COAL_BLOCK = 75,
            DARK_OAK_LOG = 76, DARK_OAK_PLANKS = 77, SPRUCE_PLANKS = 78,
            STRIPPED_DARK_OAK = 79, LANTERN = 80, SOUL_LANTERN = 81, BARREL = 82,
            DARK_OAK_FENCE = 83, BLACKSTONE_BRICKS = 84, GRAVEL = 85, BLACK_WOOL = 86,
            DARK_OAK_SLAB = 87, GLASS = 88, BROWN_CARPET = 89, SMOOTH_SANDSTONE = 90,
            SANDSTONE = 91, YELLOW_TERRACOTTA = 92, ORANGE_TERRACOTTA = 93,
            HONEYCOMB = 94, MUSHROOM_STEM = 95, PEARL_LIGHT = 96, CALCITE = 97, CYAN_GLASS = 98,
            MAGENTA_GLASS = 99, PURPLE_GLASS = 100, ORANGE_GLASS = 101, YELLOW_GLASS = 102,
            AMETHYST = 103, BROWN_TERRACOTTA = 104, PACKED_MUD = 105, WARPED_WART = 106,
            WARPED_STEM = 107, DARK_PRISMARINE = 108, PRISMARINE = 109, DEEPSLATE = 110,
            PINK_GLASS = 111, LIGHTFALL = 112, SAND = 113, LIGHT_BLUE_GLASS = 114,
            RIFT_ROCK = 115, RIFT_ROCK_DARK = 116, RIFT_MOLTEN = 117,
            AZURE_CRYSTAL = 118, AZURE_CLUSTER = 119,
            PORE_BARK = 120, PORE_BARK_LIT = 121, SHELF_FUNGUS = 122,
            SHELF_FUNGUS_PALE = 123, SPORE_THREAD = 124, BUBBLE_POD = 125,
            POLLEN_STALK = 126, POLLEN_FROND = 127, POLLEN_BULB = 128,
            TUBE_STALK = 129, TUBE_MOUTH = 130, SPONGE_CORAL = 131, CORAL_POLYP = 132,
            BONE_ROCK = 133, BONE_MARROW = 134, SILK_SAND = 135, ORB_SHELL = 136,
            ORB_SHELL_LIT = 137, ORB_SINEW = 138,
            BLOOM_AZURE = 139, BLOOM_LIME = 140, BLOOM_VIOLET = 141,
            MYCEL_TURF = 142, VEIL_MEMBRANE = 143, SPIRE_HORN = 144,
            BLOOM_STEM = 145,
            SILK_SAND_DARK = 146, ORB_MOSS = 147, CODES = 164;

    /**
     * Writes are kept to y 1..250, while H is the per-column stride of the code array, so indexes
     * 0 and 251..255 of each column stay AIR.
     */
    public static final int MIN_Y = 1, MAX_Y = 250, H = 256;

    // -- the shared surface-level model -------------------------------------

    public static final int PLAIN_Y = 66, CANYON_FLOOR = 22, CANOPY_Y = 118,
            LATTICE_FLOOR = 38, STILL_Y = 72, AMBER_Y = 60;
    /** Radius of the ring of monoliths around the landing. */
    public static final double LANDING_RING_R = 34;

    // -- worldgen-style ground: noise stack per region -----------------------

    /** Plain: rolling base, a dish around the origin and ridged crests. */
    static double groundPlain(int x, int z) {
        // Horizontal distance from the world origin, computed in double so large coordinates
        // cannot overflow int.
        double d = Math.sqrt((double) x * x + (double) z * z);
        // Shallow bowl around the origin: -2.5 at d = 0, -1.25 at d = 30, and nothing from d = 60
        // outward.
        double dish = d < 60 ? -2.5 * (1 - d / 60) : 0;
        double crest = RealmNoise.ridge(x + z * 0.3, z - x * 0.3, 70, 7209);
        // Only the top of the ridge field counts: a crest value of 1 becomes (1 - 0.8) * 5 = 1,
        // and squared and scaled below it adds 7 blocks.
        crest = crest > 0.8 ? (crest - 0.8) * 5 : 0;
        // Base height PLAIN_Y, shifted by the fbm term scaled 10 and offset -5, plus the dish and
        // the squared crest so that crests rise sharply.
        return PLAIN_Y + RealmNoise.fbm(x, z, 90, 3, 7201) * 10 - 5
                + dish + crest * crest * 7;
    }
    static double groundAmber(int x, int z) {
        return AMBER_Y + RealmNoise.fbm(x, z, 70, 3, 7202) * 7 - 3;
    }
    static double groundCanyon(int x, int z) {
        // Canyon floor near CANYON_FLOOR, raised by up to 8 times the fbm value.
        double floor = CANYON_FLOOR + RealmNoise.fbm(x, z, 50, 3, 7203) * 8;
        double m = RealmNoise.fbm(x, z, 150, 3, 7204);
        // The mesa factor changes only while the large-scale noise m moves between 0.6 and 0.68,
        // which gives steep mesa walls.
        double mesa = QuantumRegions.smooth(0.6, 0.68, m);
        // Mesas sit 115 blocks plus a noisy 0..30 scale above the floor, weighted by the square
        // root of the mesa factor; a factor of 0.25 gives 0.5 of that height.
        return floor + Math.sqrt(mesa)
                * (115 + RealmNoise.fbm(x, z, 40, 2, 7205) * 30);
    }
    static double groundLattice(int x, int z) {
        return LATTICE_FLOOR + RealmNoise.fbm(x, z, 40, 2, 7206) * 4;
    }
    static double groundStill(int x, int z) {
        // Ridged noise above 0.9 raises a lip of up to 3 blocks when lip reaches 1 ((1 - 0.9) *
        // 30).
        double lip = RealmNoise.ridge(x, z, 30, 7208);
        return STILL_Y + RealmNoise.fbm(x, z, 110, 3, 7207) * 6 - 3
                + (lip > 0.9 ? (lip - 0.9) * 30 : 0);
    }

    /**
     * The region index is the position in the weight array, matching the QuantumRegion ordinal in
     * the case comments; indexes 0..4 are handled here and all others go to QuantumWilds.
     */
    static double groundOf(int region, int x, int z) {
        switch (region) {
            case 0: return groundAmber(x, z);     // QuantumRegion.AMBER_TENDRILS…
            case 1: return groundCanyon(x, z);    // VIOLET_CANYON
            case 2: return groundPlain(x, z);     // PRISMATIC_PLAIN
            case 3: return groundLattice(x, z);   // LATTICE_VOID
            case 4: return groundStill(x, z);     // STILL_HOUR
            default: return QuantumWilds.groundOf(region, x, z);
        }
    }

    /** Pure blend of the region grounds, before the biome layer. */
    static double rawGround(float[] w, int x, int z) {
        // Weights are sharpened with exponent 2.5 before blending, which narrows the transition
        // bands between regions.
        double[] s = QuantumRegions.sharpened(w, 2.5);
        double g = 0;
        // Regions whose sharpened weight is 0.001 or less are skipped, so their noise stacks are
        // never evaluated for this column.
        for (int i = 0; i < s.length; i++)
            if (s[i] > 0.001) g += s[i] * groundOf(i, x, z);
        return g;
    }

    /** Blended surface: the regions' shape, then the biome layer carves it. */
    static double ground(float[] w, int x, int z) {
        // QuantumWilds.shape gets the raw blend along with the original weights and may change the
        // height further.
        return QuantumWilds.shape(rawGround(w, x, z), w, x, z);
    }

    /** Clamped ground height of a column, computed without the chunk cache. */
    public static int groundEstimate(int x, int z) {
        // Uses the same weights, rounding and clamp as build, so for any column it matches the
        // height that the column's own chunk stores, without building or touching the cache.
        int g = (int) Math.round(ground(QuantumRegions.weights(x, z), x, z));
        // Clamped to [MIN_Y + 2, MAX_Y - 20], that is [3, 230], so at least 20 blocks of headroom
        // stay under the build limit.
        return Math.max(MIN_Y + 2, Math.min(MAX_Y - 20, g));
    }

    // -- per-chunk cache ----------------------------------------------------

    private static final class Cached { int cx = Integer.MIN_VALUE, cz = Integer.MIN_VALUE;
        /**
         * Holds one chunk per thread: its coordinates, its code array and its clamped ground
         * heights. The MIN_VALUE coordinates make sure the first lookup builds.
         */
        byte[] codes; int[] ground = new int[256]; }
    /**
     * Thread-local, so concurrent generator threads never share or overwrite each other's cached
     * chunk.
     */
    private static final ThreadLocal<Cached> CACHE = ThreadLocal.withInitial(Cached::new);

    /** Block code at a world coordinate; builds and caches its chunk. */
    public static int at(int x, int y, int z) {
        // Out-of-range heights return AIR at once and never trigger a chunk build.
        if (y < MIN_Y || y > MAX_Y) return AIR;
        // The arithmetic shift floors negative coordinates, so x = -1 falls in chunk -1, not chunk
        // 0.
        byte[] c = chunk(x >> 4, z >> 4);
        // x & 15 yields local 0..15 even for negative x (-1 gives 15). The & 0xFF turns the signed
        // byte back into a code of 0..255.
        return c[(((x & 15) * 16 + (z & 15)) * H + y)] & 0xFF;
    }

    public static byte[] chunk(int cx, int cz) {
        Cached c = CACHE.get();
        // Rebuilds only when the requested chunk differs from the cached one. Alternating between
        // two chunks on one thread therefore rebuilds on every call.
        if (c.cx != cx || c.cz != cz || c.codes == null) {
            c.cx = cx; c.cz = cz;
            // build returns a new array each time, so an array returned earlier keeps its chunk's
            // contents. The ground array, however, is reused and overwritten in place.
            c.codes = build(cx, cz, c.ground);
        }
        return c.codes;
    }

    /**
     * Returns the clamped ground height from before the feature passes; it does not drop where
     * basins, lumen spots or pads removed the top block.
     */
    public static int groundY(int x, int z) {
        chunk(x >> 4, z >> 4);
        return CACHE.get().ground[(x & 15) * 16 + (z & 15)];
    }

    // -- column builder -----------------------------------------------------

    static void set(byte[] c, int lx, int y, int lz, int code) {
        // Writes outside the chunk's local range or the y limits are silently dropped. This is
        // what lets features anchored in a neighbouring chunk draw only their overlapping part.
        if (y < MIN_Y || y > MAX_Y || lx < 0 || lx > 15 || lz < 0 || lz > 15) return;
        c[(lx * 16 + lz) * H + y] = (byte) code;
    }

    /**
     * Like set, but leaves any non-air block in place, so decorations placed with it never cut
     * into terrain or earlier features.
     */
    static void setIfAir(byte[] c, int lx, int y, int lz, int code) {
        if (y < MIN_Y || y > MAX_Y || lx < 0 || lx > 15 || lz < 0 || lz > 15) return;
        int i = (lx * 16 + lz) * H + y;
        if (c[i] == AIR) c[i] = (byte) code;
    }

    /**
     * Reads outside the chunk or the y limits report AIR.
     */
    static int get(byte[] c, int lx, int y, int lz) {
        if (y < MIN_Y || y > MAX_Y || lx < 0 || lx > 15 || lz < 0 || lz > 15) return AIR;
        return c[(lx * 16 + lz) * H + y] & 0xFF;
    }

    /**
     * Takes long coordinates so callers can add large offsets to cell indices, as the lattice pass
     * does with gy * 977.
     */
    static double h(long cellX, long cellZ, long seed) {
        return RealmNoise.hash(cellX, cellZ, seed);
    }

    /**
     * The order of passes matters: later set calls overwrite earlier blocks, while setIfAir calls
     * only fill what is still air. The landing and rift rings run last so their clearing wins over
     * every earlier pass.
     */
    static byte[] build(int cx, int cz, int[] groundOut) {
        // 256 heights for each of 256 columns, 65536 bytes, all AIR (0) at the start.
        byte[] c = new byte[H * 16 * 16];
        int x0 = cx << 4, z0 = cz << 4;
        // Per-column working set, kept for the feature passes.
        float[][] ws = new float[256][];
        // Dominant region of each column; it is filled in here but not read later in this method.
        QuantumRegion[] dom = new QuantumRegion[256];

        for (int lx = 0; lx < 16; lx++)
            for (int lz = 0; lz < 16; lz++) {
                int x = x0 + lx, z = z0 + lz, i = lx * 16 + lz;
                float[] w = QuantumRegions.weights(x, z);
                ws[i] = w;
                // Computed and clamped exactly as in groundEstimate, so cached heights agree with
                // estimates taken from other chunks.
                int g = (int) Math.round(ground(w, x, z));
                g = Math.max(MIN_Y + 2, Math.min(MAX_Y - 20, g));
                groundOut[i] = g;
                // The single region used for surface materials comes from a dithered choice among
                // the weights.
                QuantumRegion r = QuantumRegions.dithered(w, x, z);
                dom[i] = r;
                column(c, lx, lz, x, z, g, r, w);
                // The extra column pass runs for regions ordered after STILL_HOUR, and for any
                // column with a nonzero PROBABILITY_SEA weight, so it can reshape columns of the
                // first five regions near the sea.
                if (r.ordinal() > QuantumRegion.STILL_HOUR.ordinal() || w[QuantumRegion.PROBABILITY_SEA.ordinal()] > 0f)
                    QuantumWilds.column(c, lx, lz, x, z, g, r, w);
            }

        // The realm's own feature passes: tendrils, canopy, islands, pillars, lattices, stills and
        // plain spires, each reaching into neighbouring cells.
        tendrils(c, x0, z0);
        canopy(c, x0, z0, ws, groundOut);
        islands(c, x0, z0);
        pillars(c, x0, z0);
        lattices(c, x0, z0);
        stills(c, x0, z0, groundOut);
        plainSpires(c, x0, z0, groundOut, ws);
        // Feature passes of the other realm parts.
        QuantumWilds.structures(c, x0, z0, groundOut, ws);
        QuantumOutskirts.structures(c, x0, z0, groundOut, ws);
        QuantumBiomeLands.structures(c, x0, z0, groundOut, ws);
        QuantumFlora.structures(c, x0, z0, groundOut, ws);
        QuantumNanites.structures(c, x0, z0, groundOut, ws);
        // Camps, then settlements, then the flying islands.
        QuantumCamps.sweep(c, x0, z0, groundOut);
        QuantumSettlements.build(c, x0, z0, groundOut);
        QuantumIslands.raster(c, x0, z0, groundOut);
        // The landing comes after camps, settlements and islands, so its clearing of up to 12
        // blocks above the pad removes anything those placed there.
        landing(c, x0, z0, groundOut);
        // Rift rings run last of all and overwrite even the landing pad where the two meet.
        riftRings(c, x0, z0, groundOut);
        return c;
    }

    /**
     * Fills y = MIN_Y..g. The top five layers (depth 0..4) use region materials and everything
     * deeper is body stone.
     */
    private static void column(byte[] c, int lx, int lz, int x, int z, int g, QuantumRegion r, float[] w) {
        for (int y = MIN_Y; y <= g; y++) {
            int depth = g - y, b;
            // At a ground of 70, y = 65 has depth 5 and is body, while y = 66..70 are the region's
            // surface layers.
            if (depth > 4) { // body
                // Violet crystal veins run through high canyon mesas (ground above 62). The ridge
                // sample is skewed by y so that the veins slant.
                b = (r == QuantumRegion.VIOLET_CANYON && g > 62
                        && RealmNoise.ridge(x + y * 0.35, z - y * 0.2, 16, 7217) > 0.94)
                        ? VIOLET_CRYSTAL : VOID_SLATE;
                set(c, lx, y, lz, b);
                continue;
            }
            // Regions outside these five get VOID_SLATE surface layers here; QuantumWilds.column
            // may replace them afterwards.
            switch (r) {
                case AMBER_TENDRILS:
                    b = depth == 0 && RealmNoise.ridge(x, z, 30, 7211) > 0.86 ? EMBER_CORE : EMBER_CRUST;
                    break;
                case PRISMATIC_PLAIN:
                    b = depth == 0 && RealmNoise.fbm(x, z, 9, 2, 7210) > 0.74 ? PRISM_CRYSTAL : PRISM_CRUST;
                    break;
                case VIOLET_CANYON:
                    // Mesa tops (ground above 62) are floatstone with about 5% hashed crystal at
                    // the surface, while low canyon floors use slate with rare crystal ridges.
                    if (g > 62) b = depth == 0 && h(x, z, 7212) < 0.05 ? VIOLET_CRYSTAL : FLOATSTONE;
                    else b = depth == 0 && RealmNoise.ridge(x, z, 12, 7213) > 0.955 ? VIOLET_CRYSTAL : VOID_SLATE;
                    break;
                case LATTICE_VOID:
                    // Only the top block of a lattice column is lattice material; the four layers
                    // below are slate.
                    b = depth == 0 ? (h(x, z, 7214) < 0.07 ? LATTICE : LATTICE_FRAME) : VOID_SLATE;
                    break;
                case STILL_HOUR:
                    // Frozen shard patches reach down to depth 3, so they show in cut faces as
                    // well as on the top.
                    b = depth <= 3 && RealmNoise.fbm(x, z, 6, 2, 7215) > 0.8 ? FROZEN_SHARD : TIMEGLASS;
                    break;
                default: b = VOID_SLATE;
            }
            set(c, lx, y, lz, b);
        }
        // Plain: sunken lumen spots.
        if (r == QuantumRegion.PRISMATIC_PLAIN
                && RealmNoise.fbm(x, z, 24, 2, 7216) > 0.76) {
            set(c, lx, g, lz, AIR);
            set(c, lx, g - 1, lz, LUMEN);
        }
    }

    // -- tendrils (sprawling arcs) ------------------------------------------

    private static final int TENDRIL_CELL = 11;

    /**
     * Each 11-block cell may root one arc-shaped tendril. Cells within 16 blocks of the chunk are
     * scanned, so arcs rooted outside still draw their overlapping part.
     */
    private static void tendrils(byte[] c, int x0, int z0) {
        int reach = 16;
        for (int gx = Math.floorDiv(x0 - reach, TENDRIL_CELL); gx <= Math.floorDiv(x0 + 15 + reach, TENDRIL_CELL); gx++)
         for (int gz = Math.floorDiv(z0 - reach, TENDRIL_CELL); gz <= Math.floorDiv(z0 + 15 + reach, TENDRIL_CELL); gz++) {
            // Cells whose hash is above 0.6 carry no tendril.
            if (h(gx, gz, 7220) > 0.6) continue;
            // The base is offset from the cell corner by 1 plus 9 times a hash, which keeps roots
            // away from the shared cell edges.
            int bx = gx * TENDRIL_CELL + 1 + (int) (h(gx, gz, 7221) * 9);
            int bz = gz * TENDRIL_CELL + 1 + (int) (h(gx, gz, 7222) * 9);
            float[] w = QuantumRegions.weights(bx, bz);
            if (w[QuantumRegion.AMBER_TENDRILS.ordinal()] < 0.55) continue;
            // The base height is computed from the noise directly, unclamped, because the base
            // column may lie outside this chunk's ground array.
            int gy = (int) Math.round(ground(w, bx, bz));

            // theta sets the arc's horizontal direction; end is the arc angle, 0.7..1.05 of pi, so
            // the tendril curls over and may bend back down.
            double theta = h(gx, gz, 7223) * Math.PI * 2;
            double stem = 3 + h(gx, gz, 7224) * 5;
            double radius = 3.5 + h(gx, gz, 7225) * 4.5;
            double end = Math.PI * (0.7 + h(gx, gz, 7226) * 0.35);
            boolean big = h(gx, gz, 7227) < 0.25;
            // About a quarter of the tendrils, those with a hash under 0.25, get a stem 3 blocks
            // longer and a radius 2.5 larger.
            if (big) { stem += 3; radius += 2.5; }

            double dx = Math.cos(theta), dz = Math.sin(theta);
            // Path length is the vertical stem plus the arc length radius * end.
            double total = stem + radius * end;
            // About three samples per block of path, so consecutive samples never skip a voxel and
            // the tendril stays connected.
            int steps = (int) (total * 3) + 2;
            for (int i = 0; i <= steps; i++) {
                double t = total * i / steps, px, pz, py;
                // The first stretch is a straight vertical stem rising from one block above
                // ground.
                if (t < stem) { px = bx + 0.5; pz = bz + 0.5; py = gy + 1 + t; }
                else {
                    double phi = (t - stem) / radius;
                    // Along the arc the horizontal offset is radius * (1 - cos phi) and the rise
                    // is radius * sin phi. At phi = pi/2 the point is radius out and radius above
                    // the stem top.
                    px = bx + 0.5 + dx * radius * (1 - Math.cos(phi));
                    pz = bz + 0.5 + dz * radius * (1 - Math.cos(phi));
                    py = gy + 1 + stem + radius * Math.sin(phi);
                }
                int ix = (int) Math.floor(px), iy = (int) Math.floor(py), iz = (int) Math.floor(pz);
                // The last six samples (i from steps - 5 to steps) use the tip code.
                boolean tip = i > steps - 6;
                int code = tip ? TENDRIL_TIP : TENDRIL;
                // Arc points are written only into air and only inside this chunk, so terrain and
                // earlier blocks survive.
                setIfAir(c, ix - x0, iy, iz - z0, code);
                // Big tendrils thicken the lower 70% of the stem with its four horizontal
                // neighbours.
                if (big && t < stem * 0.7) {
                    setIfAir(c, ix - x0 + 1, iy, iz - z0, TENDRIL);
                    setIfAir(c, ix - x0 - 1, iy, iz - z0, TENDRIL);
                    setIfAir(c, ix - x0, iy, iz - z0 + 1, TENDRIL);
                    setIfAir(c, ix - x0, iy, iz - z0 - 1, TENDRIL);
                }
            }
        }

        // Tufts: small tendrils scattered where amber dominates.
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int x = x0 + lx, z = z0 + lz;
            double r = h(x, z, 7228);
            // Tufts grow in columns with a hash under 0.018 and an amber weight above 0.5.
            if (r >= 0.018) continue;
            float[] w = QuantumRegions.weights(x, z);
            if (w[QuantumRegion.AMBER_TENDRILS.ordinal()] <= 0.5) continue;
            int gy = (int) Math.round(ground(w, x, z));
            // 1 to 3 blocks tall, the top one a tip.
            int n = 1 + (int) (h(x, z, 7229) * 3);
            for (int y = 1; y <= n; y++)
                setIfAir(c, lx, gy + y, lz, y == n ? TENDRIL_TIP : TENDRIL);
        }
    }

    // -- canopy (ember shelf far overhead) ----------------------------------

    private static void canopy(byte[] c, int x0, int z0, float[][] ws, int[] ground) {
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int x = x0 + lx, z = z0 + lz, i = lx * 16 + lz;
            float wa = ws[i][QuantumRegion.AMBER_TENDRILS.ordinal()];
            // The canopy appears only where the amber weight is at least 0.4.
            if (wa < 0.4) continue;
            double hole = RealmNoise.fbm(x, z, 46, 3, 7230);
            double edge = (wa - 0.4) / 0.35;
            // The hole threshold grows from 0.4 at weight 0.4 to 0.62 at weight 0.75 and above, so
            // the shelf is full of holes near its edge and mostly solid inside amber.
            if (hole > 0.4 + Math.min(1, edge) * 0.22) continue;
            // The shelf bottom wanders within about 7 blocks of CANOPY_Y and its thickness is 3
            // plus up to 7.
            int bottom = CANOPY_Y + (int) (RealmNoise.fbm(x, z, 70, 2, 7231) * 14 - 7);
            int thick = 3 + (int) (RealmNoise.fbm(x, z, 30, 2, 7232) * 7);
            // Ridge values above 0.82 mark glowing cracks.
            boolean crack = RealmNoise.ridge(x, z, 22, 7233) > 0.82;
            for (int y = bottom; y < bottom + thick; y++) {
                // The bottom layer is ember core in cracks and cinder elsewhere, the top layer is
                // crust, and in cracks the second layer is also ember core.
                int code = y == bottom ? (crack ? EMBER_CORE : CINDER)
                        : (y == bottom + thick - 1 ? EMBER_CRUST : (crack && y < bottom + 2 ? EMBER_CORE : CINDER));
                // Shelf blocks are written only more than 6 above the column's ground, so high
                // terrain such as mesas is not buried in canopy.
                if (y > ground[i] + 6) set(c, lx, y, lz, code);
            }
            // About 5% of columns hang a drip of 2 to 7 blocks below the shelf. Drips with a hash
            // under 0.02 end in ember core, and no drip comes within 4 blocks of the ground.
            double s = h(x, z, 7234);
            if (s < 0.05) {
                int len = 2 + (int) (h(x, z, 7235) * 6);
                for (int k = 1; k <= len; k++)
                    if (bottom - k > ground[i] + 4)
                        set(c, lx, bottom - k, lz, k == len && s < 0.02 ? EMBER_CORE : CINDER);
            }
        }
    }

    // -- islands (floating, tapered, crystal-capped) ------------------------

    private static final int ISLAND_CELL = 40;

    /**
     * Each 40-block cell may hold one floating island centred in the violet canyon. The 24-block
     * reach lets islands from neighbouring cells draw into this chunk.
     */
    private static void islands(byte[] c, int x0, int z0) {
        int reach = 24;
        for (int gx = Math.floorDiv(x0 - reach, ISLAND_CELL); gx <= Math.floorDiv(x0 + 15 + reach, ISLAND_CELL); gx++)
         for (int gz = Math.floorDiv(z0 - reach, ISLAND_CELL); gz <= Math.floorDiv(z0 + 15 + reach, ISLAND_CELL); gz++) {
            // Cells with a hash above 0.85 are empty.
            if (h(gx, gz, 7240) > 0.85) continue;
            // Centres are offset 4 plus up to 32 blocks inside the cell.
            double sx = gx * ISLAND_CELL + 4 + h(gx, gz, 7241) * 32;
            double sz = gz * ISLAND_CELL + 4 + h(gx, gz, 7242) * 32;
            float[] w = QuantumRegions.weights(sx, sz);
            if (w[QuantumRegion.VIOLET_CANYON.ordinal()] < 0.6) continue;

            // Island centre heights run from 78 up to 78 + 85.
            double cy = 78 + h(gx, gz, 7243) * 85;
            // Hashes under 0.15 give large islands with a radius of 18..28 instead of 5..16.
            double rx = h(gx, gz, 7264) < 0.15 ? 18 + h(gx, gz, 7244) * 10
                    : 5 + h(gx, gz, 7244) * 11;
            // The second radius is 0.6..1.2 times the first, which makes the outline elliptical.
            double rz = rx * (0.6 + h(gx, gz, 7245) * 0.6);
            double topH = 1.5 + h(gx, gz, 7246) * 3, depth = rx * (0.9 + h(gx, gz, 7247) * 0.8);
            // ca rotates the ellipse by up to pi, and its sine and cosine are used to turn offsets
            // into the island's own axes.
            double ca = h(gx, gz, 7248) * Math.PI;
            double cs = Math.sin(ca), cc = Math.cos(ca);
            boolean tree = h(gx, gz, 7249) < 0.3;
            int tx = (int) (sx + (h(gx, gz, 7250) - 0.5) * rx);
            int tz = (int) (sz + (h(gx, gz, 7251) - 0.5) * rz);

            for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                int x = x0 + lx, z = z0 + lz;
                double dx = x + 0.5 - sx, dz = z + 0.5 - sz;
                double ux = dx * cc - dz * cs, uz = dx * cs + dz * cc;
                // Normalized elliptical distance: 0 at the centre and 1 on the outline.
                double d = Math.sqrt(ux / rx * (ux / rx) + uz / rz * (uz / rz));
                // Value noise wobbles the distance by up to about 15% either way, seeded per cell
                // so each island's edge differs.
                d *= 1 + 0.3 * (RealmNoise.value(x, z, 7, 7252 + gx * 31L + gz) - 0.5);
                if (d >= 1) continue;
                // The top is a shallow dome, up to topH above cy at the centre and flat at the
                // edge.
                int top = (int) Math.round(cy + topH * (1 - d * d));
                // The underside hangs down to about depth below cy at the centre and tapers to the
                // edge through the 0.6 power; at d = 0.5 that factor is about 0.66.
                int bottom = (int) Math.round(cy - depth * Math.pow(1 - d, 0.6)
                        * (0.8 + 0.4 * RealmNoise.value(x, z, 5, 7253)));
                for (int y = bottom; y <= top; y++) {
                    // Top blocks turn to crystal for about 12% of columns, and blocks in the
                    // bottom two layers turn to crystal by a per-block hash.
                    int code = y == top && h(x, z, 7254) < 0.12 ? VIOLET_CRYSTAL
                            : (y < bottom + 2 && h(x, y, 7255) < 0.3 ? VIOLET_CRYSTAL : FLOATSTONE);
                    set(c, lx, y, lz, code);
                }
                // About 7% of island columns grow a spike of 1 to 3 crystals.
                double k = h(x, z, 7256);
                if (k < 0.07) {
                    int n = 1 + (int) (h(x, z, 7257) * 3);
                    for (int y = 1; y <= n; y++) setIfAir(c, lx, top + y, lz, VIOLET_CRYSTAL);
                }
                // Tree islands grow a 3x3 crystal cluster: the centre column is 7 tall and the
                // other eight are 3 to 5.
                if (tree && Math.abs(x - tx) <= 1 && Math.abs(z - tz) <= 1) {
                    int n = (x == tx && z == tz) ? 7 : 3 + (int) (h(x, z, 7258) * 3);
                    for (int y = 1; y <= n; y++) setIfAir(c, lx, top + y, lz, VIOLET_CRYSTAL);
                }
            }
        }
        // Loose floatstone: rare small chunks scattered through the canyon air.
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int x = x0 + lx, z = z0 + lz;
            // Loose floatstone appears in columns with a hash under 0.012 and a canyon weight
            // above 0.6.
            if (h(x, z, 7259) >= 0.012) continue;
            float[] w = QuantumRegions.weights(x, z);
            if (w[QuantumRegion.VIOLET_CANYON.ordinal()] <= 0.6) continue;
            // Heights run from 60 up to 60 + 120.
            int y = 60 + (int) (h(x, z, 7260) * 120);
            setIfAir(c, lx, y, lz, FLOATSTONE);
            if (h(x, z, 7261) < 0.5)
                setIfAir(c, lx, y + 1, lz, h(x, z, 7262) < 0.3 ? VIOLET_CRYSTAL : FLOATSTONE);
            // setIfAir drops the side block when lx is 15, so these bits never cross the chunk's
            // east edge.
            if (h(x, z, 7263) < 0.3) setIfAir(c, lx + 1, y, lz, FLOATSTONE);
        }
    }

    // -- PILLARS (wobbling plasma columns) -----------------------------------

    public static final int PILLAR_CELL = 150;

    /** Pillar anchors near a chunk: {x, z, phase}. */
    public static List<int[]> pillarsNear(int x0, int z0, int reach) {
        List<int[]> out = new ArrayList<>();
        // One candidate per 150-block cell; reach widens the chunk's own span on every side.
        for (int gx = Math.floorDiv(x0 - reach, PILLAR_CELL); gx <= Math.floorDiv(x0 + 15 + reach, PILLAR_CELL); gx++)
         for (int gz = Math.floorDiv(z0 - reach, PILLAR_CELL); gz <= Math.floorDiv(z0 + 15 + reach, PILLAR_CELL); gz++) {
            // Cells with a hash above 0.7 have no pillar.
            if (h(gx, gz, 7270) > 0.7) continue;
            // The anchor lies 20 plus up to 110 blocks into the cell.
            int sx = gx * PILLAR_CELL + 20 + (int) (h(gx, gz, 7271) * 110);
            int sz = gz * PILLAR_CELL + 20 + (int) (h(gx, gz, 7272) * 110);
            float[] w = QuantumRegions.weights(sx, sz);
            if (w[QuantumRegion.VIOLET_CANYON.ordinal()] < 0.7) continue;
            // The third value is the phase, stored as an integer 0..999, which pillarAt turns back
            // into radians.
            out.add(new int[] { sx, sz, (int) (h(gx, gz, 7273) * 1000) });
        }
        return out;
    }

    /** Axis position {x, z} at height y. */
    public static double[] pillarAt(int[] p, double y) {
        // The phase maps 0..999 onto a full turn, so pillars in different cells sway out of step.
        double phase = (p[2] / 1000.0) * Math.PI * 2;
        // The axis sways up to 4 blocks on each horizontal axis, with periods of 2 * pi * 19
        // (about 119) and 2 * pi * 23 (about 145) blocks, so the sway never repeats exactly.
        return new double[] { p[0] + 0.5 + 4 * Math.sin(y / 19 + phase),
                p[1] + 0.5 + 4 * Math.cos(y / 23 + phase) };
    }

    private static void pillars(byte[] c, int x0, int z0) {
        // Only anchors within 8 blocks of the chunk are drawn.
        for (int[] p : pillarsNear(x0, z0, 8)) {
            // The pillar runs from y = 2 to 246, nearly the full build height.
            for (int y = 2; y <= 246; y++) {
                double[] at = pillarAt(p, y);
                // The radius pulses between 2.6 and 4.2 as y changes.
                double r = 3.4 + 0.8 * Math.sin(y * 0.37);
                int ix0 = (int) Math.floor(at[0] - r), ix1 = (int) Math.floor(at[0] + r);
                int iz0 = (int) Math.floor(at[1] - r), iz1 = (int) Math.floor(at[1] + r);
                for (int x = ix0; x <= ix1; x++) for (int z = iz0; z <= iz1; z++) {
                    double dx = x + 0.5 - at[0], dz = z + 0.5 - at[1];
                    double d = Math.sqrt(dx * dx + dz * dz);
                    // The plasma core is written with set and overwrites terrain, islands and
                    // earlier features.
                    if (d < r) set(c, x - x0, y, z - z0, PLASMA);
                    else if (d < r + 2.2) {
                        // The 2.2-block band around the core removes floatstone, and tops exposed
                        // slate with crystal in about half the columns.
                        int cur = get(c, x - x0, y, z - z0);
                        // Crystal goes only on slate that has air directly above it.
                        if (cur == FLOATSTONE) set(c, x - x0, y, z - z0, AIR);
                        else if (cur == VOID_SLATE && get(c, x - x0, y + 1, z - z0) == AIR
                                && h(x, z, 7274) < 0.5)
                            set(c, x - x0, y + 1, z - z0, VIOLET_CRYSTAL);
                    }
                }
            }
        }
    }

    // -- LATTICES (frame structures) -----------------------------------------

    public static final int LATTICE_CELL = 14;

    /** Lattice anchors near a chunk: {x, y, z, size, kind, node}. */
    public static List<int[]> latticesNear(int x0, int z0, int reach) {
        List<int[]> out = new ArrayList<>();
        for (int gx = Math.floorDiv(x0 - reach, LATTICE_CELL); gx <= Math.floorDiv(x0 + 15 + reach, LATTICE_CELL); gx++)
         for (int gz = Math.floorDiv(z0 - reach, LATTICE_CELL); gz <= Math.floorDiv(z0 + 15 + reach, LATTICE_CELL); gz++) {
            // One column of lattice candidates per 14-block cell, placed 2 plus up to 10 blocks
            // into the cell.
            int sx = gx * LATTICE_CELL + 2 + (int) (h(gx, gz, 7280) * 10);
            int sz = gz * LATTICE_CELL + 2 + (int) (h(gx, gz, 7281) * 10);
            float[] w = QuantumRegions.weights(sx, sz);
            // The region check uses the un-jittered point, while the stored centre is later
            // shifted by up to 3 blocks.
            if (w[QuantumRegion.LATTICE_VOID.ordinal()] < 0.55) continue;
            // Vertical levels 3..12 use the same 14-block cell size, so centres span y from about
            // 44 up to about 180.
            for (int gy = 3; gy <= 12; gy++) {
                // s shifts the hash inputs per level, so each level of the same column decides on
                // its own.
                long s = gy * 977L;
                // A level holds a lattice only when its hash is at most 0.42.
                if (h(gx + s, gz - s, 7282) > 0.42) continue;
                int cy = gy * LATTICE_CELL + 2 + (int) (h(gx + s, gz, 7283) * 10);
                int size = 2 + (int) (h(gx, gz + s, 7284) * 6);
                // Sizes 2..3 give kind 0, 4..5 kind 1 and 6..7 kind 2.
                int kind = size <= 3 ? 0 : (size <= 5 ? 1 : 2);
                // Only lattices of size 4 or more can carry a node, and only for a hash under
                // 0.16.
                int node = h(gx + s, gz + s, 7285) < 0.16 && size >= 4 ? 1 : 0;
                // The horizontal jitter is seeded with gy, so stacked lattices in one column do
                // not line up.
                out.add(new int[] { sx + (int) ((h(gx, gz, 7286 + gy) - 0.5) * 6), cy,
                        sz + (int) ((h(gx, gz, 7287 + gy) - 0.5) * 6), size, kind, node });
            }
        }
        return out;
    }

    /** Lattices holding a lumen node: {x, y, z, size + 6}. */
    public static List<int[]> latticeNodes(int x0, int z0, int reach) {
        List<int[]> out = new ArrayList<>();
        // Keeps only lattices whose node flag is set and returns their centre, with the fourth
        // value set to the size plus 6.
        for (int[] l : latticesNear(x0, z0, reach))
            if (l[5] == 1) out.add(new int[] { l[0], l[1], l[2], l[3] + 6 });
        return out;
    }

    private static void lattices(byte[] c, int x0, int z0) {
        // Anchors within 10 blocks of the chunk are drawn.
        for (int[] l : latticesNear(x0, z0, 10)) {
            int s = l[3], half = s / 2;
            // The cube spans from centre - half for s blocks; for even sizes the centre sits one
            // past the middle. Size 4 at x = 10 spans 8..11.
            int ax = l[0] - half, ay = l[1] - half, az = l[2] - half;
            for (int x = ax; x < ax + s; x++) for (int z = az; z < az + s; z++) for (int y = ay; y < ay + s; y++) {
                // ex counts the axes on which a voxel lies on a cube face: 3 for a corner, 2 for
                // an edge, 1 for a face and 0 inside.
                int ex = (x == ax || x == ax + s - 1 ? 1 : 0) + (y == ay || y == ay + s - 1 ? 1 : 0)
                        + (z == az || z == az + s - 1 ? 1 : 0);
                // Kind 0 is solid, kind 1 has frame edges with lattice panels, and kind 2 is an
                // open frame. For node lattices the lumen sits on the exact centre, which is
                // inside the cube for every size of 4 or more.
                int code;
                if (l[4] == 0) code = LATTICE;                       // small: solid
                else if (ex >= 2) code = LATTICE_FRAME;               // edges
                else if (ex == 1 && l[4] == 1) code = LATTICE;        // mid-size: panelled faces
                else code = (l[5] == 1 && x == l[0] && y == l[1] && z == l[2]) ? LUMEN : AIR;
                // Air codes are skipped and the others go in with setIfAir, so a lattice never
                // hollows out or overwrites existing blocks.
                if (code != AIR) setIfAir(c, x - x0, y, z - z0, code);
            }
            // a dotted column rising above
            if (h(l[0], l[2], 7288 + l[1]) < 0.5) {
                // Half the lattices raise a dotted column of blocks every 2, starting 2 above the
                // top face and going up to len (5..13) above it.
                int len = 5 + (int) (h(l[0], l[1], 7289) * 9);
                for (int k = 2; k <= len; k += 2)
                    setIfAir(c, l[0] - x0, ay + s + k, l[2] - z0, LATTICE);
            }
        }
    }

    // -- STILLS (still hour geometry) ----------------------------------------

    private static final int STILL_CELL = 36;

    private static void stills(byte[] c, int x0, int z0, int[] ground) {
        int reach = 10;
        // Each 36-block cell may hold one still-hour ring. The 10-block reach picks up rings whose
        // centre lies just outside the chunk.
        for (int gx = Math.floorDiv(x0 - reach, STILL_CELL); gx <= Math.floorDiv(x0 + 15 + reach, STILL_CELL); gx++)
         for (int gz = Math.floorDiv(z0 - reach, STILL_CELL); gz <= Math.floorDiv(z0 + 15 + reach, STILL_CELL); gz++) {
            // Cells with a hash above 0.55 are empty.
            if (h(gx, gz, 7290) > 0.55) continue;
            // Centres lie 8 plus up to 20 blocks into the cell.
            int sx = gx * STILL_CELL + 8 + (int) (h(gx, gz, 7291) * 20);
            int sz = gz * STILL_CELL + 8 + (int) (h(gx, gz, 7292) * 20);
            float[] w = QuantumRegions.weights(sx, sz);
            if (w[QuantumRegion.STILL_HOUR.ordinal()] < 0.6) continue;
            // Ground at the centre comes from noise, because the centre may lie outside this
            // chunk.
            int gy = (int) Math.round(ground(w, sx, sz));

            // Ring radius 3.5..7.5, hung 4 to 7 blocks above the centre's ground, with 6 to 11
            // drops.
            double r = 3.5 + h(gx, gz, 7293) * 4;
            int ringY = gy + 4 + (int) (h(gx, gz, 7294) * 4);
            int drops = 6 + (int) (h(gx, gz, 7295) * 6);

            // Scans the ring's bounding square; setIfAir drops the cells outside this chunk.
            for (int x = (int) (sx - r - 1); x <= sx + r + 1; x++)
             for (int z = (int) (sz - r - 1); z <= sz + r + 1; z++) {
                double d = Math.hypot(x + 0.5 - (sx + 0.5), z + 0.5 - (sz + 0.5));
                // Ring cells lie within 0.75 of the radius and are two layers thick; the lower
                // layer is a hashed mix of timeglass and shard.
                if (Math.abs(d - r) < 0.75) {
                    setIfAir(c, x - x0, ringY, z - z0, TIMEGLASS);
                    setIfAir(c, x - x0, ringY - 1, z - z0,
                            h(x, z, 7296) < 0.5 ? TIMEGLASS : FROZEN_SHARD);
                } else if (d < r - 1 && d > 1.5 && x - x0 >= 0 && x - x0 < 16 && z - z0 >= 0 && z - z0 < 16) {
                    set(c, x - x0, ground[(x - x0) * 16 + (z - z0)], z - z0, AIR); // basin
                }
            }
            // Drops are spaced evenly around the ring and rotated as a whole by up to 6 radians
            // per cell.
            for (int i = 0; i < drops; i++) {
                double a = 2 * Math.PI * i / drops + h(gx, gz, 7297) * 6;
                int dx = (int) Math.round(sx + Math.cos(a) * r);
                int dz = (int) Math.round(sz + Math.sin(a) * r);
                // Each drop rises 1 to 4 blocks from the ring, capped with a shard; 40% also float
                // a shard 2 above the cap.
                int hgt = 1 + (int) (h(dx, dz, 7298) * 4);
                for (int y = 1; y <= hgt; y++)
                    setIfAir(c, dx - x0, ringY + y, dz - z0, y == hgt ? FROZEN_SHARD : TIMEGLASS);
                if (h(dx, dz, 7299) < 0.4)
                    setIfAir(c, dx - x0, ringY + hgt + 2, dz - z0, FROZEN_SHARD);
            }
            // The central jet rises 3 to 5 timeglass blocks from the ground, then a shard, a
            // two-block gap, and two more shards.
            int jet = 3 + (int) (h(gx, gz, 7300) * 3);
            for (int y = 1; y <= jet; y++) setIfAir(c, sx - x0, gy + y, sz - z0, TIMEGLASS);
            setIfAir(c, sx - x0, gy + jet + 1, sz - z0, FROZEN_SHARD);
            setIfAir(c, sx - x0, gy + jet + 4, sz - z0, FROZEN_SHARD);
            setIfAir(c, sx - x0, gy + jet + 5, sz - z0, FROZEN_SHARD);
        }
        // Frost ladders: dotted shard columns, rarely capped by a small cluster.
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int x = x0 + lx, z = z0 + lz;
            double hh = h(x, z, 7301);
            // Ladders grow in columns with a hash under 0.013 and a still weight above 0.6.
            if (hh >= 0.013) continue;
            float[] w = QuantumRegions.weights(x, z);
            if (w[QuantumRegion.STILL_HOUR.ordinal()] <= 0.6) continue;
            int g = ground[lx * 16 + lz];
            // Ladders run 6 to 17 blocks with a gap of 2 to 3 between blocks, starting 3 above the
            // ground.
            int len = 6 + (int) (h(x, z, 7302) * 12);
            int gap = 2 + (int) (h(x, z, 7303) * 2);
            for (int k = 3; k <= len; k += gap)
                setIfAir(c, lx, g + k, lz, h(x, k, 7304) < 0.35 ? TIMEGLASS : FROZEN_SHARD);
            // Columns with a hash under 0.0012, a subset of the ladders, get a cap cluster 4 above
            // the ladder's end.
            if (hh < 0.0012) {
                int by = g + len + 4;
                // The rule keeps a full 3x3 middle layer and a plus shape of 5 above and below, 19
                // blocks in all.
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = 0; dy <= 2; dy++)
                    if (Math.abs(dx) + Math.abs(dz) + (dy == 1 ? 0 : 1) <= 2)
                        setIfAir(c, lx + dx, by + dy, lz + dz, TIMEGLASS);
            }
        }
    }

    // -- SPIRES (crystal spires and monoliths) -------------------------------

    private static final int PLAIN_SPIRE_CELL = 48, PLAIN_SPIRE_REACH = 4;
    /**
     * Monoliths are kept more than 46 blocks from the origin, clear of the landing's own monolith
     * ring at radius 34.
     */
    private static final double SPIRE_HASH_THRESHOLD = 0.45, MONOLITH_RESERVE_R = 46;
    /**
     * Monolith anchors lie 6..42 blocks into their 48-block cell, so neighbouring monoliths stay
     * apart.
     */
    private static final int MONO_TOP_INSET = 6, MONO_TOP_SPREAD = PLAIN_SPIRE_CELL - 2 * MONO_TOP_INSET;
    private static final double FLOATSTONE_DENSE_R = 60, FLOATSTONE_DENSE_P = 0.012, FLOATSTONE_SPARSE_P = 0.006;

    /**
     * Crystal spires on the plain: short shard stacks per column, denser near
     * the origin, plus rare leaning, tapering monoliths.
     */
    private static void plainSpires(byte[] c, int x0, int z0,
                                    int[] ground, float[][] ws) {
        // Sparse spires proper.
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            // Spires need a plain weight of at least 0.55 in the column.
            int x = x0 + lx, z = z0 + lz, i = lx * 16 + lz;
            float wp = ws[i][QuantumRegion.PRISMATIC_PLAIN.ordinal()];
            if (wp < 0.55) continue;
            double r = h(x, z, 7310);
            double d = Math.sqrt((double) x * x + (double) z * z);
            // Inside 60 blocks of the origin the spawn chance doubles from 0.006 to 0.012.
            double dense = d < FLOATSTONE_DENSE_R ? FLOATSTONE_DENSE_P : FLOATSTONE_SPARSE_P;
            if (r >= dense) continue;
            int g = ground[i];
            // A fifth of the spires are tall (4 to 8 blocks) and the rest are 1 to 3.
            int n = h(x, z, 7319) < 0.2 ? 4 + (int) (h(x, z, 7311) * 5)
                    : 1 + (int) (h(x, z, 7311) * 3);
            for (int y = 1; y <= n; y++) setIfAir(c, lx, g + y, lz, PRISM_CRYSTAL);
            // 40% add crystals on the east and south sides at the first layer above ground; they
            // are dropped at the chunk edge.
            if (h(x, z, 7312) < 0.4) {
                setIfAir(c, lx + 1, g + 1, lz, PRISM_CRYSTAL);
                setIfAir(c, lx, g + 1, lz + 1, PRISM_CRYSTAL);
            }
        }
        // The monoliths: one per cell at most, none near the origin.
        for (int gx = Math.floorDiv(x0 - PLAIN_SPIRE_REACH, PLAIN_SPIRE_CELL);
             gx <= Math.floorDiv(x0 + 15 + PLAIN_SPIRE_REACH, PLAIN_SPIRE_CELL); gx++)
         for (int gz = Math.floorDiv(z0 - PLAIN_SPIRE_REACH, PLAIN_SPIRE_CELL);
              gz <= Math.floorDiv(z0 + 15 + PLAIN_SPIRE_REACH, PLAIN_SPIRE_CELL); gz++) {
            // Cells with a hash above 0.45 have no monolith.
            if (h(gx, gz, 7313) > SPIRE_HASH_THRESHOLD) continue;
            int sx = gx * PLAIN_SPIRE_CELL + MONO_TOP_INSET
                    + (int) (h(gx, gz, 7314) * MONO_TOP_SPREAD);
            int sz = gz * PLAIN_SPIRE_CELL + MONO_TOP_INSET
                    + (int) (h(gx, gz, 7315) * MONO_TOP_SPREAD);
            // Anchors closer than MONOLITH_RESERVE_R to the origin are skipped.
            if (Math.sqrt((double) sx * sx + (double) sz * sz) < MONOLITH_RESERVE_R)
                continue;
            float[] w = QuantumRegions.weights(sx, sz);
            if (w[QuantumRegion.PRISMATIC_PLAIN.ordinal()] < 0.6) continue;
            int gy = (int) Math.round(ground(w, sx, sz));
            // Height 9 to 18; the last hash sets the lean on the x axis.
            monolith(c, x0, z0, sx, sz, gy, 9 + (int) (h(gx, gz, 7316) * 10),
                    h(gx, gz, 7317));
        }
    }

    private static void monolith(byte[] c, int x0, int z0, int sx, int sz, int gy,
                                 int height, double lean) {
        // Leans are (hash - 0.5) * 0.25 blocks of sideways shift per layer, one for each
        // horizontal axis.
        double lx = (lean - 0.5) * 0.25, lz = (h(sx, sz, 7318) - 0.5) * 0.25;
        for (int y = 0; y <= height; y++) {
            // The first two layers keep radius 1.6, and then the radius shrinks linearly to 3.2 /
            // height + 0.2 at the top. At height 10, y = 6 gives 1.16.
            double r = y < 2 ? 1.6 : 1.6 * (1 - (double) (y - 2) / height) + 0.2;
            // The disc centre shifts by the lean times the layer, so the column slants.
            double px = sx + 0.5 + lx * y, pz = sz + 0.5 + lz * y;
            // Fills the disc's bounding box and keeps blocks within r of the leaning centre,
            // starting one above ground.
            for (int x = (int) Math.floor(px - r); x <= Math.floor(px + r); x++)
             for (int z = (int) Math.floor(pz - r); z <= Math.floor(pz + r); z++)
                if (Math.hypot(x + 0.5 - px, z + 0.5 - pz) <= r)
                    setIfAir(c, x - x0, gy + 1 + y, z - z0, PRISM_CRYSTAL);
        }
    }

    // -- landing plateau ------------------------------------------------------

    /** The spawn platform: a cleared pad with lumen rings, and a ring of monoliths around it. */
    private static void landing(byte[] c, int x0, int z0, int[] ground) {
        // Chunks with an x0 or z0 outside -76..60 skip the landing entirely.
        if (x0 > 60 || z0 > 60 || x0 < -76 || z0 < -76) return;
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int x = x0 + lx, z = z0 + lz;
            // Distances are measured from the world origin corner, so the four blocks around (0,
            // 0) are equally close.
            double d = Math.hypot(x + 0.5, z + 0.5);
            int g = ground[lx * 16 + lz];
            // Inside 6.5 the pad is cleared 12 blocks up. Lumen is laid in the core under 2.5 and
            // in a ring 4.9..6.1 out, with crust elsewhere.
            if (d < 6.5) {
                for (int y = g + 1; y <= g + 12; y++) set(c, lx, y, lz, AIR);
                set(c, lx, g, lz, d < 2.5 || Math.abs(d - 5.5) < 0.6
                        ? LUMEN : PRISM_CRUST);
            } else if (d < 9) {
                set(c, lx, g, lz, PRISM_CRUST);
                for (int y = g + 1; y <= g + 12; y++) set(c, lx, y, lz, AIR);
            }
        }
        // Eight monoliths at 34 blocks, offset by pi/8 so that none sits on an axis.
        for (int i = 0; i < 8; i++) {
            double a = 2 * Math.PI * i / 8 + Math.PI / 8;
            int sx = (int) Math.round(Math.cos(a) * LANDING_RING_R);
            int sz = (int) Math.round(Math.sin(a) * LANDING_RING_R);
            // Skips monoliths whose base lies more than 4 blocks outside this chunk, a margin for
            // their radius and lean.
            if (sx + 4 < x0 || sx - 4 > x0 + 15 || sz + 4 < z0 || sz - 4 > z0 + 15) continue;
            // groundEstimate gives the same clamped height the base column gets in its own chunk,
            // even when that chunk is not built.
            int gy = groundEstimate(sx, sz);
            // Heights alternate between 16 and 21. A lean of 0.5 removes the x lean, while the z
            // lean still comes from the hash.
            monolith(c, x0, z0, sx, sz, gy, 16 + (i % 2) * 5, 0.5);
        }
    }

    // -- RIFTS -----------------------------------------------------------------

    public static final int RIFT_CELL = 224;

    /**
     * Rift anchors {x, groundY, z} near a point: at most one per 224-cell, a
     * fixed one in the origin cell, the rest kept to plain and grove and away
     * from the chrono site, constructs, cities and pads.
     */
    public static List<int[]> riftsNear(int x, int z, int reach) {
        // Scans every 224-block cell overlapping the square of side 2 * reach around the point.
        List<int[]> out = new ArrayList<>();
        for (int gx = Math.floorDiv(x - reach, RIFT_CELL); gx <= Math.floorDiv(x + reach, RIFT_CELL); gx++)
         for (int gz = Math.floorDiv(z - reach, RIFT_CELL); gz <= Math.floorDiv(z + reach, RIFT_CELL); gz++) {
            int rx, rz;
            // The origin cell always has a rift at (196, 0), without the hash or any of the
            // placement checks.
            if (gx == 0 && gz == 0) { rx = 196; rz = 0; }
            else {
                // Other cells have a hash-based 40% chance of being skipped.
                if (h(gx, gz, 7320) > 0.6) continue;
                // Anchors lie 30 plus up to 164 blocks into the cell.
                rx = gx * RIFT_CELL + 30 + (int) (h(gx, gz, 7321) * 164);
                rz = gz * RIFT_CELL + 30 + (int) (h(gx, gz, 7322) * 164);
                float[] w = QuantumRegions.weights(rx, rz);
                // The plain and grove weights together must reach 0.7.
                if (w[QuantumRegion.PRISMATIC_PLAIN.ordinal()] + w[QuantumRegion.GILDED_GROVE.ordinal()] < 0.7) continue;
                // Keeps 1198 blocks from the chrono site, 400 from constructs, and clears cities
                // within 40 and pads within 20.
                if (QuantumLayout.chronoDist(rx, rz) < 1198 || QuantumLayout.constructDist(rx, rz) < 400) continue;
                if (QuantumLayout.cityAt(rx, rz, 40) != null) continue;
                if (QuantumSettlements.padNear(rx, rz, 20)) continue;
            }
            // The stored height is rounded but not clamped, unlike the cached ground.
            out.add(new int[] { rx, (int) Math.round(ground(QuantumRegions.weights(rx, rz), rx, rz)), rz });
        }
        return out;
    }

    /** Nearest rift anchor to a point within 448, or null. */
    public static int[] nearestRift(int x, int z) {
        int[] best = null; double bd = Double.MAX_VALUE;
        // A reach of 448, two cells, so the candidates cover the point's cell and its neighbours.
        for (int[] r : riftsNear(x, z, RIFT_CELL * 2)) {
            double d = Math.hypot(r[0] - x, r[2] - z);
            // Strict comparison keeps the first of two equally near rifts; null comes back when no
            // cell in range holds one.
            if (d < bd) { bd = d; best = r; }
        }
        return best;
    }

    /**
     * Rift ring: a cleared lumen core inside a crust ring, with crystal
     * spikes standing around it.
     */
    private static void riftRings(byte[] c, int x0, int z0, int[] ground) {
        // Queries around the chunk centre with reach 24, which covers rifts whose 6-block
        // footprint overlaps the chunk.
        for (int[] r : riftsNear(x0 + 8, z0 + 8, 24)) {
            int sx = r[0], sz = r[2], gy = r[1];
            // Scans the 13x13 square around the rift and keeps only the columns inside this chunk.
            for (int x = sx - 6; x <= sx + 6; x++) for (int z = sz - 6; z <= sz + 6; z++) {
                int lx = x - x0, lz = z - z0;
                if (lx < 0 || lx > 15 || lz < 0 || lz > 15) continue;
                // Measured from the rift block itself, so (2, 1) at 2.24 is core while (2, 2) at
                // 2.83 is crust.
                double d = Math.hypot(x - sx, z - sz);
                int g = ground[lx * 16 + lz];
                // Rift heights come from each column's cached ground, not from the stored anchor
                // height.
                if (d < 2.5) { set(c, lx, g, lz, LUMEN);
                    for (int y = g + 1; y <= g + 10; y++) set(c, lx, y, lz, AIR); }
                else if (d < 5.5) { set(c, lx, g, lz, PRISM_CRUST);
                    for (int y = g + 1; y <= g + 10; y++) set(c, lx, y, lz, AIR); }
            }
            // Seven spikes on a radius of 5, inside the crust ring.
            for (int i = 0; i < 7; i++) {
                double a = 2 * Math.PI * i / 7;
                int px = (int) Math.round(sx + Math.cos(a) * 5), pz = (int) Math.round(sz + Math.sin(a) * 5);
                int lx = px - x0, lz = pz - z0;
                if (lx < 0 || lx > 15 || lz < 0 || lz > 15) continue;
                int g = ground[lx * 16 + lz];
                // Heights cycle 4, 5, 6, so the seven spikes are 4, 5, 6, 4, 5, 6, 4 tall.
                int n = 4 + i % 3;
                // Spikes use set, so they overwrite whatever stands in those cells after the
                // clearing.
                for (int y = 1; y <= n; y++) set(c, lx, g + y, lz, PRISM_CRYSTAL);
            }
        }
    }
}
