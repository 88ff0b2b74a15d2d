/*
 * Declares the story's registry entries as deferred holders, which resolve only after the
 * registries they belong to have been filled. Static initialisation builds each holder in textual
 * order. The helper for sounds works only because SOUNDS is set before the sound fields that use
 * it. register(modBus) then attaches all four registers and the trail registry to the mod event
 * bus, and adds two listeners: the story network setup and the creative tab filler. The holders'
 * get() calls should not run before that registration has happened.
 */
package com.melmelix.quantum.story;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.story.trail.TrailRegistry;
import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the story's items, blocks, block entities and sounds: the signal locator, the scepter
 * mount and the comms, tracker, locator, footage and scepter sounds.
 */
public final class StoryRegistry {
    private StoryRegistry() {}

    /**
     * All four registers share the "melmelix" namespace, so every id below resolves under
     * that mod id.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    public static final DeferredItem<Item> SIGNAL_LOCATOR =
            ITEMS.register("signal_locator",
                    () -> new SignalLocatorItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    /** The plinth the scepter sits in. Unbreakable, and it glows brighter while active. */
    public static final DeferredBlock<ScepterMountBlock> SCEPTER_MOUNT =
            BLOCKS.register("scepter_mount", () -> new ScepterMountBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(ScepterMountBlock.ACTIVE) ? 9 : 4)));
    /**
     * Registers a plain BlockItem for the scepter mount under the block's own id, "scepter_mount",
     * so the item and the block share one name.
     */
    public static final DeferredItem<BlockItem> SCEPTER_MOUNT_ITEM =
            ITEMS.registerSimpleBlockItem(SCEPTER_MOUNT);
    /**
     * SCEPTER_MOUNT.get() sits inside the supplier, so the block is looked up only when block
     * entity types register, after blocks exist. The type is valid only on that block, and
     * build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ScepterMountBlockEntity>> SCEPTER_MOUNT_BE =
            BLOCK_ENTITIES.register("scepter_mount",
                    () -> BlockEntityType.Builder.of(ScepterMountBlockEntity::new, SCEPTER_MOUNT.get()).build(null));

    /**
     * Registers a sound under id and builds a variable-range event from MelmeLixMod.id(id). For
     * example, "quantum.comms_open" becomes the registry entry of that name under the mod
     * namespace.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /**
     * These fields must stay below SOUNDS, because static fields initialise top to bottom and
     * sound() calls SOUNDS.register.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> COMMS_OPEN = sound("quantum.comms_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> COMMS_STATIC = sound("quantum.comms_static");
    public static final DeferredHolder<SoundEvent, SoundEvent> COMMS_CLOSE = sound("quantum.comms_close");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRACKER_FIT = sound("quantum.tracker_fit");
    public static final DeferredHolder<SoundEvent, SoundEvent> LOCATOR_PING = sound("quantum.locator_ping");
    public static final DeferredHolder<SoundEvent, SoundEvent> FOOTAGE_REEL = sound("quantum.footage_reel");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCEPTER_PULSE = sound("quantum.scepter_pulse");

    /**
     * Call this once with the mod event bus during mod construction. Without it, none of the
     * holders above are ever filled, and any get() on them fails.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        TrailRegistry.register(modBus);
        modBus.addListener(StoryNet::register);
        modBus.addListener(StoryRegistry::fillTab);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Tab keys are compared by reference, and only the mod's main tab receives the signal
        // locator. Every other tab's build event is ignored.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(SIGNAL_LOCATOR.get());
        }
    }
}
