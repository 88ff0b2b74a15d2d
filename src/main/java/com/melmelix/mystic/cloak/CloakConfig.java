/*
 * Declares the Mystic Cloak's tunable settings in one ModConfigSpec and hands them out through
 * typed accessors. The static block builds the spec section by section (flight, reactions, cloth,
 * sentry, fallSave, escape, block), giving each public value handle its comment, default and
 * allowed range. The three get overloads read a handle only once the spec is loaded and otherwise
 * return a fallback. Each named accessor passes its handle with a fallback equal to that define's
 * default, so other code can ask for a value at any point during startup.
 */
package com.melmelix.mystic.cloak;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Mystic Cloak tuning. */
public final class CloakConfig {
    /**
     * Built once at the end of the static block; read through the get overloads, which check
     * whether it is loaded.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Movement speeds, all in blocks per tick; at 20 ticks a second the default fast speed of 0.78
     * is about 15.6 blocks a second.
     */
    public static final ModConfigSpec.DoubleValue NORMAL_SPEED, FAST_SPEED, HOVER_DRIFT, VERTICAL_SPEED;
    /**
     * Smoothing times are in seconds, unlike the tick counts that follow.
     */
    public static final ModConfigSpec.DoubleValue ACCEL_SECONDS, BRAKE_SECONDS;
    public static final ModConfigSpec.IntValue TAKEOFF_TICKS;
    public static final ModConfigSpec.DoubleValue TAKEOFF_HEIGHT;
    public static final ModConfigSpec.DoubleValue HOVER_BOB, GLIDE_SINK;
    /**
     * Both windows are in ticks; their ranges overlap, so nothing stops the tap threshold from
     * being set above the double-tap window.
     */
    public static final ModConfigSpec.IntValue DOUBLE_TAP_TICKS, TAP_TICKS;
    public static final ModConfigSpec.BooleanValue CREATIVE_TAKES_DOUBLE_TAP, EMERGENCY_CATCH;
    /**
     * Knockback keep is a share from 0 to 1, while catch fall and wrap damage are absolute amounts
     * in blocks and damage.
     */
    public static final ModConfigSpec.DoubleValue CATCH_FALL, KNOCKBACK_KEEP, WRAP_DAMAGE;
    public static final ModConfigSpec.IntValue LAND_PROTECT_TICKS;

    /**
     * Cloth values tune the cape simulation; substeps are held between 2 and 8, which bounds the
     * work done each tick.
     */
    public static final ModConfigSpec.IntValue CLOTH_SUBSTEPS;
    public static final ModConfigSpec.DoubleValue CLOTH_GRAVITY, CLOTH_DRAG, CLOTH_LIFE;

    // Sentry, fall-save, escape and block
    public static final ModConfigSpec.DoubleValue SENTRY_RANGE, SENTRY_LEASH, SENTRY_SPEED, RECALL_SPEED,
            BOSS_WRAP_SHARE, CATCH_SPEED, ESCAPE_HEALTH, ESCAPE_DISTANCE,
            BLOCK_ARC, BLOCK_REDUCTION, BLOCK_HEAVY, BLOCK_KNOCKBACK;
    /**
     * Durations here are ticks except the escape cooldown, which is in seconds.
     */
    public static final ModConfigSpec.IntValue WRAP_TICKS, RETARGET_TICKS, ESCAPE_COOLDOWN, ESCAPE_IFRAMES,
            BLOCK_HEAVY_COOLDOWN;
    /**
     * Switches for sentry player wrapping, the escape and the block.
     */
    public static final ModConfigSpec.BooleanValue SENTRY_PLAYERS, ESCAPE, BLOCK;

