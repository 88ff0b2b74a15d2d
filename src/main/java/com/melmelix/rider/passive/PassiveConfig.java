/*
 * Builds one `ModConfigSpec` in a static initializer, with five sections: burningPunches,
 * fireImmunity, projectileWard, hellfireFeed and flameSteps. A handle to each value is kept in a
 * public static field. Callers read values through the overloaded `get` methods and `heavyTypes`,
 * not through the handles directly. Each of these returns the configured value once `SPEC` is
 * loaded, and the declared default before that or when reading throws `IllegalStateException`.
 * Keys such as `mastery`, `needsFlameOn` and `enabled` repeat across sections without clashing,
 * because each section is pushed as its own path.
 */
package com.melmelix.rider.passive;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config for the Rider's passives: Burning Punches, Fire Immunity, Projectile Ward, Hellfire Feed and Flame Steps.
 */
public final class PassiveConfig {

    /** The passives config spec. */
    public static final ModConfigSpec SPEC;

    /**
     * Burning Punches settings. The minimum and maximum burn seconds are each bounded to 0..60 on
     * their own.
     */
    public static final ModConfigSpec.DoubleValue PUNCH_MASTERY;
    public static final ModConfigSpec.DoubleValue PUNCH_SECONDS_MIN;
    public static final ModConfigSpec.DoubleValue PUNCH_SECONDS_MAX;
    public static final ModConfigSpec.BooleanValue PUNCH_NEEDS_FLAME;

    /**
     * Fire Immunity settings. The mastery threshold is stored under the key `masteryV2`.
     */
    public static final ModConfigSpec.DoubleValue IMMUNE_MASTERY;
    public static final ModConfigSpec.BooleanValue IMMUNE_COMPANIONS;

    /**
     * Hellfire Feed settings, read by `HellfireFeed` each player tick. The tick intervals are
     * bounded to 1..1200, and the feed handler also clamps them to at least 1 before using them as
     * a modulus.
     */
    public static final ModConfigSpec.BooleanValue FEED_ON;
    public static final ModConfigSpec.IntValue FEED_FIRE_TICKS;
    public static final ModConfigSpec.IntValue FEED_LAVA_TICKS;
    public static final ModConfigSpec.IntValue FEED_LAVA_HEAL_TICKS;
    public static final ModConfigSpec.DoubleValue FEED_FIRE_COOLDOWN;
    public static final ModConfigSpec.DoubleValue FEED_LAVA_COOLDOWN;
    public static final ModConfigSpec.DoubleValue FEED_LAVA_HEAL;

