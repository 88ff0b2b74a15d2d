package com.melmelix.mystic.arts;

import net.neoforged.neoforge.common.ModConfigSpec;

/** The tuning of the mystic arts. Read through {@link #d}, {@link #i} and {@link #b}, which fall
 *  back to the defaults while the config is not loaded. */
public final class ArtsConfig {

    /**
     * Built once in the static block below. Until it is loaded, d, i and b return the defaults.
     */
    public static final ModConfigSpec SPEC;

    // === Eldritch Sword ===
    public static final ModConfigSpec.DoubleValue SWORD_SECONDS;
    public static final ModConfigSpec.DoubleValue SWORD_DAMAGE;
    public static final ModConfigSpec.DoubleValue SWORD_REACH;
    public static final ModConfigSpec.DoubleValue SWORD_ARC;
    /** Damage multiplier of the combo's overhead finisher (its fourth slash). */
    public static final ModConfigSpec.DoubleValue SWORD_FINISHER;
    /**
     * Ticks between slashes. The finisher adds SWORD_COMBO_RECOVER to this.
     */
    public static final ModConfigSpec.IntValue SWORD_SWING_TICKS;
    // --- The combo: rising slash → cleave → spinning backhand → overhead finisher. Each slash's
    //     reach and arc (and, for the first three, damage) are the sword's base values times a
    //     list entry. ---
    public static final ModConfigSpec.DoubleValue[] SWORD_COMBO_DAMAGE = new ModConfigSpec.DoubleValue[3];
    /**
     * Four entries, one per hit in combo order, each a factor on SWORD_REACH.
     */
    public static final ModConfigSpec.DoubleValue[] SWORD_COMBO_REACH = new ModConfigSpec.DoubleValue[4];
    /**
     * Four entries, one per hit in combo order, each a factor on SWORD_ARC.
     */
    public static final ModConfigSpec.DoubleValue[] SWORD_COMBO_ARC = new ModConfigSpec.DoubleValue[4];
    /** Ticks after a slash starts in which the next one continues the combo (later: it starts
     *  over from the rising slash). */
    public static final ModConfigSpec.IntValue SWORD_COMBO_WINDOW;
    /** Extra ticks of recovery after the overhead finisher, on top of swingTicks. */
    public static final ModConfigSpec.IntValue SWORD_COMBO_RECOVER;
    /** Upward speed the rising slash gives what it catches, blocks/tick. */
    public static final ModConfigSpec.DoubleValue SWORD_RISING_LIFT;
    /** How far the finisher's arc wave runs ahead, blocks (0 disables). */
    public static final ModConfigSpec.DoubleValue SWORD_WAVE_RANGE;
    /** The arc wave's damage, x SWORD_DAMAGE. */
    public static final ModConfigSpec.DoubleValue SWORD_WAVE_DAMAGE;

    // === Eldritch Whip ===
    public static final ModConfigSpec.DoubleValue WHIP_REACH;
    public static final ModConfigSpec.DoubleValue WHIP_DAMAGE;
    public static final ModConfigSpec.DoubleValue WHIP_PULL_MAX_HEALTH;
    public static final ModConfigSpec.DoubleValue WHIP_LARGE_HEALTH;
    public static final ModConfigSpec.DoubleValue WHIP_PULL_STRENGTH;
    public static final ModConfigSpec.IntValue WHIP_RESTRAIN_TICKS;
    public static final ModConfigSpec.IntValue WHIP_STAGGER_TICKS;

    // === Mystic Shield ===
    public static final ModConfigSpec.DoubleValue SHIELD_ABSORB;
    public static final ModConfigSpec.DoubleValue SHIELD_ARC;
    /** Longest a shield can be held, seconds (0 = until released or exhausted). */
    public static final ModConfigSpec.DoubleValue SHIELD_MAX_SECONDS;
    public static final ModConfigSpec.IntValue SHIELD_GRACE_TICKS;

    // === Eldritch Bolt ===
    public static final ModConfigSpec.DoubleValue BOLT_SPEED;
    public static final ModConfigSpec.DoubleValue BOLT_RANGE;
    public static final ModConfigSpec.DoubleValue BOLT_DAMAGE;
    public static final ModConfigSpec.DoubleValue BOLT_KNOCKBACK;
    public static final ModConfigSpec.DoubleValue BOLT_AIM_ASSIST;

    // === Mystic Binding ===
    public static final ModConfigSpec.DoubleValue BIND_RANGE;
    /** How long an ordinary creature is held kneeling, ticks; the hold shrinks with the creature's
     *  strength toward {@link #BIND_MIN_TICKS}. */
    public static final ModConfigSpec.IntValue BIND_TICKS;
    /** Against bosses: the slowness amplifier. */
    public static final ModConfigSpec.IntValue BIND_BOSS_SLOW;
    public static final ModConfigSpec.IntValue BIND_MIN_TICKS;
    /** How long another player is held, ticks. */
    public static final ModConfigSpec.IntValue BIND_PLAYER_TICKS;
    public static final ModConfigSpec.DoubleValue BIND_BOSS_FACTOR;
    /** Against bosses: how long their movement is also slowed, ticks. */
    public static final ModConfigSpec.IntValue BIND_BOSS_TICKS;

    // === General ===
    /** Can the spells hit other players (PvP still gated by the server)? */
    public static final ModConfigSpec.BooleanValue HIT_PLAYERS;
    /** Sample the destination (loaded chunks only) to show it inside Sling Ring portals. */
    public static final ModConfigSpec.BooleanValue PORTAL_VISTA;
    /** How far the vista looks, blocks. */
    public static final ModConfigSpec.IntValue VISTA_RANGE;

