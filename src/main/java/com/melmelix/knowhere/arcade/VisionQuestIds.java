package com.melmelix.knowhere.arcade;

/**
 * Shared game, cabinet and event ids for Vision Quest, kept as constants so
 * callers don't repeat raw string literals.
 */
public final class VisionQuestIds {

    /** Game id */
    public static final String GAME = "visionquest";

    /** Cabinet id */
    public static final String CABINET = "visionquest";

    /** Event ids */
    public static final String EV_LEAK_FIXED = "leak_fixed";
    /**
     * Event ids are plain strings compared by value, so renaming one breaks matching with anything
     * that stores or sends it.
     */
    public static final String EV_BOSS_START = "ultron_battle";
    public static final String EV_ULTRON_DEFEATED = "ultron_defeated";

    /** Number of lab leaks */
    public static final int LEAKS = 8;

    private VisionQuestIds() {}
}
