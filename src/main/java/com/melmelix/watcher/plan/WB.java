/*
 * Integer codes for the block kinds RealmPlan produces; at returns one of these for each position,
 * with NONE meaning nothing is placed. Callers compare codes as plain ints, so each value must
 * stay distinct.
 */
package com.melmelix.watcher.plan;

/**
 * Block classes the plan deals in, as small ints.
 */
public final class WB {
    /**
     * Distinct from AIR: RealmPlan returns NONE wherever none of its features applies.
     */
    public static final int NONE           = 0;   // nothing here
    public static final int AIR            = 1;

    /**
     * Glass colours; the stage top picks among the first four by facet id.
     */
    public static final int GLASS_BLACK    = 2;
    public static final int GLASS_TINTED   = 3;
    public static final int GLASS_PURPLE   = 4;
    public static final int GLASS_BLUE     = 5;
    public static final int GLASS_LBLUE    = 6;
    public static final int GLASS_MAGENTA  = 7;
    public static final int GLASS_CLEAR    = 8;

    public static final int OBSIDIAN       = 9;
    public static final int CRYING         = 10;
    public static final int LANTERN        = 11;
    public static final int AMETHYST       = 12;
    public static final int CALCITE        = 13;

    /**
     * Pane variants, separate from the full glass blocks above.
     */
    public static final int PANE_PURPLE    = 14;
    public static final int PANE_BLUE      = 15;
    public static final int PANE_LBLUE     = 16;
    public static final int PANE_MAGENTA   = 17;

    public static final int END_ROD        = 18;
    public static final int BUDDING        = 19;
    public static final int GLASS_WHITE    = 20;
    public static final int QUARTZ         = 21;

    /**
     * Codes jump from 21 to 30 here; a new code must not reuse any existing value.
     */
    public static final int ASH            = 30;
    public static final int ASH_DARK       = 31;
    public static final int TUFF           = 32;
    public static final int GRAVEL         = 33;
    public static final int COARSE         = 34;
    public static final int BASALT         = 35;
    public static final int BLACKSTONE     = 36;
    public static final int DEEPSLATE      = 37;
    public static final int PLAZA          = 38;
    public static final int PLAZA_TILE     = 39;
    public static final int PLAZA_CRACK    = 40;
    public static final int PLAZA_RING     = 41;
    public static final int CONCRETE       = 42;
    public static final int CONCRETE_DARK  = 43;
    public static final int RUBBLE         = 44;
    public static final int IRON_BARS      = 45;
    public static final int DEAD_LOG       = 46;
    public static final int DEAD_BUSH      = 47;
    public static final int MAGMA          = 48;
    public static final int STONE          = 49;
    public static final int COBBLE_DEEP    = 50;
    public static final int SLAB_DEEP      = 51;
    public static final int ROAD           = 52;
    public static final int ROAD_LINE      = 53;
    public static final int BONE           = 54;
    public static final int CHAIN          = 55;
    public static final int SOUL_SOIL      = 56;
    public static final int SMOOTH_BASALT  = 57;
    public static final int COLUMN         = 58;
    public static final int COLUMN_CAP     = 59;
    public static final int GLASS_BROKEN   = 60;
    public static final int EMBER          = 61;

    /**
     * Only static constants, so no instances are needed.
     */
    private WB() {}
}
