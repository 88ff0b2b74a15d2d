package com.melmelix.quantum.turret;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The Chronopolis turrets' server config. Turrets stand at fixed anchors and shoot down fliers over
 * the city (see {@link TurretDirector} / {@link ChronoTurretEntity}):
 * <ul>
 *   <li>targets: any flying player (including riders of a flying mount), and, optionally, flying
 *       mobs.</li>
 *   <li>creative players are spared unless {@code targetCreative} is set.</li>
 *   <li>consequence: flying mobs and mounts take a damaging shot (leviathans too); a player is
 *       taken out of the air for a while.</li>
 * </ul>
 */
public final class TurretConfig {

    public static final ModConfigSpec SPEC;

    /** {@code turrets.enabled} - stand the turrets and shoot fliers. Off = no turret fires. */
    public static final ModConfigSpec.BooleanValue ENABLED;
    /**
     * {@code turrets.ceilingAboveDeck} - fliers above the deck level + this are shot. Low flight
     * under that is allowed.
     */
    public static final ModConfigSpec.IntValue CEILING_ABOVE_DECK;
    /**
     * {@code turrets.absoluteCeilingY} - if not -1, an absolute y used instead of deck+offset.
     */
    public static final ModConfigSpec.IntValue ABSOLUTE_CEILING;
    /** {@code turrets.range} - engage range (blocks). */
    public static final ModConfigSpec.DoubleValue RANGE;
    /** {@code turrets.chargeTicks} - locked-on build-up before the shot (~20/sec). */
    public static final ModConfigSpec.IntValue CHARGE_TICKS;
    /** {@code turrets.cooldownTicks} - rest after a shot before the next lock. */
    public static final ModConfigSpec.IntValue COOLDOWN_TICKS;
    /** {@code turrets.playerDamage} - a shot's damage on a player (before armour). */
    public static final ModConfigSpec.DoubleValue PLAYER_DAMAGE;
    /**
     * {@code turrets.mobDamage} - a shot's flat damage on a flying mob or mount.
     */
    public static final ModConfigSpec.DoubleValue MOB_DAMAGE;
    /**
     * {@code turrets.mobHealthShare} - plus this fraction of the mob's max health, so a leviathan is
     * {@code mobDamage + mobHealthShare * maxHealth} per shot.
     */
    public static final ModConfigSpec.DoubleValue MOB_HEALTH_SHARE;
    /** {@code turrets.groundTicks} - how long a hit player can't fly (no elytra, no mod flight). */
    public static final ModConfigSpec.IntValue GROUND_TICKS;
    /** {@code turrets.targetMobs} - shoot flying mobs (leviathans) too, not only players and mounts. */
    public static final ModConfigSpec.BooleanValue TARGET_MOBS;
    /** {@code turrets.targetCreative} - shoot players in creative too. */
    public static final ModConfigSpec.BooleanValue TARGET_CREATIVE;
    /** {@code turrets.warnings} - warn a targeted player (title, action bar, alarm). */
    public static final ModConfigSpec.BooleanValue WARNINGS;
    /** {@code turrets.maxPerTarget} - the most turrets on one target at a time. */
    public static final ModConfigSpec.IntValue MAX_PER_TARGET;
    /** {@code turrets.riderShare} - when a flying mount is hit, its rider takes this share of playerDamage. */
    public static final ModConfigSpec.DoubleValue RIDER_SHARE;

