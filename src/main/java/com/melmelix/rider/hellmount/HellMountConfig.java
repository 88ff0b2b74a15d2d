/*
 * Declares every server setting for hellfire mounts and hellhounds in one static block, split into
 * two sections, each value with a default and an inclusive range, and builds SPEC once all are
 * defined. Callers read values through the get overloads, which return the caller's fallback until
 * the config is loaded.
 */
package com.melmelix.rider.hellmount;

import net.neoforged.neoforge.common.ModConfigSpec;

/** All the dials for the hellfire mount module (server config). */
public final class HellMountConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue MOUNTS, HOUNDS, LAVA_WALK, HOUND_IGNITE;
    public static final ModConfigSpec.IntValue MIN_TIER, MAX_HOUNDS, HOUND_RANGE;
    public static final ModConfigSpec.DoubleValue MOUNT_SPEED, MOUNT_JUMP,
            HOUND_HEALTH, HOUND_ARMOR, HOUND_ATTACK, HOUND_SPEED;

    /**
     * Translation keys are this prefix plus the entry name, e.g. K + "mounts" gives
     * "melmelix.configuration.hellmount.mounts".
     */
    private static final String K = "melmelix.configuration.hellmount.";

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("hellfire_mounts");
        MOUNTS = b.translation(K + "mounts").comment("A Flame-On Rider's mount turns into its burning skeleton. Default true.")
                .define("mounts", true);
        // Accepts only tiers 1 through 5, so the requirement can never be zero.
        MIN_TIER = b.translation(K + "minTier").comment("Rider tier (Damnation) needed for mounts and hellhounds. Default 1 (Flame On's own).")
                .defineInRange("minTier", 1, 1, 5);
        MOUNT_SPEED = b.translation(K + "mountSpeed").comment("Mount speed bonus while ablaze (0.5 = +50%). Default 0.5.")
                .defineInRange("mountSpeed", 0.5, 0.0, 4.0);
        MOUNT_JUMP = b.translation(K + "mountJump").comment("Mount jump bonus while ablaze (0.3 = +30%). Default 0.3.")
                .defineInRange("mountJump", 0.3, 0.0, 4.0);
        LAVA_WALK = b.translation(K + "lavaWalk").comment("Ablaze mounts walk on lava. Default true.")
                .define("lavaWalk", true);
        b.pop();

        b.push("hellhounds");
        HOUNDS = b.translation(K + "hounds").comment("Tamed wolves following a Flame-On Rider become hellhounds. Default true.")
                .define("hounds", true);
        // A value of 0 is within range.
        MAX_HOUNDS = b.translation(K + "maxHounds").comment("How many wolves at most. Default 3.")
                .defineInRange("maxHounds", 3, 0, 16);
        HOUND_RANGE = b.translation(K + "range").comment("How near (blocks) a wolf must be to answer the flames. Default 24.")
                .defineInRange("range", 24, 4, 96);
        HOUND_HEALTH = b.translation(K + "health").comment("Extra max health. Default 20.")
                .defineInRange("health", 20.0, 0.0, 200.0);
        HOUND_ARMOR = b.translation(K + "armor").comment("Extra armour. Default 8.")
                .defineInRange("armor", 8.0, 0.0, 30.0);
        HOUND_ATTACK = b.translation(K + "attack").comment("Extra attack damage. Default 4.")
                .defineInRange("attack", 4.0, 0.0, 100.0);
        HOUND_SPEED = b.translation(K + "speed").comment("Speed bonus (0.2 = +20%). Default 0.2.")
                .defineInRange("speed", 0.2, 0.0, 2.0);
        HOUND_IGNITE = b.translation(K + "ignite").comment("A hellhound's bite sets its target alight. Default true.")
                .define("ignite", true);
        b.pop();

        // The spec holds only the entries defined before this call, so build comes last.
        SPEC = b.build();
    }

    private HellMountConfig() {}

    /**
     * The fallback is the caller's def, not the spec default: get(MOUNT_SPEED, 0.5) returns 0.5
     * until the config loads. It also returns def if reading throws IllegalStateException.
     */
    public static double get(ModConfigSpec.DoubleValue v, double def) {
        try { return SPEC.isLoaded() ? v.get() : def; } catch (IllegalStateException ignored) { return def; }
    }
    public static int get(ModConfigSpec.IntValue v, int def) {
        try { return SPEC.isLoaded() ? v.get() : def; } catch (IllegalStateException ignored) { return def; }
    }
    public static boolean get(ModConfigSpec.BooleanValue v, boolean def) {
        try { return SPEC.isLoaded() ? v.get() : def; } catch (IllegalStateException ignored) { return def; }
    }
}
