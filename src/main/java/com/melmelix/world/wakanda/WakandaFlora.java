/*
 * Decorates one chunk with vegetation and animals, running trees, then ground cover, then
 * wildlife. Trees and ground cover share fit, which accepts only a dry, unreserved column whose
 * top still equals the map's base height and whose surface is grass, podzol or moss, clear of
 * roads, tracks and part of the depths site. Tree count comes from a regional density scaled by
 * coarse noise, and species from a region switch. Ground cover visits all 256 columns and picks a
 * plant by comparing per-column hashes with regional thresholds; water columns go to water
 * instead.
 */
package com.melmelix.world.wakanda;

import com.melmelix.world.wakanda.depths.DepthsSite;
import com.melmelix.world.wakanda.region.WakandaRegions;
import com.melmelix.world.wakanda.transit.TransitGen;

import java.util.Random;

/**
 * Wakanda vegetation: large biome trees plus regional ground cover (grass and
 * ferns, flowers, dead bush, bamboo and melons in the jungle, seagrass, lily pads,
 * sugar cane beside water) and a small wildlife layer. Runs last at chunk
 * generation, after structures.
 */
public final class WakandaFlora {

    private WakandaFlora() {}

    /**
     * Block ids are resolved once, when the class loads; ground cover both writes these ints and
     * compares the ids it reads against them.
     */
    static final int SHORT_GRASS = WBlocks.id("minecraft:short_grass");
    static final int FERN = WBlocks.id("minecraft:fern");
    /**
     * Two-block plants need separate lower and upper state ids, which dbl writes as a pair.
     */
    static final int TALL_LO = WBlocks.id("minecraft:tall_grass[half=lower]");
    static final int TALL_HI = WBlocks.id("minecraft:tall_grass[half=upper]");
    static final int LFERN_LO = WBlocks.id("minecraft:large_fern[half=lower]");
    static final int LFERN_HI = WBlocks.id("minecraft:large_fern[half=upper]");
    static final int DEAD_BUSH = WBlocks.id("minecraft:dead_bush");
    static final int BERRY = WBlocks.id("minecraft:sweet_berry_bush[age=3]");
    static final int LILY = WBlocks.id("minecraft:lily_pad");
    static final int CANE = WBlocks.id("minecraft:sugar_cane");
    static final int SEAGRASS = WBlocks.id("minecraft:seagrass");
    static final int MOSS_CARPET = WBlocks.id("minecraft:moss_carpet");
    static final int BAMBOO = WBlocks.id("minecraft:bamboo[age=0,leaves=small,stage=0]");
    /**
     * The large-leaf state is used for the last two segments that bamboo plans.
     */
    static final int BAMBOO_TOP = WBlocks.id("minecraft:bamboo[age=0,leaves=large,stage=0]");
    static final int MELON = WBlocks.id("minecraft:melon");
    /**
     * ground indexes this array at fixed positions (3 for savanna, 4 for wetlands), so reordering
     * it changes those regions' flowers.
     */
    static final int[] FLOWERS = {
            WBlocks.id("minecraft:dandelion"), WBlocks.id("minecraft:poppy"),
            WBlocks.id("minecraft:oxeye_daisy"), WBlocks.id("minecraft:orange_tulip"),
            WBlocks.id("minecraft:azure_bluet"), WBlocks.id("minecraft:cornflower"),
            WBlocks.id("minecraft:allium")};
    static final int[] JUNGLE_FLOWERS = {
            WBlocks.id("minecraft:blue_orchid"), WBlocks.id("minecraft:poppy"),
            WBlocks.id("minecraft:allium")};

    /** The Wakanda vegetation generator: trees first, then ground cover, then wildlife. */
    public static void generate(WakandaChunk chunk) {
        WakandaMap map = chunk.map();
        // Trees and wildlife use separate Random objects, so the number of draws the tree pass
        // makes does not shift the wildlife rolls.
        java.util.Random rnd = chunk.random(9001L);
        trees(chunk, map, rnd);
        // Ground cover takes no Random; every choice comes from position hashes, so it repeats
        // exactly for the same seed and coordinates.
        ground(chunk, map);
        wildlife(chunk, map, chunk.random(4242L));
    }

