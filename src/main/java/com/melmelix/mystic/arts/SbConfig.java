/*
 * Declares every tuning value for the two spells in one NeoForge ModConfigSpec, each with a
 * default and, for numbers, an allowed range. The static block assigns each field once, nesting
 * values in sections with push and pop, and builds SPEC only after all of them are defined. The
 * static readers wrap each get() so that a RuntimeException yields the declared default instead.
 * The d3 and i3 readers pick one of three per-tier values from a tier number, which fits the
 * tier1, tier2 and tier3 groups of the Images.
 */
package com.melmelix.mystic.arts;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Tuning for the Shields of Seraphim and the Images of Ikonn. The readers below fall back to a
 * value's default when the config cannot be read.
 */
public final class SbConfig {
    /**
     * Assigned as the last step of the static block, once every value below has been defined on
     * the builder, so the built spec contains all of them.
     */
    public static final ModConfigSpec SPEC;

    // { tier1: the hands
    public static final ModConfigSpec.DoubleValue HAND_DURABILITY;
    public static final ModConfigSpec.DoubleValue HAND_RADIUS;
    public static final ModConfigSpec.DoubleValue HAND_FORWARD;
    public static final ModConfigSpec.DoubleValue HAND_SIDE;
    /**
     * The range runs from -1 to 1.5, so a negative drop puts the hand shields above eye level:
     * -0.5 holds them half a block higher than the eyes.
     */
    public static final ModConfigSpec.DoubleValue HAND_DROP;
    // } tier1

    // { tier2: the great shield in front of the caster
    public static final ModConfigSpec.DoubleValue WALL_COST;
    public static final ModConfigSpec.DoubleValue WALL_COOLDOWN;
    public static final ModConfigSpec.DoubleValue WALL_DURABILITY;
    public static final ModConfigSpec.DoubleValue WALL_RADIUS;
    public static final ModConfigSpec.DoubleValue WALL_FORWARD;
    public static final ModConfigSpec.DoubleValue WALL_DRAIN;
    /**
     * An IntValue, so it is read through i rather than d.
     */
    public static final ModConfigSpec.IntValue WALL_MASTERY;
    // } tier2

    // { tier3: the dome round the caster
    public static final ModConfigSpec.DoubleValue DOME_COST;
    public static final ModConfigSpec.DoubleValue DOME_COOLDOWN;
    public static final ModConfigSpec.DoubleValue DOME_DURABILITY;
    public static final ModConfigSpec.DoubleValue DOME_RADIUS;
    public static final ModConfigSpec.DoubleValue DOME_DRAIN;
    public static final ModConfigSpec.DoubleValue DOME_MAX_SECONDS;
    public static final ModConfigSpec.DoubleValue DOME_PUSH;
    public static final ModConfigSpec.DoubleValue DOME_MOVE_SPEED;
    public static final ModConfigSpec.DoubleValue SPHERE_RADIUS;
    public static final ModConfigSpec.DoubleValue SPHERE_MIN_AIR;
    public static final ModConfigSpec.BooleanValue DOME_KEEPS_OUT;
    /**
     * Shares the key masteryNeeded with WALL_MASTERY, but the two live in different sections, so
     * they stay separate entries.
     */
    public static final ModConfigSpec.IntValue DOME_MASTERY;
    // } tier3

    // { crossTier: how the shields treat strikes, whatever the tier
    public static final ModConfigSpec.DoubleValue PROJECTILE_DAMAGE;
    public static final ModConfigSpec.DoubleValue STRIKE_WIDTH;
    public static final ModConfigSpec.BooleanValue DEFLECT_ARROWS;
    public static final ModConfigSpec.DoubleValue MELEE_KNOCKBACK;
    // } crossTier

