/*
 * Defines the fixed catalogue of activatable abilities as enum constants. Each constant carries a
 * string id, a cooldown in ticks, a press or hold input mode and optional extra settings. Each
 * constant picks one of three constructors: the short form leaves scrolling off with no required
 * GemType, the four-argument form adds a maximum hold length, and the five-argument form sets
 * scrolling and a required GemType. The id drives both the derived icon path and the translation
 * key, while the predicate methods classify constants by fixed name lists rather than by stored
 * fields. byOrdinal turns an integer back into a constant using declaration order.
 */
package com.melmelix.gauntlet;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public enum GemAbility {
    /**
     * Arguments are the id, the cooldown in ticks and the input mode, optionally followed by
     * either a maximum hold length or a scroll flag with a required GemType. At the usual 20 ticks
     * per second, OPEN_RIFT's 100 is five seconds and the 12000 used by SNAP is ten minutes. A
     * cooldown of 0 appears on many HOLD and passive entries.
     */
    OPEN_RIFT("open_rift", 100, Mode.PRESS),
    /**
     * TELEKINESIS uses the five-argument form only to turn scrolling on; passing null leaves
     * requires() null, just as the short form would.
     */
    TELEKINESIS("telekinesis", 0, Mode.HOLD, true, null),
    FORCEFIELD("forcefield", 0, Mode.HOLD),
    /**
     * BLACK_HOLE both scrolls and names a required GemType, here POWER.
     */
    BLACK_HOLE("black_hole", 10, Mode.PRESS, true, GemType.POWER),
    PROJECTILE_HALT("projectile_halt", 10, Mode.PRESS),
    TIME_FLOW("time_flow", 10, Mode.PRESS, true, null),
    TIME_FREEZE("time_freeze", 20, Mode.PRESS),
    DAY_SHIFT("day_shift", 10, Mode.PRESS, true, null),
    TIME_SNARE("time_snare", 6, Mode.PRESS),
    POWER_UP("power_up", 4, Mode.PRESS),
    POWER_BEAM("power_beam", 0, Mode.HOLD),
    /**
     * METEOR_SHOWER names a required GemType without scrolling, since the five-argument form is
     * the only one that can attach a requirement.
     */
    METEOR_SHOWER("meteor_shower", 200, Mode.PRESS, false, GemType.SPACE),
    INVISIBILITY("invisibility", 10, Mode.PRESS),
    WEATHER("weather", 20, Mode.PRESS),
    SIZE("size", 0, Mode.HOLD, true, null),
    DUPLICATION("duplication", 6, Mode.PRESS),
    BUBBLE("bubble", 0, Mode.HOLD, true, null),
    ALL_SIGHT("all_sight", 10, Mode.PRESS),
    SOUL_DIMENSION("soul_dimension", 60, Mode.PRESS),
    NIGHT_VISION("night_vision", 10, Mode.PRESS),
    FLIGHT("flight", 10, Mode.PRESS),
    INTANGIBILITY("intangibility", 10, Mode.PRESS),
    SNAP("snap", 12000, Mode.PRESS),
    DESTROY_STONES("destroy_stones", 12000, Mode.PRESS),
    REVERSE_SNAP("reverse_snap", 12000, Mode.PRESS),
    SEND_BACK("send_back", 40, Mode.PRESS),
    LIGHTNING_MODE("lightning_mode", 20, Mode.PRESS),
    SUMMON_BIFROST("summon_bifrost", 100, Mode.PRESS),
    THROW_STORMBREAKER("throw_stormbreaker", 10, Mode.PRESS),
    RECALL_STORMBREAKER("recall_stormbreaker", 30, Mode.PRESS),
    ASGARD_BIFROST("asgard_bifrost", 100, Mode.PRESS),
    THROW_MJOLNIR("throw_mjolnir", 10, Mode.PRESS),
    RECALL_MJOLNIR("recall_mjolnir", 30, Mode.PRESS),
    /**
     * The four-argument form adds a hold limit: EYE_FREEZE may be held for 80 ticks, four seconds
     * at 20 ticks per second, with a 300-tick cooldown. Only EYE_FREEZE, EYE_SLOW, EYE_HALT and
     * AETHER_GRIP set a nonzero limit, and all four are HOLD.
     */
    EYE_FREEZE("eye_freeze", 300, Mode.HOLD, 80),
    EYE_SLOW("eye_slow", 240, Mode.HOLD, 100),
    EYE_HASTE("eye_haste", 10, Mode.PRESS),
    EYE_HALT("eye_halt", 160, Mode.HOLD, 100),
    OPEN_EYE("open_eye", 20, Mode.PRESS),
    STORM_BOLTS("storm_bolts", 100, Mode.PRESS),
    DEFLECT("deflect", 0, Mode.HOLD),
    ROD_BEAM("rod_beam", 0, Mode.HOLD),
    EYE_AWAKEN("eye_awaken", 20, Mode.PRESS),
    EYE_CLOSE("eye_close", 20, Mode.PRESS),
    UNDEAD_ARMY("undead_army", 300, Mode.PRESS, false, GemType.REALITY),
    LOCATE("locate", 10, Mode.PRESS),
    UPHEAVAL("upheaval", 160, Mode.PRESS),
    PURPLE_STORM("purple_storm", 0, Mode.HOLD, false, GemType.REALITY),
    SOUL_REND("soul_rend", 300, Mode.PRESS),
    BOUND_SOULS("bound_souls", 20, Mode.PRESS),
    PRICE_OF_THE_STONE("price_of_the_stone", 1200, Mode.PRESS),
    SOUL_ECHO("soul_echo", 10, Mode.PRESS, false, GemType.TIME),
    PUPPET("puppet", 20, Mode.PRESS),
    TURN("turn", 600, Mode.PRESS),
    VISIONS("visions", 400, Mode.PRESS),
    AETHER_GRIP("aether_grip", 240, Mode.HOLD, 160),
    TRANSMUTE("transmute", 225, Mode.PRESS),
    SHATTER("shatter", 400, Mode.PRESS),
    PORTAL_PUNCH("portal_punch", 160, Mode.PRESS),
    GRAVITY_WELL("gravity_well", 300, Mode.PRESS, false, GemType.POWER),
    CUBE_CAGE("cube_cage", 20, Mode.PRESS),
    POCKET("pocket", 10, Mode.PRESS),
    POCKET_DIMENSION("pocket_dimension", 200, Mode.PRESS, false, GemType.REALITY),
    DECAY("decay", 300, Mode.PRESS),
    TIME_LOOP("time_loop", 600, Mode.PRESS),
    RESTORE("restore", 1200, Mode.HOLD),
    GLIMPSE("glimpse", 10, Mode.PRESS),
    OVERCHARGE_STRIKE("overcharge_strike", 10, Mode.PRESS),
    RING_OF_POWER("ring_of_power", 300, Mode.PRESS),
    RESET_UNIVERSE("reset_universe", 12000, Mode.PRESS),
    THANOSCOPTER("thanoscopter", 20, Mode.PRESS),
    TIME_QUICKEN("time_quicken", 10, Mode.PRESS),
    COPTER_ATTACK("copter_attack", 20, Mode.PRESS),
    COPTER_MISSILES("copter_missiles", 300, Mode.PRESS),
    COPTER_BABY("copter_baby", 2400, Mode.PRESS),
    ESSENCE_DRAIN("essence_drain", 400, Mode.PRESS, false, GemType.REALITY),
    GOD_SLAM("god_slam", 300, Mode.PRESS),
    THUNDER_CLEAVE("thunder_cleave", 240, Mode.PRESS),
    AXE_ORBIT("axe_orbit", 160, Mode.HOLD),
    BRANCH_RECALL("branch_recall", 0, Mode.PRESS),
    THUNDERCLAP("thunderclap", 300, Mode.PRESS),
    LIGHTNING_FIST("lightning_fist", 10, Mode.PRESS),
    UNWORTHY_PIN("unworthy_pin", 400, Mode.PRESS),

    /**
     * Blank lines between groups are cosmetic; ordinals keep counting straight through them, so
     * this constant's ordinal is one past UNWORTHY_PIN's.
     */
    MARK1_HOVER("mark1_hover", 0, Mode.HOLD),
    MARK1_FLAMETHROWER("mark1_flamethrower", 0, Mode.HOLD),
    MARK1_MISSILE("mark1_missile", 200, Mode.PRESS),
    SUIT_THRUSTERS_1("suit_thrusters_1", 10, Mode.PRESS),
    SUIT_THRUSTERS_2("suit_thrusters_2", 10, Mode.PRESS),
    SUIT_THRUSTERS_3("suit_thrusters_3", 10, Mode.PRESS),
    SUIT_AIR_BRAKES("suit_air_brakes", 0, Mode.PRESS),
    SUIT_BOOST("suit_boost", 0, Mode.PRESS),
    SUIT_ICING("suit_icing", 0, Mode.PRESS),
    SUIT_REPULSORS("suit_repulsors", 0, Mode.HOLD),
    SUIT_UNIBEAM("suit_unibeam", 0, Mode.HOLD),
    SUIT_JERICHO("suit_jericho", 160, Mode.PRESS),
    SUIT_LASERS("suit_lasers", 0, Mode.HOLD),
    SUIT_WRIST_LASERS("suit_wrist_lasers", 0, Mode.HOLD),
    SUIT_FOLD_UP("suit_fold_up", 0, Mode.PRESS),
    SUIT_POD_STORE("suit_pod_store", 0, Mode.PRESS),
    SUIT_POD_CALL("suit_pod_call", 0, Mode.PRESS),
    HALO_HUD("halo_hud", 0, Mode.HOLD),
    LIFE_SUPPORT("life_support", 0, Mode.PRESS),
    SUIT_BARREL_ROLL("suit_barrel_roll", 30, Mode.PRESS),
    SUIT_THRUSTERS_4("suit_thrusters_4", 10, Mode.PRESS),
    SUIT_THRUSTERS_5("suit_thrusters_5", 10, Mode.PRESS),
    SUIT_THRUSTERS_6("suit_thrusters_6", 10, Mode.PRESS),
    SUIT_FACEPLATE("suit_faceplate", 8, Mode.PRESS),
    SUIT_TURRETS("suit_turrets", 0, Mode.HOLD),
    SUIT_FLARES("suit_flares", 300, Mode.PRESS),
    SUIT_SHOULDER_MISSILES("suit_shoulder_missiles", 200, Mode.PRESS),
    SUIT_FLECHETTES("suit_flechettes", 0, Mode.PRESS),
    SUIT_DIAGNOSTICS("suit_diagnostics", 0, Mode.PRESS),
    SUIT_FLAPS("suit_flaps", 0, Mode.PRESS),
    SERUM_COMBAT("serum_combat", 10, Mode.PRESS),
    SERUM_SLAM("serum_slam", 40, Mode.PRESS),
    SERUM_DISARM("serum_disarm", 120, Mode.PRESS),
    SERUM_DOUBLE_JUMP("serum_double_jump", 0, Mode.PRESS),
    SERUM_BACKFLIP("serum_backflip", 0, Mode.PRESS),
    SERUM_ROLL("serum_roll", 0, Mode.PRESS),
    SERUM_SHIELD_LANDING("serum_shield_landing", 0, Mode.PRESS),
    SERUM_RALLY("serum_rally", 12000, Mode.PRESS),
    SERUM_TACTICAL_FOCUS("serum_tactical_focus", 500, Mode.PRESS),
    SERUM_VAULT_EXECUTE("serum_vault_execute", 240, Mode.PRESS),
    SERUM_KINETIC_SLAM("serum_kinetic_slam", 200, Mode.PRESS),
    SERUM_SHIELD_SLIDE("serum_shield_slide", 0, Mode.PRESS),
    SERUM_WALL_RUN("serum_wall_run", 0, Mode.PRESS),
    SERUM_SHIELD_CHARGE("serum_shield_charge", 40, Mode.PRESS),
    GAMMA_TRANSFORM("gamma_transform", 10, Mode.PRESS),
    REALITY_MIRAGE("reality_mirage", 10, Mode.PRESS, true, null),
    REALITY_UNRAVEL("reality_unravel", 300, Mode.PRESS),
    INFERNO_INVERSION("inferno_inversion", 0, Mode.HOLD, false, GemType.POWER),
    MJOLNIR_CHARGE("mjolnir_charge", 0, Mode.HOLD),
    MJOLNIR_SLAM("mjolnir_slam", 200, Mode.PRESS),
    GAMMA_SPRINT("gamma_sprint", 10, Mode.PRESS, true, null),
    GAMMA_THUNDERCLAP("gamma_thunderclap", 240, Mode.HOLD),
    GAMMA_MASS_PUNCH("gamma_mass_punch", 200, Mode.PRESS),
    GAMMA_PUNY_GOD("gamma_puny_god", 300, Mode.PRESS),
    GAMMA_CRUSH("gamma_crush", 400, Mode.PRESS),
    GAMMA_APEX("gamma_apex", 2400, Mode.PRESS),
    GAMMA_LEAP("gamma_leap", 0, Mode.PRESS),
    GAMMA_CLIMB("gamma_climb", 0, Mode.PRESS),
    OPTIC_BLAST("optic_blast", 0, Mode.HOLD),
    OPTIC_BEAM("optic_beam", 0, Mode.HOLD),
    QUANTUM_SUIT("quantum_suit", 30, Mode.PRESS),
    QUANTUM_BELT("quantum_belt", 0, Mode.PRESS),
    QUANTUM_RESIZE("quantum_resize", 10, Mode.PRESS),
    QUANTUM_DISC("quantum_disc", 12, Mode.PRESS),
    ANT_COMMAND("ant_command", 10, Mode.PRESS),
    ANT_MOUNT("ant_mount", 40, Mode.PRESS),
    BIO_BLAST("bio_blast", 50, Mode.PRESS),
    GIANT_STOMP("giant_stomp", 80, Mode.PRESS),
    GIANT_GRAB("giant_grab", 15, Mode.PRESS),
    QUANTUM_RESILIENCE("quantum_resilience", 0, Mode.PRESS),
    HB_PUNCH("hb_punch", 12, Mode.PRESS),
    HB_JACKHAMMER("hb_jackhammer", 0, Mode.HOLD),
    HB_SLAM("hb_slam", 0, Mode.HOLD),
    HB_REPULSOR("hb_repulsor", 0, Mode.HOLD),
    HB_UNIBEAM("hb_unibeam", 0, Mode.HOLD),
    HB_DASH("hb_dash", 0, Mode.PRESS),
    HB_GRAB("hb_grab", 0, Mode.PRESS),
    HB_CONTAIN("hb_contain", 0, Mode.PRESS),
    HB_EXIT("hb_exit", 20, Mode.PRESS),
    GAMMA_RIP("gamma_rip", 240, Mode.PRESS),

    HB_FLIGHT("hb_flight", 10, Mode.PRESS),
    HB_LEAP("hb_leap", 0, Mode.HOLD),

    MJOLNIR_FLIGHT("mjolnir_flight", 0, Mode.PRESS),
    LIGHTNING_STRIKE("lightning_strike", 160, Mode.PRESS),
    GOD_OF_THUNDER("god_of_thunder", 0, Mode.PRESS),
    STORMBREAKER_FLIGHT("stormbreaker_flight", 0, Mode.PRESS),
    STORMBREAKER_GOD("stormbreaker_god", 0, Mode.PRESS),
    HB_TITANS_WRATH("hb_titans_wrath", 0, Mode.PRESS),
    HB_SEISMIC("hb_seismic", 0, Mode.PRESS),
    HB_JACKHAMMER_PROTOCOL("hb_jackhammer_protocol", 0, Mode.PRESS),
    HB_VERONICA("hb_veronica", 0, Mode.PRESS),
    HB_COLOSSUS("hb_colossus", 0, Mode.PRESS),
    HB_SIEGEBREAKER("hb_siegebreaker", 0, Mode.PRESS),
    HB_WORLD_BREAKER("hb_world_breaker", 0, Mode.PRESS),

    FLAME_ON("flame_on", 10, Mode.PRESS),
    MANIFEST_CHAIN("manifest_chain", 20, Mode.PRESS),
    HELLFIRE_STEED("hellfire_steed", 40, Mode.PRESS),
    HELLFIRE_TORRENT("hellfire_torrent", 0, Mode.HOLD),
    HELLFIRE_SHOTGUN("hellfire_shotgun", 0, Mode.PRESS),
    DAMNATION_BREAKER("damnation_breaker", 0, Mode.PRESS),
    VENGEANCE_RUSH("vengeance_rush", 0, Mode.PRESS),
    CIRCLE_OF_DAMNATION("circle_of_damnation", 0, Mode.PRESS),
    SPIRIT_UNLEASHED("spirit_unleashed", 0, Mode.PRESS),
    JUDGEMENT_STARE("judgement_stare", 0, Mode.PRESS),
    HELL_CYCLE("hell_cycle", 40, Mode.PRESS),

    /**
     * Here the constant name and the id differ. MYSTIC_STANCE uses the id casting_stance, so its
     * icon is textures/gui/ability/casting_stance.png and its key is
     * ability.melmelix.casting_stance; MYSTIC_SPELLBOOK likewise uses spellbook.
     */
    MYSTIC_STANCE("casting_stance", 6, Mode.PRESS),
    SLING_DESTINATIONS("sling_destinations", 10, Mode.PRESS),
    MYSTIC_SPELLBOOK("spellbook", 6, Mode.PRESS),
    CLOAK_SENTRY("cloak_sentry", 10, Mode.PRESS),

    PANTHER_SUIT("panther_suit", 12, Mode.PRESS),
    PANTHER_POUNCE("panther_pounce", 80, Mode.PRESS),
    PANTHER_SENSES("panther_senses", 8, Mode.PRESS),
    PANTHER_COUNTER("panther_counter", 100, Mode.PRESS),
    PANTHER_KINETIC_BURST("panther_kinetic_burst", 60, Mode.PRESS),
    PANTHER_KINETIC_LANCE("panther_kinetic_lance", 60, Mode.PRESS),
    PANTHER_CLAWS("panther_claws", 0, Mode.PRESS),
    PANTHER_AGILITY("panther_agility", 0, Mode.PRESS),
    PANTHER_DODGE("panther_dodge", 0, Mode.PRESS),
    PANTHER_WALL_RUN("panther_wall_run", 0, Mode.PRESS),
    PANTHER_KINETIC("panther_kinetic", 0, Mode.PRESS),
    PANTHER_KINETIC_CLAWS("panther_kinetic_claws", 0, Mode.PRESS),
    PANTHER_KING("panther_king", 0, Mode.PRESS),

    EXO_HOVER("exo_hover", 0, Mode.HOLD),
    /**
     * Declaration order defines each ordinal read by byOrdinal, so inserting or reordering
     * constants anywhere above shifts the mapping of every later one; appending after this line
     * keeps existing ordinals.
     */
    EXO_REPULSOR("exo_repulsor", 14, Mode.PRESS);

    /**
     * Input style read by isHold; PRESS and HOLD are the only two values.
     */
    public enum Mode { PRESS, HOLD }

    /**
     * Lowercase key shared by the icon path and the translation key, so changing it changes which
     * texture and which language entry are looked up.
     */
    private final String id;
    /**
     * Cooldown length in ticks, stored as given with no range check; zero is used by many
     * constants.
     */
    private final int cooldownTicks;
    private final Mode mode;
    /**
     * Set only through the five-argument form; every other constant gets false.
     */
    private final boolean scroll;
    /**
     * Required GemType. It is null for every constant built without the five-argument form and for
     * those passing null explicitly, so callers of requires() must handle null.
     */
    private final GemType requires;
    /**
     * Resolved once in the constructor, so each constant holds one fixed ResourceLocation for its
     * lifetime.
     */
    private final ResourceLocation icon;
    /**
     * Not final because the four-argument constructor assigns it after delegating with this(...),
     * and Java forbids assigning a blank final field in a constructor that delegates. The
     * initializer leaves 0 for every constant built another way.
     */
    private int maxHoldTicks = 0;
    public int maxHoldTicks() { return this.maxHoldTicks; }

    /**
     * Delegates first so that id, cooldown, mode and icon are set, then overwrites the 0 left by
     * the field initializer; scroll stays false and requires stays null for these constants.
     */
    GemAbility(String id, int cooldownTicks, Mode mode, int maxHoldTicks) {
        this(id, cooldownTicks, mode, false, null);
        this.maxHoldTicks = maxHoldTicks;
    }

    /**
     * Shortest form, used by most constants: no scrolling, no required GemType and a hold limit of
     * 0.
     */
    GemAbility(String id, int cooldownTicks, Mode mode) {
        this(id, cooldownTicks, mode, false, null);
    }

    /**
     * Canonical constructor that every other form reaches; it leaves maxHoldTicks at its
     * initializer value.
     */
    GemAbility(String id, int cooldownTicks, Mode mode, boolean scroll, GemType requires) {
        this.id = id;
        this.cooldownTicks = cooldownTicks;
        this.mode = mode;
        this.scroll = scroll;
        this.requires = requires;
        // Builds the icon location from the id; for example, the id black_hole gives the path
        // textures/gui/ability/black_hole.png, which is passed to MelmeLixMod.id.
        this.icon = MelmeLixMod.id("textures/gui/ability/" + id + ".png");
    }

    public String id() { return id; }
    public int cooldownTicks() { return cooldownTicks; }

    /**
     * Membership is a fixed list in the switch rather than a stored field, so a new toggle ability
     * has to be named here; every listed constant is declared PRESS.
     */
    public boolean isToggle() {
        return switch (this) {
            case BLACK_HOLE, PROJECTILE_HALT, TIME_FLOW, TIME_FREEZE, DAY_SHIFT,
                    POWER_UP, INVISIBILITY, ALL_SIGHT, NIGHT_VISION, FLIGHT,
                    INTANGIBILITY, LIGHTNING_MODE, EYE_HASTE,
                    OPEN_EYE, SOUL_ECHO, PUPPET, CUBE_CAGE, GLIMPSE, OVERCHARGE_STRIKE,
                    THANOSCOPTER, TIME_QUICKEN, COPTER_ATTACK, LIGHTNING_FIST,
                    SUIT_THRUSTERS_1, SUIT_THRUSTERS_2, SUIT_THRUSTERS_3,
                    SUIT_THRUSTERS_4, SUIT_THRUSTERS_5, SUIT_THRUSTERS_6, SUIT_FACEPLATE, SERUM_COMBAT, GAMMA_TRANSFORM,
                    REALITY_MIRAGE, GAMMA_SPRINT,
                    QUANTUM_SUIT, QUANTUM_RESIZE,
                    ANT_MOUNT, GOD_OF_THUNDER, STORMBREAKER_GOD,
                    FLAME_ON, MYSTIC_STANCE, MYSTIC_SPELLBOOK, CLOAK_SENTRY,
                    PANTHER_SUIT, PANTHER_SENSES -> true;
            // Any constant not named above falls to false, including every HOLD constant.
            default -> false;
        };
    }

    /**
     * True for exactly five constants. REALITY_MIRAGE is also a toggle and also scrolls, so these
     * flags are independent and can combine.
     */
    public boolean hasSubMenu() {
        return this == BOUND_SOULS || this == REALITY_MIRAGE
                || this == REALITY_UNRAVEL || this == ANT_COMMAND
                || this == MANIFEST_CHAIN;
    }

    /**
     * Also a fixed list, and it ignores mode and cooldown: HALO_HUD is a HOLD constant and
     * SUIT_BARREL_ROLL has a 30-tick cooldown, yet both report passive. No passive constant
     * appears in isToggle's list.
     */
    public boolean isPassive() {
        return this == BRANCH_RECALL
                || this == SUIT_BOOST || this == SUIT_ICING
                || this == SUIT_BARREL_ROLL
                || this == HALO_HUD || this == LIFE_SUPPORT
                || this == SUIT_DIAGNOSTICS
                || this == SUIT_FLAPS
                || this == SERUM_DOUBLE_JUMP || this == SERUM_BACKFLIP
                || this == SERUM_ROLL
                || this == SERUM_SHIELD_LANDING || this == SERUM_SHIELD_SLIDE
                || this == SERUM_WALL_RUN
                || this == GAMMA_LEAP || this == GAMMA_CLIMB
                || this == QUANTUM_RESILIENCE
                || this == MJOLNIR_FLIGHT || this == STORMBREAKER_FLIGHT
                || this == PANTHER_CLAWS || this == PANTHER_AGILITY
                || this == PANTHER_DODGE || this == PANTHER_WALL_RUN
                || this == PANTHER_KINETIC || this == PANTHER_KINETIC_CLAWS
                || this == PANTHER_KING;
    }

    /**
     * Derived from mode alone; the constants that set a nonzero maxHoldTicks are all HOLD as well.
     */
    public boolean isHold() { return mode == Mode.HOLD; }
    public boolean scrolls() { return scroll; }
    public GemType requires() { return requires; }
    public ResourceLocation icon() { return icon; }

    /**
     * Builds a translation key from the id, e.g. "ability.melmelix.black_hole"; the displayed
     * text depends on a matching language entry existing for each id.
     */
    public Component displayName() {
        return Component.translatable("ability.melmelix." + id);
    }

    /**
     * Reverse of ordinal(). It is tied to declaration order rather than to id, so a stored number
     * maps back to the same constant only while the constant list stays unchanged.
     */
    public static GemAbility byOrdinal(int ordinal) {
        // values() returns a fresh copy of the constant array on each call, so each lookup
        // allocates.
        GemAbility[] all = values();
        // Any index outside 0 to length minus 1, including negatives, yields null instead of
        // throwing, so callers must null-check; for example, 0 gives OPEN_RIFT.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
    }
}
