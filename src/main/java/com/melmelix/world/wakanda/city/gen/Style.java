/*
 * Builds a material palette and window/band rhythm for one building. of() first draws a shared
 * canopy colour and two spacings from the seed. The district's switch branch then fixes some roles
 * and draws the others through pick() from branch-local arrays. Finally it passes all thirteen
 * values positionally to the constructor. Each role's draw depends only on the seed and a fixed
 * salt, so the same district and seed give the same Style.
 */
package com.melmelix.world.wakanda.city.gen;

/** Materials per district and family, all derived from the given seed. */
public final class Style {
    /**
     * Eleven materials, one per facade role, each set once in the constructor; every branch of
     * of() supplies them in this declared order.
     */
    public final CMat wall, wall2, base, trim, band, window, frame, roof, light, canopy, floor;
    /**
     * Integer spacings derived from the seed in of(); the NORTH_TRIANGLE branch adds one to both,
     * and the GUARD branch adds one to winStep only.
     */
    public final int winStep, bandEvery;   // window + datum spacing

    /**
     * All eleven material parameters share one type, so two swapped arguments still compile; each
     * call in of() must keep the order wall, wall2, base, trim, band, window, frame, roof, light,
     * canopy, floor.
     */
    Style(CMat wall, CMat wall2, CMat base, CMat trim, CMat band, CMat window,
          CMat frame, CMat roof, CMat light, CMat canopy, CMat floor,
          int winStep, int bandEvery) {
        this.wall = wall; this.wall2 = wall2; this.base = base; this.trim = trim; this.band = band;
        this.window = window; this.frame = frame; this.roof = roof; this.light = light; this.canopy = canopy;
        this.floor = floor; this.winStep = winStep; this.bandEvery = bandEvery;
    }

    /**
     * Canopy pool used only for the precomputed colour c; the ROYAL, INNOVATION, RIVERFRONT and
     * GUARD branches name their own canopy instead.
     */
    private static final CMat[] CANOPIES = {
            CMat.WOOL_ORANGE, CMat.WOOL_YELLOW, CMat.WOOL_RED,
            CMat.WOOL_CYAN, CMat.WOOL_GREEN, CMat.WOOL_PURPLE, CMat.WOOL_WHITE};

    /**
     * The index is the hash scaled by the array length and truncated, so the array must be
     * non-empty. Within one building the salt is the only input that changes between picks, which
     * is why each role uses its own salt. Wall and wall2 draw from the same array with salts 1 and
     * 3, so they can still land on the same material.
     */
    private static CMat pick(CMat[] a, long seed, int salt) {
        return a[(int) (CNoise.hash(seed, salt, 358942L) * a.length)];
    }

