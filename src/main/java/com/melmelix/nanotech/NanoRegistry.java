/*
 * Declares the deferred registers for blocks, items, block entity types, entity types and sound
 * events under the "melmelix" namespace, and queues the nanotech entries into them through static
 * field initializers that run when the class is first loaded. register(modBus) then attaches the
 * five registers to the mod bus. It also adds three listeners: one supplying the swarm's attribute
 * map, one filling the main creative tab, and one that defers NanoSets.register to common setup.
 * Because register is a static member, calling it initializes the class first, so every entry is
 * queued before any register reaches the bus.
 */
package com.melmelix.nanotech;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the nanotech content: the nanite blocks, the microscope and its
 * block entity, the nanite items, the swarm entity with its spawn egg, and
 * the nanotech sounds.
 */
public final class NanoRegistry {
    /**
     * Holds only static state, so it is never instantiated.
     */
    private NanoRegistry() {}

    // ---- registries ------------------------------------------------
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    /**
     * ITEMS must be declared above the first registerBlockItem call, because static initializers
     * run in textual order and a later declaration would still be null when the nanite block
     * fields use it.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /** Block + auto BlockItem — one call instead of two deferreds. */
    private static <B extends Block> DeferredBlock<B> registerBlockItem(
            String name,
            java.util.function.Function<BlockBehaviour.Properties, B> make,
            BlockBehaviour.Properties props) {
        // Registers the block and then a plain BlockItem under the same name, so the block and its
        // item share one id.
        DeferredBlock<B> block = BLOCKS.registerBlock(name, make, props);
        ITEMS.registerSimpleBlockItem(block);
        return block;
    }

    /**
     * Shared properties for the metal nanite blocks: the given destroy time, a fixed explosion
     * resistance of 6.0, drops only with the correct tool, and the netherite sound; callers may
     * chain another sound() afterwards to replace it, as NANITE_BED does with gravel.
     */
    private static BlockBehaviour.Properties nanoMetal(MapColor map, float destroyTime) {
        return BlockBehaviour.Properties.of()
                .mapColor(map)
                .strength(destroyTime, 6.0f)
                .requiresCorrectToolForDrops()
                .sound(SoundType.NETHERITE_BLOCK);
    }

    // ---- nanite blocks ----------------------------------------------
    public static final DeferredBlock<Block> NANITE_BED =
            registerBlockItem("nanite_bed", Block::new,
                    nanoMetal(MapColor.COLOR_GRAY, 2.0f).sound(SoundType.GRAVEL));
    /**
     * Keeps the netherite sound from nanoMetal, unlike the gravel-sounding bed.
     */
    public static final DeferredBlock<Block> NANITE_PLATE =
            registerBlockItem("nanite_plate", Block::new,
                    nanoMetal(MapColor.METAL, 3.5f));
    /**
     * Registered directly rather than through registerBlockItem because the constructor needs the
     * extra boolean (false here, true for the spire); both drop nothing from loot tables and have
     * a constant light level of 4 and 11 respectively.
     */
    public static final DeferredBlock<NaniteFormationBlock> NANITE_FORMATION =
            BLOCKS.registerBlock("nanite_formation", p -> new NaniteFormationBlock(p, false),
                    nanoMetal(MapColor.COLOR_LIGHT_BLUE, 2.5f).sound(SoundType.AMETHYST)
                            .lightLevel(s -> 4).noLootTable());
    public static final DeferredBlock<NaniteFormationBlock> NANITE_SPIRE =
            BLOCKS.registerBlock("nanite_spire", p -> new NaniteFormationBlock(p, true),
                    nanoMetal(MapColor.DIAMOND, 2.5f).sound(SoundType.AMETHYST)
                            .lightLevel(s -> 11).noLootTable());
    static {
        // This static block sits below both fields so that they are already assigned when their
        // items are queued; moving it above them would pass null.
        ITEMS.registerSimpleBlockItem(NANITE_FORMATION);
        ITEMS.registerSimpleBlockItem(NANITE_SPIRE);
    }

