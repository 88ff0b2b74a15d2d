package com.melmelix.rider.moves;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The Rider moves' tuning knobs: kit-wide scaling of damage, cooldowns and volume, the mastery steps
 * and worthiness rungs, and the per-move numbers. Combat numbers are server; effect numbers are client.
 */
public final class RiderMovesConfig {

    // ---- general ----
    public static final ModConfigSpec.DoubleValue DAMAGE;
    public static final ModConfigSpec.DoubleValue COOLDOWN;
    public static final ModConfigSpec.DoubleValue VOLUME;
    public static final ModConfigSpec.DoubleValue BOSS_KNOCKBACK; // share of a move's knockback / launch bosses take

    // ---- mastery steps: the fraction of Damnation each bar entry above "Flame On" opens at. ----
    // Indexed by RiderMastery index; index 0 (Flame On) has no threshold. Entries flagged `ownStep`
    // sit outside the bar's order and read their own ...V2 key.
    static final ModConfigSpec.DoubleValue[] STEPS = new ModConfigSpec.DoubleValue[RiderMastery.ORDER.size()];
    // Per-entry worthiness rungs (fraction of the Worthiness Min), same indexing as STEPS
    // (0 = Flame On, no rung).
    static final ModConfigSpec.DoubleValue[] WORTH = new ModConfigSpec.DoubleValue[RiderMastery.ORDER.size()];
    /**
     * Indexed like STEPS and WORTH (index 0 = Flame On, unused); it needs one entry per
     * RiderMastery.ORDER entry, or the worthiness loop reads past the end of this array.
     */
    static final double[] DEFAULT_WORTH = {0.0, 0.10, 0.15, 0.25, 0.33, 0.42, 0.50, 0.75, 0.62, 0.10, 0.10};

    // ---- the worthiness gate ----
    public static final ModConfigSpec.BooleanValue WORTH_GATE;
    /**
     * The weakened strength is floor + (1 - floor) x (worthiness / rung)^exponent; with floor 0.4,
     * exponent 1 and half the rung held, that gives 0.4 + 0.6 x 0.5 = 0.7.
     */
    public static final ModConfigSpec.DoubleValue WEAK_FLOOR;    // weakened strength never falls below this
    public static final ModConfigSpec.DoubleValue WEAK_EXPONENT; // how fast the weakening falls off near the rung

    // ---- Soulfire: the supernatural, stacking burning ----
    public static final ModConfigSpec.DoubleValue SOUL_DAMAGE;   // per burn tick, per stack
    /**
     * Counted from the most recent stack, so each new stack resets the countdown.
     */
    public static final ModConfigSpec.IntValue SOUL_TICKS;       // how long since the last stack
    public static final ModConfigSpec.IntValue SOUL_INTERVAL;
    /**
     * Reaching this many stacks consumes them and applies Condemned instead.
     */
    public static final ModConfigSpec.IntValue SOUL_TO_CONDEMN;  // stacks that Condemn (spent)
    public static final ModConfigSpec.IntValue CONDEMNED_TICKS;
    public static final ModConfigSpec.DoubleValue CONDEMNED_MULT; // damage multiplier from Rider abilities on a Condemned target
    public static final ModConfigSpec.IntValue SOUL_STACK_GUARD; // min ticks between two stacks from the same source on the same target

    // ---- Hellfire Torrent ----
    public static final ModConfigSpec.DoubleValue TORRENT_DAMAGE;
    public static final ModConfigSpec.DoubleValue TORRENT_RANGE;
    public static final ModConfigSpec.DoubleValue TORRENT_ANGLE;     // half-angle, degrees
    public static final ModConfigSpec.DoubleValue TORRENT_TURN;      // aim-follow rate, degrees per tick
    public static final ModConfigSpec.IntValue TORRENT_CHANNEL;
    public static final ModConfigSpec.IntValue TORRENT_COOLDOWN;
    public static final ModConfigSpec.IntValue TORRENT_INTERVAL;
    public static final ModConfigSpec.IntValue TORRENT_STACK_INTERVAL;
    public static final ModConfigSpec.IntValue TORRENT_FIRE_SECONDS;
    /**
     * 0 lets a tap released during the windup fizzle with no pour at all.
     */
    public static final ModConfigSpec.IntValue TORRENT_MIN_POUR; // ticks a tapped Hellfire Torrent still pours for (0 = fizzle)
    /**
     * A shorter pour is charged its share of the cooldown, but never less than this share; 1
     * always charges the full cooldown.
     */
    public static final ModConfigSpec.DoubleValue TORRENT_MIN_COOLDOWN; // least share of the cooldown a shorter pour costs

