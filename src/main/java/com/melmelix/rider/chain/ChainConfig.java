/*
 * Defines the chain powers' tunables as one ModConfigSpec, built in a static initialiser in four
 * sections. hell_chain covers the lasso and the grapple, whip the chain's melee swings,
 * rider_punch the Flame On fist, and hell_chain_wrap how a caught target is wound. Each value sits
 * in a public field. Readers go through the two get overloads, which return the caller's fallback
 * until the spec is loaded, or when a read throws IllegalStateException, so code running before
 * the file is read still gets numbers.
 */
package com.melmelix.rider.chain;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The chain family's tuning: the lasso, the whip, the Flame-On punch and the lasso's wrap around a caught target.
 */
public final class ChainConfig {

    private ChainConfig() {}

    /** The chain spec; read through {@link #get} so a value read before loading is just the default. */
    public static final ModConfigSpec SPEC;

    // ---- the lasso --------------------------------------------------------------------------------------------------------------------------------
    public static final ModConfigSpec.DoubleValue RANGE;
    /**
     * Per its description, reach grows per Rider tier above 2 on top of RANGE; at tier 4 with the
     * defaults that gives 27 + 2 × 3.4 = 33.8 blocks.
     */
    public static final ModConfigSpec.DoubleValue TIER_RANGE;
    /**
     * A half-angle in degrees, accepted between 0 and 45.
     */
    public static final ModConfigSpec.DoubleValue AIM_ASSIST;
    public static final ModConfigSpec.DoubleValue HOOK_DAMAGE;
    public static final ModConfigSpec.DoubleValue BURN_DAMAGE;
    /**
     * A multiplier step rather than a damage amount; the description adds 15% per tier above 2 at
     * the default.
     */
    public static final ModConfigSpec.DoubleValue TIER_DAMAGE;
    public static final ModConfigSpec.DoubleValue PULL_SPEED;
    public static final ModConfigSpec.DoubleValue BOSS_PULL;
    public static final ModConfigSpec.DoubleValue LAUNCH_SPEED;
    /**
     * Counted in ticks and accepted from 1 upward, so the burn interval can never be zero.
     */
    public static final ModConfigSpec.IntValue BURN_INTERVAL;
    public static final ModConfigSpec.IntValue STUN_TICKS;
    public static final ModConfigSpec.IntValue BOSS_STUN_TICKS;
    public static final ModConfigSpec.IntValue COOLDOWN;
    public static final ModConfigSpec.IntValue MIN_SPIN;
    public static final ModConfigSpec.IntValue FULL_SPIN;
    /**
     * Whole seconds, not ticks, unlike most IntValues in the lasso group.
     */
    public static final ModConfigSpec.IntValue FIRE_SECONDS;
    // ---- the whip-hand ----------------------------------------------------------------------------------------------------------------------------
    public static final ModConfigSpec.DoubleValue WHIP_DAMAGE;
    /**
     * A fraction between 0 and 1 that, per its description, scales the direct-hit damage for hits
     * nearer the hand.
     */
    public static final ModConfigSpec.DoubleValue WHIP_BODY_FACTOR;
    public static final ModConfigSpec.DoubleValue WHIP_TRAIL_DAMAGE;
    public static final ModConfigSpec.DoubleValue WHIP_KNOCKBACK;
    public static final ModConfigSpec.DoubleValue WHIP_LENGTH;
    // ---- the rider's fist -------------------------------------------------------------------------------------------------------------------------
    public static final ModConfigSpec.DoubleValue PUNCH_DAMAGE;
    public static final ModConfigSpec.DoubleValue PUNCH_TOP_DAMAGE;
    /**
     * The three fire durations in this group are seconds; the other IntValues here are ticks.
     */
    public static final ModConfigSpec.IntValue PUNCH_FIRE_SECONDS;
    public static final ModConfigSpec.IntValue WHIP_FIRE_SECONDS;
    public static final ModConfigSpec.IntValue WHIP_TRAIL_FIRE_SECONDS;
    public static final ModConfigSpec.IntValue WHIP_COMBO_RESET;
    public static final ModConfigSpec.IntValue WHIP_FINISHER_COOLDOWN;
    public static final ModConfigSpec.IntValue WHIP_TRAIL_TICKS;
    /**
     * These five are declared among the whip fields but defined inside the hell_chain section, so
     * their file keys sit under hell_chain.
     */
    public static final ModConfigSpec.DoubleValue LAUNCH_CARRY;
    public static final ModConfigSpec.DoubleValue LAUNCH_AIM_ASSIST;
    public static final ModConfigSpec.DoubleValue GRAPPLE_REACH;
    public static final ModConfigSpec.DoubleValue GRAPPLE_POP;
    public static final ModConfigSpec.IntValue GRAPPLE_HOLD;
    // ---- the lasso's wrap -------------------------------------------------------------------------------------------------------------------------
    public static final ModConfigSpec.DoubleValue WRAP_MARGIN;
    public static final ModConfigSpec.DoubleValue WRAP_MAX_TURNS;
    /**
     * Held as a double although it counts ticks, so a fractional value such as 2.5 is accepted.
     */
    public static final ModConfigSpec.DoubleValue WRAP_CINCH_TICKS;

