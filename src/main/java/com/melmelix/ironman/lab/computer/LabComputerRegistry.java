/*
 * Creates four deferred registers under the "melmelix" namespace: blocks, items, block entity
 * types and entity types. It fills them with the lab's materials, the computer and monitor blocks
 * with their items, the spawn egg, the computer's block entity and the seat entity. Each entry is
 * a supplier that runs only when its registry event fires, so calling get() on a holder is valid
 * only after registration. register attaches all four registers to the mod bus and adds the
 * listener that puts the items into the main creative tab.
 */
package com.melmelix.ironman.lab.computer;

import net.minecraft.core.registries.Registries;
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
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The lab computer, its monitor and seat, and the lab's materials: titanium and vibranium
 * ingots and blocks, electronic chips and the oxygen tank.
 */
public final class LabComputerRegistry {

    /**
     * No instances; everything here is static holders and methods.
     */
    private LabComputerRegistry() {}

    /**
     * The registry ids given below are what saved worlds store, so renaming one orphans blocks and
     * items already placed.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    // ---- Materials ----------------------------------------------------------------------

    public static final DeferredItem<Item> TITANIUM_INGOT =
            ITEMS.register("titanium_ingot", () -> new Item(new Item.Properties()));
    /**
     * Rarity only tints the item's name; the item has no behaviour of its own.
     */
    public static final DeferredItem<Item> VIBRANIUM_INGOT =
            ITEMS.register("vibranium_ingot", () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> ELECTRONIC_CHIP =
            ITEMS.register("electronic_chip", () -> new Item(new Item.Properties()));

    /** Air is tracked as durability, so the tank never stacks. */
    public static final DeferredItem<OxygenTankItem> OXYGEN_TANK =
            ITEMS.register("oxygen_tank", () -> new OxygenTankItem(new Item.Properties()));

    /**
     * Hardness 5 and blast resistance 6; requiresCorrectToolForDrops means breaking it with the
     * wrong tool drops nothing.
     */
    public static final DeferredBlock<Block> TITANIUM_BLOCK = BLOCKS.register("titanium_block",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(5.0f, 6.0f).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)));
    /**
     * Hardness 50 and resistance 1200 match vanilla obsidian, so it is slow to mine and survives
     * explosions.
     */
    public static final DeferredBlock<Block> VIBRANIUM_BLOCK = BLOCKS.register("vibranium_block",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE).strength(50.0f, 1200.0f).requiresCorrectToolForDrops()
                    .sound(SoundType.NETHERITE_BLOCK)));

    /**
     * registerSimpleBlockItem reuses the block's id, so this item is also named "titanium_block".
     */
    public static final DeferredItem<BlockItem> TITANIUM_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem(TITANIUM_BLOCK);
    public static final DeferredItem<BlockItem> VIBRANIUM_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem(VIBRANIUM_BLOCK);

    // ---- The computer -------------------------------------------------------------------

    /** The tower; with its monitors it forms the desk. */
    public static final DeferredBlock<LabComputerBlock> LAB_COMPUTER = BLOCKS.register("lab_computer",
            () -> new LabComputerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(3.5f, 6.0f).sound(SoundType.METAL).noOcclusion()));
    /**
     * noOcclusion keeps the renderer from culling neighbouring faces behind this block's model.
     */
    public static final DeferredBlock<LabMonitorBlock> LAB_MONITOR = BLOCKS.register("lab_monitor",
            () -> new LabMonitorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK).strength(2.0f, 6.0f).sound(SoundType.METAL).noOcclusion()));

    /**
     * The computer and monitor items are plain block items; the spawn egg below places a whole
     * formed desk instead.
     */
    public static final DeferredItem<BlockItem> LAB_COMPUTER_ITEM =
            ITEMS.registerSimpleBlockItem(LAB_COMPUTER);
    public static final DeferredItem<BlockItem> LAB_MONITOR_ITEM =
            ITEMS.registerSimpleBlockItem(LAB_MONITOR);

    /** Creative only: places a formed computer with its four monitors. */
    public static final DeferredItem<LabComputerEggItem> LAB_COMPUTER_EGG =
            ITEMS.register("lab_computer_spawn_egg",
                    () -> new LabComputerEggItem(new Item.Properties().stacksTo(64).rarity(Rarity.EPIC)));

    /**
     * The supplier calls LAB_COMPUTER.get(), so it only works once blocks have been registered;
     * build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LabComputerBlockEntity>> COMPUTER_BE =
            BLOCK_ENTITIES.register("lab_computer", () -> BlockEntityType.Builder
                    .of(LabComputerBlockEntity::new, LAB_COMPUTER.get()).build(null));

    /** The invisible chair the player rides while seated at the desk. */
    public static final DeferredHolder<EntityType<?>, EntityType<LabSeatEntity>> SEAT =
            ENTITIES.register("lab_seat", () -> EntityType.Builder
                    .<LabSeatEntity>of(LabSeatEntity::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F).noSave().noSummon()
                    .clientTrackingRange(8).build("lab_seat"));

    /**
     * Call this once, with the mod event bus, during mod construction, before the registry events
     * fire.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        // The listener is added to the mod bus, where the creative tab contents event is posted.
        modBus.addListener(LabComputerRegistry::fillTab);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per tab; only the mod's main tab gets these items, and every other
        // tab is left alone.
        if (event.getTabKey() == com.melmelix.registry.ModTabs.MAIN.getKey()) {
            // Items appear in the tab in the order they are accepted here, materials first and the
            // creative-only egg last.
            event.accept(TITANIUM_INGOT.get());
            event.accept(VIBRANIUM_INGOT.get());
            event.accept(ELECTRONIC_CHIP.get());
            event.accept(TITANIUM_BLOCK_ITEM.get());
            event.accept(VIBRANIUM_BLOCK_ITEM.get());
            event.accept(OXYGEN_TANK.get());
            event.accept(LAB_COMPUTER_ITEM.get());
            event.accept(LAB_MONITOR_ITEM.get());
            event.accept(LAB_COMPUTER_EGG.get());
        }
    }
}