    // { Images of Ikonn
    public static final ModConfigSpec.DoubleValue IKONN_RANGE;
    public static final ModConfigSpec.DoubleValue IKONN_MIN_RADIUS;
    public static final ModConfigSpec.DoubleValue IKONN_COST_1;
    public static final ModConfigSpec.DoubleValue IKONN_COST_2;
    public static final ModConfigSpec.DoubleValue IKONN_COST_3;
    public static final ModConfigSpec.DoubleValue IKONN_CD_1;
    public static final ModConfigSpec.DoubleValue IKONN_CD_2;
    public static final ModConfigSpec.DoubleValue IKONN_CD_3;
    public static final ModConfigSpec.DoubleValue IKONN_SECONDS_1;
    public static final ModConfigSpec.DoubleValue IKONN_SECONDS_2;
    public static final ModConfigSpec.DoubleValue IKONN_SECONDS_3;
    public static final ModConfigSpec.DoubleValue IKONN_DRAIN_1;
    public static final ModConfigSpec.DoubleValue IKONN_DRAIN_2;
    public static final ModConfigSpec.DoubleValue IKONN_DRAIN_3;
    public static final ModConfigSpec.IntValue IKONN_CLONES_1;
    public static final ModConfigSpec.IntValue IKONN_CLONES_2;
    public static final ModConfigSpec.IntValue IKONN_CLONES_3;
    public static final ModConfigSpec.IntValue IKONN_MASTERY_2;
    public static final ModConfigSpec.IntValue IKONN_MASTERY_3;
    public static final ModConfigSpec.DoubleValue IKONN_LEASH_1;
    public static final ModConfigSpec.DoubleValue IKONN_LEASH_2;
    public static final ModConfigSpec.DoubleValue IKONN_LEASH_3;
    public static final ModConfigSpec.DoubleValue IKONN_ECHO_DAMAGE;
    public static final ModConfigSpec.DoubleValue IKONN_ECHO_2;
    public static final ModConfigSpec.DoubleValue IKONN_ECHO_3;
    public static final ModConfigSpec.BooleanValue IKONN_ECHO_BOSSES_HALF;
    /**
     * Held as a list of strings rather than a single value, so it has its own reader, echoSpells,
     * with its own fallback.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> IKONN_ECHO_SPELLS;
    public static final ModConfigSpec.BooleanValue IKONN_CONFUSE;
    public static final ModConfigSpec.BooleanValue IKONN_FRAGILE;
    public static final ModConfigSpec.BooleanValue IKONN_DECOYS;
    public static final ModConfigSpec.DoubleValue IKONN_SPACING;
    public static final ModConfigSpec.BooleanValue IKONN_CARRY;
    public static final ModConfigSpec.IntValue IKONN_CARRY_TICKS;
    public static final ModConfigSpec.DoubleValue IKONN_CARRY_SPEED;
    // } Images of Ikonn

    /** Default echo spells, also the fallback when the config cannot provide the list. */
    private static final List<String> DEFAULT_ECHO = List.of("eldritch_bolt", "eldritch_whip");