    // === The portal scene: a block snapshot of the land at the far end, seen through the ring. ===
    /** Send clients a block snapshot of a portal's destination (false = only the flat vista). */
    public static final ModConfigSpec.BooleanValue PORTAL_SCENE;
    /** The snapshot's reach each way from the far end, blocks. */
    public static final ModConfigSpec.IntValue SCENE_HALF;
    /** Ticks between rebuilds of a portal's snapshot while someone looks at it (so changes at
     *  the far end show up). */
    public static final ModConfigSpec.IntValue SCENE_REFRESH;
    /** Show the living things at the destination through the ring. */
    public static final ModConfigSpec.BooleanValue SCENE_ENTITIES;
    /** Keep the chunks round a portal's far end loaded while someone looks through it (a
     *  short-lived portal ticket), so the whole scene is there. */
    public static final ModConfigSpec.BooleanValue SCENE_LOAD;
    /** The far view: beyond the snapshot, the land's relief (surface heights and top blocks) is
     *  sent out to this many chunks from the far end, never further than the viewer's own view
     *  distance; 0 = off. */
    public static final ModConfigSpec.IntValue SCENE_FAR;
    /** Per tick, how many far chunks the far view may ask the server to load (one-chunk portal
     *  tickets that lapse after 15 s); 0 = only chunks that are loaded anyway. */
    public static final ModConfigSpec.IntValue SCENE_FAR_LOADS;
    /** Holding the use button while your bands hold a creature reels it in toward you (in
     *  Casting Stance too: it is a held press, not a click). */
    public static final ModConfigSpec.BooleanValue CRIMSON_TUG_ENABLED;
    /** Reel speed for an ordinary creature, blocks per tick (a strong one comes slower: ×
     *  (1 − strength)^1.3). */
    public static final ModConfigSpec.DoubleValue CRIMSON_TUG_SPEED;
    /** The floor of the reel, even the strongest (bosses): blocks per tick. */
    public static final ModConfigSpec.DoubleValue CRIMSON_TUG_MIN_SPEED;
    /** How close the bands reel a creature in, blocks between the two (plus their half widths). */
    public static final ModConfigSpec.DoubleValue CRIMSON_TUG_MIN_LENGTH;
    /** Mystic Energy the tug costs per second while held. */
    public static final ModConfigSpec.DoubleValue CRIMSON_TUG_DRAIN;
    /** From this strength (0..1) up a bound creature fights the tug: now and then it heaves
     *  back (line lost, the caster jerked toward it). */
    public static final ModConfigSpec.DoubleValue CRIMSON_TUG_STRUGGLE_AT;

    // === Eldritch Whip lash (tier I): a short lash. ===
    /** Reach, blocks (replaces eldritchWhip.reach). */
    public static final ModConfigSpec.DoubleValue WHIP_LASH_REACH;
    /** Share of the lash's magic damage dealt to OTHER creatures the strand sweeps through. */
    public static final ModConfigSpec.DoubleValue WHIP_GLANCE;

    // === Eldritch Whip, manifested: it stays in the hand, lashing on the attack button, until its
    //     durability is used up or it is dismissed / dispersed. ===
    /** The whip's durability; a landed lash, a blocked one and one that cracks in the air each
     *  wear it by their own drain. */
    public static final ModConfigSpec.DoubleValue WHIP_DURABILITY;
    /**
     * Wear per lash outcome. The landed, large-target, blocked and missed drains are set
     * separately.
     */
    public static final ModConfigSpec.DoubleValue WHIP_DRAIN_HIT;
    public static final ModConfigSpec.DoubleValue WHIP_DRAIN_BIG;
    public static final ModConfigSpec.DoubleValue WHIP_DRAIN_BLOCKED;
    public static final ModConfigSpec.DoubleValue WHIP_DRAIN_MISS;
    /** Ticks between two lashes. */
    public static final ModConfigSpec.IntValue WHIP_LASH_TICKS;
    /** The manifested whip fades after this long whatever its durability is, seconds (0: only
     *  durability ends it). */
    public static final ModConfigSpec.DoubleValue WHIP_WEAPON_SECONDS;
    /** Every this many landed lashes count as one more cast toward the whip's mastery (0: only
     *  manifesting it counts). */
    public static final ModConfigSpec.IntValue WHIP_MASTERY_HITS;

    // === Crimson Bands of Cyttorak (whip tier III): long-reach burning bands that hold a
    //     creature, with a slow burn while held. ===
    public static final ModConfigSpec.DoubleValue CRIMSON_REACH;
    public static final ModConfigSpec.DoubleValue CRIMSON_DAMAGE;
    /**
     * Burning damage per second while held.
     */
    public static final ModConfigSpec.DoubleValue CRIMSON_BURN; // damage/s while held
    public static final ModConfigSpec.IntValue CRIMSON_TICKS;
    /** The shortest hold, for the very strongest (they strain against the bands and break out);
     *  the hold shrinks from CRIMSON_TICKS toward this with the creature's max health, reaching it
     *  at {@link #CRIMSON_STRONG_HEALTH}. */
    public static final ModConfigSpec.IntValue CRIMSON_MIN_TICKS;
    /** The max-health at which a creature counts as fully "strong" (the hold reaches its minimum). */
    public static final ModConfigSpec.DoubleValue CRIMSON_STRONG_HEALTH;
    /** Bosses are reduced, not immune (the hold is multiplied by this). */
    public static final ModConfigSpec.DoubleValue CRIMSON_BOSS_FACTOR;
    public static final ModConfigSpec.IntValue CRIMSON_PLAYER_TICKS;
    /** Extra ticks added to EVERY hold of the bands, whatever the target (ordinary, strong, boss
     *  or player — after the strength/boss scaling); 0 disables. */
    public static final ModConfigSpec.IntValue CRIMSON_BONUS_TICKS;
    /** Least ticks between two grip tugs (presses faster than this are ignored). */
    public static final ModConfigSpec.IntValue WHIP_GRIP_TUG_TICKS;
    /** How hard a heaving creature jerks the caster toward it (0 = never). */
    public static final ModConfigSpec.DoubleValue CRIMSON_TUG_DRAG;

