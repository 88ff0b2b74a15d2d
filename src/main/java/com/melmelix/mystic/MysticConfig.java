package com.melmelix.mystic;

import com.melmelix.earth10005.Earth10005Migration;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Mystic Arts tuning knobs. Energy, costs, cooldowns and portals are server
 * config; HUD and look are client config.
 */
public final class MysticConfig {

    /**
     * Built once in the static block below. Each ModConfigSpec value field is bound to exactly one
     * of these two specs, server or client, depending on which builder defined it.
     */
    public static final ModConfigSpec SERVER;
    public static final ModConfigSpec CLIENT;

    // energy
    public static final ModConfigSpec.DoubleValue MAX_ENERGY;
    /**
     * Regeneration waits for REGEN_DELAY_SEC after energy is spent, then refills at this rate per
     * second. With the defaults of 4 per second and 100 maximum, an empty bar refills in 25 s
     * after the 2 s delay.
     */
    public static final ModConfigSpec.DoubleValue REGEN_PER_SEC;
    public static final ModConfigSpec.DoubleValue REGEN_DELAY_SEC;

    // spell costs (energy)
    public static final ModConfigSpec.DoubleValue COST_SWORD;
    public static final ModConfigSpec.DoubleValue COST_WHIP;
    public static final ModConfigSpec.DoubleValue COST_SHIELD;
    /**
     * Upkeep is charged on top of COST_SHIELD. With the defaults, holding the shield for 10 s
     * costs 5 + 3 × 10 = 35 energy.
     */
    public static final ModConfigSpec.DoubleValue COST_SHIELD_PER_SEC;
    public static final ModConfigSpec.DoubleValue COST_BOLT;
    public static final ModConfigSpec.DoubleValue COST_BINDING;
    public static final ModConfigSpec.DoubleValue COST_PORTAL;

    // cooldowns (seconds)
    public static final ModConfigSpec.DoubleValue CD_SWORD;
    public static final ModConfigSpec.DoubleValue CD_WHIP;
    public static final ModConfigSpec.DoubleValue CD_SHIELD;
    public static final ModConfigSpec.DoubleValue CD_BOLT;
    public static final ModConfigSpec.DoubleValue CD_BINDING;
    public static final ModConfigSpec.DoubleValue CD_PORTAL;

    // casting feel
    public static final ModConfigSpec.BooleanValue SHIELD_HOLD;
    public static final ModConfigSpec.BooleanValue SWORD_EXITS_STANCE;
    public static final ModConfigSpec.BooleanValue PRACTICE_WITHOUT_RING;
    public static final ModConfigSpec.DoubleValue STANCE_SLOW;
    /** Portal ritual: how long the hand-traced circle takes (ticks). */
    public static final ModConfigSpec.IntValue PORTAL_CAST_TICKS;
    /** Portal ritual: how long a portal pair stays open (seconds). */
    public static final ModConfigSpec.IntValue PORTAL_DURATION_SEC;
    /** Portal ritual: per-entity re-entry grace after use (ticks). */
    public static final ModConfigSpec.IntValue PORTAL_REENTRY_TICKS;
    /** Per-player cap on saved portal destinations. */
    public static final ModConfigSpec.IntValue MAX_DESTINATIONS;
    /** Portal size: width and height (blocks). */
    public static final ModConfigSpec.DoubleValue PORTAL_WIDTH;
    public static final ModConfigSpec.DoubleValue PORTAL_HEIGHT;
    /** How far in front of the caster the portal opens (blocks). */
    public static final ModConfigSpec.DoubleValue PORTAL_DISTANCE;
    /** Mobs / items / any entity can pass, not only players. */
    public static final ModConfigSpec.BooleanValue PORTAL_CARRIES_MOBS;
    /** Portals may lead to another dimension (destinations can name one). */
    public static final ModConfigSpec.BooleanValue PORTAL_CROSS_DIMENSION;
    /**
     * Dimensions a portal may not touch: no destination can be saved there and
     * no portal can open from or to them.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCKED_DIMENSIONS;
    /**
     * This must stay declared above the static block. Static initializers run in textual order, so
     * the block below reads this list as the default for blockedDimensions. List.of makes it
     * unmodifiable, so callers that receive it from blockedDimensions() cannot change it.
     */
    private static final List<String> DEFAULT_BLOCKED = List.of(
        "minecraft:the_end",
        "melmelix:flashback",
        "melmelix:pocket",
        "melmelix:astral",
        "melmelix:soul",
        "melmelix:boss_test",
        "melmelix:quantum_realm",
        "melmelix:temporal_bureau",
        "melmelix:ships",
        "melmelix:earth_10005",
        "melmelix:chambers",
        "melmelix:space");

