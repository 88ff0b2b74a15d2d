/*
 * Defines the mod's server settings as a NeoForge config spec, built once in a static block that
 * defines every value on a builder and only then builds SPEC. Sections are opened with push and
 * closed with pop, so each group's keys nest under their section name. Three helpers define the
 * repeated kinds of setting (stone health, soul gain, bullet resistance) with shared ranges,
 * comment text and translation keys. The get overloads let the rest of the code read a handle at
 * any time and fall back to the caller's own default until the spec is loaded.
 */
package com.melmelix;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server-side settings: the Infinity Stones' health bonuses (in health
 * points, half-hearts: 20 = ten hearts, 200 = fifty hearts), soul gain,
 * boss defence, gun-mod compat, the Quantum Realm's air, the Hellfire
 * fights and the Conqueror.
 */
public final class ServerConfig {

    /**
     * Assigned only at the very end of the static block, after every define call, so all the
     * handles below belong to this one spec.
     */
    public static final ModConfigSpec SPEC;

    /**
     * The five plain stone values all come from health() with a default of 0, so they add nothing
     * until raised; each is capped at HEALTH_MAX.
     */
    public static final ModConfigSpec.DoubleValue SPACE_HEALTH;
    public static final ModConfigSpec.DoubleValue MIND_HEALTH;
    public static final ModConfigSpec.DoubleValue REALITY_HEALTH;
    public static final ModConfigSpec.DoubleValue POWER_HEALTH;
    public static final ModConfigSpec.DoubleValue TIME_HEALTH;
    public static final ModConfigSpec.DoubleValue SOUL_HEALTH;
    /** Soul stone alongside the power stone: replaces, not adds. */
    public static final ModConfigSpec.DoubleValue SOUL_POWER_HEALTH;
    /**
     * Stored under the key allSix with the same default as soulWithPower (19980), which gives
     * 20000 max health once the base 20 is added.
     */
    public static final ModConfigSpec.DoubleValue ALL_SIX_HEALTH;

    /** Soul Stone: charge gained per creature slain (only while holding it). */
    public static final ModConfigSpec.IntValue SOUL_SMALL;
    /**
     * The health brackets for these tiers live only in the comment text: up to 10 is small, up to
     * 30 ordinary, up to 60 big, and above 60 huge.
     */
    public static final ModConfigSpec.IntValue SOUL_ORDINARY;
    public static final ModConfigSpec.IntValue SOUL_BIG;
    public static final ModConfigSpec.IntValue SOUL_HUGE;
    public static final ModConfigSpec.IntValue SOUL_PLAYER;
    public static final ModConfigSpec.IntValue SOUL_VANILLA_BOSS;
    public static final ModConfigSpec.IntValue SOUL_MOD_BOSS;
    /** Multiplies every soul above (rounded down). */
    public static final ModConfigSpec.DoubleValue SOUL_GAIN_MULTIPLIER;

    /** High-tier bosses: the most they take per second as a share of
        their max health — what stops rapid-fire powers that skip the
        hurt cooldown from melting them. 0 disables. */
    public static final ModConfigSpec.DoubleValue BOSS_COSMIC_PER_SECOND;
    /**
     * Same meaning as the cosmic value. As a share from 0 to 1 of max health, the default 0.07 on
     * a boss with 500 max health allows at most 35 per second.
     */
    public static final ModConfigSpec.DoubleValue BOSS_HIGH_PER_SECOND;
    /**
     * Titan multipliers range from 1 to 20, and 1 leaves hits unchanged; cosmic defaults to 3 and
     * high to 2.
     */
    public static final ModConfigSpec.DoubleValue BOSS_COSMIC_TITAN;
    public static final ModConfigSpec.DoubleValue BOSS_HIGH_TITAN;

    /** Gun-mod compat: their bullets tell themselves by namespace/source. */
    public static final ModConfigSpec.BooleanValue GUN_COMPAT;
    /**
     * Kept as a single comma-separated String with the default tacz; define() puts no range or
     * format check on it.
     */
    public static final ModConfigSpec.ConfigValue<String> GUN_NAMESPACES;
    /**
     * Each gun value is the share of bullet damage shrugged off, from 0 to 1. At 0.9 a 10-damage
     * bullet on an Iron Man wearer keeps 1, while a low-tier villain at 0.4 keeps 6.
     */
    public static final ModConfigSpec.DoubleValue GUN_IRON_MAN;
    public static final ModConfigSpec.DoubleValue GUN_GAMMA;
    public static final ModConfigSpec.DoubleValue GUN_WORTHY;
    public static final ModConfigSpec.DoubleValue GUN_COSMIC_BOSS;
    public static final ModConfigSpec.DoubleValue GUN_HIGH_BOSS;
    public static final ModConfigSpec.DoubleValue GUN_LOW_BOSS;