    // ---- Spirit Unleashed ----
    public static final ModConfigSpec.DoubleValue SPIRIT_ABILITY_MULT; // damage multiplier on Rider abilities in the form
    public static final ModConfigSpec.DoubleValue SPIRIT_MELEE_MULT;   // damage multiplier on the punch / chain blows in the form
    public static final ModConfigSpec.DoubleValue SPIRIT_RESIST;
    public static final ModConfigSpec.DoubleValue SPIRIT_REGEN;       // fraction of max health per second
    public static final ModConfigSpec.DoubleValue SPIRIT_BURST_DAMAGE;
    public static final ModConfigSpec.IntValue SPIRIT_TICKS;
    public static final ModConfigSpec.IntValue SPIRIT_COOLDOWN;
    public static final ModConfigSpec.DoubleValue SPIRIT_GUN_RATE;       // Hellfire Shotgun fire-rate multiplier while unleashed
    public static final ModConfigSpec.DoubleValue SPIRIT_WHIP_SPEED;     // Chain M1 speed while unleashed (swings + combo gaps)
    public static final ModConfigSpec.DoubleValue SPIRIT_LASSO_SPIN;     // spin speed while unleashed (whirl + time to full throw)
    public static final ModConfigSpec.DoubleValue ZARATHOS_FX_SCALE; // the angelic flames are bigger in the unleashed form (vortex, shockwaves)
    public static final ModConfigSpec.DoubleValue ZARATHOS_DURATION; // timed Rider moves last longer in the form
    public static final ModConfigSpec.DoubleValue ZARATHOS_HASTE;          // wind-up / hit-interval speed-up
    public static final ModConfigSpec.DoubleValue ZARATHOS_GUN_RELOAD;  // extra reload speed-up for the Hellfire Shotgun
    public static final ModConfigSpec.DoubleValue ZARATHOS_GUN_REGEN;    // extra shell-regen speed-up for the Hellfire Shotgun

    // ---- Flame On's duration, scaling with Rider mastery. 0 = no limit. ----
    public static final ModConfigSpec.IntValue FLAME_BASE_TICKS;
    public static final ModConfigSpec.IntValue FLAME_MASTERY_TICKS;

    // ---- Rider speed in Flame On, as shares of the super soldier's top Combat Mode boost;
    //      with Hellfire Stride on, its own share. ----
    public static final ModConfigSpec.DoubleValue FLAME_SPEED_SHARE;
    public static final ModConfigSpec.DoubleValue BOOST_SPEED_SHARE;
    // ---- walking keeps a share of the boost, sprinting ramps it in, and Spirit Unleashed
    //      amplifies the sprint further. ----
    public static final ModConfigSpec.DoubleValue WALK_SPEED_SHARE;       // the walk-boost share still kept while walking
    public static final ModConfigSpec.DoubleValue UNLEASHED_SPRINT_FACTOR; // sprint-boost multiplier Spirit Unleashed adds
    public static final ModConfigSpec.IntValue SPRINT_RAMP_TICKS;         // ticks the sprint boost eases in (and out)

    // ---- effects ----
    public static final ModConfigSpec.DoubleValue FX_INTENSITY;
    public static final ModConfigSpec.DoubleValue CAMERA_SHAKE;
    public static final ModConfigSpec.IntValue PARTICLE_BUDGET;

    /**
     * Combat values live in SERVER and effect values in CLIENT; the get overloads choose the spec
     * by comparing against the client-only fields.
     */
    public static final ModConfigSpec SERVER;
    public static final ModConfigSpec CLIENT;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // One builder collects every server section; each push needs its pop, or later keys end up
        // nested under the wrong section.
        b.comment("The Rider's offensive kit: everything at once").push("general");
        DAMAGE = defineDouble(b, "damageMultiplier", "Multiplies every Rider move's damage", 1.0D, 0.0D, 20.0D);
        COOLDOWN = defineDouble(b, "cooldownMultiplier", "Multiplies every Rider move's cooldown", 1.0D, 0.0D, 10.0D);
        VOLUME = defineDouble(b, "soundVolume", "Volume of the moves' sounds", 1.0D, 0.0D, 2.0D);
        BOSS_KNOCKBACK = defineDouble(b, "bossKnockback",
                "How much of a move's knockback / launch bosses take", 0.15D, 0.0D, 1.0D);
        b.pop();