    // ---- scar block (no item) -----------------------------------------
    public static final DeferredBlock<NaniteScarBlock> NANITE_SCAR =
            BLOCKS.registerBlock("nanite_scar", NaniteScarBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_GRAY)
                            .strength(0.6f)
                            .sound(SoundType.GRAVEL)
                            .lightLevel(s -> 2)
                            .noLootTable()
                            .pushReaction(PushReaction.DESTROY));

    // ---- microscope (+ items) ---------------------------------------
    public static final DeferredBlock<MicroscopeBlock> NANITE_MICROSCOPE =
            BLOCKS.registerBlock("nanite_microscope", MicroscopeBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(2.0f, 6.0f)
                            .sound(SoundType.METAL)
                            .noOcclusion()
                            .pushReaction(PushReaction.BLOCK)
                            .isRedstoneConductor((s, l, p) -> false)
                            .isSuffocating((s, l, p) -> false)
                            .isViewBlocking((s, l, p) -> false));
    /**
     * Registered by hand instead of with registerSimpleBlockItem so it can carry UNCOMMON rarity;
     * the supplier resolves NANITE_MICROSCOPE only when items are built, after blocks exist.
     */
    public static final DeferredItem<BlockItem> NANITE_MICROSCOPE_ITEM =
            ITEMS.register("nanite_microscope",
                    () -> new BlockItem(NANITE_MICROSCOPE.get(), new Item.Properties().rarity(Rarity.UNCOMMON)));
    /**
     * The block entity type is valid only on the microscope block, and null is passed where a
     * data-fixer type would go.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MicroscopeBlockEntity>> MICROSCOPE_BE =
            BLOCK_ENTITIES.register("nanite_microscope", () ->
                    BlockEntityType.Builder.of(MicroscopeBlockEntity::new, NANITE_MICROSCOPE.get()).build(null));

    /**
     * Vial and liquid share the NanoItem class and differ only by Kind, each stacking to 16.
     */
    public static final DeferredItem<NanoItem> NANITE_VIAL =
            ITEMS.register("nanite_vial",
                    () -> new NanoItem(NanoItem.Kind.VIAL, new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));
    public static final DeferredItem<NanoItem> NANO_LIQUID =
            ITEMS.register("nano_liquid",
                    () -> new NanoItem(NanoItem.Kind.LIQUID, new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));
    /**
     * Stacks to one and is fire resistant, so its dropped item survives fire and lava.
     */
    public static final DeferredItem<NanoReactorItem> NANO_REACTOR =
            ITEMS.register("nano_reactor",
                    () -> new NanoReactorItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    // ---- the swarm entity ---------------------------------------------
    public static final DeferredHolder<EntityType<?>, EntityType<NaniteSwarmEntity>> NANITE_SWARM =
            ENTITIES.register("nanite_swarm", () ->
                    EntityType.Builder.of(NaniteSwarmEntity::new, MobCategory.AMBIENT)
                            .sized(0.9f, 0.7f).eyeHeight(0.35f)
                            .clientTrackingRange(8).updateInterval(2)
                            .build("nanite_swarm"));
    /**
     * Takes the entity holder rather than the resolved type, so the entity need not exist when the
     * item is built; the two colour ints are the egg's base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> SWARM_EGG =
            ITEMS.register("nanite_swarm_spawn_egg", () ->
                    new DeferredSpawnEggItem(NANITE_SWARM, 0x3A414C, 0x9FE6FF, new Item.Properties()));

    /**
     * Must stay above the sound fields below, since sound() registers into SOUNDS while those
     * static initializers run; declared later, it would still be null.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /** Helper: a ranged SoundEvent (variable range). */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        // Sound ids are namespaced through MelmeLixMod.id. For example, "arm.nano.knit"
        // becomes a variable-range event under that id.
        return SOUNDS.register(name,
                () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(name)));
    }

    // ---- sounds ------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> SWARM_HISS      = sound("arm.nano.swarm_hiss");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWARM_SCURRY    = sound("arm.nano.swarm_scurry");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWARM_CAPTURE   = sound("arm.nano.swarm_capture");
    public static final DeferredHolder<SoundEvent, SoundEvent> KNIT            = sound("arm.nano.knit");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCOPE_FOCUS     = sound("arm.nano.scope_focus");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCOPE_RESOLVED  = sound("arm.nano.scope_resolved");

    /** Wires the registers and listeners to the mod bus. */
    public static void register(IEventBus modBus) {
        // Each register has to be attached to the mod bus, or its queued entries never reach the
        // game registries.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        // Every living entity type needs an attribute map, which the attributes listener supplies
        // for the swarm.
        modBus.addListener(NanoRegistry::attributes);
        modBus.addListener(NanoRegistry::fillTab);
        modBus.addListener(NanoRegistry::setup);
        // The network setup receives the same mod bus, presumably to add listeners of its own.
        NanoNetwork.register(modBus);
    }

    /** Setup-phase: registers the bench build sets. */
    private static void setup(FMLCommonSetupEvent event) {
        // enqueueWork runs NanoSets.register on the main thread after the parallel setup phase, by
        // which point the items it reads through get() are registered.
        event.enqueueWork(NanoSets::register);
    }

    /**
     * Without this entry the swarm type would have no attributes and could not be spawned as a
     * living entity.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(NANITE_SWARM.get(), NaniteSwarmEntity.attributes().build());
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // ResourceKey instances are interned, so == compares the tab keys correctly; the accept
        // order below is the display order, and the scar block has no item to offer.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(NANITE_VIAL);
            event.accept(NANO_LIQUID);
            event.accept(NANITE_MICROSCOPE_ITEM);
            event.accept(NANO_REACTOR);
            event.accept(NANITE_BED);
            event.accept(NANITE_PLATE);
            event.accept(NANITE_FORMATION);
            event.accept(NANITE_SPIRE);
            event.accept(SWARM_EGG);
        }
    }
}