    /**
     * The top y of a dry, unreserved cell whose surface is untouched natural ground
     * (grass, podzol or moss) away from roads, tracks and the depths site; -1 otherwise.
     */
    private static int fit(WakandaChunk chunk, WakandaMap map, int x, int z) {
        if (map.reserved(x, z) || map.isWater(x, z)) return -1;
        int top = chunk.top(x, z);
        // A column whose top differs from the map's base height is treated as altered and left
        // bare.
        if (top != map.baseHeight(x, z)) return -1;
        RoadHit rr = map.road(x, z);
        // Clearance is half the road width plus two blocks; for a road of width 6, any cell closer
        // than 5 blocks is rejected.
        if (rr != null && rr.dist() < rr.road().width() * 0.5 + 2.0) return -1;
        if (WakandaRegions.onRoad(map, x, z)) return -1;
        if (TransitGen.nearTrack(map, x, z)) return -1;
        // Within the depths footprint, cover is refused only where z is at most 1232; footprint
        // cells beyond that stay eligible.
        if (DepthsSite.inFootprint(x, z) && z <= 1232) return -1;
        int g = chunk.getId(x, top, z);
        if (g != WakandaTerrain.GRASS && g != WakandaTerrain.PODZOL && g != WakandaTerrain.MOSS) return -1;
        return top;
    }

    /** Sparse region-weighted trees only. */
    private static void trees(WakandaChunk chunk, WakandaMap map, java.util.Random rnd) {
        // The region at the chunk centre sets the tree count for the whole chunk, while each
        // tree's species uses the region at its own spot.
        int cx = chunk.minX() + 8, cz = chunk.minZ() + 8;
        Region region = map.region(cx, cz);
        double density = switch (region) {
            case JUNGLE -> 9.0;
            case JABARI_HIGHLANDS -> 5.0;
            case ROYAL_VALLEY -> 1.2;
            case RIVER_WETLANDS -> 1.6;
            case SAVANNA -> 0.45;
            case BORDERLANDS -> 1.2;
            case GREAT_MOUND -> 0.25;
            case NORTHERN_PEAKS -> 2.6;
            case MINING_COUNTRY -> 0.12;
            case GRASSLANDS -> 0.18;
            default -> 0.0;
        };
        // The noise cell is 64 blocks wide (4 by 4 chunks). For hash values from 0 to 1 the factor
        // spans 0.4 to 1.6, so neighbouring chunks share thick or thin patches.
        density *= 0.4 + 1.2 * WNoise.hash(map.seed() + 17, chunk.minX() >> 6, chunk.minZ() >> 6);
        // The fractional part becomes a chance of one more tree: a density of 2.7 gives 2 trees,
        // plus a third with probability 0.7.
        int floor = (int) density + (rnd.nextDouble() < density - (int) density ? 1 : 0);
        for (int n = 0; n < floor; n++) {
            // Offsets 2 to 13 keep trunk positions off the two outermost blocks on each side of
            // the chunk.
            int x = chunk.minX() + 2 + rnd.nextInt(12);
            int z = chunk.minZ() + 2 + rnd.nextInt(12);
            Region at = map.region(x, z);
            int y = fit(chunk, map, x, z);
            if (y < 0) continue;
            String tree = tree(at, y, rnd, map, x, z);
            if (tree != null) chunk.feature(tree, x, y + 1, z);
        }
    }