    /**
     * Successful Eldritch Whip casts before the Mystic Binding (the whip's
     * tier II) can be studied.
     */
    public static final ModConfigSpec.IntValue MASTERY_BINDING;
    /** Tier III, Crimson Bands of Cyttorak: energy per summon. */
    public static final ModConfigSpec.DoubleValue COST_CRIMSON;
    /** Tier III, Crimson Bands of Cyttorak: cooldown, seconds. */
    public static final ModConfigSpec.DoubleValue CD_CRIMSON;
    /** Successful Mystic Binding casts before tier III can be studied. */
    public static final ModConfigSpec.IntValue MASTERY_CRIMSON;
    /** Tier II, Greater Bolts of Balthakk: energy per cast. */
    public static final ModConfigSpec.DoubleValue COST_BOLT_2;
    /** Tier II, Greater Bolts of Balthakk: cooldown, seconds. */
    public static final ModConfigSpec.DoubleValue CD_BOLT_2;
    /** Successful Eldritch Bolt casts before tier II can be studied. */
    public static final ModConfigSpec.IntValue MASTERY_BOLT_2;
    /** Tier III, Storm of Balthakk: energy per cast. */
    public static final ModConfigSpec.DoubleValue COST_BOLT_3;
    /** Tier III, Storm of Balthakk: cooldown, seconds. */
    public static final ModConfigSpec.DoubleValue CD_BOLT_3;
    /** Successful Greater Bolts casts before tier III can be studied. */
    public static final ModConfigSpec.IntValue MASTERY_BOLT_3;

    /**
     * Per-tier short-incantation mastery: how many successful casts of a
     * spell before its incantation shortens.
     * 0 = the spell never shortens.
     */
    public static final ModConfigSpec.IntValue SHORT_MASTERY_1;
    public static final ModConfigSpec.IntValue SHORT_MASTERY_2;
    public static final ModConfigSpec.IntValue SHORT_MASTERY_3;

    /** Longest pause between two gestures before the sequence lapses (ticks). */
    public static final ModConfigSpec.IntValue GESTURE_GAP_TICKS;

    /** Ticks a finished combination waits, uncast, for the next gesture —
     * when it is also the start of a longer known one. */
    public static final ModConfigSpec.IntValue CAST_COMMIT_TICKS;

    /** Window (game ticks) in which an LMB and an RMB press count as one BOTH
     * gesture rather than two. */
    public static final ModConfigSpec.IntValue CHORD_TICKS;

    // client — casting HUD
    public static final ModConfigSpec.BooleanValue PRACTICE_GUIDE;
    public static final ModConfigSpec.BooleanValue HUD_SEQUENCE;
    public static final ModConfigSpec.BooleanValue HUD_COOLDOWNS;
    public static final ModConfigSpec.IntValue HUD_Y_OFFSET;

    // client — first-person casting poses
    public static final ModConfigSpec.DoubleValue FP_ARM_SCALE;
    public static final ModConfigSpec.DoubleValue FP_CONSTRUCT_SCALE;

    // client — third-person casting poses
    public static final ModConfigSpec.DoubleValue CAST_GESTURE_AMP;

    /**
     * Client: how much the whole player joins while a cast plays in third
     * person — the arms already play the gestures; this adds the stance's
     * set feet and the torso turning and leaning. 0 = arms only; 1 = the full
     * expression.
     */
    public static final ModConfigSpec.DoubleValue CAST_BODY;

