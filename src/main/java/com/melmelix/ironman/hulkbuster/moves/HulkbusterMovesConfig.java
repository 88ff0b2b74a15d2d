/*
 * Declares the config specs for the Mark 44 moveset and reads them back for the move code. A
 * static initializer fills two builders in turn. The first builds the server spec, which holds
 * every gameplay knob in named sections. The second builds the client spec, which holds the three
 * visual knobs, and each spec is built only after all its values are defined. The private
 * defineDouble and defineInt helpers attach the optional comment, a translation key and an allowed
 * range to each knob; the get overloads pick which spec a value belongs to and fall back to the
 * default until that spec is loaded, and dmg, range and cooldown fold the global multipliers into
 * a per-move number.
 */
package com.melmelix.ironman.hulkbuster.moves;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Every tuning knob of the Mark 44's moveset: damage, reach, radius, cooldowns,
 * the combo windows, the seismic's falloff, the jackhammer's strike count and
 * the dive and charge speeds.
 *
 * <p>The every-move multipliers above the per-move numbers make the whole suit
 * scale at once, and the boss knockback knob limits how much of a move's
 * knockback bosses take.
 */
public final class HulkbusterMovesConfig {

    /**
     * Holds every gameplay knob, all defined on the builder s below; the get overloads treat any
     * value not named there as client-side as belonging to SERVER, so a new client knob must also
     * be added to those checks.
     */
    public static final ModConfigSpec SERVER;
    /**
     * Holds only FX_INTENSITY, CAMERA_SHAKE and PARTICLE_BUDGET, which are defined on the separate
     * builder c.
     */
    public static final ModConfigSpec CLIENT;

    // ---- general ----
    public static final ModConfigSpec.DoubleValue DAMAGE;
    /**
     * Read through knockback(), which returns it as a float with no per-move knob folded in,
     * unlike the damage, range and cooldown multipliers.
     */
    public static final ModConfigSpec.DoubleValue KNOCKBACK;
    public static final ModConfigSpec.DoubleValue RANGE;
    public static final ModConfigSpec.DoubleValue COOLDOWN;
    public static final ModConfigSpec.DoubleValue VOLUME;
    /**
     * Fraction from 0 to 1 of a move's knockback that bosses take, per its config text; the
     * default 0.15 leaves a boss with 15 percent. No helper here combines it with KNOCKBACK.
     */
    public static final ModConfigSpec.DoubleValue BOSS_KNOCKBACK;
    /**
     * Off by default; per its config text, terrain breaking also needs the mobGriefing game rule.
     */
    public static final ModConfigSpec.BooleanValue BLOCK_DAMAGE;
    /**
     * Range 0 to 20, default 8; read with the int get, so it comes from SERVER.
     */
    public static final ModConfigSpec.IntValue BUFFER_TICKS;

    // ---- 1 Titan's Wrath (the three-hit combo) ----
    public static final ModConfigSpec.DoubleValue TITAN_CROSS;
    public static final ModConfigSpec.DoubleValue TITAN_BACKHAND;
    /**
     * The largest of the three combo hits by default: 110, 120, then 240, all before the damage
     * multiplier.
     */
    public static final ModConfigSpec.DoubleValue TITAN_OVERDRIVE;
    public static final ModConfigSpec.DoubleValue TITAN_REACH;
    public static final ModConfigSpec.DoubleValue TITAN_SHOCK_RADIUS;
    /**
     * Full-combo cooldown, default 120, against 30 in TITAN_PARTIAL_COOLDOWN for a cut-short
     * combo; both go through cooldown(), so with cooldownMultiplier 0.5 they become 60 and 15.
     */
    public static final ModConfigSpec.IntValue TITAN_COOLDOWN;
    public static final ModConfigSpec.IntValue TITAN_PARTIAL_COOLDOWN;
    /**
     * At least 2 and at most 60 ticks to press for the next hit once a hit's recovery begins.
     */
    public static final ModConfigSpec.IntValue TITAN_CHAIN_WINDOW;

    // ---- 2 The Seismic Annihilator (ground slam) ----
    public static final ModConfigSpec.DoubleValue SEISMIC_CLOSE;
    /** Falloff: full damage at the middle, this much at the edge. */
    public static final ModConfigSpec.DoubleValue SEISMIC_FAR;
    /**
     * Range 2 to 48 on the raw knob, but range() multiplies it afterwards, so rangeMultiplier 0.25
     * turns the minimum 2 into 0.5 blocks.
     */
    public static final ModConfigSpec.DoubleValue SEISMIC_RADIUS;
    /**
     * Count of concentric rings, 1 to 8, default 4.
     */
    public static final ModConfigSpec.IntValue SEISMIC_RINGS;
    /** Meteor Slam: from the air the impact gets a wider, harder radius. */
    public static final ModConfigSpec.DoubleValue METEOR_BONUS_RADIUS;
    /**
     * Minimum 1.0, so as a multiplier it never shrinks damage; the default 1.3 applied to a 260
     * hit gives 338.
     */
    public static final ModConfigSpec.DoubleValue METEOR_DAMAGE_BONUS;
    /** blocks/tick. */
    public static final ModConfigSpec.DoubleValue METEOR_DIVE_SPEED;
    /**
     * Defined with an empty comment, so defineInt attaches none to it; the same holds for the
     * other bare cooldown knobs.
     */
    public static final ModConfigSpec.IntValue SEISMIC_COOLDOWN;

