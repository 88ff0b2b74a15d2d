/*
 * Declares deferred registers for blocks, items and block entity types in the melmelix namespace
 * and fills them with one slot machine block, its block item and its block entity type, all under
 * the id slot_machine. The item and block entity suppliers call MACHINE.get(), so they resolve
 * only after the block itself has been registered. register() must be called with the mod bus for
 * any of these entries, or the creative tab entry, to appear.
 */
package com.melmelix.knowhere.casino.slots;

import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Block + item + block entity for the casino slot cabinets.
 */
public final class SlotRegistry {
    private SlotRegistry() {}

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");

    /**
     * The light function reads HALF on every state, so the block must always define that property;
     * noOcclusion stops neighbouring faces from being culled against it.
     */
    public static final DeferredBlock<SlotCabinetBlock> MACHINE = BLOCKS.register("slot_machine",
            () -> new SlotCabinetBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.GOLD)
                    .sound(SoundType.METAL)
                    .strength(2.0f, 6.0f)
                    .noOcclusion()
                    // the upper half glows brighter than the lower
                    .lightLevel(s -> s.getValue(SlotCabinetBlock.HALF) == DoubleBlockHalf.UPPER ? 10 : 4)));

    public static final DeferredItem<BlockItem> MACHINE_ITEM = ITEMS.register("slot_machine",
            () -> new BlockItem(MACHINE.get(), new Item.Properties().stacksTo(16)));

    /**
     * The type is valid only on MACHINE blocks; build(null) supplies no data fixer type.
     */
    public static final DeferredHolder<
            BlockEntityType<?>, BlockEntityType<SlotCabinetBlockEntity>> MACHINE_BE =
            BLOCK_ENTITIES.register("slot_machine", () -> BlockEntityType.Builder.of(
                    SlotCabinetBlockEntity::new, MACHINE.get()).build(null));

    /** Hooks the registers and the creative tab listener onto the mod bus. */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(SlotRegistry::fillTab);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Only the mod's main tab gets the item; every other tab event is ignored.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) event.accept(MACHINE_ITEM.get());
    }
}