    static {
        // Each push opens a named section and every value defined before the matching pop sits
        // under it, so keys such as enabled can appear in both escape and block without clashing.
        // Pushes and pops must stay paired or later sections nest inside earlier ones.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.push("flight");
        // In each defineInRange the numbers after the key are the default, then the lowest and
        // highest allowed values.
        NORMAL_SPEED = builder.comment("Directional flight speed, blocks per tick. Default 0.34.")
                .defineInRange("normalSpeed", 0.34d, 0.05d, 2.0d);
        FAST_SPEED = builder.comment("Fast flight speed (sprint held while flying forward), blocks per tick. Default 0.78.")
                .defineInRange("fastSpeed", 0.78d, 0.1d, 3.0d);
        HOVER_DRIFT = builder.comment("Drift speed while hovering (W/A/S/D), blocks per tick. Default 0.16.")
                .defineInRange("hoverDrift", 0.16d, 0.0d, 1.0d);
        VERTICAL_SPEED = builder.comment("Ascend (jump held) / descend (sneak held) speed, blocks per tick. Default 0.3.")
                .defineInRange("verticalSpeed", 0.3d, 0.05d, 1.5d);
        ACCEL_SECONDS = builder.comment("Seconds to reach a new speed (acceleration smoothing). Default 0.35.")
                .defineInRange("accelSeconds", 0.35d, 0.05d, 2.0d);
        BRAKE_SECONDS = builder.comment("Seconds to brake to a stop. Default 0.45.")
                .defineInRange("brakeSeconds", 0.45d, 0.05d, 2.0d);
        TAKEOFF_TICKS = builder.comment("Length of the takeoff lift, ticks. Default 14 (0.7 s).")
                .defineInRange("takeoffTicks", 14, 4, 40);
        TAKEOFF_HEIGHT = builder.comment("How high the takeoff lifts the wearer, blocks. Default 1.6.")
                .defineInRange("takeoffHeight", 1.6d, 0.3d, 6.0d);
        HOVER_BOB = builder.comment("Hover bob, blocks top to bottom. Default 0.11.")
                .defineInRange("hoverBob", 0.11d, 0.0d, 0.5d);
        GLIDE_SINK = builder.comment("Glide descent, blocks per tick (sneak held sinks faster). Default 0.09.")
                .defineInRange("glideSink", 0.09d, 0.02d, 0.6d);
        DOUBLE_TAP_TICKS = builder.comment("Window for a double-tap of jump, ticks. Default 7.")
                .defineInRange("doubleTapTicks", 7, 3, 20);
        TAP_TICKS = builder.comment("Jump held longer than this (ticks) ascends instead of toggling hover / directional flight. Default 5.")
                .defineInRange("tapTicks", 5, 1, 20);
        CREATIVE_TAKES_DOUBLE_TAP = builder.comment("In creative mode, the cloak takes the double-tap of jump (with the Sling Ring worn) instead of creative flight. Default true.")
                .define("creativeTakesDoubleTap", true);
        builder.pop();

        builder.push("reactions");
        EMERGENCY_CATCH = builder.comment("The cloak catches a wearer (Sling Ring worn) falling from a height and glides them down. Default true.")
                .define("emergencyCatch", true);
        CATCH_FALL = builder.comment("Fall distance, blocks, at which the cloak catches. Default 8.")
                .defineInRange("catchFallDistance", 8.0d, 3.0d, 64.0d);
        // 0 removes all knockback from a flying wearer and 1 keeps all of it; the default 0.5
        // halves it.
        KNOCKBACK_KEEP = builder.comment("Share of knockback a flying wearer still takes (midair stabilization). Default 0.5.")
                .defineInRange("knockbackKeep", 0.5d, 0.0d, 1.0d);
        // Compared against damage after armour, unlike the block's heavy-hit test, which uses
        // damage before the block.
        WRAP_DAMAGE = builder.comment("A hit at least this heavy (after armour) makes the cloak wrap the wearer's shoulders (visual). Default 6.")
                .defineInRange("wrapDamage", 6.0d, 0.5d, 100.0d);
        LAND_PROTECT_TICKS = builder.comment("Ticks of fall-damage protection after the flight ends. Default 40.")
                .defineInRange("landProtectTicks", 40, 0, 400);
        builder.pop();

        builder.push("cloth");
        // Cloth ranges are kept narrow, with drag at most 0.4 and gravity at most 2, so the
        // simulation stays within values its defaults were tuned around.
        CLOTH_SUBSTEPS = builder.comment("Round 199: simulation substeps a tick for the cape's cloth (more = steadier, costlier). Default 5.")
                .defineInRange("substeps", 5, 2, 8);
        CLOTH_GRAVITY = builder.comment("The cloth's weight: its fall, model pixels per tick squared. Default 0.8.")
                .defineInRange("gravity", 0.8d, 0.2d, 2.0d);
        CLOTH_DRAG = builder.comment("Air drag: the share of its speed through the air the cloth loses a tick (more = it sweeps further out behind a walking or flying wearer). Default 0.1.")
                .defineInRange("drag", 0.1d, 0.02d, 0.4d);
        CLOTH_LIFE = builder.comment("How much the cloak stirs of its own accord at rest (0 = it hangs still). Default 1.")
                .defineInRange("life", 1.0d, 0.0d, 2.0d);
        builder.pop();

        builder.push("sentry");
        SENTRY_RANGE = builder.comment("Round 206: how far from its wearer (blocks) the Sentry cloak goes after whatever attacks them or is set on them. Default 16.")
                .defineInRange("interceptRange", 16.0d, 2.0d, 48.0d);
        // The leash defaults above the intercept range (28 against 16), leaving room to chase a
        // target that moves away after being picked; nothing here forces the leash to exceed the
        // range.
        SENTRY_LEASH = builder.comment("It gives up a chase this far from its wearer (blocks). Default 28.")
                .defineInRange("leash", 28.0d, 4.0d, 64.0d);
        SENTRY_SPEED = builder.comment("Its flight to a target and back, blocks per tick at full speed. Default 0.95.")
                .defineInRange("flightSpeed", 0.95d, 0.2d, 4.0d);
        RECALL_SPEED = builder.comment("Its flight back to its wearer when recalled (or to catch / rescue them), blocks per tick at least. Default 2.4.")
                .defineInRange("recallSpeed", 2.4d, 0.5d, 6.0d);
        WRAP_TICKS = builder.comment("How long it holds what it wraps, ticks. Default 60 (3 s).")
                .defineInRange("wrapTicks", 60, 10, 400);
        // Example: at the default 60 wrap ticks a boss is held 0.35 of that, 21 ticks.
        BOSS_WRAP_SHARE = builder.comment("Bosses are held this share of that, and only slowed (not stopped). Default 0.35.")
                .defineInRange("bossWrapShare", 0.35d, 0.0d, 1.0d);
        // 0 lets the same target be wrapped again at once.
        RETARGET_TICKS = builder.comment("Ticks before it may wrap the same one again. Default 100.")
                .defineInRange("retargetTicks", 100, 0, 1200);
        SENTRY_PLAYERS = builder.comment("It also wraps players who attack its wearer (PvP rules still apply). Default true.")
                .define("wrapPlayers", true);
        builder.pop();

        builder.push("fallSave");
        CATCH_SPEED = builder.comment("Round 206: the cloak (Sling Ring worn) also catches a wearer falling at least this fast, blocks per tick, after 3 blocks of fall (catchFallDistance still applies to slower falls); from Sentry it flies back first. Default 1.1.")
                .defineInRange("catchSpeed", 1.1d, 0.4d, 4.0d);
        builder.pop();

        builder.push("escape");
        ESCAPE = builder.comment("Round 206: at critical health the cloak wraps its wearer (Sling Ring worn) and flies them away from the attacker, untouchable on the way. Default true.")
                .define("enabled", true);
        // Example: a wearer with 20 max health is critical at 1 health or less with the default
        // 0.05.
        ESCAPE_HEALTH = builder.comment("Critical health: this share of max health or less. Default 0.05.")
                .defineInRange("healthShare", 0.05d, 0.01d, 0.5d);
        ESCAPE_DISTANCE = builder.comment("How far it carries them, blocks (a safe landing spot nearer if there is none that far in loaded chunks). Default 100.")
                .defineInRange("distance", 100.0d, 10.0d, 200.0d);
        // Counted in seconds, unlike the tick counts around it; 0 removes the cooldown.
        ESCAPE_COOLDOWN = builder.comment("Seconds before it will do it again. Default 120.")
                .defineInRange("cooldownSeconds", 120, 0, 3600);
        ESCAPE_IFRAMES = builder.comment("Ticks they stay untouchable after landing. Default 30.")
                .defineInRange("landingInvulnerableTicks", 30, 0, 200);
        builder.pop();

        builder.push("block");
        BLOCK = builder.comment("Round 206: holding right click (empty main hand or an item with no use of its own, not in Casting Stance) raises a fold of the cloak as a shield (Sling Ring worn). Default true.")
                .define("enabled", true);
        // At 360 the half angle is 180 degrees, whose cosine of -1 lets the block catch hits from
        // every side; at the minimum 30 only hits within 15 degrees of the look count.
        BLOCK_ARC = builder.comment("The arc it guards in front, degrees. Default 150.")
                .defineInRange("arcDegrees", 150.0d, 30.0d, 360.0d);
        // 1 stops a blocked hit entirely and 0 blocks nothing while still letting heavy hits break
        // the fold.
        BLOCK_REDUCTION = builder.comment("The share of a blocked hit's damage it stops. Default 0.85.")
                .defineInRange("damageReduction", 0.85d, 0.0d, 1.0d);
        BLOCK_HEAVY = builder.comment("A hit at least this heavy (before the block) throws the fold down: no block for a while. Default 10.")
                .defineInRange("heavyHit", 10.0d, 1.0d, 1000.0d);
        // 0 lets the fold be raised again at once after a heavy hit.
        BLOCK_HEAVY_COOLDOWN = builder.comment("Ticks without a block after a heavy hit (an axe counts as heavy). Default 60.")
                .defineInRange("heavyCooldownTicks", 60, 0, 600);
        BLOCK_KNOCKBACK = builder.comment("Knockback given to a melee attacker whose blow it stops. Default 0.5.")
                .defineInRange("knockback", 0.5d, 0.0d, 3.0d);
        builder.pop();

        // Built after every define so the spec holds all sections; the public handles are all
        // assigned in this one block, which is why they can be final.
        SPEC = builder.build();
    }

