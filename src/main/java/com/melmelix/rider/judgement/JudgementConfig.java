/*
 * Builds one server config spec in the static initializer, with a "judgement_stare" section for
 * the seize, damage, boss and release values and a "penance_stare" section for the cutscene and
 * player-victim values. Each value gets a key, a range and a default, and SPEC is built only after
 * every value is defined. The three get overloads return the given default when the spec is not
 * loaded or when reading the value throws a RuntimeException. Callers pass the same default as the
 * definition, so behaviour matches before and after loading.
 */
package com.melmelix.rider.judgement;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The Judgement Stare: everything tunable, as a server config. Values are read
 * through {@code get(...)}, which falls back to the given default until the config
 * is loaded.
 */
public final class JudgementConfig {

    /**
     * Assigned last in the static block. JudgementRegistry registers it as a SERVER config.
     */
    public static final ModConfigSpec SPEC;

    // ---- the stare ----
    public static final ModConfigSpec.DoubleValue REACH;
    /**
     * Pairs with TRACK_TICKS: the longer reach applies only to a victim struck within that window.
     */
    public static final ModConfigSpec.DoubleValue TRACK_REACH;
    /**
     * Measured from the look direction to the victim, in degrees, from 1 to 90.
     */
    public static final ModConfigSpec.DoubleValue CONE;
    /**
     * With HIGH_FLOOR at the defaults, a neutral victim takes 0.6 of max health and a victim at
     * full worthiness takes 0.6 × 0.5 = 0.3, since the multiplier sinks by square root: a quarter
     * of the way up gives 1 − 0.5 × 0.5 = 0.75.
     */
    public static final ModConfigSpec.DoubleValue BASE_PERCENT;
    public static final ModConfigSpec.DoubleValue NEGATIVE_SCALE;
    public static final ModConfigSpec.DoubleValue ONE_SHOT_SHARE;
    public static final ModConfigSpec.DoubleValue HIGH_FLOOR;
    /**
     * Summed with CONDEMNED_BONUS into one factor: 3 stacks while Condemned gives 1 + 3 × 0.1 +
     * 0.25 = 1.55 times the share.
     */
    public static final ModConfigSpec.DoubleValue CONDEMNED_STACK_BONUS;
    public static final ModConfigSpec.DoubleValue CONDEMNED_BONUS;
    /**
     * Used together with BOSS_CAP, and only for foreign bosses: amount = min(amount × 0.35, 90).
     * At neutral worthiness, a 300-health boss takes 180 × 0.35 = 63, while a 1000-health boss
     * takes 600 × 0.35 = 210, which is cut to 90.
     */
    public static final ModConfigSpec.DoubleValue BOSS_FACTOR;
    public static final ModConfigSpec.DoubleValue BOSS_CAP;
    public static final ModConfigSpec.IntValue SHORT_TICKS;
    public static final ModConfigSpec.IntValue LONG_TICKS;
    /**
     * A victim counts as long-form at or above this max health, or when it is any boss.
     */
    public static final ModConfigSpec.DoubleValue POWERFUL_HEALTH;
    public static final ModConfigSpec.DoubleValue THROW;
    public static final ModConfigSpec.DoubleValue CAMERA_SHAKE;
    public static final ModConfigSpec.BooleanValue CAMERA;
    /**
     * In ticks; the range tops out at 72000.
     */
    public static final ModConfigSpec.IntValue COOLDOWN;
    public static final ModConfigSpec.IntValue TRACK_TICKS;

    // ---- the cutscene ----
    public static final ModConfigSpec.IntValue CUTSCENE_TICKS;
    /**
     * Unlike CAMERA, a plain boolean with no range.
     */
    public static final ModConfigSpec.BooleanValue VISIONS_3D;
    // A player victim burns: this share of their own max health, spread over this
    // many hits across the visions. At or under the player one-shot line a player
    // is truly damned and dies at the judgement.
    public static final ModConfigSpec.DoubleValue PLAYER_HIT_PERCENT;
    /**
     * Each of these hits burns PLAYER_HIT_PERCENT of max health, so the defaults total 5 × 0.15 =
     * 0.75 of max health.
     */
    public static final ModConfigSpec.IntValue PLAYER_HITS;
    /**
     * Must lie between -10000000 and 0, so a positive worthiness can never be set as truly damned.
     */
    public static final ModConfigSpec.IntValue PLAYER_ONE_SHOT;
    public static final ModConfigSpec.BooleanValue INNOCENTS_IMMUNE;