        b.comment("Mastery steps: the fraction of Damnation (the Book's Rider ring) each bar entry opens at."
                        + " Flame On is always open; the steps never go backwards along the bar, except the"
                        + " Hell Cycle's and the Hellfire Steed's, which are their own (round 173: both 5% by"
                        + " default, new keys ...V2; they stay last on the bar)")
                .push("mastery");
        // Starts at 1 because Flame On (index 0) is always open and has no step, so STEPS[0] stays
        // null.
        for (int i = 1; i < RiderMastery.ORDER.size(); i++) {
            String id = RiderMastery.ORDER.get(i).id();
            // An entry outside the bar's order reads its own ...V2 key.
            String key = RiderMastery.ownStep(RiderMastery.ORDER.get(i)) ? camel(id) + "V2" : camel(id);
            // The default is taken from RiderMastery.DEFAULT_STEPS by the same index, so that
            // array has to line up with ORDER.
            STEPS[i] = defineDouble(b, key, "Mastery step for " + id,
                    RiderMastery.DEFAULT_STEPS[i], 0.0D, 1.0D);
        }
        b.pop();

        // Besides mastery, worthiness has to have reached a rung at least once; a player whose
        // worthiness is still shallower than the rung only gets the move weakened.
        b.comment("Round 173: besides its mastery step, each bar entry after Flame On needs a rung of negative"
                        + " worthiness (a fraction of the world's Worthiness Min, like the steps) reached AT LEAST"
                        + " ONCE. With both met it unlocks for good (saved per player; rising back toward positive"
                        + " never locks it again), but while worthiness now is shallower than its rung its output"
                        + " (damage, effect strength, a mount's top speed) is scaled: weakenedFloor + (1 - weakenedFloor)"
                        + " x (worthiness / rung)^weakenedExponent. Players who had an ability open by mastery when"
                        + " they first joined with this version keep it")
                .push("worthinessGate");
        // This comment is attached to "enabled" directly rather than through defineDouble, so it
        // gets no ". Default" suffix.
        WORTH_GATE = b.comment("Require the worthiness rungs, keep unlocks for good and weaken shallower"
                        + " riders (false: the old rule, unlocked only while mastery is at the step). Default true.")
                .define("enabled", true);
        // Built with the same index and key rule as the steps loop, so WORTH[i] and STEPS[i]
        // always refer to the same bar entry.
        for (int i = 1; i < RiderMastery.ORDER.size(); i++) {
            String id = RiderMastery.ORDER.get(i).id();
            // Same own-step keying as the mastery steps.
            boolean own = RiderMastery.ownStep(RiderMastery.ORDER.get(i));
            WORTH[i] = defineDouble(b, own ? camel(id) + "V2" : camel(id),
                    "Worthiness rung for " + id + " (fraction of the Worthiness Min; never below its"
                            + " mastery step" + (own ? "; its own, outside the bar's order)" : ", never backwards along the bar)"),
                    DEFAULT_WORTH[i], 0.0D, 1.0D);
        }
        WEAK_FLOOR = defineDouble(b, "weakenedFloor",
                "The least strength an unlocked ability keeps however far worthiness has risen (0..1)",
                0.40D, 0.0D, 1.0D);
        WEAK_EXPONENT = defineDouble(b, "weakenedExponent",
                "Curve of the weakening (1: linear in the share of the rung still held; above 1"
                        + " falls off faster near the rung)", 1.0D, 0.1D, 4.0D);
        b.pop();

        b.comment("Soulfire: a supernatural burning (not vanilla fire: fire immunity and water don't stop"
                        + " it; it doesn't spread). Stacks; enough stacks Condemn the target")
                .push("soulfire");
        // The V2 key keeps the current default separate from any value saved under an older key.
        SOUL_DAMAGE = defineDouble(b, "damagePerStackV2", "Damage each burn tick per stack", 4.5D, 0.0D, 600.0D);
        SOUL_INTERVAL = defineInt(b, "burnInterval", "Ticks between burn ticks", 10, 1, 100);
        SOUL_TICKS = defineInt(b, "durationTicks", "How long Soulfire lasts after its last stack (ticks)", 100, 1, 2400);
        SOUL_STACK_GUARD = defineInt(b, "stackGuardTicks",
                "A source can add a stack to the same target at most once in this many ticks"
                        + " (continuous sources: the torrent, the circle)", 10, 0, 200);
        SOUL_TO_CONDEMN = defineInt(b, "stacksToCondemn", "Stacks that Condemn the target (they are spent)", 3, 1, 20);
        CONDEMNED_TICKS = defineInt(b, "condemnedTicks", "How long Condemned lasts (ticks)", 100, 1, 2400);
        CONDEMNED_MULT = defineDouble(b, "condemnedMultiplier",
                "Damage multiplier on a Condemned target from Rider abilities", 1.35D, 1.0D, 10.0D);
        b.pop();