    private CloakConfig() {}

    /**
     * Returns the configured value once the spec is loaded and the fallback before that; an
     * IllegalStateException from reading too early also yields the fallback. The fallbacks are
     * literals repeating each define's default, so a changed default must be changed in both
     * places.
     */
    public static double get(ModConfigSpec.DoubleValue v, double fallback) {
        try { return SPEC.isLoaded() ? v.get() : fallback; } catch (IllegalStateException e) { return fallback; }
    }

    /**
     * Same loaded-or-fallback rule for whole-number values.
     */
    public static int get(ModConfigSpec.IntValue v, int fallback) {
        try { return SPEC.isLoaded() ? v.get() : fallback; } catch (IllegalStateException e) { return fallback; }
    }

    /**
     * Same loaded-or-fallback rule for switches.
     */
    public static boolean get(ModConfigSpec.BooleanValue v, boolean fallback) {
        try { return SPEC.isLoaded() ? v.get() : fallback; } catch (IllegalStateException e) { return fallback; }
    }

    /**
     * Callers use these accessors instead of the raw handles, so a read before loading returns the
     * default instead of failing.
     */
    public static double normalSpeed() { return get(NORMAL_SPEED, 0.34d); }
    public static double fastSpeed() { return get(FAST_SPEED, 0.78d); }
    public static double hoverDrift() { return get(HOVER_DRIFT, 0.16d); }
    public static double verticalSpeed() { return get(VERTICAL_SPEED, 0.3d); }
    public static double accelSeconds() { return get(ACCEL_SECONDS, 0.35d); }
    public static double brakeSeconds() { return get(BRAKE_SECONDS, 0.45d); }
    public static int takeoffTicks() { return get(TAKEOFF_TICKS, 14); }
    public static double takeoffHeight() { return get(TAKEOFF_HEIGHT, 1.6d); }
    public static double hoverBob() { return get(HOVER_BOB, 0.11d); }
    public static double glideSink() { return get(GLIDE_SINK, 0.09d); }
    public static int doubleTapTicks() { return get(DOUBLE_TAP_TICKS, 7); }
    public static int tapTicks() { return get(TAP_TICKS, 5); }
    public static boolean creativeTakesDoubleTap() { return get(CREATIVE_TAKES_DOUBLE_TAP, true); }
    public static boolean emergencyCatch() { return get(EMERGENCY_CATCH, true); }
    public static double catchFall() { return get(CATCH_FALL, 8.0d); }
    public static double knockbackKeep() { return get(KNOCKBACK_KEEP, 0.5d); }
    public static double wrapDamage() { return get(WRAP_DAMAGE, 6.0d); }
    public static int landProtectTicks() { return get(LAND_PROTECT_TICKS, 40); }