    static {
        // Every push must be matched by a pop before the next section opens. Values defined in
        // between are stored under that section's key.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("judgement_stare");

        // Each final field must be assigned exactly once here. Definition order also sets the
        // order of entries in the file.
        COOLDOWN = b
            .comment("Cooldown (ticks). Default 1800 (90 s).")
            .defineInRange("cooldown", 1800, 0, 72000);
        REACH = b
            .comment("Seizing reach from the eyes to the victim's body (blocks). Default 4.5.")
            .defineInRange("reach", 4.5, 1.0, 16.0);
        TRACK_REACH = b
            .comment("Reach for a victim the Rider struck in the last trackTicks (blocks). Default 9.")
            .defineInRange("trackReach", 9.0, 1.0, 32.0);
        TRACK_TICKS = b
            .comment("How long a struck victim stays tracked (ticks). Default 60.")
            .defineInRange("trackTicks", 60, 0, 600);
        CONE = b
            .comment("Half-angle of the look cone a victim is seized within (degrees). Default 28.")
            .defineInRange("coneDegrees", 28.0, 1.0, 90.0);
        SHORT_TICKS = b
            .comment("Length of the short version (ordinary victims, ticks). Default 40.")
            .defineInRange("shortTicks", 40, 20, 200);
        LONG_TICKS = b
            .comment("Length of the long version (bosses and powerful victims, ticks). Default 90.")
            .defineInRange("longTicks", 90, 30, 400);
        POWERFUL_HEALTH = b
            .comment("Max health from which a victim counts as powerful (long version). Default 100.")
            .defineInRange("powerfulHealth", 100.0, 1.0, 100000.0);

        BASE_PERCENT = b
            .comment("Damage as a fraction of max health at neutral (0) worthiness. Default 0.6.")
            .defineInRange("basePercentV2", 0.6, 0.0, 1.0);
        NEGATIVE_SCALE = b
            .comment("Extra multiplier reached just above the one-shot line (negative worthiness; 1.0 = up to 2x just above it). Default 1.0.")
            .defineInRange("negativeScale", 1.0, 0.0, 20.0);
        ONE_SHOT_SHARE = b
            .comment("The stare kills outright (bosses excepted) at or below this share of the world's lowest worthiness (minus the Worthiness Max: 0.5 = -5000 at the default Max). Default 0.5.")
            .defineInRange("oneShotShareOfMin", 0.5, 0.01, 1.0);
        HIGH_FLOOR = b
            .comment("Fraction of the damage taken at full worthiness. Default 0.5.")
            .defineInRange("highFloor", 0.5, 0.0, 1.0);
        CONDEMNED_STACK_BONUS = b
            .comment("Extra damage per Soulfire stack on the victim (0.1 = +10%). Default 0.1.")
            .defineInRange("soulfireStackBonus", 0.1, 0.0, 4.0);
        CONDEMNED_BONUS = b
            .comment("Extra damage while the victim is Condemned (on top of the general Condemned multiplier). Default 0.25.")
            .defineInRange("condemnedBonus", 0.25, 0.0, 10.0);

        BOSS_FACTOR = b
            .comment("Bosses that aren't this mod's own (vanilla's, other mods'): the damage is scaled by this. This mod's own bosses take the normal rule. Default 0.35.")
            .defineInRange("bossFactor", 0.35, 0.0, 1.0);
        BOSS_CAP = b
            .comment("...and capped at this much (hit points). Default 90.")
            .defineInRange("bossCapV2", 90.0, 0.0, 100000.0);

        THROW = b
            .comment("How hard the victim is thrown back on the release. Default 1.6.")
            .defineInRange("throwStrength", 1.6, 0.0, 6.0);
        CAMERA = b
            .comment("Tighten the CASTER's camera on the Rider's face for the climax (others never). Default true. (Clients can also turn it off: client option.)")
            .define("casterCamera", true);
        CAMERA_SHAKE = b
            .comment("Camera shake strength on the release (casters and those near). Default 0.7.")
            .defineInRange("cameraShake", 0.7, 0.0, 3.0);
        // Without this pop, penance_stare would nest inside judgement_stare, and every key under
        // it would move.
        b.pop();

        // The comment attaches to the section pushed next.
        b.comment("Round 220: the Penance Stare (the stare rebuilt as the final move on the truly damned: a cutscene)")
            .push("penance_stare");
        CUTSCENE_TICKS = b
            .comment("Length of the cutscene (ticks): every beat of it scales with this. Default 230 (11.5 s; 170 before round 222).")
            .defineInRange("cutsceneTicksV2", 230, 100, 600);

        VISIONS_3D = b
            .comment("The visions show the burning damned (villagers, beasts, the dead, the victim's own body) as real 3D models in the fire. false: the flat pixel silhouettes. Default true.")
            .define("visions3d", true);
        PLAYER_HIT_PERCENT = b
            .comment("A player victim burns slowly: this share of their max health a hit. Default 0.15.")
            .defineInRange("playerHitPercent", 0.15, 0.0, 1.0);
        PLAYER_HITS = b
            .comment("...this many hits, spread evenly over the visions. Default 5.")
            .defineInRange("playerHits", 5, 1, 20);
        PLAYER_ONE_SHOT = b
            .comment("A player at or under this worthiness is truly damned: dies at the judgement instead of burning slowly. Default -1000.")
            .defineInRange("playerOneShotWorthiness", -1000, -10000000, 0);
        INNOCENTS_IMMUNE = b
            .comment("The stare does not work on the innocent (a peaceful creature that is not hostile, not burning with Soulfire and not Condemned): false makes every ordinary creature one of the damned. Default true.")
            .define("innocentsImmune", true);
        b.pop();

        // Must follow the last define and the final pop.
        SPEC = b.build();
    }

    private JudgementConfig() {}

    /**
     * The fallback also covers a value read while the config is reloading or not yet bound. A
     * default that differs from the definition would make behaviour change once loading finishes.
     */
    public static double get(ModConfigSpec.DoubleValue v, double def) {
        try { return SPEC.isLoaded() ? v.get() : def; } catch (RuntimeException e) { return def; }
    }

    /**
     * Same fallback rule for integer values.
     */
    public static int get(ModConfigSpec.IntValue v, int def) {
        try { return SPEC.isLoaded() ? v.get() : def; } catch (RuntimeException e) { return def; }
    }

    /**
     * Same fallback rule for boolean values.
     */
    public static boolean get(ModConfigSpec.BooleanValue v, boolean def) {
        try { return SPEC.isLoaded() ? v.get() : def; } catch (RuntimeException e) { return def; }
    }
}