    static {
        // Each value is stored under the sections pushed at the moment it is defined. Keys such as
        // radius, cost and cooldownSeconds repeat across tier sections without clashing, so the
        // push/pop order below decides where every value sits in the file.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // The outer section for all shield values. It stays open through the three tier sections
        // and is closed only by the pop after meleeKnockback.
        b.push("shieldsOfSeraphim");

        b.push("tier1Hands");
        // defineInRange takes key, default, minimum and maximum. A value in the file outside that
        // range is corrected to the default when the config loads, so readers only see values
        // within the stated bounds.
        HAND_DURABILITY = b.comment("Tier 1: damage EACH of the two hand shields takes before it shatters. Default 22.")
                .defineInRange("durabilityEach", 22.0, 1.0, 100000.0);
        HAND_RADIUS = b.comment("Tier 1: radius of each hand shield, blocks (what it really blocks: a strike whose line misses both discs gets past). Default 0.55.")
                .defineInRange("radius", 0.55, 0.2, 3.0);
        HAND_FORWARD = b.comment("Tier 1: how far in front of the eyes the hand shields are held. Default 0.85.")
                .defineInRange("forward", 0.85, 0.3, 3.0);
        HAND_SIDE = b.comment("Tier 1: how far to each side of the aim the hand shields sit. Default 0.6.")
                .defineInRange("side", 0.6, 0.0, 2.0);
        HAND_DROP = b.comment("Tier 1: how far below eye level they sit. Default 0.3.")
                .defineInRange("drop", 0.3, -1.0, 1.5);
        // Returns to shieldsOfSeraphim, so the next push makes tier2Wall a sibling of tier1Hands
        // rather than a child of it.
        b.pop();

        b.push("tier2Wall");
        WALL_COST = b.comment("Tier 2 (the great shield): Mystic Energy to raise it. Default 18.")
                .defineInRange("cost", 18.0, 0.0, 1000.0);
        WALL_COOLDOWN = b.comment("Tier 2: recast delay after it drops, seconds. Default 8.")
                .defineInRange("cooldownSeconds", 8.0, 0.0, 3600.0);
        WALL_DURABILITY = b.comment("Tier 2: damage it takes before it breaks. Default 80.")
                .defineInRange("durability", 80.0, 1.0, 100000.0);
        WALL_RADIUS = b.comment("Tier 2: radius, blocks. Default 3.")
                .defineInRange("radius", 3.0, 0.5, 8.0);
        WALL_FORWARD = b.comment("Tier 2: how far in front of the eyes it stands. Default 2.")
                .defineInRange("forward", 2.0, 0.5, 6.0);
        WALL_DRAIN = b.comment("Tier 2: Mystic Energy per second while it is held. Default 4.")
                .defineInRange("energyPerSecond", 4.0, 0.0, 1000.0);
        // Tier 2 is gated on tier 1 mastery, tier 3 on tier 2, so raising this delays only the
        // second tier. A value of 0 is allowed by the range.
        WALL_MASTERY = b.comment("Mastery of tier 1 (casts + blocked strikes) before tier 2 can be studied. Default 12.")
                .defineInRange("masteryNeeded", 12, 0, 100000);
        b.pop();

        b.push("tier3Dome");
        DOME_COST = b.comment("Tier 3 (the dome): Mystic Energy to raise it. Default 30.")
                .defineInRange("cost", 30.0, 0.0, 1000.0);
        DOME_COOLDOWN = b.comment("Tier 3: recast delay after it drops, seconds. Default 16.")
                .defineInRange("cooldownSeconds", 16.0, 0.0, 3600.0);
        DOME_DURABILITY = b.comment("Tier 3: damage it takes before it breaks. Default 160.")
                .defineInRange("durability", 160.0, 1.0, 100000.0);
        DOME_RADIUS = b.comment("Tier 3: radius of the dome round where it was raised, blocks. Default 4.5.")
                .defineInRange("radius", 4.5, 2.0, 16.0);
        DOME_DRAIN = b.comment("Tier 3: Mystic Energy per second while it stands. Default 6.")
                .defineInRange("energyPerSecond", 6.0, 0.0, 1000.0);
        DOME_MAX_SECONDS = b.comment("Tier 3: longest it stands, seconds (0 = until released / exhausted). Default 20.")
                .defineInRange("maxSeconds", 20.0, 0.0, 3600.0);
        // A plain boolean: define takes no range, only the key and the default.
        DOME_KEEPS_OUT = b.comment("Tier 3: hostile creatures (and hostile players) cannot walk in through the dome. Default true.")
                .define("keepsHostilesOut", true);
        DOME_PUSH = b.comment("Tier 3: durability a boss costs the dome each time it is thrown back off it. Default 2.")
                .defineInRange("bossPushCost", 2.0, 0.0, 1000.0);
        DOME_MOVE_SPEED = b.comment("Tier 3: the caster's walking speed while it stands, as a share of normal (they cannot fly under it either). Default 0.45.")
                .defineInRange("casterSpeed", 0.45, 0.0, 1.0);
        SPHERE_RADIUS = b.comment("Tier 3 raised in the air: radius of the sphere round the caster (held in its middle while it is sustained), blocks. Default 3.5.")
                .defineInRange("sphereRadius", 3.5, 1.5, 16.0);
        SPHERE_MIN_AIR = b.comment("Tier 3: height over the ground (blocks) above which a cast forms a sphere instead of a dome (a hop does not). Default 1.25.")
                .defineInRange("sphereMinAirHeight", 1.25, 0.0, 16.0);
        DOME_MASTERY = b.comment("Mastery of tier 2 before tier 3 can be studied. Default 16.")
                .defineInRange("masteryNeeded", 16, 0, 100000);
        // After this pop the builder is back in shieldsOfSeraphim, so the four values defined next
        // sit directly under it and apply to every tier alike.
        b.pop();

        // Arrows are charged their own damage, so this cost only applies to other projectiles
        // whose damage cannot be read.
        PROJECTILE_DAMAGE = b.comment("Durability a stopped projectile costs when its damage can't be told (arrows cost their own damage). Default 4.")
                .defineInRange("projectileCost", 4.0, 0.0, 1000.0);
        STRIKE_WIDTH = b.comment("Half-width of a blow or blast, blocks: a strike is stopped if its line passes within this of a shield's edge (projectiles use their own size). Default 0.2.")
                .defineInRange("strikeHalfWidth", 0.2, 0.0, 2.0);
        DEFLECT_ARROWS = b.comment("Stopped arrows drop off the shield (false: they vanish like other projectiles). Default true.")
                .define("deflectArrows", true);
        MELEE_KNOCKBACK = b.comment("How hard a close attacker is thrown back off a shield. Default 0.6.")
                .defineInRange("meleeKnockback", 0.6, 0.0, 5.0);

        // Closes shieldsOfSeraphim, making imagesOfIkonn a second top-level section beside it.
        b.pop();

        b.push("imagesOfIkonn");
        // Defined before any tier push, so castRange and minRadius are shared by all three tiers
        // of the Images.
        IKONN_RANGE = b.comment("How far away the target may be when the Images are cast, blocks. Default 24.")
                .defineInRange("castRange", 24.0, 4.0, 96.0);
        IKONN_MIN_RADIUS = b.comment("The ring's smallest radius round the target, blocks (the caster's own distance sets it otherwise). Default 3.")
                .defineInRange("minRadius", 3.0, 1.0, 16.0);
        // The tier1, tier2 and tier3 sections reuse the same keys. Tier 1 has neither
        // masteryNeeded nor echoMultiplier: it is the first tier, and its echo uses echoDamage
        // unmultiplied.
        b.push("tier1");
        IKONN_COST_1 = b.comment("Mystic Energy. Default 25.").defineInRange("cost", 25.0, 0.0, 1000.0);
        IKONN_CD_1 = b.comment("Recast delay after the Images end, seconds. Default 20.").defineInRange("cooldownSeconds", 20.0, 0.0, 3600.0);
        // The range 1 to 63 bounds the image count at every tier. With the default 7 and the
        // caster's own figure, the ring holds 8 figures.
        IKONN_CLONES_1 = b.comment("Images (the caster makes one more). Default 7.").defineInRange("images", 7, 1, 63);
        IKONN_SECONDS_1 = b.comment("How long they last, seconds. Default 30.").defineInRange("durationSeconds", 30.0, 1.0, 600.0);
        IKONN_DRAIN_1 = b.comment("Mystic Energy per second while they last. Default 1.5.").defineInRange("energyPerSecond", 1.5, 0.0, 1000.0);
        IKONN_LEASH_1 = b.comment("Further than this from the target the Images disperse, blocks. Default 28.").defineInRange("leash", 28.0, 4.0, 128.0);
        b.pop();
        b.push("tier2");
        IKONN_COST_2 = b.comment("Mystic Energy. Default 40.").defineInRange("cost", 40.0, 0.0, 1000.0);
        IKONN_CD_2 = b.comment("Recast delay, seconds. Default 26.").defineInRange("cooldownSeconds", 26.0, 0.0, 3600.0);
        IKONN_CLONES_2 = b.comment("Images. Default 15.").defineInRange("images", 15, 1, 63);
        IKONN_SECONDS_2 = b.comment("How long they last, seconds. Default 35.").defineInRange("durationSeconds", 35.0, 1.0, 600.0);
        IKONN_DRAIN_2 = b.comment("Mystic Energy per second. Default 2.5.").defineInRange("energyPerSecond", 2.5, 0.0, 1000.0);
        IKONN_LEASH_2 = b.comment("Leash, blocks. Default 34.").defineInRange("leash", 34.0, 4.0, 128.0);
        // Counts casts of tier 1, unlike the shields, whose mastery counts casts plus blocked
        // strikes.
        IKONN_MASTERY_2 = b.comment("Casts of tier 1 before tier 2 can be studied. Default 6.").defineInRange("masteryNeeded", 6, 0, 100000);
        // With the defaults, the tier 2 echo totals 4 × 1.6 = 6.4 magic damage, against 4 at tier
        // 1.
        IKONN_ECHO_2 = b.comment("Echo damage multiplier (see echoDamage). Default 1.6.").defineInRange("echoMultiplier", 1.6, 0.0, 100.0);
        b.pop();
        b.push("tier3");
        IKONN_COST_3 = b.comment("Mystic Energy. Default 60.").defineInRange("cost", 60.0, 0.0, 1000.0);
        IKONN_CD_3 = b.comment("Recast delay, seconds. Default 32.").defineInRange("cooldownSeconds", 32.0, 0.0, 3600.0);
        IKONN_CLONES_3 = b.comment("Images. Default 29.").defineInRange("images", 29, 1, 63);
        IKONN_SECONDS_3 = b.comment("How long they last, seconds. Default 40.").defineInRange("durationSeconds", 40.0, 1.0, 600.0);
        IKONN_DRAIN_3 = b.comment("Mystic Energy per second. Default 3.5.").defineInRange("energyPerSecond", 3.5, 0.0, 1000.0);
        IKONN_LEASH_3 = b.comment("Leash, blocks. Default 40.").defineInRange("leash", 40.0, 4.0, 128.0);
        IKONN_MASTERY_3 = b.comment("Casts of tier 2 before tier 3 can be studied. Default 10.").defineInRange("masteryNeeded", 10, 0, 100000);
        // With the defaults, the tier 3 echo totals 4 × 2.4 = 9.6, halved to 4.8 against a boss
        // while echoHalvedOnBosses is true.
        IKONN_ECHO_3 = b.comment("Echo damage multiplier. Default 2.4.").defineInRange("echoMultiplier", 2.4, 0.0, 100.0);
        // Closes tier3, so the values below sit directly in imagesOfIkonn and apply to all tiers.
        b.pop();

        // defineListAllowEmpty accepts an empty list, which leaves the Images still mirroring
        // every cast but adding no echo damage. The validator rejects any element that is not a
        // String.
        IKONN_ECHO_SPELLS = b.comment("Spells whose cast the Images also strike with (every spell is mirrored as a visual; these add the echo damage to the encircled target).")
                .defineListAllowEmpty("echoDamageSpells", DEFAULT_ECHO, () -> "", o -> o instanceof String);
        // A total for all Images together at tier 1, not a per-image figure. Adding images at a
        // higher tier does not raise it; only the tier multiplier does.
        IKONN_ECHO_DAMAGE = b.comment("Magic damage ALL the Images of tier 1 add together when they copy one of those casts (spread over a few volleys; higher tiers multiply it). Default 4.")
                .defineInRange("echoDamage", 4.0, 0.0, 1000.0);
        IKONN_ECHO_BOSSES_HALF = b.comment("Echo damage is halved against bosses. Default true.")
                .define("echoHalvedOnBosses", true);
        IKONN_CONFUSE = b.comment("The encircled creature cannot tell which is real: now and then it loses its target and turns to one of the Images (bosses half as often; players are never affected). Default true.")
                .define("confusesCreatures", true);
        IKONN_FRAGILE = b.comment("An Image is undone by a single hit (a melee blow, a projectile, an explosion, a spell's burst): it flies back into the caster. Default true.")
                .define("imagesBreakOnHit", true);
        IKONN_DECOYS = b.comment("A creature the Images confuse goes for the Image it turned to (and breaks it if it reaches it). Default true.")
                .define("confusedCreaturesAttackImages", true);
        // A floor on the ring's radius that comes from the spacing. It acts together with
        // minRadius, so the ring stops shrinking at whichever limit is reached first.
        IKONN_SPACING = b.comment("Closest two neighbouring Images of one ring may stand, blocks: as the caster closes in, each ring stops shrinking at the radius where its Images would come closer than this. Default 2 (a body with its cloak).")
                .defineInRange("minImageSpacing", 2.0, 0.0, 8.0);
        IKONN_CARRY = b.comment("Aim assist: while the caster gives no movement input, they are carried along with the target as it moves (any movement of their own breaks it). Default true.")
                .define("carryWithTarget", true);
        // At 20 ticks per second, the default 50 ticks is 2.5 seconds of carry. The maximum of
        // 1200 is one minute, and 0 is allowed by the range.
        IKONN_CARRY_TICKS = b.comment("Longest unbroken carry, ticks (then the caster must move to re-arm it). Default 50.")
                .defineInRange("carryTicks", 50, 0, 1200);
        // 0.6 blocks per tick is 12 blocks per second at 20 ticks per second. The carry is capped
        // there even if the target moves faster.
        IKONN_CARRY_SPEED = b.comment("Fastest the carry moves the caster, blocks per tick. Default 0.6.")
                .defineInRange("carrySpeed", 0.6, 0.0, 4.0);
        // Closes imagesOfIkonn and leaves the builder back at its root, the level at which build
        // is called.
        b.pop();

        // Built only after every define above, because values defined after build would not belong
        // to this spec.
        SPEC = b.build();
    }