    static {
        // Every value below is pushed under the turrets section, so its keys read as
        // turrets.<name> in the server file.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment("Chronopolis's energy turrets (quantum.turret): they shoot down whatever flies over the city.")
                .push("turrets");

        ENABLED = b.comment("Turrets stand and fire. false = none are stood up and any standing hold fire.")
                .translation("melmelix.configuration.turretEnabled")
                .define("enabled", true);
        // The range 0..512 lets the ceiling sit right on the deck at 0; with a deck at 68 the
        // default 42 gives y 110.
        CEILING_ABOVE_DECK = b
                .comment("Fliers higher than the city's deck + this many blocks are shot (low flight below it is allowed). Default 42 (y 110 over the deck at 68).")
                .translation("melmelix.configuration.turretCeiling")
                .defineInRange("ceilingAboveDeck", 42, 0, 512);
        // -1 is both the default and the lower bound, and it is the sentinel
        // TurretDirector.ceiling() checks, so any other value replaces the deck-based ceiling.
        ABSOLUTE_CEILING = b
                .comment("If not -1: an absolute y used instead of deck + ceilingAboveDeck. Default -1.")
                .translation("melmelix.configuration.turretAbsoluteCeiling")
                .defineInRange("absoluteCeilingY", -1, -1, 2048);
        RANGE = b.comment("How far a turret reaches (blocks). Default 128.")
                .translation("melmelix.configuration.turretRange")
                .defineInRange("range", 128.0, 16.0, 256.0);
        CHARGE_TICKS = b
                .comment("The charge between locking on and firing (ticks). Default 20 (1 s).")
                .translation("melmelix.configuration.turretCharge")
                .defineInRange("chargeTicks", 20, 4, 200);
        COOLDOWN_TICKS = b.comment("Rest after a shot before the next lock (ticks). Default 30.")
                .translation("melmelix.configuration.turretCooldown")
                .defineInRange("cooldownTicks", 30, 0, 1200);
        PLAYER_DAMAGE = b
                .comment("A shot's damage to a player (before armour). Default 26.")
                .translation("melmelix.configuration.turretPlayerDamage")
                .defineInRange("playerDamage", 26.0, 0.0, 10000.0);
        MOB_DAMAGE = b
                .comment("A shot's flat damage to a flying mob or mount. Default 60.")
                .translation("melmelix.configuration.turretMobDamage")
                .defineInRange("mobDamage", 60.0, 0.0, 100000.0);
        // Capped at 1.0: with 60 flat damage and the 0.15 default, a 400-health mob takes 60 + 60
        // = 120 per shot.
        MOB_HEALTH_SHARE = b
                .comment("Plus this share of the mob's max health (so leviathans come down too). Default 0.15.")
                .translation("melmelix.configuration.turretMobShare")
                .defineInRange("mobHealthShare", 0.15, 0.0, 1.0);
        RIDER_SHARE = b
                .comment("When a flying mount is hit, its rider takes this share of playerDamage. Default 0.5.")
                .translation("melmelix.configuration.turretRiderShare")
                .defineInRange("riderShare", 0.5, 0.0, 1.0);
        GROUND_TICKS = b
                .comment("A player hit is held out of the air this long (no elytra, no mod or creative-style flight; ticks). Default 60.")
                .translation("melmelix.configuration.turretGround")
                .defineInRange("groundTicks", 60, 0, 1200);
        // The minimum is 1, so a target can always draw at least one turret.
        MAX_PER_TARGET = b
                .comment("The most turrets locked on one target at once. Default 3.")
                .translation("melmelix.configuration.turretMaxPerTarget")
                .defineInRange("maxPerTarget", 3, 1, 64);
        TARGET_MOBS = b
                .comment("Shoot flying mobs too (not only players and their mounts). Default true.")
                .translation("melmelix.configuration.turretTargetMobs")
                .define("targetMobs", true);
        TARGET_CREATIVE = b.comment("Shoot players in creative mode too. Default false.")
                .translation("melmelix.configuration.turretTargetCreative")
                .define("targetCreative", false);
        WARNINGS = b
                .comment("Warn targeted players (title, action bar, alarm). Default true.")
                .translation("melmelix.configuration.turretWarnings")
                .define("warnings", true);

        b.pop();
        // SPEC must be built last, after pop(), because the get() readers and the registry use it.
        SPEC = b.build();
    }

    private TurretConfig() {
    }

    /**
     * Boolean reader; same fallback rule as the int reader below.
     */
    public static boolean get(ModConfigSpec.BooleanValue v, boolean def) {
        try {
            return SPEC.isLoaded() ? v.get() : def;
        } catch (IllegalStateException e) {
            return def;
        }
    }

    /**
     * The guard and the catch both fall back to def, so callers get a value before the server
     * config has loaded or while it is unloaded; the default passed should match the one defined
     * in the spec.
     */
    public static int get(ModConfigSpec.IntValue v, int def) {
        try {
            return SPEC.isLoaded() ? v.get() : def;
        } catch (IllegalStateException e) {
            return def;
        }
    }

    /**
     * Double reader; same fallback rule as the int reader above.
     */
    public static double get(ModConfigSpec.DoubleValue v, double def) {
        try {
            return SPEC.isLoaded() ? v.get() : def;
        } catch (IllegalStateException e) {
            return def;
        }
    }

}
