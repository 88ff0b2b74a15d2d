package com.melmelix.knowhere;

/**
 * The Knowhere layout: the palette codes, the key spots and the breathable air. The geometry
 * itself is in {@link KnowhereCity}.
 */
public final class KnowhereShape {
    /** Pinned palette codes. */
    public static final byte NONE = 0, AIR = 1, DEEPSLATE = 2, COBBLED_DEEPSLATE = 3, TUFF = 4,
            BASALT = 5, BLACKSTONE = 6, MUD = 7, DRIPSTONE = 8, DRIP_TIP = 9, CALCITE = 10,
            GLOWSTONE = 11, SHROOMLIGHT = 12, OCHRE_FROGLIGHT = 13, SEA_LANTERN = 14,
            PRISMARINE = 15, DARK_PRISMARINE = 16, CYAN_GLASS = 17, DECK = 18, DECK2 = 19,
            DARK = 20, NEON_M = 21, NEON_C = 22, NEON_L = 23, NEON_O = 24,
            GLASS_M = 25, GLASS_C = 26, GLASS_L = 27, GLASS_O = 28, POLISHED_BLACKSTONE = 29,
            PB_BRICKS = 30, RED_CONCRETE = 31, GOLD = 32, TINTED_GLASS = 33, GLASS = 34,
            QUARTZ_SLAB = 35, POLISHED_DEEPSLATE = 36, YELLOW = 37, FENCE = 38, PLANKS = 39,
            CHAIN = 40, LANTERN = 41, LANTERN_HANG = 42, WHITE = 43, DEEPSLATE_TILES = 44,
            CHISELED_DEEPSLATE = 45, BONE = 46, IRON_BARS = 47, PURPLE_GLASS = 48,
            LIGHT_BLUE_GLASS = 49, END_ROD = 50, PEARL_FROGLIGHT = 51, VERDANT_FROGLIGHT = 52,
            TABLE_SLAB = 53, LIGHTNING_ROD = 54, PACKED_ICE = 55, BLUE_ICE = 56,
            SNOW_BLOCK = 57, MOSS = 58, AZALEA_LEAVES = 59, FLOWERING_LEAVES = 60,
            AZALEA_BUSH = 61, FLOWERING_BUSH = 62, WATER = 63, GREEN_GLASS = 64, WHITE_GLASS = 65;
    /** One past the highest named code. */
    public static final int CODES = 66;

    public static final int MIN_Y = 8;
    public static final int MAX_Y = 254;
    /** The floor level. */
    public static final int F = 124;
    /** Landing spot X and Z. */
    public static final int LANDING_X = 24, LANDING_Z = -100;
    public static final int MZ = 30;

    private KnowhereShape() {}

    /** The collector machine's spot. */
    public static final double[] MACHINE = {0.5, 125.0, 40.5};
    /** The Collector's spot. */
    public static final double[] COLLECTOR = {4.5, 125.0, 38.5};

    /** Spawn spots for the spacers, one per spacer in order. */
    public static final double[][] SPACERS = {
            {18.5, 125, -107.5},
            {24.5, 125, -82.5},
            {24.5, 125, -24.5},
            {24.5, 125, -4.5},
            {-12.5, 125, -4.5},
            {10.5, 125, -8.5},
            {6.5, 125, 10.5},
            {-6.5, 125, 10.5},
            {-22.5, 125, 20.5},
            {22.5, 125, 30.5},
            {31.5, 125, 20.5},
            {0.5, 125, 62.5},
    };

    /** Field value below which the air is breathable. */
    public static final double ATMOSPHERE = 18.0;

    public static byte at(int x, int y, int z) {
        return KnowhereCity.at(x, y, z);
    }

    /** Whether the air at this position is breathable. */
    public static boolean breathable(double x, double y, double z) {
        if (com.melmelix.space.galaxy.KnowhereDockShape.breathable(x, y, z)) {
            return true;
        }
        // Above the floor, cavity cells are open air.
        if (y > F && com.melmelix.knowhere.KnowhereCity.cavity(x, y, z) < 0) {
            return true;
        }
        // Socket cells are open air.
        if (com.melmelix.knowhere.KnowhereCity.socket(x, y, z, 1) < 0
                || com.melmelix.knowhere.KnowhereCity.socket(x, y, z, -1) < 0) {
            return true;
        }
        // A round room of radius 16 around (24.5, -103.5), from y 120 to 136.
        double px = x - 24.5, pz = z - -103.5;
        // Both y bounds are inclusive, so the room spans 17 levels from 120 to 136.
        if (px * px + pz * pz <= 16.0 * 16.0 && y >= 120 && y <= 136) {
            return true;
        }
        // Everywhere else follows the atmosphere field.
        return com.melmelix.knowhere.KnowhereCity.field(x, y, z) < ATMOSPHERE;
    }

    /** Whether the layout reaches into this chunk. */
    public static boolean touches(int chunkX, int chunkZ) {
        return KnowhereCity.touches(chunkX, chunkZ);
    }

    /** Per-block totals. */
    public static int[] counts() {
        return KnowhereCity.counts();
    }
}