    public static Style of(CityPlan.District d, CityPlan.Family f, long seed) {
        // Drawn once before the switch, with salt 99 kept apart from the per-role salts; the
        // NORTH_TRIANGLE, METRO and default branches pass it on as the canopy.
        CMat c = pick(CANOPIES, seed, 99);
        // Rhythm is per building: window step 2–4 and band spacing 1–3 from the seed.
        int win = 2 + (int)(CNoise.hash(seed, 98, 1) * 3);
        int band = 1 + (int)(CNoise.hash(seed, 97, 1) * 3);
        // The district spacing switch in Roads names nine districts; six have their own branch
        // here, and RESIDENTIAL, MERCHANTS and CULTURE fall to default.
        return switch (d) {
            case ROYAL -> {
                CMat[] w = {CMat.BLACKSTONE, CMat.SMOOTH_SANDSTONE, CMat.CUT_SANDSTONE};
                // Mostly fixed: only wall and band are drawn, trim is raw gold and the canopy is a
                // fixed purple rather than c.
                yield new Style(pick(w, seed, 1), CMat.BLACKSTONE_BRICKS, CMat.BLACKSTONE,
                        CMat.RAW_GOLD, pick(new CMat[]{CMat.PANEL_DARK, CMat.PANEL,
                        CMat.CHISELED_BLACKSTONE}, seed, 2), CMat.PATTERN_GLASS,
                        CMat.COPPER, CMat.BLACKSTONE_BRICKS, CMat.OCHRE_LIGHT, CMat.WOOL_PURPLE,
                        CMat.DARK_PLANKS, win, band);
            }
            case NORTH_TRIANGLE -> {
                CMat[] w = {CMat.SANDSTONE, CMat.CUT_SANDSTONE, CMat.TC_ORANGE,
                        CMat.TERRACOTTA, CMat.RED_SANDSTONE, CMat.MUD_BRICKS, CMat.TC_YELLOW};
                CMat a = pick(w, seed, 1);
                // Both spacings get one added, so buildings here have sparser rhythm; for example,
                // a drawn step of 3 becomes 4 and a band spacing of 1 becomes 2.
                yield new Style(a, pick(w, seed, 3), CMat.CUT_RED_SANDSTONE,
                        pick(new CMat[]{CMat.CHISELED_SANDSTONE, CMat.CHISELED_RED_SANDSTONE,
                                CMat.COPPER_EXPOSED}, seed, 4),
                        pick(new CMat[]{CMat.PANEL, CMat.GLAZED_ORANGE, CMat.GLAZED_YELLOW,
                                CMat.CHISELED_SANDSTONE}, seed, 2),
                        pick(new CMat[]{CMat.GLASS_PANE, CMat.PATTERN_GLASS,
                                CMat.IRON_BARS}, seed, 5),
                        CMat.DARK_PLANKS, CMat.TC_ORANGE, CMat.LANTERN, c,
                        CMat.ACACIA_PLANKS, win + 1, band + 1);
            }
            case METRO -> {
                CMat[] w = {CMat.POLISHED_DEEPSLATE, CMat.COPPER, CMat.RAW_GOLD,
                        CMat.PANEL_DARK, CMat.SMOOTH_SANDSTONE, CMat.TC_WHITE,
                        CMat.BLACKSTONE, CMat.COPPER_EXPOSED};
                // Draws wall, wall2, trim, band, window, frame and light with salts 1 to 7; base,
                // roof and floor stay fixed.
                yield new Style(pick(w, seed, 1), pick(w, seed, 3), CMat.BLACKSTONE,
                        pick(new CMat[]{CMat.COPPER, CMat.RAW_GOLD, CMat.TRIM,
                                CMat.GOLD}, seed, 4),
                        pick(new CMat[]{CMat.PANEL, CMat.PANEL_DARK, CMat.GLAZED_ORANGE,
                                CMat.COPPER_GRATE}, seed, 2),
                        pick(new CMat[]{CMat.PATTERN_GLASS, CMat.TINTED_GLASS,
                                CMat.GLASS_BROWN, CMat.GLASS_ORANGE,
                                CMat.GLASS_CYAN}, seed, 5),
                        pick(new CMat[]{CMat.COPPER, CMat.TRIM, CMat.RAW_GOLD,
                                CMat.DEEPSLATE_TILES}, seed, 6),
                        CMat.POLISHED_DEEPSLATE, pick(new CMat[]{
                                CMat.OCHRE_LIGHT, CMat.LIGHT_STRIP, CMat.PEARL_LIGHT}, seed, 7), c,
                        CMat.SMOOTH_STONE, win, band);
            }
            case INNOVATION -> {
                CMat[] w = {CMat.TRIM, CMat.POLISHED_DEEPSLATE, CMat.CALCITE,
                        CMat.DEEPSLATE_TILES, CMat.SMOOTH_STONE};
                // Only wall, band and window vary. Wall2, trim and frame are all TRIM, and the
                // canopy is fixed cyan.
                yield new Style(pick(w, seed, 1), CMat.TRIM, CMat.DEEPSLATE_TILES,
                        CMat.TRIM, pick(new CMat[]{CMat.LIGHT_STRIP, CMat.PANEL_DARK,
                        CMat.TRIM}, seed, 2),
                        pick(new CMat[]{CMat.GLASS_CYAN, CMat.TINTED_GLASS, CMat.GLASS,
                                CMat.GLASS_PURPLE}, seed, 5), CMat.TRIM,
                        CMat.POLISHED_DEEPSLATE, CMat.LIGHT_STRIP, CMat.WOOL_CYAN,
                        CMat.SMOOTH_STONE, win, band);
            }
            case RIVERFRONT -> {
                CMat[] w = {CMat.PLASTER, CMat.CALCITE, CMat.TC_WHITE,
                        CMat.JUNGLE_PLANKS, CMat.SMOOTH_SANDSTONE};
                // Roof and canopy come from branch-local lists with salts 8 and 9 instead of c,
                // which limits canopies to cyan, green or white.
                yield new Style(pick(w, seed, 1), pick(w, seed, 3), CMat.STONE_BRICKS,
                        pick(new CMat[]{CMat.COPPER_OXIDIZED, CMat.JUNGLE_LOG,
                                CMat.DARK_LOG}, seed, 4),
                        pick(new CMat[]{CMat.GLAZED_CYAN, CMat.PANEL, CMat.TC_CYAN,
                                CMat.COPPER_OXIDIZED}, seed, 2),
                        pick(new CMat[]{CMat.GLASS_PANE, CMat.GLASS_CYAN}, seed, 5),
                        CMat.JUNGLE_PLANKS, pick(new CMat[]{
                        CMat.THATCH, CMat.COPPER_OXIDIZED, CMat.TC_CYAN}, seed, 8),
                        CMat.LANTERN, pick(new CMat[]{CMat.WOOL_CYAN, CMat.WOOL_GREEN,
                        CMat.WOOL_WHITE}, seed, 9), CMat.JUNGLE_PLANKS, win, band);
            }
            case GUARD -> {
                CMat[] w = {CMat.STONE_BRICKS, CMat.POLISHED_DEEPSLATE,
                        CMat.BLACKSTONE_BRICKS, CMat.ANDESITE};
                // Only the wall is drawn. The window step gets one added while band spacing stays
                // as drawn.
                yield new Style(pick(w, seed, 1), CMat.BLACKSTONE, CMat.DEEPSLATE_TILES,
                        CMat.TRIM, CMat.PANEL_DARK, CMat.TINTED_GLASS,
                        CMat.BLACKSTONE, CMat.BLACKSTONE, CMat.PEARL_LIGHT,
                        CMat.WOOL_PURPLE, CMat.DEEPSLATE_TILES, win + 1, band);
            }
            default -> { // residential / merchants / culture
                CMat[] w = {CMat.MUD_BRICKS, CMat.PACKED_MUD, CMat.TC_ORANGE,
                        CMat.TERRACOTTA, CMat.SMOOTH_SANDSTONE, CMat.PLASTER, CMat.TC_YELLOW,
                        CMat.BRICKS, CMat.RED_SANDSTONE, CMat.TC_WHITE, CMat.GRANITE};
                // CULTURE is the only district sharing this branch that changes a material, and
                // only the base, which becomes cut sandstone instead of mud bricks.
                boolean culture = d == CityPlan.District.CULTURE;
                CMat a = pick(w, seed, 1);
                yield new Style(a, pick(w, seed, 3), culture ? CMat.CUT_SANDSTONE : CMat.MUD_BRICKS,
                        pick(new CMat[]{CMat.ACACIA_PLANKS, CMat.DARK_PLANKS, CMat.COPPER_EXPOSED,
                                CMat.CHISELED_SANDSTONE, CMat.TC_BROWN}, seed, 4),
                        pick(new CMat[]{CMat.PANEL, CMat.GLAZED_ORANGE, CMat.GLAZED_RED,
                                CMat.GLAZED_YELLOW, CMat.TC_RED, CMat.TC_BROWN, CMat.PANEL_DARK}, seed, 2),
                        pick(new CMat[]{CMat.GLASS_PANE, CMat.GLASS_BROWN,
                                CMat.PATTERN_GLASS, CMat.GLASS_ORANGE}, seed, 5),
                        pick(new CMat[]{CMat.ACACIA_PLANKS, CMat.DARK_PLANKS,
                                CMat.TC_BROWN}, seed, 6),
                        pick(new CMat[]{CMat.THATCH, CMat.TC_ORANGE, CMat.MUD_BRICKS,
                                CMat.TC_RED}, seed, 8), CMat.LANTERN, c,
                        pick(new CMat[]{CMat.ACACIA_PLANKS, CMat.JUNGLE_PLANKS,
                                CMat.BAMBOO_MOSAIC}, seed, 10), win, band);
            }
        };
    }
}