    // === Bolts of Balthakk: an arc that erupts at the creature (or spot) looked at and chains on
    //     to further creatures; the arrays index tiers 1..3. ===
    /** Reach, blocks: how far the creature (or spot) looked at may be. */
    public static final ModConfigSpec.DoubleValue[] BAL_RANGE = new ModConfigSpec.DoubleValue[3];
    /** Magic damage where it erupts. */
    public static final ModConfigSpec.DoubleValue[] BAL_DAMAGE = new ModConfigSpec.DoubleValue[3];
    /** How many further creatures it chains off to. */
    public static final ModConfigSpec.IntValue[] BAL_CHAINS = new ModConfigSpec.IntValue[3];
    /**
     * Each jump keeps this share of the damage before it, so the damage shrinks geometrically down
     * the chain.
     */
    public static final ModConfigSpec.DoubleValue BAL_FALLOFF;     // damage kept by each chain
    /** How far a chain jumps, blocks. */
    public static final ModConfigSpec.DoubleValue[] BAL_CHAIN_RADIUS = new ModConfigSpec.DoubleValue[3];
    public static final ModConfigSpec.DoubleValue BAL_SPEED;       // blocks per tick
    public static final ModConfigSpec.DoubleValue BAL_KNOCKUP;
    /** When nothing is targeted the arc erupts where you look: the blast's radius, blocks. */
    public static final ModConfigSpec.DoubleValue BAL_GROUND_RADIUS;
    /** Ticks the struck burn (0 = no fire). */
    public static final ModConfigSpec.IntValue BAL_FIRE_TICKS;

    // === Eldritch Whip combo: the manifested whip's four-lash combo on the attack button, and the
    //     lasso on the use button. ===
    /** The combo's lash damage (magic), in combo order: sweep, overhead crack, backhand,
     *  finisher. */
    public static final ModConfigSpec.DoubleValue[] WHIP_COMBO_DAMAGE = new ModConfigSpec.DoubleValue[4];
    /** Reach of the combo's lashes, blocks (the overhead reaches 1.1x, the finisher 1.25x). */
    public static final ModConfigSpec.DoubleValue WHIP_COMBO_REACH;
    /** How hard a lash shoves what it strikes along its sweep (the finisher 1.5x; the overhead
     *  slows instead). */
    public static final ModConfigSpec.DoubleValue WHIP_COMBO_KNOCKBACK;
    /** Radius of the finisher's burst of sparks where it cracks, blocks (0 = no burst). */
    public static final ModConfigSpec.DoubleValue WHIP_BURST_RADIUS;
    /** Share of the finisher's damage the burst deals to what stands near the crack. */
    public static final ModConfigSpec.DoubleValue WHIP_BURST_SHARE;
    /** Ticks after a lash within which the next click carries the combo on (later: it starts over). */
    public static final ModConfigSpec.IntValue WHIP_COMBO_WINDOW;
    /** Ticks of rest after the finisher. */
    public static final ModConfigSpec.IntValue WHIP_COMBO_REST;
    /** Ticks between lasso throws. */
    public static final ModConfigSpec.IntValue WHIP_LASSO_TICKS;
    /** The lasso's reach, blocks. */
    public static final ModConfigSpec.DoubleValue WHIP_LASSO_REACH;
    /** Magic damage as the lasso's loop bites. */
    public static final ModConfigSpec.DoubleValue WHIP_LASSO_DAMAGE;
    /** How much harder than a plain lash the lasso hauls a small creature in, x
     *  WHIP_PULL_STRENGTH. */
    public static final ModConfigSpec.DoubleValue WHIP_LASSO_PULL;
    /** The lasso's aim help: how far off the crosshair a creature may be, blocks. */
    public static final ModConfigSpec.DoubleValue WHIP_LASSO_ASSIST;
    // === Eldritch Whip grip: what the lasso catches stays on a tether that the use button reels
    //     in and the attack button lets go. ===
    /** The lasso grips what it catches (false: one quick haul). */
    public static final ModConfigSpec.BooleanValue WHIP_GRIP_ENABLED;
    /** How long the grip holds an ordinary creature before it slips free, seconds. */
    public static final ModConfigSpec.DoubleValue WHIP_GRIP_MAX_SECONDS;
    /** How long it holds the strongest creatures before they break free, seconds. */
    public static final ModConfigSpec.DoubleValue WHIP_GRIP_MIN_SECONDS;
    /** The line snaps when caster and captive are farther apart than this, blocks. */
    public static final ModConfigSpec.DoubleValue WHIP_GRIP_BREAK_DISTANCE;
    /** How close a captive can be reeled in, blocks (plus half its width). */
    public static final ModConfigSpec.DoubleValue WHIP_GRIP_MIN_LENGTH;
    /** Line won by ONE tug on a creature that doesn't resist, blocks (a resisting one gives less:
     *  × (1 − resistance)^1.3). */
    public static final ModConfigSpec.DoubleValue WHIP_GRIP_REEL;
    /** How hard the line hauls the captive (tugs and the leash), x. */
    public static final ModConfigSpec.DoubleValue WHIP_GRIP_PULL;
    /** How hard a strong captive drags / jerks the caster when it wins a pull, x (0 = never). */
    public static final ModConfigSpec.DoubleValue WHIP_GRIP_DRAG;
    /** From this resistance (0..1) up the captive fights the line: it can win a tug and thrashes
     *  on its own. */
    public static final ModConfigSpec.DoubleValue WHIP_GRIP_STRUGGLE_AT;
    /** Bosses' resistance, at least. */
    public static final ModConfigSpec.DoubleValue WHIP_GRIP_BOSS_RESIST;
    /** Players resist by Worthiness: +0.5 resistance for every this much more worthy than the
     *  caster they are (less when less). */
    public static final ModConfigSpec.DoubleValue WHIP_GRIP_WORTH_SPAN;
    /** Durability a grip costs the whip every second held (x 1..3 by the captive's resistance). */
    public static final ModConfigSpec.DoubleValue WHIP_GRIP_DRAIN;
    /** Durability one tug costs (x 1..3 by resistance). */
    public static final ModConfigSpec.DoubleValue WHIP_GRIP_TUG_DRAIN;
    /** Durability lost when a captive breaks free. */
    public static final ModConfigSpec.DoubleValue WHIP_GRIP_BREAK_DRAIN;
    /** Ticks after a grip ends before the lasso can be thrown again. */
    public static final ModConfigSpec.IntValue WHIP_GRIP_RETHROW_TICKS;
    /** How much of a gripped creature's own movement is taken away each tick, 0..1, for one that
     *  doesn't resist (less the stronger it is). */
    public static final ModConfigSpec.DoubleValue WHIP_GRIP_HOLD_SLOW;