    /**
     * Client: see the real destination through an open portal pair instead of
     * the flat painted vista. Off in Low Performance Mode.
     */
    public static final ModConfigSpec.BooleanValue PORTAL_DEPTH_VIEW;
    /**
     * Client: allow the real portal view even while a shader pack is active.
     * Untested with many packs, so off by default — the painted vista shows
     * then. Set true to try the real view with your pack.
     */
    public static final ModConfigSpec.BooleanValue PORTAL_DEPTH_VIEW_SHADERS;
    /**
     * Client: draw the creatures, players and block entities around a
     * destination with their real models (chest, bed, sign...) instead of
     * plain figures. Off with a shader pack and in Fabulous graphics.
     */
    public static final ModConfigSpec.BooleanValue PORTAL_VIEW_MODELS;
    /**
     * Client: the portal view's picture height, in pixels; its width follows
     * the portal's shape.
     */
    public static final ModConfigSpec.IntValue PORTAL_DEPTH_VIEW_RES;
    /**
     * Client: maximum portals rendered with the real view each frame — the
     * nearest ones.
     */
    public static final ModConfigSpec.IntValue PORTAL_DEPTH_VIEW_MAX;
    /**
     * Client: the portal view's picture height in pixels — 0 (default) tracks
     * the window's height, within 480..1440, and a number fixes it (replacing
     * portalDepthViewResolution).
     */
    public static final ModConfigSpec.IntValue PORTAL_VIEW_LINES;
    /**
     * Client: after stepping through a Sling Ring portal to another dimension or
     * far away, the ring's own view of the destination stands in for the real
     * terrain until the chunks round you have arrived and been built. At most
     * this long (ticks).
     */
    public static final ModConfigSpec.IntValue PORTAL_ARRIVE_TICKS;
    /**
     * Client: without a shader pack, fake the bloom round the Sling Ring's
     * sparks (soft halos, warm light on the ground and the portal's rim).
     */
    public static final ModConfigSpec.BooleanValue PORTAL_BLOOM;
    /**
     * Client: no loading screen for the mod's own journeys; the last view is
     * held until the new place has arrived, then eased away.
     */
    public static final ModConfigSpec.BooleanValue SEAMLESS;
    /**
     * Client: a Sling Ring portal within one dimension is stepped through in
     * the very frame the eye passes the ring, with no held frame or fade.
     */
    public static final ModConfigSpec.BooleanValue SEAMLESS_STEP;
    /**
     * Draw the Eldritch Whip's core filament and the Bolts of Balthakk's
     * jagged shafts as bodies with real girth; off, they are flat
     * camera-facing ribbons. Always flat in Low Performance Mode.
     */
    public static final ModConfigSpec.BooleanValue ENERGY_3D;
    /** The whip's core filament: thickness scale (1 = the designed line). */
    public static final ModConfigSpec.DoubleValue WHIP_WIDTH;
    /** The whip's fine secondary threads running alongside the core. */
    public static final ModConfigSpec.IntValue WHIP_THREADS;
    /** The soft glow round the whip's core, dialed (0 = none). */
    public static final ModConfigSpec.DoubleValue WHIP_GLOW;
    /** The tubing of mystic energy running along each filament, dialed
     * (0 = none). */
    public static final ModConfigSpec.DoubleValue WHIP_SLEEVE;
    /** Sparks shed by the whip, dialed (0 = none). */
    public static final ModConfigSpec.DoubleValue WHIP_SPARKS;
    /**
     * The Crimson Bands of Cyttorak: how many separate restraining strands,
     * how thick they and their coils are, how bright they glow, and how many
     * sparks shed. Far off the strands stay a bright line; near the hand
     * they stay narrow.
     */
    public static final ModConfigSpec.IntValue BANDS_STRANDS;
    public static final ModConfigSpec.DoubleValue BANDS_WIDTH;
    /** Cap on a strand's half-width near the eye, in pixels of a
     * 1080-line screen. */
    public static final ModConfigSpec.DoubleValue BANDS_MAX_PX;
    /** Floor on that half-width far off, same unit. */
    public static final ModConfigSpec.DoubleValue BANDS_MIN_PX;
    public static final ModConfigSpec.DoubleValue BANDS_GLOW;
    public static final ModConfigSpec.DoubleValue BANDS_SPARKS;

    /**
     * The Bolts of Balthakk: how many secondary filaments split off each bolt
     * (2 in Low Performance Mode), how thick the primary stream is, how
     * bright the amber glow is, and how many sparks and embers shed.
     */
    public static final ModConfigSpec.IntValue BALTHAKK_BRANCHES;
    public static final ModConfigSpec.DoubleValue BALTHAKK_WIDTH;
    public static final ModConfigSpec.DoubleValue BALTHAKK_GLOW;
    public static final ModConfigSpec.DoubleValue BALTHAKK_SPARKS;
    /** Size of the explosion where a bolt lands — its burst, ring and
     * discharge arcs scale together. */
    public static final ModConfigSpec.DoubleValue BALTHAKK_IMPACT;
    /**
     * How bold the Eldritch Whip and the Bolts of Balthakk are drawn — their
     * width and the least width they thin to on screen.
     */
    public static final ModConfigSpec.DoubleValue ENERGY_BOLD;
    /** Scale of the floating Book of Spells (1 = two fifths of the screen). */
    public static final ModConfigSpec.DoubleValue BOOK_SCALE;
    /** Strength of the book's float-and-sway (0 = still). */
    public static final ModConfigSpec.DoubleValue BOOK_BOB;
    /** Draw the floating book as a flat 2D panel instead of the 3D model. */
    public static final ModConfigSpec.BooleanValue BOOK_FLAT;
    /** Page-turn and open / close sounds of the floating book. */
    public static final ModConfigSpec.BooleanValue BOOK_SOUNDS;
    /** Key hints under the floating book. */
    public static final ModConfigSpec.BooleanValue BOOK_KEY_HINTS;
    /**
     * Where the floating book hovers, GUI pixels from where it is normally
     * drawn (positive = right / down).
     */
    public static final ModConfigSpec.IntValue BOOK_OFFSET_X;
    public static final ModConfigSpec.IntValue BOOK_OFFSET_Y;
    /**
     * How far the floating book's head tips away from you, degrees. Take it
     * to 0 for the book to face you flat on.
     */
    public static final ModConfigSpec.DoubleValue BOOK_TILT;
    /**
     * In third person, show the manifested book hovering beside you in the
     * world — as other players see it — instead of on your screen.
     */
    public static final ModConfigSpec.BooleanValue BOOK_WORLD;

    /**
     * Holds only static configuration and is never instantiated.
     */
    private MysticConfig() {}