        b.comment("Hellfire Torrent: the jaw opens and a cone of hellfire pours out").push("hellfireTorrent");
        TORRENT_DAMAGE = defineDouble(b, "damageV2", "Damage each burn tick to everything in the cone", 21.0D, 0.0D, 10000.0D);
        TORRENT_INTERVAL = defineInt(b, "burnInterval", "Ticks between the cone's burn ticks", 5, 1, 40);
        TORRENT_STACK_INTERVAL = defineInt(b, "stackInterval",
                "Ticks between Soulfire stacks for something kept in the cone", 20, 1, 200);
        TORRENT_RANGE = defineDouble(b, "range", "Reach of the cone (blocks)", 9.0D, 2.0D, 32.0D);
        TORRENT_ANGLE = defineDouble(b, "halfAngle", "Half-angle of the cone (degrees)", 22.0D, 5.0D, 60.0D);
        // 180 degrees a tick is the top of the range and means the cone follows the aim exactly.
        TORRENT_TURN = defineDouble(b, "turnRateV2",
                "How fast it follows your aim (degrees a tick; 180 = exactly with you)", 180.0D, 0.2D, 180.0D);
        TORRENT_CHANNEL = defineInt(b, "channelTicks",
                "The longest it pours while the key is held (ticks)", 100, 10, 1200);
        // This is the full-pour cost; the kit-wide multiplier applied through cooldownScale comes
        // on top.
        TORRENT_COOLDOWN = defineInt(b, "cooldown", "Cooldown after a full pour (ticks)", 240, 0, 24000);
        TORRENT_MIN_COOLDOWN = defineDouble(b, "cooldownMinShare",
                "A shorter pour costs that share of the cooldown, but at least this much of it (1: always the full"
                        + " cooldown)", 0.35D, 0.0D, 1.0D);
        TORRENT_MIN_POUR = defineInt(b, "minPourTicks",
                "A tap (let go during the windup) still pours this long (0: it fizzles out)", 8, 0, 100);
        TORRENT_FIRE_SECONDS = defineInt(b, "fireSeconds", "Seconds of ordinary burning too (0: none)", 0, 0, 60);
        b.pop();