    /** Quantum oxygen (the Quantum Realm's air). */
    public static final ModConfigSpec.IntValue QUANTUM_AIR_SECONDS;
    /**
     * A percent from 1 to 100 of a full meter. With the default 360-second meter and 40%, one herb
     * gives back 144 seconds.
     */
    public static final ModConfigSpec.IntValue QUANTUM_HERB_RESTORE;
    public static final ModConfigSpec.DoubleValue QUANTUM_HERB_DENSITY;
    public static final ModConfigSpec.BooleanValue QUANTUM_SAFE_ZONES;
    public static final ModConfigSpec.BooleanValue QUANTUM_HELMET_WATER_BREATHING;

    /** Hellfire: the story's boss fights. */
    public static final ModConfigSpec.IntValue HF_STALL_SECONDS;
    /**
     * The three phase healths are ints from 20 or 10 up to 2000. At the default 150, the first
     * phase takes 15 counters of 10 each before any resistance.
     */
    public static final ModConfigSpec.IntValue HF_BH_HP1;
    public static final ModConfigSpec.IntValue HF_BH_HP2;
    public static final ModConfigSpec.IntValue HF_BH_HP3;
    public static final ModConfigSpec.IntValue HF_BH_KNOT_HITS;
    /**
     * The range stops at 0.9 so a chip always lands some damage. At 0.25 a chip loses a quarter of
     * its damage, and a punished opening loses half that cut, 12.5%.
     */
    public static final ModConfigSpec.DoubleValue HF_BH_RESIST;

    /** The Conqueror (spawn-egg boss fight). */
    public static final ModConfigSpec.DoubleValue CONQUEROR_AGGRO_RANGE;
    /**
     * A share of max health. At the default 3000 health and 0.04, one blow takes at most 120 and a
     * second at most 180, which is 1.5 times that.
     */
    public static final ModConfigSpec.DoubleValue CONQUEROR_HIT_CAP;
    public static final ModConfigSpec.DoubleValue CONQUEROR_DAMAGE;
    /**
     * Raw damage from 1 to 1e9. A blow this heavy lands the whole cap, and how lighter blows scale
     * is set where the value is read.
     */
    public static final ModConfigSpec.DoubleValue CONQUEROR_FULL_BLOW;
    /**
     * An IntValue, unlike the other Conqueror settings, ranging from 100 to 100000 with a default
     * of 3000.
     */
    public static final ModConfigSpec.IntValue CONQUEROR_HEALTH;

    /** Upper bound of every extra-max-health setting. */
    private static final double HEALTH_MAX = 100_000.0;