    /**
     * Private, so the class cannot be instantiated and is used only through its static fields and
     * readers.
     */
    private SbConfig() {}

    /**
     * Returns the configured double, unboxed from get(). If get() throws any RuntimeException, it
     * returns the default given in defineInRange instead: for HAND_DURABILITY that is 22. Errors
     * that are not RuntimeExceptions still propagate.
     */
    public static double d(ModConfigSpec.DoubleValue v) {
        try {
            return v.get();
        } catch (RuntimeException ex) {
            return v.getDefault();
        }
    }

    /**
     * Same fallback as d for integer values: a failed read of IKONN_CLONES_1 yields 7.
     */
    public static int i(ModConfigSpec.IntValue v) {
        try {
            return v.get();
        } catch (RuntimeException ex) {
            return v.getDefault();
        }
    }

    /**
     * Same fallback for booleans: a failed read of DEFLECT_ARROWS yields true.
     */
    public static boolean b(ModConfigSpec.BooleanValue v) {
        try {
            return v.get();
        } catch (RuntimeException ex) {
            return v.getDefault();
        }
    }

    /**
     * Falls back to DEFAULT_ECHO, the same list passed as the default at definition. That
     * fallback, built with List.of, is unmodifiable, so callers cannot change it.
     */
    public static List<? extends String> echoSpells() {
        try {
            return IKONN_ECHO_SPELLS.get();
        } catch (RuntimeException ex) {
            return DEFAULT_ECHO;
        }
    }

    /**
     * Chooses the value by tier: 1 or lower (including 0 and negatives) picks t1, exactly 2 picks
     * t2, and anything above 2 picks t3. It then reads the chosen value through d, keeping the
     * fallback. With defaults, d3(2, IKONN_COST_1, IKONN_COST_2, IKONN_COST_3) gives 40, and d3(5,
     * the same three) gives 60.
     */
    public static double d3(int tier, ModConfigSpec.DoubleValue t1, ModConfigSpec.DoubleValue t2, ModConfigSpec.DoubleValue t3) {
        return d(tier <= 1 ? t1 : tier == 2 ? t2 : t3);
    }

    /**
     * Uses the same tier rule as d3 for integer values and reads through i. With defaults, i3(3,
     * IKONN_CLONES_1, IKONN_CLONES_2, IKONN_CLONES_3) gives 29, and i3(0, the same three) gives 7.
     */
    public static int i3(int tier, ModConfigSpec.IntValue t1, ModConfigSpec.IntValue t2, ModConfigSpec.IntValue t3) {
        return i(tier <= 1 ? t1 : tier == 2 ? t2 : t3);
    }
}