    static {
        // Each push opens a named section and the matching pop closes it; every define in between
        // lands under that section, so the pairs must stay balanced before build.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("hell_chain");
        // Every final field above must be assigned exactly once in this block, or the class does
        // not compile.
        RANGE = b.comment("Lasso reach at the chain's first tier with a full spin (blocks). Default 27.")
                .defineInRange("lassoRange", 27.0, 4, 96);
        TIER_RANGE = b.comment("Extra reach per Rider tier above 2 (blocks). Default 3.4.")
                .defineInRange("lassoTierRange", 3.4, 0.0, 24.0);
        AIM_ASSIST = b.comment("Aim assist: half-angle of the cone the throw locks on within (degrees). Default 9.")
                .defineInRange("aimAssistDegrees", 9.0, 0.0, 45.0);
        // The define's key is the name used in the config file; renaming a key means it no longer
        // matches the entry already in a player's file.
        HOOK_DAMAGE = b.comment("Damage when the loop bites. Default 7.5.")
                .defineInRange("hookDamageV2", 7.5, 0, 400);
        BURN_DAMAGE = b.comment("Burning damage each burn tick while hooked. Default 3.")
                .defineInRange("burnDamageV2", 3.0, 0, 400);
        TIER_DAMAGE = b.comment("Damage multiplier added per Rider tier above 2 (0.15 = +15%). Default 0.15.")
                .defineInRange("tierDamage", 0.15, 0.0, 4.0);
        BURN_INTERVAL = b.comment("Ticks between burn ticks while hooked. Default 10.")
                .defineInRange("burnInterval", 10, 1, 100);
        STUN_TICKS = b.comment("Ticks a hooked target is held stunned before the pull. Default 24.")
                .defineInRange("stunTicks", 24, 0, 200);
        BOSS_STUN_TICKS = b.comment("The same for bosses (they shrug it off sooner). Default 8.")
                .defineInRange("bossStunTicks", 8, 0, 200);
        PULL_SPEED = b.comment("Yank speed at full haul (blocks per tick): the caught target is dragged bodily (its own walking or flying overridden) to arm's length in front of you. Default 3.6.")
                .defineInRange("yankSpeed", 3.6, 0.2, 8.0);
        BOSS_PULL = b.comment("How far a boss can be dragged at most (blocks). Default 9.")
                .defineInRange("bossYankBlocks", 9.0, 0.0, 96.0);
        LAUNCH_SPEED = b.comment("Left-click while gripping a target: you are hauled to it along the chain at this speed (blocks per tick). Default 2.6.")
                .defineInRange("launchSpeed", 2.6, 0.5, 6.0);
        FIRE_SECONDS = b.comment("Seconds a hooked target is set burning for. Default 4.")
                .defineInRange("fireSeconds", 4, 0, 60);
        COOLDOWN = b.comment("Cooldown after a throw (ticks). Default 26.")
                .defineInRange("cooldownV2", 26, 0, 2400);
        MIN_SPIN = b.comment("Spin needed before a release throws at all (ticks). Default 3.")
                .defineInRange("minSpinV2", 3, 0, 200);
        // Its floor is 1 while MIN_SPIN's floor is 0, so a full-strength spin needs at least one
        // tick.
        FULL_SPIN = b.comment("Spin for a full-strength throw (ticks). Default 14.")
                .defineInRange("fullSpinV2", 14, 1, 400);
        LAUNCH_CARRY = b.comment("The self-launch never stops you dead: on arrival you keep flying along the launch at up to this speed (blocks per tick), lifted a little. Default 1.05.")
                .defineInRange("launchCarry", 1.05, 0.0, 4.0);
        LAUNCH_AIM_ASSIST = b.comment("While launched at a creature your view is drawn onto it (so a shot mid-flight lands): how fast, per second (0 = off). Default 9.")
                .defineInRange("launchAimAssist", 9.0, 0.0, 60.0);
        // Accepted from 1 to 400 ticks; at 20 ticks a second, the default 40 is two seconds.
        GRAPPLE_HOLD = b.comment("Thrown at a block, the chain hooks where it hits: it waits this long for the launch (left-click or use) before it lets go (ticks). Default 40.")
                .defineInRange("grappleHold", 40, 1, 400);
        GRAPPLE_REACH = b.comment("How near the hooked point counts as arrived (blocks). Default 1.25.")
                .defineInRange("grappleReach", 1.25, 0.3, 4.0);
        GRAPPLE_POP = b.comment("The hop up on arriving at a ledge or a top face, so you clear its edge (blocks per tick). Default 0.62.")
                .defineInRange("grapplePop", 0.62, 0.0, 2.0);
        b.pop();

        b.push("whip");
        // A multiple of the rider_punch damage defined below, not an absolute amount.
        WHIP_DAMAGE = b.comment("A direct hit with the chain's end (left-click combo) as a multiple of the Flame-On punch at the same mastery (rider_punch); the overhead x1.15, the spin x1.25. Default 1.15.")
                .defineInRange("directDamageFactor", 1.15, 0.0, 10.0);
        WHIP_BODY_FACTOR = b.comment("Fraction of that damage for a hit with the length of the chain nearer the hand. Default 0.7.")
                .defineInRange("bodyFactor", 0.7, 0.0, 1.0);
        WHIP_TRAIL_DAMAGE = b.comment("Damage from passing through the trail of flame the end leaves. Default 3.")
                .defineInRange("trailDamageV2", 3.0, 0.0, 200.0);
        WHIP_KNOCKBACK = b.comment("Knockback of a direct hit, along the swing. Default 0.9.")
                .defineInRange("knockback", 0.9, 0.0, 6.0);
        WHIP_LENGTH = b.comment("Length of chain swung (blocks): its reach. Whatever the chain touches, out to its end, is hit (aimed swings end on the crosshair out to here). Default 15.")
                .defineInRange("m1Reach", 15.0, 2.0, 32.0);
        // This key repeats "fireSeconds" from hell_chain, which works because each sits under its
        // own pushed section.
        WHIP_FIRE_SECONDS = b.comment("Seconds a directly hit target burns. Default 5.")
                .defineInRange("fireSeconds", 5, 0, 60);
        WHIP_TRAIL_FIRE_SECONDS = b.comment("Seconds something caught in the flame trail burns. Default 3.")
                .defineInRange("trailFireSeconds", 3, 0, 60);
        WHIP_TRAIL_TICKS = b.comment("How long the flame trail hangs in the air and burns (ticks). Default 12.")
                .defineInRange("trailTicks", 12, 0, 60);
        WHIP_COMBO_RESET = b.comment("Ticks after a swing ends before the combo starts over. Default 14.")
                .defineInRange("comboReset", 14, 1, 200);
        WHIP_FINISHER_COOLDOWN = b.comment("Rest after the fourth swing (the spin) before a new combo (ticks). Default 16.")
                .defineInRange("finisherCooldown", 16, 0, 400);
        b.pop();

        b.push("rider_punch");
        // The two punch values bound a range that, per the description, is linear in mastery; at
        // 50% the defaults would give 32 + 0.5 × (75 − 32) = 53.5.
        PUNCH_DAMAGE = b.comment("A full empty-handed punch in Flame On at 0% Rider mastery (vanilla's charge and crits scale it as any punch). Default 32 (the unmastered super soldier's fist 21, +50%).")
                .defineInRange("damageAt0V2", 32.0, 1.0, 600.0);
        PUNCH_TOP_DAMAGE = b.comment("The same at 100% mastery; linear between. Default 75 (the mastered super soldier's fist 50, +50%).")
                .defineInRange("damageAt100V2", 75.0, 1.0, 600.0);
        PUNCH_FIRE_SECONDS = b.comment("Seconds of plain (vanilla) fire a punch adds on top of its Soulfire stack. Default 0: Soulfire only.")
                .defineInRange("vanillaFireSeconds", 0, 0, 60);
        b.pop();

        b.push("hell_chain_wrap");
        WRAP_MARGIN = b.comment("How far the lasso's coils sit off the target's body, in half link widths (1 = the links just touching it; less sinks them in a little). Default 0.85.")
                .defineInRange("coilMargin", 0.85, 0.0, 4.0);
        // A double with a floor of 1.25, so fractional turn counts are accepted.
        WRAP_MAX_TURNS = b.comment("Most turns of chain wound round a caught target's trunk (fewer on a short one). Default 5.")
                .defineInRange("maxTurns", 5.0, 1.25, 12.0);
        WRAP_CINCH_TICKS = b.comment("Ticks for the coils to run round and cinch tight at the catch. Default 6.")
                .defineInRange("cinchTicks", 6.0, 0.0, 40.0);
        b.pop();

        // SPEC is assigned last, after every section has been popped, so it covers all entries
        // defined above.
        SPEC = b.build();
    }

    /**
     * Returns the configured value once the spec is loaded, otherwise the fallback; for example,
     * get(RANGE, 27.0) before loading gives 27.0. The fallback bypasses the defined range, so
     * passing the define's default keeps early reads matching an unedited file.
     */
    public static double get(ModConfigSpec.DoubleValue value, double fallback) {
        // isLoaded is checked first, and the catch also covers a read that fails after that check.
        try { return SPEC.isLoaded() ? value.get() : fallback; }
        catch (IllegalStateException e) { return fallback; } // config not readable yet: the default stands
    }

    /**
     * The same rule for integer entries: the fallback until the spec is loaded or when a read
     * fails.
     */
    public static int get(ModConfigSpec.IntValue value, int fallback) {
        try { return SPEC.isLoaded() ? value.get() : fallback; }
        catch (IllegalStateException e) { return fallback; }
    }
}