    static {
        // Each push opens a section that lasts until the matching pop. A missing pop would nest
        // all later keys inside the wrong section.
        var b = new ModConfigSpec.Builder();

        // A comment() placed before push belongs to the section, not to the first value.
        b.comment("Infinity Stones: extra max health while the stone is in "
                + "the gauntlet you hold (half-hearts).").push("stoneHealth");
        SPACE_HEALTH = health(b, "space",   "Space Stone",   0.0);
        MIND_HEALTH = health(b, "mind",    "Mind Stone",    0.0);
        REALITY_HEALTH = health(b, "reality", "Reality Stone", 0.0);
        POWER_HEALTH = health(b, "power",   "Power Stone",   0.0);
        TIME_HEALTH = health(b, "time",    "Time Stone",    0.0);
        // Defined inline rather than through health() so it can carry its own comment text. The
        // key and translation match what health("soul") would give. Its default of 1004 plus base
        // 20 gives 1024.
        SOUL_HEALTH = b.comment("Soul Stone alone (needs its Vigour "
                        + "passive). Default 1004 (1024 max health in all).")
                .translation("melmelix.configuration.soulHealth")
                .defineInRange("soul", 1004.0, 0.0, HEALTH_MAX);
        // Both replacement values allow the full 0 to HEALTH_MAX range, like the additive ones.
        SOUL_POWER_HEALTH = b.comment("Soul Stone with the Power Stone: "
                        + "replaces the Soul Stone's own. Default 19980.")
                .translation("melmelix.configuration.soulPowerHealth")
                .defineInRange("soulWithPower", 19980.0, 0.0, HEALTH_MAX);
        ALL_SIX_HEALTH = b.comment("Soul Stone with all six stones: "
                        + "replaces the Soul Stone's own. Default 19980.")
                .translation("melmelix.configuration.allSixHealth")
                .defineInRange("allSix", 19980.0, 0.0, HEALTH_MAX);
        b.pop();

        b.comment("Soul Stone: Soul Harvest's charge (0..100) gained per "
                + "creature slain while it's held.").push("soulGain");
        // soul() caps every gain at 100, the same as the full charge stated in the section
        // comment.
        SOUL_SMALL = soul(b, "small", "Small creatures (up to 10 health)", 1);
        SOUL_ORDINARY = soul(b, "ordinary", "Ordinary mobs (up to 30 health)", 2);
        SOUL_BIG = soul(b, "big", "Big mobs (up to 60 health)", 4);
        SOUL_HUGE = soul(b, "huge", "Huge mobs (more than 60 health)", 6);
        SOUL_PLAYER = soul(b, "player", "Players", 10);
        SOUL_VANILLA_BOSS = soul(b, "vanillaBoss",
                "Vanilla bosses (Wither, Warden, Ender Dragon, Elder Guardian)", 40);
        SOUL_MOD_BOSS = soul(b, "modBoss", "The mod's bosses", 60);
        // From 0 to 10. For example, 1.5 turns a big mob's 4 into 6 and a small creature's 1 into
        // 1.5, which rounds down to 1; 0 turns off all gain.
        SOUL_GAIN_MULTIPLIER = b.comment("Multiplies every soul above "
                        + "(rounded down; a kill by a soul echo still brings half).")
                .translation("melmelix.configuration.soulGainMultiplier")
                .defineInRange("multiplier", 1.0, 0.0, 10.0);
        b.pop();

        b.comment("High-tier bosses (entity type tags melmelix:"
                + "boss_tier/cosmic, /high, /low).")
                .push("bossDefense");
        // A share from 0 to 1 of max health, where 0 means no limit.
        BOSS_COSMIC_PER_SECOND = b.comment("Cosmic bosses (Eson...): the most of "
                        + "their max health that blows may take in any one second, "
                        + "before armour (so rapid-fire powers that skip the hurt "
                        + "cooldown can't melt them). 0 = no limit. Default 0.05.")
                .translation("melmelix.configuration.bossCosmicPerSecond")
                .defineInRange("cosmicPerSecond", 0.05, 0.0, 1.0);
        BOSS_HIGH_PER_SECOND = b.comment("High-tier bosses (Malekith, Loki, Ronan...): "
                        + "the same. Default 0.07.")
                .translation("melmelix.configuration.bossHighPerSecond")
                .defineInRange("highPerSecond", 0.07, 0.0, 1.0);
        BOSS_COSMIC_TITAN = b.comment("Cosmic bosses' hits on very tough players "
                        + "(huge max health: the Gamma form, stone boosts): up to this "
                        + "many times harder, part of the armour pierced. 1 = off. "
                        + "Default 3.")
                .translation("melmelix.configuration.bossCosmicTitan")
                .defineInRange("cosmicTitan", 3.0, 1.0, 20.0);
        BOSS_HIGH_TITAN = b.comment("High-tier bosses: the same. Default 2.")
                .translation("melmelix.configuration.bossHighTitan")
                .defineInRange("highTitan", 2.0, 1.0, 20.0);
        b.pop();

        b.comment("Gun mods (Timeless and Classics Zero, 'tacz', by "
                + "default): no dependency; their bullets are told by the "
                + "namespace of the projectile or the damage type.")
                .push("gunCompat");
        // define() with a boolean default gives a BooleanValue, which is read through the generic
        // get.
        GUN_COMPAT = b.comment("Resist gun-mod bullets as below.")
                .translation("melmelix.configuration.gunCompatEnabled")
                .define("enabled", true);
        // A String default makes this a ConfigValue<String>, which is also read through the
        // generic get.
        GUN_NAMESPACES = b.comment("The gun mods' namespaces, comma-separated. Default tacz.")
                .translation("melmelix.configuration.gunNamespaces")
                .define("namespaces", "tacz");
        GUN_IRON_MAN = gun(b, "ironMan", "A player in a full, unbroken Iron Man suit", 0.9);
        GUN_GAMMA = gun(b, "gamma", "A player in the Gamma form", 0.95);
        GUN_WORTHY = gun(b, "worthy", "A worthy player holding Mjolnir or Stormbreaker", 0.85);
        GUN_COSMIC_BOSS = gun(b, "cosmicBoss", "Cosmic bosses (boss_tier/cosmic)", 0.95);
        GUN_HIGH_BOSS = gun(b, "highBoss", "High-tier bosses (boss_tier/high)", 0.9);
        GUN_LOW_BOSS = gun(b, "lowBoss", "Low-tier villains (boss_tier/low)", 0.4);
        b.pop();

        b.comment("The Quantum Realm's air: a body without the Ant suit "
                + "breathes from the oxygen meter there.").push("quantumAir");
        // defineInRange with int arguments gives an IntValue, read through the int get.
        QUANTUM_AIR_SECONDS = b.comment("Seconds a full oxygen meter lasts "
                        + "in the Quantum Realm (out of safe air, no suit, "
                        + "no ruined helmet). Default 360 (6 minutes; open "
                        + "space keeps its own 15 s).")
                .translation("melmelix.configuration.quantumAirSeconds")
                .defineInRange("fullMeterSeconds", 360, 15, 3600);
        QUANTUM_HERB_RESTORE = b.comment("Oxygen herbs: the share of a full "
                        + "meter one restores when eaten (percent). Default 40.")
                .translation("melmelix.configuration.quantumHerbRestore")
                .defineInRange("herbRestorePercent", 40, 1, 100);
        QUANTUM_HERB_DENSITY = b.comment("Oxygen herbs: how many grow wild "
                        + "(1 = normal, 0 = none). Default 1.")
                .translation("melmelix.configuration.quantumHerbDensity")
                .defineInRange("herbDensity", 1.0, 0.0, 4.0);
        QUANTUM_SAFE_ZONES = b.comment("Settlements, cities and Chronopolis "
                        + "keep breathable air (no drain inside). Default true.")
                .translation("melmelix.configuration.quantumSafeZones")
                .define("safeZones", true);
        QUANTUM_HELMET_WATER_BREATHING = b.comment("The ruined helmet also "
                        + "breathes under water, anywhere. Default true.")
                .translation("melmelix.configuration.quantumHelmetWaterBreathing")
                .define("helmetWaterBreathing", true);
        b.pop();

        b.comment("The Hellfire story's boss fights (Gressil, Abigor, "
                + "Blackheart).").push("hellfireFights");
        // The minimum of 10 seconds keeps openings from coming almost at once.
        HF_STALL_SECONDS = b.comment("Seconds a boss fight may go without a blow "
                        + "landing before the boss gives an opening; as long again "
                        + "and the fight moves on to its next phase. Default 40.")
                .translation("melmelix.configuration.hfStallSeconds")
                .defineInRange("stallSeconds", 40, 10, 600);
        HF_BH_HP1 = b.comment("Blackheart's health in the first phase "
                        + "(a counter lands 10, a chip 4). Default 150.")
                .translation("melmelix.configuration.hfBhHp1")
                .defineInRange("blackheartPhase1Health", 150, 20, 2000);
        HF_BH_HP2 = b.comment("Blackheart's health in the second phase "
                        + "(a knock-down lands 8, a chip 2). Default 160.")
                .translation("melmelix.configuration.hfBhHp2")
                .defineInRange("blackheartPhase2Health", 160, 20, 2000);
        HF_BH_HP3 = b.comment("Blackheart's health once the Legion's ward "
                        + "breaks in the last phase (a blow lands 7). Default 100.")
                .translation("melmelix.configuration.hfBhHp3")
                .defineInRange("blackheartFinalHealth", 100, 10, 2000);
        HF_BH_KNOT_HITS = b.comment("Chain hits each of the Legion's three "
                        + "soul knots takes. Default 5.")
                .translation("melmelix.configuration.hfBhKnotHits")
                .defineInRange("blackheartKnotHits", 5, 1, 20);
        HF_BH_RESIST = b.comment("The share of a chip blow's damage Blackheart "
                        + "shrugs off (0..0.9); a punished opening (a counter, a "
                        + "knock-down, the final blows) takes half that cut. "
                        + "Default 0.25.")
                .translation("melmelix.configuration.hfBhResist")
                .defineInRange("blackheartResistance", 0.25, 0.0, 0.9);
        b.pop();

        b.comment("The Conqueror (spawn egg; quantum.conqueror."
                + "ConquerorEntity).").push("conqueror");
        CONQUEROR_AGGRO_RANGE = b.comment("He turns on players who come "
                        + "this near (blocks). 0 = only on those who "
                        + "attack him. Default 7.")
                .translation("melmelix.configuration.conquerorAggroRange")
                .defineInRange("aggroRange", 7.0, 0.0, 48.0);
        // Defined before the blow cap even though its field is declared after it; the definition
        // order here, not the field order, sets the order within the section.
        CONQUEROR_HEALTH = b.comment("His max health. Default 3000.")
                .translation("melmelix.configuration.conquerorHealth")
                .defineInRange("maxHealth", 3000, 100, 100_000);
        CONQUEROR_HIT_CAP = b.comment("The most of his max health one blow "
                        + "may take, before armour, whatever dealt it (a "
                        + "blow past a million: half as much again). In "
                        + "any one second he loses at most 1.5 times this. "
                        + "0 = no cap. "
                        + "Default 0.04.")
                .translation("melmelix.configuration.conquerorHitCap")
                .defineInRange("blowCap", 0.04, 0.0, 1.0);
        // The upper bound of 1e9 leaves room for blows past the million mark that the cap comment
        // mentions.
        CONQUEROR_FULL_BLOW = b.comment("How heavy a blow must be (raw "
                        + "damage) for the whole cap to land: lighter "
                        + "blows land as a share of it that falls away "
                        + "steeply (a level 5 Power Stone punch is about "
                        + "3000, level 4 about 300, a sword about 10). "
                        + "Default 3000.")
                .translation("melmelix.configuration.conquerorFullBlow")
                .defineInRange("fullBlow", 3000.0, 1.0, 1e9);
        CONQUEROR_DAMAGE = b.comment("A multiplier on the damage of all "
                        + "his attacks. Default 1.")
                .translation("melmelix.configuration.conquerorDamage")
                .defineInRange("damage", 1.0, 0.0, 20.0);
        b.pop();

        // From here the spec is fixed; nothing defined later would belong to it.
        SPEC = b.build();
    }