        b.comment("Spirit Unleashed: the hellfire breaks loose (stronger than the Apex Predator form)")
                .push("spiritUnleashed");
        // The V2 and V3 keys in this section keep the current defaults separate from values saved
        // under older keys.
        SPIRIT_TICKS = defineInt(b, "durationTicksV2", "How long it lasts (ticks)", 400, 20, 4800);
        SPIRIT_COOLDOWN = defineInt(b, "cooldownV2", "Cooldown, counted from when it ends (ticks)", 800, 0, 24000);
        SPIRIT_ABILITY_MULT = defineDouble(b, "abilityMultiplierV3",
                "Zarathos Unleashed: damage multiplier on Rider abilities while in the form (1.8 = +80%)", 1.8D,
                1.0D, 20.0D);
        SPIRIT_MELEE_MULT = defineDouble(b, "meleeMultiplierV3",
                "Zarathos Unleashed: damage multiplier on the punch and the chain's blows while in the form"
                        + " (1.8 = +80%)", 1.8D, 1.0D, 20.0D);
        SPIRIT_RESIST = defineDouble(b, "resistanceV2",
                "Zarathos Unleashed: fraction of incoming damage ignored while in the form"
                        + " (0.4 = +40% defence)", 0.4D, 0.0D, 1.0D);
        SPIRIT_REGEN = defineDouble(b, "regenPerSecond",
                "Fraction of max health regenerated each second", 0.05D, 0.0D, 1.0D);
        SPIRIT_BURST_DAMAGE = defineDouble(b, "burstDamageV2",
                "Damage of the extra flame burst on each heavy hit", 45.0D, 0.0D, 10000.0D);
        SPIRIT_GUN_RATE = defineDouble(b, "shotgunRateMultiplier",
                "Hellfire Shotgun fire rate while unleashed (the recoil stage and the reload are this much shorter)", 1.6D,
                1.0D, 4.0D);
        SPIRIT_WHIP_SPEED = defineDouble(b, "chainSwingSpeedMultiplier",
                "Chain M1 speed while unleashed (every swing, and the gaps between combo steps, play this much"
                        + " faster)", 1.6D, 1.0D, 4.0D);
        SPIRIT_LASSO_SPIN = defineDouble(b, "lassoSpinMultiplier",
                "Lasso spin speed while unleashed (the whirl, and the time to a full-strength throw)", 1.6D,
                1.0D, 4.0D);
        ZARATHOS_DURATION = defineDouble(b, "zarathosDurationMultiplier",
                "Zarathos Unleashed: every TIMED Rider move lasts this much longer while in the form (the torrent's"
                        + " pour, the circle, the prison, the vortex...)", 2.0D, 1.0D, 8.0D);
        ZARATHOS_HASTE = defineDouble(b, "zarathosHaste",
                "Zarathos Unleashed: moves activate / hit this much faster (wind-ups and hit intervals divide by it),"
                        + " like the chain M1 speed-up", 1.35D, 1.0D, 4.0D);
        ZARATHOS_FX_SCALE = defineDouble(b, "zarathosFxScale",
                "Zarathos Unleashed: the angelic flames are this much bigger (the vortex, shockwave rings)", 1.35D, 1.0D, 3.0D);
        ZARATHOS_GUN_RELOAD = defineDouble(b, "zarathosShotgunReloadMultiplier",
                "Zarathos Unleashed: the Hellfire Shotgun reloads this much faster again, on top of the fire-rate"
                        + " multiplier", 1.25D, 1.0D, 6.0D);
        ZARATHOS_GUN_REGEN = defineDouble(b, "zarathosShotgunRegenMultiplier",
                "Zarathos Unleashed: the Hellfire Shotgun's shells regenerate this much faster", 2.0D, 1.0D, 10.0D);
        b.pop();

        // ---- Flame On's duration, scaling with Rider mastery ----
        b.comment("Round 157: how long Flame On lasts: baseTicks + masteryTicks x Rider mastery (0..1);"
                + " when it runs out the flames go out as if switched off. Creative: no limit").push("flameOn");
        // 0 removes the limit. With the defaults, 50% mastery gives 2400 + 3000 x 0.5 = 3900
        // ticks.
        FLAME_BASE_TICKS = defineInt(b, "durationBaseTicks", "Duration at 0% mastery (ticks; 0: no limit)",
                2400, 0, 1728000);
        FLAME_MASTERY_TICKS = defineInt(b, "durationMasteryTicks",
                "Extra duration at 100% mastery, scaling evenly (ticks; 3000 = +15 s per 10%)",
                3000, 0, 1728000);
        b.pop();

        // ---- Rider speed ----
        b.comment("Round 156: the Rider's running speed in Flame On, as shares of the super soldier's top"
                + " Combat Mode speed boost (fully mastered). Sneak + the Flame On key toggles Hellfire"
                + " Stride (the boost)").push("speed");
        FLAME_SPEED_SHARE = defineDouble(b, "flameOnShare",
                "Share of the super soldier's top walk / sprint boost in Flame On", 0.5D, 0.0D, 2.0D);
        BOOST_SPEED_SHARE = defineDouble(b, "strideShare",
                "The same with Hellfire Stride on", 1.0D, 0.0D, 2.0D);
        WALK_SPEED_SHARE = defineDouble(b, "walkBoostShare",
                "Round 187: share of the walk boost the Rider keeps while just walking (not sprinting): 0 walks"
                        + " at the normal pace and saves the boost for sprinting, like the mounts; 1 is the old"
                        + " always-on boost", 0.0D, 0.0D, 1.0D);
        SPRINT_RAMP_TICKS = defineInt(b, "sprintBoostRampTicks",
                "Round 187: ticks the sprint boost takes to build up when you start sprinting, and to ease off"
                        + " when you stop (10 = half a second)", 10, 1, 100);
        UNLEASHED_SPRINT_FACTOR = defineDouble(b, "unleashedSprintFactor",
                "Round 187: Spirit Unleashed multiplies the sprint boost by this on top (scaled down while the"
                        + " ability is weakened by worthiness)", 1.3D, 1.0D, 4.0D);
        b.pop();

