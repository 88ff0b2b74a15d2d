/*
 * Declares the mod's uranium blocks, their block items, the loose uranium and containment items,
 * the Gamma Tank and its block entity type, all as deferred entries that hold no value until
 * registration runs. The block items and the block entity type are built from the block holders,
 * so they depend on those blocks being registered. register hooks the three registers and a
 * creative-tab listener onto the mod event bus. The listener adds six of the items to the mod's
 * main tab.
 */
package com.melmelix.gamma.materials;

import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * A static holder: every member is either a registry entry or a step in wiring them to the event
 * bus.
 */
public final class GammaMaterials {

    /**
     * All three registers use the mod id "melmelix". Each entry's id is the name passed to
     * register, so "gamma_tank" is both a block id and a block entity id.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");

    // Uranium ore — drops 3..7 experience.
    public static final DeferredBlock<DropExperienceBlock> URANIUM_ORE =
            BLOCKS.register("uranium_ore",
                    () -> new DropExperienceBlock(UniformInt.of(3, 7),
                            BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.STONE)
                                    .instrument(NoteBlockInstrument.BASEDRUM)
                                    .requiresCorrectToolForDrops()
                                    .strength(3.0f, 3.0f)));

    // Deepslate uranium ore — drops 3..7 experience.
    public static final DeferredBlock<DropExperienceBlock> DEEPSLATE_URANIUM_ORE =
            BLOCKS.register("deepslate_uranium_ore",
                    () -> new DropExperienceBlock(UniformInt.of(3, 7),
                            BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.DEEPSLATE)
                                    .instrument(NoteBlockInstrument.BASEDRUM)
                                    .requiresCorrectToolForDrops()
                                    .strength(4.5f, 3.0f)
                                    .sound(SoundType.DEEPSLATE)));

    // Uranium block — solid storage block.
    public static final DeferredBlock<Block> URANIUM_BLOCK =
            BLOCKS.register("uranium_block",
                    () -> new Block(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_LIGHT_GREEN)
                            .instrument(NoteBlockInstrument.BASEDRUM)
                            .requiresCorrectToolForDrops()
                            .strength(5.0f, 6.0f)));

    /**
     * The item takes its id from the block's id ("uranium_ore") and uses default item properties.
     */
    public static final DeferredItem<BlockItem> URANIUM_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(URANIUM_ORE);
    public static final DeferredItem<BlockItem> DEEPSLATE_URANIUM_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(DEEPSLATE_URANIUM_ORE);
    public static final DeferredItem<BlockItem> URANIUM_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem(URANIUM_BLOCK);

    /**
     * Plain item with default properties, so it stacks to the default limit.
     */
    public static final DeferredItem<Item> URANIUM_CHUNK =
            ITEMS.registerSimpleItem("uranium_chunk", new Item.Properties());

    /**
     * Stacks to one, so each empty unit sits in its own slot.
     */
    public static final DeferredItem<GammaContainmentUnitEmptyItem> GAMMA_CONTAINMENT_UNIT_EMPTY =
            ITEMS.register("gamma_containment_unit_empty", () -> new GammaContainmentUnitEmptyItem(
                    new Item.Properties()
                            .stacksTo(1)
                            .rarity(Rarity.UNCOMMON)));

    // --- Gamma Tank — the gamma-chamber reagent reservoir --------------------------------
    public static final DeferredBlock<GammaTankBlock> GAMMA_TANK =
            BLOCKS.register("gamma_tank",
                    () -> new GammaTankBlock(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .requiresCorrectToolForDrops()
                            .strength(5.0f, 6.0f)
                            .sound(SoundType.METAL)
                            .noOcclusion() // not a full cube: faces behind it still render
                            // pistons can't move it
                            .pushReaction(PushReaction.BLOCK)
                            .lightLevel(s -> s.getValue(GammaTankBlock.FILL) > 0 ? 4 : 0)));

    /**
     * Same id as the tank block, but with its own properties: stacks of 16 and uncommon rarity.
     */
    public static final DeferredItem<BlockItem> GAMMA_TANK_ITEM =
            ITEMS.registerSimpleBlockItem(GAMMA_TANK,
                    new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));

    // the Gamma Tank's block entity
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GammaTankBlockEntity>> GAMMA_TANK_BE =
            BLOCK_ENTITIES.register("gamma_tank", () -> BlockEntityType.Builder
                    .of(GammaTankBlockEntity::new, GAMMA_TANK.get())
                    .build(null));

    /**
     * Not instantiable; all state is in the static registers and holders above.
     */
    private GammaMaterials() {}

    /**
     * Must be called once with the mod event bus during mod construction. Until the bus fires the
     * registry events, the holders in this class are unbound, so calling get() on them fails.
     * GAMMA_TANK_BE is one such case, since it calls GAMMA_TANK.get().
     */
    public static void register(IEventBus modEventBus) {
        // Blocks go first here, but the actual order in which registries fill comes from the event
        // bus, not from the order of these calls.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        // The listener is called for every creative tab being built, so fillTab filters by tab key
        // itself.
        modEventBus.addListener(GammaMaterials::fillTab);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // ResourceKeys are interned, so the identity check matches only the main tab's key; every
        // other tab gets nothing from this method.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            // Items appear in the tab in the order of these calls: both ores, then the chunk, the
            // storage block, the tank, and the empty unit. This differs from their registration
            // order.
            event.accept(URANIUM_ORE_ITEM);
            event.accept(DEEPSLATE_URANIUM_ORE_ITEM);
            event.accept(URANIUM_CHUNK);
            event.accept(URANIUM_BLOCK_ITEM);
            event.accept(GAMMA_TANK_ITEM);
            event.accept(GAMMA_CONTAINMENT_UNIT_EMPTY);
        }
    }
}
