/*
 * Registers palladium ore, its deepslate variant, their block items and raw palladium. The static
 * fields fill two deferred registers under the melmelix namespace when the class loads. register
 * must attach both registers to the mod event bus before the game builds its registries, or none
 * of these entries exist.
 */
package com.melmelix.mischief.wreck;

import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Palladium ore, its deepslate variant and the raw palladium they drop. Keeps its own registers;
 * {@link WreckRegistry} attaches them and puts the items in the main tab.
 */
public final class PalladiumOre {

    private PalladiumOre() {}

    /**
     * The block and item registers share the same namespace, so each ore block and its block item
     * have the same id.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");

    /** Mined with an iron pickaxe or better; drops 1 to 3 xp like other rare ores. */
    public static final DeferredBlock<Block> ORE = BLOCKS.register("palladium_ore",
            () -> new DropExperienceBlock(UniformInt.of(1, 3), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .requiresCorrectToolForDrops()
                    .strength(3.0F, 3.0F)));

    /**
     * This variant is harder to break (4.5 against 3.0) but has the same blast resistance, and it
     * uses deepslate sounds.
     */
    public static final DeferredBlock<Block> DEEP_ORE = BLOCKS.register("deepslate_palladium_ore",
            () -> new DropExperienceBlock(UniformInt.of(1, 3), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DEEPSLATE)
                    .requiresCorrectToolForDrops()
                    .strength(4.5F, 3.0F)
                    .sound(SoundType.DEEPSLATE)));

    /**
     * Each block item is registered under its block's own name.
     */
    public static final DeferredItem<BlockItem> ORE_ITEM = ITEMS.registerSimpleBlockItem(ORE);
    public static final DeferredItem<BlockItem> DEEP_ORE_ITEM = ITEMS.registerSimpleBlockItem(DEEP_ORE);

    /**
     * A plain item with default properties.
     */
    public static final DeferredItem<Item> RAW = ITEMS.registerSimpleItem("raw_palladium", new Item.Properties());

    public static void register(IEventBus modBus) {
        // Blocks are attached before items, the same order in which the fields above are declared.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}
