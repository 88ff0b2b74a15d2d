/*
 * Builds the terrain of one chunk. Surface heights for the chunk and a one-block ring around it
 * are read first, so each column's slope can be found from its four neighbours. Each column then
 * gets a top and filler block from its region, height, slope and noise. Water, shore sand, the
 * column fill, waterfall flow, snow dusting, roads and the border wall are applied in turn, and
 * ores run only after all 256 columns are done.
 */
package com.melmelix.world.wakanda;

/**
 * Terrain column builder. For every column it chooses a surface-and-filler
 * palette by region and slope, then lays stone, filler, the surface block and
 * water. Rivers, waterfalls, roads and the border wall are applied in the same
 * column pass.
 */
public final class WakandaTerrain {

    private WakandaTerrain() {}

    // Palette block ids (resolved once against the shared block registry).
    static final int AIR = WBlocks.AIR;
    static final int STONE = WBlocks.id("minecraft:stone");
    static final int DIRT = WBlocks.id("minecraft:dirt");
    static final int GRASS = WBlocks.id("minecraft:grass_block");
    static final int COARSE = WBlocks.id("minecraft:coarse_dirt");
    static final int PODZOL = WBlocks.id("minecraft:podzol");
    static final int MOSS = WBlocks.id("minecraft:moss_block");
    static final int MOSSY_COBBLE = WBlocks.id("minecraft:mossy_cobblestone");
    static final int ANDESITE = WBlocks.id("minecraft:andesite");
    static final int GRAVEL = WBlocks.id("minecraft:gravel");
    static final int SAND = WBlocks.id("minecraft:sand");
    static final int CLAY = WBlocks.id("minecraft:clay");
    static final int MUD = WBlocks.id("minecraft:mud");
    static final int WATER = WBlocks.id("minecraft:water");
    static final int SNOW_BLOCK = WBlocks.id("minecraft:snow_block");
    static final int SNOW = WBlocks.id("minecraft:snow[layers=1]");
    static final int TUFF = WBlocks.id("minecraft:tuff");
    static final int BASALT = WBlocks.id("minecraft:smooth_basalt");
    static final int CALCITE = WBlocks.id("minecraft:calcite");
    static final int TERRACOTTA = WBlocks.id("minecraft:terracotta");
    static final int T_ORANGE = WBlocks.id("minecraft:orange_terracotta");
    static final int T_BROWN = WBlocks.id("minecraft:brown_terracotta");
    static final int T_RED = WBlocks.id("minecraft:red_terracotta");
    static final int T_WHITE = WBlocks.id("minecraft:white_terracotta");
    static final int T_YELLOW = WBlocks.id("minecraft:yellow_terracotta");
    static final int PATH = WBlocks.id("minecraft:dirt_path");
    static final int PAVE = WBlocks.id("minecraft:polished_andesite");
    static final int CURB = WBlocks.id("minecraft:mud_bricks");
    static final int DECK = WBlocks.id("minecraft:stone_bricks");
    static final int RAIL = WBlocks.id("minecraft:stone_brick_wall");
    static final int PILLAR = WBlocks.id("minecraft:polished_deepslate");
    static final int LANTERN = WBlocks.id("minecraft:lantern");
    static final int BARRIER = WBlocks.id("minecraft:barrier");
    static final int PACKED_MUD = WBlocks.id("minecraft:packed_mud");
    static final int DEEPSLATE = WBlocks.id("minecraft:deepslate");

