/*
 * Builds one server config spec with two sections, hellfire_steed and mount_speeds, and exposes
 * each entry as a static handle that callers read through the get overloads. The static block
 * pushes a section, defines each value with a default and an allowed range (or a plain boolean),
 * pops the section, and builds SPEC only after every handle is assigned, so all handles and SPEC
 * are ready together once the class is initialised. Callers pass a handle and a fallback to get,
 * which returns the fallback while the spec is not loaded.
 */
package com.melmelix.rider.steed;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server config for the Hellfire Steed and the mount speeds.
 * All values read live.
 */
public final class SteedConfig {
    private SteedConfig() {}

    /**
     * Built last in the static block; SteedRegistry registers it as the server config file, and
     * each get overload checks its isLoaded before reading a handle.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.DoubleValue HEALTH;
    public static final ModConfigSpec.DoubleValue ARMOR;
    /** Movement speed attribute while the steed is not ridden. */
    public static final ModConfigSpec.DoubleValue SPEED;
    public static final ModConfigSpec.DoubleValue STOMP_DAMAGE;
    public static final ModConfigSpec.DoubleValue TIER_DAMAGE;
    public static final ModConfigSpec.DoubleValue REGEN;
    /**
     * The minimum and maximum jump powers share the range 0.2 to 3.0, and each is validated on its
     * own, not against the other.
     */
    public static final ModConfigSpec.DoubleValue JUMP_MIN;
    public static final ModConfigSpec.DoubleValue JUMP_MAX;
    public static final ModConfigSpec.DoubleValue JUMP_FORWARD;
    public static final ModConfigSpec.BooleanValue FIRE_TRAIL;

    /* Mount speeds: top and cruise speed in blocks per tick in each mode, and the
     * Spirit Unleashed multiplication. */
    public static final ModConfigSpec.DoubleValue CHOPPER_TOP;
    public static final ModConfigSpec.DoubleValue HELL_TOP;
    public static final ModConfigSpec.DoubleValue UNLEASHED_FACTOR;
    public static final ModConfigSpec.DoubleValue HORSE_TOP;
    /**
     * Cruise speeds have their own range of 0.1 to 6.0, checked separately from the top speeds
     * above.
     */
    public static final ModConfigSpec.DoubleValue CHOPPER_CRUISE;
    public static final ModConfigSpec.DoubleValue HORSE_CRUISE;

    /* Sprint boost ramp. */
    public static final ModConfigSpec.IntValue BOOST_UP_TICKS;
    /**
     * Both ramp lengths have a lower bound of 1, so a ramp always lasts at least one tick.
     */
    public static final ModConfigSpec.IntValue BOOST_DOWN_TICKS;

    /* Top speed of the ridden, transformed Hellfire Steed. */
    public static final ModConfigSpec.DoubleValue STEED_TOP;

    /* Speed levels shared by the ridden steed and the Hell Cycle, stepped between
     * the cruise speed (the lowest level) and the top (the highest level). */
    public static final ModConfigSpec.IntValue SPEED_LEVELS;
    /**
     * This is the time for the whole span from the lowest to the highest level; with the defaults
     * of 6 levels and 12 ticks there are 5 steps, so one step takes 12 / 5 = 2.4 ticks.
     */
    public static final ModConfigSpec.IntValue LEVEL_EASE_TICKS;