    // ---- 3 Jackhammer Protocol (the barrage) ----
    public static final ModConfigSpec.DoubleValue HAMMER_STRIKE;
    public static final ModConfigSpec.DoubleValue HAMMER_FINISH;
    public static final ModConfigSpec.DoubleValue HAMMER_REACH;
    /**
     * Strikes before the finisher, 1 to 24; at the defaults the barrage's listed numbers add up to
     * 10 × 40 + 320 = 720 before the damage multiplier.
     */
    public static final ModConfigSpec.IntValue HAMMER_STRIKES;
    public static final ModConfigSpec.IntValue HAMMER_COOLDOWN;

    // ---- 4 Veronica Containment (pylon-and-wall lockdown) ----
    public static final ModConfigSpec.DoubleValue VERONICA_RANGE;
    /**
     * Each wall and the lid get this much integrity, 1 to 1,000,000, default 1,500; its config
     * text says breaking through one makes the unit fail.
     */
    public static final ModConfigSpec.DoubleValue VERONICA_WALL_HEALTH;
    /** Multiplier for blows by Apex Predator users and Stormbreaker wielders. */
    public static final ModConfigSpec.DoubleValue VERONICA_TITAN_MULTIPLIER;
    /** Multiplies the blows trapped creatures deal to the walls. */
    public static final ModConfigSpec.DoubleValue VERONICA_STRIKE_MULTIPLIER;
    /** Multiplies a trapped boss's blows on the walls (its attack damage, at least 60). */
    public static final ModConfigSpec.DoubleValue VERONICA_BOSS_MULTIPLIER;
    /**
     * Room added round the target's body inside the cage, per its config text; the four bounds
     * below keep the cage's half-width within 2 to 6 blocks and its height within 6 to 18 at their
     * defaults.
     */
    public static final ModConfigSpec.DoubleValue VERONICA_MARGIN;
    public static final ModConfigSpec.DoubleValue VERONICA_MIN_HALF;
    public static final ModConfigSpec.DoubleValue VERONICA_MAX_HALF;
    public static final ModConfigSpec.DoubleValue VERONICA_MIN_HEIGHT;
    public static final ModConfigSpec.DoubleValue VERONICA_MAX_HEIGHT;
    /** Ticks between a trapped creature's blows on the walls. */
    public static final ModConfigSpec.IntValue VERONICA_STRIKE_TICKS;
    /** The arc field's jolt on whatever is inside while the cage closes. */
    public static final ModConfigSpec.DoubleValue VERONICA_ARC;
    /** A pylon that lands on something. */
    public static final ModConfigSpec.DoubleValue VERONICA_PYLON;
    /** The deployed unit self-recalls after this long (0: never). */
    public static final ModConfigSpec.IntValue VERONICA_MAX_SECONDS;
    /** Creatures at or under this height count as liftable ("not heavy"). */
    public static final ModConfigSpec.DoubleValue VERONICA_LIFT_HEIGHT;
    /**
     * Width counterpart of VERONICA_LIFT_HEIGHT, default 2.6 blocks, range 0.5 to 12.
     */
    public static final ModConfigSpec.DoubleValue VERONICA_LIFT_WIDTH;
    /**
     * Per its config text, this cooldown starts once the unit is gone, recalled or broken, rather
     * than on deployment; default 300.
     */
    public static final ModConfigSpec.IntValue VERONICA_COOLDOWN;

    // ---- 5 Colossus Drive (the thruster charge) ----
    public static final ModConfigSpec.DoubleValue COLOSSUS_DAMAGE;
    public static final ModConfigSpec.DoubleValue COLOSSUS_SLAM;
    /** blocks/tick. */
    public static final ModConfigSpec.DoubleValue COLOSSUS_SPEED;
    public static final ModConfigSpec.DoubleValue COLOSSUS_AIR_SPEED;
    /**
     * Longest charge, 5 to 100 ticks; at the default 28 ticks and the 1.6 ground top speed, a
     * charge covers at most about 44.8 blocks.
     */
    public static final ModConfigSpec.IntValue COLOSSUS_TICKS;
    public static final ModConfigSpec.IntValue COLOSSUS_COOLDOWN;