    /**
     * Projectile Ward settings. The reduction rises from `WARD_MIN` at `WARD_MASTERY` to full at
     * `WARD_FULL_MASTERY`, and heavy hits keep only `WARD_HEAVY_SHARE` of it.
     */
    public static final ModConfigSpec.DoubleValue WARD_MASTERY;
    public static final ModConfigSpec.DoubleValue WARD_FULL_MASTERY;
    public static final ModConfigSpec.DoubleValue WARD_MIN;
    public static final ModConfigSpec.DoubleValue WARD_HEAVY_DAMAGE;
    public static final ModConfigSpec.DoubleValue WARD_HEAVY_SHARE;
    public static final ModConfigSpec.BooleanValue WARD_NEEDS_FLAME;
    /**
     * A list of entity type ids kept as plain strings.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WARD_HEAVY_TYPES;

    public static final ModConfigSpec.BooleanValue FLAME_STEPS;

    private PassiveConfig() {
    }

    static {
        // Every `push` below is matched by a `pop` before the next section starts. Without that,
        // later keys would nest inside the previous section's path.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment("Burning Punches: your blows set what they hit alight").push("burningPunches");
        PUNCH_MASTERY = b.comment("Rider mastery it opens at (0..1). Default 0.02.")
                .defineInRange("mastery", 0.02, 0.0, 1.0);
        PUNCH_SECONDS_MIN = b.comment("Seconds a struck foe burns at the unlock. Default 2.")
                .defineInRange("burnSecondsMin", 2.0, 0.0, 60.0);
        PUNCH_SECONDS_MAX = b.comment("Seconds it burns at 100% mastery (scaling evenly from the unlock). Default 8.")
                .defineInRange("burnSecondsMax", 8.0, 0.0, 60.0);
        PUNCH_NEEDS_FLAME = b.comment("Only while Flame On. Default true.")
                .define("needsFlameOn", true);
        b.pop();

        b.comment("Fire Immunity (while Flame On): no fire-based damage (the minecraft:is_fire damage type tag: fire, lava, burning, magma, fire charges, blazes, modded fire); explosions and the physical part of attacks still land")
                .push("fireImmunity");
        IMMUNE_MASTERY = b.comment("Rider mastery it opens at (0..1). Default 0 (Flame On always has it).")
                .defineInRange("masteryV2", 0.0, 0.0, 1.0);
        IMMUNE_COMPANIONS = b.comment("Also your tamed animals (hellhounds) and whatever you ride. Default true.")
                .define("companions", true);
        b.pop();

        b.comment("Projectile Ward: standard projectiles burn off on contact. Reduction runs from minReduction at the unlock to 100% at fullMastery; HEAVY projectiles (explosive damage, a listed type, or a hit of at least heavyDamage) only lose heavyShare of that")
                .push("projectileWard");
        WARD_MASTERY = b.comment("Rider mastery it opens at (0..1). Default 0.10.")
                .defineInRange("mastery", 0.10, 0.0, 1.0);
        WARD_FULL_MASTERY = b.comment("Rider mastery at which standard projectiles are fully stopped. Default 0.80.")
                .defineInRange("fullMastery", 0.80, 0.0, 1.0);
        WARD_MIN = b.comment("Share of a standard projectile's damage burned off at the unlock. Default 0.25.")
                .defineInRange("minReduction", 0.25, 0.0, 1.0);
        WARD_HEAVY_DAMAGE = b.comment("A projectile hit of at least this much counts as heavy (strong weaponry, big gun rounds). Default 30.")
                .defineInRange("heavyDamage", 30.0, 0.0, 100000.0);
        WARD_HEAVY_SHARE = b.comment("How much of the reduction a heavy projectile still takes (0: heavy rounds go straight through). Default 0.35.")
                .defineInRange("heavyShare", 0.35, 0.0, 1.0);
        // The first list is the default contents, and the supplier gives the value for a newly
        // added entry. The validator only checks that an entry is a `String`, so ids are not
        // confirmed to exist here.
        WARD_HEAVY_TYPES = b.comment("Projectile entity types that are always heavy.")
                .defineListAllowEmpty("heavyTypes",
                        List.of("minecraft:wither_skull", "minecraft:dragon_fireball"),
                        () -> "minecraft:arrow",
                        o -> o instanceof String);
        WARD_NEEDS_FLAME = b.comment("Only while Flame On. Default true.")
                .define("needsFlameOn", true);
        b.pop();

        b.comment("Hellfire Feed (with Fire Immunity): standing in fire or lava restores hunger and saturation and runs the Rider moves' cooldowns a little faster; basking in lava slowly heals").push("hellfireFeed");
        FEED_ON = b.comment("Enabled. Default true.")
                .define("enabled", true);
        // At the default of 40 ticks, and 20 ticks to a second, fire gives one hunger point every
        // 2 seconds. The default lava value of 20 gives one every second.
        FEED_FIRE_TICKS = b.comment("In fire: a hunger point (and half a point of saturation) every this many ticks. Default 40.")
                .defineInRange("fireFoodTicks", 40, 1, 1200);
        FEED_LAVA_TICKS = b.comment("In lava: the same, every this many ticks (a whole point of saturation). Default 20.")
                .defineInRange("lavaFoodTicks", 20, 1, 1200);
        // `HellfireFeed` adds 20 × boost to its per-player ledger once a second. At 0.15 that is 3
        // taken off each move's remaining cooldown per second. At 0.30 in lava it is 6.
        FEED_FIRE_COOLDOWN = b.comment("In fire: the moves' cooldowns run this much faster (0.15 = 15%). Default 0.15.")
                .defineInRange("fireCooldownBoost", 0.15, 0.0, 4.0);
        FEED_LAVA_COOLDOWN = b.comment("In lava: the same. Default 0.3.")
                .defineInRange("lavaCooldownBoost", 0.30, 0.0, 4.0);
        // With the defaults of 1.0 health every 40 ticks, basking in lava restores half a health
        // point per second. A value of 0 turns the heal off.
        FEED_LAVA_HEAL = b.comment("Basking in lava: health healed every lavaHealTicks. Default 1 (half a heart).")
                .defineInRange("lavaHeal", 1.0, 0.0, 40.0);
        FEED_LAVA_HEAL_TICKS = b.comment("Ticks between those heals. Default 40.")
                .defineInRange("lavaHealTicks", 40, 1, 1200);
        b.pop();

        b.comment("Flame Steps (while Flame On): small burning footprints and sparks (drawn only: never fire blocks)").push("flameSteps");
        FLAME_STEPS = b.comment("Show them. Default true.")
                .define("enabled", true);
        b.pop();

        // `SPEC` is built only after every value has been defined on the builder. The handles
        // above therefore belong to this spec.
        SPEC = b.build();
    }

    /**
     * Reads a double setting. Before the config file is loaded, such as early in startup,
     * `SPEC.isLoaded()` is false and the default comes back instead. For example,
     * `get(FEED_LAVA_COOLDOWN)` gives 0.30 until the file is read.
     */
    public static double get(ModConfigSpec.DoubleValue v) {
        try {
            return SPEC.isLoaded() ? v.get() : v.getDefault();
        } catch (IllegalStateException e) {
            return v.getDefault();
        }
    }

    /**
     * Same fallback rule as the double overload, for integer settings.
     */
    public static int get(ModConfigSpec.IntValue v) {
        try {
            return SPEC.isLoaded() ? v.get() : v.getDefault();
        } catch (IllegalStateException e) {
            return v.getDefault();
        }
    }

    /**
     * Same fallback rule, for boolean toggles.
     */
    public static boolean get(ModConfigSpec.BooleanValue v) {
        try {
            return SPEC.isLoaded() ? v.get() : v.getDefault();
        } catch (IllegalStateException e) {
            return v.getDefault();
        }
    }

    /** The always-heavy entity types, as written. */
    public static List<? extends String> heavyTypes() {
        // Returns the raw strings without parsing them. Matching them against entity types is left
        // to the caller.
        try {
            return SPEC.isLoaded() ? WARD_HEAVY_TYPES.get() : WARD_HEAVY_TYPES.getDefault();
        } catch (IllegalStateException e) {
            return WARD_HEAVY_TYPES.getDefault();
        }
    }
}
