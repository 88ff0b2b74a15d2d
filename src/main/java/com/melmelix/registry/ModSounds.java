/*
 * Declares every sound event the mod adds and queues each one on one deferred register under the
 * "melmelix" namespace. Each public field holds a holder created while the class initialises. The
 * supplier inside each holder builds a variable-range event from the location that MelmeLixMod.id
 * returns, and it runs only when the register handles the game's sound-event registration. So
 * SOUNDS has to be attached to the mod event bus before that registration fires, and a holder's
 * value can be read only after it. Section comments group the source only; the dotted prefix of
 * each name is what separates the groups in the game.
 */
package com.melmelix.registry;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers every sound event of the mod.
 * Each registration is wrapped in a {@link net.neoforged.neoforge.registries.DeferredHolder}
 * whose object id matches the sound event location 1:1.
 */
public final class ModSounds {
    /**
     * Declared first because static fields initialise in source order. Every holder below calls
     * SOUNDS.register while the class loads, and a register declared later would still be null at
     * that point. Registering a new name after the register has seen its registration event
     * throws, so this class must be loaded before then.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    // Lightning and storm sounds.
    public static final DeferredHolder<SoundEvent, SoundEvent> LIGHTNING_CRACKLE =
        SOUNDS.register(
            "lightning.crackle",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("lightning.crackle")));

    /**
     * The holder id here is melmelix:storm.bolt, and the dot is an ordinary path character, not a
     * folder split. A name may hold only lowercase letters, digits and the characters '.', '_',
     * '-' and '/'. An uppercase or spaced name fails when the location is built.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STORM_BOLT =
        SOUNDS.register(
            "storm.bolt",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("storm.bolt")));

    // Flight sounds.
    public static final DeferredHolder<SoundEvent, SoundEvent> FLIGHT_WIND =
        SOUNDS.register(
            "flight.wind",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("flight.wind")));
    /**
     * createVariableRangeEvent gives the event no fixed hearing distance. The game takes 16 blocks
     * times the play volume, with 16 blocks as the floor. Played at volume 3.0, this cue carries
     * 48 blocks; at 0.5 it still carries 16.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FLIGHT_HOVER =
        SOUNDS.register(
            "flight.hover",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("flight.hover")));
    /**
     * The first argument sets the holder id, and the string inside the supplier sets the location
     * stored in the event. The two are typed separately, so change them together when editing a
     * name, or the holder and the event it yields will carry different ids.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FLIGHT_TAKEOFF =
        SOUNDS.register(
            "flight.takeoff",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("flight.takeoff")));
    /**
     * Calling get() on this or any holder before the sound registry is filled fails rather than
     * returning null. Code that runs during mod construction should keep the holder and resolve it
     * later.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FLIGHT_BOOM =
        SOUNDS.register(
            "flight.boom",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("flight.boom")));
    /**
     * DeferredHolder is itself a Holder<SoundEvent>, so it can be passed straight to anything that
     * accepts a sound holder. That holder resolves lazily, which avoids calling get() early.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FLIGHT_SPIN =
        SOUNDS.register(
            "flight.spin",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("flight.spin")));

    // ----- Suit sound library -----

    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_FLIGHT_ENABLE =
        SOUNDS.register("suit.flight_enable",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.flight_enable")));
    /**
     * Enable and disable are independent events with separate ids. Nothing in the register ties
     * them together, so removing one leaves the other registered.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_FLIGHT_DISABLE =
        SOUNDS.register("suit.flight_disable",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.flight_disable")));
    /**
     * On the client each id is looked up in assets/melmelix/sounds.json. An event registered here
     * with no entry there is accepted by the registry but plays nothing.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_BATTERY_LOW =
        SOUNDS.register("suit.battery_low",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.battery_low")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_BOOST_START =
        SOUNDS.register("suit.boost_start",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.boost_start")));
    /**
     * A SoundEvent holds only a location and a range rule, with no loop flag. Whether this cue
     * repeats is decided by the sound instance that plays it, not by this registration.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_BOOST_LOOP =
        SOUNDS.register("suit.boost_loop",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.boost_loop")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_HOVER_LOOP =
        SOUNDS.register("suit.hover_loop",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.hover_loop")));
    /**
     * Renaming a path changes the registered id, so sounds.json keys and commands that name the
     * old id stop resolving. The registered string, not the field name, is what forms the id.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_DIVE =
        SOUNDS.register("suit.dive",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.dive")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_LANDING =
        SOUNDS.register("suit.landing",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.landing")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_MASK_OPEN =
        SOUNDS.register("suit.mask_open",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.mask_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_MASK_CLOSE =
        SOUNDS.register("suit.mask_close",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.mask_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_ROLL =
        SOUNDS.register("suit.roll",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.roll")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_WALK =
        SOUNDS.register("suit.walk",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.walk")));
    /**
     * Registering a name that already exists in this register throws while the class loads. Every
     * path in this class must therefore be unique.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_BEAM_CHARGE =
        SOUNDS.register("suit.beam_charge",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.beam_charge")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_BEAM_START =
        SOUNDS.register("suit.beam_start",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.beam_start")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_BEAM_LOOP =
        SOUNDS.register("suit.beam_loop",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.beam_loop")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_BEAM_STOP =
        SOUNDS.register("suit.beam_stop",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.beam_stop")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_REPULSOR_CHARGE =
        SOUNDS.register("suit.repulsor_charge",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.repulsor_charge")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_REPULSOR_OFF =
        SOUNDS.register("suit.repulsor_off",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.repulsor_off")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_REPULSOR_BLAST =
        SOUNDS.register("suit.repulsor_blast",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.repulsor_blast")));
    /**
     * The unibeam cues sit beside the beam cues but use their own names, so suit.beam_loop and
     * suit.unibeam_loop are two separate events.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_UNIBEAM_FIRE =
        SOUNDS.register("suit.unibeam_fire",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.unibeam_fire")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_UNIBEAM_LOOP =
        SOUNDS.register("suit.unibeam_loop",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.unibeam_loop")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_UNIBEAM_END =
        SOUNDS.register("suit.unibeam_end",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.unibeam_end")));
    /**
     * Each holder is a public static final field that other classes reference by field name.
     * Renaming a field breaks those references even though the registered id stays the same.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_SERVO_WHIR =
        SOUNDS.register("suit.servo_whir",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.servo_whir")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_PLATE_CLACK =
        SOUNDS.register("suit.plate_clack",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.plate_clack")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_DRILL =
        SOUNDS.register("suit.drill",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.drill")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_BOOT_LOCK =
        SOUNDS.register("suit.boot_lock",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.boot_lock")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_HYDRAULIC_HISS =
        SOUNDS.register("suit.hydraulic_hiss",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.hydraulic_hiss")));
    /**
     * A holder's id is fixed as soon as register returns, before the event exists. getId() is
     * usable during mod construction even though get() is not.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_HUD_BOOT =
        SOUNDS.register("suit.hud_boot",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.hud_boot")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_ASSEMBLY_BED =
        SOUNDS.register("suit.assembly_bed",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.assembly_bed")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_THRUSTER_WHINE =
        SOUNDS.register("suit.thruster_whine",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.thruster_whine")));

    // ----- Suit weapon + dispense sound library -----

    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_LASER_BURST =
        SOUNDS.register("suit.laser_burst",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.laser_burst")));
    /**
     * The weapon heading only starts a new section in the source. These entries keep the suit.
     * prefix, so their ids sit among the other suit cues rather than in a group of their own.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_LASER_LOOP =
        SOUNDS.register("suit.laser_loop",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.laser_loop")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_MINI_TURRET_FIRE =
        SOUNDS.register("suit.mini_turret_fire",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.mini_turret_fire")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_LASER_STOP =
        SOUNDS.register("suit.laser_stop",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.laser_stop")));
    /**
     * Each supplier runs once, when registration fires, and the holder keeps the event it returns.
     * A SoundEvent created elsewhere with the same location is a different object, not the
     * registered one.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_FLARE_LAUNCH =
        SOUNDS.register("suit.flare_launch",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.flare_launch")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_SMOKE_BURST =
        SOUNDS.register("suit.smoke_burst",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.smoke_burst")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_POD_OPEN =
        SOUNDS.register("suit.pod_open",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.pod_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_MISSILE_LAUNCH =
        SOUNDS.register("suit.missile_launch",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.missile_launch")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_FLECHETTE_RING =
        SOUNDS.register("suit.flechette_ring",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.flechette_ring")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SUIT_FLECHETTE_FIRE =
        SOUNDS.register("suit.flechette_fire",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("suit.flechette_fire")));

    // ----- Super-Soldier Serum -----
    public static final DeferredHolder<SoundEvent, SoundEvent> SERUM_RALLY =
        SOUNDS.register("serum.rally",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("serum.rally")));
    /**
     * As with every entry here, range follows play volume. A heartbeat played at volume 1.0 or
     * less stays at the 16-block floor, while one at 2.0 reaches 32 blocks.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SERUM_HEARTBEAT =
        SOUNDS.register("serum.heartbeat",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("serum.heartbeat")));

    // Blackjack table cues.
    public static final DeferredHolder<SoundEvent, SoundEvent> BLACKJACK_DEAL =
        SOUNDS.register("blackjack.deal",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("blackjack.deal")));
    public static final DeferredHolder<SoundEvent, SoundEvent> BLACKJACK_FLIP =
        SOUNDS.register("blackjack.flip",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("blackjack.flip")));
    /**
     * blackjack.chips and casino.chips share a last segment but differ in their full path. The
     * duplicate check compares whole names, so it accepts both as separate events.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BLACKJACK_CHIPS =
        SOUNDS.register("blackjack.chips",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("blackjack.chips")));
    public static final DeferredHolder<SoundEvent, SoundEvent> BLACKJACK_SHUFFLE =
        SOUNDS.register("blackjack.shuffle",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("blackjack.shuffle")));

    public static final DeferredHolder<SoundEvent, SoundEvent> BLACKJACK_WIN =
        SOUNDS.register("blackjack.win",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("blackjack.win")));
    public static final DeferredHolder<SoundEvent, SoundEvent> BLACKJACK_LOSE =
        SOUNDS.register("blackjack.lose",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("blackjack.lose")));

    // ----- Casino atmosphere -----

    public static final DeferredHolder<SoundEvent, SoundEvent> CASINO_MURMUR =
        SOUNDS.register("casino.murmur",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("casino.murmur")));
    /**
     * Every id takes its namespace from the register's "melmelix" argument, not from the name
     * string. A colon in a name fails path validation instead of switching namespace.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CASINO_SLOT_CHIME =
        SOUNDS.register("casino.slot_chime",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("casino.slot_chime")));
    public static final DeferredHolder<SoundEvent, SoundEvent> CASINO_SLOT_SPIN =
        SOUNDS.register("casino.slot_spin",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("casino.slot_spin")));
    /**
     * Likewise casino.shuffle and blackjack.shuffle are distinct ids, each needing its own
     * sounds.json entry; playing one never plays the other.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CASINO_CHIPS =
        SOUNDS.register("casino.chips",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("casino.chips")));
    public static final DeferredHolder<SoundEvent, SoundEvent> CASINO_SHUFFLE =
        SOUNDS.register("casino.shuffle",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("casino.shuffle")));
    public static final DeferredHolder<SoundEvent, SoundEvent> CASINO_CHEER =
        SOUNDS.register("casino.cheer",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("casino.cheer")));

    // ----- Arcade sounds -----

    public static final DeferredHolder<SoundEvent, SoundEvent> ARCADE_BLASTER =
        SOUNDS.register("arcade.blaster",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("arcade.blaster")));
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCADE_BLIP =
        SOUNDS.register("arcade.blip",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("arcade.blip")));
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCADE_CHOMP =
        SOUNDS.register("arcade.chomp",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("arcade.chomp")));
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCADE_MARCH =
        SOUNDS.register("arcade.march",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("arcade.march")));
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCADE_POWERUP =
        SOUNDS.register("arcade.powerup",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("arcade.powerup")));

    public static final DeferredHolder<SoundEvent, SoundEvent> ARCADE_COIN =
        SOUNDS.register("arcade.coin",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("arcade.coin")));

    public static final DeferredHolder<SoundEvent, SoundEvent> ARCADE_EXPLODE =
        SOUNDS.register("arcade.explode",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("arcade.explode")));

    public static final DeferredHolder<SoundEvent, SoundEvent> ARCADE_JINGLE =
        SOUNDS.register("arcade.jingle",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("arcade.jingle")));

    /** Specimen servo cue. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SPECIMEN_SERVO =
        SOUNDS.register("specimen.servo",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("specimen.servo")));

    // ----- Optic X-Gene sound library -----

    public static final DeferredHolder<SoundEvent, SoundEvent> OPTIC_CHARGE =
        SOUNDS.register("xgene.optic_charge",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("xgene.optic_charge")));

    /**
     * Field names here start with OPTIC_, while the registered paths start with xgene.optic_.
     * Searching sounds.json or commands for these cues needs the xgene. form.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OPTIC_IGNITE =
        SOUNDS.register("xgene.optic_ignite",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("xgene.optic_ignite")));

    public static final DeferredHolder<SoundEvent, SoundEvent> OPTIC_LOOP =
        SOUNDS.register("xgene.optic_loop",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("xgene.optic_loop")));

    public static final DeferredHolder<SoundEvent, SoundEvent> OPTIC_IMPACT =
        SOUNDS.register("xgene.optic_impact",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("xgene.optic_impact")));

    /**
     * Any new cue added here needs the same three parts: a unique path, the same string inside the
     * supplier, and a sounds.json entry for that path.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OPTIC_END =
        SOUNDS.register("xgene.optic_end",
            () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id("xgene.optic_end")));

    /**
     * Only static holders live here, so construction is blocked; the class does its work just by
     * being loaded.
     */
    private ModSounds() {}
}