    // ---- 6 Siegebreaker Barrage (micro-missiles + double-palm blast) ----
    public static final ModConfigSpec.DoubleValue SIEGE_MISSILE;
    public static final ModConfigSpec.DoubleValue SIEGE_PALMS;
    public static final ModConfigSpec.DoubleValue SIEGE_RANGE;
    public static final ModConfigSpec.DoubleValue SIEGE_PALM_RANGE;
    /**
     * Total missiles across all waves, 1 to 64; SIEGE_WAVES, from 1 to 12, sets how many staggered
     * waves carry them.
     */
    public static final ModConfigSpec.IntValue SIEGE_MISSILES;
    public static final ModConfigSpec.IntValue SIEGE_WAVES;
    public static final ModConfigSpec.IntValue SIEGE_COOLDOWN;

    // ---- 7 Veronica Protocol: World Breaker ----
    public static final ModConfigSpec.DoubleValue WB_STRIKE;
    public static final ModConfigSpec.DoubleValue WB_LAUNCH;
    public static final ModConfigSpec.DoubleValue WB_SLAM;
    public static final ModConfigSpec.DoubleValue WB_BEAM;
    public static final ModConfigSpec.DoubleValue WB_BLAST;
    public static final ModConfigSpec.DoubleValue WB_RADIUS;
    public static final ModConfigSpec.DoubleValue WB_RANGE;
    /**
     * 3000 is the largest default cooldown here; a cooldownMultiplier of 0.1 brings it down to
     * 300.
     */
    public static final ModConfigSpec.IntValue WB_COOLDOWN;

    // ---- repulsors (the palm blasts and beam) ----
    public static final ModConfigSpec.DoubleValue REPULSOR_DAMAGE;
    /**
     * Per its config text the held beam hits every 4 ticks, so at the default 26 it deals 26 × 5 =
     * 130 over 20 ticks, before the multiplier.
     */
    public static final ModConfigSpec.DoubleValue REPULSOR_BEAM_DAMAGE;
    /**
     * Reach of both the blast and the beam, 8 to 160 blocks, default 64.
     */
    public static final ModConfigSpec.DoubleValue REPULSOR_RANGE;

    // ---- aim assist (how the suit finds its target) ----
    public static final ModConfigSpec.DoubleValue AIM_CONE;
    /**
     * AIM_CONE is a half-angle, so the default 24 degrees gives a 48-degree cone, searched out to
     * this range of 72 blocks.
     */
    public static final ModConfigSpec.DoubleValue AIM_RANGE;

    // ---- flight / boost ----
    /** blocks/tick under boost (cruise is 1.15). */
    public static final ModConfigSpec.DoubleValue BOOST_SPEED;

    // ---- Juggernaut Rush (the charge's finisher + haul) ----
    public static final ModConfigSpec.DoubleValue JUGG_UPPERCUT;
    /**
     * Creatures carried on the ram at once, 1 to 8, default 3.
     */
    public static final ModConfigSpec.IntValue JUGG_CARRY;

    // ---- Meteor Piledriver (charge-and-release aerial spike) ----
    public static final ModConfigSpec.DoubleValue PILE_DAMAGE;
    public static final ModConfigSpec.DoubleValue PILE_RADIUS;
    /**
     * Added on top of PILE_RADIUS at full charge: at the defaults the radius goes from 6 blocks
     * with no charge to 12 at full charge, each before the range multiplier.
     */
    public static final ModConfigSpec.DoubleValue PILE_BONUS_RADIUS;
    public static final ModConfigSpec.DoubleValue PILE_HEIGHT;
    public static final ModConfigSpec.IntValue PILE_COOLDOWN;

    // ---- Seismic Hammer (the slam's follow-up) ----
    public static final ModConfigSpec.DoubleValue SEISMIC_FOLLOW;

    // ---- Siege Barrage heavy shells ----
    public static final ModConfigSpec.DoubleValue SIEGE_SHELL;

    // ---- Veronica Protocol: Modular Resupply ----
    /** Modules Veronica holds ready at once. */
    public static final ModConfigSpec.IntValue RESUPPLY_CHARGES;
    /** Seconds for Veronica to ready one more module. */
    public static final ModConfigSpec.IntValue RESUPPLY_RECHARGE;
    /**
     * Unlike RESUPPLY_RECHARGE and RESUPPLY_SECONDS, which are in seconds, this one is in ticks
     * per its config text.
     */
    public static final ModConfigSpec.IntValue RESUPPLY_COOLDOWN;
    /** Replacement arm: fraction of the suit's full integrity restored. */
    public static final ModConfigSpec.DoubleValue RESUPPLY_REPAIR;
    /** Heavy shielding: soaks up to this much damage... */
    public static final ModConfigSpec.DoubleValue RESUPPLY_SHIELD;
    /** ...and takes this fraction of each blow. */
    public static final ModConfigSpec.DoubleValue RESUPPLY_SHIELD_CUT;
    /** Seconds the heavy shielding / reinforced containment arm lasts. */
    public static final ModConfigSpec.IntValue RESUPPLY_SECONDS;

    // ---- Hulk Containment Protocol (mounted barrage) ----
    public static final ModConfigSpec.DoubleValue HCP_POUND;

