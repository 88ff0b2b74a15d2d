/*
 * Creates deferred registers for items, data components and sound events, fills them during static
 * initialisation, and attaches them to the mod event bus in register. A static block builds one
 * item per PART_TYPES entry and keeps its holder in a map keyed by type, which part reads back;
 * universal picks each item's rarity. The PART component stores PartData both in saved data and in
 * network sync. register has to run before the registry events fire so the deferred entries get
 * created; it also hooks the creative-tab filler.
 */
package com.melmelix.ironman.bench;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.bench.part.PartData;
import com.melmelix.ironman.bench.part.SuitPartItem;
import com.melmelix.ironman.bench.sets.IronManSets;
import com.melmelix.registry.ModTabs;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Bench registry surface: one suit part item per part type, the component type
 *  that carries part data on those items, and the bench's sound events. */
public final class BenchRegistry {
    private BenchRegistry() {}

    /**
     * Declared above the static block so ITEMS is already set when the block registers part items,
     * because static initialisers run in text order.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "melmelix");
    /**
     * Must stay above the sound fields: each sound(...) call registers on SOUNDS, which would
     * still be null if declared below them.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /** The part data component, persisted and synced to clients. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<PartData>> PART =
            COMPONENTS.register("suit_part", () -> DataComponentType.<PartData>builder()
                    .persistent(PartData.CODEC)
                    .networkSynchronized(PartData.STREAM)
                    .cacheEncoding()
                    .build());

    /** Every craftable part type; each gets a {@code suit_part_<type>} item. */
    public static final String[] PART_TYPES = {
            "exoskeleton", "helmet_shell", "faceplate", "chest_plate", "gauntlets",
            "leg_plating", "boot_thrusters", "repulsor_module", "mini_turret", "laser",
            "flare", "unibeam",
            "exo_torso", "exo_arms", "exo_legs"
    };

    /** Whether a part type is universal: the exoskeleton and the exo_ sub-parts. */
    public static boolean universal(String type) {
        // A null type is never universal. For example "exo_arms" and "exoskeleton" give true,
        // while "helmet_shell" gives false.
        return type != null && (type.equals("exoskeleton") || type.startsWith("exo_"));
    }

    /**
     * Insertion order follows PART_TYPES. The static block is the only writer, so the keys are
     * exactly the part types.
     */
    private static final Map<String, DeferredItem<SuitPartItem>> PARTS =
            new LinkedHashMap<>();
    static {
        // Universal parts register as uncommon, every other part as rare.
        for (String type : PART_TYPES) {
            // Each lambda captures its own loop value, so "gauntlets" registers as
            // suit_part_gauntlets. Every part stacks to 16.
            PARTS.put(type, ITEMS.register("suit_part_" + type,
                    () -> new SuitPartItem(type, new Item.Properties()
                            .stacksTo(16)
                            .rarity(universal(type) ? Rarity.UNCOMMON : Rarity.RARE))));
        }
    }

    /** The part item for a part type, or null when the type isn't registered. */
    public static SuitPartItem part(String type) {
        // Null and unknown types both fall through to a null result rather than throwing.
        DeferredItem<SuitPartItem> h = type == null ? null : PARTS.get(type);
        // get() resolves the holder to the item created by the registry.
        return h == null ? null : h.get();
    }

    /** The bench's sound events. */
    public static final DeferredHolder<SoundEvent, SoundEvent> ENTER = sound("enter");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEAVE = sound("leave");
    public static final DeferredHolder<SoundEvent, SoundEvent> PICK = sound("pick");
    public static final DeferredHolder<SoundEvent, SoundEvent> PLACE = sound("place");
    public static final DeferredHolder<SoundEvent, SoundEvent> TOOL_SWAP = sound("tool_swap");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER_HIT = sound("hammer_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER_PERFECT = sound("hammer_perfect");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER_MISS = sound("hammer_miss");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOLDER_SIZZLE = sound("solder_sizzle");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOLDER_BEAD = sound("solder_bead");
    public static final DeferredHolder<SoundEvent, SoundEvent> WELD_STRIKE = sound("weld_strike");
    public static final DeferredHolder<SoundEvent, SoundEvent> WELD_ARC = sound("weld_arc");
    public static final DeferredHolder<SoundEvent, SoundEvent> WELD_BREAK = sound("weld_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCREW_CLICK = sound("screw_click");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCREW_SEAT = sound("screw_seat");
    public static final DeferredHolder<SoundEvent, SoundEvent> WIRE_CLIP = sound("wire_clip");
    public static final DeferredHolder<SoundEvent, SoundEvent> WIRE_ZAP = sound("wire_zap");
    public static final DeferredHolder<SoundEvent, SoundEvent> WRAP_TURN = sound("wrap_turn");
    public static final DeferredHolder<SoundEvent, SoundEvent> POUR_FLOW = sound("pour_flow");
    public static final DeferredHolder<SoundEvent, SoundEvent> POUR_FULL = sound("pour_full");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRESS_HUM = sound("press_hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRESS_SEAT = sound("press_seat");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEP_DONE = sound("step_done");
    public static final DeferredHolder<SoundEvent, SoundEvent> SET_DONE = sound("set_done");

    /** Registers a variable-range sound event named {@code arm.bench.<name>}. */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        // The same string serves as registry name and sound location, e.g. "hammer_hit" gives
        // arm.bench.hammer_hit.
        String id = "arm.bench." + name;
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(
                MelmeLixMod.id(id)));
    }

    /**
     * Attaches all three registers to the bus, so their entries are created only when the registry
     * events fire.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        SOUNDS.register(modBus);
        IronManSets.init();
        // The listener reads items through part(), so it needs the items to be registered by the
        // time tab contents are built.
        modBus.addListener(BenchRegistry::fillTab);
    }

    /** Adds the exo sub-part items to the mod's main creative tab. */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Only the main tab receives entries; every other tab is left unchanged.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            // Only the three exo sub-parts are added here; the other part types get no tab entry
            // from this method.
            event.accept(part("exo_torso"));
            event.accept(part("exo_arms"));
            event.accept(part("exo_legs"));
        }
    }
}