    /**
     * The default is cast to int in the comment text, so a fractional default would show
     * truncated. The translation key appends Health, so space becomes
     * melmelix.configuration.spaceHealth.
     */
    private static ModConfigSpec.DoubleValue health(ModConfigSpec.Builder b,
            String key, String name, double def) {
        return b.comment(name + ": extra max health while held. Default "
                        + (int) def + ".")
                .translation("melmelix.configuration." + key + "Health")
                .defineInRange(key, def, 0.0, HEALTH_MAX);
    }

    /**
     * The translation key takes a soul_ prefix, for example melmelix.configuration.soul_small,
     * while the config key stays just small.
     */
    private static ModConfigSpec.IntValue soul(ModConfigSpec.Builder b,
            String key, String name, int def) {
        return b.comment(name + ". Default " + def + ".")
                .translation("melmelix.configuration.soul_" + key)
                .defineInRange(key, def, 0, 100);
    }

    /**
     * The default prints as a double in the comment, for example "Default 0.9.", and the
     * translation key takes a gun_ prefix.
     */
    private static ModConfigSpec.DoubleValue gun(ModConfigSpec.Builder b,
            String key, String name, double def) {
        return b.comment(name + ": the share of a bullet's damage shrugged "
                        + "off (0..1). Default " + def + ".")
                .translation("melmelix.configuration.gun_" + key)
                .defineInRange(key, def, 0.0, 1.0);
    }

    /**
     * Holds only static state, so it is never instantiated.
     */
    private ServerConfig() {}

    // Safe when the config hasn't been loaded yet:
    // fall back to the default instead of throwing.
    public static double get(ModConfigSpec.DoubleValue v, double def) {
        // While SPEC isn't loaded, v is never read. The catch also covers a read that throws
        // IllegalStateException. The caller's def is returned exactly as passed, with no check
        // against the spec's own default.
        try { return SPEC.isLoaded() ? v.get() : def; }
        catch (IllegalStateException ignored) { return def; }
    }

    /**
     * Serves BooleanValue and the String namespaces. A DoubleValue or IntValue passed with a
     * primitive default picks the specific overload instead, because that one matches without
     * boxing.
     */
    public static <T> T get(ModConfigSpec.ConfigValue<T> v, T def) {
        try { return SPEC.isLoaded() ? v.get() : def; }
        catch (IllegalStateException ignored) { return def; }
    }

    /**
     * v.get() returns an Integer that is unboxed into the int result.
     */
    public static int get(ModConfigSpec.IntValue v, int def) {
        try { return SPEC.isLoaded() ? v.get() : def; }
        catch (IllegalStateException ignored) { return def; }
    }
}