    // ---- client effects ----
    public static final ModConfigSpec.DoubleValue FX_INTENSITY;
    /**
     * Client-side; the double get maps it to CLIENT by identity.
     */
    public static final ModConfigSpec.DoubleValue CAMERA_SHAKE;
    /**
     * Caps the effect sprites alive at once, 50 to 5000, default 700; the int get maps only this
     * knob to CLIENT.
     */
    public static final ModConfigSpec.IntValue PARTICLE_BUDGET;

    static {
        // Builder for SERVER; every push on it below is followed by a pop, so each move's keys
        // land in their own section.
        ModConfigSpec.Builder s = new ModConfigSpec.Builder();

        // The comment set before push becomes the section's comment in the config file.
        s.comment("Mark 44 Hulkbuster moveset: everything at once").push("general");
        // Range 0 to 20; at 0, dmg() returns 0 for every knob.
        DAMAGE = defineDouble(s, "damageMultiplier", "Multiplies every move's damage", 1.0, 0.0, 20.0);
        KNOCKBACK = defineDouble(s, "knockbackMultiplier",
                "Multiplies every move's knockback / launch", 1.0, 0.0, 5.0);
        // Its floor is 0.25 rather than 0, so range() can shrink reach and radius but never to
        // nothing.
        RANGE = defineDouble(s, "rangeMultiplier",
                "Multiplies every move's reach and radius", 1.0, 0.25, 4.0);
        // At 0, every value from cooldown() is 0; the ceiling of 10 times the 72000 knob maximum
        // is 720000, well within int.
        COOLDOWN = defineDouble(s, "cooldownMultiplier",
                "Multiplies every move's cooldown", 1.0, 0.0, 10.0);
        VOLUME = defineDouble(s, "soundVolume", "Volume of the moves' sounds", 1.0, 0.0, 2.0);
        BOSS_KNOCKBACK = defineDouble(s, "bossKnockback",
                "How much of a move's knockback bosses take (they still take the damage)",
                0.15, 0.0, 1.0);
        // Defined directly on the builder rather than through a helper, so this boolean gets its
        // comment but no translation key.
        BLOCK_DAMAGE = s.comment("Let the slams, meteor strikes and the ultimate break terrain"
                        + " (also needs mobGriefing; story places and protected areas are never broken;"
                        + " Restore can undo it)")
                .define("blockDamage", false);
        BUFFER_TICKS = defineInt(s, "inputBufferTicks",
                "A press this many ticks before a move finishes is queued", 8, 0, 20);
        // Closes the general section; a missing pop would nest every later section inside it.
        s.pop();

        // ---- 1 Titan's Wrath ----
        s.comment("1 Titan's Wrath (three-hit hydraulic combo)").push("titansWrath");
        // Damage knobs here, like the others, are raw values that dmg() scales, so a 110 cross
        // with damageMultiplier 2 deals 220.
        TITAN_CROSS = defineDouble(s, "crossDamage", "Hit 1, Hydraulic Cross", 110.0, 0.0, 10000.0);
        TITAN_BACKHAND = defineDouble(s, "backhandDamage",
                "Hit 2, Repulsor-Assisted Backhand", 120.0, 0.0, 10000.0);
        TITAN_OVERDRIVE = defineDouble(s, "overdriveDamage",
                "Hit 3, Piston Overdrive (and its cone shockwave at the middle)",
                240.0, 0.0, 10000.0);
        // Blocks beyond the suit's front, 1 to 12; range() scales it, so the default 4 with
        // rangeMultiplier 1.5 reaches 6.
        TITAN_REACH = defineDouble(s, "reach",
                "Fist reach, blocks past the suit's front", 4.0, 1.0, 12.0);
        TITAN_SHOCK_RADIUS = defineDouble(s, "shockRadius",
                "The small shockwave round each hit / the finisher's cone length", 3.0, 0.0, 16.0);
        TITAN_COOLDOWN = defineInt(s, "cooldown",
                "After the full combo", 120, 0, 72000);
        TITAN_PARTIAL_COOLDOWN = defineInt(s, "partialCooldown",
                "After a combo cut short", 30, 0, 72000);
        TITAN_CHAIN_WINDOW = defineInt(s, "chainWindow",
                "Ticks after a hit's recovery begins to press for the next", 14, 2, 60);
        s.pop();

        // ---- 2 The Seismic Annihilator ----
        s.comment("2 Seismic Annihilator (ground slam) / Meteor Slam (from the air)")
                .push("seismicAnnihilator");
        SEISMIC_CLOSE = defineDouble(s, "closeDamage", "At the middle", 260.0, 0.0, 10000.0);
        SEISMIC_FAR = defineDouble(s, "farDamage", "At the edge", 60.0, 0.0, 10000.0);
        SEISMIC_RADIUS = defineDouble(s, "radius", "Shockwave radius", 10.0, 2.0, 48.0);
        SEISMIC_RINGS = defineInt(s, "rings", "Concentric shockwave rings", 4, 1, 8);
        METEOR_BONUS_RADIUS = defineDouble(s, "meteorBonusRadius",
                "Meteor Slam: extra radius", 4.0, 0.0, 32.0);
        METEOR_DAMAGE_BONUS = defineDouble(s, "meteorDamageBonus",
                "Meteor Slam: damage multiplier", 1.3, 1.0, 5.0);
        METEOR_DIVE_SPEED = defineDouble(s, "meteorDiveSpeed",
                "Meteor Slam: the plunge's speed, blocks/tick", 2.2, 0.5, 4.0);
        // The empty comment string makes defineInt skip b.comment, so this key is written with no
        // comment of its own.
        SEISMIC_COOLDOWN = defineInt(s, "cooldown", "", 270, 0, 72000);
        s.pop();

        // ---- 3 Jackhammer Protocol ----
        s.comment("3 Jackhammer Protocol (piston barrage on one target)").push("jackhammerProtocol");
        HAMMER_STRIKE = defineDouble(s, "strikeDamage",
                "Each piston strike", 40.0, 0.0, 10000.0);
        HAMMER_FINISH = defineDouble(s, "finisherDamage",
                "The final strike", 320.0, 0.0, 10000.0);
        HAMMER_STRIKES = defineInt(s, "strikes",
                "Piston strikes before the finisher", 10, 1, 24);
        HAMMER_REACH = defineDouble(s, "reach",
                "Fist reach, blocks past the suit's front", 4.2, 1.0, 12.0);
        HAMMER_COOLDOWN = defineInt(s, "cooldown", "", 330, 0, 72000);
        s.pop();

        // ---- 4 Veronica Containment ----
        s.comment("4 Veronica Containment (the satellite drops pylons round the target"
                        + " and a containment cage unfolds; press again to recall it)")
                .push("veronicaContainment");
        VERONICA_RANGE = defineDouble(s, "deployRange",
                "How far off a target (or a spot) can be marked, blocks", 28.0, 4.0, 96.0);
        VERONICA_WALL_HEALTH = defineDouble(s, "wallHealth",
                "Integrity of each wall and of the lid (one broken through and the unit fails)",
                1_500.0, 1.0, 1_000_000.0);
        VERONICA_TITAN_MULTIPLIER = defineDouble(s, "titanMultiplier",
                "Blows by Apex Predator users and Stormbreaker wielders count this many times over",
                4.0, 1.0, 100.0);
        VERONICA_STRIKE_MULTIPLIER = defineDouble(s, "trappedStrikeMultiplier",
                "Multiplies the blows trapped creatures deal to the walls", 1.0, 0.0, 100.0);
        // Per its config text, a trapped boss's blow is its attack damage, at least 60, times
        // this; at the default 5 that is at least 300 per blow.
        VERONICA_BOSS_MULTIPLIER = defineDouble(s, "trappedBossMultiplier",
                "Multiplies a trapped boss's blows on the walls (its attack damage, at least 60)",
                5.0, 1.0, 100.0);
        // At least 4 ticks between blows; at the default 24, a trapped creature strikes every 1.2
        // seconds of 20 ticks.
        VERONICA_STRIKE_TICKS = defineInt(s, "trappedStrikeTicks",
                "Ticks between a trapped creature's blows on the walls", 24, 4, 400);
        VERONICA_ARC = defineDouble(s, "arcDamage",
                "Each jolt of the arc field while the cage closes", 15.0, 0.0, 10000.0);
        VERONICA_PYLON = defineDouble(s, "pylonDamage",
                "A pylon landing on something", 40.0, 0.0, 10000.0);
        VERONICA_MARGIN = defineDouble(s, "margin",
                "Room round the target's body inside the cage, blocks", 1.2, 0.3, 8.0);
        VERONICA_MIN_HALF = defineDouble(s, "minHalfWidth",
                "Smallest cage half-width, blocks", 2.0, 1.0, 12.0);
        VERONICA_MAX_HALF = defineDouble(s, "maxHalfWidth",
                "Largest cage half-width, blocks", 6.0, 1.0, 16.0);
        VERONICA_MIN_HEIGHT = defineDouble(s, "minHeight",
                "Lowest cage, blocks", 6.0, 3.0, 32.0);
        VERONICA_MAX_HEIGHT = defineDouble(s, "maxHeight",
                "Tallest cage, blocks", 18.0, 3.0, 48.0);
        // Range 0 to 72000 seconds; 0 turns the self-recall off, per its config text.
        VERONICA_MAX_SECONDS = defineInt(s, "maxSeconds",
                "The unit recalls itself after this long (0: never)", 180, 0, 72000);
        VERONICA_LIFT_HEIGHT = defineDouble(s, "liftHeight",
                "Tallest creature counted as liftable (not heavy), blocks", 3.2, 0.5, 12.0);
        VERONICA_LIFT_WIDTH = defineDouble(s, "liftWidth",
                "Widest creature counted as liftable (not heavy), blocks", 2.6, 0.5, 12.0);
        VERONICA_COOLDOWN = defineInt(s, "cooldown",
                "Starts when the unit is gone (recalled or broken)", 300, 0, 72000);
        s.pop();

        // ---- 5 Colossus Drive ----
        s.comment("5 Colossus Drive (thruster charge)").push("colossusDrive");
        COLOSSUS_DAMAGE = defineDouble(s, "collisionDamage",
                "A body-check at full speed", 180.0, 0.0, 10000.0);
        COLOSSUS_SLAM = defineDouble(s, "slamDamage",
                "The carried target smashed down at the end", 160.0, 0.0, 10000.0);
        COLOSSUS_SPEED = defineDouble(s, "speed",
                "Ground charge top speed, blocks/tick", 1.6, 0.3, 4.0);
        // The air top speed, default 2.4, sits above the ground charge's 1.6 and has a higher
        // ceiling of 5.
        COLOSSUS_AIR_SPEED = defineDouble(s, "airSpeed",
                "Air interception top speed, blocks/tick", 2.4, 0.3, 5.0);
        COLOSSUS_TICKS = defineInt(s, "chargeTicks",
                "Longest a charge runs", 28, 5, 100);
        COLOSSUS_COOLDOWN = defineInt(s, "cooldown", "", 280, 0, 72000);
        s.pop();

        // ---- 6 Siegebreaker Barrage ----
        s.comment("6 Siegebreaker Barrage (micro-missiles, double-palm blast)")
                .push("siegebreakerBarrage");
        SIEGE_MISSILE = defineDouble(s, "missileDamage",
                "Each micro-missile", 32.0, 0.0, 10000.0);
        SIEGE_MISSILES = defineInt(s, "missiles",
                "Missiles over all waves", 16, 1, 64);
        SIEGE_WAVES = defineInt(s, "waves",
                "Staggered waves", 4, 1, 12);
        SIEGE_RANGE = defineDouble(s, "lockRange",
                "Targets marked within, blocks", 32.0, 4.0, 96.0);
        SIEGE_PALMS = defineDouble(s, "palmDamage",
                "The double-palm repulsor blast", 260.0, 0.0, 10000.0);
        SIEGE_PALM_RANGE = defineDouble(s, "palmRange",
                "The palm blast's reach, blocks", 24.0, 4.0, 96.0);
        SIEGE_COOLDOWN = defineInt(s, "cooldown", "", 450, 0, 72000);
        s.pop();

        // ---- 7 Veronica Protocol: World Breaker ----
        s.comment("7 Veronica Protocol: World Breaker (the ultimate)").push("worldBreaker");
        WB_STRIKE = defineDouble(s, "strikeDamage",
                "Each Titan Breaker Assault strike", 140.0, 0.0, 10000.0);
        WB_LAUNCH = defineDouble(s, "launchDamage",
                "The launching upward strike", 200.0, 0.0, 10000.0);
        WB_SLAM = defineDouble(s, "slamDamage",
                "Driven back down from the air", 400.0, 0.0, 10000.0);
        WB_BEAM = defineDouble(s, "beamDamage",
                "The Unibeam, per hit (one every few ticks)", 70.0, 0.0, 10000.0);
        // Its ceiling is 100000, where the other damage knobs stop at 10000.
        WB_BLAST = defineDouble(s, "blastDamage",
                "The final impact blast at the middle", 600.0, 0.0, 100000.0);
        WB_RADIUS = defineDouble(s, "blastRadius",
                "The final radial shockwave", 12.0, 2.0, 64.0);
        WB_RANGE = defineDouble(s, "range",
                "Target lock range, blocks (the suit rushes onto a locked target)", 16.0, 2.0, 48.0);
        WB_COOLDOWN = defineInt(s, "cooldown", "", 3000, 0, 72000);
        s.pop();

        // ---- repulsors ----
        s.comment("Repulsors (tap: one blast from a palm, hands alternating;"
                        + " hold: the beam from both palms)").push("repulsors");
        REPULSOR_DAMAGE = defineDouble(s, "repulsorDamage",
                "One repulsor blast", 45.0, 0.0, 10000.0);
        REPULSOR_BEAM_DAMAGE = defineDouble(s, "repulsorBeamDamage",
                "The held beam, per hit (one every 4 ticks)", 26.0, 0.0, 10000.0);
        REPULSOR_RANGE = defineDouble(s, "repulsorRange",
                "Blast / beam reach, blocks", 64.0, 8.0, 160.0);
        s.pop();

        // The aim assist knobs are defined on s, so they belong to SERVER and the get overloads
        // read them from there.
        s.comment("Aim assist (the suit picks the target nearest the crosshair; Z locks it)")
                .push("aimAssist");
        AIM_CONE = defineDouble(s, "aimAssistCone",
                "Acquisition cone half-angle, degrees", 24.0, 2.0, 60.0);
        AIM_RANGE = defineDouble(s, "aimAssistRange",
                "Acquisition range, blocks", 72.0, 8.0, 160.0);
        s.pop();

        s.comment("Boosted flight (sprint while flying forward)").push("boost");
        // The minimum of 1.2 sits above the 1.15 cruise speed named in the text, so the configured
        // boost always exceeds that stated cruise.
        BOOST_SPEED = defineDouble(s, "boostSpeed",
                "Boosted top speed, blocks/tick (cruise is 1.15)", 2.7, 1.2, 6.0);
        s.pop();

        // ---- Juggernaut Rush extras ----
        s.comment("Juggernaut Rush extras (the charge itself: colossusDrive)")
                .push("juggernautRush");
        JUGG_UPPERCUT = defineDouble(s, "uppercutDamage",
                "The finishing uppercut", 200.0, 0.0, 10000.0);
        JUGG_CARRY = defineInt(s, "maxCarried",
                "Creatures carried on the ram at once", 3, 1, 8);
        s.pop();

        // ---- Meteor Piledriver ----
        s.comment("Meteor Piledriver (hold to charge the climb, release to launch and crash down)")
                .push("meteorPiledriver");
        // Per its text the charge scales this from 0.8x to 1.2x, so the default 300 spans 240 to
        // 360 before the damage multiplier.
        PILE_DAMAGE = defineDouble(s, "impactDamage",
                "At the middle (scaled 0.8x..1.2x by the charge)", 300.0, 0.0, 10000.0);
        PILE_RADIUS = defineDouble(s, "radius",
                "Shockwave radius at no charge, blocks", 6.0, 1.0, 48.0);
        PILE_BONUS_RADIUS = defineDouble(s, "chargeRadius",
                "Extra radius at full charge, blocks", 6.0, 0.0, 48.0);
        // Climb height at full charge, 4 to 48 blocks.
        PILE_HEIGHT = defineDouble(s, "climbHeight",
                "How high a full charge climbs, blocks", 16.0, 4.0, 48.0);
        PILE_COOLDOWN = defineInt(s, "cooldown", "", 300, 0, 72000);
        s.pop();

        // ---- Seismic Hammer ----
        s.comment("Seismic Hammer follow-up (pressed during the slam's recovery)")
                .push("seismicHammer");
        SEISMIC_FOLLOW = defineDouble(s, "followUpDamage",
                "The double-fist hammer in front", 180.0, 0.0, 10000.0);
        s.pop();

        // ---- Siege Barrage heavy shells ----
        s.comment("Siege Barrage heavy repulsor shells (two, after the salvo)")
                .push("siegeBarrage");
        SIEGE_SHELL = defineDouble(s, "shellDamage",
                "Each heavy repulsor shell at its middle", 150.0, 0.0, 10000.0);
        s.pop();

        // ---- Veronica Protocol: Modular Resupply ----
        s.comment("Veronica Protocol: Modular Resupply (sneak + press picks the module,"
                        + " press calls it)").push("veronicaResupply");
        // Up to 10 modules held ready; RESUPPLY_RECHARGE readies one more every 90 seconds by
        // default, so refilling 3 from empty takes 270 seconds.
        RESUPPLY_CHARGES = defineInt(s, "charges",
                "Modules Veronica holds ready", 3, 1, 10);
        RESUPPLY_RECHARGE = defineInt(s, "rechargeSeconds",
                "Seconds for Veronica to ready one more module", 90, 1, 3600);
        RESUPPLY_COOLDOWN = defineInt(s, "cooldown",
                "Ticks between calls", 200, 0, 72000);
        // A fraction from 0 to 1 of full integrity; the default 0.30 on a suit whose full
        // integrity is 1000 would restore 300.
        RESUPPLY_REPAIR = defineDouble(s, "replacementRepair",
                "Replacement arm: fraction of the suit's full integrity restored",
                0.30, 0.0, 1.0);
        RESUPPLY_SHIELD = defineDouble(s, "shieldPool",
                "Heavy shielding: damage it can soak before it is spent", 1500.0, 1.0, 100000.0);
        // With a 1500 pool and the default 0.60 cut, a 100-damage blow puts 60 on the shield per
        // the two texts, so the pool lasts for 25 such blows.
        RESUPPLY_SHIELD_CUT = defineDouble(s, "shieldCut",
                "Heavy shielding: fraction of each blow it takes", 0.60, 0.0, 1.0);
        RESUPPLY_SECONDS = defineInt(s, "moduleSeconds",
                "Heavy shielding / reinforced containment arm last this long", 30, 1, 600);
        s.pop();

        // ---- Hulk Containment Protocol extras ----
        s.comment("Hulk Containment Protocol extras (the rest: worldBreaker)")
                .push("containmentProtocol");
        HCP_POUND = defineDouble(s, "poundDamage",
                "Each blow of the mounted barrage", 45.0, 0.0, 10000.0);
        s.pop();

        // Built after the last server define; a knob defined on s after this line would not be
        // part of SERVER.
        SERVER = s.build();

        // ---- client effects ----
        ModConfigSpec.Builder c = new ModConfigSpec.Builder();
        // A second builder, so these three effects knobs go into CLIENT under a section named
        // effects.
        c.comment("Mark 44 Hulkbuster moveset: what you see").push("effects");
        FX_INTENSITY = defineDouble(c, "effectIntensity",
                "Particles and glows (0 = minimal)", 1.0, 0.0, 2.0);
        CAMERA_SHAKE = defineDouble(c, "cameraShake",
                "Camera shake from impacts (0 = none)", 1.0, 0.0, 2.0);
        PARTICLE_BUDGET = defineInt(c, "particleBudget",
                "Most move effect sprites alive at once", 700, 50, 5000);
        c.pop();
        // CLIENT is built last, after all three of its knobs are defined.
        CLIENT = c.build();
    }