    /** Region-weighted tree choice; null leaves the spot open. */
    private static String tree(Region region, int y, Random rnd, WakandaMap map, int x, int z) {
        // One draw is compared against cumulative thresholds; in the jungle, 0.6 falls between
        // 0.50 and 0.66 and gives dark_oak.
        double pick = rnd.nextDouble();
        return switch (region) {
            case JUNGLE -> pick < 0.36 ? "minecraft:jungle_tree"
                    : pick < 0.50 ? "minecraft:mega_jungle_tree"
                    : pick < 0.66 ? "minecraft:dark_oak"
                    : pick < 0.74 ? "minecraft:fancy_oak" : "minecraft:jungle_bush";
            // Above an altitude cap the result is null, so high ground in these regions stays
            // treeless.
            case JABARI_HIGHLANDS -> y > 182 ? null
                    : pick < 0.45 ? "minecraft:spruce" : pick < 0.80 ? "minecraft:pine"
                    : pick < 0.90 ? "minecraft:mega_spruce" : "minecraft:birch";
            case ROYAL_VALLEY -> pick < 0.45 ? "minecraft:acacia"
                    : pick < 0.75 ? "minecraft:fancy_oak" : "minecraft:dark_oak";
            case RIVER_WETLANDS -> {
                RiverHit rv = map.river(x, z);
                // A spot counts as wet within the river half-width plus 10 blocks of a river, or
                // at y 65 or lower, whatever its distance to a river.
                boolean wet = (rv != null && rv.dist() < rv.halfWidth() + 10) || y <= 65;
                yield wet ? (pick < 0.6 ? "minecraft:mangrove" : "minecraft:swamp_oak")
                        : (pick < 0.5 ? "minecraft:fancy_oak" : pick < 0.8 ? "minecraft:jungle_bush" : "minecraft:acacia");
            }
            case SAVANNA -> pick < 0.85 ? "minecraft:acacia" : "minecraft:oak";
            case BORDERLANDS -> y > 160 ? null
                    : pick < 0.50 ? "minecraft:oak" : pick < 0.80 ? "minecraft:acacia" : "minecraft:spruce";
            case GREAT_MOUND -> y > 150 ? null : "minecraft:acacia";
            case NORTHERN_PEAKS -> y > 176 ? null
                    : pick < 0.50 ? "minecraft:spruce" : pick < 0.85 ? "minecraft:pine" : "minecraft:mega_spruce";
            case MINING_COUNTRY -> y > 110 ? null : "minecraft:acacia";
            case GRASSLANDS -> pick < 0.60 ? "minecraft:acacia" : "minecraft:oak";
            default -> null;
        };
    }