    /**
     * These typed getters never throw. If reading the value raises a RuntimeException, for example
     * before the config has loaded, they return the spec's declared default. Callers can use them
     * at any time, including during early setup, at the cost of quietly seeing defaults.
     */
    public static double get(ModConfigSpec.DoubleValue v) {
        try { return v.get(); } catch (RuntimeException e) { return v.getDefault(); }
    }
    public static int get(ModConfigSpec.IntValue v) {
        try { return v.get(); } catch (RuntimeException e) { return v.getDefault(); }
    }
    public static boolean get(ModConfigSpec.BooleanValue v) {
        try { return v.get(); } catch (RuntimeException e) { return v.getDefault(); }
    }

    /**
     * The blocked dimensions, read each call like the rest of the config. A
     * config still listing the old dimension id gets the new id in its
     * place for this read only — the file itself is never rewritten.
     */
    public static List<? extends String> blockedDimensions() {
        // The whole read sits in one try so that any failure, whether the spec is not loaded yet
        // or the value cannot be read, falls back to the built-in list rather than throwing to the
        // caller.
        try {
            List<? extends String> live = BLOCKED_DIMENSIONS.get();
            String old = Earth10005Migration.LEGACY_LOCATION.toString();
            // The common case returns the live list as read, without a copy. Only a config that
            // still names the legacy id pays for a new list.
            if (!live.contains(old)) return live;
            // The copy is mutable, so replaceAll can rewrite entries. The configured list itself
            // is never modified, so the legacy id keeps showing in the file.
            List<String> migrated = new ArrayList<>(live);
            // Every occurrence of the legacy id is replaced, so a list that names it twice yields
            // the new id twice. A list that already holds the new id as well will then contain it
            // twice, which is harmless for a membership check.
            migrated.replaceAll(d -> d.equals(old)
                ? "melmelix:earth_10005" : d);
            return migrated;
        } catch (RuntimeException e) {
            // This is the same list that the spec uses as its default. Callers can therefore see
            // the stock blocked set even when the config could not be read at all.
            return DEFAULT_BLOCKED;
        }
    }

