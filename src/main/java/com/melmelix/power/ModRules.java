package com.melmelix.power;

import com.melmelix.earth10005.Earth10005;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * Gamerules for the mod's destructive effects. None of them apply in Earth-10005.
 */
public final class ModRules {

    /**
     * Whether Power Stone impacts may be destructive. On by default.
     */
    public static final GameRules.Key<GameRules.BooleanValue> POWERSTONE_DESTRUCTIVE =
            GameRules.register("powerstoneDestructive", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /** Whether flight may be destructive. Off by default. */
    public static final GameRules.Key<GameRules.BooleanValue> DESTRUCTIVE_FLIGHT =
            GameRules.register("destructiveFlight", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(false));

    /**
     * Whether story structures may be damaged. Off by default.
     */
    public static final GameRules.Key<GameRules.BooleanValue> STORY_DESTRUCTIVE =
            GameRules.register("storystructuresDestructive", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(false));

    private ModRules() {
    }

    /**
     * Referenced at startup so the rules exist before any world loads; the rule constants are
     * created in the static initialiser.
     */
    public static void init() {
        // Calling this loads the class, which registers the rules.
    }

    /**
     * Both rule checks read the level's own game rules, and Earth-10005 always returns false
     * regardless of the rule.
     */
    public static boolean destructiveFlight(Level level) {
        // Never on in Earth-10005.
        return level.getGameRules().getBoolean(DESTRUCTIVE_FLIGHT)
                && !Earth10005.isLevel(level);
    }

    /** True when the rule is on and the level isn't Earth-10005. */
    public static boolean destructive(Level level) {
        // Never on in Earth-10005.
        return level.getGameRules().getBoolean(POWERSTONE_DESTRUCTIVE)
                && !Earth10005.isLevel(level);
    }
}