    /** Region-tuned cover: short grass and ferns, flowers, taller grass, bamboo, cane. */
    private static void ground(WakandaChunk chunk, WakandaMap map) {
        long seed = map.seed();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = chunk.minX() + lx, z = chunk.minZ() + lz;
                // The same r value is tested against each region's cumulative thresholds, so every
                // column gets at most one kind of cover.
                double r = WNoise.hash(seed + 99, x, z);
                Region region = map.region(x, z);
                if (map.isWater(x, z)) {
                    water(chunk, map, x, z, r, region);
                    continue;
                }
                int y = fit(chunk, map, x, z);
                // Cover is placed only where the block directly above the ground is air.
                if (y < 0 || chunk.getId(x, y + 1, z) != WBlocks.AIR) continue;
                // patch stays constant over 8 by 8 block cells, grouping bamboo, melons, berries
                // and flowers into clumps.
                double patch = WNoise.hash(seed + 5, x >> 3, z >> 3);
                switch (region) {
                    case JUNGLE -> {
                        // Bamboo height is 4 plus r times 12, truncated. With r below 0.6 that
                        // gives 4 to 11; r = 0.5 gives 10.
                        if (patch > 0.94 && r < 0.6) bamboo(chunk, x, y, z, 4 + (int) (r * 12));
                        else if (r < 0.30) chunk.set(x, y + 1, z, SHORT_GRASS);
                        else if (r < 0.42) chunk.set(x, y + 1, z, FERN);
                        else if (r < 0.47) dbl(chunk, x, y, z, LFERN_LO, LFERN_HI);
                        else if (r < 0.49) chunk.set(x, y + 1, z, JUNGLE_FLOWERS[(int) (r * 1000) % JUNGLE_FLOWERS.length]);
                        else if (r < 0.50 && patch < 0.10) chunk.set(x, y + 1, z, MELON);
                        else if (r < 0.53 && chunk.getId(x, y, z) == WakandaTerrain.MOSS) chunk.set(x, y + 1, z, MOSS_CARPET);
                    }
                    case JABARI_HIGHLANDS -> {
                        // This continue skips to the next lz, so highland columns at y 162 and
                        // above get no cover.
                        if (y >= 162) continue;
                        if (r < 0.16) chunk.set(x, y + 1, z, SHORT_GRASS);
                        else if (r < 0.24) chunk.set(x, y + 1, z, FERN);
                        else if (r < 0.25 && patch > 0.6) chunk.set(x, y + 1, z, BERRY);
                    }
                    case ROYAL_VALLEY -> {
                        if (r < 0.22) chunk.set(x, y + 1, z, SHORT_GRASS);
                        else if (r < 0.27 && patch > 0.5) chunk.set(x, y + 1, z, FLOWERS[(int) (patch * 1000) % FLOWERS.length]);
                        else if (r < 0.29) dbl(chunk, x, y, z, TALL_LO, TALL_HI);
                    }
                    case RIVER_WETLANDS -> {
                        if (r < 0.24) chunk.set(x, y + 1, z, SHORT_GRASS);
                        else if (r < 0.30) dbl(chunk, x, y, z, TALL_LO, TALL_HI);
                        else if (r < 0.36 && nextToWater(map, x, z)) {
                            // Cane height is 1 to 3 from r times 100 mod 3 plus 1; r = 0.33 gives
                            // 33 mod 3 = 0, a single block.
                            int hgt = 1 + (int) (r * 100) % 3;
                            for (int i = 1; i <= hgt; i++) chunk.set(x, y + i, z, CANE);
                        }
                        else if (r < 0.37) chunk.set(x, y + 1, z, FLOWERS[4]);
                    }
                    case SAVANNA -> {
                        if (r < 0.30) chunk.set(x, y + 1, z, SHORT_GRASS);
                        else if (r < 0.40) dbl(chunk, x, y, z, TALL_LO, TALL_HI);
                        else if (r < 0.405) chunk.set(x, y + 1, z, DEAD_BUSH);
                        else if (r < 0.41 && patch > 0.7) chunk.set(x, y + 1, z, FLOWERS[3]);
                    }
                    // Borderlands and the Great Mound share one sparse mix of grass and flowers.
                    case BORDERLANDS, GREAT_MOUND -> {
                        if (r < 0.14) chunk.set(x, y + 1, z, SHORT_GRASS);
                        else if (r < 0.15) chunk.set(x, y + 1, z, FLOWERS[(int) (patch * 1000) % FLOWERS.length]);
                    }
                    case NORTHERN_PEAKS -> {
                        // Peak columns at y 160 and above are skipped, the same way as in the
                        // highlands.
                        if (y >= 160) continue;
                        if (r < 0.14) chunk.set(x, y + 1, z, SHORT_GRASS);
                        else if (r < 0.20) chunk.set(x, y + 1, z, FERN);
                    }
                    case MINING_COUNTRY -> {
                        if (r < 0.04) chunk.set(x, y + 1, z, DEAD_BUSH);
                        else if (r < 0.12) chunk.set(x, y + 1, z, SHORT_GRASS);
                    }
                    case GRASSLANDS -> {
                        if (r < 0.42) chunk.set(x, y + 1, z, SHORT_GRASS);
                        else if (r < 0.56) dbl(chunk, x, y, z, TALL_LO, TALL_HI);
                        else if (r < 0.58 && patch > 0.4) chunk.set(x, y + 1, z, FLOWERS[(int) (patch * 1000) % FLOWERS.length]);
                    }
                    default -> {}
                }
            }
        }
    }

    /**
     * Seagrass goes on the floor block above the base height only where the water is 2 to 5 deep
     * and that block is still water.
     */
    private static void water(WakandaChunk chunk, WakandaMap map, int x, int z, double r, Region region) {
        if (map.reserved(x, z)) return;
        int ws = map.waterLevel(x, z), base = map.baseHeight(x, z);
        if (ws - base >= 2 && ws - base <= 5 && r < 0.1
                && chunk.getId(x, base + 1, z) == WakandaTerrain.WATER) chunk.set(x, base + 1, z, SEAGRASS);
        // Lily pads need a wetland surface at y 64 or lower, r above 0.965, water at the surface
        // and air above it.
        if (region == Region.RIVER_WETLANDS && ws <= 64 && r > 0.965
                && chunk.getId(x, ws + 1, z) == WBlocks.AIR && chunk.getId(x, ws, z) == WakandaTerrain.WATER) {
            RiverHit rv = map.river(x, z);
            // Pads sit where no river is found, on rivers with a half-width over 30, or within 4
            // blocks of a river's edge.
            if (rv == null || rv.halfWidth() > 30 || rv.dist() > rv.halfWidth() - 4) chunk.set(x, ws + 1, z, LILY);
        }
    }

    /**
     * Only the four side neighbours are tested, through the map rather than the chunk, so cells
     * just outside the chunk also count.
     */
    private static boolean nextToWater(WakandaMap map, int x, int z) {
        return map.isWater(x + 1, z) || map.isWater(x - 1, z)
                || map.isWater(x, z + 1) || map.isWater(x, z - 1);
    }

    /** A two-block plant, only into room that is there. */
    private static void dbl(WakandaChunk chunk, int x, int y, int z, int lo, int hi) {
        // The caller has already checked that y + 1 is air, so only the upper cell is tested here.
        if (chunk.getId(x, y + 2, z) == WBlocks.AIR) {
            chunk.set(x, y + 1, z, lo);
            chunk.set(x, y + 2, z, hi);
        }
    }

    /**
     * The stalk stops at the first non-air block; a stalk cut short before height - 1 gets no
     * large-leaf top.
     */
    private static void bamboo(WakandaChunk chunk, int x, int y, int z, int height) {
        for (int i = 1; i <= height; i++) {
            if (chunk.getId(x, y + i, z) != WBlocks.AIR) return;
            chunk.set(x, y + i, z, i >= height - 1 ? BAMBOO_TOP : BAMBOO);
        }
    }

    /** ~1 chunk in 14 gets a little animal life, by region taste. */
    private static void wildlife(WakandaChunk chunk, WakandaMap map, java.util.Random rnd) {
        // One draw in 14 lets a chunk spawn animals at all.
        if (rnd.nextInt(14) != 0) return;
        int x = chunk.minX() + 3 + rnd.nextInt(10), z = chunk.minZ() + 3 + rnd.nextInt(10);
        Region region = map.region(x, z);
        String[] pool = switch (region) {
            // Repeated entries weight the pick; here a horse is chosen in 2 of 4 cases.
            case SAVANNA -> new String[]{"minecraft:horse", "minecraft:donkey", "minecraft:cow", "minecraft:horse"};
            case GRASSLANDS -> new String[]{"minecraft:horse", "minecraft:cow", "minecraft:cow", "minecraft:donkey", "minecraft:sheep"};
            case ROYAL_VALLEY -> new String[]{"minecraft:sheep", "minecraft:cow", "minecraft:rabbit"};
            case BORDERLANDS -> new String[]{"minecraft:goat", "minecraft:sheep", "minecraft:cow"};
            case JABARI_HIGHLANDS -> new String[]{"minecraft:goat", "minecraft:sheep", "minecraft:rabbit"};
            case NORTHERN_PEAKS -> new String[]{"minecraft:goat", "minecraft:goat", "minecraft:rabbit", "minecraft:fox"};
            case MINING_COUNTRY -> new String[]{"minecraft:armadillo", "minecraft:rabbit", "minecraft:donkey"};
            case JUNGLE -> new String[]{"minecraft:parrot", "minecraft:ocelot", "minecraft:chicken", "minecraft:parrot"};
            case RIVER_WETLANDS -> new String[]{"minecraft:frog", "minecraft:turtle", "minecraft:frog"};
            default -> null;
        };
        // A reserved centre cell cancels the whole group, and so does a region with no pool.
        if (pool == null || map.reserved(x, z)) return;
        String kind = pool[rnd.nextInt(pool.length)];
        // Each group tries 2 to 4 placements around the centre, offset by up to 2 blocks on each
        // axis.
        int count = 2 + rnd.nextInt(3);
        for (int i = 0; i < count; i++) {
            int bx = x + rnd.nextInt(5) - 2, bz = z + rnd.nextInt(5) - 2;
            if (!chunk.inChunk(bx, bz)) continue;
            // Water columns are used only for turtles; other kinds skip those placements.
            if (map.isWater(bx, bz) && !kind.equals("minecraft:turtle")) continue;
            // Animals spawn centred on the block, one above the column top, with a random heading
            // from 0 to 360 degrees.
            chunk.spawn(kind, bx + 0.5, chunk.top(bx, bz) + 1, bz + 0.5,
                    rnd.nextFloat() * 360f);
        }
    }
}