    static {
        // The server spec and the client spec are built by separate builders, so keys and sections
        // in one never collide with keys and sections in the other. Every push must be matched by
        // a pop before build(), or later keys would nest under the wrong section.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("energy");
        MAX_ENERGY = b.comment("Mystic Energy maximum. Default 100.")
            .defineInRange("maxEnergy", 100.0, 10.0, 10000.0);
        REGEN_PER_SEC = b.comment("Energy regained per second while not casting. Default 4.")
            .defineInRange("regenPerSecond", 4.0, 0.0, 1000.0);
        REGEN_DELAY_SEC = b.comment("Seconds after spending energy (or while a sustained spell runs) before it regenerates. Default 2.")
            .defineInRange("regenDelaySeconds", 2.0, 0.0, 60.0);
        b.pop();

        // The costs and cooldowns sections reuse the same key names, such as eldritchSword and
        // slingPortal. This works only because each section is pushed separately, so the keys
        // resolve to costs.eldritchSword and cooldowns.eldritchSword.
        b.push("costs");
        COST_SWORD = b.comment("Eldritch Sword, on summon. Default 15.")
            .defineInRange("eldritchSword", 15.0, 0.0, 1000.0);
        COST_WHIP = b.comment("Eldritch Whip. Default 12.")
            .defineInRange("eldritchWhip", 12.0, 0.0, 1000.0);
        COST_SHIELD = b.comment("Mystic Shield, on raising it. Default 5.")
            .defineInRange("mysticShield", 5.0, 0.0, 1000.0);
        COST_SHIELD_PER_SEC = b.comment("Mystic Shield upkeep per second (spent by the spell itself). Default 3.")
            .defineInRange("mysticShieldPerSecond", 3.0, 0.0, 1000.0);
        COST_BOLT = b.comment("Eldritch Bolt. Default 8.")
            .defineInRange("eldritchBolt", 8.0, 0.0, 1000.0);
        COST_BINDING = b.comment("Mystic Binding. Default 20.")
            .defineInRange("mysticBinding", 20.0, 0.0, 1000.0);
        COST_PORTAL = b.comment("Sling Ring portal. Default 30.")
            .defineInRange("slingPortal", 30.0, 0.0, 1000.0);
        b.pop();

        b.push("cooldowns");
        CD_SWORD = b.comment("Eldritch Sword, seconds after it is dismissed. Default 8.")
            .defineInRange("eldritchSword", 8.0, 0.0, 3600.0);
        CD_WHIP = b.comment("Eldritch Whip, seconds. Default 9.")
            .defineInRange("eldritchWhip", 9.0, 0.0, 3600.0);
        CD_SHIELD = b.comment("Mystic Shield recast delay, seconds after it drops. Default 6.")
            .defineInRange("mysticShield", 6.0, 0.0, 3600.0);
        CD_BOLT = b.comment("Eldritch Bolt, seconds. Default 2.")
            .defineInRange("eldritchBolt", 2.0, 0.0, 3600.0);
        CD_BINDING = b.comment("Mystic Binding, seconds. Default 14.")
            .defineInRange("mysticBinding", 14.0, 0.0, 3600.0);
        CD_PORTAL = b.comment("Sling Ring portal, seconds after the portal closes. Default 25.")
            .defineInRange("slingPortal", 25.0, 0.0, 3600.0);
        b.pop();

        b.push("casting");
        SHIELD_HOLD = b.comment("Mystic Shield is sustained by holding the combo's last button (RMB); false = the shield is a toggle (recast to drop). Default true.")
            .define("shieldHoldToSustain", true);
        SWORD_EXITS_STANCE = b.comment("Summoning the Eldritch Sword leaves Casting Stance, so the attack button swings it. Default true.")
            .define("swordExitsStance", true);
        PRACTICE_WITHOUT_RING = b.comment("A spell can be practised (and so learned) from the Book of Spells without the Sling Ring equipped. Default true.")
            .define("practiceWithoutRing", true);
        STANCE_SLOW = b.comment("Movement speed multiplier while in Casting Stance (W/S still walk). Default 0.8.")
            .defineInRange("stanceSpeedMultiplier", 0.8, 0.1, 1.0);
        b.pop();

        b.push("portal");
        // Ticks here are game ticks at 20 per second, so the default of 40 ticks is 2 s and the
        // bounds run from 0.5 s to 10 s.
        PORTAL_CAST_TICKS = b.comment("Ticks the hand-traced circle takes before the portal opens. Default 40 (2 s).")
            .defineInRange("castTicks", 40, 10, 200);
        PORTAL_DURATION_SEC = b.comment("Seconds a portal pair stays open. Default 22.")
            .defineInRange("durationSeconds", 22, 5, 600);
        PORTAL_REENTRY_TICKS = b.comment("Ticks after going through before an entity may use either end again. Default 30.")
            .defineInRange("reentryGraceTicks", 30, 5, 400);
        MAX_DESTINATIONS = b.comment("Saved destinations per player. Default 24.")
            .defineInRange("maxDestinations", 24, 1, 200);
        // The width and height have different lower bounds, 1.5 and 2.0. They are defined
        // independently, so nothing here keeps the two values equal.
        PORTAL_WIDTH = b.comment("Portal width, blocks (equal to the height: a round ring). Default 3.6.")
            .defineInRange("ringWidth", 3.6, 1.5, 8.0);
        PORTAL_HEIGHT = b.comment("Portal height, blocks. Default 3.6.")
            .defineInRange("ringHeight", 3.6, 2.0, 10.0);
        PORTAL_DISTANCE = b.comment("How far in front of the caster the portal opens, blocks. Default 2.5.")
            .defineInRange("distance", 2.5, 1.0, 8.0);
        PORTAL_CARRIES_MOBS = b.comment("Mobs, items and other entities can pass through too. Default true.")
            .define("carriesMobs", true);
        PORTAL_CROSS_DIMENSION = b.comment("Portals may lead to another dimension. Default true.")
            .define("crossDimension", true);
        // An empty list is accepted. The supplier gives a new entry's starting value, and the
        // validator rejects any element that is not a String, so the list only ever holds strings.
        BLOCKED_DIMENSIONS = b.comment("Dimensions where no destination can be saved and no portal can open, from or to (on top of anywhere the mod already forbids teleporting). The defaults keep the story's sealed places sealed (the Quantum Realm's stranding, flashbacks, the pocket and astral planes...).")
            .defineListAllowEmpty("blockedDimensions",
                DEFAULT_BLOCKED, () -> "", o -> o instanceof String);
        b.pop();

        b.push("tiers");
        // Every mastery count accepts 0 as its lower bound. What 0 means for a tier unlock is
        // decided by the code that reads these values.
        MASTERY_BINDING = b.comment("Successful Eldritch Whip casts before the Mystic Binding (Eldritch Whip tier II) can be studied. Default 10.")
            .defineInRange("mysticBindingTier2Mastery", 10, 0, 100_000);
        COST_CRIMSON = b.comment("Crimson Bands of Cyttorak (Eldritch Whip tier III), energy. Default 28.")
            .defineInRange("crimsonBandsCost", 28.0, 0.0, 1000.0);
        CD_CRIMSON = b.comment("Crimson Bands of Cyttorak, cooldown seconds. Default 16.")
            .defineInRange("crimsonBandsCooldown", 16.0, 0.0, 3600.0);
        MASTERY_CRIMSON = b.comment("Successful Mystic Binding casts (Eldritch Whip tier II) before the Crimson Bands (tier III) can be studied. Default 15.")
            .defineInRange("crimsonBandsTier3Mastery", 15, 0, 100_000);
        COST_BOLT_2 = b.comment("Greater Bolts of Balthakk (tier II), energy. Default 14.")
            .defineInRange("balthakkTier2Cost", 14.0, 0.0, 1000.0);
        CD_BOLT_2 = b.comment("Greater Bolts of Balthakk, cooldown seconds. Default 3.")
            .defineInRange("balthakkTier2Cooldown", 3.0, 0.0, 3600.0);
        MASTERY_BOLT_2 = b.comment("Successful Bolts of Balthakk casts before tier II can be studied. Default 15.")
            .defineInRange("balthakkTier2Mastery", 15, 0, 100_000);
        COST_BOLT_3 = b.comment("Storm of Balthakk (tier III), energy. Default 22.")
            .defineInRange("balthakkTier3Cost", 22.0, 0.0, 1000.0);
        CD_BOLT_3 = b.comment("Storm of Balthakk, cooldown seconds. Default 5.")
            .defineInRange("balthakkTier3Cooldown", 5.0, 0.0, 3600.0);
        MASTERY_BOLT_3 = b.comment("Successful Greater Bolts casts before tier III can be studied. Default 25.")
            .defineInRange("balthakkTier3Mastery", 25, 0, 100_000);
        SHORT_MASTERY_1 = b.comment("Mastery: successful casts of a tier I spell before its incantation shortens (3 gestures -> 2). 0 = never. Default 12.")
            .defineInRange("shortMasteryTier1", 12, 0, 100_000);
        SHORT_MASTERY_2 = b.comment("Mastery: successful casts of a tier II spell before its incantation shortens (to 3 gestures). 0 = never. Default 20.")
            .defineInRange("shortMasteryTier2", 20, 0, 100_000);
        SHORT_MASTERY_3 = b.comment("Mastery: successful casts of a tier III spell before its incantation shortens (6 gestures -> 4). 0 = never. Default 30.")
            .defineInRange("shortMasteryTier3", 30, 0, 100_000);
        b.pop();
        SERVER = b.build();

        // The gesture timings live in the client spec, so each player tunes their own input
        // windows, while costs and cooldowns stay server-authoritative.
        ModConfigSpec.Builder c = new ModConfigSpec.Builder();
        c.push("gestures");
        // At 20 ticks per second, the default of 14 ticks is 0.7 s, and the range of 6 to 60 ticks
        // is 0.3 to 3 s.
        GESTURE_GAP_TICKS = c.comment("Longest pause between two gestures before the sequence lapses, ticks. Default 14 (0.7 s).")
            .defineInRange("gestureGapTicks", 14, 6, 60);
        // This pause only applies when a finished combination is also the prefix of a longer known
        // one. Otherwise the cast is not held back by this wait.
        CAST_COMMIT_TICKS = c.comment("A finished combination that is also the start of a longer one you know (a mastered short incantation, a higher tier's) is cast after this pause without another gesture, ticks. Default 7.")
            .defineInRange("castCommitTicks", 7, 2, 40);
        // A single click is resolved only after this window has passed, so the default of 3 ticks
        // adds about 0.15 s of latency to every lone LMB or RMB gesture.
        CHORD_TICKS = c.comment("LMB and RMB pressed within this many ticks of each other count as one BOTH gesture (a single click is read once this window has passed). Default 3.")
            .defineInRange("chordTicks", 3, 1, 10);
        PRACTICE_GUIDE = c.comment("Keep the pinned spell's combination on screen while in Casting Stance (the Book of Spells' guide toggle). Default true.")
            .define("practiceGuide", true);
        HUD_SEQUENCE = c.comment("Show the gesture sequence being entered. Default true.")
            .define("hudSequence", true);
        HUD_COOLDOWNS = c.comment("Show a small icon box under the Mystic Energy bar for every spell on cooldown (its icon, the seconds left, its tier). Default true.")
            .define("hudCooldowns", true);
        // The range is symmetric around 0. Positive and negative values both move the casting HUD
        // vertically from its base position above the hotbar.
        HUD_Y_OFFSET = c.comment("Vertical offset of the casting HUD above the hotbar, pixels. Default 0.")
            .defineInRange("hudYOffset", 0, -200, 200);
        c.pop();
        c.push("firstPerson");
        FP_ARM_SCALE = c.comment("Size of the first-person casting arms (1 = the player model's arm). Default 0.66.")
            .defineInRange("castingArmScale", 0.66, 0.3, 1.2);
        FP_CONSTRUCT_SCALE = c.comment("Size of a construct held in the first-person hand (the Eldritch Sword), relative to its size in the world. Default 0.55.")
            .defineInRange("heldConstructScale", 0.55, 0.2, 1.0);
        c.pop();
        c.push("castingPoses");
        CAST_GESTURE_AMP = c.comment("How large the casting gestures' arm movements are (1 = as designed; lower for calmer hands). Default 1.0.")
            .defineInRange("castingGestureAmplitude", 1.0, 0.4, 1.4);
        CAST_BODY = c.comment("How much the body and legs join the casting poses in third person - the stances' set feet, the torso turning and leaning (the tug of war, the sword stance). 0 = arms only. Default 1.0.")
            .defineInRange("castingBodyPoses", 1.0, 0.0, 1.0);
        c.pop();
        c.push("portalView");
        PORTAL_DEPTH_VIEW = c.comment("See the real destination through Sling Ring portals, in true perspective (false: the flat painted vista). Off in Low Performance Mode. Default true.")
            .define("portalDepthView", true);
        PORTAL_DEPTH_VIEW_SHADERS = c.comment("Also try the real view while a shader pack is active (untested with every pack: if a portal looks wrong, turn this off; the flat vista is used instead). Default false.")
            .define("portalDepthViewWithShaders", false);
        PORTAL_DEPTH_VIEW_RES = c.comment("Height of the portal view's picture, pixels (its width follows the portal's shape). Default 640.")
            .defineInRange("portalDepthViewResolution", 640, 128, 2048);
        // 0 is the default here. Any nonzero value overrides portalDepthViewResolution, so that
        // older key only matters while this one is 0.
        PORTAL_VIEW_LINES = c.comment("Height of the portal view's picture, pixels: 0 = as sharp as the window (its height, within 480..1440); a number fixes it (replaces portalDepthViewResolution). Default 0.")
            .defineInRange("portalViewLines", 0, 0, 2160);
        PORTAL_ARRIVE_TICKS = c.comment("After stepping through a Sling Ring portal to another dimension or far away, the ring's own view of the place (snapshot, far view, sky) stands in for the real terrain until the chunks round you have arrived and been built - at most this many ticks. Default 100.")
            .defineInRange("portalArriveTicks", 100, 10, 400);
        PORTAL_DEPTH_VIEW_MAX = c.comment("How many portals (the nearest) get the real view each frame. Default 2.")
            .defineInRange("portalDepthViewMax", 2, 1, 8);
        PORTAL_VIEW_MODELS = c.comment("Draw the creatures, players and block entities (chests, beds, signs...) at a portal's destination with their real models (false: plain figures, no block entities). Off with a shader pack and in Fabulous graphics. Default true.")
            .define("portalViewRealModels", true);
        PORTAL_BLOOM = c.comment("Without a shader pack: fake the bloom round the Sling Ring's sparks (soft glow halos, warm light on the ground and the portal's rim). Default true.")
            .define("portalSparkBloom", true);
        SEAMLESS = c.comment("Seamless transitions: no 'Loading terrain' screen for the mod's own journeys (Sling Ring portals, the Bifrost, spatial rifts, Doom's portal, the Quantum Tunnel); the last view is held until the new place has arrived, then eased away. Default true.")
            .define("seamlessTransitions", true);
        SEAMLESS_STEP = c.comment("Sling Ring portals within one dimension: step through with no held frame and no fade at all - you are carried across in the very frame your eye passes the ring (position, facing and motion kept, portal-relative), the far side's terrain built ahead of you (false: the held frame of seamlessTransitions). Default true.")
            .define("seamlessPortalStep", true);
        ENERGY_3D = c.comment("Draw the Eldritch Whip's core filament and the Bolts of Balthakk's jagged shafts as bodies with real girth (false: the flat camera-facing ribbons; always flat in Low Performance Mode). Default true.")
            .define("energy3D", true);
        // Both the whip and the Balthakk widths are multiplied by this factor as well, so their
        // on-screen thickness is the product of the two settings.
        ENERGY_BOLD = c.comment("How bold the Eldritch Whip and the Bolts of Balthakk are drawn: scales their width and their least width on screen (1 = a body never thinner than about 1 % of the screen's height). Default 1.")
            .defineInRange("energyBoldness", 1.0, 0.5, 2.5);
        c.pop();
        c.push("spellbook");
        BOOK_SCALE = c.comment("Size of the floating Book of Spells (1 = about two fifths of the screen's width). Default 1.")
            .defineInRange("bookScale", 1.0, 0.5, 1.8);
        BOOK_BOB = c.comment("How much the floating book bobs and sways (0 = still). Default 1.")
            .defineInRange("bookBob", 1.0, 0.0, 3.0);
        BOOK_FLAT = c.comment("Draw the manifested book as a flat 2D panel instead of the 3D model (always so in Low Performance Mode). Default false.")
            .define("bookFlat", false);
        BOOK_SOUNDS = c.comment("Page-turn and open / close sounds of the floating book. Default true.")
            .define("bookSounds", true);
        BOOK_KEY_HINTS = c.comment("Show the book's key hints under it. Default true.")
            .define("bookKeyHints", true);
        BOOK_WORLD = c.comment("In third person, show the manifested book hovering beside you in the world (as other players see it) instead of on the screen. Default true.")
            .define("bookInWorldThirdPerson", true);
        BOOK_TILT = c.comment("How far the floating book's head tips away from you, degrees (0 = facing you flat on; round 205's book was 34). Default 24.")
            .defineInRange("bookTiltDegrees", 24.0, 0.0, 60.0);
        // The offsets are in GUI pixels, so their on-screen effect scales with the GUI scale
        // setting. The range of ±2000 is wide enough to push the book fully off screen.
        BOOK_OFFSET_X = c.comment("Moves the floating book left (negative) / right, GUI pixels. Default 0.")
            .defineInRange("bookOffsetX", 0, -2000, 2000);
        BOOK_OFFSET_Y = c.comment("Moves the floating book up (negative) / down, GUI pixels. Default 0.")
            .defineInRange("bookOffsetY", 0, -2000, 2000);
        c.pop();
        c.push("eldritchWhip");
        WHIP_WIDTH = c.comment("Thickness of the Eldritch Whip's core filament (1 = about 0.07 blocks across at the hand; energyBoldness scales it too). Default 1.")
            .defineInRange("filamentWidth", 1.0, 0.5, 3.0);
        // The range of 0 to 4 bounds the thread count. The Low Performance Mode reduction of one
        // comes from the rendering code, not from this value.
        WHIP_THREADS = c.comment("Fine secondary threads of light running alongside the whip's core (one fewer in Low Performance Mode). Default 3.")
            .defineInRange("threads", 3, 0, 4);
        WHIP_GLOW = c.comment("Brightness of the whip's soft amber glow (0 = none). Default 1.")
            .defineInRange("glow", 1.0, 0.0, 2.0);
        WHIP_SLEEVE = c.comment("Opacity of the transparent tubing of mystic energy flowing round each of the whip's filaments (0 = none). Default 1.")
            .defineInRange("sleeve", 1.0, 0.0, 3.0);
        WHIP_SPARKS = c.comment("How many sparks the whip sheds (0 = none; casts, impacts and the recoil shed more than a whip at rest). Default 1.")
            .defineInRange("sparks", 1.0, 0.0, 3.0);
        c.pop();
        c.push("crimsonBands");
        // The lower bound of 3 matches the Low Performance Mode count, so the configured value is
        // never below what that mode uses.
        BANDS_STRANDS = c.comment("How many separate strands of crimson energy run from the caster to the captive (3 in Low Performance Mode). Default 5.")
            .defineInRange("strands", 5, 3, 6);
        BANDS_WIDTH = c.comment("Thickness of the strands and of their coils round the captive (1 = a strand about 0.08 blocks across). Default 1.")
            .defineInRange("strandWidth", 1.0, 0.5, 2.5);
        // Together with strandMinPixels this clamps a strand's half-width on screen. Both values
        // are in pixels of a 1080-line screen, so at 2160 lines the default cap of 9 becomes 18
        // real pixels.
        BANDS_MAX_PX = c.comment("The most a strand's half-width is on screen, in pixels of a 1080-line screen: keeps the strands leaving your own hand in first person narrow. Default 9.")
            .defineInRange("strandMaxPixels", 9.0, 3.0, 80.0);
        // The range allows a minimum of 0, which drops the floor entirely so far strands may thin
        // away.
        BANDS_MIN_PX = c.comment("The least a strand's half-width is on screen (same unit): far off they stay a bright line. Default 1.6.")
            .defineInRange("strandMinPixels", 1.6, 0.0, 8.0);
        BANDS_GLOW = c.comment("Brightness of the strands' flowing light, their sheath and the glows at the hand and on the captive (0 = the bare strands). Default 1.")
            .defineInRange("glow", 1.0, 0.0, 2.0);
        BANDS_SPARKS = c.comment("How many sparks and embers the bands shed (0 = none). Default 1.")
            .defineInRange("sparks", 1.0, 0.0, 3.0);
        c.pop();
        c.push("boltsOfBalthakk");
        BALTHAKK_WIDTH = c.comment("Thickness of the Bolts of Balthakk's primary stream (1 = about 0.3 blocks across at tier I, never thinner than about 0.7 % of the screen's height; also scaled by energyBoldness). Default 1.")
            .defineInRange("boltWidth", 1.0, 0.4, 2.5);
        BALTHAKK_BRANCHES = c.comment("Secondary filaments splitting off a bolt at once (tier I, a short bolt; more on longer bolts and higher tiers; 2 in Low Performance Mode). 0 = none. Default 5.")
            .defineInRange("branches", 5, 0, 12);
        BALTHAKK_GLOW = c.comment("Brightness of the bolts' amber sheath and the light of their strikes and impacts (0 = the bare streams). Default 1.")
            .defineInRange("glow", 1.0, 0.0, 2.0);
        BALTHAKK_SPARKS = c.comment("How many sparks and embers the bolts, their ground strikes and their impacts throw (0 = none). Default 1.")
            .defineInRange("sparks", 1.0, 0.0, 3.0);
        BALTHAKK_IMPACT = c.comment("Size of the explosion where a bolt lands (its burst, ring and discharge arcs). Default 1.")
            .defineInRange("impactSize", 1.0, 0.3, 2.5);
        c.pop();
        CLIENT = c.build();
    }
}