    static {
        // One builder holds both sections; every define call adds to it until build runs.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Keys defined after this push nest under the hellfire_steed section until the matching
        // pop.
        b.push("hellfire_steed");
        HEALTH = b.comment("Max health. Default 160 (a horse has 15-30).")
                .defineInRange("health", 160.0, 10.0, 2048.0);
        ARMOR = b.comment("Armour points. Default 18.")
                .defineInRange("armor", 18.0, 0.0, 30.0);
        SPEED = b.comment("Movement speed attribute while it is NOT ridden (following, wandering; "
                        + "a fast horse is 0.34). Ridden, see mount_speeds.hellMountTopSpeed. Default 0.62.")
                .defineInRange("speed", 0.62, 0.1, 1.5);
        STOMP_DAMAGE = b.comment("Damage of a stomp or bite (the attack key while riding). Default 14.")
                .defineInRange("stompDamage", 14.0, 0.0, 400.0);
        TIER_DAMAGE = b.comment("Damage added per Rider tier above the steed's own (3). Default 3.")
                .defineInRange("tierDamage", 3.0, 0.0, 100.0);
        REGEN = b.comment("Health regained per second. Default 2.")
                .defineInRange("regenPerSecond", 2.0, 0.0, 100.0);
        JUMP_MIN = b.comment("Jump power at the lightest tap of the jump bar (a hop; 0.55 is about 2 blocks). Default 0.55.")
                .defineInRange("jumpMin", 0.55, 0.2, 3.0);
        JUMP_MAX = b.comment("Jump power with a full jump bar (1.38 is about 10.5 blocks; the best vanilla horse reaches about 5.5). Default 1.38.")
                .defineInRange("jumpMax", 1.38, 0.2, 3.0);
        JUMP_FORWARD = b.comment("Forward bound of a full-bar jump (blocks per tick added). Default 0.9.")
                .defineInRange("jumpForward", 0.9, 0.0, 3.0);
        FIRE_TRAIL = b.comment("Leave real fire on the ground behind the gallop "
                        + "(also needs the mobGriefing game rule; never in protected places). Default false: the trail is particles only.")
                .define("fireTrail", false);
        // Closing this section before pushing mount_speeds makes the two groups sibling sections
        // instead of nesting one inside the other.
        b.pop();

        b.push("mount_speeds");
        CHOPPER_TOP = b.comment("Top speed of the plain chopper (the cooled-down Hell Cycle), blocks per tick. "
                        + "For scale, the Iron Man suits' boost: Mark 2 about 1.7, Mark 3 3.75, Mark 7 5.5. Default 1.9.")
                .defineInRange("chopperTopSpeed", 1.9, 0.3, 6.0);
        HELL_TOP = b.comment("Top speed of the Hell Cycle, blocks per tick (a Mark 7's boost). "
                        + "The ridden Hellfire Steed has its own key since round 196: steedTopSpeed. Default 5.5.")
                .defineInRange("hellMountTopSpeed", 5.5, 0.5, 9.0);
        // The lower bound of 1.0 means the factor can only keep speed the same or raise it; at the
        // default 1.3, a top of 5.5 becomes 5.5 * 1.3 = 7.15 blocks per tick.
        UNLEASHED_FACTOR = b.comment("While the rider's Spirit Unleashed is active the Hell Cycle and the steed go this many times faster (never past 9.4 blocks per tick). Default 1.3.")
                .defineInRange("spiritUnleashedSpeedFactor", 1.3, 1.0, 1.7);
        HORSE_TOP = b.comment("Top speed of the ridden steed as a plain horse (Flame Off), blocks per tick (the fastest vanilla horse gallops at about 0.74). Default 0.75.")
                .defineInRange("horseTopSpeed", 0.75, 0.2, 3.0);
        CHOPPER_CRUISE = b.comment("Round 174: normal (not sprinting) speed of the chopper AND the Hell Cycle, blocks per tick; sprinting boosts to the active form's top speed (chopperTopSpeed / hellMountTopSpeed). Default 0.75.")
                .defineInRange("chopperCruiseSpeed", 0.75, 0.1, 6.0);
        HORSE_CRUISE = b.comment("Round 174: normal (not sprinting) speed of the plain horse AND the Hellfire Steed, blocks per tick; sprinting boosts to horseTopSpeed / hellMountTopSpeed. Default 0.48.")
                .defineInRange("horseCruiseSpeed", 0.48, 0.1, 6.0);
        BOOST_UP_TICKS = b.comment("Round 174: ticks the sprint boost takes to build up. Default 10.")
                .defineInRange("sprintBoostUpTicks", 10, 1, 200);
        BOOST_DOWN_TICKS = b.comment("Round 174: ticks the boost takes to ease away after sprinting stops. Default 20.")
                .defineInRange("sprintBoostDownTicks", 20, 1, 400);
        STEED_TOP = b.comment("Round 196: top (sprint) speed of the ridden, transformed Hellfire Steed, blocks per tick (Spirit Unleashed's spiritUnleashedSpeedFactor still applies). The Hell Cycle keeps hellMountTopSpeed. Default 3.2.")
                .defineInRange("steedTopSpeed", 3.2, 0.5, 9.0);
        // The minimum of 3 guarantees at least one level between the cruise level and the top
        // level.
        SPEED_LEVELS = b.comment("Round 202: number of speed levels of the Hell Cycle and the Hellfire Steed (hold Sprint while riding and scroll to change). The lowest is the cruise speed (chopperCruiseSpeed / horseCruiseSpeed), the highest the Hell Cycle's top (hellMountTopSpeed) for BOTH mounts in their hell forms (the plain chopper / horse top out at chopperTopSpeed / horseTopSpeed); Spirit Unleashed still multiplies the top. Replaces the sprint boost (steedTopSpeed and the sprintBoost ticks are no longer used while ridden). Default 6.")
                .defineInRange("speedLevels", 6, 3, 10);
        LEVEL_EASE_TICKS = b.comment("Round 202: ticks the pace takes to ease from the lowest speed level to the highest (one step takes its share). Default 12.")
                .defineInRange("speedLevelEaseTicks", 12, 1, 200);
        b.pop();

        // Built after both sections are popped, so the spec holds every handle assigned above.
        SPEC = b.build();
    }

    /* The getters fall back to the given default until the config is loaded. */

    public static double get(ModConfigSpec.DoubleValue v, double def) {
        // Checks isLoaded first and also catches IllegalStateException from the read, so the
        // caller gets either the configured value or def and never that exception.
        try {
            return SPEC.isLoaded() ? v.get() : def;
        } catch (IllegalStateException e) {
            return def;
        }
    }

    /**
     * Same fallback pattern as the double overload, used for the integer entries such as tick
     * counts and the level count.
     */
    public static int get(ModConfigSpec.IntValue v, int def) {
        try {
            return SPEC.isLoaded() ? v.get() : def;
        } catch (IllegalStateException e) {
            return def;
        }
    }

    /**
     * Same fallback pattern again, for the boolean fireTrail entry.
     */
    public static boolean get(ModConfigSpec.BooleanValue v, boolean def) {
        try {
            return SPEC.isLoaded() ? v.get() : def;
        } catch (IllegalStateException e) {
            return def;
        }
    }
}