    /**
     * The class holds only static state and helpers, so the private constructor blocks instances.
     */
    private HulkbusterMovesConfig() {}

    /**
     * Shared by every double knob: attaches the comment when it is non-empty, then a translation
     * key built from the key alone, then the range. Keys reused across sections, such as reach or
     * radius, get the same translation key even though their config paths differ.
     */
    private static ModConfigSpec.DoubleValue defineDouble(ModConfigSpec.Builder b, String key,
            String comment, double def, double min, double max) {
        // The comment is attached only when it has text, so knobs passed an empty string get no
        // comment line.
        if (!comment.isEmpty()) b.comment(comment);
        // defineInRange registers the key with its default and its allowed minimum and maximum,
        // and returns the handle stored in the field.
        return b.translation("melmelix.configuration.hulkbuster." + key)
                .defineInRange(key, def, min, max);
    }

    /**
     * Int twin of defineDouble, with the same comment rule and the same translation key prefix.
     */
    private static ModConfigSpec.IntValue defineInt(ModConfigSpec.Builder b, String key,
            String comment, int def, int min, int max) {
        if (!comment.isEmpty()) b.comment(comment);
        return b.translation("melmelix.configuration.hulkbuster." + key)
                .defineInRange(key, def, min, max);
    }

    /** Read a config value safely (a not-yet-loaded spec reads as its default). */
    public static double get(ModConfigSpec.DoubleValue v) {
        try {
            // FX_INTENSITY and CAMERA_SHAKE are the only double knobs defined on c, so every other
            // double is checked against SERVER.
            ModConfigSpec spec = (v == FX_INTENSITY || v == CAMERA_SHAKE) ? CLIENT : SERVER;
            // Before its spec is loaded the default is returned, so move code can read knobs at
            // any time; for example, dmg(TITAN_CROSS) gives 110 before load, whatever the file
            // holds.
            return spec.isLoaded() ? v.get() : v.getDefault();
        } catch (IllegalStateException unloaded) {
            // A read that still throws IllegalStateException also falls back to the default, so
            // callers never see the exception.
            return v.getDefault();
        }
    }

