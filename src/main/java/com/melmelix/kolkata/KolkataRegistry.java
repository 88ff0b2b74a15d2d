/*
 * Declares the KOLKATA blocks, items and sound events through NeoForge deferred registers in the
 * melmelix namespace, and attaches those registers, plus the one in LabSounds, to the mod event
 * bus. Each static field is a deferred handle whose supplier runs only when the game builds that
 * registry, so other classes can hold the handles early but may call get() only after
 * registration. Every block starts from the shared properties built by set() and then adds its own
 * collision, occlusion and light options. Sounds go through the sound() helper, which ties each
 * event to its id.
 */
package com.melmelix.kolkata;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Blocks, items and sounds for the KOLKATA dimension. */
public final class KolkataRegistry {

    /**
     * Holds only static state and is never instantiated.
     */
    private KolkataRegistry() {}

    /**
     * All three registers use the same namespace, so ids like "kolkata_sign" become
     * "melmelix:kolkata_sign"; an id registered twice in one register clashes.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    /**
     * LabSounds keeps a second register on this same registry and namespace, so sound ids must
     * stay distinct across both registers.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /** Shared block properties: unbreakable, no loot, cannot be pushed. */
    private static BlockBehaviour.Properties set(MapColor color, SoundType sound) {
        // Strength -1 makes the block unbreakable by mining, and 3,600,000 resistance keeps
        // explosions from removing it. No loot table means it drops nothing, and
        // PushReaction.BLOCK makes pistons treat it as immovable. Each call builds a fresh
        // Properties object, so per-block options chained on afterwards never leak between blocks.
        return BlockBehaviour.Properties.of()
                .mapColor(color)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .sound(sound)
                .pushReaction(PushReaction.BLOCK);
    }

    /**
     * Static fields initialise top to bottom, so BLOCKS, ITEMS and SOUNDS must stay declared above
     * every field that registers into them. The supplier runs later, when the block registry is
     * built, and reads the light level for each block state from the block's light method.
     */
    public static final DeferredBlock<KolkataSignBlock> SIGN =
            BLOCKS.register("kolkata_sign", () -> new KolkataSignBlock(set(MapColor.WOOD, SoundType.WOOD)
                    .noCollission().noOcclusion().lightLevel(KolkataSignBlock::light)));

    public static final DeferredBlock<KolkataPropBlock> PROP =
            BLOCKS.register("kolkata_prop", () -> new KolkataPropBlock(set(MapColor.COLOR_BROWN, SoundType.METAL)
                    .noOcclusion().lightLevel(KolkataPropBlock::light)));

    /**
     * Like the prop block and unlike the sign, lamp, keypad and decal, the ghost block keeps its
     * collision, so entities cannot pass through it. It sets no light level of its own, and
     * MapColor.NONE keeps it off maps.
     */
    public static final DeferredBlock<GhostBlock> GHOST =
            BLOCKS.register("kolkata_ghost", () -> new GhostBlock(
                    set(MapColor.NONE, SoundType.METAL).noOcclusion()));

    /** Light strip. */
    public static final DeferredBlock<StripLampBlock> LAMP =
            BLOCKS.register("kolkata_lamp", () -> new StripLampBlock(
                    set(MapColor.SNOW, SoundType.GLASS)
                            .noCollission().noOcclusion().lightLevel(StripLampBlock::light)));

    /** Keypad, with a constant faint glow. */
    public static final DeferredBlock<KeypadBlock> KEYPAD =
            BLOCKS.register("kolkata_keypad", () -> new KeypadBlock(
                    set(MapColor.METAL, SoundType.METAL).noCollission().noOcclusion()
                            .lightLevel(s -> 4)));