    // === Disperse ===
    public static final ModConfigSpec.BooleanValue DISPERSE;
    /** Does dispersing also close the caster's Sling Ring portals (and stop one being traced)? */
    public static final ModConfigSpec.BooleanValue DISPERSE_PORTALS;

    static {
        // Each push(name) opens a nested section of the config file, and each must be matched by a
        // pop.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("eldritchSword");
        SWORD_SECONDS = b.comment("How long the summoned blade lasts, seconds (the brief: 15-20). Default 18.")
                .defineInRange("durationSeconds", 18.0, 1.0, 600.0);
        SWORD_DAMAGE = b.comment("Magic damage per slash (ignores armour). Default 6.")
                .defineInRange("damage", 6.0, 0.0, 200.0);
        SWORD_FINISHER = b.comment("Damage multiplier of the combo's overhead finisher (its fourth slash). Default 1.35.")
                .defineInRange("finisherMultiplier", 1.35, 1.0, 10.0);
        SWORD_REACH = b.comment("Slash reach, blocks. Default 3.6.")
                .defineInRange("reach", 3.6, 1.0, 12.0);
        SWORD_ARC = b.comment("Slash arc, degrees (whole width). Default 120.")
                .defineInRange("arcDegrees", 120.0, 10.0, 360.0);
        // Following the comment text, 10 ticks lets every slash land through the hurt cooldown; a
        // shorter swing may have slashes land inside it.
        SWORD_SWING_TICKS = b.comment("Ticks between slashes (10 lets every slash land through the hurt cooldown). Default 10.")
                .defineInRange("swingTicks", 10, 2, 100);
        // This push opens "combo" inside "eldritchSword", so the two pops at the end of the block
        // close "combo" and then "eldritchSword"; every push in the builder needs its own pop
        // before build().
        b.push("combo");
        SWORD_COMBO_WINDOW = b.comment("Ticks after a slash starts within which the next one continues the combo (later: it starts over from the rising slash). Default 24.")
                .defineInRange("windowTicks", 24, 4, 200);
        SWORD_COMBO_RECOVER = b.comment("Extra ticks of recovery after the overhead finisher, on top of swingTicks. Default 5.")
                .defineInRange("finisherRecoverTicks", 5, 0, 100);
        String[] comboHits = {"risingSlash", "cleave", "spinningBackhand", "finisher"};
        double[] comboDmg = {1.0, 1.1, 0.9};
        double[] comboReach = {1.0, 1.1, 0.85, 1.0};
        double[] comboArc = {0.75, 1.25, 3.0, 0.6};
        // The sword's combo has four hits but only three damage entries, so SWORD_COMBO_DAMAGE[3]
        // is never defined; the fourth slash takes its damage from SWORD_FINISHER instead. Index
        // 0..3 of comboHits, comboReach and comboArc must stay in step with the order of the
        // combo.
        for (int i = 0; i < 4; i++) {
            // Each hit gets its own sub-section named from comboHits, so the keys "damage",
            // "reach" and "arc" repeat without clashing.
            b.push(comboHits[i]);
            // Only the first three hits get a "damage" key under their sub-section, so the
            // finisher's section holds just reach and arc.
            if (i < 3) {
                SWORD_COMBO_DAMAGE[i] = b.comment("Damage of this hit, x eldritchSword.damage. Default " + comboDmg[i] + ".")
                        .defineInRange("damage", comboDmg[i], 0.0, 20.0);
            }
            SWORD_COMBO_REACH[i] = b.comment("Reach of this hit, x eldritchSword.reach. Default " + comboReach[i] + ".")
                    .defineInRange("reach", comboReach[i], 0.1, 5.0);
            // The arc factor multiplies arcDegrees, so a spinning backhand of 3.0 at the default
            // 120 degrees gives 360, a full circle; anything past 360 counts the same.
            SWORD_COMBO_ARC[i] = b.comment("Arc of this hit, x eldritchSword.arcDegrees (360 degrees or more: all round). Default " + comboArc[i] + ".")
                    .defineInRange("arc", comboArc[i], 0.05, 10.0);
            b.pop();
        }
        SWORD_RISING_LIFT = b.comment("Upward speed the rising slash gives what it hits, blocks/tick. Default 0.36.")
                .defineInRange("risingLift", 0.36, 0.0, 2.0);
        SWORD_WAVE_RANGE = b.comment("How far the finisher's arc wave runs ahead, blocks (0: no wave). Default 5.5.")
                .defineInRange("waveRange", 5.5, 0.0, 24.0);
        SWORD_WAVE_DAMAGE = b.comment("The arc wave's damage, x eldritchSword.damage. Default 0.6.")
                .defineInRange("waveDamage", 0.6, 0.0, 20.0);
        // Closes "combo"; the pop after it closes "eldritchSword". Dropping either would nest
        // every later section inside the sword's.
        b.pop();
        b.pop();

        b.push("eldritchWhip");
        WHIP_REACH = b.comment("Reach, blocks. Default 12.")
                .defineInRange("reach", 12.0, 2.0, 64.0);
        WHIP_DAMAGE = b.comment("Magic damage on the lash. Default 5.")
                .defineInRange("damage", 5.0, 0.0, 200.0);
        WHIP_PULL_MAX_HEALTH = b.comment("Targets with at most this max health (and not big) are pulled in. Default 30.")
                .defineInRange("pullMaxHealth", 30.0, 0.0, 10000.0);
        WHIP_LARGE_HEALTH = b.comment("Targets with more max health than this (or bosses, or very big) are staggered instead of restrained. Default 80.")
                .defineInRange("largeHealth", 80.0, 0.0, 100000.0);
        WHIP_PULL_STRENGTH = b.comment("Pull strength. Default 1.0.")
                .defineInRange("pullStrength", 1.0, 0.0, 5.0);
        WHIP_RESTRAIN_TICKS = b.comment("How long a mid-sized target is restrained, ticks. Default 30.")
                .defineInRange("restrainTicks", 30, 0, 400);
        WHIP_STAGGER_TICKS = b.comment("How long a large target is staggered, ticks. Default 18.")
                .defineInRange("staggerTicks", 18, 0, 400);
        b.pop();

        b.push("mysticShield");
        SHIELD_ABSORB = b.comment("Damage the shield takes before it breaks. Default 40.")
                .defineInRange("absorb", 40.0, 1.0, 100000.0);
        SHIELD_ARC = b.comment("Half-angle of the protected cone round the facing, degrees. Default 75.")
                .defineInRange("halfAngleDegrees", 75.0, 5.0, 180.0);
        SHIELD_MAX_SECONDS = b.comment("Longest a shield can be held, seconds (0 = until released/exhausted). Default 0.")
                .defineInRange("maxSeconds", 0.0, 0.0, 3600.0);
        SHIELD_GRACE_TICKS = b.comment("Ticks after the cast before letting go of the button drops it. Default 6.")
                .defineInRange("graceTicks", 6, 0, 40);
        b.pop();

        b.push("eldritchBolt");
        BOLT_SPEED = b.comment("Flight speed, blocks per tick. Default 1.5.")
                .defineInRange("speed", 1.5, 0.2, 8.0);
        BOLT_RANGE = b.comment("Practical reach, blocks (it fades out after). Default 18.")
                .defineInRange("range", 18.0, 2.0, 128.0);
        BOLT_DAMAGE = b.comment("Magic damage. Default 5.")
                .defineInRange("damage", 5.0, 0.0, 200.0);
        BOLT_KNOCKBACK = b.comment("Knockback. Default 0.55.")
                .defineInRange("knockback", 0.55, 0.0, 5.0);
        BOLT_AIM_ASSIST = b.comment("Aim assist cone toward the crosshair target, degrees (0 = off). Default 8.")
                .defineInRange("aimAssistDegrees", 8.0, 0.0, 45.0);
        b.pop();

        b.push("mysticBinding");
        BIND_RANGE = b.comment("Reach, blocks. Default 16.")
                .defineInRange("range", 16.0, 2.0, 64.0);
        BIND_TICKS = b.comment("How long an ordinary creature is held kneeling, ticks (4 s). Default 80.")
                .defineInRange("ticks", 80, 1, 1200);
        BIND_MIN_TICKS = b.comment("The shortest hold, for the very strongest (the hold shrinks toward this with the creature's strength: crimsonBands.strongHealth). Default 30.")
                .defineInRange("minTicks", 30, 1, 1200);
        BIND_PLAYER_TICKS = b.comment("How long another player is held, ticks. Default 50.")
                .defineInRange("playerTicks", 50, 1, 1200);
        BIND_BOSS_FACTOR = b.comment("Bosses are held for this share of their hold (reduced, not immune). Default 0.6.")
                .defineInRange("bossFactor", 0.6, 0.05, 1.0);
        BIND_BOSS_TICKS = b.comment("Against bosses: how long their movement is also slowed, ticks. Default 30.")
                .defineInRange("bossTicks", 30, 0, 1200);
        BIND_BOSS_SLOW = b.comment("Against bosses: the slowness amplifier. Default 2.")
                .defineInRange("bossSlowness", 2, 0, 10);
        b.pop();

        b.push("general");
        HIT_PLAYERS = b.comment("Can the spells hurt and hold other players (still subject to the server's PvP)? Default true.")
                .define("hitPlayers", true);
        PORTAL_VISTA = b.comment("Sample the destination (loaded chunks only) to show it inside Sling Ring portals. Default true.")
                .define("portalVista", true);
        VISTA_RANGE = b.comment("How far the portal vista looks, blocks. Default 32.")
                .defineInRange("vistaRange", 32, 8, 96);
        PORTAL_SCENE = b.comment("Send clients a block snapshot of a Sling Ring portal's destination so they see the real place through the ring, in true perspective (false: only the flat vista). Default true.")
                .define("portalScene", true);
        // Following the comment text, the default of 56 gives a box 112 blocks wide each way
        // across; the upper bound of 72 caps the size of the snapshot.
        SCENE_HALF = b.comment("The snapshot's reach each way from the far end, blocks (56 = a 112 x 60 x 112 box; bigger sees further but costs bandwidth, server time and meshing). Default 56.")
                .defineInRange("portalSceneReach", 56, 8, 72);
        SCENE_REFRESH = b.comment("Ticks between rebuilds of a portal's snapshot while someone is looking (changes at the destination show up this often). Default 60.")
                .defineInRange("portalSceneRefreshTicks", 60, 20, 1200);
        SCENE_ENTITIES = b.comment("Show the living things at the destination through the ring (their real models). Default true.")
                .define("portalSceneEntities", true);
        SCENE_LOAD = b.comment("Keep the chunks round a portal's far end loaded while someone looks through it (a short-lived portal ticket), so the whole view is there. Default true.")
                .define("portalSceneLoadChunks", true);
        // Following the comment text, one chunk spans 16 blocks, so the default of 32 chunks
        // reaches 512 blocks.
        SCENE_FAR = b.comment("The FAR VIEW through a Sling Ring portal: beyond the block snapshot the land's relief (surface heights and top blocks) is sent out to this many chunks from the far end (32 = 512 blocks; never further than the viewer's own view distance; 0 = off, fog at the snapshot's edge as before). Default 32.")
                .defineInRange("portalSceneFarChunks", 32, 0, 48);
        SCENE_FAR_LOADS = b.comment("Chunks a tick the far view may ask the server to load (one-chunk portal tickets that lapse after 15 s; only for the land the viewer can see through the ring). 0 = never load for it: only chunks that are loaded anyway are shown. Default 16.")
                .defineInRange("portalSceneFarLoadsPerTick", 16, 0, 64);
        DISPERSE = b.comment("Sneak + the Casting Stance key disperses all of the caster's active spells and constructs (sword, whip, shield, bindings, portals). Default true.")
                .define("disperse", true);
        DISPERSE_PORTALS = b.comment("Does dispersing also close the caster's Sling Ring portals (and stop one being traced)? Default true.")
                .define("disperseClosesPortals", true);
        b.pop();

        b.push("eldritchWhipLash");
        WHIP_LASH_REACH = b.comment("Eldritch Whip (tier I) reach, blocks: a short lash (replaces eldritchWhip.reach). Default 7.")
                .defineInRange("reach", 7.0, 2.0, 64.0);
        WHIP_GLANCE = b.comment("Share of the lash's damage dealt to other creatures the strand sweeps through on its way (0 = only the target). Default 0.5.")
                .defineInRange("glanceDamageShare", 0.5, 0.0, 1.0);
        b.pop();

        b.push("eldritchWhipWeapon");
        WHIP_DURABILITY = b.comment("The manifested Eldritch Whip's durability: it stays in the hand, lashing on the attack button, until this is used up (or it is dismissed / dispersed). Default 12.")
                .defineInRange("durability", 12.0, 1.0, 10000.0);
        WHIP_DRAIN_HIT = b.comment("Durability a lash that lands costs. Default 1.")
                .defineInRange("hitDrain", 1.0, 0.0, 1000.0);
        WHIP_DRAIN_BIG = b.comment("Durability a lash on a large / boss creature (a stagger) costs. Default 1.5.")
                .defineInRange("largeHitDrain", 1.5, 0.0, 1000.0);
        WHIP_DRAIN_BLOCKED = b.comment("Durability a BLOCKED lash costs (a shield, a Seraphim shield, an invulnerable target). Default 2.")
                .defineInRange("blockedHitDrain", 2.0, 0.0, 1000.0);
        WHIP_DRAIN_MISS = b.comment("Durability a lash that cracks in the air costs. Default 0.25.")
                .defineInRange("missDrain", 0.25, 0.0, 1000.0);
        WHIP_LASH_TICKS = b.comment("Ticks between lashes. Default 12.")
                .defineInRange("lashTicks", 12, 4, 200);
        WHIP_WEAPON_SECONDS = b.comment("The whip fades after this long whatever its durability, seconds (0: only durability ends it). Default 90.")
                .defineInRange("maxSeconds", 90.0, 0.0, 36000.0);
        WHIP_MASTERY_HITS = b.comment("Every this many landed lashes count as one more cast toward the whip's mastery (0: only manifesting it counts). Default 3.")
                .defineInRange("masteryHits", 3, 0, 1000);
        b.pop();

        b.push("crimsonBands");
        CRIMSON_REACH = b.comment("Crimson Bands of Cyttorak (whip tier III) reach, blocks. Default 16.")
                .defineInRange("reach", 16.0, 2.0, 64.0);
        CRIMSON_DAMAGE = b.comment("Magic damage as the bands close. Default 6.")
                .defineInRange("damage", 6.0, 0.0, 200.0);
        CRIMSON_BURN = b.comment("Burning damage per second while held. Default 1.5.")
                .defineInRange("burnPerSecond", 1.5, 0.0, 100.0);
        CRIMSON_TICKS = b.comment("How long an ordinary creature is held, ticks. Default 120 (6 s).")
                .defineInRange("holdTicks", 120, 1, 2400);
        CRIMSON_MIN_TICKS = b.comment("The shortest hold, for the very strongest (they strain against the bands and break out), ticks. Default 40.")
                .defineInRange("minHoldTicks", 40, 1, 2400);
        // The lower bound of 21 keeps strongHealth above the 20 health at which the hold starts
        // shrinking, so the span the hold is scaled over never falls to zero or below.
        CRIMSON_STRONG_HEALTH = b.comment("Max health from which a creature counts as fully 'strong' (the hold shrinks from holdTicks at 20 health to minHoldTicks at this). Default 300.")
                .defineInRange("strongHealth", 300.0, 21.0, 100000.0);
        CRIMSON_BOSS_FACTOR = b.comment("Bosses are held for this share of their hold (reduced, not immune). Default 0.6.")
                .defineInRange("bossHoldFactor", 0.6, 0.0, 1.0);
        CRIMSON_PLAYER_TICKS = b.comment("How long another player is held, ticks. Default 60.")
                .defineInRange("playerHoldTicks", 60, 0, 2400);
        CRIMSON_BONUS_TICKS = b.comment("Round 220: extra ticks added to EVERY hold of the bands, whatever the target (ordinary, strong, boss or player; after the strength and boss scaling), so even the strongest stay bound a while. Default 40 (2 s).")
                .defineInRange("bonusHoldTicks", 40, 0, 2400);
        CRIMSON_TUG_ENABLED = b.comment("Holding the use button while your bands hold a creature reels it in toward you (in Casting Stance too: a held press, not a click). Default true.")
                .define("tugEnabled", true);
        // Following the comment text, a creature of strength 0.5 comes in at 0.16 x 0.5^1.3, about
        // 0.065 blocks per tick; tugMinSpeed sets the floor.
        CRIMSON_TUG_SPEED = b.comment("How fast an ordinary creature is reeled in while the use button is held, blocks per tick (a strong one comes slower: x (1 - strength)^1.3). Default 0.16.")
                .defineInRange("tugSpeed", 0.16, 0.0, 2.0);
        CRIMSON_TUG_MIN_SPEED = b.comment("The least it gives, even the strongest (bosses), blocks per tick. Default 0.015.")
                .defineInRange("tugMinSpeed", 0.015, 0.0, 2.0);
        CRIMSON_TUG_MIN_LENGTH = b.comment("How close the bands reel a creature in, blocks between the two (plus their half widths). Default 1.2.")
                .defineInRange("tugMinLength", 1.2, 0.3, 16.0);
        CRIMSON_TUG_DRAIN = b.comment("Mystic Energy the tug costs per second while held. Default 3.")
                .defineInRange("tugEnergyPerSecond", 3.0, 0.0, 1000.0);
        CRIMSON_TUG_STRUGGLE_AT = b.comment("Strength (0..1) from which a bound creature fights the tug: now and then it heaves back (line lost, the caster jerked toward it). Default 0.35.")
                .defineInRange("tugStruggleFrom", 0.35, 0.0, 1.0);
        CRIMSON_TUG_DRAG = b.comment("How hard a heaving creature jerks the caster toward it, x (0 = never). Default 1.")
                .defineInRange("tugCasterDrag", 1.0, 0.0, 5.0);
        b.pop();

        b.push("boltsOfBalthakk");
        double[] range = {28, 40, 52};
        double[] dmg = {6, 9, 13};
        double[] rad = {5.0, 6.5, 8.0};
        int[] chains = {2, 3, 5};
        // The Balthakk arrays index tier 1 at 0, so the keys come out as tier1Reach ..
        // tier3ChainRadius. The four default arrays must each hold three entries, one per tier.
        for (int i = 0; i < 3; i++) {
            String n = "tier" + (i + 1);
            // The cast to int only trims the default shown in the comment text (28.0 shows as 28);
            // the stored value stays a double.
            BAL_RANGE[i] = b.comment("Reach of the bolts, blocks: how far the creature (or spot) looked at may be. Default " + (int) range[i] + ".")
                    .defineInRange(n + "Reach", range[i], 2.0, 96.0);
            // These three comments carry no default in their text, unlike the reach above them.
            BAL_DAMAGE[i] = b.comment("Magic damage where it erupts.").defineInRange(n + "Damage", dmg[i], 0.0, 400.0);
            BAL_CHAINS[i] = b.comment("How many further creatures it chains off to.").defineInRange(n + "Chains", chains[i], 0, 32);
            BAL_CHAIN_RADIUS[i] = b.comment("How far a chain jumps, blocks.").defineInRange(n + "ChainRadius", rad[i], 0.0, 32.0);
        }
        // Each jump keeps this share of the damage before it. With tier 1's 6 damage and 0.75: 6,
        // then 4.5, then 3.375 over its two chains.
        BAL_FALLOFF = b.comment("Damage kept by each chain jump. Default 0.75.")
                .defineInRange("chainDamageKept", 0.75, 0.0, 1.0);
        BAL_SPEED = b.comment("How fast the arc crawls the ground, blocks per tick. Default 1.6.")
                .defineInRange("speed", 1.6, 0.2, 8.0);
        BAL_KNOCKUP = b.comment("How hard the eruption throws its target up. Default 0.35.")
                .defineInRange("knockUp", 0.35, 0.0, 3.0);
        BAL_GROUND_RADIUS = b.comment("With no creature targeted the arc erupts where you look: the blast's radius, blocks. Default 1.8.")
                .defineInRange("groundBlastRadius", 1.8, 0.0, 8.0);
        BAL_FIRE_TICKS = b.comment("Ticks the struck burn (0 = no fire). Default 40.")
                .defineInRange("fireTicks", 40, 0, 600);
        b.pop();

        b.push("eldritchWhipCombo");
        String[] lashes = {"sweep", "overhead", "backhand", "finisher"};
        double[] lashDamage = {4, 5.5, 4.5, 7};
        // One key per lash, built from its name, e.g. "sweepDamage" and "finisherDamage"; lashes
        // and lashDamage must stay the same length as WHIP_COMBO_DAMAGE.
        for (int i = 0; i < 4; i++) {
            WHIP_COMBO_DAMAGE[i] = b.comment("Magic damage of the manifested whip's " + lashes[i]
                            + " lash (the attack button's combo: sweep, overhead crack, backhand, finisher)."
                            + " Default " + lashDamage[i] + ".")
                    .defineInRange(lashes[i] + "Damage", lashDamage[i], 0.0, 200.0);
        }
        WHIP_COMBO_REACH = b.comment("Reach of the combo's lashes, blocks (the overhead reaches 1.1x, the finisher 1.25x). Default 5.5.")
                .defineInRange("reach", 5.5, 1.0, 32.0);
        WHIP_COMBO_KNOCKBACK = b.comment("How hard a lash shoves what it strikes along its sweep (the finisher 1.5x; the overhead slows instead). Default 0.45.")
                .defineInRange("knockback", 0.45, 0.0, 5.0);
        WHIP_COMBO_WINDOW = b.comment("Ticks after a lash within which the next click carries the combo on (later: it starts over). Default 14.")
                .defineInRange("comboWindowTicks", 14, 0, 200);
        WHIP_COMBO_REST = b.comment("Ticks of rest after the finisher. Default 8.")
                .defineInRange("finisherRestTicks", 8, 0, 200);
        WHIP_BURST_RADIUS = b.comment("Radius of the finisher's burst of sparks where it cracks, blocks (0 = none). Default 2.5.")
                .defineInRange("finisherBurstRadius", 2.5, 0.0, 16.0);
        WHIP_BURST_SHARE = b.comment("Share of the finisher's damage the burst deals to what stands near the crack. Default 0.5.")
                .defineInRange("finisherBurstShare", 0.5, 0.0, 1.0);
        WHIP_LASSO_REACH = b.comment("The lasso (the use button with the whip in hand): reach, blocks. Default 10.")
                .defineInRange("lassoReach", 10.0, 2.0, 64.0);
        WHIP_LASSO_DAMAGE = b.comment("Magic damage as the lasso's loop bites. Default 2.")
                .defineInRange("lassoDamage", 2.0, 0.0, 200.0);
        WHIP_LASSO_PULL = b.comment("How much harder than a plain lash the lasso hauls a small creature in (x eldritchWhip.pullStrength). Default 1.35.")
                .defineInRange("lassoPull", 1.35, 0.0, 5.0);
        WHIP_LASSO_ASSIST = b.comment("The lasso's aim help: how far off the crosshair a creature may be, blocks. Default 0.9.")
                .defineInRange("lassoAimAssist", 0.9, 0.0, 4.0);
        WHIP_LASSO_TICKS = b.comment("Ticks between lasso throws. Default 30.")
                .defineInRange("lassoTicks", 30, 4, 600);
        b.pop();

        b.push("eldritchWhipGrip");
        WHIP_GRIP_ENABLED = b.comment("The lasso GRIPS what it catches: a persistent tether you reel in with the use button and let go with the attack button (false: round 219's one quick haul). Default true.")
                .define("enabled", true);
        WHIP_GRIP_MAX_SECONDS = b.comment("How long the grip holds an ordinary creature before it slips free, seconds (the whip's durability usually ends it sooner). Default 30.")
                .defineInRange("maxSeconds", 30.0, 1.0, 600.0);
        WHIP_GRIP_MIN_SECONDS = b.comment("How long it holds the strongest creatures (bosses, the Gamma Beast) before they break free, seconds. Default 5.")
                .defineInRange("minSeconds", 5.0, 1.0, 600.0);
        WHIP_GRIP_BREAK_DISTANCE = b.comment("The line snaps when caster and captive are farther apart than this, blocks. Default 16.")
                .defineInRange("breakDistance", 16.0, 4.0, 64.0);
        WHIP_GRIP_MIN_LENGTH = b.comment("How close a captive can be reeled in, blocks (plus half its width). Default 1.6.")
                .defineInRange("minLength", 1.6, 0.5, 8.0);
        // Following the comment text, a captive with resistance 0.5 gives 1.6 x 0.5^1.3, about
        // 0.65 blocks per tug.
        WHIP_GRIP_REEL = b.comment("Line won by one tug on a creature that does not resist, blocks (a resisting one gives less: x (1 - resistance)^1.3). Default 1.6.")
                .defineInRange("reelPerTug", 1.6, 0.1, 8.0);
        WHIP_GRIP_TUG_TICKS = b.comment("Least ticks between two tugs (each press of the use button is one tug; presses faster than this are ignored). Default 4.")
                .defineInRange("tugTicks", 4, 2, 100);
        WHIP_GRIP_PULL = b.comment("How hard the line hauls the captive (tugs and the leash), x. Default 1.")
                .defineInRange("pullStrength", 1.0, 0.0, 5.0);
        WHIP_GRIP_DRAG = b.comment("How hard a strong captive drags / jerks the caster when it wins a pull, x (0 = never). Default 1.")
                .defineInRange("casterDrag", 1.0, 0.0, 5.0);
        WHIP_GRIP_STRUGGLE_AT = b.comment("Resistance (0..1) from which a captive fights the line: it can win a tug and thrashes on its own. Default 0.35.")
                .defineInRange("struggleFrom", 0.35, 0.0, 1.0);
        // The bound here stops at 0.9, leaving room for the slightly higher resistance that the
        // comment text gives certain creatures.
        WHIP_GRIP_BOSS_RESIST = b.comment("Resistance of bosses, at least (the Gamma Beast and gamma-form players a little more). Default 0.85.")
                .defineInRange("bossResistance", 0.85, 0.0, 0.9);
        // Following the comment text, a player 2000 more worthy than the caster resists at 0.4 +
        // 0.5 = 0.9 by default.
        WHIP_GRIP_WORTH_SPAN = b.comment("Players resist by Worthiness: 0.4 at the caster's own, +0.5 for every this much more than the caster (less for less). Default 2000.")
                .defineInRange("worthinessSpan", 2000.0, 1.0, 1.0e6);
        WHIP_GRIP_DRAIN = b.comment("Durability a grip costs the whip every second (x 1..3 by the captive's resistance). Default 0.15.")
                .defineInRange("drainPerSecond", 0.15, 0.0, 100.0);
        WHIP_GRIP_TUG_DRAIN = b.comment("Durability one tug costs (x 1..3 by resistance). Default 0.1.")
                .defineInRange("tugDrain", 0.1, 0.0, 100.0);
        WHIP_GRIP_BREAK_DRAIN = b.comment("Durability lost when a captive breaks free. Default 1.")
                .defineInRange("breakFreeDrain", 1.0, 0.0, 100.0);
        WHIP_GRIP_RETHROW_TICKS = b.comment("Ticks after a grip ends before the lasso can be thrown again. Default 12.")
                .defineInRange("rethrowTicks", 12, 0, 600);
        WHIP_GRIP_HOLD_SLOW = b.comment("How much of a gripped creature's own movement is taken away each tick, 0..1, for one that doesn't resist (less the stronger it is). Default 0.55.")
                .defineInRange("holdSlow", 0.55, 0.0, 1.0);
        b.pop();

        // SPEC is assigned last, after every value has been defined on the builder; values defined
        // after build() would not belong to the spec.
        SPEC = b.build();
    }

    /**
     * Holds only static settings and is never instantiated.
     */
    private ArtsConfig() {
    }

    /**
     * Reads a double setting. Before the config has loaded it returns the coded default rather
     * than reading the live value. Any runtime exception from the read also falls back to the
     * default, so callers always get a number.
     */
    public static double d(ModConfigSpec.DoubleValue value) {
        try { return SPEC.isLoaded() ? value.get() : value.getDefault(); }
        catch (RuntimeException ex) { return value.getDefault(); }
    }

    /**
     * The int form of d: it falls back to the default in the same way.
     */
    public static int i(ModConfigSpec.IntValue value) {
        try { return SPEC.isLoaded() ? value.get() : value.getDefault(); }
        catch (RuntimeException ex) { return value.getDefault(); }
    }

    /**
     * The boolean form of d: it falls back to the default in the same way.
     */
    public static boolean b(ModConfigSpec.BooleanValue value) {
        try { return SPEC.isLoaded() ? value.get() : value.getDefault(); }
        catch (RuntimeException ex) { return value.getDefault(); }
    }
}