    /**
     * Same fallback as the double get; PARTICLE_BUDGET is the only int knob on c.
     */
    public static int get(ModConfigSpec.IntValue v) {
        try {
            ModConfigSpec spec = v == PARTICLE_BUDGET ? CLIENT : SERVER;
            return spec.isLoaded() ? v.get() : v.getDefault();
        } catch (IllegalStateException unloaded) {
            return v.getDefault();
        }
    }

    public static boolean get(ModConfigSpec.BooleanValue v) {
        try {
            // BLOCK_DAMAGE is the only BooleanValue here and it is on SERVER, so this get checks
            // only that spec.
            return SERVER.isLoaded() ? v.get() : v.getDefault();
        } catch (IllegalStateException unloaded) {
            return v.getDefault();
        }
    }

    /** A damage knob through the global damage multiplier. */
    public static float dmg(ModConfigSpec.DoubleValue knob) {
        // Reads the knob and damageMultiplier separately, each with its default fallback, and
        // narrows the product to float: a 240 overdrive at multiplier 1.5 gives 360f.
        return (float) (get(knob) * get(DAMAGE));
    }

    public static double range(ModConfigSpec.DoubleValue knob) {
        // Multiplies reach or radius by rangeMultiplier: a seismic radius of 10 at 0.25 gives 2.5
        // blocks, and at 4.0 gives 40.
        return get(knob) * get(RANGE);
    }

    public static int cooldown(ModConfigSpec.IntValue knob) {
        // Rounds the scaled cooldown to the nearest whole number: a knob of 275 at 0.5 is 137.5,
        // which Math.round makes 138, and 120 at 0 is 0.
        return (int) Math.round(get(knob) * get(COOLDOWN));
    }

    public static float knockback() {
        // Returns only the global multiplier, 0 to 5, as a float.
        return (float) get(KNOCKBACK);
    }

    public static float volume() {
        // Returns soundVolume, 0 to 2, as a float.
        return (float) get(VOLUME);
    }
}
