/*
 * Gives each block kind a fixed int code and answers lighting questions about a code. Glass and
 * light codes fill numeric ranges tested by isGlass and isLight. Each of emission, emissive and
 * passesLight keeps its own case list, so a new code must be added to every list that should cover
 * it.
 */
package com.melmelix.latveria;

public final class DoomstadtCodes {

    /**
     * Values do not follow declaration order, and 23, 38, 39, 85 to 89, 102 and 103 are
     * unassigned. emissive treats RING_EMERALD to RING_GREEN as a numeric range, so those five
     * codes must stay consecutive.
     */
    public static final int NONE = 0;
    public static final int AIR = 1;
    public static final int DS_BRICKS = 2;
    public static final int DS_TILES = 3;
    public static final int POL_DS = 4;
    public static final int POL_BS = 5;
    public static final int POL_BS_BRICKS = 6;
    public static final int CHIS_BS = 7;
    public static final int CRACKED_DS_BRICKS = 8;
    public static final int COBBLED_DS = 9;
    public static final int BLACKSTONE = 10;
    public static final int SMOOTH_BASALT = 11;
    public static final int DS_TILE_SLAB = 12;
    public static final int POL_BS_SLAB = 13;
    public static final int POL_BS_SLAB_TOP = 14;
    public static final int STAIR_PZ = 15;
    public static final int STAIR_NZ = 16;
    public static final int STAIR_PX = 17;
    public static final int STAIR_NX = 18;
    public static final int TILE_STAIR_PZ = 19;
    public static final int COPPER = 20;
    public static final int CHAIN_Y = 21;
    public static final int CHAIN_X = 22;
    public static final int CHIS_DS = 24;
    public static final int TUFF_BRICKS = 25;
    public static final int ARCH_PX = 28;
    public static final int ARCH_NX = 29;
    public static final int ARCH_PZ = 26;
    public static final int ARCH_NZ = 27;
    public static final int ROOF = 30;
    public static final int ROOF_DARK = 31;
    public static final int WALL_POST = 32;
    public static final int COPPER_STAIR_PZ = 33;
    public static final int TILE_STAIR_NX = 34;
    public static final int COPPER_STAIR_NX = 35;
    public static final int WATER = 36;
    public static final int FLOOR = 40;
    public static final int FLOOR_LINE_X = 41;
    public static final int FLOOR_LINE = 42;
    public static final int FLOOR_NODE = 43;
    public static final int RING_EMERALD = 44;
    public static final int RING_EMERALD_LIT = 45;
    public static final int RING_GOLD = 46;
    public static final int RING_GOLD_LIT = 47;
    public static final int RING_GREEN = 48;
    public static final int FISSURE = 49;
    public static final int FISSURE_LIT = 50;
    public static final int RADIAL = 51;
    public static final int BRONZE = 52;
    public static final int THRONE = 53;
    public static final int THRONE_TRIM = 57;
    public static final int RUNE_BAND = 54;
    public static final int SCONCE = 55;
    public static final int RELIEF = 56;
    public static final int THRONE_SEAT = 58;
    public static final int THRONE_BACK = 59;
    public static final int THRONE_CREST = 37;
    
    public static final int GLASS = 60;
    /**
     * These are indexes for glass only, not block codes, and their values overlap NONE, AIR and
     * other low codes.
     */
    public static final int G_EMERALD = 0, G_GREEN = 1, G_LIME = 2, G_GOLD = 3, G_PALE = 4;
    public static final int P_FIELD = 0, P_MULLION = 1, P_TRANSOM = 2, P_QUARRY = 3, P_CROSS = 4;
    public static final int GLASS_END = 60 + 5 * 5;

    /**
     * Callers must keep both arguments in 0..4, since a pattern of 5 lands on the next colour's
     * P_FIELD code. Example: glass(G_GOLD, P_QUARRY) = 60 + 15 + 3 = 78.
     */
    public static int glass(final int colour, final int pattern) {
        return GLASS + colour * 5 + pattern;
    }

    public static boolean isGlass(final int code) {
        return code >= GLASS && code < GLASS_END;
    }
    
    public static final int T_STONE = 90;
    public static final int T_COBBLED_DS = 91;
    public static final int T_ANDESITE = 92;
    public static final int T_TUFF = 93;
    public static final int T_COARSE = 94;
    public static final int T_PODZOL = 95;
    public static final int T_GRASS = 96;
    public static final int T_GRAVEL = 97;
    public static final int T_DEEPSLATE = 98;
    public static final int LOG = 99;
    public static final int LEAVES = 100;
    public static final int T_SNOW = 101;

    public static final int LIGHT = 104;
    /**
     * isLight excludes 104 itself, so the accepted codes 105..119 give emission levels 1 to 15.
     */
    public static final int LIGHT_END = 104 + 16;

    public static final int[] GLASS_LIGHT = {0, 3, 7, 11, 15};

    public static boolean isLight(final int code) {
        return code > LIGHT && code < LIGHT_END;
    }

    /**
     * Glass light depends on colour alone through GLASS_LIGHT: code 78 gives (78 - 60) / 5 = 3 and
     * level 11 whatever its pattern, and G_EMERALD glass gives 0. Unlisted codes give 0.
     */
    public static int emission(final int code) {
        if (isGlass(code)) return GLASS_LIGHT[(code - GLASS) / 5];
        if (isLight(code)) return code - LIGHT;
        return switch (code) {
            case RING_EMERALD -> 5;
            case RING_EMERALD_LIT -> 9;
            case RING_GOLD -> 4;
            case RING_GOLD_LIT -> 7;
            case RING_GREEN -> 3;
            case FISSURE -> 2;
            case FISSURE_LIT -> 8;
            case SCONCE -> 13;
            default -> 0;
        };
    }

    /**
     * This is kept apart from emission: SCONCE and FISSURE return false here though their emission
     * is above 0, and every glass code returns true, even at emission 0.
     */
    public static boolean emissive(final int code) {
        return isGlass(code) || code >= RING_EMERALD && code <= RING_GREEN || code == FISSURE_LIT;
    }

    /**
     * True for NONE, AIR, WATER, every glass code, light codes 105..119 and the listed parts.
     * Every other code gives false, including 104 and every code from 90 to 103 except LEAVES.
     */
    public static boolean passesLight(final int code) {
        return code == NONE || code == AIR || code == WATER || isGlass(code) || isLight(code)
                || code == CHAIN_Y || code == CHAIN_X || code == WALL_POST
                || code == SCONCE || code == LEAVES || code == THRONE_SEAT
                || code == THRONE_BACK || code == THRONE_CREST;
    }

    private DoomstadtCodes() {}
}