    /**
     * The field is typed as DeferredItem<Item> although the supplier builds a BlacklightItem, so
     * callers get a plain Item and must cast it to reach subtype methods.
     */
    public static final DeferredItem<Item> BLACKLIGHT =
            ITEMS.register("blacklight", () -> new BlacklightItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<Item> GAMMA_DOSSIER =
            ITEMS.register("gamma_dossier", () -> new GammaDossierItem(new Item.Properties().stacksTo(1)));

    public static final DeferredBlock<DecalBlock> DECAL =
            BLOCKS.register("kolkata_decal", () -> new DecalBlock(
                    set(MapColor.NONE, SoundType.WOOL).noCollission().noOcclusion()
                            .lightLevel(DecalBlock::light)));

    /* Trail gear: one item class, the int selects the role
       (0 flashlight, 1 battery, 2 motion tracker, 3 counter). */
    public static final DeferredItem<Item> FLASHLIGHT =
            ITEMS.register("flashlight", () -> new TrailGearItem(
                    new Item.Properties().stacksTo(1), 0));

    /**
     * The battery is the only trail gear that stacks, up to four. The role number is what callers
     * test for: MotionTracker checks role 2 for the tracker.
     */
    public static final DeferredItem<Item> FLASH_BATTERY =
            ITEMS.register("flashlight_battery", () -> new TrailGearItem(
                    new Item.Properties().stacksTo(4), 1));

    public static final DeferredItem<Item> MOTION_TRACKER =
            ITEMS.register("motion_tracker", () -> new TrailGearItem(
                    new Item.Properties().stacksTo(1), 2));

    public static final DeferredItem<Item> GAMMA_COUNTER =
            ITEMS.register("gamma_counter", () -> new TrailGearItem(
                    new Item.Properties().stacksTo(1), 3));

    /**
     * The id serves both as the register key and, through MelmeLixMod.id, as the sound's location.
     * With a variable-range event, the distance the sound carries grows with the volume it is
     * played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(
                MelmeLixMod.id(id)));
    }

    /** Facility ambience loop. */
    public static final DeferredHolder<SoundEvent, SoundEvent> FACILITY_LOOP = sound("kolkata.facility_loop");
    /** Keypad key-press tone. */
    public static final DeferredHolder<SoundEvent, SoundEvent> KEY_PRESS = sound("kolkata.keypad_press");
    /** Keypad denial buzz. */
    public static final DeferredHolder<SoundEvent, SoundEvent> KEY_DENIED = sound("kolkata.keypad_denied");
    /** Keypad accepted. */
    public static final DeferredHolder<SoundEvent, SoundEvent> KEY_GRANTED = sound("kolkata.keypad_granted");
    /** A door opening. */
    public static final DeferredHolder<SoundEvent, SoundEvent> DOOR_OPEN = sound("kolkata.door_open");
    /** Growl. */
    public static final DeferredHolder<SoundEvent, SoundEvent> GROWL = sound("kolkata.growl");
    /** Helicopter flyover. */
    public static final DeferredHolder<SoundEvent, SoundEvent> HELI = sound("kolkata.heli_flyover");
    /** Strip lamp spark. */
    public static final DeferredHolder<SoundEvent, SoundEvent> LAMP_SPARK = sound("kolkata.lamp_spark");

    /* Sounds under the kolkata.og prefix. */
    public static final DeferredHolder<SoundEvent, SoundEvent> RAIN_LOOP = sound("kolkata.og.rain_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> THUNDER_NEAR = sound("kolkata.og.thunder_near");
    public static final DeferredHolder<SoundEvent, SoundEvent> THUNDER_FAR = sound("kolkata.og.thunder_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> COUNTER_CLICK = sound("kolkata.og.counter_click");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRACE_STING = sound("kolkata.og.trace_sting");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHASE_LOOP = sound("kolkata.og.chase_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHASE_END = sound("kolkata.og.chase_end");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLASH_CLICK = sound("kolkata.og.flash_click");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLASH_DIE = sound("kolkata.og.flash_die");
    public static final DeferredHolder<SoundEvent, SoundEvent> BATTERY_IN = sound("kolkata.og.battery_in");
    /**
     * MotionTracker resolves TRACKER_PULSE with get() during a sweep, which works only after this
     * register has been attached by register() below.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRACKER_PULSE = sound("kolkata.og.tracker_pulse");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRACKER_PING = sound("kolkata.og.tracker_ping");
    public static final DeferredHolder<SoundEvent, SoundEvent> DUCT_THUD = sound("kolkata.og.duct_thud");
    public static final DeferredHolder<SoundEvent, SoundEvent> VENT_BURST = sound("kolkata.og.vent_burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> RELAY_CLUNK = sound("kolkata.og.relay_clunk");
    public static final DeferredHolder<SoundEvent, SoundEvent> KLAXON = sound("kolkata.og.klaxon");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLOOR_HEAVE = sound("kolkata.og.floor_heave");
    public static final DeferredHolder<SoundEvent, SoundEvent> DREAD_LOOP = sound("kolkata.og.dread_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> NOTE_PICK = sound("kolkata.og.note_pick");

    /**
     * Each register adds its own listener, which fills its registry when the game asks for it.
     * This method must therefore run while the mod bus is still being set up. It also attaches
     * LabSounds.SOUNDS, so the lab sounds exist only if this method runs.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        SOUNDS.register(modBus);
        LabSounds.SOUNDS.register(modBus);
    }
}