    /**
     * Cloth accessors, read by the cape simulation each time it needs a value.
     */
    public static int clothSubsteps() { return get(CLOTH_SUBSTEPS, 5); }
    public static double clothGravity() { return get(CLOTH_GRAVITY, 0.8d); }
    public static double clothDrag() { return get(CLOTH_DRAG, 0.1d); }
    public static double clothLife() { return get(CLOTH_LIFE, 1.0d); }

    /**
     * Sentry, fall-save and escape accessors; escapeCooldown returns seconds as stored.
     */
    public static double sentryRange() { return get(SENTRY_RANGE, 16.0d); }
    public static double sentryLeash() { return get(SENTRY_LEASH, 28.0d); }
    public static double sentrySpeed() { return get(SENTRY_SPEED, 0.95d); }
    public static double recallSpeed() { return get(RECALL_SPEED, 2.4d); }
    public static int wrapTicks() { return get(WRAP_TICKS, 60); }
    public static double bossWrapShare() { return get(BOSS_WRAP_SHARE, 0.35d); }
    public static int retargetTicks() { return get(RETARGET_TICKS, 100); }
    public static boolean sentryPlayers() { return get(SENTRY_PLAYERS, true); }
    public static double catchSpeed() { return get(CATCH_SPEED, 1.1d); }
    public static boolean escape() { return get(ESCAPE, true); }
    public static double escapeHealth() { return get(ESCAPE_HEALTH, 0.05d); }
    public static double escapeDistance() { return get(ESCAPE_DISTANCE, 100.0d); }
    public static int escapeCooldown() { return get(ESCAPE_COOLDOWN, 120); }
    public static int escapeIframes() { return get(ESCAPE_IFRAMES, 30); }
    /**
     * Block accessors; blockReduction is the share removed, so damage is scaled by one minus it.
     */
    public static boolean block() { return get(BLOCK, true); }
    public static double blockArc() { return get(BLOCK_ARC, 150.0d); }
    public static double blockReduction() { return get(BLOCK_REDUCTION, 0.85d); }
    public static double blockHeavy() { return get(BLOCK_HEAVY, 10.0d); }
    public static int blockHeavyCooldown() { return get(BLOCK_HEAVY_COOLDOWN, 60); }
    /**
     * 0 turns off the push on a blocking attacker.
     */
    public static double blockKnockback() { return get(BLOCK_KNOCKBACK, 0.5d); }
}