    /** Builds every column of {@code chunk}'s terrain. */
    public static void generate(WakandaChunk chunk) {
        WakandaMap map = chunk.map();
        int ox = chunk.minX();
        int oz = chunk.minZ();

        // Precompute the surface height of an 18x18 window (the chunk plus a
        // one-block ring) so neighbouring columns can be read for the slope check.
        int span = 18;
        // The index is (lx + 1) * 18 + (lz + 1), so local -1 maps to slot 0; the chunk interior
        // uses baseHeight and only the ring cells use baseHeightPeek.
        int[] heights = new int[span * span];
        for (int lx = -1; lx <= 16; lx++) {
            for (int lz = -1; lz <= 16; lz++) {
                boolean inside = lx >= 0 && lz >= 0 && lx <= 15 && lz <= 15;
                heights[(lx + 1) * span + (lz + 1)] = inside
                        ? map.baseHeight(ox + lx, oz + lz)
                        : map.baseHeightPeek(ox + lx, oz + lz);
            }
        }

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = ox + lx;
                int z = oz + lz;
                int h = heights[(lx + 1) * span + (lz + 1)];
                // Slope is the larger of the east–west and north–south height differences across
                // the column. For example, east 70 and west 66 give 4, and north/south differing
                // by 1 still leaves slope 4, which is steep.
                int slope = Math.max(
                        Math.abs(heights[(lx + 2) * span + (lz + 1)] - heights[lx * span + (lz + 1)]),
                        Math.abs(heights[(lx + 1) * span + (lz + 2)] - heights[(lx + 1) * span + lz]));
                column(chunk, map, x, z, h, slope);
            }
        }

        // Ores run after every column is filled, so they see the finished stone and filler.
        WakandaOres.generate(chunk);
    }

    private static void column(WakandaChunk chunk, WakandaMap map, int x, int z, int h, int slope) {
        Region region = map.region(x, z);
        int water = map.waterLevel(x, z);
        // Integer.MIN_VALUE from waterLevel is the no-water sentinel; every water step below
        // checks wet first.
        boolean wet = water != Integer.MIN_VALUE;
        long seed = map.seed();
        double patch = map.patch(x, z);

        // ---- Region surface palette -------------------------------------
        int top;
        int filler;
        int depth = 3; // how many filler layers under the surface
        // Steep means a slope of 3 or more. Several regions also use slope 2 or 5 as their own
        // thresholds.
        boolean steep = slope >= 3;

        switch (region) {
            case OUTER_MOUNTAINS -> {
                // Snow wins above 185 whatever the slope. Otherwise gentle ground below 110 is
                // grass, and the rest is stone when the hash is below 0.6, else andesite.
                top = h > 185 ? SNOW_BLOCK
                        : h < 110 && !steep ? GRASS : (WNoise.hash(seed + 3, x, z) < 0.6 ? STONE : ANDESITE);
                filler = h < 110 && !steep ? DIRT : STONE;
            }
            case MINING_COUNTRY -> {
                // Reads as steep || (slope >= 2 && h > 84), so moderately sloped high ground also
                // shows terracotta bands, seven blocks deep.
                if (steep || slope >= 2 && h > 84) {
                    int band = band(h);
                    top = band;
                    // The filler uses the band one block lower, so the stripes continue down the
                    // exposed face.
                    filler = band(h - 1);
                    depth = 7;
                } else {
                    // Patch below 0.18 gives orange terracotta and below 0.72 coarse dirt. Higher
                    // patch falls to a hash split where below 0.3 is coarse dirt and the rest
                    // grass.
                    top = patch < 0.18 ? T_ORANGE : patch < 0.72 ? COARSE : WNoise.hash(seed + 3, x, z) < 0.3 ? COARSE : GRASS;
                    filler = patch < 0.5 ? T_ORANGE : DIRT;
                }
            }
            case BORDERLANDS -> {
                if (steep || h > 165) {
                    top = h > 200 && !steep ? SNOW_BLOCK : (WNoise.hash(seed + 3, x, z) < 0.6 ? STONE : ANDESITE);
                    filler = STONE;
                } else {
                    top = patch < 0.25 ? COARSE : GRASS;
                    filler = DIRT;
                }
            }
            case RIVER_WETLANDS -> {
                top = h <= 65 && patch < 0.55 ? MUD : GRASS;
                filler = h <= 65 ? MUD : DIRT;
                // Steep wetland ground is overridden to bare stone after the mud/grass choice.
                if (steep) { top = STONE; filler = STONE; }
            }
            case JABARI_HIGHLANDS -> {
                // The snow line varies with patch from 198 up to 211. For example, patch 0.5 gives
                // 198 + 7 = 205.
                int snowLine = 198 + (int) (patch * 14);
                if (steep) {
                    // Steep faces above the snow line stay snowy only while the slope is below 5;
                    // steeper faces show stone or andesite.
                    top = h >= snowLine && slope < 5 ? SNOW_BLOCK : patch < 0.5 ? STONE : ANDESITE;
                    filler = STONE;
                } else if (h >= snowLine) {
                    top = SNOW_BLOCK;
                    filler = patch < 0.3 ? STONE : SNOW_BLOCK;
                    depth = 2;
                } else if (h >= 158) {
                    top = patch < 0.22 ? STONE : patch < 0.4 ? COARSE : patch > 0.88 ? GRAVEL : GRASS;
                    filler = patch < 0.22 ? STONE : DIRT;
                } else {
                    top = patch < 0.15 ? PODZOL : GRASS;
                    filler = DIRT;
                }
            }
            case GREAT_MOUND -> {
                // A moundNorm below 0.62, or any steep ground, gives the rocky volcanic palette
                // five blocks deep. Above that value the ground is grassy.
                double m = map.moundNorm(x, z);
                if (h > 206 && !steep) { top = SNOW_BLOCK; filler = SNOW_BLOCK; }
                else if (m < 0.62 || steep) {
                    top = patch < 0.4 ? TUFF : patch < 0.7 ? ANDESITE : patch < 0.9 ? BASALT : CALCITE;
                    filler = TUFF;
                    depth = 5;
                } else {
                    top = patch < 0.22 ? COARSE : patch < 0.32 ? ANDESITE : GRASS;
                    filler = DIRT;
                }
            }
            case GRASSLANDS -> {
                top = steep ? (WNoise.hash(seed + 3, x, z) < 0.5 ? STONE : COARSE)
                        : patch < 0.06 ? COARSE : GRASS;
                filler = steep ? STONE : DIRT;
            }
            case JUNGLE -> {
                top = steep ? (WNoise.hash(seed + 3, x, z) < 0.4 ? MOSSY_COBBLE : STONE)
                        : patch < 0.18 ? PODZOL : patch > 0.9 ? MOSS : WNoise.hash(seed + 3, x, z) < 0.04 ? COARSE : GRASS;
                filler = steep ? STONE : DIRT;
            }
            case SAVANNA -> {
                // Parsed as steep || (h > 96 && slope >= 2), mirroring the mining-country banding
                // with depth 6.
                if (steep || h > 96 && slope >= 2) {
                    int band = band(h);
                    top = band;
                    filler = band(h - 1);
                    depth = 6;
                } else {
                    top = patch < 0.22 ? COARSE : GRASS;
                    filler = DIRT;
                }
            }
            case NORTHERN_PEAKS -> {
                // Patch 0.5 gives 188 + 8 = 196. On steep ground the hash picks stone half the
                // time, and the rest is split by patch between andesite and tuff.
                int snowLine = 188 + (int) (patch * 16);
                if (steep) {
                    top = h >= snowLine && slope < 5 ? SNOW_BLOCK : (WNoise.hash(seed + 3, x, z) < 0.5 ? STONE : patch < 0.5 ? ANDESITE : TUFF);
                    filler = STONE;
                } else if (h >= snowLine) {
                    top = SNOW_BLOCK;
                    filler = SNOW_BLOCK;
                    depth = 2;
                } else if (h >= 150) {
                    top = patch < 0.3 ? STONE : patch < 0.45 ? GRAVEL : GRASS;
                    filler = patch < 0.3 ? STONE : DIRT;
                } else {
                    top = patch < 0.12 ? PODZOL : GRASS;
                    filler = DIRT;
                }
            }
            default -> { // GOLDEN_CITY and any other region
                // On steep ground, stone appears only from slope 5 upward; a slope of 3 or 4 still
                // falls through to coarse dirt or grass.
                top = steep && slope >= 5 ? STONE : patch < 0.03 ? COARSE : GRASS;
                filler = DIRT;
                depth = 4;
            }
        }

        // ---- Water bodies override the surface near rivers/lakes --------
        if (wet) {
            RiverHit river = map.river(x, z);
            // Water at or above level 90 gives gravel beds. Otherwise a hash below 0.08 gives
            // clay, low patchy water at 63 or below gives mud, and everything else is sand.
            top = water >= 90 ? GRAVEL
                    : WNoise.hash(seed + 3, x, z) < 0.08 ? CLAY
                    : patch < 0.3 && water <= 63 ? MUD : SAND;
            // Filler follows the top: mud under mud and gravel under gravel, while both clay and
            // sand get sand filler.
            filler = top == MUD ? MUD : top == GRAVEL ? GRAVEL : SAND;
            depth = 2;
            // in-channel stretches get a gravel bed
            if (river != null && river.inChannel() && water >= 64 && patch > 0.75) {
                top = GRAVEL;
            }
        } else if (h <= water + 1 && water != Integer.MIN_VALUE) {
            top = SAND;
        }

        // Sandy shores on low dry ground in the wetlands and the Golden City.
        if (!wet && h <= 65 && h >= 63 && (region == Region.RIVER_WETLANDS || region == Region.GOLDEN_CITY) && patch > 0.6) {
            top = SAND;
            filler = SAND;
        }

        // ---- Vertical column fill ---------------------------------------
        int terrainTop = Math.min(h, 52);
        // Only runs when h is below 52, clearing the air gap up to the fill floor.
        for (int y = h + 1; y <= 52; y++) {
            chunk.set(x, y, z, AIR);
        }
        for (int y = 53; y <= h; y++) {
            // The surface block counts toward depth. For example, with depth 3 and h 70, y 70 is
            // top, 69 and 68 are filler, and 67 down to 53 is stone.
            int block = y == h ? top : y > h - depth ? filler : STONE;
            chunk.set(x, y, z, block);
        }
        // Columns below the fill floor still get their surface block.
        if (h < 53 && terrainTop == h) {
            chunk.set(x, h, z, top);
        }

        // ---- Water fill + waterfall blocks ------------------------------
        if (wet) {
            // Fills from just above the ground up to the water level; if the ground is at or above
            // it, nothing is placed.
            for (int y = h + 1; y <= water; y++) {
                chunk.set(x, y, z, WATER);
            }
            // Waterfall lips start flowing water at the water surface.
            if (map.waterfallLip(x, z)) {
                // Flowing water is started at the water surface itself, on top of the still water
                // placed above.
                chunk.flowWater(x, water, z);
            }
        }

        // ---- Snow dusting on high highland grass ------------------------
        if (!wet && top == GRASS && region == Region.JABARI_HIGHLANDS && h >= 188 + (int) (patch * 10)) {
            chunk.set(x, h + 1, z, SNOW);
        }

        // ---- Roads ------------------------------------------------------
        roads(chunk, map, x, z, h, water, region);

        // ---- Finite world border wall -----------------------------------
        double border = map.borderDistance(x + 0.5, z + 0.5);
        // The wall covers columns whose centre lies from 0 up to 1.75 blocks into the border zone,
        // and only when the chunk enables it. It starts at whichever is higher, the block above
        // the surface or 52.
        if (border >= 0 && border < 1.75 && chunk.borderWall()) {
            for (int y = Math.max(h + 1, 52); y <= 319; y++) {
                chunk.set(x, y, z, BARRIER);
            }
        }
    }

    /** Banded terracotta cycle for the Mining Country and savanna. */
    private static int band(int y) {
        // Java's division truncates, so each pair of heights shares a colour and the cycle repeats
        // every 14 blocks. For example, y 71 gives 35 mod 7 = 0 (orange), and y 72 gives 36 mod 7
        // = 1 (plain terracotta).
        return switch (Math.floorMod(y / 2, 7)) {
            case 0 -> T_ORANGE;
            case 1 -> TERRACOTTA;
            case 2 -> T_BROWN;
            case 3 -> T_ORANGE;
            case 4 -> T_WHITE;
            case 5 -> T_RED;
            default -> T_YELLOW;
        };
    }

    /** Lays roads along road centrelines, with shoulders, bridges and lamps. */
    private static void roads(WakandaChunk chunk, WakandaMap map, int x, int z, int h, int water, Region region) {
        RoadHit hit = map.road(x, z);
        // Columns with no road hit, or a hit that is not on the road, are left untouched.
        if (hit == null || !hit.onRoad()) {
            return;
        }
        double half = hit.road().width() * 0.5;
        // The outer 1.1 blocks of each side count as shoulder. For example, width 5 gives half
        // 2.5, so distances above 1.4 are shoulder.
        boolean shoulder = hit.dist() > half - 1.1;
        // The city-core check takes priority over region when the ground road surface is picked.
        boolean cityCore = CityPlan.normOf(x, z) < 1.6;
        int y = hit.y();

        if (hit.bridge()) {
            // Stone bridge deck.
            chunk.set(x, y, z, DECK);
            if (shoulder) {
                chunk.set(x, y + 1, z, RAIL);
                // Lantern and support pillar every 10 blocks along the rail.
                long along = Math.round(x * hit.dirX() + z * hit.dirZ());
                if (Math.floorMod(along, 10) == 0) {
                    chunk.set(x, y + 2, z, LANTERN);
                    // Pillars run from under the deck down to just above the ground; none are
                    // placed if the deck is at or below ground level.
                    for (int py = y - 1; py > h; py--) {
                        chunk.set(x, py, z, PILLAR);
                    }
                }
            }
            // Clear headroom above the deck.
            for (int cy = y + (shoulder ? 3 : 1); cy <= y + 4; cy++) {
                chunk.set(x, cy, z, AIR);
            }
            return;
        }

        // City core gives mud-brick curbs around polished andesite. Highlands, and borderland
        // roads above 150, get gravel. Elsewhere the road is a dirt path, or packed mud in the
        // savanna, and shoulders outside the city are coarse dirt.
        int surface = cityCore
                ? (shoulder ? CURB : PAVE)
                : region == Region.JABARI_HIGHLANDS || (region == Region.BORDERLANDS && h > 150)
                    ? (shoulder ? COARSE : GRAVEL)
                    : (shoulder ? COARSE : region == Region.SAVANNA ? PACKED_MUD : PATH);
        chunk.set(x, h, z, surface);
        // The block under the road becomes stone in the city and dirt elsewhere, replacing
        // whatever filler was there.
        chunk.set(x, h - 1, z, cityCore ? STONE : DIRT);
        // Clears five blocks above the road so that snow, water or other blocks do not sit on it.
        for (int cy = h + 1; cy <= h + 5; cy++) {
            chunk.set(x, cy, z, AIR);
        }
    }
}