        // Built only after every server section has been popped; the client values go to a
        // separate builder so they can be loaded as their own spec.
        SERVER = b.build();

        ModConfigSpec.Builder c = new ModConfigSpec.Builder();
        c.comment("The Rider's offensive kit: how its effects look and feel for you").push("effects");
        FX_INTENSITY = defineDouble(c, "intensity",
                "Effect intensity (particles and embers; flames scale their density)", 1.0D, 0.0D, 2.0D);
        CAMERA_SHAKE = defineDouble(c, "cameraShake",
                "Camera shake strength (0: none)", 1.0D, 0.0D, 2.0D);
        PARTICLE_BUDGET = defineInt(c, "particleBudget",
                "Most live embers / soot puffs at once", 600, 50, 4000);
        c.pop();
        CLIENT = c.build();
    }

    private RiderMovesConfig() {
    }

    public static float damage() {
        return (float) get(DAMAGE);
    }

    /** Scales a tick count by the kit-wide cooldown multiplier (never below 0). */
    public static int cooldownScale(int ticks) {
        // Rounded rather than truncated, so with a 1.5 multiplier 7 ticks becomes 11 (10.5 rounds
        // up); the clamp keeps the result from going negative.
        return Math.max(0, (int) Math.round(ticks * get(COOLDOWN)));
    }

    public static float volume() {
        return (float) get(VOLUME);
    }

    /**
     * Boolean values are read only from SERVER; no boolean is defined on the client spec.
     */
    public static boolean get(ModConfigSpec.BooleanValue v) {
        try {
            // Before the spec is loaded, and if reading it throws IllegalStateException, the
            // default is returned, so callers always get a value.
            return SERVER.isLoaded() ? v.get() : v.getDefault();
        } catch (IllegalStateException e) {
            return v.getDefault();
        }
    }

    public static double get(ModConfigSpec.DoubleValue v) {
        try {
            // Effect values read the CLIENT spec, combat values the SERVER spec.
            ModConfigSpec spec = (v == FX_INTENSITY || v == CAMERA_SHAKE) ? CLIENT : SERVER;
            return spec.isLoaded() ? v.get() : v.getDefault();
        } catch (IllegalStateException e) {
            return v.getDefault();
        }
    }

    public static int get(ModConfigSpec.IntValue v) {
        try {
            // The same rule for int values: PARTICLE_BUDGET is the only client-side one.
            ModConfigSpec spec = (v == PARTICLE_BUDGET) ? CLIENT : SERVER;
            return spec.isLoaded() ? v.get() : v.getDefault();
        } catch (IllegalStateException e) {
            return v.getDefault();
        }
    }

    /** Worthiness rung for a mastery index (fraction of the Worthiness Min; 0 for index 0 or out of range). */
    static double worth(int index) {
        // The index guard returns 0 for Flame On, for negative indices and for indices past the
        // end, instead of throwing.
        ModConfigSpec.DoubleValue v = index > 0 && index < WORTH.length ? WORTH[index] : null;
        return v == null ? 0.0D : get(v);
    }

    /** The mastery step of a bar index (0 for Flame On or out of range). */
    static double step(int index) {
        // Same guard as worth: index 0 and out-of-range indices give 0.
        ModConfigSpec.DoubleValue v = index > 0 && index < STEPS.length ? STEPS[index] : null;
        return v == null ? 0.0D : get(v);
    }

    /** "twin_form" -> "twinForm": the kit's lowerCamel keys from the mastery ids. */
    private static String camel(String id) {
        StringBuilder sb = new StringBuilder();
        boolean up = false;
        // Each underscore is dropped and the next character uppercased, so "a__b" gives "aB" and a
        // trailing underscore is simply dropped.
        for (char ch : id.toCharArray()) {
            if (ch == '_') {
                up = true;
            } else {
                sb.append(up ? Character.toUpperCase(ch) : ch);
                up = false;
            }
        }
        return sb.toString();
    }

    private static ModConfigSpec.DoubleValue defineDouble(ModConfigSpec.Builder b, String key, String comment,
            double def, double min, double max) {
        // The default is appended to every comment, so callers leave it out of the text.
        return b.comment(comment + ". Default " + def + ".").defineInRange(key, def, min, max);
    }

    private static ModConfigSpec.IntValue defineInt(ModConfigSpec.Builder b, String key, String comment,
            int def, int min, int max) {
        return b.comment(comment + ". Default " + def + ".").defineInRange(key, def, min, max);
    }
}
